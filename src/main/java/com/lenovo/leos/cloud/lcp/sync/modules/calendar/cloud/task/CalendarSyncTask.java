/*
 * Runs a two-way calendar sync in which a single checksum request covering main and sub events is
 * posted once and kept in checksumResponse. Each event phase then runs a backup step followed by a
 * restore step against that same checksum. startMainEventTask fetches the checksum, so it has to
 * run before startSubEventTask, which reads the field. Restore runs only when backup left result
 * 0, and its outcome then replaces the result. The support phase starts a CalendarSupportSyncTask
 * and returns its params, and a nested listener shared by both steps of a phase maps eight step
 * ids onto a 0–100 progress range.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.task.CalendarSupportSyncTask;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup.MainEventBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup.SubEventBackupStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.listener.BaseSubTaskListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore.MainEventRestoreStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore.SubEventRestoreStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.utils.CalendarUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult;

import java.io.IOException;

/**
 * 日程数据备份与恢复任务。 
 */
public class CalendarSyncTask extends AbsCalendarTask {

	/** 日程的checksum数据，只取一次 */
	private EventChecksumResponse checksumResponse;

	public CalendarSyncTask(TaskID taskID) {
		super(taskID);
	}


	@Override
	protected Bundle startCalendarSupportTask() throws AuthenticationException,
			UserCancelException, IOException, BusinessException {
		this.setProgressStatus(1001);
		// Starts a CalendarSupportSyncTask built from this task and problemResolver. The Bundle
		// returned is whatever its getParams() gives after start() completes.
		CalendarSupportSyncTask csst = new CalendarSupportSyncTask(this,  problemResolver);
        csst.start();
        return csst.getParams();
	}
	
	@Override
	protected void startCalendarTask() throws ClientDbException {
		this.setProgressStatus(1002);
		CalendarAccountManager.init();
	}

	/**
	 * 单独获取主子事件的checksum
	 */
	private EventChecksumResponse getMainSubEventCheckSum() throws BusinessException, IOException{
		// Any failure in building, posting or parsing, including I/O errors, is logged and
		// rethrown wrapped in BusinessException, so callers get only that type from this method.
		try {
			ChecksumBuilder mainChecksumBuilder = new MainEventChecksumBuilder(this);
			ChecksumBuilder subChecksumBuilder = new SubEventChecksumBuilder(this);
			SubSyncTaskListener listener = new SubSyncTaskListener(this);
			// One request object is filled by both builders in turn, and each builder returns the
			// request handed to the next.
			EventChecksumRequest checksumRequest = new EventChecksumRequest();
			// 先添加主事件的checksum，再添加子事件的checksum
			checksumRequest = mainChecksumBuilder.buildChecksumRequest(listener, checksumRequest);
			checksumRequest = subChecksumBuilder.buildChecksumRequest(listener, checksumRequest);
			LogUtil.d("LcpCalendarTask","日程checksum请求");
			// Posts the serialized request to the v3/checksum.action address with the third
			// argument set to true, then parses the returned text into the response.
			String json = postForText(CalendarUtil.buildURIRoller("v3/checksum.action"), checksumRequest.toBytes(), true);
			EventChecksumResponse response = new EventChecksumResponse(json);
			return response;
		} catch (Exception e) {
			LogUtil.e("LcpCalendarTask","日程checksum出错:",e);
			throw new BusinessException(e);
		}
	}

	@Override
	protected void startMainEventTask() throws IOException, BusinessException {
		this.setProgressStatus(1003);
		// One listener instance is shared by the backup and restore steps, so both report through
		// the same progress mapping.
		SubSyncTaskListener listener = new SubSyncTaskListener(this);
		MainEventBackupStep backUpStep = new MainEventBackupStep(this, currentUser, listener);
		MainEventRestoreStep restoreStep = new MainEventRestoreStep(this, currentUser, listener);

		//无论是备份或者恢复，都是上传或者下载checksum
		checksumResponse = getMainSubEventCheckSum();
		//把本地事件的个数保存起来，如果需要恢复，需要相减来判断删除成功个数
		int beforeRestore = PrivateDBHelper.getEventData(currentUser).size();

		//先备份主事件
		MainEventBackupResponse backUpResponse = backUpStep.doAction(checksumResponse);
		// Exceptions from doAction and handleResult are not caught in this method and propagate to
		// the caller.
		TaskResult backUpResult = null;
		if(backUpResponse != null) {
			backUpResult = backUpStep.handleResult(backUpResponse);
			// Backup counts are kept only when its result is 0. Otherwise the counters keep their
			// earlier values.
			if (backUpResult.result == 0) {
				opAddCount = backUpResult.opAdd;
				opUpdateCount = backUpResult.opUpdate;
				opDeleteCount = backUpResult.opDelete;
			}
		} else {
			// A null backup response becomes a fresh TaskResult so the restore check below always
			// has a result to read: 1 if cancelled, else 0.
			backUpResult = new TaskResult();
			backUpResult.result = isCancelled() ? 1 : 0;
		}

		//之后恢复主事件
		if(backUpResult.result == 0) {
			// Restore reuses the checksum fetched before backup instead of requesting a new one.
			MainEventRestoreResponse restoreResponse = restoreStep.doAction(checksumResponse);
			if(restoreResponse != null) {
				TaskResult restoreResult = restoreStep.handleResult(restoreResponse);
				// The restore result overwrites the backup result, so the phase reports the
				// outcome of the last step run.
				backUpResult.result = restoreResult.result;
				if (restoreResult.result == 0) {
					// Restore counts are added on top of backup counts. For example, 3 adds from
					// backup plus 2 from restore gives opAddCount 5.
					opAddCount += restoreResult.opAdd;
					opUpdateCount += restoreResult.opUpdate;
					opDeleteCount += restoreResult.opDelete;
				}
			} else {
				backUpResult.result = isCancelled() ? 1 : 0;
				// Deletions are estimated from the change in the local event count. For example,
				// 120 events before and 115 after adds 5. A rise in the count adds nothing, so the
				// added value is never negative.
				int afterRestore = PrivateDBHelper.getEventData(currentUser).size();
				opDeleteCount += Math.max(0, beforeRestore - afterRestore);
			}
		}
		result = backUpResult.result;
	}

