/*
 * Maps each task ID to a new cloud task object and reports how many items the cloud holds for a
 * data type. TaskDispatcher calls dispatchTask to build the task, then rejects a null result as
 * unsupported before it registers and starts the task. Backup, restore and sync IDs are routed by
 * their type to separate chains, and an ID not named in its chain yields null. Counts come from
 * per-module helpers, and only five data types have one.
 */
package com.lenovo.leos.cloud.lcp.sync.impl.dispatcher;

import com.lenovo.leos.cloud.lcp.sync.exception.UnSupportedTaskTypeException;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup.AppBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.restore.AppRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.CalendarFacade;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.task.CalllogRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.backup.ContactBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.restore.ContactRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.sync.ContactSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task.DocBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.doc.cloud.task.DocRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.backup.MmsBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task.restore.MmsRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.MmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cloud.task.ImageBatchDownloadTask;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cloud.task.ImageBatchUploadTask;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.task.ReplacementBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.replacement.task.ReplacementRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task.SettingBackupTask;
import com.lenovo.leos.cloud.lcp.sync.modules.settings.cloud.task.SettingRestoreTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task.SmsDistributedController;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.wifi.WifiConfSyncTask;

public class CloudDispatcher extends TaskDispatcher {

	@Override
	protected CloudTask dispatchTask(TaskID taskId) {
		// Null stays the result when the ID is none of the three kinds.
		CloudTask task = null;
		// These are separate ifs, so if an ID matched more than one kind, the last match would
		// win.
		if (taskId instanceof TaskID.BackupTaskID) {
			task = dispatchBackup(taskId);
		}

		if (taskId instanceof TaskID.RestoreTaskID) {
			task = dispatchRestore(taskId);
		}

		if (taskId instanceof TaskID.SyncTaskID) {
			task = dispatchSync(taskId);
		}

		return task;
	}

	private CloudTask dispatchBackup(TaskID taskId) {
		if (TaskID.BackupTaskID.CONTACT.equals(taskId)) {
			return new ContactBackupTask();
		} else if (TaskID.BackupTaskID.CALLLOG.equals(taskId)) {
			return new CalllogBackupTask();
		} else if (TaskID.BackupTaskID.SMS.equals(taskId)) {
			// The controller receives the ID itself; the same class is also built for SMS restore
			// below.
			return new SmsDistributedController(taskId);
		} else if (TaskID.BackupTaskID.MMS.equals(taskId)) {
			return new MmsBackupTask();
		} else if (TaskID.BackupTaskID.SETTING.equals(taskId)) {
			return new SettingBackupTask();
		} else if (TaskID.BackupTaskID.CALENDAR.equals(taskId)) {
			// Calendar tasks come from a facade rather than direct construction, and a fresh
			// facade is made on every call.
			CalendarFacade calendarFacade = new CalendarFacade();
			return calendarFacade.newBackupTask();
		} else if (TaskID.BackupTaskID.APP.equals(taskId)) {
			return new AppBackupTask();
		} else if (TaskID.BackupTaskID.DOC.equals(taskId)) {
			return new DocBackupTask();
		} else if (TaskID.BackupTaskID.PHOTO.equals(taskId)) {
			return new ImageBatchUploadTask();
		} else if (TaskID.BackupTaskID.REPLACEMENT.equals(taskId)) {
			return new ReplacementBackupTask();
		}
		// Any other backup ID falls through to null, which the caller reports as
		// UnSupportedTaskTypeException.
		return null;
	}

	private CloudTask dispatchRestore(TaskID taskId) {
		if (TaskID.RestoreTaskID.CONTACT.equals(taskId)) {
			return new ContactRestoreTask();
		} else if (TaskID.RestoreTaskID.CALLLOG.equals(taskId)) {
			return new CalllogRestoreTask();
		} else if (TaskID.RestoreTaskID.SMS.equals(taskId)) {
			return new SmsDistributedController(taskId);
		} else if (TaskID.RestoreTaskID.MMS.equals(taskId)) {
			return new MmsRestoreTask();
		} else if (TaskID.RestoreTaskID.SETTING.equals(taskId)) {
			return new SettingRestoreTask();
		} else if (TaskID.RestoreTaskID.CALENDAR.equals(taskId)) {
			CalendarFacade calendarFacade = new CalendarFacade();
			return calendarFacade.newRestoreTask();
		} else if (TaskID.RestoreTaskID.APP.equals(taskId)) {
			return new AppRestoreTask();
		} else if (TaskID.RestoreTaskID.PHOTO.equals(taskId)) {
			return new ImageBatchDownloadTask();
		} else if (TaskID.RestoreTaskID.DOC.equals(taskId)) {
			return new DocRestoreTask();
		} else if (TaskID.RestoreTaskID.REPLACEMENT.equals(taskId)) {
			return new ReplacementRestoreTask();
		}
		// Any restore ID not listed above yields null, and dispatch then reports it as
		// unsupported.
		return null;
	}

	private CloudTask dispatchSync(TaskID taskId) {
		CloudTask task;
		// The cast holds because dispatchTask calls this only after an instanceof SyncTaskID
		// check; the switch covers only CONTACT, CALENDAR and WIFICONF.
		switch ((TaskID.SyncTaskID) taskId) {
		case CONTACT:
			task = new ContactSyncTask();
			break;
		case CALENDAR:
			CalendarFacade calendarFacade = new CalendarFacade();
			task = calendarFacade.newSyncTask();
			break;
		case WIFICONF:
			task = new WifiConfSyncTask();
			break;
		default:
			// Other sync IDs yield null and become an unsupported-type error in the caller.
			task = null;
		}
		return task;
	}

	@Override
	public int getCount(TaskID taskId) throws UnSupportedTaskTypeException {
		// Matching is by numeric value against backup constants, so an ID of any kind whose value
		// equals, say, BackupTaskID.SMS's value is counted as SMS; the calendar branch uses equals
		// instead and matches only BackupTaskID.CALENDAR itself.
		int taskVal = taskId.getValue();
		if (taskVal == TaskID.BackupTaskID.CONTACT.getValue()) {
			return ContactUtil.doQueryCloudContactNumber();
		}
		if (taskVal == TaskID.BackupTaskID.SMS.getValue()) {
			return SmsUtil.doQuerySmsCloudCount();
		}
		if (taskVal == TaskID.BackupTaskID.MMS.getValue()) {
			return MmsUtil.doQueryMmsCloudCount();
		}
		if (taskVal == TaskID.BackupTaskID.CALLLOG.getValue()) {
			return CalllogUtils.doQueryCloudCalllogNumber();
		}else if (TaskID.BackupTaskID.CALENDAR.equals(taskId)) {
			return new CalendarFacade().doQueryCloudCount();
		}else {
			// no cloud count is available for the other task types
			throw new UnSupportedTaskTypeException();
		}
	}
}
