/*
 * Runs a one-key backup or restore through a TaskManagerImpl and keeps its progress in an
 * OnekeyTaskStatus that a screen can read or replay. Starting a task first resets that status,
 * seeds a zero-progress bundle for every module key, then hands the keys and an inner listener to
 * the manager and takes a wake lock. The inner listener stores each module's latest bundle,
 * forwards progress and finish events to the registered screen listener, and sets the state to 1
 * while running or 2 once the whole run finishes, or resets it on cancel. registerListener lets a
 * screen that attaches late catch up from that stored state.
 */
package com.lenovo.leos.cloud.sync.onekey.holder;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager.TaskStatus;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.onekey.manager.TaskManager;
import com.lenovo.leos.cloud.sync.onekey.manager.impl.TaskManagerImpl;

import java.util.Collection;
import java.util.HashMap;

public class OnekeyHolder implements TaskHolder{

	/**
	 * Screen listener; the inner listener checks it for null before each call, since it is cleared
	 * by unRegisterListener.
	 */
	protected ProgressListener activityListener;
	/**
	 * Holds the module name, task type (1 backup, 2 restore), the state code (0 idle, 1 running, 2
	 * whole run finished), the last finish bundle and one progress bundle per module key.
	 */
	protected OnekeyTaskStatus taskStatus;
	
	private TaskManager taskManager;
	private boolean auto;

	public OnekeyHolder() {
		super();
		taskStatus = initTaskStatus();
	}

	/** params[0] is the String[] of module keys. */
	@Override
	public void startBackupTask(Context context, ProgressListener listener, Object... params) {
		// Status is reset before the manager is asked, so a start that is refused still wipes
		// earlier progress.
		clearTask();
		
		taskManager = new TaskManagerImpl(context);
		int status = taskManager.getTaskStatus();
		// Any other manager status returns without starting a new run.
		if(status== 0 || -1==status){//initial
			
			if(params!=null){
				// params[0] must be a String[] or null; any other type throws ClassCastException,
				// and an empty params array throws ArrayIndexOutOfBoundsException.
				String[] operateKeys = (String[])params[0];
				activityListener = listener;
				taskStatus.module = "onekey";
				taskStatus.taskType = 1;
				if(operateKeys != null){
					for(int i=0;i<operateKeys.length;i++){
						// Seeds each key with progress 0 and type 1, so a screen that registers
						// before the first event still sees every module.
						initProgress(operateKeys[i],1);
					}
					OneKeyProgressListener progressListener = new OneKeyProgressListener();
					taskManager.start(operateKeys, 1, progressListener, null);
					// The wake lock is released in onFinish once the whole run reports finished.
					WakeLockUtil.acquireWakeLock(context);
				}
			}
		}
	}
	
	@Override
	public void startRestoreTask(Context context, ProgressListener listener, Object... params) {
		// Same flow as startBackupTask, with task type 2 for the status and the manager.
		clearTask();
		
		taskManager = new TaskManagerImpl(context);
		int status = taskManager.getTaskStatus();
		if(status== 0 || -1==status){//initial
			
			if(params!=null){
				String[] operateKeys = (String[])params[0];
				activityListener = listener;
				taskStatus.module = "onekey";
				taskStatus.taskType = 2;
				if(operateKeys != null){
					for(int i=0;i<operateKeys.length;i++){
						initProgress(operateKeys[i],2);
					}
					OneKeyProgressListener progressListener = new OneKeyProgressListener();
					taskManager.start(operateKeys, 2, progressListener, null);
					WakeLockUtil.acquireWakeLock(context);
				}
			}
		}
	}
	
	/**
	 * The keys written here are the same ones onProgress and registerListener read back.
	 */
	private void initProgress(String identifier, int taskType) {
		Bundle initBundle = new Bundle();
		initBundle.putString("moduleKey",identifier);
		initBundle.putInt("taskProgress", 0);
		initBundle.putInt("operateType", taskType);
		initBundle.putBoolean("task_iscanceled", false);
		taskStatus.taskIdentifiersProgress.put(identifier, initBundle);
	}

	@Override
	public boolean isAuto() {
		return auto;
	}

	@Override
	public void setAuto(boolean auto) {
		this.auto = auto;
	}

	/** One key backs up or restores; it has no sync. */
	@Override
	public void startSyncTask(Context context, ProgressListener listener, Object... params) {
		throw new UnsupportedOperationException("one key has no sync task");
	}

	/** The one-key run never waits for the user, so there is nothing to resume. */
	@Override
	public void forceContinue() {
	}

	@Override
	public void cancelTask() {
		// Clears the stored progress first, then asks the manager to stop; if no task was ever
		// started only the status is reset.
		clearTask();
		if(taskManager != null){
			taskManager.cancel();
		}
	}
	
