/*
 * Holds the SD card one-key backup or restore state and relays OnekeyTaskManager progress to
 * whichever screen listener is registered. startBackupTask and startRestoreTask reset the status,
 * set the manager's operation type (1 backup, 2 restore) and start the tasks with the inner
 * progressListener. The inner listener updates taskStatus under tmLock. It caches the highest
 * progress bundle per module, so registerListener, under the same lock, can replay it to a screen
 * that attaches later. Status values used: 0 after reset, 1 in progress, 2 all finished, -1 after
 * cancel.
 */
package com.lenovo.leos.cloud.sync.common.activity.sdcardHolder;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfoType;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.OnekeyTaskManager;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager.TaskStatus;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SDCardHolder implements TaskHolder{
    private OnekeyTaskManager taskManager = new OnekeyTaskManager(new OnekeyTaskManager.SDCardBuilder());
    /**
     * Replaced by a fresh object on clearTask, so a reference obtained earlier from
     * getCurrentStatus keeps its old values.
     */
    protected SDCardTaskStatus taskStatus = initTaskStatus();
    /**
     * Current screen listener; it may be null, and every forward checks for that.
     */
    protected ProgressListener activityListener;
    private Lock tmLock = new ReentrantLock();
    @Override
    public void startBackupTask(Context context,
            ProgressListener activityListener, Object... params) {
        // Resets the status and the manager's task info before the new run. With null params
        // nothing else happens.
        this.clearTask();
        taskManager.clearTaskInfo();
        //get params
        if(params != null){
            // Expects params[0] as the checked category names and params[1] as the checked AppInfo
            // list.
            String[] checkedCates = (String[])params[0];
            List<AppInfo> checkedAppinfos = (List<AppInfo>)params[1];
            this.activityListener = activityListener;
          //start task manager.
            taskStatus.module = "onekey";
            taskStatus.taskType = 1;
            taskManager.setOperationType(1);
            // Tasks start only for an Activity context, and always report to the inner listener
            // rather than the caller's one.
            if(context instanceof Activity) {
                taskManager.startTasks((Activity)context, checkedCates, checkedAppinfos, progressListener);
            }
        }
    }

    public void setChecked(boolean[] checked) {
      taskManager.setChecked(checked);
    }
    
    public TaskInfo[] getTaskList() {
        return taskManager.getTaskList();
    }

    @Override
    public void startRestoreTask(Context context, ProgressListener progressListener,
            Object... params) {
        this.clearTask();
        taskManager.clearTaskInfo();
        if(params != null){
            // Expects params[0] as the backup entry, params[1] as the checked categories and
            // params[2] as the checked AppInfo list.
            FileReadFinishMessage itemMessage = (FileReadFinishMessage)params[0];
            String[] checks = (String[])params[1];
            List<AppInfo> checkedAppinfos = (List<AppInfo>)params[2];
            this.activityListener = progressListener;
            taskStatus.module = "onekey";
            taskStatus.taskType = 1;
            taskManager.setOperationType(2);
            // Picks the backup format before the tasks start, so the restore reads the entry with
            // the matching layout.
            setRestoreType(itemMessage);
            if(context instanceof Activity) {
                // The parameter named progressListener shadows the field here, so
                // this.progressListener selects the inner relay.
                taskManager.startTasks((Activity)context, checks, checkedAppinfos, this.progressListener);
            }
            
          }
        
    }

    private void setRestoreType(FileReadFinishMessage itemMessage) {
        BackupInfoType infoType = itemMessage.getBackupInfoType();
        // A missing type or LCPSYNC selects the LeSync format; every other type selects the
        // ChinaTelecom format.
        if (infoType == null || BackupInfoType.LCPSYNC.equals(infoType)) {
            LCPOptions.I().backupLeSyncSdcard(LCPOptions.MobilePhoneTypeName.LeSync);
        } else {
            LCPOptions.I().backupLeSyncSdcard(LCPOptions.MobilePhoneTypeName.ChinaTelecom);
        }
    }
    
    @Override
    public void startSyncTask(Context context,
            ProgressListener progressListener, Object... params) {
        // do nothing
    }

    @Override
    public void cancelTask() {
    	// Marks the status as cancelled before asking the manager to stop its tasks.
    	taskStatus.bundleStatus = -1;
        taskStatus.taskStatus = -1;
        if(taskManager!=null){
        	taskManager.cancel();
        }
    }

    @Override
    public void clearTask() {
        this.taskStatus = initTaskStatus();
    }
    private SDCardTaskStatus initTaskStatus() {
        SDCardTaskStatus ts = new SDCardTaskStatus();
        ts.taskStatus = 0;
        ts.bundleStatus = 0;
        ts.progressFactor = null;
        ts.bundle = null;
        ts.taskIdentifiersProgress = new HashMap<Integer, Bundle>();
        return ts;
    }
    @Override
    public void registerListener(
            ProgressListener progressListener) {
        // Holding tmLock keeps the replay from interleaving with live onProgress or onFinish
        // updates.
        tmLock.lock();
        try {
            this.activityListener = progressListener;
            //注册一下缓存的数据
            if (this.taskStatus.taskStatus == 1) {
                for (Bundle oneBundle : this.taskStatus.taskIdentifiersProgress.values()) {
                    this.activityListener.onProgress(oneBundle.getInt("taskProgress"), 100L,
                            oneBundle);
                }
            } else if (this.taskStatus.taskStatus == 2) {
                this.activityListener.onFinish(this.taskStatus.bundle);
            }
        } finally {
            tmLock.unlock();
        }
    }

    @Override
    public void unRegisterListener() {
        if (this.activityListener != null) {
            this.activityListener = null;
        }
    }

    @Override
    public void forceContinue() {
        // nothing waits on a condition here
    }

    @Override
    public TaskStatus getCurrentStatus() {
        // Returns the live status object, not a copy.
        return this.taskStatus;
    }
    
    protected ProgressListener progressListener = new ProgressListener() {

        @Override
        public void onStart(Bundle bundle) {

        }

        @Override
        public void onSubProgress(long subProgress, long masterProgress, Bundle bundle) {
            if (SDCardHolder.this.activityListener != null) {
                SDCardHolder.this.activityListener.onSubProgress(subProgress, masterProgress, bundle);
            }
        }

        @Override
        public void onProgress(long progress, long totalSize, Bundle bundle) {

            tmLock.lock();
            try {
                // Updates arriving after all tasks finished, or flagged as cancelled, are dropped.
                if (SDCardHolder.this.taskStatus.taskStatus == 2) {
                    return;
                }
                Boolean isCanceled = bundle.getBoolean("task_iscanceled");
                if (isCanceled != null && isCanceled) {
                    return;
                }
                // A missing moduleKey reads as 0 from the Bundle. A negative key skips the cache
                // but still marks the task as running.
                int identifier = bundle.getInt("moduleKey");
                if (identifier > -1) {
                    int progressOfIdentifier = 0;
                    Bundle oldBundle = SDCardHolder.this.taskStatus.taskIdentifiersProgress.get(identifier);
                    if (oldBundle != null) {
                        progressOfIdentifier = oldBundle.getInt("taskProgress");
                    }
                    // Only rising progress is cached and forwarded. For example, with module 3
                    // cached at 40, an update of 35 is dropped and 60 replaces it.
                    if (progress > progressOfIdentifier) {
                        bundle.putInt("taskProgress", (int) progress);
                        SDCardHolder.this.taskStatus.taskIdentifiersProgress.put(identifier, bundle);
                        if (SDCardHolder.this.activityListener != null) {
                            SDCardHolder.this.activityListener.onProgress(progress, totalSize, bundle);
                        }
                    }
                }
                SDCardHolder.this.taskStatus.taskStatus = 1;
            } finally {
                tmLock.unlock();
            }
        }

        @Override
        public void onFinish(Bundle bundle) {

            tmLock.lock();
            try {
                // The last finish bundle is kept so registerListener can replay it.
                SDCardHolder.this.taskStatus.bundle = bundle;
                if (SDCardHolder.this.activityListener != null) {
                    SDCardHolder.this.activityListener.onFinish(bundle);
                }
                // "task_isFinish" marks the end of all tasks: if cancelled, the status is reset to
                // a fresh one, otherwise it becomes 2. Without that flag only one part finished,
                // so the status stays 1.
                Boolean isAllFinish = bundle.getBoolean("task_isFinish");
                if (isAllFinish != null && isAllFinish) {
                    Boolean isCanceled = bundle.getBoolean("task_iscanceled");
                    if (isCanceled != null && isCanceled) {

                        SDCardHolder.this.clearTask();
                    } else {

                        SDCardHolder.this.taskStatus.taskStatus = 2;
                    }

                } else {

                    SDCardHolder.this.taskStatus.taskStatus = 1;
                }
            } finally {
                tmLock.unlock();
            }
        }

    };

    @Override
    public void setAuto(boolean isAuto) {
        // do nothing
    }

    @Override
    public boolean isAuto() {
        return false;
    }

	public int getOpType() {
		return taskManager.getOperationType();
	}

	public int getStep() {
		return taskManager.getStep();
	}
}
