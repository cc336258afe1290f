/*
 * Reacts to system broadcasts such as unlock, connectivity change and power connection by queuing
 * handleOnReceive off the main thread, where it runs a chain of background maintenance. The chain
 * covers a privacy notification, start-origin tracking, change checks, a retry of failed tasks
 * and, on unlock only, activation, cache cleaning and an automatic contact merge. It then runs
 * auto-backup, a self-upgrade check, the guide notification, LeBackup, status reporting and helper
 * starts. Several steps are rate limited by timestamps persisted through SettingTools. After a
 * successful merge, AutoMergeContactListener decides whether to start a contact sync or a contact
 * backup.
 */
package com.lenovo.leos.cloud.sync.common.auto;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.base.lib.uss.PsDeviceInfo;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.sync.common.util.BatteryUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.appv2.util.CleanAppCache;
import com.lenovo.leos.cloud.sync.common.V52ErrorPreAvoid;
import com.lenovo.leos.cloud.sync.common.V5ContactsMeta;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask;
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpdateMaster;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.RestartFailedTaskUtil;
import com.lenovo.leos.cloud.sync.contact.util.AutoMergeUtil;
import com.lenovo.leos.cloud.sync.lebackup.manager.LeBackupManager;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class FirstNotifyBroadcastReceiver extends BroadcastReceiver {
    private static final String  TAG="FirstNotifyBroadcastReceiver";
    /**
     * SettingTools key holding the time of the last broadcast that passed checkCondition.
     */
    private static final String LAST_CHECK_TIME = "LAST_SCREEM_OFF_TIME";

    private static final String LAST_CHECK_SELFUPGRADE_TIME = "LAST_CHECK_SU_TIME";
    /**
     * 24 × 60 × 60 × 1000 = 86,400,000 ms, one day between self-upgrade checks.
     */
    private static final long CHECK_SELFUPGRADE_INTERVAL = 24*60*60*1000;
    /**
     * 6 × 3600 × 1000 = 21,600,000 ms, six hours between background LeBackup requests.
     */
    private static final long JOB_INTERVAL_LEBACKUP = 6 * 3600 * 1000;

    private static final int SCREEM_OFF_INTERVAL = 60 * 1000;// SCREET_OFF interval   
   /**
    * Last active network seen by handleNetworkChange, compared against on its next call.
    */
   private static NetworkInfo currentNetInfo = null;

    /**
     * Rate limit for the main chain, synchronized on the TAG constant so two callers cannot both
     * pass. Example: a stored time of 10:00:00 and a current time of 10:00:30 give 30,000 <
     * 60,000, so it returns false and does not save. At 10:01:05 it returns true and saves the new
     * time. A negative interval, caused by the clock moving back, resets the stamp and returns
     * false.
     */
    private static boolean checkCondition(Intent intent) {
        synchronized (TAG) {
            long now = System.currentTimeMillis();
            long lasttime = SettingTools.readLong(LAST_CHECK_TIME, 0);

            long interval = now - lasttime;
            if (interval < 0) {
                LogUtil.d(TAG, "当前时间小于上次检查时间，说明系统时间有修改，退出检查");
                SettingTools.saveLong(LAST_CHECK_TIME, now);
                return false;
            } else if (interval < SCREEM_OFF_INTERVAL) {
                LogUtil.d(TAG, "2次解锁屏幕(通知)时间间隔小于60S，退出自动备份");
                return false;
            }
            SettingTools.saveLong(LAST_CHECK_TIME, now);
            return true;
        }
    }

    /**
     * Same scheme as checkCondition with a one-day window, but not synchronized. The stamp is
     * saved only when the check passes or the clock has moved back.
     */
    private static boolean checkSelfUpgradeTimeCondition(){
        long now = System.currentTimeMillis();
        long lasttime = SettingTools.readLong(LAST_CHECK_SELFUPGRADE_TIME, 0);
        long interval = now - lasttime;
        if(interval<0){
            LogUtil.d(TAG, "checkSelfUpgradeCondition < 0");
            SettingTools.saveLong(LAST_CHECK_SELFUPGRADE_TIME, now);
            return false;
        }else if (interval < CHECK_SELFUPGRADE_INTERVAL){
            LogUtil.d(TAG, "checkSelfUpgradeCondition < interval");
            return false;
        }
        SettingTools.saveLong(LAST_CHECK_SELFUPGRADE_TIME, now);
        return true;
    }


    @Override
    public void onReceive(final Context context, final Intent intent) {
        // onReceive runs on the main thread, so the work is handed to AsyncTask's default executor
        // and the receiver returns at once.
        AsyncTask.execute(new Runnable() {
            @Override
            public void run() {
                handleOnReceive(context, intent);
            }
        });

    }
    public static void handleOnReceive(Context context, Intent intent){
        long t1 = System.currentTimeMillis();
        LogUtil.d(TAG,"FirstNotifyBroadcastReceiver -intent.getAction()="+ intent.getAction());
        // Runs before the internet check, so the privacy notification is attempted even when
        // offline.
        PrivacyNotifyHeleper.Companion.getInstance(context).doNotify();
        if (!BackgroundDataTools.canConnectInternet()) {
            LogUtil.d("butnet", "FirstNotifyBroadcastReceiver BackgroundDataTools.isEnable false return");
            return;
        }
        // The start origin is recorded only while the app is in the background, and only for
        // connectivity and power-connected actions.
        if (!TheApp.isRunningForeground()) {
            if (TextUtils.equals(intent.getAction(),
                    ConnectivityManager.CONNECTIVITY_ACTION)) {
                V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_network_switch);
            } else if (TextUtils.equals(intent.getAction(),
                    Intent.ACTION_POWER_CONNECTED)) {
                V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_charge);
            }
        }

        Devices.checkOrInit(context.getApplicationContext());

        LogUtil.d(TAG,"检测到用户解锁操作");
        // The count is raised only after the internet-check return, so that return needs no
        // matching decrement. Each later return decrements it.
        ApplicationUtil.increaseBackgroundTask();
        LogUtil.d(TAG, "Notify-FirstNotifyBroadcastReceiver isNetworkAvailable-"+NetworksUtil.isNetworkAvailable(context)+",AppisRunningForeground="+ TheApp.isRunningForeground());
        // Runs before the 60 s limit, so it happens on every qualifying broadcast while in the
        // background with a network.
        if(NetworksUtil.isNetworkAvailable(context) && !TheApp.isRunningForeground()) {
            NotifyUtils.checkChange(context);
        }
        // Everything below is limited to one pass per 60 s window.
        if(!checkCondition(intent)){
            ApplicationUtil.decreaseBackgroundTask(context);
            return;
        }
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        if (manager == null) {
            ApplicationUtil.decreaseBackgroundTask(context);
            return;
        }
        LogUtil.d(TAG,"重启失败任务");
        RestartFailedTaskUtil.restartFailedTaskByWifi(context);

        BackgroundDataTools.CTAImeiForceInit();
        // Unlock-only steps. Because the action matched user-present here, checkActivation passes
        // false for boot-completed.
        if(Intent.ACTION_USER_PRESENT.equalsIgnoreCase(intent.getAction())) {

            checkActivation(context, intent);
            checkAndcleanAppCache(context);
            if(AutoMergeUtil.isStartAutoMerge(context)){
                ProgressListener listener = new AutoMergeContactListener(context.getApplicationContext());
                TaskHoldersManager.startAutoBackup(13,listener);
            }

        }
        checkAndAutoBackup(context);
        // The time check comes last, so the one-day stamp is updated only when the app is in the
        // background and a network is available.
        if(!TheApp.isRunningForeground() && NetworksUtil.isNetworkAvailable(context) && checkSelfUpgradeTimeCondition()){
            SelfUpdateMaster.startCheck(3, null);
        }

        //判断是否入传输引导通知
        FinishBindingReceiver.showNewUserNotificationIfNeed(context);

        //自动备份leBackup
        checkLeBackup(context);
        StatusReportHelper.start(context, true);
        StartBghelper.startStore(context);
        StartBghelper.startFilemanager(context);
        LogUtil.d(TAG,"firstNotifyBroadcastReceiver 使用时间:"+(System.currentTimeMillis()-t1));
        ApplicationUtil.decreaseBackgroundTask(context);
    }

    /**
     * Updates the mobile info only when the active network differs from the stored one and is not
     * null. The latest value is stored even when it is null.
     */
    private static void handleNetworkChange(Context context){
        ConnectivityManager connectMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        if (connectMgr == null){
            return;
        }
        NetworkInfo info = connectMgr.getActiveNetworkInfo();
        LogUtil.d(TAG, "info.getExtraInfo():"+(info == null ? "null" : info.getExtraInfo()));
        if(!NetworksUtil.isNetworkEquals(currentNetInfo, info)) {
            LogUtil.i("FirstNotifyBroadcastReceiver", "NetworkChanged:"+info);
            if(info != null) {
                PsDeviceInfo.updateMobileInfo(context, info);
            }
        }
        currentNetInfo = info;
    }

    private static void checkAndAutoBackup(Context context) {
        AutoBackupTask.getIntance(context).execute();
    }


    private static boolean checkActivation(Context context, Intent intent) {
        boolean isBootCompleted = false;
        if (intent != null) {
            isBootCompleted = Intent.ACTION_BOOT_COMPLETED.equals(intent.getAction());
        }
        return Activation.checkAndRun(context, isBootCompleted);
    }

    /**
     * A default of -1 means the cache was never cleaned, so it is cleaned now. Otherwise the cache
     * is cleaned once 6 hours have passed. Example: a last clean at 08:00 allows the next one only
     * after 14:00, since 21,600,000 ms is six hours and the comparison is strict.
     */
    static void checkAndcleanAppCache(Context context){

        long current = System.currentTimeMillis();

        long lastCleanTime = SettingTools.readLong("last_clean_cache_time",-1);
        if(lastCleanTime == -1){
            CleanAppCache.cleanAppCache(context);
            SettingTools.saveLong("last_clean_cache_time",current);
        }else{
            if((lastCleanTime + 21600000L) < current){
                CleanAppCache.cleanAppCache(context);
                SettingTools.saveLong("last_clean_cache_time",current);
            }
        }
    }

    /**
     * checkLeBackupTime is evaluated last, so its timestamp is saved only after the version,
     * switch, Wi-Fi and power checks all pass.
     */
    private static void checkLeBackup(Context context) {
        // wifi、电源已连接时，间隔一定时间自动备份一次leBackup
        if (Devices.getZuiVersion() >= 390 && SettingTools.readBoolean("lbs_bgenabled", false)
                && NetworksUtil.isWIFIConnected(context)
                && BatteryUtil.checkPowerConnected()  && checkLeBackupTime()) {
            LeBackupManager.getInstance().requestBackupBackgound(context);
        }
    }

    /**
     * Rejects only when the current time lies strictly between the stored time and six hours after
     * it. With no stored time (0), any real clock value passes. If the clock is behind the stored
     * time, the check passes and the stamp resets.
     */
    private static boolean checkLeBackupTime() {
        long current = System.currentTimeMillis();
        long back = SettingTools.readLong(LAST_LEBACKUP_TIME, 0);
        if (current > back && current < back + JOB_INTERVAL_LEBACKUP) {
            LogUtil.d(TAG, "checkLeBackupTime time not ok");
            return false;
        }
        SettingTools.saveLong(LAST_LEBACKUP_TIME, current);
        return true;
    }

    private static final String LAST_LEBACKUP_TIME = "last_lebackup_time";

    private static String getAutoSyncSetting(String key) {
        // Maps the stored switch to "T" or "F", defaulting to "F" when unset.
        return SyncSwitcherManager.readBoolean(key, false) ? "T" : "F";
    }


    /**
     * Only onFinish acts; the start and progress callbacks are left empty.
     */
    private static class AutoMergeContactListener implements ProgressListener {

        private Context context;

        AutoMergeContactListener(Context context) {
            this.context = context;
        }

        @Override
        public void onStart(Bundle bundle) {
        }

        @Override
        public void onFinish(Bundle bundle) {
            // A non-zero result stops here without the auto-sync check or the decrement.
            int result = bundle.getInt("result");
            if (result != 0)
                return;

            checkAndStartAutoSync(context, bundle);

            ApplicationUtil.decreaseBackgroundTask(context);
        }

        @Override
        public void onProgress(long total, long progress, Bundle bundle) {

        }

        @Override
        public void onSubProgress(long total, long progress, Bundle bundle) {
        }

        /**
         * Each guard returns early: the merge result must report hasAuto, the user must be logged
         * in, and task 11 must be neither running nor marked in TaskStatusManager. The cloud
         * contact count must also be positive, and that query runs on the calling thread.
         */
        private void checkAndStartAutoSync(Context context, Bundle result) {

            boolean hasAuto = result.getBoolean("hasAuto");

            if (!hasAuto) {
                return;
            }

            if (!LsfWrapper.isUserLogin(context)) {
                return;
            }

            if (TaskHoldersManager.isTaskRunning(11, true)) {
                return;
            }

            if (TaskStatusManager.getTaskStatus(context, 11)) {
                return;
            }

            int count = ContactUtil.doQueryCloudContactNumber();
            if (count <= 0)
                return;


            // The service, permission and contact-count checks run on a separate LeRunnable
            // thread. Any exception is printed and no task starts.
            new LeRunnable(() -> {
                    boolean canSync = false;
                    try {
                        canSync = V52ErrorPreAvoid.INSTANCE.isServiceAvailable() && V52ErrorPreAvoid.INSTANCE.isLpustAvailable()
                                && V52ErrorPreAvoid.INSTANCE.checkPermission(context);
                        if(canSync){
                            V5ContactsMeta meta = V5ContactsMeta.INSTANCE;
                            meta.fetchAll();
                            // Sync is cancelled when either side has no contacts or either side
                            // shows more than 30 pending deletes.
                            if(meta.getLocal().getCount() == 0 || meta.getCloud().getCount() == 0 ||
                                    meta.getCloud().opDelete > 30 || meta.getLocal().opDelete > 30){
                                canSync = false;
                            }
                        }
                        if(canSync){
                            LogUtil.d(TAG, "自动合并后联系人开始同步");
                            startContactTask();
                        } else{
                            LogUtil.d(TAG, "自动合并后联系人同步检测未通过");
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                },"checkAndStartAutoSync").start(1);


        }

        private void startContactTask() {
            // The CONTACT_IS_AUTO_SYNC switch chooses between auto sync and auto backup of task
            // 11, each with its own start event and finish resolver.
            if (SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false)) {
                LcpConfigHub.init().getTrackService().trackClickEvent("V1_CONTACT_SYNC_AUTO_START", 0);
                TaskHoldersManager.startAutoSync(11, null, TrackResolverUtil.buildResolver("V1_CONTACT_SYNC_AUTO_FINISH"));

            } else {
                LcpConfigHub.init().getTrackService().trackClickEvent("V1_CONTACT_BACKUP_AUTO_START", 0);
                TaskHoldersManager.startAutoBackup(11, null, TrackResolverUtil.buildResolver("V1_CONTACT_BACKUP_AUTO_FINISH"));
            }
        }

    }


}
