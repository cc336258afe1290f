package com.lenovo.leos.cloud.sync.common.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.lang.reflect.Field;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;

import stubphone.PhoneStandIns;
import stubserver.CloudServer;

/** The one-key finish screen lists a finished call-log backup with its result and hands the result back. */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class TaskStatusListFromOutSideActivityTest {

    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void oneKeyActionsArriveAtThePrivacyCheck() {
        Context context = RuntimeEnvironment.getApplication();
        String[][] entries = {{"com.lenovo.leos.cloud.sync.CLOUD_ONEKEY_BACKUP", "CheckCTACloudOnekeyBackupFromOutSideActivity"},
                {"com.lenovo.leos.cloud.sync.CLOUD_ONEKEY_RESTORE", "CheckCTACloudOnekeyRestoreFromOutSideActivity"}};
        for (String[] entry : entries) {
            android.content.pm.ResolveInfo info = context.getPackageManager().resolveActivity(new android.content.Intent(entry[0]), 0);
            assertEquals("com.lenovo.leos.cloud.sync.onekey.activity." + entry[1], info.activityInfo.name);
        }
    }

    @Test
    public void finishedCalllogBackupIsListed() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        PhoneStandIns.register();
        assertEquals(null, NormalUserAuth.signIn(context, "tcuser", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        ContentValues call = new ContentValues();
        call.put("number", "13800000000");
        call.put("date", 1700000000000L);
        call.put("duration", 30);
        call.put("type", 1);
        context.getContentResolver().insert(Uri.parse("content://call_log/calls"), call);

        CountDownLatch done = new CountDownLatch(1);
        Bundle[] end = new Bundle[1];
        TaskHoldersManager.startBackup(2, new ProgressListener() {
            public void onStart(Bundle b) { }
            public void onProgress(long p, long t, Bundle b) { }
            public void onSubProgress(long p, long t, Bundle b) { }
            public void onFinish(Bundle b) {
                end[0] = new Bundle(b);
                done.countDown();
            }
        });
        for (int i = 0; i < 600 && done.getCount() > 0; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            done.await(50, TimeUnit.MILLISECONDS);
        }
        assertEquals(0, end[0].getInt("result"));

        TaskStatusListFromOutSideActivity finish = Robolectric.buildActivity(TaskStatusListFromOutSideActivity.class,
                new android.content.Intent().putExtra("isStartByAction", true)).setup().get();
        ListView list = finish.findViewById(R.id.list);
        for (int i = 0; i < 100 && list.getVisibility() != View.VISIBLE; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(50);
        }
        assertEquals(1, list.getAdapter().getCount());
        assertTrue("no \"no task\" text over the list", !finish.findViewById(R.id.text_blank).isShown());
        finish.onBackPressed();
        assertEquals(-1, shadowOf(finish).getResultCode());
        assertEquals(0, shadowOf(finish).getResultIntent().getIntExtra("calllog", -9));
    }
}
