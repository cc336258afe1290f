package com.lenovo.leos.cloud.sync.settings.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubphone.PhoneStandIns;

/** The launcher layout's backup, last time and restore, asked of the launcher and answered by it. */
@RunWith(RobolectricTestRunner.class)
public class GlobalBroadcastHelperTest {
    @Test
    public void launcherAnswersBackupTimeAndRestore() {
        Application app = RuntimeEnvironment.getApplication();
        PhoneStandIns.register();
        final List<String> heard = new ArrayList<>();
        GlobalBroadcastHelper.IDesktopCallBack callBack = new GlobalBroadcastHelper.IDesktopCallBack() {
            public void onBackUpFinish(boolean success, String msg, boolean isAuto) {
                heard.add("backup " + success);
            }

            public void onRestoreFinish(boolean success, String msg, boolean isAuto) {
                heard.add("restore " + success);
            }

            public void onGetBackUpTimeFinish(boolean success, String time) {
                heard.add("time " + (Long.parseLong(time) > 0));
            }

            public void onBackUpProgress(boolean success, String percent, boolean isAuto) {
                heard.add("progress " + percent);
            }
        };
        GlobalBroadcastHelper.startDesktopRestore(app, callBack);
        shadowOf(Looper.getMainLooper()).idle();
        GlobalBroadcastHelper.startDesktopBackUp(app, callBack);
        shadowOf(Looper.getMainLooper()).idle();
        GlobalBroadcastHelper.queryDesktopLastBackUpTime(app, callBack);
        shadowOf(Looper.getMainLooper()).idle();
        GlobalBroadcastHelper.startDesktopRestore(app, callBack);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("[restore false, progress 100, backup true, time true, restore true]", heard.toString());
        assertTrue(SyncSwitcherManager.readLong("last_backup_desktop_time", 0) > 0);
    }
}
