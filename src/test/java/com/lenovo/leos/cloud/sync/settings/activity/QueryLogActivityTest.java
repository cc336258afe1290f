package com.lenovo.leos.cloud.sync.settings.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.widget.ListView;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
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

import stubserver.CloudServer;

/** A finished backup is a row of the operation log. */
@RunWith(RobolectricTestRunner.class)
public class QueryLogActivityTest {
    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void callLogBackupIsListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        stubphone.PhoneStandIns.register();
        TheApp.init(RuntimeEnvironment.getApplication());
        assertNull(NormalUserAuth.signIn(context, "ida", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        ContentValues call = new ContentValues();
        call.put("number", "13800000000");
        call.put("date", 1700000000000L);
        call.put("type", 1);
        context.getContentResolver().insert(Uri.parse("content://call_log/calls"), call);

        CountDownLatch done = new CountDownLatch(1);
        TaskHoldersManager.startBackup(2, new ProgressListener() {
            public void onStart(Bundle b) { }
            public void onProgress(long p, long t, Bundle b) { }
            public void onSubProgress(long p, long t, Bundle b) { }
            public void onFinish(Bundle b) {
                done.countDown();
            }
        });
        for (int i = 0; i < 600 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            done.await(50, TimeUnit.MILLISECONDS);
        }
        shadowOf(Looper.getMainLooper()).idle();

        QueryLogActivity log = Robolectric.buildActivity(QueryLogActivity.class).setup().get();
        assertEquals(1, ((ListView) log.findViewById(android.R.id.list)).getAdapter().getCount());
    }
}