	@Override
	protected void startSubEventTask() throws IOException, BusinessException {
		this.setProgressStatus(1004);
		// Depends on checksumResponse from startMainEventTask. If that phase has not run, the
		// field is null and the check below throws NullPointerException.
		SubSyncTaskListener listener = new SubSyncTaskListener(this);
		SubEventBackupStep subEventBackUpStep = new SubEventBackupStep(this, currentUser, listener);
		SubEventRestoreStep subEventRestoreStep = new SubEventRestoreStep(this, currentUser, listener);
		// Sub-event backup and restore run only when the checksum reports changed items under the
		// key "partevent". Otherwise the phase ends with result 0.
		if(checksumResponse.isCheckSumHaveChangedItems("partevent")) {
			SubEventBackupResponse backUpSubResponse = subEventBackUpStep.doAction(checksumResponse);
			TaskResult subEventBackUpResult = null;
			if(backUpSubResponse != null) {
				subEventBackUpResult = subEventBackUpStep.handleResult(backUpSubResponse);
			} else {
				subEventBackUpResult = new TaskResult();
				subEventBackUpResult.result = isCancelled() ? 1 : 0;
			}

			// Restore follows only a backup result of 0. No add, update or delete counts are taken
			// from either sub-event step.
			if (subEventBackUpResult.result == 0) {
				SubEventRestoreResponse restoreSubResponse = subEventRestoreStep.doAction(checksumResponse);
				if(restoreSubResponse != null) {
					// The restore result replaces the backup result, as in the main phase.
					subEventBackUpResult.result = subEventRestoreStep.handleResult(restoreSubResponse).result;
				} else {
					subEventBackUpResult.result = isCancelled() ? 1 : 0;
				}
			}
			result = subEventBackUpResult.result;
		} else {
			result = 0;
			LogUtil.d("LcpCalendarTask", "子事件没有需要同步的数据");
		}
	}
	
	@Override
	protected String getDefaultTrackType() {
		return "V1_CALENDAR_SYNC_DEFAULT_FINISH";
	}

	class SubSyncTaskListener extends BaseSubTaskListener {

		public SubSyncTaskListener(StepProgressListener parentListener) {
			super(parentListener);
		}

		@Override
		public boolean onStepProgress(int curStepProcess, int totalStepProgress, Bundle params) {
			// If totalStepProgress is zero or negative, per stays 0, avoiding division and
			// reporting the slice's start.
			float per = 0;
			if (totalStepProgress > 0) {
				per = (float)curStepProcess / totalStepProgress;
			}
			// Eight ids split 0–100 into slices of 5, 25, 5, 25, 5, 5, 25 and 5. For example, step
			// 2007 at 1 of 2 gives 25 × 0.5 = 12.5, truncated to 12, plus 70 reports 82. Unlisted
			// ids report nothing.
			switch (this.getCurrentStep()) {
			case 2001:
				notifyProgress((int)(5 * per)); 
				break;
			case 2002:
				notifyProgress((int)(25 * per) + 5); 
				break;
			case 2003:
				notifyProgress((int)(5 * per) + 30); 
				break;
			case 2004:
				notifyProgress((int)(25 * per) + 35); 
				break;
			case 2005:
				notifyProgress((int)(5 * per) + 60); 
				break;
			case 2006:
				notifyProgress((int)(5 * per) + 65); 
				break;
			case 2007:
				notifyProgress((int)(25 * per) + 70); 
				break;
			case 2008:
				notifyProgress((int)(5 * per) + 95); 
				break;
			default:
				break;
			}
			return false;
		}
	}

}
