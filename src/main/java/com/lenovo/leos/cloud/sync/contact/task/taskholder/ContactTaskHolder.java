/*
 * Plugs contact backup and restore into the shared progressable task holder. Each start hook asks
 * the ContactManagerImpl singleton to launch the task with the holder's progressListener, then
 * tracks a start event under "contactMain". The cancel and finish hooks read taskStatus.taskType
 * to pick a backup or restore event name. After a run, recordOperateLog turns the result Bundle
 * into a TaskInfo and saves a UserLog to the operation log when one is built.
 */
package com.lenovo.leos.cloud.sync.contact.task.taskholder;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.common.task.ProgressListener;
import com.lenovo.leos.cloud.sync.common.task.ProgressableTask;
import com.lenovo.leos.cloud.sync.common.task.SimpleProgressableTaskHolder;
import com.lenovo.leos.cloud.sync.common.task.builder.ContactTaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.userlog.UserLog;
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactManagerImpl;

/**
 * Task holder for the contact module. It starts network backup and restore through
 * ContactManagerImpl and tracks start, cancel and finish events under "contactMain".
 */
public class ContactTaskHolder extends SimpleProgressableTaskHolder {
	@Override
	protected String getTaskModule() {
		return "contact";
	}

	@Override
	public int getTaskModuleId(){
		return 0;
	}
	
	@Override
	protected ProgressableTask onStartBackupTask(Context context,
			Object... params) {
		// The task is launched before the start event is tracked, and the returned task is handed
		// back to the base holder.
		ProgressableTask task = ContactManagerImpl.getInstance().startBackup(context, progressListener);
		ReaperUtil.trackUserAction("contactBackupStart", "contactMain");
		return task;
	}

	@Override
	protected ProgressableTask onStartRestoreTask(Context context,
			Object... params) {
		ProgressableTask task = ContactManagerImpl.getInstance().startRestore(context, progressListener);
		ReaperUtil.trackUserAction("contactRestoreStart", "contactMain");
		return task;
	}

	@Override
	protected ProgressListener getActivtiyListener(Object... args) {
		// The caller must pass the listener as the first argument: an empty args array throws
		// ArrayIndexOutOfBoundsException and a value of another type throws ClassCastException.
		return (ProgressListener)args[0];
	}

	@Override
	protected void trackTaskCancelAction() {
		// task type 1 is a backup, anything else a restore
		if (taskStatus.taskType == 1){
			ReaperUtil.trackUserAction("contactBackupCancel", "contactMain");
		}else{
			ReaperUtil.trackUserAction("contactRestoreCancel", "contactMain");
		}
	}

	@Override
	protected void reloadModuleData() {
		
	}

	@Override
	protected void trackTaskFinishAction() {
		// The same rule as the cancel hook applies: type 1 is a backup and any other value a
		// restore.
		if (taskStatus.taskType == 1){
			ReaperUtil.trackUserAction("contactBackupFinish", "contactMain");
		}else{
			ReaperUtil.trackUserAction("contactRestoreFinish", "contactMain");
		}
	}

	@Override
	protected TaskInfo recordOperateLog(Bundle data) {
		// The TaskInfo combines the result Bundle with the status's module id and task type, and
		// it is returned whether or not a log entry is written.
		TaskInfo taskInfo = TaskInfoBuilder.build(data, taskStatus.moduleId, taskStatus.taskType);
		TaskMessageBuilder onkeyResultMsgBuilder = new ContactTaskMessageBuilder(context, taskStatus.taskType);
		UserLog userLog = onkeyResultMsgBuilder.buildUserLog(taskInfo,data);
		// A null UserLog means nothing is written to the operation log.
		if (userLog != null) {
			OperateLogTools.save(context, userLog);
		}
		return taskInfo;
	}
}
