/*
 * Ties the SMS module to the shared task holder. It starts backup and restore tasks through the
 * net SMS manager, records start, cancel and finish events, and reloads SMS statistics. The
 * argument array holds the activity's progress listener at index 0, and for selective work a list
 * of check states at index 1 and the conversations at index 2.
 */
package com.lenovo.leos.cloud.sync.sms.task.taskholder;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.SimpleTaskHolder;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.manager.impl.NetSmsManagerImpl;

import java.util.List;

public class SmsTaskHolder extends SimpleTaskHolder {
	
	@Override
	public int getTaskModuleId() {
		return 1;
	}

	@Override
	protected String getTaskModule() {
		return "sms";
	}

	@Override
	protected ProgressableTask onStartBackupTask(Context context, Object... args) {
		ProgressableTask progressableTask;
		// With more than one argument, entry i of the check-state list says whether conversation i
		// is backed up; with only the listener, the overload without a selection is used.
		if (args.length > 1) {
			List<Boolean> seletions = (List<Boolean>) args[1];
			List<SmsConversation> list = (List<SmsConversation>) args[2];
			progressableTask = NetSmsManagerImpl.getInstance().startBackup(context, progressListener, seletions, list);
		} else {
			progressableTask = NetSmsManagerImpl.getInstance().startBackup(context, progressListener);
		}
		ReaperUtil.trackUserAction("smsBackupStart", "smsBackupSelect");
		return progressableTask;
	}

	@Override
	protected ProgressableTask onStartRestoreTask(Context context, Object... args) {
		// Restore always reads the check states and the conversations from indices 1 and 2; it has
		// no form without them.
		List<Boolean> seletions = (List<Boolean>) args[1];
		List<SmsConversation> list = (List<SmsConversation>) args[2];
		ProgressableTask progressableTask = NetSmsManagerImpl.getInstance().startRestore(context, progressListener,
				seletions, list);
		ReaperUtil.trackUserAction("smsRestoreStart", "smsRestoreSelect");
		return progressableTask;
	}

	/**
	 * Index 0 must hold a ProgressListener, otherwise the cast throws ClassCastException.
	 */
	@Override
	protected ProgressListener getActivtiyListener(Object... args) {
		return (ProgressListener)args[0];
	}

	@Override
	protected void trackTaskCancelAction() {
		// task type 1 is a backup task
		if (taskStatus.taskType == 1) {
			ReaperUtil.trackUserAction("smsBackupCancel", "smsBackupSelect");
		}else {
			ReaperUtil.trackUserAction("smsRestoreCancel", "smsRestoreSelect");
		}
	}

	@Override
	protected void trackTaskFinishAction() {
		// Picks the finish events the same way: type 1 means backup and any other value means
		// restore.
		if (taskStatus.taskType == 1) {
			ReaperUtil.trackUserAction("smsBackupFinish", "smsBackupSelect");
		}else {
			ReaperUtil.trackUserAction("smsRestoreFinish", "smsRestoreSelect");
		}
	}

	@Override
	protected void reloadModuleData() {
		// Uses the context field this holder inherits, not a parameter.
		StatisticsInfoDataSource.getInstance(context).reloadSmsData();
	}

}
