/*
 * Shared manager that creates and runs SMS backup and restore tasks. Each kind keeps a current
 * task, replaced once it is cancelled or reaches STATUS_END, plus a running marker that records
 * the task whose thread was started. A start call sets the listener and launches a thread only if
 * the task is not the marked one and its status is 0; the thread clears the marker under the same
 * lock when start returns or throws.
 */
package com.lenovo.leos.cloud.sync.sms.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.manager.OperateManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.sms.task.SmsBackupTask;
import com.lenovo.leos.cloud.sync.sms.task.SmsRestoreTask;

public class SmsManagerImpl implements OperateManager {

	private static final OperateManager smsManager = new SmsManagerImpl();
	private SmsRestoreTask restoreTask;
	private SmsBackupTask backupTask;
	/**
	 * Set before the thread starts and cleared by it, so a second call that arrives while the task
	 * is still at status 0 does not start it again.
	 */
	private SmsRestoreTask runningRestoreTask;
	private SmsBackupTask runningBackupTask;
	
	private SmsManagerImpl() {
	}
	
	public static OperateManager getInstance() {
		return smsManager;
	}
	
	// A finished (10000) or cancelled task is replaced by a new one
	private synchronized SmsBackupTask getSmsBackupTask(Context context) {
		if (backupTask == null || backupTask.isCancelled() ||
				backupTask.getProgressStatus() == ProgressableTask.STATUS_END) {
			backupTask = new SmsBackupTask(context);
		}
		return backupTask;
	}
	
	private synchronized SmsRestoreTask getSmsRestoreTask(Context context) {
		if (restoreTask == null || restoreTask.isCancelled() || 
				restoreTask.getProgressStatus() == ProgressableTask.STATUS_END) {
			restoreTask = new SmsRestoreTask(context);
		}
		return restoreTask;
	}

	@Override
	public synchronized ProgressableTask startBackup(Context context,
			ProgressListener progressListener) {
		// Unlike the contact manager, the caller's context is passed on as given.
		final SmsBackupTask task = getSmsBackupTask(context);
		task.setProgressListener(progressListener);
		if(task != runningBackupTask && task.getProgressStatus() == 0) {
            runningBackupTask = task;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.start();
                    } finally {
                        synchronized (SmsManagerImpl.this) {
                            if (runningBackupTask == task) {
                                runningBackupTask = null;
                            }
                        }
                    }
                }
            }).start();
        }
		return task;
	}

	@Override
	public synchronized ProgressableTask startRestore(Context context,
			ProgressListener progressListener) {
		final SmsRestoreTask task = getSmsRestoreTask(context);
		task.setProgressListener(progressListener);
		// Same launch rule as startBackup, with its own marker, so a backup and a restore can run
		// at the same time.
		if(task != runningRestoreTask && task.getProgressStatus() == 0) {
            runningRestoreTask = task;
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        task.start();
                    } finally {
                        synchronized (SmsManagerImpl.this) {
                            if (runningRestoreTask == task) {
                                runningRestoreTask = null;
                            }
                        }
                    }
                }
            }).start();
        }
		return task;
	}

}
