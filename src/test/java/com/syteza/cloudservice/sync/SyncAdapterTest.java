package com.syteza.cloudservice.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.accounts.Account;
import android.app.Application;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.CloudImageManagerImpl;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;
import com.syteza.cloudservice.album.CloudAlbumProvider;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubphone.PhoneStandIns;
import stubphone.SyncManagerStandIn;
import stubserver.CloudServer;

/** The system runs the cloud album's sync adapter: the user's cloud albums reach the album provider. */
@RunWith(RobolectricTestRunner.class)
public class SyncAdapterTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void albumSyncListsTheCloudAlbumsInTheProvider() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneStandIns.register();
        TheApp.init(app);
        assertNull(NormalUserAuth.signIn(app, "judy", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        Robolectric.setupContentProvider(CloudAlbumProvider.class, CloudAlbumProvider.AUTHORITY);
        Album album = new Album();
        album.albumName = "Holidays";
        assertNotNull(CloudImageManagerImpl.getInstance(app).createAlbum(album));

        Bundle extras = new Bundle();
        extras.putInt("sync_operation", 16);
        assertNotNull(SyncManagerStandIn.run(new Account("judy", "com.lenovo.lsf.account"), CloudAlbumProvider.AUTHORITY, extras));
        Cursor albums = app.getContentResolver().query(Uri.parse("content://" + CloudAlbumProvider.AUTHORITY + "/"
                + CloudAlbumProvider.ALBUM_EXTERNAL), new String[]{"album_name"}, "account_name=?", new String[]{"judy"}, null);
        assertEquals(1, albums.getCount());
        albums.moveToFirst();
        assertEquals("Holidays", albums.getString(0));
        albums.close();
    }
}
