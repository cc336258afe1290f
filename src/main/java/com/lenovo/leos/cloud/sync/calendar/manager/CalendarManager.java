/*
 * Starts calendar backup and restore work on background threads. Each start call asks the subclass
 * factory for a task and attaches the caller's progress listener. It runs task.start() on a new
 * named thread only when the task's progress status is 0, and it returns the task either way so
 * the caller can follow its progress. hasNewTask reports whether a stored task can be replaced: it
 * is true when no task exists, when the task was cancelled, or when it reached STATUS_END.
 */
package com.lenovo.leos.cloud.sync.calendar.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calendar.task.CalendarTaskAdapter;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.manager.OperateManager;

public abstract class CalendarManager implements OperateManager {

	private static final String THREAD_NAME = "CalendarTaskThread#";

	protected CalendarTaskAdapter backupTask;

	protected CalendarTaskAdapter restoreTask;

	@Override
	public ProgressableTask startBackup(final Context context,
			ProgressListener progressListener) {
		final CalendarTaskAdapter task = getCalendarBackupTask(context);
		task.setProgressListener(progressListener);
		// A task whose status is not 0 is handed back without a new thread, so the same task
		// object is not started a second time here.
		if (task.getProgressStatus() == 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					task.start();
				}
			}, THREAD_NAME + "Backup").start();
		}
		return task;
	}

	@Override
	public ProgressableTask startRestore(final Context context,
			ProgressListener progressListener) {
		final CalendarTaskAdapter task = getCalendarRestoreTask(context);
		task.setProgressListener(progressListener);
		if (task.getProgressStatus() == 0) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					task.start();
				}
			}, THREAD_NAME + "Restore").start();
		}
		return task;
	}

	protected boolean hasNewTask(CalendarTaskAdapter taskAdapter) {
		return taskAdapter == null || taskAdapter.isCancelled()
				|| taskAdapter.getProgressStatus() == ProgressableTask.STATUS_END;
	}

	/**
	 * 获取备份任务实例
	 */
	public abstract CalendarTaskAdapter getCalendarBackupTask(Context context);

	/**
	 * 获取恢复任务实例
	 */
	public abstract CalendarTaskAdapter getCalendarRestoreTask(Context context);
}
