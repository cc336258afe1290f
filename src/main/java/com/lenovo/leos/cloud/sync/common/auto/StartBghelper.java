/*
 * Wakes two other apps from a background thread, each at most once every six hours. startStore
 * opens the store's background activity, or from Android Q on sends it a permission-guarded
 * broadcast. startFilemanager opens an activity by action. Each method saves its start time in
 * SettingTools before trying, so a failed attempt still waits the full interval. Both runnables
 * lock the same constant, so their read, check and save steps never interleave.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.LeStoreAppInstaller;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class StartBghelper {
    private static final String TAG = "StartBghelper";
    /**
     * When true, startStore skips the pre-Q activity launch, but the timestamp is still updated.
     */
    public static boolean startFromLestore = false;
    private static final String LESTORE_ACTION = "com.lenovo.leos.appstore.STARTUP_BGACTIVITY";
    /**
     * 6 * 3600 * 1000 = 21,600,000 ms, which is six hours and still fits in an int.
     */
    private static final int LESTORE_ACTION_INTERVAL = 6*3600*1000;
    private static final String FILEMANAGER_ACTION = "com.syteza.filemanager.STARTUP_BGACTIVITY";
    private static final int FILEMANAGER_ACTION_INTERVAL = 6*3600*1000;
    public static void startStore(final Context context) {
       final String LESTORE_PN = LeStoreAppInstaller.getLestorePackageName(context);
       ThreadUtil.runOnNewThread(new Runnable() {

           @Override
           public void run() {
               synchronized (LESTORE_ACTION) {
                   long current = System.currentTimeMillis();

                   long lastStartLestoreTime = SettingTools.readLong("last_start_store_time", 0);

                   // For example, a last start at 1,000,000 and a current time of 20,000,000 falls
                   // inside the window and returns, while 23,000,000 goes ahead. A clock earlier
                   // than the stored time also goes ahead.
                   if (current > lastStartLestoreTime && current < lastStartLestoreTime + LESTORE_ACTION_INTERVAL) {
                       return;
                   }
                   SettingTools.saveLong("last_start_store_time", current);

                   try {
                       // Below Q, the activity is started only if the package exposes it. From Q
                       // on, a broadcast is sent, and only receivers holding the package's
                       // STARTUP_NOTIFY permission get it.
                       if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                           if (LocalAppUtils.isActivityAvailable(context, LESTORE_PN, LESTORE_ACTION) &&
                                   !startFromLestore) {
                               Intent intent = new Intent(LESTORE_ACTION);
                               intent.setPackage(LESTORE_PN);
                               intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                               intent.putExtra("from", "lesync");
                               context.startActivity(intent);
                           }
                       } else {
                           Intent intent = new Intent(LESTORE_PN + ".action.STARTUP_NOTIFY");
                           intent.setPackage(LESTORE_PN);
                           intent.putExtra("from", "lesync");
                           context.sendBroadcast(intent,LESTORE_PN+".permission.STARTUP_NOTIFY");
                       }
                       // Traced after either branch, even when nothing was started. An exception
                       // skips the trace without logging.
                       V5TraceEx.INSTANCE.extraEvent("__AWAKE__", "lestore",null,null);
                   } catch (Exception e) {
                   }
               }
           }
       });
    }

    public static void startFilemanager(final Context context) {

       ThreadUtil.runOnNewThread(new Runnable() {

           @Override
           public void run() {
               synchronized (LESTORE_ACTION) {
                   long current = System.currentTimeMillis();

                   long lastStartFilemanagerTime = SettingTools.readLong("last_start_filemanager_time", 0);
                   if (current > lastStartFilemanagerTime && current < lastStartFilemanagerTime + FILEMANAGER_ACTION_INTERVAL) {
                       LogHelper.d("wakeup filemanager not INTERVAL:");
                       return;
                   }

                   SettingTools.saveLong("last_start_filemanager_time", current);
                   try {
                       // No package is set, so the system resolves this action against any
                       // installed app.
                       Intent intent = new Intent(FILEMANAGER_ACTION);
                       intent.putExtra("from", "lesync");
                       intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                       context.startActivity(intent);
                       V5TraceEx.INSTANCE.extraEvent("__AWAKE__", "filemanager",null,null);
                   } catch (Exception e) {
                       LogHelper.e("wakeup filemanager fail:" + e.toString());
                   }
               }
           }
       });
    }
}
