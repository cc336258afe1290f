/*
 * Builds local backup and restore task objects for six data types and counts the matching items
 * held on the device. As with the cloud dispatcher, TaskDispatcher.dispatch calls dispatchTask,
 * treats a null result as an unsupported type, then registers and starts the task. Sync IDs are
 * not supported here and fail with an unchecked exception rather than a null result. Several
 * counts use the Context that the base constructor stored in mContext.
 */
package com.lenovo.leos.cloud.lcp.sync.impl.dispatcher;

import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.backup.AppSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.task.restore.AppSDcardRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppLoader;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.CalendarDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.sdcard.CalendarSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.sdcard.CalendarSDcardRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.dao.impl.CalllogDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.sdcard.task.CalllogSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.sdcard.task.CalllogSDcardRetoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.LocalTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task.ContactSDCardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.sdcard.task.ContactSDCardRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task.MmsSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.sdcard.task.MmsSDcardRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task.SmsSDcardBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.sdcard.task.SmsSDcardRestoreTask;

public class LocalDispatcher extends TaskDispatcher {

	@Override
	protected Task dispatchTask(TaskID taskId) {
		// Stays null when the ID matches no kind; the base class turns that into
		// UnSupportedTaskTypeException.
		LocalTask task = null;
		if (taskId instanceof TaskID.BackupTaskID) {
			task = dispatchBackup(taskId);
		}
		if (taskId instanceof TaskID.RestoreTaskID) {
			task = dispatchRestore(taskId);
		}
		if (taskId instanceof TaskID.SyncTaskID) {
			// For a sync ID this throws IllegalStateException out of TaskDispatcher.dispatch,
			// after the duplicate check but before anything is registered or started; callers that
			// catch only the declared checked exceptions will not catch it.
			task = dispatchSync(taskId);
		}
		return task;
	}

	private LocalTask dispatchBackup(TaskID taskId) {
		if (TaskID.BackupTaskID.CONTACT.equals(taskId)) {
			return new ContactSDCardBackupTask();
		} else if (TaskID.BackupTaskID.CALLLOG.equals(taskId)) {
			return new CalllogSDcardBackupTask();
		} else if (TaskID.BackupTaskID.APP.equals(taskId)) {
			return new AppSDcardBackupTask();
		} else if (TaskID.BackupTaskID.MMS.equals(taskId)) {
			return new MmsSDcardBackupTask();
		} else if (TaskID.BackupTaskID.SMS.equals(taskId)) {
			return new SmsSDcardBackupTask();
		} else if (TaskID.BackupTaskID.CALENDAR.equals(taskId)) {
			return new CalendarSDcardBackupTask();
		}
		// Backup IDs outside these six, for example BackupTaskID.DOC or PHOTO, yield null.
		return null;
	}

	private LocalTask dispatchRestore(TaskID taskId) {
		if (TaskID.RestoreTaskID.CONTACT.equals(taskId)) {
			return new ContactSDCardRestoreTask("");
		} else if (TaskID.RestoreTaskID.CALLLOG.equals(taskId)) {
			return new CalllogSDcardRetoreTask("");
		} else if (TaskID.RestoreTaskID.APP.equals(taskId)) {
			return new AppSDcardRestoreTask();
		} else if (TaskID.RestoreTaskID.MMS.equals(taskId)) {
			return new MmsSDcardRestoreTask();
		} else if (TaskID.RestoreTaskID.SMS.equals(taskId)) {
			return new SmsSDcardRestoreTask();
		} else if (TaskID.RestoreTaskID.CALENDAR.equals(taskId)) {
			return new CalendarSDcardRestoreTask();
		}
		// RestoreTaskID.DOC, PHOTO and the other unlisted IDs likewise yield null here, even
		// though the cloud dispatcher handles DOC and PHOTO.
		return null;
	}

	private LocalTask dispatchSync(TaskID taskId) {
		throw new IllegalStateException("not implement, TaskId:" + taskId);
	}

	@Override
	public int getCount(TaskID taskId)
			throws UnSupportedTaskTypeException {
		// Compared by value against backup constants, so any ID whose value equals a backup
		// constant's gets that type's local count.
		int taskVal = taskId.getValue();
		if (TaskID.BackupTaskID.CONTACT.getValue() == taskVal) {
			return BizFactory.newRawContactDao().queryLocalContactNumber();
		}
		if (TaskID.BackupTaskID.CALLLOG.getValue() == taskVal) {
			// mContext was taken from ContextUtil when the dispatcher was constructed.
			return (new CalllogDaoImpl()).queryLocalCalllogNumber(mContext);
		}
		if (TaskID.BackupTaskID.APP.getValue() == taskVal) {
			// The app count is the size of the full local list, so every entry is loaded just to
			// count them.
			return LocalAppLoader.getLocalAppList().size();
		}
		if (TaskID.BackupTaskID.MMS.getValue() == taskVal) {
			return (new MmsDaoImpl()).doQueryLocalMmsNumber(mContext);
		}
		if (TaskID.BackupTaskID.SMS.getValue() == taskVal) {
			return (new SmsDaoV2Impl()).getSmsSize(null, null);
		}
		if (TaskID.BackupTaskID.CALENDAR.getValue() == taskVal) {
			return (new CalendarDaoImpl()).getEventCount();
		} else {
			// The message carries the numeric value, not the constant's name.
			throw new UnSupportedTaskTypeException("UnSupportedTaskType, taskId:" + taskVal);
		}
	}
}
