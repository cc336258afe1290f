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
import android.widget.TextView;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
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

/** A finished backup is a row of the operation log; the settings rows that lead there show their own texts. */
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

    @Test
    public void contactRecordShowsTextAfterLocalAndCloudLabels() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        stubphone.PhoneStandIns.register();
        TheApp.init(RuntimeEnvironment.getApplication());
        assertNull(NormalUserAuth.signIn(context, "ida", "secret"));
        String local = context.getString(R.string.sync_finish_box_title_local) + context.getString(R.string.tip_contact);
        String cloud = context.getString(R.string.sync_finish_box_title_cloud) + context.getString(R.string.tip_contact);
        // A contact record as UserLogDao.getAll gives it to the screen.
        Map<String, Object> record = new HashMap<String, Object>();
        record.put(UserLog.TIME_FIELD, "2026-12-17 10:00:00 AM");
        record.put(UserLog.STATUS_FLAG_FIELD, true);
        record.put(UserLog.STATUS_FIELD, context.getString(R.string.log_info_contact));
        record.put(UserLog.FLUX_FIELD, "0KB");
        record.put(UserLog.OPERATE_FIELD, local + " added 3;" + cloud + " added 5");
        record.put(UserLog.IS_CANCELED, false);
        List<Map<String, ?>> records = new ArrayList<Map<String, ?>>();
        records.add(record);

        QueryLogActivity screen = Robolectric.buildActivity(QueryLogActivity.class).setup().get();
        ListView list = (ListView) screen.findViewById(android.R.id.list);
        android.view.View row = screen.new RenderSimpleAdapter(screen, records, R.layout.v4_setting_log_item,
                new String[] {UserLog.TIME_FIELD, UserLog.STATUS_FIELD, UserLog.FLUX_FIELD, UserLog.OPERATE_FIELD},
                new int[] {R.id.time_text, R.id.status_text, R.id.flux_text, R.id.operate_text}).getView(0, null, list);
        assertEquals(" added 3", ((TextView) row.findViewById(R.id.local_text)).getText().toString());
        assertEquals(" added 5", ((TextView) row.findViewById(R.id.cloud_text)).getText().toString());
    }

    @Test
    public void settingsRowsShowTheirOwnTexts() {
        SyncSettingActivity screen = Robolectric.buildActivity(SyncSettingActivity.class).setup().get();
        TextView share = (TextView) screen.findViewById(R.id.setting_share).findViewById(R.id.content_textview);
        assertEquals(screen.getString(R.string.setting_share), share.getText().toString());
    }
}
