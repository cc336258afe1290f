/*
 * Hands out one shared manager whose backup and restore tasks work with SD card files. getInstance
 * stores the backup start time and the restore file name in static fields, then returns the
 * singleton. The two task getters build a new task from those values when hasNewTask allows, and
 * otherwise return the existing task. startBackup and startRestore are not supported and throw
 * UnsupportedOperationException.
 */
package com.lenovo.leos.cloud.sync.sms.manager.impl;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.manager.SmsManager;
import com.lenovo.leos.cloud.sync.sms.task.SmsSDcardBackupTask;
import com.lenovo.leos.cloud.sync.sms.task.SmsSDcardRestoreTask;
import com.lenovo.leos.cloud.sync.sms.task.SmsTaskAdapter;

import java.util.List;

/**
 * Sms manager to handle sms backup & restore both from and to SDCard
 */
public class SDCardSmsManagerImpl extends SmsManager{
	private static final SmsManager smsManager = new SDCardSmsManagerImpl();
	private SDCardSmsManagerImpl() {
	}

	// backup startTime ms
	private static long curTime;
	// restore file name
	private static String fileName = null;

	/**
	 * Call this before requesting tasks. All callers share these values, so a later call changes
	 * what the next new task receives but does not affect tasks already created.
	 */
	public static SmsManager getInstance(long time, String file) {
		curTime = time;
		fileName = file;
		return smsManager;
	}

	@Override
	public synchronized SmsTaskAdapter getSmsBackupTask(Context context) {
		if (hasNewTask(backupTask)) {
			backupTask = new SmsSDcardBackupTask(context, curTime);
		}
		return backupTask;
	}

	@Override
	public synchronized SmsTaskAdapter getSmsRestoreTask(Context context) {
		if (hasNewTask(restoreTask)) {
			restoreTask = new SmsSDcardRestoreTask(context,fileName);
		}
		return restoreTask;
	}

	@Override
	public ProgressableTask startBackup(Context context,
			ProgressListener progressListener,
			List<Boolean> selectedList,
			List<SmsConversation> conversations) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ProgressableTask startRestore(Context context,
			ProgressListener progressListener,
			List<Boolean> selectedList,
			List<SmsConversation> conversations) {
		throw new UnsupportedOperationException();
	}

}
