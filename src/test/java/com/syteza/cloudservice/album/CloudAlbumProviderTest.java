package com.syteza.cloudservice.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import androidx.test.core.app.ApplicationProvider;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Albums the gallery or the sync writes into the cloud-album provider: rows without an account go
 * to the phone's local account, and writing a known cloud album again updates it.
 */
@RunWith(RobolectricTestRunner.class)
public class CloudAlbumProviderTest {
    private static final Uri ALBUMS = Uri.parse("content://" + CloudAlbumProvider.AUTHORITY + "/" + CloudAlbumProvider.ALBUM_EXTERNAL);
    private ContentResolver resolver;

    @Before
    public void setUp() {
        ContextUtil.init(ApplicationProvider.getApplicationContext());
        Robolectric.setupContentProvider(CloudAlbumProvider.class, CloudAlbumProvider.AUTHORITY);
        resolver = ApplicationProvider.getApplicationContext().getContentResolver();
    }

    @Test
    public void albumWithoutAccountGoesToTheLocalAccountAndIsUpdatedByCloudId() {
        ContentValues v = new ContentValues();
        v.put("cloud_id", 42L);
        v.put("album_name", "Camera");
        assertNotNull(resolver.insert(ALBUMS, v));

        ContentValues again = new ContentValues();
        again.put("cloud_id", 42L);
        again.put("album_name", "Camera roll");
        assertNotNull(resolver.insert(ALBUMS, again));

        Cursor c = resolver.query(ALBUMS, new String[] {"cloud_id", "album_name"}, null, null, null);
        assertEquals(1, c.getCount());
        c.moveToFirst();
        assertEquals(42L, c.getLong(0));
        assertEquals("Camera roll", c.getString(1));
        c.close();

        Cursor accounts = resolver.query(Uri.parse("content://" + CloudAlbumProvider.AUTHORITY + "/"
                + CloudAlbumProvider.ACCOUNT_EXTERNAL), new String[] {"account_name", "account_type"}, null, null, null);
        assertEquals(1, accounts.getCount());
        accounts.moveToFirst();
        assertEquals("Phone", accounts.getString(0));
        assertEquals("Local Phone Account", accounts.getString(1));
        accounts.close();
    }
}
