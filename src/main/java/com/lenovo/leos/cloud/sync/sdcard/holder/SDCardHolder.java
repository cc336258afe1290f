/*
 * Runs one-key SD-card backup and restore jobs through an OnekeyTaskManager and keeps their state,
 * so a screen can detach and reattach. Both start methods reset the status, unpack their args, set
 * the operation type and start the manager with the inner progressListener. That listener records
 * per-module progress and the final bundle in taskStatus under tmLock, then forwards them to
 * whatever activityListener is attached. registerListener takes the same lock and replays the
 * recorded state to a new listener.
 */
package com.lenovo.leos.cloud.sync.sdcard.holder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity.BackupInfoType;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.FileReadFinishMessage;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.lcp.wrap.LCPOptions;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.sdcard.manager.OnekeyTaskManager;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SDCardHolder implements TaskHolder {

	/**
	 * Screen-side listener that callbacks are forwarded to. It can be null after
	 * unRegisterListener, so each forward checks it first.
	 */
	protected ProgressListener activityListener;
	private OnekeyTaskManager taskManager;
	protected SDCardTaskStatus taskStatus;
	/**
	 * Serializes onProgress, onFinish and registerListener over taskStatus, so a replay never sees
	 * half-applied progress.
	 */
	private Lock tmLock;

    public SDCardHolder() {
        taskManager = new OnekeyTaskManager(new OnekeyTaskManager.SDCardBuilder());
        taskStatus = initTaskStatus();
        tmLock = new ReentrantLock();
    }

    @Override
    public void startBackupTask(Context context, ProgressListener activityListener, Object... args) {
		// Status and old task info are cleared before args is checked, so even a null args array
		// wipes the previous job. args[0] holds account ids and args[1] the backup info list.
		this.clearTask();
		taskManager.clearTaskInfo();
		
		if(args!=null){
			String[] accountIds = (String[])args[0];
			List backupInfoList = (List)args[1];
			this.activityListener = activityListener;
			taskStatus.module = "onekey";
            taskStatus.taskType = 1;
			// Operation type 1 here and 2 in startRestoreTask; getOpType reads it back.
			taskManager.setOperationType(1);
			taskManager.startTasks(context, accountIds, backupInfoList, progressListener);
		}
	}
	
	public void setChecked(boolean[] checkedIndex){
		taskManager.setChecked(checkedIndex);
	}
	
	public TaskInfo[] getTaskList() {
		return taskManager.getTaskList();
	}

    @Override
    public void startRestoreTask(Context context, ProgressListener activityListener, Object... args) {
		this.clearTask();
		taskManager.clearTaskInfo();
		
		if(args!=null){
			// Restore args are the chosen backup record, the account ids, the restore info list
			// and an optional Boolean that defaults to false when only three args are given.
			FileReadFinishMessage message = (FileReadFinishMessage)args[0];
			String[] accountIds = (String[])args[1];
			List restoreInfoList = (List)args[2];
			boolean isCheckWifi = false;
			if(args.length>3){
				isCheckWifi = (Boolean)args[3];				
			}
			this.activityListener = activityListener;
			taskStatus.module = "onekey";
            taskStatus.taskType = 1;
			taskManager.setOperationType(2);
			// The phone-type option is set from the record before startTasks, so the tasks see it.
			setRestoreType(message);
			taskManager.startTasks(context, accountIds, restoreInfoList, progressListener, isCheckWifi);
		}
	}

    @Override
    public void startSyncTask(Context context, ProgressListener progressListener, Object... args) {

    }

    private void setRestoreType(FileReadFinishMessage sdcardBakupMainInfo) {
		BackupInfoType backupInfoType = sdcardBakupMainInfo.getBackupInfoType();
		// A null backup type and LCPSYNC both select MobilePhoneTypeName.LeSync; every other type
		// selects the other option.
		if(backupInfoType==null){
			LCPOptions.I().backupLeSyncSdcard(LCPOptions.MobilePhoneTypeName.LeSync);
		}else{
			if(BackupInfoType.LCPSYNC.equals(backupInfoType)){
				LCPOptions.I().backupLeSyncSdcard(LCPOptions.MobilePhoneTypeName.LeSync);
			}else{
				LCPOptions.I().backupLeSyncSdcard(LCPOptions.MobilePhoneTypeName.ChinaTelecom);
			}
		}
	}

    @Override
	public void cancelTask() {
		// Both status fields become -1 before the manager is cancelled, so getCurrentStatus
		// reports the cancel right away.
		taskStatus.bundleStatus = -1;
		taskStatus.taskStatus = -1;
		if(taskManager!=null)
			taskManager.cancel();
	}

    @Override
    public boolean isAuto() {
        return false;
    }

    @Override
    public void setAuto(boolean isAuto) {

    }

    @Override
	public void clearTask() {
		// Replaces the status object instead of resetting its fields, so a status obtained earlier
		// from getCurrentStatus keeps its old values.
		taskStatus = initTaskStatus();
	}

	private SDCardTaskStatus initTaskStatus(){
		SDCardTaskStatus status = new SDCardTaskStatus();
		status.taskStatus = 0;
		status.bundleStatus = 0;
		status.progressFactor = null;
		status.bundle = null;
		status.taskIdentifiersProgress = new HashMap<Integer, Bundle>();
		return status;
	}
	
	@Override
	public void registerListener(ProgressListener progressListener) {
		tmLock.lock();
		try {
			this.activityListener = progressListener;
			// Status 1 replays each stored module bundle with its saved taskProgress out of 100.
			// Status 2 replays the final bundle. Any other state replays nothing.
			if(taskStatus.taskStatus==1){
				for(Bundle aBundle : taskStatus.taskIdentifiersProgress.values()){
					activityListener.onProgress(aBundle.getInt("taskProgress"), 100L,aBundle);
				}
			}else if(taskStatus.taskStatus==2){
				activityListener.onFinish(taskStatus.bundle);
			}
		}finally {
			tmLock.unlock();
		}
	}
	
	@Override
	public void unRegisterListener() {
		if(activityListener!=null){
			activityListener = null;
		}
	}

	@Override
	public TaskStatusManager.TaskStatus getCurrentStatus(){
		return taskStatus;
	}
	
	public int getOpType() {
		return taskManager.getOperationType();
	}

    @Override
    public void forceContinue() {
        //do nothing
    }

    protected ProgressListener progressListener = new ProgressListener() {
		@Override
		public void onSubProgress(long progress, long total,
				Bundle aBundle) {
			if(activityListener!=null)
				activityListener.onSubProgress(progress, total, aBundle);
		}

		@Override
		public void onProgress(long progress, long total, Bundle aBundle) {
            tmLock.lock();
            try {
                // Progress is ignored once the job is finished or when the bundle flags a cancel.
                // The finally block still unlocks on these early returns.
                if(taskStatus.taskStatus==2)
                    return;
                Boolean isCanceled = aBundle.getBoolean("task_iscanceled");
                if(isCanceled!=null&&isCanceled){
                    return;
                }

                // A bundle without moduleKey reads as 0. A negative key skips recording and
                // forwarding but still marks the job as running.
                int moduleKey = aBundle.getInt("moduleKey");
                if(moduleKey>-1){
                    Bundle bundle = taskStatus.taskIdentifiersProgress.get(moduleKey);
                    int currentProgress = (bundle!=null)?bundle.getInt("taskProgress"):0;
                    // Only forward progress is kept. With 40 stored, a new 40 is dropped, while 55
                    // is written into the incoming bundle as taskProgress and stored for that
                    // module.
                    if(progress>currentProgress){
                        aBundle.putInt("taskProgress", (int)progress);
                        taskStatus.taskIdentifiersProgress.put(moduleKey, aBundle);
                        if(activityListener!=null)
                            activityListener.onProgress(progress, total, aBundle);
                    }
                }
            	taskStatus.taskStatus = 1;
            }finally {
                tmLock.unlock();
            }
		}

		@Override
		public void onFinish(Bundle aBundle) {
            tmLock.lock();
            try {
                taskStatus.bundle = aBundle;
                if(activityListener!=null)
                    activityListener.onFinish(aBundle);
                Boolean isFinish = aBundle.getBoolean("task_isFinish");
                // A finished and cancelled job resets the whole status and drops the saved bundle.
                // Finished and not cancelled sets 2, so registerListener replays the bundle.
                // Without task_isFinish the job stays at 1.
                if(isFinish!=null&&isFinish){
                    Boolean isCanceled = aBundle.getBoolean("task_iscanceled");
                    if(isCanceled!=null&&isCanceled){
                        clearTask();
                    }else{
                        taskStatus.taskStatus = 2;
                    }
                }else{
                   taskStatus.taskStatus = 1;
                }
            }finally {
                tmLock.unlock();
            }
		}
		
		@Override
		public void onStart(Bundle aBundle) {
			if(activityListener!=null)
				activityListener.onStart(aBundle);
		}
	};

	public int getStep() {
		return taskManager.getStep();
	}
}
