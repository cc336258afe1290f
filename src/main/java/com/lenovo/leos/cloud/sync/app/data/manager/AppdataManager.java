/*
 * Starts app-data backup and restore tasks on fresh threads, while subclasses decide which task
 * objects to use. Each start call fetches the task, attaches the caller's progress listener and
 * launches it only when its progress status is 0. The task is returned either way, so a caller
 * asking while a run is in progress gets the running task to follow.
 */
package com.lenovo.leos.cloud.sync.app.data.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.data.task.AppdataTaskAdapter;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.manager.OperateManager;

public abstract class AppdataManager implements OperateManager{
	
	protected AppdataTaskAdapter backupTask;
	protected AppdataTaskAdapter restoreTask;
	private AppdataTaskAdapter startedBackup;
	
	public synchronized ProgressableTask startBackup(final Context context,
			ProgressListener progressListener) {

		final AppdataTaskAdapter task = getAppdataBackupTask(context);
		// The listener is set even on a task that is already running, so progress then goes to the
		// latest caller.
		task.setProgressListener(progressListener);

		// startedBackup remembers the last launched task, so a second call that arrives before the
		// new thread has moved progress past 0 does not start the same task twice.
		if (task.getProgressStatus() == 0 && task != startedBackup) {
			startedBackup = task;
			new Thread(new Runnable() {
				@Override
				public void run() {
					task.start();
				}
			}).start();
		}
		return task;
	}

	public ProgressableTask startRestore(final Context context,
			ProgressListener progressListener) {

		final AppdataTaskAdapter task = getAppdataRestoreTask(context);
		task.setProgressListener(progressListener);

		if (task.getProgressStatus() == 0) {
			new Thread(new Runnable() {
			    @Override
			    public void run() {
			        task.start();
			    }
			}).start();
		}
		return task;
	}
	
	protected abstract AppdataTaskAdapter getAppdataBackupTask(Context context);
	
	protected abstract AppdataTaskAdapter getAppdataRestoreTask(Context context);
	
	
}
