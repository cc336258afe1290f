/*
 * Supplies the backup phases of a calendar task: account setup, a main-event phase, a sub-event
 * phase and a support phase that does no work. Each event phase drives its step object through
 * doCheckSum, doAction and handleResult, and each call runs only when the previous one returned
 * non-null. A null checksum ends the phase with result 0. A null action response gives 1 when the
 * task is cancelled and 0 otherwise. Only the main-event phase copies the add, delete and update
 * counts into the task, and a nested listener maps each step's progress onto one 0–100 range.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup.MainEventBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup.SubEventBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.listener.BaseSubTaskListener;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;

/**
 * 日程数据备份任务。
 */
public class CalendarBackupTask extends AbsCalendarTask {

	private Context context = ContextUtil.getContext();

	public CalendarBackupTask(TaskID taskID) {
		super(taskID);
	}

	
	/**
	 * Sets progress status 1002 and calls CalendarAccountManager.init(). A ClientDbException from
	 * it reaches the caller unchanged.
	 */
	@Override
	protected void startCalendarTask() throws ClientDbException {
		this.setProgressStatus(1002);
		CalendarAccountManager.init();
	}

	@Override
	protected void startMainEventTask() throws AuthenticationException,
			UserCancelException, IOException {
		this.setProgressStatus(1003);
		SubBackupTaskListener listener = new SubBackupTaskListener(this);
		// The step gets this task, the current user and a listener whose parent is also this task,
		// so step progress flows back through the listener to the task.
		MainEventBackupStep step = new MainEventBackupStep(this, currentUser, listener);
		try {
			EventChecksumResponse checkSum = step.doCheckSum();
			if (checkSum != null) {
				MainEventBackupResponse backUpResponse = step.doAction(checkSum);
				if(backUpResponse != null) {
					TaskResult handResult = step.handleResult(backUpResponse);
					// Only the main phase records these counters. The sub-event phase below takes
					// nothing from handleResult but the result.
					opAddCount = handResult.opAdd;
					opDeleteCount = handResult.opDelete;
					opUpdateCount = handResult.opUpdate;
					result = handResult.result;
				} else {
					// A checksum was obtained but doAction gave nothing, so the outcome depends
					// only on cancellation: 1 if cancelled, else 0.
					result = isCancelled() ? 1 : 0;
				}
			} else {
				// Without a checksum, doAction and handleResult are skipped entirely.
				result = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			// The stack trace is printed for every exception before rethrow decides whether to
			// throw it again.
			rethrow(e);
		}
	}

	@Override
	protected void startSubEventTask() throws AuthenticationException,
			UserCancelException, IOException{
		// Same three-call sequence as the main phase, using the sub-event step and a fresh
		// listener.
		this.setProgressStatus(1004);
		SubBackupTaskListener listener = new SubBackupTaskListener(this);
		SubEventBackupStep subStep = new SubEventBackupStep(this, currentUser, listener);
		try {
			EventChecksumResponse subCheckSum = subStep.doCheckSum();
			if (subCheckSum != null) {
				SubEventBackupResponse backUpSubResponse = subStep.doAction(subCheckSum);
				if(backUpSubResponse != null) {
					TaskResult handResult = subStep.handleResult(backUpSubResponse);
					result = handResult.result;
				} else {
					result = isCancelled() ? 1 : 0;
				}
			} else {
				result = 0;
			}
		} catch (Exception e) {
			e.printStackTrace();
			rethrow(e);
		}
	}

	/**
	 * Rethrows e under its own checked type when it is an AuthenticationException,
	 * UserCancelException or IOException. For any other type it returns normally, so the calling
	 * phase ends without an exception and keeps whatever result it had.
	 */
	private static void rethrow(Exception e) throws AuthenticationException,
			UserCancelException, IOException {
		if (e instanceof AuthenticationException) {
			throw (AuthenticationException) e;
		}
		if (e instanceof UserCancelException) {
			throw (UserCancelException) e;
		}
		if (e instanceof IOException) {
			throw (IOException) e;
		}
	}

	@Override
	protected Bundle startCalendarSupportTask() throws AuthenticationException,
			UserCancelException, IOException, BusinessException {
		// Only sets progress status 1001 and logs that a separate support backup is not offered.
		// The null return means no Bundle is produced.
		this.setProgressStatus(1001);
		LogUtil.d("暂不提供单独备份生日代办任务");
		return null;
	}

	@Override
	protected String getDefaultTrackType() {
		return "V1_CALENDAR_BACKUP_DEFAULT_FINISH";
	}

	class SubBackupTaskListener extends BaseSubTaskListener {

		public SubBackupTaskListener(StepProgressListener parentListener) {
			super(parentListener);
		}

		@Override
		public boolean onStepProgress(int curStepProcess, int totalStepProgress, Bundle params) {
			// When totalStepProgress is zero or negative, per stays 0. This avoids dividing by
			// zero and reports the start of the step's slice.
			float per = 0;
			if (totalStepProgress > 0) {
				per = (float)curStepProcess / totalStepProgress;
			}
			// Each step id owns a slice of overall progress: 0–10, 10–35, 35–50, 50–90 and 90–100.
			// For example, step 2004 at 3 of 4 gives per 0.75, and 40 × 0.75 = 30 plus 50 reports
			// 80. The int cast truncates, and an unlisted id reports nothing.
			switch (this.getCurrentStep()) {
			case 2001:
				notifyProgress((int)(10 * per)); 
				break;
			case 2002:
				notifyProgress((int)(25 * per) + 10); 
				break;
			case 2003:
				notifyProgress((int)(15 * per) + 35); 
				break;
			case 2004:
				notifyProgress((int)(40 * per) + 50);
				break;
			case 2005:
				notifyProgress((int)(10 * per) + 90);
				break;
			default:
				break;
			}
			return false;
		}
	}

}
