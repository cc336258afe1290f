package com.syteza.cloudservice.album;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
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

    @Test
    public void albumUpdateWithAnOrSelectionKeepsToItsAccount() {
        // Both accounts are on the phone, so the provider's account cleanup keeps their albums.
        AccountManager phoneAccounts = AccountManager.get(ApplicationProvider.getApplicationContext());
        shadowOf(phoneAccounts).addAccount(new Account("user@example.com", "com.lenovo.lsf.account"));
        shadowOf(phoneAccounts).addAccount(new Account("second@example.com", "com.lenovo.lsf.account"));
        ContentValues mine = new ContentValues();
        mine.put("cloud_id", 1L);
        mine.put("album_name", "Mine");
        mine.put("account_type", "com.lenovo.lsf.account");
        mine.put("account_name", "user@example.com");
        assertNotNull(resolver.insert(ALBUMS, mine));
        ContentValues theirs = new ContentValues();
        theirs.put("cloud_id", 2L);
        theirs.put("album_name", "Theirs");
        theirs.put("account_type", "com.lenovo.lsf.account");
        theirs.put("account_name", "second@example.com");
        assertNotNull(resolver.insert(ALBUMS, theirs));

        ContentValues rename = new ContentValues();
        rename.put("album_name", "Renamed");
        rename.put("account_type", "com.lenovo.lsf.account");
        rename.put("account_name", "user@example.com");
        assertEquals(1, resolver.update(ALBUMS, rename, "cloud_id=? OR cloud_id=?", new String[] {"2", "1"}));

        Cursor c = resolver.query(ALBUMS, new String[] {"cloud_id", "album_name"}, null, null, "cloud_id");
        assertEquals(2, c.getCount());
        c.moveToFirst();
        assertEquals("Renamed", c.getString(1));
        c.moveToNext();
        assertEquals("Theirs", c.getString(1));
        c.close();
    }
}
