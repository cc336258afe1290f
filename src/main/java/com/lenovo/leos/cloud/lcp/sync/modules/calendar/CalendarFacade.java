/*
 * Builds calendar backup, restore and sync tasks and reads the local event count. All of these are
 * gated by one flag, fixed at construction from the device's API level. When the flag is off, each
 * task factory returns null and the local count throws UnSupportedTaskTypeException; the cloud
 * count throws it in every case.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar;

import android.content.Context;
import android.os.Build;

import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.CalendarBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.CalendarRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.CalendarSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

/**
 * <p> 日历的外观模式. </p>
 */
public class CalendarFacade {
	
	/**
	 * True only when the API level is 14 or higher; it is set once in the constructor and not
	 * written anywhere else.
	 */
	private boolean enabled;
	private Context mContext;
	
	public CalendarFacade() {
		// The assert below only fires when Java assertions are enabled, so a null context is not
		// rejected otherwise.
		mContext = ContextUtil.getContext();
		// 确保Context都已经设置完成了
		assert mContext != null;
		this.enabled = Build.VERSION.SDK_INT >= 14;
	}
	/**
	 * <p>
	 * 构建备份任务
	 * </p>
	 * @return a task
	 */
	public CloudTask newBackupTask() {
        // Callers must check for null, which is returned instead of a task when the flag is off;
        // the restore and sync factories behave the same way.
        CloudTask task = enabled ? new CalendarBackupTask(TaskID.BackupTaskID.CALENDAR) : null;
		return task;
	}
	
	/**
	 * <p>
	 * 构建恢复任务
	 * </p>
	 * @return a task
	 */
	public CloudTask newRestoreTask() {
		CloudTask task = enabled ? new CalendarRestoreTask(TaskID.RestoreTaskID.CALENDAR) : null;
		return task; 
	}
	
	/**
	 * <p>
	 * 构建同步任务
	 * </p>
	 * @return a task
	 */
	public CloudTask newSyncTask() {
		CloudTask task = enabled ? new CalendarSyncTask(TaskID.SyncTaskID.CALENDAR) : null;
		return task;
	}
	
	/**
	 * <p>
	 * 查询服务端日历事件数量（不支持）
	 * </p>
	 * @throws UnSupportedTaskTypeException always
	 */
	public int doQueryCloudCount() throws UnSupportedTaskTypeException {
		throw new UnSupportedTaskTypeException();
	}
	
	/** 
	 * <p>
	 * 查询指定本地日历事件数量
	 * </p>
	 * @return  the calendar event count
	 */
	public int doQueryLocalEventCount() throws UnSupportedTaskTypeException {
		if (!enabled) {
			throw new UnSupportedTaskTypeException();
		}
		// A new DAO is created on each call, so nothing is kept between counts.
		CalendarDaoImpl calendarDaoImpl = new CalendarDaoImpl();
		return calendarDaoImpl.getEventCount();
	}

}
