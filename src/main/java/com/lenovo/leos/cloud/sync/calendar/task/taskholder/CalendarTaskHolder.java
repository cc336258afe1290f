/*
 * Connects the calendar module to the shared progressable task holder. It reports the module name
 * and id 8, and starts backup or restore through the calendar manager singleton, passing the
 * holder's progressListener so progress reaches the holder. It also records a user-action event
 * when a task is cancelled or finishes, chosen by the current task type.
 */
package com.lenovo.leos.cloud.sync.calendar.task.taskholder;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calendar.manager.CloudCalendarManagerImpl;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.SimpleProgressableTaskHolder;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;

public class CalendarTaskHolder extends SimpleProgressableTaskHolder {
	@Override
	protected String getTaskModule() {
		return "calendar";
	}

	@Override
	public int getTaskModuleId() {
		return 8;
	}

	@Override
	protected ProgressableTask onStartBackupTask(Context context,
			Object... params) {
		ProgressableTask task = CloudCalendarManagerImpl.getInstance().startBackup(
				context, progressListener);
		return task;
	}

	@Override
	protected ProgressableTask onStartRestoreTask(Context context,
			Object... params) {
		ProgressableTask task = CloudCalendarManagerImpl.getInstance()
				.startRestore(context, progressListener);
		return task;
	}

	@Override
	protected ProgressListener getActivtiyListener(Object... params) {
		// The caller's listener must be the first argument; an empty array throws
		// ArrayIndexOutOfBoundsException and any other type throws ClassCastException.
		return (ProgressListener) params[0];
	}

	@Override
	protected void reloadModuleData() {
	}

	@Override
	protected void trackTaskCancelAction() {
		// task type 1 is a backup
		if (taskStatus.taskType == 1) {
			ReaperUtil.trackUserAction("calendarBackupCancel", "calendarMain");
		} else {
			ReaperUtil.trackUserAction("calendarRestoreCancel", "calendarMain");
		}
	}

	@Override
	protected void trackTaskFinishAction() {
		// Same rule as the cancel case: type 1 is a backup, every other type is logged as a
		// restore.
		if (taskStatus.taskType == 1) {
			ReaperUtil.trackUserAction("calendarBackupFinish", "calendarMain");
		} else {
			ReaperUtil.trackUserAction("calendarRestoreFinish", "calendarMain");
		}
	}

}
