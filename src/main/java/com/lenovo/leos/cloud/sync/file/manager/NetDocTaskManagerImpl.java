/*
 * Keeps at most one document backup (upload) task and one restore (download) task, and reuses each
 * until its status reads 10000. The start methods fetch or create the task and point its progress
 * listener at the caller. They then call start() on a new thread only when the status check allows
 * it. Backup starts when the status is anything but 1, while restore starts only when the status
 * is exactly 0. The getters are synchronized, so concurrent callers receive the same task
 * instance.
 */
package com.lenovo.leos.cloud.sync.file.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.manager.OperateManager;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.task.DocDownloadTask;
import com.lenovo.leos.cloud.sync.file.task.DocUploadTask;

import java.util.List;

public final class NetDocTaskManagerImpl implements OperateManager {

 	/**
 	 * Current upload task; null until the first backup request.
 	 */
 	private ProgressableTask backupTask = null;
	/**
	 * Current download task; null until the first restore request.
	 */
	private ProgressableTask restoreTask = null;
	
	private static NetDocTaskManagerImpl netTaskMng = null;

	private NetDocTaskManagerImpl() {
		
	}

	public static NetDocTaskManagerImpl getInstance() {
		if (netTaskMng == null) {
			synchronized (NetDocTaskManagerImpl.class) {

				if (netTaskMng == null) {
					netTaskMng = new NetDocTaskManagerImpl();
				}

			}
		}
		return netTaskMng;
	}
	
	@Override
	public ProgressableTask startBackup(Context context,
			ProgressListener progressListerner) {
		// The listener is replaced on every call, even on a reused task, so only the latest caller
		// receives progress.
		final ProgressableTask progressTask = getDocBackupTask(context);//可能任务已经在运行
		progressTask.setProgressListener(progressListerner);
		// A new thread is started unless the status is 1, so a reused task with any other status
		// is started again.
		if(progressTask.getProgressStatus() != 1) {
			Thread asyncTask = new Thread(new Runnable() {
				@Override
				public void run() {
					progressTask.start();
				}
			});		
			asyncTask.start();
		}
		return progressTask;
	}
	public ProgressableTask startBackup(Context context,
			List<DocumentEntity> mDocuments, ProgressListener progressListerner) {
		// If the existing backup task has not reached status 10000, mDocuments is ignored and that
		// task is returned.
		final ProgressableTask progressTask = getDocBackupTask(context, mDocuments);//可能任务已经在运行
		progressTask.setProgressListener(progressListerner);
		if(progressTask.getProgressStatus() != 1) {
			Thread asyncTask = new Thread(new Runnable() {
				@Override
				public void run() {
					progressTask.start();
				}
			});		
			asyncTask.start();
		}
		return progressTask;
	}

	@Override
	public ProgressableTask startRestore(Context context,
			ProgressListener progressListerner) {
		final ProgressableTask progressTask = getDownloadRestoreTask(context);//可能任务已经在运行
		progressTask.setProgressListener(progressListerner);
		// Unlike backup, restore starts only from status 0; any other status returns the task
		// without starting it.
		if(progressTask.getProgressStatus() == 0) {
			Thread asyncTask = new Thread(new Runnable() {
				@Override
				public void run() {
					progressTask.start();
				}
			});		
			asyncTask.start();
		}
		return progressTask;
	}

	protected boolean isTaskRunning(ProgressableTask task){
		// A null task counts as not running, so the first request creates a task. Status 10000
		// also counts as not running, so a new task replaces the old one.
		return task != null && task.getProgressStatus() != 10000;
	}

	public synchronized ProgressableTask getDocBackupTask(Context context) {
		if(!isTaskRunning(backupTask)){
			backupTask = new DocUploadTask(context);
		}
		return backupTask;
	}

	public synchronized ProgressableTask getDocBackupTask(Context context,
			List<DocumentEntity> docSelectors) {
		// docSelectors takes effect only when a new task is created.
		if(!isTaskRunning(backupTask)) {
			backupTask = new DocUploadTask(context, docSelectors);
		}
		return backupTask;
	}

	public synchronized ProgressableTask getDownloadRestoreTask(Context context) {
		if(!isTaskRunning(restoreTask)) {
			restoreTask = new DocDownloadTask(context);
		}
		return restoreTask;
	}

	public synchronized ProgressableTask getDownloadRestoreTask(Context context, List<DocumentEntity> docSelectors) {
		if(!isTaskRunning(restoreTask)) {
			restoreTask = new DocDownloadTask(context, docSelectors);
		}
		return restoreTask;
	}
	
	public ProgressableTask startRestore(Context context,
			List<DocumentEntity> restoreSelectedList,
			ProgressListener progressListerner) {
		// restoreSelectedList is ignored when the current restore task has not yet reached status
		// 10000.
		final ProgressableTask progressTask = getDownloadRestoreTask(context, restoreSelectedList);//可能任务已经在运行
		progressTask.setProgressListener(progressListerner);
		if(progressTask.getProgressStatus() == 0) {
			Thread asyncTask = new Thread(new Runnable() {
				@Override
				public void run() {
					progressTask.start();
				}
			});		
			asyncTask.start();
		}
		return progressTask;
	}


}
