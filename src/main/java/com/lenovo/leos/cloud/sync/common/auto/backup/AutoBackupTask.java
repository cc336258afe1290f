/*
 * Decides which data types are due for automatic backup or sync, then starts them one after
 * another on a background worker. execute fills an ordered map from the per-module build methods.
 * Each build method tests login, running tasks, user switches and AutoSyncRuleBuilder rules.
 * sequenceRunTaskMap then starts each entry and polls until its TaskID leaves runTaskIDSet.
 * stateAssig removes an ID either when the module declines to start or when its VirtualProgress
 * listener finishes, and that listener also stores the per-module last-backup times that the rule
 * builders are given. Calls made with singleTask true come from the settings-page entry points and
 * leave runTaskIDSet alone, so they never release a waiting sequence.
 */
package com.lenovo.leos.cloud.sync.common.auto.backup;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.TaskCenterManager;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.TaskParams;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.sync.common.util.BatteryUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.impl.LCPSyncAPICloudImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.BackupTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.RestoreTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID.SyncTaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.auto.CalendarAutoSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.wifi.WifiConfLocal;
import com.lenovo.leos.cloud.lcp.sync.modules.wifi.exception.WifiConfEx;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoBackupPreTask;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder;
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.V52ErrorPreAvoid;
import com.lenovo.leos.cloud.sync.common.V5ContactsMeta;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.auto.AppAutoSyncTask;
import com.lenovo.leos.cloud.sync.common.auto.configure.AutoBackupConfigDownloader;
import com.lenovo.leos.cloud.sync.common.remind.service.BackupRemindManager;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.PlatformUtil;
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;
import com.lenovo.leos.cloud.sync.settings.util.GlobalBroadcastHelper;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

public class AutoBackupTask {
    private static final String TAG="AutoBackupTask";
    /**
     * Created lazily by getIntance under the class lock, then shared by every caller.
     */
    private static AutoBackupTask instance;
    /**
     * True while a scheduled check or its task sequence is running, and execute returns early
     * while it is set. It is set in startCheckAndBackup and sequenceRunTaskMap. It is cleared by
     * the not-logged-in branch, by the worker once the sequence returns, or by stateAssig when
     * runTaskIDSet becomes empty.
     */
    private volatile boolean bRunningCheck = false;
    /**
     * TaskIDs of the current sequence that have not yet reported completion. It is null until the
     * first non-empty sequence and is replaced by every new one. waitThreadFinish polls it from
     * the worker thread, while stateAssig removes from it on whatever thread a task finishes.
     */
    private volatile Set<TaskID> runTaskIDSet;
    private Context context;
    /**
     * One hour in milliseconds (3,600,000). longInterval uses it to decide whether a recorded
     * check time is stale.
     */
    private static final int CHECK_INTERVAL = 60*60*1000;
    /**
     * One day in milliseconds (86,400,000), the minimum gap between successful desktop backups. It
     * fits in an int because it is below 2,147,483,647.
     */
    private static final int CHECK_DESKTOP = 60*60*24*1000;

    /**
     * Supplies the contact, SMS and call-log metadata checks that the rule builders consult.
     */
    BackupRemindManager backupRemind;

    public static AutoBackupTask getIntance(Context context) {
        synchronized (AutoBackupTask.class) {
            if (instance == null) {
                // Keeps the application context. Once the instance exists, the context passed by
                // any later caller is ignored.
                instance = new AutoBackupTask(context.getApplicationContext());
            }
            return instance;
        }
    }

    private AutoBackupTask(Context context) {
        this.context = context;
        this.backupRemind = new BackupRemindManager(context);
    }

    /**
     * 自动同步检查。
     * 有自动同步或者自动备份，启动
     */
    public synchronized void execute(){
        // The method is synchronized on the instance, so the flag test here and the flag set in
        // startCheckAndBackup act as one step and two concurrent calls cannot both start a check.
        // A call that arrives while a check is running is dropped, not queued.
        LogUtil.d(TAG,"开始检查, 是否能自动同步");
        if(bRunningCheck){
            // 正在自动检查是否同步当中 直接返回
            return;
        }
        startCheckAndBackup();
    }

