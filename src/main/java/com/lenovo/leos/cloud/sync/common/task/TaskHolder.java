/*
 * Contract for an object that starts backup, restore or sync tasks with a listener and extra
 * arguments, then lets callers attach or detach the listener, cancel, force on or clear the task,
 * and read its status.
 */
package com.lenovo.leos.cloud.sync.common.task;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;

public interface TaskHolder {
	
	boolean isAuto();
	
	void setAuto(boolean auto);
	
	void startBackupTask(Context context, ProgressListener listener, Object...  extra);
	void startRestoreTask(Context context, ProgressListener listener, Object...  extra);
	void startSyncTask(Context context, ProgressListener listener, Object...  extra) ;	
	void registerListener(ProgressListener listener);
	void unRegisterListener();
	void forceContinue();
	void cancelTask();	
	void clearTask();
	
	TaskStatusManager.TaskStatus getCurrentStatus();
	
}
