/*
 * A single process-wide instance that hands AppdataManager its network backup and restore tasks.
 * Each getter keeps returning the held task until it is cancelled or reaches progress 10000, then
 * builds a new one with the given context, so repeated start calls join a task that is still
 * running.
 */
package com.lenovo.leos.cloud.sync.app.data.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.app.data.manager.AppdataManager;
import com.lenovo.leos.cloud.sync.app.data.task.AppdataNetBackupTask;
import com.lenovo.leos.cloud.sync.app.data.task.AppdataNetRestoreTask;
import com.lenovo.leos.cloud.sync.app.data.task.AppdataTaskAdapter;

public class NetAppdataManagerImpl extends AppdataManager{
	
	/**
	 * Created eagerly when the class loads; the private constructor leaves getInstance as the only
	 * way to reach it.
	 */
	private static final NetAppdataManagerImpl  appManager = new NetAppdataManagerImpl();
	
	private NetAppdataManagerImpl(){
		
	}
	
	public static NetAppdataManagerImpl getInstance(){
		return appManager;
	}

	// A finished task (progress 10000) is replaced by a fresh one
	@Override
	public synchronized AppdataTaskAdapter getAppdataBackupTask(Context context) {
		if (backupTask == null || backupTask.isCancelled()
				|| backupTask.getProgressStatus() == 10000) {
			backupTask = new AppdataNetBackupTask(context);
		}
		return backupTask;
	}

	/**
	 * Same rule as for backup: a null, cancelled or finished restore task is replaced by a new
	 * network restore task built with this context.
	 */
	@Override
	public synchronized AppdataTaskAdapter getAppdataRestoreTask(Context context) {
		if (restoreTask == null || restoreTask.isCancelled()
				|| restoreTask.getProgressStatus() == 10000) {
			restoreTask = new AppdataNetRestoreTask(context);
		}
		return restoreTask;
	}
	
	

}
