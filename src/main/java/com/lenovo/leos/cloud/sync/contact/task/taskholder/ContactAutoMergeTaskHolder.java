/*
 * Singleton holder that runs contact auto-merge as its backup operation. It starts a
 * ContactAutoMergeTask on a new thread and reports progress through the inherited
 * progressListener. Starting a restore or a sync does nothing and returns null. After the work
 * finishes, the task info is built from the result bundle with this holder's module id and task
 * type, and the contact statistics are reloaded.
 */
package com.lenovo.leos.cloud.sync.contact.task.taskholder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.LCPSyncAPI;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.contact.task.ContactAutoMergeTask;

public class ContactAutoMergeTaskHolder extends SimpleTaskHolder{

	private static ContactAutoMergeTaskHolder mHolder = null;
	
	private ContactAutoMergeTaskHolder(Context context) {
		super(context);
	}
	
	/**
	 * A new holder replaces the cached one when none exists or when the current one reports itself
	 * out of date.
	 */
	public static ContactAutoMergeTaskHolder getInstance(Context context){
		if(mHolder == null || mHolder.isOutOfDate()){
			mHolder = new ContactAutoMergeTaskHolder(context);
		}
		return mHolder;
	}

	@Override
	protected LCPSyncAPI onStartBackupTask(Context context, Object... params) {
		// The background-task counter is raised before the worker thread starts.
		ApplicationUtil.increaseBackgroundTask();
		ThreadUtil.runOnNewThread(new Runnable() {
			public void run() {
				// The task is created inside the worker thread, so this holder keeps no reference
				// to it.
				final ContactAutoMergeTask task = new ContactAutoMergeTask();
				task.setProgressListener(progressListener);
				task.start();
			}
		});
		// No LCPSyncAPI handle is returned, because the merge runs on its own thread.
		return null;
	}

	@Override
	protected LCPSyncAPI onStartRestoreTask(Context context, Object... params) {
		return null;
	}

	@Override
	protected LCPSyncAPI onStartSyncTask(Context context, Object[] params) {
		return null;
	}

	@Override
	protected void reloadModuleData() {
		 // Reloads the contact statistics so that merged results show up.
		 StatisticsInfoDataSource.getInstance(context).reloadContactData();
	}
	
	@Override
	protected TaskInfo recordOperateLog(Bundle data) {
		TaskInfo taskInfo = TaskInfoBuilder.build(data, taskStatus.moduleId, taskStatus.taskType);
		return taskInfo;
	}
	
	@Override
	protected String getTaskModule() {
		return "contactMerge";
	}

	@Override
	public int getTaskModuleId() {
		// Module id 13, which goes together with the "contactMerge" module name.
		return 13;
	}
}
