package com.lenovo.leos.cloud.sync.common.provider;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubphone.PhoneStandIns;
import stubserver.CloudServer;

/** Another app asks for the cloud-photo summary: it updates the path, waits for the change, then reads it. */
@RunWith(RobolectricTestRunner.class)
public class OptionProviderTest {
    private static final Uri BRIEF = Uri.parse("content://" + OptionProvider.AUTHORITY + "/photo_cloud_brief");

    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    private static int briefCount(Application app) throws Exception {
        CountDownLatch changed = new CountDownLatch(1);
        ContentObserver observer = new ContentObserver(null) {
            @Override
            public void onChange(boolean selfChange) {
                changed.countDown();
            }
        };
        app.getContentResolver().registerContentObserver(BRIEF, false, observer);
        assertEquals(1, app.getContentResolver().update(BRIEF, null, null, null));
        assertTrue(changed.await(20, TimeUnit.SECONDS));
        app.getContentResolver().unregisterContentObserver(observer);
        Cursor c = app.getContentResolver().query(BRIEF, null, null, null, null);
        assertTrue(c.moveToFirst());
        return c.getInt(c.getColumnIndexOrThrow("count"));
    }

    @Test
    public void photoCloudBriefAnswersSignedOutThenTheCloudCount() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        PhoneStandIns.register();
        TheApp.init(app);
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        Robolectric.setupContentProvider(OptionProvider.class, OptionProvider.AUTHORITY);
        assertEquals(-1, briefCount(app));
        assertNull(NormalUserAuth.signIn(app, "brief", "secret"));
        assertEquals(0, briefCount(app));
    }
}
