package com.lenovo.leos.cloud.sync.common.auto;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Looper;
import android.telephony.TelephonyManager;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LsfService4_2_1;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.lsf.lenovoid.userauth.NormalUserAuth;

import java.lang.reflect.Field;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.LooperMode;
import org.robolectric.shadows.ShadowNetworkInfo;

import stubphone.PhoneStandIns;
import stubserver.CloudServer;

/**
 * The background-work broadcast backs up a new call without a tap once the auto-backup interval
 * has passed, and only while the phone is on Wi-Fi.
 */
@RunWith(RobolectricTestRunner.class)
@LooperMode(LooperMode.Mode.PAUSED)
public class BackgroundWorkAutoBackupTest {

    @BeforeClass
    public static void startServer() {
        CloudServer.start();
    }

    @AfterClass
    public static void stopServer() {
        CloudServer.stop();
    }

    @Test
    public void newCallIsBackedUpOnWifiOnly() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Field app = ContextUtil.class.getDeclaredField("app");
        app.setAccessible(true);
        app.set(null, context);
        TheApp.init(RuntimeEnvironment.getApplication());
        PhoneStandIns.register();
        assertEquals(null, NormalUserAuth.signIn(context, "autouser", "secret"));
        LcpConfigHub.init().setLenovoPsService(new LsfService4_2_1());
        SettingTools.saveString("ALLOW_SYNCit_BACKGROUND_DATA", "true");
        SyncSwitcherManager.saveBoolean("CALLLOG_IS_AUTO_SYNC", true);
        SyncSwitcherManager.saveLong("LAST_CALLLOG_AUTO_BACKUP_TIME", System.currentTimeMillis() - 7 * 3600 * 1000L);
        ContentValues call = new ContentValues();
        call.put("number", "13800000000");
        call.put("date", System.currentTimeMillis());
        call.put("duration", 30);
        call.put("type", 1);
        context.getContentResolver().insert(Uri.parse("content://call_log/calls"), call);
        Intent work = new Intent("com.lenovo.leos.cloud.sync.intent.action.BACKGROUND_WORK");

        network(context, ConnectivityManager.TYPE_MOBILE);
        FirstNotifyBroadcastReceiver.handleOnReceive(context, work);
        awaitCheck(context);
        assertEquals("no backup over a mobile network", 0, CalllogUtils.doQueryCloudCalllogNumber());

        network(context, ConnectivityManager.TYPE_WIFI);
        SettingTools.saveLong("LAST_SCREEM_OFF_TIME", 0L); // a minute later
        FirstNotifyBroadcastReceiver.handleOnReceive(context, work);
        awaitCheck(context);
        assertEquals(1, CalllogUtils.doQueryCloudCalllogNumber());
    }

    private static void network(Context context, int type) {
        NetworkInfo info = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type,
                TelephonyManager.NETWORK_TYPE_EDGE, true, NetworkInfo.State.CONNECTED);
        shadowOf((ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(info);
    }

    /** Waits for the auto-backup check and the backups it started to end. */
    private static void awaitCheck(Context context) throws Exception {
        Field running = AutoBackupTask.class.getDeclaredField("bRunningCheck");
        running.setAccessible(true);
        AutoBackupTask task = AutoBackupTask.getIntance(context);
        for (int i = 0; i < 300; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
            Thread.sleep(100);
            if (i > 10 && !running.getBoolean(task)) return;
        }
    }
}
