/*
 * Keeps one shared manager for call-log backup and restore, and holds at most one backup task and
 * one restore task. Each start call reuses the current task, or replaces it when it is cancelled
 * or has reached STATUS_END, then attaches the caller's listener. The task is started on a new
 * thread only when its progress status is 0. The same task is returned, so a repeat call while a
 * task runs just moves progress reporting to the new listener.
 */
package com.lenovo.leos.cloud.sync.calllog.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calllog.task.CalllogBackupTask;
import com.lenovo.leos.cloud.sync.calllog.task.CalllogRestoreTask;
import com.lenovo.leos.cloud.sync.common.manager.OperateManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;

/**
 * 类名：CalllogManagerImpl<br>
 * 功能：管理calllog备份恢复的具体类<br>
 */
public class CalllogManagerImpl implements OperateManager {
	/**
	 * Created when the class loads, so every caller of getInstance shares the same two task
	 * fields.
	 */
	private static final OperateManager calllogManager = new CalllogManagerImpl();
	private CalllogBackupTask backupTask;
	private CalllogRestoreTask restoreTask;

	private CalllogManagerImpl() {
	}

	public static OperateManager getInstance() {
		return calllogManager;
	}

	/**
	 * Synchronized so that two callers cannot both see an ended task and each create a
	 * replacement. A task is rebuilt when absent, cancelled or at STATUS_END, and otherwise
	 * returned as it is.
	 */
	private synchronized CalllogBackupTask getCalllogBackupTask(Context c) {
		if (backupTask == null || backupTask.isCancelled()
				|| backupTask.getProgressStatus() == ProgressableTask.STATUS_END) {
			backupTask = new CalllogBackupTask(c);
		}
		return backupTask;
	}

	private synchronized CalllogRestoreTask getCalllogRestoreTask(Context c) {
		if (restoreTask == null || restoreTask.isCancelled()
				|| restoreTask.getProgressStatus() == ProgressableTask.STATUS_END) {
			restoreTask = new CalllogRestoreTask(c);
		}
		return restoreTask;
	}

	@Override
	public ProgressableTask startBackup(Context c, ProgressListener listener) {
		final CalllogBackupTask task = getCalllogBackupTask(c);
		task.setProgressListener(listener);
		// Only a task whose status is 0 is started; a task past that point keeps running and just
		// reports to the new listener.
		if (task.getProgressStatus() == 0) {
			new Thread(new Runnable() {
				public void run() {
					task.start();
				}
			}).start();
		}
		return task;
	}

	@Override
	public ProgressableTask startRestore(Context c, ProgressListener listener) {
		final CalllogRestoreTask task = getCalllogRestoreTask(c);
		task.setProgressListener(listener);
		// Same start rule as startBackup.
		if (task.getProgressStatus() == 0) {
			new Thread(new Runnable() {
				public void run() {
					task.start();
				}
			}).start();
		}
		return task;
	}
}
