package com.lenovo.leos.cloud.sync.sms.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.manager.SmsManager;
import com.lenovo.leos.cloud.sync.sms.task.SmsBackupTask;
import com.lenovo.leos.cloud.sync.sms.task.SmsRestoreTask;
import com.lenovo.leos.cloud.sync.sms.task.SmsTaskAdapter;

import java.util.List;

/**
 * SMS manager for backup to and restore from the cloud: all messages, or the chosen conversations.
 */
public class NetSmsManagerImpl extends SmsManager {

	private static final SmsManager smsManager = new NetSmsManagerImpl();

	private NetSmsManagerImpl() {
	}

	public static SmsManager getInstance() {
		return smsManager;
	}

	@Override
	public synchronized SmsTaskAdapter getSmsBackupTask(Context context) {
		if (hasNewTask(backupTask)) {
			backupTask = new SmsBackupTask(context);
		}
		return backupTask;
	}

	@Override
	public synchronized SmsTaskAdapter getSmsRestoreTask(Context context) {
		if (hasNewTask(restoreTask)) {
			restoreTask = new SmsRestoreTask(context);
		}
		return restoreTask;
	}

	@Override
	public ProgressableTask startBackup(Context context, ProgressListener progressListener,
			List<Boolean> selectedList, List<SmsConversation> conversations) {
		SmsTaskAdapter task;
		synchronized (this) {
			if (hasNewTask(backupTask)) {
				backupTask = new SmsBackupTask(context, selectedList, conversations);
			}
			task = backupTask;
		}
		return start(task, progressListener);
	}

	@Override
	public ProgressableTask startRestore(Context context, ProgressListener progressListener,
			List<Boolean> selectedList, List<SmsConversation> conversations) {
		SmsTaskAdapter task;
		synchronized (this) {
			if (hasNewTask(restoreTask)) {
				restoreTask = new SmsRestoreTask(context, selectedList, conversations);
			}
			task = restoreTask;
		}
		return start(task, progressListener);
	}
}
