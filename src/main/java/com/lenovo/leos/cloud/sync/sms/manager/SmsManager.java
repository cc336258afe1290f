package com.lenovo.leos.cloud.sync.sms.manager;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.manager.OperateManager;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.task.SmsTaskAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Base of the SMS managers (cloud and SD card): each keeps at most one backup and one restore
 * task, reused while it runs; a missing, cancelled or finished (10000) task is replaced.
 */
public abstract class SmsManager implements OperateManager {

	protected SmsTaskAdapter backupTask;
	protected SmsTaskAdapter restoreTask;
	private final List<SmsTaskAdapter> runningTasks = new ArrayList<SmsTaskAdapter>();

	protected boolean hasNewTask(SmsTaskAdapter task) {
		return task == null || task.isCancelled() || task.getProgressStatus() == ProgressableTask.STATUS_END;
	}

	public abstract SmsTaskAdapter getSmsBackupTask(Context context);

	public abstract SmsTaskAdapter getSmsRestoreTask(Context context);

	/** Backs up the chosen conversations (selectedList flags the conversations by position). */
	public abstract ProgressableTask startBackup(Context context, ProgressListener progressListener,
			List<Boolean> selectedList, List<SmsConversation> conversations);

	public abstract ProgressableTask startRestore(Context context, ProgressListener progressListener,
			List<Boolean> selectedList, List<SmsConversation> conversations);

	@Override
	public ProgressableTask startBackup(Context context, ProgressListener listener) {
		return start(getSmsBackupTask(context), listener);
	}

	@Override
	public ProgressableTask startRestore(Context context, ProgressListener listener) {
		return start(getSmsRestoreTask(context), listener);
	}

	/**
	 * Hands the listener to the task; only a task not started yet (status 0) and not already
	 * launched here is run, on a new thread. A running one just gets the new listener.
	 */
	protected synchronized ProgressableTask start(final SmsTaskAdapter task, ProgressListener listener) {
		task.setProgressListener(listener);
		if (!runningTasks.contains(task) && task.getProgressStatus() == 0) {
			runningTasks.add(task);
			new Thread(new Runnable() {
				@Override
				public void run() {
					try {
						task.start();
					} finally {
						synchronized (SmsManager.this) {
							runningTasks.remove(task);
						}
					}
				}
			}).start();
		}
		return task;
	}
}
