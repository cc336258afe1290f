/*
 * Supplies the restore phases of a calendar task: account setup, a main-event phase, a sub-event
 * phase and a support phase that only logs. Each event phase calls its step's doCheckSum, then
 * doAction with that checksum, then handleResult with the response, stopping early on a null
 * return. A null checksum ends the phase with result 0, and a null action response gives 1 if
 * cancelled, else 0. The main phase alone copies add, delete and update counts into the task. A
 * nested listener converts per-step progress into a 0–100 overall value.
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
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.listener.BaseSubTaskListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore.MainEventRestoreStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore.SubEventRestoreStep;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;

/**
 * 日程数据恢复任务。 
 */
public class CalendarRestoreTask extends AbsCalendarTask {

	private Context context = ContextUtil.getContext();

	public CalendarRestoreTask(TaskID taskID) {
		super(taskID);
	}

	@Override
	protected void startCalendarTask() throws ClientDbException {
		// Sets progress status 1002 before CalendarAccountManager.init(). A ClientDbException from
		// init propagates unchanged.
		this.setProgressStatus(1002);
		CalendarAccountManager.init();
	}

	@Override
	protected void startMainEventTask() throws AuthenticationException,
			UserCancelException, IOException {
		this.setProgressStatus(1003);
		SubRestoreTaskListener listener = new SubRestoreTaskListener(this);
		// The listener and the step both report to this task as parent.
		MainEventRestoreStep step = new MainEventRestoreStep(this, currentUser, listener);
		try {
			EventChecksumResponse checkSum = step.doCheckSum();
			if (checkSum != null) {
				MainEventRestoreResponse restoreResponse = step.doAction(checkSum);
				if(restoreResponse != null) {
					TaskResult handResult = step.handleResult(restoreResponse);
					// Counters are set only here. The sub-event phase takes nothing from its
					// TaskResult but the result.
					opAddCount = handResult.opAdd;
					opDeleteCount = handResult.opDelete;
					opUpdateCount = handResult.opUpdate;
					result = handResult.result;
				} else {
					// doAction returned nothing after a valid checksum, so the result is 1 when
					// cancelled and 0 otherwise.
					result = isCancelled() ? 1 : 0;
				}
			} else {
				// A null checksum skips doAction and handleResult.
				result = 0;
			}
		} catch (Exception e) {
			// Authentication, cancel and I/O exceptions are rethrown before anything is printed.
			// Only other exception types reach printStackTrace, after which the method returns
			// normally with result unchanged.
			if (e instanceof AuthenticationException) throw (AuthenticationException) e;
			if (e instanceof UserCancelException) throw (UserCancelException) e;
			if (e instanceof IOException) throw (IOException) e;
			e.printStackTrace();
		}
	}

	
	@Override
	protected void startSubEventTask() throws AuthenticationException,
			UserCancelException, IOException {
		// Mirrors the main phase with the sub-event restore step, updating only result.
		setProgressStatus(1004);
		SubRestoreTaskListener listener = new SubRestoreTaskListener(this);
		SubEventRestoreStep subStep = new SubEventRestoreStep(this, currentUser, listener);
		try {
			EventChecksumResponse checkSum = subStep.doCheckSum();
			if (checkSum != null) {
				SubEventRestoreResponse restoreSubResponse = subStep.doAction(checkSum);
				if(restoreSubResponse != null) {
					TaskResult handResult = subStep.handleResult(restoreSubResponse);
					result = handResult.result;
				} else {
					result = isCancelled() ? 1 : 0;
				}
			} else {
				result = 0;
			}
		} catch (Exception e) {
			// Same rethrow order as the main phase: the three declared types propagate, and
			// anything else is printed and not thrown.
			if (e instanceof AuthenticationException) throw (AuthenticationException) e;
			if (e instanceof UserCancelException) throw (UserCancelException) e;
			if (e instanceof IOException) throw (IOException) e;
			e.printStackTrace();
		}
	}

	@Override
	protected Bundle startCalendarSupportTask() throws AuthenticationException,
			UserCancelException, IOException, BusinessException {
		// Only sets progress status 1001 and logs that a separate support restore is not offered.
		// Returning null means no Bundle is produced.
		this.setProgressStatus(1001);
		LogUtil.d("暂不提供单独恢复生日代办任务");
		return null;
	}
	
	@Override
	protected String getDefaultTrackType() {
		return "V1_CALENDAR_RESTORE_DEFAULT_FINISH";
	}

	class SubRestoreTaskListener extends BaseSubTaskListener {

		public SubRestoreTaskListener(StepProgressListener parentListener) {
			super(parentListener);
		}

		@Override
		public boolean onStepProgress(int curStepProcess, int totalStepProgress, Bundle params) {
			// With totalStepProgress zero or negative, per remains 0, so no division occurs and
			// the slice's start value is reported.
			float per = 0;
			if (totalStepProgress > 0) {
				per = (float)curStepProcess / totalStepProgress;
			}
			// Step ids map to slices 0–10, 10–35, 35–50, 50–90 and 90–100. For example, step 2007
			// at 1 of 2 gives per 0.5, and 40 × 0.5 = 20 plus 50 reports 70. Unlisted ids report
			// nothing, and the return is false in every case.
			switch (this.getCurrentStep()) {
			case 2001:
				notifyProgress((int)(10 * per)); 
				break;
			case 2002:
				notifyProgress((int)(25 * per) + 10); 
				break;
			case 2006:
				notifyProgress((int)(15 * per) + 35); 
				break;
			case 2007:
				notifyProgress((int)(40 * per) + 50);
				break;
			case 2008:
				notifyProgress((int)(10 * per) + 90);
				break;
			default:
				break;
			}
			return false;
		}
	}
}
