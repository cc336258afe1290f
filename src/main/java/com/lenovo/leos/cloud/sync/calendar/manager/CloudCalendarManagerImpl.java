/*
 * Supplies CalendarManager's concrete backup and restore tasks and holds one shared instance,
 * created when the class loads. Each factory call builds a new task from the given context rather
 * than reusing an earlier one, and the inherited backupTask and restoreTask fields are left
 * untouched.
 */
package com.lenovo.leos.cloud.sync.calendar.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.calendar.task.CalendarBackupTask;
import com.lenovo.leos.cloud.sync.calendar.task.CalendarRestoreTask;
import com.lenovo.leos.cloud.sync.calendar.task.CalendarTaskAdapter;

public class CloudCalendarManagerImpl extends CalendarManager {

	private static CalendarManager manager = new CloudCalendarManagerImpl();

	/**
	 * 云子集备份实例
	 */
	@Override
	public CalendarTaskAdapter getCalendarBackupTask(Context context) {
		CalendarTaskAdapter task = new CalendarBackupTask(context);
		return task;
	}

	/**
	 * 云子集恢复实例
	 */
	@Override
	public CalendarTaskAdapter getCalendarRestoreTask(Context context) {
		CalendarTaskAdapter task = new CalendarRestoreTask(context);
		return task;
	}

	public static CalendarManager getInstance() {
		return manager;
	}
}
