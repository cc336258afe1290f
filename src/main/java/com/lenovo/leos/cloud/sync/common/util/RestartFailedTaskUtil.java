/*
 * Retries failed photo and app backup or restore tasks when Wi-Fi is connected.
 * restartFailedTaskByWifi runs the work on a new thread for a logged-in user.
 * checkAndRestartFailedTask limits how often attempts run through a timestamp kept in
 * SettingTools, and it skips the attempt when a task status screen is on top or Wi-Fi is off. It
 * then loads saved task records and hands each one to restartFailedTask, which starts a new task
 * through TaskHoldersManager and records start events with the tracking service.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.persist.AppSelectIemDBUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.appv2.holder.AppDataV2TaskHolder;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.activity.TaskStatusListActivity;
import com.lenovo.leos.cloud.sync.common.activity.TaskStatusListFromOutSideActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskInfoManager;
import com.lenovo.leos.cloud.sync.common.activity.v3.AppSyncStateActivity;
import com.lenovo.leos.cloud.sync.common.activity.v3.PhotoSyncStateActivity;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfo;

import java.util.List;

public class RestartFailedTaskUtil {

    private static final String LAST_CHECK_FAILED_TASK_TIME = "LAST_CHECK_FAILED_TASK_TIME";

    /**
     * Minimum gap in milliseconds (10 seconds) between two checks.
     */
    private static final long CHECK_TIME = 10 * 1000;

    /**
     * Status screens for photo sync, app sync and task lists; while one of them is on top, no task
     * is restarted automatically.
     */
    private static final String[] noRestartFailedTaskActivityNames = {
        PhotoSyncStateActivity.class.getName(),
        AppSyncStateActivity.class.getName(),
        TaskStatusListActivity.class.getName(),
        TaskStatusListFromOutSideActivity.class.getName()
    };

    public static void restartFailedTaskByWifi(final Context context) {
        // The background task count is raised before the thread starts and lowered at the end of
        // run(), so the two calls stay paired whether or not the user is logged in.
        ApplicationUtil.increaseBackgroundTask();
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                if (LsfWrapper.isUserLogin(context)) {
                    checkAndRestartFailedTask(context);
                }
                ApplicationUtil.decreaseBackgroundTask(context);
            }
        });
    }
    private static boolean checkAndRestartFailedTask(final Context context) {
        if (!checkTime()) {
            return false;
        }
        // The timestamp is saved before the other checks, so even an attempt that stops early
        // starts a new 10-second window.
        SettingTools.saveLong(LAST_CHECK_FAILED_TASK_TIME, System.currentTimeMillis());
        if (inTaskActivity(context)) {
            return false;
        }
        if (!NetworksUtil.isWIFIConnected(context)) {
            return false;
        }
        TaskInfoManager taskInfoManager = new TaskInfoManager(context);
        if (!TaskHoldersManager.isRestoreState()) {
            // Saved task state is restored only if TaskHoldersManager reports that it has not been
            // restored yet.
            taskInfoManager.restoreLastTaskState();
        }
        if (LeSyncAppInitWork.getInstance(context).isUiRuning() && Utility.isTopActivity(noRestartFailedTaskActivityNames)) {
            return false;
        }
        List<TaskInfo> taskInfoList = taskInfoManager.getTaskList();
        // Checked again after reading the task list, so a status screen that came to the top in
        // the meantime still prevents restarts.
        if (inTaskActivity(context)) {
            return false;
        }
        int restartCount = 0;
        if (taskInfoList != null && taskInfoList.size() > 0) {
            // Every record is tried; the method returns true when at least one task was restarted.
            for (TaskInfo info : taskInfoList) {
                boolean restarted = restartFailedTask(context, info);
                if (restarted) {
                    restartCount++;
                }
            }
        }
        if (restartCount > 0){
            return true;
        } else {
            return false;
        }
    }
    
    private static boolean inTaskActivity(final Context context) {
        return LeSyncAppInitWork.getInstance(context).isUiRuning() && Utility.isTopActivity(noRestartFailedTaskActivityNames);
    }
    
    private static boolean checkTime(){
        long lastRestartFailedTaskTIme = SettingTools.readLong(LAST_CHECK_FAILED_TASK_TIME, 0);
        long diff = System.currentTimeMillis() - lastRestartFailedTaskTIme;
        // E.g. a check 8,000 ms ago gives a diff of 8000, which is not above 10000, so no check
        // runs; a missing timestamp reads as 0 and always passes.
        return diff > CHECK_TIME;
    }

    private static boolean restartFailedTask(Context context, TaskInfo info) {
        TaskStatusManager.TaskStatus taskStatus = TaskHoldersManager.getState(info.taskModule);
        // Modules without a known state, or whose task is still running, are skipped.
        if (taskStatus == null || TaskHoldersManager.isTaskRunning(info.taskModule)){
            return false;
        }
        // 任务类型 1 为备份，其他为恢复
        boolean retryBackup = (taskStatus.taskType == 1);
        int retCode = info.resultCode;
        // Only records whose resultCode is -1 are retried, and only for the two modules below; any
        // other case returns false.
        if (retCode == -1) {
            // 模块 4 为照片，3 为应用
            switch (info.taskModule) {
            case 4:
                return restartPhotoTask(context, info, retryBackup);
            case 3:
                return restartAppTask(context, info, retryBackup);
            }
        }
        return false;
    }

    private static boolean restartAppTask(Context context, TaskInfo info, boolean retryBackup) {
        // The selection table is read with 1 when retrying a backup and 2 for a restore; no
        // selected apps means nothing is restarted.
        List<AppInfo> selectedApps = AppSelectIemDBUtil.getInstance().getAll(
                retryBackup ? 1 : 2);
        if (selectedApps != null && selectedApps.size() > 0) {
            boolean appData = AppDataV2TaskHolder.getInstance(context).isAppData();
            String taskStart;
            String taskFinish;
            if (retryBackup) {
                taskStart = "V1_APP_BACKUP_CONTINUE_AUTO_START";
            } else {
                taskStart = "V1_APP_RESTORE_CONTINUE_AUTO_START";
            }
            if (appData) {
                // App-data tasks need root, so without it the retry is abandoned before any event
                // is tracked.
                if (!RootUtils.getInstance().isRooted()) {
                    return false;
                }
                if (retryBackup) {
                    taskStart = "V1_APP_DATA_BACKUP_CONTINUE_AUTO_START";
                } else {
                    taskStart = "V1_APP_DATA_RESTORE_CONTINUE_AUTO_START";
                }
                taskFinish = retryBackup ? "V1_APP_DATA_BACKUP_CONTINUE_AUTO_FINISH" : "V1_APP_DATA_RESTORE_CONTINUE_AUTO_FINISH";
            } else {
                taskFinish = retryBackup ? "V1_APP_BACKUP_CONTINUE_AUTO_FINISH" : "V1_APP_RESTORE_CONTINUE_AUTO_FINISH";
            }
            if (retryBackup) {
                LcpConfigHub.init().getTrackService().trackClickEvent(taskStart,0);
                // The start event is tracked first; the finish event name goes into the resolver
                // passed to the new task.
                TaskHoldersManager.startBackup(3, null, selectedApps, null, appData,
                        TrackResolverUtil.buildResolver(taskFinish));
            } else {
                LcpConfigHub.init().getTrackService().trackClickEvent(taskStart,0);
                TaskHoldersManager.startRestore(3, null,
                        selectedApps, null, Boolean.valueOf(appData), TrackResolverUtil.buildResolver(taskFinish));
            }
            return true;
        }
        return false;
    }

    private static boolean restartPhotoTask(Context context, TaskInfo info, boolean retryBackup) {
        if (retryBackup) {
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_PHOTO_BACKUP_CONTINUE_AUTO_START", 0);
            // The album is the auto album when the record's isAuto is 1 and the normal album
            // otherwise; a restore needs no album.
            TaskHoldersManager.startBackup(4, null,
                    (info.isAuto == 1 ? AlbumUtils.getAutoAlbum() : AlbumUtils.getNormalAlbum()).albumId,
                    TrackResolverUtil.buildResolver("V1_PHOTO_BACKUP_CONTINUE_AUTO_FINISH"),
                    new EventProperty(null)
            );
        } else {
            LcpConfigHub.init().getTrackService().trackClickEvent("V1_PHOTO_RESTORE_CONTINUE_AUTO_START", 0);
            TaskHoldersManager.startRestore(4, null,
                    TrackResolverUtil.buildResolver("V1_PHOTO_RESTORE_CONTINUE_AUTO_FINISH"),
                    new EventProperty(null));
        }
        // Photo retries report success as soon as the task has been handed to TaskHoldersManager.
        return true;
    }
}