	@Override
	public void clearTask() {
		// Replaces the status object rather than emptying it, so a caller that kept the old one
		// from getCurrentStatus still holds the old values.
		taskStatus = initTaskStatus();
	}

    private OnekeyTaskStatus initTaskStatus(){
    	OnekeyTaskStatus ts = new OnekeyTaskStatus();
        ts.taskStatus = 0;
        ts.bundleStatus = 0;
        ts.progressFactor = null;
        ts.bundle = null;
        ts.taskIdentifiersProgress = new HashMap<String,Bundle>();
        return ts;
    }
	
	@Override
	public void registerListener(ProgressListener listener) {
		activityListener = listener;
		// State 1 replays each module's last bundle as progress out of
		// TASK_FINISH_PROGRESS_NUMBER; state 2 replays the last finish bundle; state 0 sends
		// nothing.
		if(taskStatus.taskStatus==1){
			Collection<Bundle> progressBundles = taskStatus.taskIdentifiersProgress.values();
			for(Bundle oneBundle:progressBundles){
				activityListener.onProgress(oneBundle.getInt("taskProgress"), TaskManager.TASK_FINISH_PROGRESS_NUMBER, oneBundle);
			}
		}else if(taskStatus.taskStatus==2){
			activityListener.onFinish(taskStatus.bundle);
		}
	}

	@Override
	public void unRegisterListener() {
		if(activityListener!=null){
			activityListener = null;
		}
	}

	@Override
	public TaskStatus getCurrentStatus() {
		// Returns the live object, so its fields keep changing as events arrive.
		return taskStatus;
	}
	
	/** Hears the one-key manager (older listener form) and tells the screen in the engine's form. */
	private class OneKeyProgressListener implements com.lenovo.leos.cloud.sync.common.task.ProgressListener{

		@Override
		public void onTransferProgress(int status, int[] progressFactor,
				Bundle bundle) {
			// Uses the second factor as the total when present, else TASK_FINISH_PROGRESS_NUMBER;
			// for example {3, 10} reports 3 of 10. Sub-progress is not stored, so registerListener
			// cannot replay it.
			if(activityListener!=null)
			activityListener.onSubProgress(progressFactor[0],
					progressFactor.length > 1 ? progressFactor[1] : TaskManager.TASK_FINISH_PROGRESS_NUMBER, bundle);
		}

		@Override
		public void onProgress(final int status, final int[] progressFactor,
				final Bundle bundle) {
			// Progress arriving after the whole run is marked finished is ignored.
			if (taskStatus.taskStatus != 2) {
				int resultKey = bundle.getInt("result");
				// A result of 1 is dropped before the state is touched.
				if (resultKey == 1) {
					return;
				}
				Boolean isCanceled = bundle
						.getBoolean("task_iscanceled");
				taskStatus.taskStatus = 1; //如果单次任务未经过该代码，导致不改变任务状态
				// A cancel flag puts the state back to 0 and stores nothing for the module.
				if (isCanceled != null && isCanceled) {
					taskStatus.taskStatus = 0;
				} else {
					String identifier = bundle
							.getString("moduleKey");
					if (!TextUtils.isEmpty(identifier)) {
						int progress = 0;
						Bundle oldBundle = taskStatus.taskIdentifiersProgress
								.get(identifier);
						if (oldBundle != null) {
							progress = oldBundle
									.getInt("taskProgress");
						}
						// Only progress that does not go backwards is kept; with 40 stored, 30 is
						// dropped while 40 or 60 replaces the stored bundle, whose taskProgress is
						// overwritten with the new value.
						if (progressFactor[0] >= progress) {
							bundle.putInt("taskProgress",
									progressFactor[0]);	
						    taskStatus.taskIdentifiersProgress.put(identifier,bundle);
							if (activityListener != null && (isCanceled==null || !isCanceled))
								activityListener.onProgress(progressFactor[0],
										TaskManager.TASK_FINISH_PROGRESS_NUMBER, bundle);
						}
					}
				}
			}//end if status!end
		}

		@Override
		public void onFinish(Bundle bundle) {
			// Stored before the screen is told, so a screen registering after state 2 replays this
			// same bundle.
			taskStatus.bundle = bundle;
			if(activityListener!=null)
			activityListener.onFinish(bundle);
			// Only a finish flagged as the whole run ends it; a per-module finish keeps the state
			// at 1. A cancelled whole run clears all status, otherwise the state becomes 2, and
			// either way the wake lock from the start method is released.
			Boolean isAllFinish = bundle.getBoolean("task_isFinish");
			if(isAllFinish != null && isAllFinish){
				Boolean isCanceled = bundle.getBoolean("task_iscanceled");
				if(isCanceled != null && isCanceled){	//User cancel;
					clearTask();
				}else{
					taskStatus.taskStatus = 2;
				}
				WakeLockUtil.releaseWakeLock();
			}else{
				taskStatus.taskStatus = 1;
			}
		}
	}






}
