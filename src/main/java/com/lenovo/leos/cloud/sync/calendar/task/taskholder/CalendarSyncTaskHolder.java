/*
 * Holds the calendar cloud sync task for the UI, starting it through the cloud calendar manager
 * and cancelling it on request. One holder is cached and replaced when it reports being out of
 * date. Backup and restore are not offered and return null.
 */
package com.lenovo.leos.cloud.sync.calendar.task.taskholder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.calendar.manager.NetCalendarManagerImpl;
import com.lenovo.leos.cloud.sync.common.task.ParentTaskHolderAbs;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

public class CalendarSyncTaskHolder extends SimpleTaskHolder {
	private static CalendarSyncTaskHolder mHolder;

	public static CalendarSyncTaskHolder getInstance(Context context) {
		if (mHolder == null || mHolder.isOutOfDate()) {
			mHolder = new CalendarSyncTaskHolder(context);
		}
		return mHolder;
	}

	/**
	 * Lowers the app's background task count when the sync finishes, before the parent listener
	 * does its own finish handling.
	 */
	ProgressListener holderProgressListener = new ParentTaskHolderAbs.ParentProgressListener() {
		@Override
		public void onFinish(Bundle data) {
			ApplicationUtil.decreaseBackgroundTask(CalendarSyncTaskHolder.this.context);
			super.onFinish(data);
		}
	};

	public CalendarSyncTaskHolder(Context context) {
		super(context);
	}

	@Override
	protected LCPSyncAPI onStartBackupTask(Context context, Object... extra) {
		return null;
	}

	@Override
	protected void reloadModuleData() {

	}

	@Override
	protected LCPSyncAPI onStartRestoreTask(Context context, Object... extra) {
		return null;
	}

	@Override
	protected LCPSyncAPI onStartSyncTask(Context context, Object... extra) {
		try {
			// If startSync throws, the error is logged and tracked, and syncAPI keeps whatever it
			// held before; that value is what gets returned.
			syncAPI = NetCalendarManagerImpl.getInstance().startSync(context, holderProgressListener, extra);
		} catch (UnSupportedTaskTypeException e) {
			LogUtil.e(e);
			trackException(extra);
		} catch (DuplicateTaskException e) {
			LogUtil.e(e);
			trackException(extra);
		}
		return syncAPI;
	}

	@Override
	public void cancelTask() {
		// only a running task (status 1) can be cancelled
		if (taskStatus.taskStatus != 1)
			return;
		super.cancelTask();
		if (syncAPI != null) {
			// Stops the engine's calendar sync as well, since the parent cancel only covers the
			// holder.
			syncAPI.cancel(TaskID.SyncTaskID.CALENDAR);
		}
	}

	@Override
	protected String getTaskModule() {
		return "calendar";
	}

	@Override
	public int getTaskModuleId() {
		return 8;
	}
	
	
}
