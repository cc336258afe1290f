/*
 * Keeps one call-log task holder that starts backup and restore through NetCalllogManagerImpl and
 * hands each task the shared sdkProgressListener. That listener marks the cloud call-log preload
 * data dirty when a finished task added entries. The SDK handle from the last start stays in
 * syncAPI, and cancelTask later uses it to cancel the backup or restore task that matches the
 * current task type. Sync tasks are never started.
 */
package com.lenovo.leos.cloud.sync.calllog.task.taskholder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.lcp.sync.exception.DuplicateTaskException;
import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.sync.calllog.manager.impl.NetCalllogManagerImpl;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.task.ParentTaskHolderAbs;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;

public class CalllogTaskHolder extends SimpleTaskHolder {

	private static CalllogTaskHolder mHolder;

	/**
	 * onFinish reads "countOfAdd" from the result bundle, and only a positive count marks the
	 * preload dirty. It then calls super so the parent's normal finish handling still runs.
	 */
	ProgressListener sdkProgressListener = new ParentTaskHolderAbs.ParentProgressListener(){
		@Override
		public void onFinish(Bundle result) {
			int countOfAdd = result.getInt("countOfAdd");
			if(countOfAdd>0) {
				PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_CALLLOG");
			}
			super.onFinish(result);
		}
	};
	private CalllogTaskHolder(Context context) {
		super(context);
	}

	/**
	 * Reuses the instance until isOutOfDate reports it stale. While the instance is reused, the
	 * context passed on later calls is ignored.
	 */
	public static CalllogTaskHolder getInstance(Context context) {
		if (mHolder == null || mHolder.isOutOfDate()) {
			mHolder = new CalllogTaskHolder(context);
		}
		return mHolder;
	}

	@Override
	protected String getTaskModule() {
		return "calllog";
	}

	@Override
	public int getTaskModuleId() {
		return 2;
	}

	@Override
	protected LCPSyncAPI onStartBackupTask(Context context, Object... objects) {
		// If either exception is thrown, it is logged and tracked, and the method returns whatever
		// syncAPI already held, which may be null or an earlier task's handle.
		try {
			syncAPI = NetCalllogManagerImpl.getInstance().startBackup(context, sdkProgressListener, objects);
		} catch (UnSupportedTaskTypeException e) {
			LogUtil.e(e);
			trackException(objects);
		} catch (DuplicateTaskException e) {
			LogUtil.e(e);
			trackException(objects);
		}
		return syncAPI;
	}

	@Override
	protected LCPSyncAPI onStartRestoreTask(Context context, Object... objects) {
		try {
			syncAPI = NetCalllogManagerImpl.getInstance().startRestore(context, sdkProgressListener, objects);
		} catch (UnSupportedTaskTypeException e) {
			LogUtil.e(e);
			trackException(objects);
		} catch (DuplicateTaskException e) {
			LogUtil.e(e);
			trackException(objects);
		}
		return syncAPI;
	}

	@Override
	protected LCPSyncAPI onStartSyncTask(Context context, Object[] objects) {
		return null;
	}

	@Override
	protected void reloadModuleData() {
		StatisticsInfoDataSource.getInstance(context).reloadCalllogData();
	}

	@Override
	public void cancelTask() {
		// only a running task (status 1) can be cancelled
		if (taskStatus.taskStatus != 1) 
			return;
		// Parent cancellation runs first. The SDK task is cancelled only when a handle exists, by
		// the task ID that matches taskType.
		super.cancelTask();
		if (null != syncAPI) {
			// task type 1: backup, 2: restore
			if (taskStatus.taskType == 1) {
				syncAPI.cancel(TaskID.BackupTaskID.CALLLOG);
			} else if (taskStatus.taskType == 2) {
				syncAPI.cancel(TaskID.RestoreTaskID.CALLLOG);
			}
		}
	}
    	
}