    /**
     * 启动乐同步时，触发
     */
    public void tryToAutoBackPhoto(){
        LogUtil.d(TAG, "启动乐同步时，触发相册备份");
        // Runs the photo checks on a new thread, outside the awaited sequence.
        // startPhotoAutoBackIfNeed passes singleTask true to backupPhoto, so runTaskIDSet is
        // untouched.
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                startPhotoAutoBackIfNeed();
            }
        });
    }

    /**
     * 定时检查项 (包括联系人，sms，callLog，日历，应用，相册，桌面)
     * @return true 启动检查
     */
    private boolean startCheckAndBackup() {
        // The flag is set before the login test so a concurrent caller already sees a check in
        // progress. The not-logged-in branch must reset it itself because no worker will be
        // started to do so.
        bRunningCheck = true;
        if(!LsfWrapper.isUserLogin(context)){
            // 没有登录成功，直接退出
            bRunningCheck = false;
            return false;
        }
        //记录本次调用时间
        SettingTools.saveLong("LAST_AUTO_CHECK_TIME", System.currentTimeMillis());

        // Paired with the decrease at the end of the worker. Any Exception from the download,
        // build or sequence steps is caught first, so the decrease still runs.
        ApplicationUtil.increaseBackgroundTask();

        // 符合同步的调用同步接口，同步过程中保持标志，同步完成，标志状态回滚
        new LeRunnable(()-> {
            try {
                // The configuration download runs on the same worker thread before buildRunTask,
                // so the rule checks are evaluated only after start returns.
                AutoBackupConfigDownloader.getInstance(context).start();
                Map<TaskID, CallBackTask> taskIDCBTaskMap = buildRunTask();
                // 线程等待模式
                sequenceRunTaskMap(taskIDCBTaskMap);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Cleared after the whole sequence returns. stateAssig may already have cleared it
            // when the last pending TaskID was removed.
            bRunningCheck = false;
            ApplicationUtil.decreaseBackgroundTask(context);
        }, "startCheckAndBackup").start(2);
        // True only means the worker was started, not that any module was due.
        return true;
    }

    /**
     * @return 返回参与线性调度的同步、备份任务任务列表
     */
    protected Map<TaskID, CallBackTask> buildRunTask(){
        // LinkedHashMap keeps insertion order, which fixes the run order: contact, SMS, call log,
        // calendar, photo. The app and desktop builders never add an entry; they start their own
        // work at once, so their results are never awaited.
        Map<TaskID, CallBackTask> taskList = new LinkedHashMap<>();
        buildContactRunTask(taskList);
        buildSmsRunTask(taskList);
        buildCalllogRunTask(taskList);
        buildCalendarRunTask(taskList);
        buildAppBackupRunTask(taskList);
        buildPhotoBackupRunTask(taskList);
        buildDesktopRunTsak(taskList);
        return taskList;
    }

    /**
     * 线程同步的调用备份和同步任务
     * @param taskIDCBTaskMap, 需要运行的任务list
     * @throws UnSupportedTaskTypeException
     * @throws DuplicateTaskException
     */
    protected void sequenceRunTaskMap(Map<TaskID, CallBackTask> taskIDCBTaskMap) throws UnSupportedTaskTypeException, DuplicateTaskException {
        // A null or empty map does nothing and leaves bRunningCheck as the caller set it. Tasks
        // start one at a time in key order. Each startRunTask must eventually lead to stateAssig
        // for its TaskID with singleTask false, because waitThreadFinish has no timeout. An
        // exception from startRunTask ends the loop and reaches the caller's catch block.
        if(taskIDCBTaskMap != null) {
            if (!taskIDCBTaskMap.isEmpty()) {
                bRunningCheck = true;
                Set<TaskID> taskIDlist = taskIDCBTaskMap.keySet();
                // A separate copy is built so that removals by stateAssig do not change the key
                // set being iterated. The synchronized wrapper lets listener threads remove IDs
                // while this thread polls contains.
                runTaskIDSet = Collections.synchronizedSet(new HashSet<>(taskIDlist));
                for (TaskID taskID : taskIDlist) {
                    CallBackTask callBackTask = taskIDCBTaskMap.get(taskID);
                    callBackTask.startRunTask();
                    // 等待同步完成
                    waitThreadFinish(taskID);
                }
            }
        }
    }

    /**
     * 前置任务执行完毕，才能进行下个流程
     */
    private void waitThreadFinish(TaskID waitedTask){
        // Polls every 100 ms and returns only when runTaskIDSet is null or no longer holds the
        // awaited TaskID. An interrupt is printed and polling simply continues.
        while (true){
            if(null == runTaskIDSet){
                return;
            }
            if(!runTaskIDSet.contains(waitedTask)){
                return;
            }
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Adds a contact sync entry only if no contact task 11 or merge task 13 is reported running,
     * neither is flagged by TaskStatusManager, and the guarded rule check passes. Any other
     * outcome leaves the map unchanged.
     */
    private void buildContactRunTask(Map<TaskID, CallBackTask> taskList) {
        if (TaskHoldersManager.isTaskRunning(11)) {
            LogUtil.d(TAG, "联系人任务正在进行，当前不触发自动同步");
        }else if(TaskHoldersManager.isTaskRunning(13,true)){
            LogUtil.d(TAG, "联系人自动合并正在进行，当前不触发自动同步");
        }else if(TaskStatusManager.getTaskStatus(context, 11) || TaskStatusManager.getTaskStatus(context, 13)){
            LogUtil.d(TAG, context.getResources().getString(R.string.v54_task_is_running__by_others_tips));
        }else {
            LogUtil.d(TAG, "开始检查, 联系人，自动同步");

            // LAST_CHECK_CONTACT_TIME is written by VirtualProgress.onStart for contacts, so the
            // test below measures time since the last contact sync began. For example, a start 61
            // minutes ago while on Wi-Fi selects the local-deletion check. A start 59 minutes ago,
            // or any start while off Wi-Fi, selects the backup-result check.
            AutoSyncRuleBuilder.MetadataCheck metadataCheck;
            //距离上次检查超过一小时且连接WiFi时，检查本地联系人删除情况
            if(longInterval("LAST_CHECK_CONTACT_TIME") && Networks.isWIFI(ApplicationUtil.getAppContext())){
                LogUtil.d(TAG, "联系人上次成功同步后超过1小时，开始检查");
                metadataCheck = new AutoSyncRuleBuilder.MetadataCheck() {
                    @Override
                    public boolean check() {
                        return backupRemind.checkForContactLocalDelete();
                    }
                };
            }else{
                metadataCheck = new AutoSyncRuleBuilder.MetadataCheck() {
                    @Override
                    public boolean check() {
                        BackupResult result = backupRemind.getContactBackupResult();
                        return backupRemind.contactAutoBackupcheck(result);
                    }
                };
            }
            // ContactCountGuard adds the local and cloud contact-count limits to whichever
            // metadata check was chosen above.
            if (checkAutoSyncContact(new ContactCountGuard(metadataCheck))) {
                LogUtil.d(TAG, "联系人符合自动同步条件，准备同步");
                CallBackTask taskSyncContact = new CallBackTask() {
                    @Override
                    public void startRunTask() throws UnSupportedTaskTypeException, DuplicateTaskException {
                        syncContact(false);
                    }
                };
                // The false argument makes syncContact report through stateAssig as a sequenced
                // task, so the loop waits for this contact sync to finish.
                taskList.put(TaskID.SyncTaskID.CONTACT, taskSyncContact);
            }else{
                LogUtil.d(TAG, "联系人不符合自动同步条件，暂停同步");
            }
        }
    }

    private void buildSmsRunTask(Map<TaskID, CallBackTask> taskList) {
        // Same gating as contacts, using task 1. A running or externally flagged SMS task skips
        // the module for this round; otherwise checkAutoSyncSms decides whether an entry is added.
        if (TaskHoldersManager.isTaskRunning(1)) {
            LogUtil.d(TAG, "短信任务正在进行，当前不触发自动同步");
        } else if(TaskStatusManager.getTaskStatus(context, 1)) {
            LogUtil.d(TAG, context.getResources().getString(R.string.v54_task_is_running__by_others_tips));
        }else if (checkAutoSyncSms()) {
            LogUtil.d(TAG, "短信符合自动备份条件，准备备份");
            CallBackTask taskBackupSms = new CallBackTask() {
                @Override
                public void startRunTask() throws UnSupportedTaskTypeException, DuplicateTaskException {
                    backupSMS(false);
                }
            };
            taskList.put(TaskID.BackupTaskID.SMS, taskBackupSms);
        }
    }

    private void buildCalllogRunTask(Map<TaskID, CallBackTask> taskList) {
        // Call-log gating uses task 2, and checkAutoSyncCalllog makes the final decision.
        if (TaskHoldersManager.isTaskRunning(2)) {
            LogUtil.d(TAG, "通话记录任务正在进行，当前不触发自动同步");
        } else if(TaskStatusManager.getTaskStatus(context, 2)) {
            LogUtil.d(TAG, context.getResources().getString(R.string.v54_task_is_running__by_others_tips));
        }else if (checkAutoSyncCalllog()) {
            LogUtil.d(TAG, "通话记录符合自动备份条件，准备备份");
            CallBackTask taskBackupCallLog = new CallBackTask() {
                @Override
                public void startRunTask() throws UnSupportedTaskTypeException, DuplicateTaskException {
                    backupCalllog(false);
                }
            };
            taskList.put(TaskID.BackupTaskID.CALLLOG, taskBackupCallLog);
        }
    }

    private void buildCalendarRunTask(Map<TaskID, CallBackTask> taskList) {
        // Calendar is gated first by platform support and then by its own switch. That switch
        // defaults to off, while the app and desktop switches read below default to on.
        if(!PlatformUtil.isCalendarCanAutoSync()) {
            LogUtil.d(TAG, "系统不支持，当前不触发自动同步");
            return;
        }
        if (TaskHoldersManager.isTaskRunning(8)) {
            LogUtil.d(TAG, "日历任务正在进行，当前不触发自动同步");
        } else {
            if(!SyncSwitcherManager.readBoolean("CALENDAR_IS_AUTO_SYNC", false)){
                LogUtil.d(TAG, "日历:乐同步设置-自动同步开关-关闭， 检查失败退出");
                return;
            }
            // The TaskStatusManager flag for task 8 is tested before CalendarAutoSyncTask
            // evaluates its own sync condition. The calendar is the only sequenced module whose
            // decision is not made by an AutoSyncRuleBuilder.
            if(TaskStatusManager.getTaskStatus(context, 8)) {
                LogUtil.d(TAG, context.getResources().getString(R.string.v54_task_is_running__by_others_tips));
            }else if (CalendarAutoSyncTask.getIntance().checkSyncCondition()) {
                LogUtil.d(TAG, "日历符合所有自动同步条件，准备同步");
                CallBackTask taskSyncCalendar = new CallBackTask() {
                    @Override
                    public void startRunTask() {
                        syncCalendar(false);
                    }
                };
                taskList.put(TaskID.SyncTaskID.CALENDAR, taskSyncCalendar);
            }
        }
    }

    /**
     * 启动行为规范，
     * 1. 系统检测、上下文任务检测
     * 2. 开关检测
     * 3. 上传已安装应用分组
     * @param taskList, 同步备份的任务列表
     */
    private void buildAppBackupRunTask(Map<TaskID, CallBackTask> taskList) {
        // Gated by platform support, task 3 running, the app switch and the TaskStatusManager
        // flag, in that order. Each gate that fails returns without adding anything.
        if(!PlatformUtil.isAppCanAutoSync()) {
            LogUtil.d(TAG, "系统不支持，当前不触发app自动");
            return;
        }
        if (TaskHoldersManager.isTaskRunning(3)) {
            LogUtil.d(TAG, "任务正在进行，当前不触发自动同步");
        } else {
            if(!SyncSwitcherManager.readBoolean("APP_IS_AUTO_SYNC", true)){
                LogUtil.d(TAG, ":乐同步设置-自动同步开关-关闭， 检查失败退出");
                return;
            }
            if(TaskStatusManager.getTaskStatus(context, 3)) {
                LogUtil.d(TAG, context.getResources().getString(R.string.v54_task_is_running__by_others_tips));
                return;
            }

            // The installed-app group upload runs on its own thread and the taskList argument is
            // never used. As a result, the app module never joins the awaited sequence.
            ThreadUtil.runOnNewThread(()-> new CloudAppManagerImpl(new HttpRequestMachine()).uploadInstalledAppGroup());
        }
    }

    /**
     * Applies the same gates as buildPhotoBackupRunTask, plus a TaskCenterManager test for a
     * running photo backup. When everything passes, it starts the backup directly with singleTask
     * true instead of queuing it.
     */
    private void startPhotoAutoBackIfNeed() {
        if(!LsfWrapper.isUserLogin(context)){
            LogUtil.d(TAG, "用户未登录，相册任务不触发");
            return;
        }
        TaskParams.Photo params = new TaskParams.Photo(context);
        params.setTaskType(TaskHolder.TaskType.BACK);
        if(TaskCenterManager.isTaskRunning(params) || TaskHoldersManager.isTaskRunning(4)){
            LogUtil.d(TAG, "相册任务正在进行，当前不触发自动同步");
            return;
        }

        // Stays 0 off Wi-Fi. On Wi-Fi the value comes from PhotoAutoBackupUtils, and realBackup
        // later passes it to TaskParams.setNetworkEnv.
        int networkEnvFlag = 0;
        if(!Networks.isWIFI(context)) {
            //非wifi环境下，需要去判断只允许wifi上传，开关是否打开
            boolean wifiOnlyFlag = PhotoAutoBackupUtils.getBackupWifiOnlyFlag();
            if (wifiOnlyFlag) {
                LogUtil.d(TAG,"run相册 WiFi未连接:" + wifiOnlyFlag);
                return;
            }
            //wifiOnlyFlag 为false，则去掉仅wifi的上传规则限制
            UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false);
        }else{
            networkEnvFlag = PhotoAutoBackupUtils.getNetworkEnvFlagForWifi();
        }

        //电量判断
        int batteryLimit =SettingTools.readInt("PHOTO_AUTO_SYNC_START_BATTERY_SERVER_CONFIG", 30);
        // The threshold is read from a stored setting, with 30 as the fallback when nothing is
        // stored. BatteryUtil decides how it compares with the current level.
        if (!BatteryUtil.checkCurrentBattery(batteryLimit)) {
            LogUtil.d(TAG,"run相册 电量不达标:" + batteryLimit);
            return;
        }

        if(!checkAutoSyncPhoto()){
            LogUtil.d(TAG,"相册不符合自动备份条件份");
            return;
        }
        // The checksum refresh runs only after every cheaper check has passed. A false return
        // stops the backup for this round.
        if(!AutoImageChecksumFactory.refreshChecksum(context)) {
            LogUtil.d(TAG,"刷新相册状态出错");
            return;
        }
        LogUtil.d(TAG, "相册符合自动备份条件，准备备份");
        backupPhoto(true,networkEnvFlag);
    }
    /**
     * 自动备份相册
     */
    private void buildPhotoBackupRunTask(Map<TaskID, CallBackTask> taskList) {
        if(!LsfWrapper.isUserLogin(context)){
            LogUtil.d(TAG, "用户未登录，相册任务不触发");
            return;
        }

        if (TaskHoldersManager.isTaskRunning(4)) {
            LogUtil.d(TAG, "相册任务正在进行，当前不触发自动同步");
        } else {
            // Same network, battery, rule and checksum gates as startPhotoAutoBackIfNeed. The
            // difference is that a passing result becomes a queued PHOTO entry instead of an
            // immediate start.
            int networkEnvFlag = 0;
            if(!Networks.isWIFI(context)) {
                //非wifi环境下，需要去判断只允许wifi上传，开关是否打开
                boolean wifiOnlyFlag = PhotoAutoBackupUtils.getBackupWifiOnlyFlag();
                if (wifiOnlyFlag) {
                    LogUtil.d(TAG,"run相册 WiFi未连接:" + wifiOnlyFlag);
                    return;
                }
                //wifiOnlyFlag 为false，则去掉仅wifi的上传规则限制
                UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false);
            }else{
                networkEnvFlag = PhotoAutoBackupUtils.getNetworkEnvFlagForWifi();
            }
            //电量判断
            int batteryLimit =SettingTools.readInt("PHOTO_AUTO_SYNC_START_BATTERY_SERVER_CONFIG", 30);
            if (!BatteryUtil.checkCurrentBattery(batteryLimit)) {
                LogUtil.d(TAG,"run相册 电量不达标:" + batteryLimit);
                return;
            }

            if(!checkAutoSyncPhoto()){
                LogUtil.d(TAG,"相册不符合自动备份条件份");
                return;
            }
            if(!AutoImageChecksumFactory.refreshChecksum(context)) {
                LogUtil.d(TAG,"刷新相册状态出错");
                return;
            }
            LogUtil.d(TAG, "相册符合自动备份条件，准备备份");
            // Copied into an effectively final local so the anonymous CallBackTask can capture it;
            // networkEnvFlag itself is assigned twice and cannot be captured.
            int finalNetworkEnvFlag = networkEnvFlag;
            CallBackTask taskBackupPhoto = new CallBackTask() {
                @Override
                public void startRunTask() throws UnSupportedTaskTypeException, DuplicateTaskException {
                    backupPhoto(false,finalNetworkEnvFlag);
                }
            };
            taskList.put(TaskID.BackupTaskID.PHOTO, taskBackupPhoto);
        }
    }



    private void buildDesktopRunTsak(Map<TaskID, CallBackTask> taskList) {
        // Desktop backup is only triggered by a broadcast and never added to taskList. Its
        // completion is therefore not awaited, and stateAssig is not involved.
        if(!PlatformUtil.isDesktopCanAutoSync()) {
            LogUtil.d(TAG, "系统不支持，当前不触发DESKTOP自动");
            return;
        }
        if(!SyncSwitcherManager.readBoolean("DESKTOP_IS_AUTO_SYNC", true)){
            LogUtil.d(TAG, ":乐同步设置-自动同步开关-关闭， 检查失败退出");
            return;
        }
        if(checkAutoSyncDesktop()){
            GlobalBroadcastHelper.startDesktopBackUp(context,true);
        }
    }

    /**
     * Each way of declining to start (no chosen albums, size check failed, server unreachable)
     * calls stateAssig, so a sequence waiting on PHOTO moves on.
     */
    private void backupPhoto(boolean singleTask,int networkEnvFlag){
        List<ImageChooser> autoBackupChoosers = PhotoAutoBackupUtils.getAutoBackupChoosers(context, true);
        // The chooser list is assumed non-null, since size() is called on it directly.
        if(autoBackupChoosers.size() > 0){
            if(PhotoAutoBackupUtils.checkAutoBackupSize(TAG,context,autoBackupChoosers)){
                if(NetWorkUtil.isServerReachable()) {
                    //这里只设置自动备份的相册
                    ChooserUtils.setChoosers(autoBackupChoosers);
                    realBackup(autoBackupChoosers,networkEnvFlag);
                    //等待后以成功结果结束相册的虚拟进度
                    try {
                        // Photo completion is not tracked through a listener on this path. After a
                        // fixed five-second pause, a new VirtualProgress is finished with result
                        // 0, so the PHOTO entry leaves runTaskIDSet about five seconds after
                        // realBackup returns. onStart is never called on this instance, so
                        // LAST_CHECK_PHOTO_TIME is not written here.
                        TimeUnit.SECONDS.sleep(5);
                    } catch (InterruptedException e) {
                        LogUtil.w(e);
                    }
                    VirtualProgress virtualProgress = new VirtualProgress(TaskID.BackupTaskID.PHOTO, "LAST_CHECK_PHOTO_TIME", singleTask);
                    Bundle resultData = new Bundle();
                    // When TaskResultCodeUtil accepts 0 as a success, onFinish also stores
                    // LAST_PHOTO_AUTO_BACKUP_TIME, the key that checkAutoSyncPhoto hands to its
                    // rule builder.
                    resultData.putInt("result",0);
                    virtualProgress.onFinish(resultData);

                }else{
                    LogUtil.d(TAG,"相册 检查网络连接未通过");
                    stateAssig(singleTask, BackupTaskID.PHOTO);
                }
            }else{
                LogUtil.d(TAG,"相册 检查空间未通过");
                stateAssig(singleTask, BackupTaskID.PHOTO);
            }
        }else{
            LogUtil.d(TAG,"相册 没有需要备份的相册");
            stateAssig(singleTask, BackupTaskID.PHOTO);
        }
    }
    /**
     * 开始执行真正的备份操作
     */
    private void realBackup(List<ImageChooser> autoBackupChoosers,int networkEnvFlag){
        // Builds automatic backup parameters that carry the network flag. Only the task-center
        // start call below launches the real upload.
        TrackEvent event = new TrackEvent();
        TaskParams params = new TaskParams.Default(context, event);
        params.setTaskType(TaskHolder.TaskType.BACK);
        params.setAuto(true);
        params.setNetworkEnv(networkEnvFlag);
        LogUtil.d(TAG, "photo realbackup networkEnv:" + networkEnvFlag);
        LcpConfigHub.init().getTrackService().trackClickEvent("V1_PHOTO_BACKUP_AUTO_START", 0);
        // The pre-task gets the auto-backup album id, the chosen albums and a new random UUID
        // string on every run.
        PhotoBackupPreTask preTask= new PhotoBackupPreTask(context, AlbumUtils.getAutoAlbum().albumId, autoBackupChoosers, null, UUID.randomUUID().toString(), 2);
        TaskCenterManagerDecorator.INSTANCE.startSync(params, preTask);
    }

    private boolean checkAutoSyncPhoto() {
         // Photos pass no network-strategy key and no metadata check, unlike contacts, SMS and
         // call log. LAST_PHOTO_AUTO_BACKUP_TIME matches the key that savePhotoState writes.
         AutoSyncRuleBuilder ruleBuilder = new AutoSyncRuleBuilder("相册",
                "PHOTO_IS_AUTO_SYNC_SERVER_CONFIG",
                "PHOTO_AUTO_SYNC_INTERNAL_SERVER_CONFIG",
                null,
                "PHOTO_IS_AUTO_SYNC",
                "LAST_PHOTO_AUTO_BACKUP_TIME",
                null);
        return ruleBuilder.checkAutoSyncCondition(context);

    }

    private void buildWifiRunTask(Map<TaskID, CallBackTask> taskList) {
        // The decision runs on the singleBuildWifiRunTask thread, so a second call made while one
        // decision is still running is logged and dropped.
        if(!PlatformUtil.isWifiCanAutoSync()){
            LogUtil.d(TAG, "系统不支持wificonf sync，当前不触发自动同步");
            return;
        }

        singleBuildWifiRunTask.start(new Runnable() {
            @Override
            public void run() {
                AutoSyncRuleBuilder.MetadataCheck metadataCheck;
                // If more than an hour has passed since the last Wi-Fi sync start, a null metadata
                // check is passed. Within the hour, the check passes only when the device is
                // rooted and WifiConfLocal reports a change; a WifiConfEx counts as no change.
                if (longInterval("LAST_CHECK_WIFICONF_TIME")) {
                    LogUtil.d(TAG, "Force to auto sync wificonf an hour after last checking.");
                    metadataCheck = null;
                } else {
                    LogUtil.d(TAG, "Check wificonf local change in one hour interval to make sync decision.");
                    metadataCheck = new AutoSyncRuleBuilder.MetadataCheck() {
                        @Override
                        public boolean check() {
                            if (RootUtils.getInstance().isRooted()) {
                                WifiConfLocal wcl = new WifiConfLocal();
                                try {
                                    boolean isModified = wcl.isModifed();
                                    if(!isModified) {
                                        LogUtil.d(TAG, "Local wificonf is not changed.");
                                    }
                                    return isModified;
                                } catch (WifiConfEx e) {
                                    return false;
                                }
                            } else {
                                LogUtil.i(TAG, "NO ROOT, can't sync wificonf.");
                                return false;
                            }
                        }
                    };
                }
                // syncWifi hands the actual sync to a second SingletTask, so this decision thread
                // ends without waiting for the sync to finish.
                if (checkAutoSyncWifi(metadataCheck)) {
                    LogUtil.d(TAG, "wificonf符合自动同步条件，准备同步");
                    syncWifi(false);
                }
            }
        }, "buildWifiRunTask");
    }
    /**
     * Guards buildWifiRunTask separately from syncwifiTask. A running decision therefore never
     * blocks a sync thread, and a running sync never blocks a decision.
     */
    SingletTask singleBuildWifiRunTask = new SingletTask();

    /*
    * 判断符合联系人自动同步条件
     */
    private boolean checkAutoSyncContact(AutoSyncRuleBuilder.MetadataCheck metadataCheck) {
          // LAST_CONTACT_AUTO_BACKUP_TIME is the key that VirtualProgress.saveContactState writes
          // after a successful contact sync. How the other keys and the metadata check are
          // combined is decided inside AutoSyncRuleBuilder.
          AutoSyncRuleBuilder ruleBuilder = new AutoSyncRuleBuilder("联系人",
                    "CONTACT_IS_AUTO_SYNC_SERVER_CONFIG",
                    "CONTACT_AUTO_SYNC_INTERNAL_SERVER_CONFIG",
                    "CONTACT_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",
                    "CONTACT_IS_AUTO_SYNC",
                    "LAST_CONTACT_AUTO_BACKUP_TIME",
                    metadataCheck);
          return ruleBuilder.checkAutoSyncCondition(context);
    }

    /**
     * 判断符合短信自动备份条件
     */
    private boolean checkAutoSyncSms() {

        // BackupRemindManager's SMS check supplies the metadata condition. The last-time key
        // matches the one that saveSmsState writes on success.
        AutoSyncRuleBuilder ruleBuilder = new AutoSyncRuleBuilder("短信",
                "SMS_IS_AUTO_SYNC_SERVER_CONFIG",
                "SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG",
                "SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",
                "SMS_IS_AUTO_SYNC",
                "LAST_SMS_AUTO_BACKUP_TIME",
                new AutoSyncRuleBuilder.MetadataCheck() {
                    @Override
                    public boolean check() {
                        return backupRemind.checkForSmsAutoBackup();
                    }
                }
        );
        return ruleBuilder.checkAutoSyncCondition(context);
    }
    /**
     * 上次桌面备份失败时直接备份，成功时距上次备份超过一天才备份
     */
    private boolean checkAutoSyncDesktop() {
         //true 上次备份成功
       boolean lastBackupResult = SyncSwitcherManager.readBoolean("last_backup_desktop_result", true);
       // A failed or successful last result is read with success as the default, so a device that
       // has never backed up its desktop falls into the interval branch.
       if(lastBackupResult){
            //需要检测距上次备份的时间间隔是否大于一天
            long lastBackupDesktopTime = SyncSwitcherManager.readLong("LAST_DESKTOP_AUTO_BACKUP_TIME",0);
            long currentTime = System.currentTimeMillis();
            long needUploadTime = currentTime - lastBackupDesktopTime;
           // lastBackupDesktopTime defaults to 0, so a device with no recorded desktop backup
           // passes at once. For example, a success 23 hours ago gives 82,800,000 ms, which is not
           // above 86,400,000, so there is no backup; 25 hours ago gives 90,000,000 and passes.
           if(needUploadTime > CHECK_DESKTOP){
                return true;
           }
        }else{
           return true;
        }
        return false;
    }

    private boolean checkAutoSyncCalllog() {
        // The call-log metadata check comes from BackupRemindManager.
        // LAST_CALLLOG_AUTO_BACKUP_TIME matches the key that saveCalllogState writes.
        AutoSyncRuleBuilder ruleBuilder = new AutoSyncRuleBuilder("通话记录",
                "CALLLOG_IS_AUTO_SYNC_SERVER_CONFIG",
                "CALLLOG_AUTO_SYNC_INTERNAL_SERVER_CONFIG",
                "CALLLOG_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",
                "CALLLOG_IS_AUTO_SYNC",
                "LAST_CALLLOG_AUTO_BACKUP_TIME",
                new AutoSyncRuleBuilder.MetadataCheck() {
                    @Override
                    public boolean check() {
                      return backupRemind.checkForCalllogAutoBackup();
                    }
                }
        );
        return ruleBuilder.checkAutoSyncCondition(context);
    }

    private boolean checkAutoSyncWifi(AutoSyncRuleBuilder.MetadataCheck metadataCheck) {
        // The metadata check may be null here, as buildWifiRunTask passes once an hour has
        // elapsed. LAST_WIFI_AUTO_BACKUP_TIME matches the key that saveWifiState writes.
        AutoSyncRuleBuilder ruleBuilder = new AutoSyncRuleBuilder("Wifi密码",
                "WIFI_IS_AUTO_SYNC_SERVER_CONFIG",
                "WIFI_AUTO_SYNC_INTERNAL_SERVER_CONFIG",
                "WIFI_AUTO_SYNC_NETWORK_STRATEGY_CONFIG",
                "WIFI_IS_AUTO_SYNC",
                "LAST_WIFI_AUTO_BACKUP_TIME",
                metadataCheck);
        return ruleBuilder.checkAutoSyncCondition(context);
    }

    /**
     * 检查距离所记录的时间是否已超过一小时
     *
     * @param checkTime 记录时间的键
     * @return 符合或者不符合
     */
    private boolean longInterval(String checkTime) {
        long currentTime = System.currentTimeMillis();
        // A null key, or a key that has never been written, reads as 0. The gap then equals the
        // whole epoch time, so the result is true.
        long lastCheckTime = checkTime != null ? SettingTools.readLong(checkTime, 0) : 0;
        // The comparison is strictly greater. A check 5,400,000 ms ago returns true, and one
        // exactly 3,600,000 ms ago returns false.
        if (currentTime - lastCheckTime > CHECK_INTERVAL) {
            return true;
        }
        return false;
    }

    private void syncContact(boolean singleTask) {
        // Every refusal path calls stateAssig with CONTACT so a waiting sequence is released. The
        // first branch needs no return because all the remaining steps sit inside its else.
        if (TaskHoldersManager.isTaskRunning(11)) {
            LogUtil.d(TAG, "联系人任务正在进行，不能执行同步任务");
            stateAssig(singleTask, SyncTaskID.CONTACT);
        } else {
            if (TaskStatusManager.getTaskStatus(context, 11)) {
                LogUtil.d(TAG, context.getResources().getString(R.string.v54_task_is_running__by_others_tips));
                stateAssig(singleTask, SyncTaskID.CONTACT);
                return;
             }
           // The service, lpust and permission checks each also log a debug trace naming the stage
           // that stopped the sync.
           if(!V52ErrorPreAvoid.INSTANCE.isServiceAvailable()){
               LogUtil.d(TAG, "联系人自动同步时，服务不可用");
               V5TraceEx.INSTANCE.traceDebug("lpust", "sync interrupted server");
               stateAssig(singleTask, SyncTaskID.CONTACT);
               return;
            }
           if(! V52ErrorPreAvoid.INSTANCE.isLpustAvailable()){
                LogUtil.d(TAG, "联系人自动同步时，lpust无效");
                V5TraceEx.INSTANCE.traceDebug("lpust", "sync interrupted lpust");
                stateAssig(singleTask, SyncTaskID.CONTACT);
                return;
            }
            if(!V52ErrorPreAvoid.INSTANCE.checkPermission(context)){
                LogUtil.d(TAG, "联系人自动同步时，没有读写权限");
                V5TraceEx.INSTANCE.traceDebug("lpust", "sync interrupted permission");
                stateAssig(singleTask, SyncTaskID.CONTACT);
                return;
           }
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_CONTACT_SYNC_AUTO_START", 0);
            // Stores 2 under CONTACT_SYNC_TASK_TYPE before the sync is started.
            SettingTools.saveInt("CONTACT_SYNC_TASK_TYPE", 2);
            // The listener writes LAST_CHECK_CONTACT_TIME on start, which is the value
            // buildContactRunTask's one-hour test reads, and it releases CONTACT on finish.
            VirtualProgress listener = new VirtualProgress(TaskID.SyncTaskID.CONTACT, "LAST_CHECK_CONTACT_TIME",singleTask);
            TaskHoldersManager.startAutoSync(11, listener, TrackResolverUtil.buildResolver("V1_CONTACT_SYNC_AUTO_FINISH"));
        }
    }

    /**
     * Either refuses and calls stateAssig for SMS, or starts backup task 1 with a VirtualProgress
     * listener that releases SMS when it finishes. backupCalllog below does the same for task 2.
     */
    private void backupSMS(boolean singleTask) {
        LogHelper.e(TAG, "backupSMS");
        if (TaskHoldersManager.isTaskRunning(1)) {
            LogUtil.d(TAG, "短信任务正在进行，不能执行备份任务");
            stateAssig(singleTask, BackupTaskID.SMS);
        } else {
            if (TaskStatusManager.getTaskStatus(context, 1)) {
                LogUtil.d(TAG, context.getResources().getString(R.string.v54_task_is_running__by_others_tips));
                stateAssig(singleTask, BackupTaskID.SMS);
                return;
            }
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_SMS_BACKUP_AUTO_START", 0);
            VirtualProgress listener = new VirtualProgress(TaskID.BackupTaskID.SMS, "LAST_CHECK_SMS_TIME",singleTask);
            // The listener writes LAST_CHECK_SMS_TIME when the backup starts and records the SMS
            // state only when the result code counts as success.
            TaskHoldersManager.startAutoBackup(1, listener, TrackResolverUtil.buildResolver("V1_SMS_BACKUP_AUTO_FINISH"), true);
        }
    }

    private void backupCalllog(boolean singleTask) {
        LogHelper.e(TAG, "backupCalllog");
        if (TaskHoldersManager.isTaskRunning(2)) {
            LogUtil.d(TAG, "通话记录任务正在进行，不能执行备份任务");
            stateAssig(singleTask, BackupTaskID.CALLLOG);
        } else {
            if (TaskStatusManager.getTaskStatus(context, 2)) {
                LogUtil.d(TAG, context.getResources().getString(R.string.v54_task_is_running__by_others_tips));
                stateAssig(singleTask, BackupTaskID.CALLLOG);
                return;
            }
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_CALLLOG_BACKUP_AUTO_START", 0);
            VirtualProgress listener = new VirtualProgress(TaskID.BackupTaskID.CALLLOG,"LAST_CHECK_CALLLOG_TIME",singleTask);
            TaskHoldersManager.startAutoBackup(2, listener, TrackResolverUtil.buildResolver("V1_CALLLOG_BACKUP_AUTO_FINISH"), true);
        }
    }

    private void syncCalendar(boolean singleTask) {
        // An exception from doSync is tracked with code 15 and releases CALENDAR through
        // stateAssig. The start event with code 0 is tracked only after doSync returns without
        // throwing.
        VirtualProgress listener = new VirtualProgress(TaskID.SyncTaskID.CALENDAR,"LAST_CHECK_CALENDAR_TIME",singleTask);
        try {
            CalendarAutoSyncTask.getIntance().doSync(listener,TrackResolverUtil.buildResolver("V1_CALENDAR_SYNC_AUTO_FINISH"));
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_CALENDAR_SYNC_AUTO_START", 0);

        } catch (Exception e) {
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_CALENDAR_SYNC_AUTO_START", 15);
            e.printStackTrace();
            stateAssig(singleTask, SyncTaskID.CALENDAR);
        }
    }

    private void syncApp(boolean singleTask) {
        // App sync creates no VirtualProgress and makes no stateAssig call. This method is reached
        // only from the settings-page entry points, never from the awaited sequence.
        AppAutoSyncTask.getIntance(context).execute(singleTask);
    }

    /**
     * Allows only one Wi-Fi sync thread at a time. Further calls made while it runs are logged and
     * dropped.
     */
    SingletTask syncwifiTask = new SingletTask();

    private void syncWifi(boolean isSingleTask) {
        syncwifiTask.start(new Runnable() {
            @Override
            public void run() {
                LogUtil.i(TAG, "wificonf is checking root synchronously!");
                // Root is checked on the SingletTask thread. Without root, nothing is started and
                // no listener is created.
                if (RootUtils.getInstance().isRooted()) {
                    try {
                        LCPSyncAPICloudImpl cloudSync = LCPSyncAPICloudImpl.getInstance();
                        if (cloudSync != null) {
                            VirtualProgress listener = new VirtualProgress(TaskID.SyncTaskID.WIFICONF, "LAST_CHECK_WIFICONF_TIME", isSingleTask);
                            cloudSync.setProgressListenter(TaskID.SyncTaskID.WIFICONF, listener);
                            cloudSync.setProblemResolver(TaskID.SyncTaskID.WIFICONF, TrackResolverUtil.buildResolver("V1_WIFICONF_SYNC_AUTO_FINISH"));
                            // The listener and resolver are registered for WIFICONF before sync is
                            // called. The start event is tracked only after sync returns without
                            // throwing.
                            cloudSync.sync(TaskID.SyncTaskID.WIFICONF);
                            LcpConfigHub.init().getTrackService().trackClickEvent("V1_WIFICONF_SYNC_AUTO_START", 0);
                        }
                    } catch (UnSupportedTaskTypeException e2) {
                        LogUtil.d(TAG, "不支持wificonf同步任务");
                    } catch (DuplicateTaskException e3) {
                        LogUtil.d(TAG, "wificonf同步任务正在进行，不能执行同步任务");
                        // A duplicate task is tracked with code 15, the same code the calendar
                        // failure path uses. An unsupported task type is only logged.
                        LcpConfigHub.init().getTrackService().trackClickEvent("V1_WIFICONF_SYNC_AUTO_START", 15);
                    }
                }else{
                    LogUtil.i(TAG, "NO ROOT, not to sync wificonf !");
                }
            }
        }, "sync wifi");
    }

    public void startSyncDefualtModulesWhenInit(){
        // Every module here runs with singleTask true on one background worker, in the order
        // contacts, SMS, call log, calendar, Wi-Fi, app. Contacts has its own try block, so its
        // failure does not stop the rest. An exception from any later module skips all the modules
        // after it.
        new LeRunnable(()-> {
            try {
                LogUtil.d(TAG, "首次进入设置页面，开始自动同步和备份");
                // Here contacts always use the local-deletion check, still wrapped by
                // ContactCountGuard. The running-task tests of buildContactRunTask are skipped,
                // and syncContact repeats only the task-11 ones.
                boolean isContactSync = SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false);
                if(isContactSync){
                        try {
                            AutoSyncRuleBuilder.MetadataCheck metadataCheck = new AutoSyncRuleBuilder.MetadataCheck() {
                                @Override
                                public boolean check() {
                                    return backupRemind.checkForContactLocalDelete();
                                }
                            };
                            if(checkAutoSyncContact(new ContactCountGuard(metadataCheck))) {
                                LogUtil.d(TAG, "首次进入设置页面联系人开始同步");
                                syncContact(true);
                            }else{
                                LogUtil.d(TAG, "首次进入设置页面联系人同步检测未通过");
                            }

                        } catch (Exception e) {
                            LogUtil.e(e);
                        }
                }

                boolean isSmsSync = SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC", false);
                if(isSmsSync){
                    backupSMS(true);
                }

                boolean isCallLogSync = SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC", false);
                if(isCallLogSync){
                    backupCalllog(true);
                }

                boolean isCalendarSync = SyncSwitcherManager.readBoolean("CALENDAR_IS_AUTO_SYNC", false);
                if(isCalendarSync){
                    syncCalendar(true);
                }

                boolean isWifiSync = SyncSwitcherManager.readBoolean("WIFI_IS_AUTO_SYNC", false);
                if(isWifiSync){
                    syncWifi(true);
                }

                // The app switch defaults to on and the others here default to off. This matches
                // the calendar and app defaults used by the scheduled builders.
                boolean isAppSync = SyncSwitcherManager.readBoolean("APP_IS_AUTO_SYNC", true);
                if(isAppSync){
                    syncApp(true);
                }
            } catch (Exception e) {
                LogUtil.e(e);
            }
        },"startSyncDefualtModulesWhenInit").start(2);
    }

    public void startSyncContactWhenOpenSetting(){
        // Runs the same guarded contact check as the contact block of
        // startSyncDefualtModulesWhenInit, but without reading the contact switch first. Any
        // exception is logged and stops only this check.
        new LeRunnable(new Runnable() {
            @Override
            public void run() {
                LogUtil.d(TAG, "用户打开联系人开关，开始检查");
                try{
                    AutoSyncRuleBuilder.MetadataCheck metadataCheck = new AutoSyncRuleBuilder.MetadataCheck() {
                        @Override
                        public boolean check() {
                            return backupRemind.checkForContactLocalDelete();
                        }
                    };
                    if(checkAutoSyncContact(new ContactCountGuard(metadataCheck))) {
                        LogUtil.d(TAG, "用户打开联系人开关，开始检查,联系人开始同步");
                        syncContact(true);
                    }else{
                        LogUtil.d(TAG, "用户打开联系人开关，开始检查,联系人同步检测未通过");
                    }
                }catch (Exception e){
                    LogUtil.e(e);
                }
            }
        },"startSyncContactWhenOpenSetting").start(1);
    }

    public void startBackupSmsWhenOpenSetting(){
        // These settings entry points call the module methods on the caller's thread with
        // singleTask true. Only the contact entry point goes through a LeRunnable.
        LogUtil.d(TAG, "用户打开短信开关，开始备份");
        backupSMS(true);
    }
    public void startBackupCalllogWhenOpenSetting(){
        LogUtil.d(TAG, "用户打开通话记录开关，开始备份");
        backupCalllog(true);
    }
    public void startSyncCalendarWhenOpenSetting(){
        LogUtil.d(TAG, "用户打开日历开关，开始备份");
        syncCalendar(true);
    }
    public void startSyncWifiWhenOpenSetting(){
        LogUtil.d(TAG, "用户打开Wifi同步开关，开始备份");
        syncWifi(true);
    }
    public void startSyncAppWhenOpenSetting(){
        LogUtil.e(TAG, "用户打开APP同步开关，开始备份");
        syncApp(true);
    }
    public void startSyncPhotoWhenOpenSetting(){
        LogUtil.e(TAG, "用户打开Photo同步开关，开始备份");

        // Only the network rule is applied here. The battery, rule-builder and checksum checks
        // used by the automatic photo paths are not run before backupPhoto.
        int networkEnvFlag = 0;
        if(!Networks.isWIFI(context)) {
            boolean wifiOnlyFlag = PhotoAutoBackupUtils.getBackupWifiOnlyFlag();
            if (wifiOnlyFlag) {
                LogUtil.d(TAG,"startSyncPhotoWhenOpenSetting run相册 WiFi未连接:" + wifiOnlyFlag);
                return;
            }
            //wifiOnlyFlag 为false，则去掉仅wifi的上传规则限制
            UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false);
        }else{
            networkEnvFlag = PhotoAutoBackupUtils.getNetworkEnvFlagForWifi();
        }

        LogUtil.d(TAG, "用户打开Photo同步开关，ready 开始备份");
        backupPhoto(true, networkEnvFlag);
    }

    private void stateAssig(boolean singleTask,TaskID preTaskID){
        // Removes preTaskID only for sequenced calls (singleTask false), and only after some
        // sequence has created the set. Removing the last pending ID clears bRunningCheck. For
        // example, with {CALLLOG, PHOTO} pending, finishing CALLLOG leaves PHOTO, so the flag
        // stays set.
        if(runTaskIDSet != null){
            if(!singleTask) {
                runTaskIDSet.remove(preTaskID);
                if(runTaskIDSet.isEmpty()){
                    bRunningCheck = false;
                }
            }
        }
    }

    /**
     * startRunTask only starts the work. Completion is signalled separately through stateAssig,
     * which is what waitThreadFinish watches.
     */
    private interface CallBackTask{
        void startRunTask() throws UnSupportedTaskTypeException, DuplicateTaskException;
    }

    /**
     * Links one TaskID to its last-check key and its singleTask flag. It records the start time,
     * saves per-module success state, and always releases the TaskID when it finishes; the
     * progress callbacks are left empty.
     */
    class VirtualProgress implements ProgressListener{
        private TaskID taskID;
        private String taskLastCheckKey;
        private boolean singleTask;

        public VirtualProgress(TaskID taskID,String taskLastCheckKey,boolean singleTask){
            this.taskID = taskID;
            this.taskLastCheckKey = taskLastCheckKey;
            this.singleTask = singleTask;
        }

        @Override
        public void onStart(Bundle extra) {
            // The start time is stored with SettingTools, which is the store longInterval reads.
            // The success times in the save methods below go through SyncSwitcherManager instead.
            SettingTools.saveLong(taskLastCheckKey, System.currentTimeMillis());
        }

        @Override
        public void onFinish(Bundle resultData) {
            try {
                doFinishTask(resultData);
            } catch (Exception e) {
                LogUtil.e(e);
            }finally {
                // Runs in finally, so an exception while saving state still releases the TaskID
                // and a waiting sequence moves on.
                stateAssig(singleTask, taskID);
            }
        }

        private void doFinishTask(Bundle resultData)throws IOException{
            // Bundle.getInt returns 0 when the "result" key is absent.
            int result = resultData.getInt("result");
            // A failure is only logged. Nothing is saved, so the module's last-backup time keeps
            // its older value.
            if(TaskResultCodeUtil.isResultOk(result)){
                saveTaskState(resultData);
                LogUtil.d(TAG, "自动备份-"+ taskID +"-成功，保存状态");
                LogUtil.w(TAG+" dddd", "自动备份-"+ taskID +"-成功，保存状态");
            }else{
                LogUtil.d(TAG, "自动备份-"+ taskID +"-失败，原因:" + result);
                LogUtil.w(TAG+" dddd", "自动备份-"+ taskID +"-失败，原因:" + result);
            }

        }

        @Override
        public void onProgress(long current, long total, Bundle extra) {

        }

        @Override
        public void onSubProgress(long current, long total, Bundle extra) {

        }

        private void saveTaskState(Bundle resultData) throws IOException {
            // Dispatches on the TaskID's concrete type. An ID type or enum value with no matching
            // case below saves nothing.
            if(taskID instanceof TaskID.BackupTaskID){
                BackupTaskID buid = (BackupTaskID) taskID;
                switchBackupTaskId(buid, resultData);

            }else if(taskID instanceof TaskID.RestoreTaskID){
                RestoreTaskID ruid = (RestoreTaskID) taskID;
                switchRestoreTaskId(ruid, resultData);


            }else if(taskID instanceof TaskID.SyncTaskID){
                SyncTaskID suid = (SyncTaskID) taskID;
                switchSyncTaskId(suid, resultData);

            }
        }

        private void switchBackupTaskId(BackupTaskID buid, Bundle resultData) {
            switch (buid) {
                case CONTACT:
                    saveContactState(resultData);
                    break;
                case SMS:
                    saveSmsState(resultData);
                    break;
                case CALLLOG:
                    saveCalllogState(resultData);
                    break;
                // Reached from backupPhoto's five-second synthetic finish, not from a real task
                // callback.
                case PHOTO:
                    savePhotoState(resultData);
                    break;
            }
        }

        private void switchRestoreTaskId(RestoreTaskID ruid, Bundle resultData) {
            switch (ruid) {
                case CONTACT:
                    saveContactState(resultData);
                    break;
                case SMS:
                    saveSmsState(resultData);
                    break;
                case CALLLOG:
                    saveCalllogState(resultData);
                    break;
            }
        }

        private void switchSyncTaskId(SyncTaskID suid, Bundle resultData) throws IOException {
            switch (suid) {
                case CONTACT:
                    saveContactState(resultData);
                    break;
                case CALENDAR:
                    saveCalendarState(resultData);
                    break;
                // Stores LAST_WIFI_AUTO_BACKUP_TIME, the key handed to checkAutoSyncWifi.
                case WIFICONF:
                    saveWifiState(resultData);
                    break;
            }
        }

        private void saveWifiState(Bundle resultData) {
            SyncSwitcherManager.saveLong("LAST_WIFI_AUTO_BACKUP_TIME", System.currentTimeMillis());
        }

        private void saveContactState(Bundle resultData) {
            SyncSwitcherManager.saveLong("LAST_CONTACT_AUTO_BACKUP_TIME", System.currentTimeMillis());
        }

        private void saveCalendarState(Bundle resultData) {
            // LAST_CALENDAR_AUTO_BACKUP_TIME is not passed to any rule builder in this class,
            // because calendar decisions go through CalendarAutoSyncTask.
            SyncSwitcherManager.saveLong("LAST_CALENDAR_AUTO_BACKUP_TIME", System.currentTimeMillis());
        }

        private void saveSmsState(Bundle resultData) {
            LogHelper.d("LAST_SMS_AUTO_BACKUP_TIME", "saveSmsState");
            // After the time is stored, the snapshot held in CHECK_SMS_TEMP_SUMTIME becomes the
            // new CHECK_SMS_SUMTIME baseline. A missing snapshot copies 0.
            SyncSwitcherManager.saveLong("LAST_SMS_AUTO_BACKUP_TIME", System.currentTimeMillis());
            //短信在备份成功后要记录当前短信条数，作为上一次短信条数
            SettingTools.saveLong("CHECK_SMS_SUMTIME",SettingTools.readLong("CHECK_SMS_TEMP_SUMTIME", 0));
        }

        private void saveCalllogState(Bundle resultData) {
            SyncSwitcherManager.saveLong("LAST_CALLLOG_AUTO_BACKUP_TIME", System.currentTimeMillis());
        }

        private void savePhotoState(Bundle resultData) {
            SyncSwitcherManager.saveLong("LAST_PHOTO_AUTO_BACKUP_TIME", System.currentTimeMillis());

        }
    }

    /**
     * 只要一个任务进行就放弃当前检查。
     */
    class SingletTask{
        /**
         * Holds the running thread, or null when none is running. A non-null value makes start
         * drop the new task.
         */
        Thread wifiTask = null;
        void start(final Runnable task, final String name){
            // Tested once without the lock and again inside it, so two racing calls start at most
            // one thread. Calls that arrive while a thread is running are logged with their name
            // and discarded, not queued.
            if(wifiTask == null){
                synchronized (this) {
                    if(wifiTask == null) {
                        wifiTask = new Thread(new Runnable() {
                            @Override
                            public void run() {
                                // The background-task counter is raised on the new thread and
                                // lowered in finally, so the pair brackets the task's run.
                                // Exceptions from the task are logged, not rethrown.
                                ApplicationUtil.increaseBackgroundTask();
                                try {
                                    if(task != null) {
                                        task.run();
                                    }
                                }catch (Exception e) {
                                    LogUtil.w(e);
                                }finally {
                                    // Cleared before the counter is lowered, so a new start can
                                    // begin as soon as this task's body has returned.
                                    wifiTask = null;
                                    ApplicationUtil.decreaseBackgroundTask(ContextUtil.getContext());
                                }
                            }
                        },"wifiTask");
                        // The thread is always named "wifiTask"; the name argument appears only in
                        // the log messages.
                        wifiTask.start();
                    }else{
                        LogUtil.i(TAG, "SingletTask is running (name:"+name+"). do it later");
                    }
                }
            }else{
                LogUtil.i(TAG, "SingletTask is running (name:"+name+"). do it later");
            }
        }
    }
    /**
     * Adds contact-count limits to a chained metadata check, passing next through to
     * SerialMetaCheck.
     */
    class ContactCountGuard extends AutoSyncRuleBuilder.SerialMetaCheck{

        ContactCountGuard(AutoSyncRuleBuilder.MetadataCheck next) {
            super(next);
        }

        @Override
        protected boolean pass() {
            //防止列表为空的时候做同步导致的删除风险
            boolean notAutoSync;
            // fetchAll refreshes the local and cloud counts and deletion counts on every call to
            // pass, before any comparison is made.
            V5ContactsMeta.INSTANCE.fetchAll();
            // Sync is refused when either side is empty or either side has more than 30 deletions.
            // For example, local 500, cloud 480 and cloud opDelete 31 is refused, while opDelete
            // 30 is allowed.
            if (V5ContactsMeta.INSTANCE.getLocal().getCount()== 0
                    || V5ContactsMeta.INSTANCE.getCloud().getCount()== 0
                    || V5ContactsMeta.INSTANCE.getCloud().opDelete>30
                    || V5ContactsMeta.INSTANCE.getLocal().opDelete>30) {
                notAutoSync = true;
            } else {
                notAutoSync = false;
            }
            LogHelper.w( "contact auto sync count condition check"
                    + " : notAutoSync=" + notAutoSync
                    + " local:" + V5ContactsMeta.INSTANCE.getLocal().getCount() + " del:" + V5ContactsMeta.INSTANCE.getLocal().opDelete
                    + " cloud:" + V5ContactsMeta.INSTANCE.getCloud().getCount() + " del:" + V5ContactsMeta.INSTANCE.getCloud().opDelete);

            return !notAutoSync;
        }
    }

}
