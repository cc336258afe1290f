/*
 * Runs a calendar sync in three passes, in a fixed order: calendars, then main events, then sub
 * events. Each pass builds a checksum request from local data, posts it to the checksum endpoint,
 * reads back gzip text, and hands the parsed response to a subclass sync action. A pass runs only
 * while result is still 0, and each pass sets result to 0 or -2 from its TaskResult. Thrown
 * exceptions become result codes, and the finish step always runs afterwards. Subclasses supply
 * the sync actions, progress reporting and finish hook, while the stored pass results feed the
 * finish counts.
 */
package com.lenovo.leos.cloud.sync.calendar.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calendar.dao.privatedata.PrivateDBHelper;
import com.lenovo.leos.cloud.sync.calendar.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.sync.calendar.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.sync.calendar.task.cache.TaskCache;
import com.lenovo.leos.cloud.sync.calendar.task.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.sync.calendar.task.helper.impl.CalendarChecksumBuilder;
import com.lenovo.leos.cloud.sync.calendar.task.helper.impl.MainEventChecksumBuilder;
import com.lenovo.leos.cloud.sync.calendar.task.helper.impl.SubEventChecksumBuilder;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskResult;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;

public abstract class CalendarTaskAdapter extends TaskAdapter {

	protected static final String TAG = "CalendarTask";

	public static final String CALENDAR_RESULT_ADD_COUNT = "calendarAddCount";
	public static final String CALENDAR_RESULT_DELETE_COUNT = "calendarDeleteCount";
	public static final String CALENDAR_RESULT_UPDATE_COUNT = "calendarUpdateCount";
	public static final int BACKUP_TYPE_NO_OPERATE = 0;// 没有执行任务
	public static final int BACKUP_TYPE_NO_CHECKSUM = 1;// 不用对比
	public static final int BACKUP_TYPE_CHECKSUM = 2;// 需要对比

	/**
	 * Progress status codes come in groups of five per pass (checksum prepare, checksum network,
	 * sync prepare, sync network, sync after); this class itself sets only the two checksum codes
	 * of each pass.
	 */
	public static final int ONGOING_C_CHECKSUM_PRE = 1001;// 课程表校验任务准备
	public static final int ONGOING_C_CHECKSUM_NET = 1002;// 课程表校验任务net
	public static final int ONGOING_C_BACKUP_PRE = 1003;// 课程表同步任务prepare
	public static final int ONGOING_C_BACKUP_NET = 1004;// 课程表同步任务net
	public static final int ONGOING_C_BACKUP_AFT = 1005;// 课程表同步任务after

	public static final int ONGOING_ME_CHECKSUM_PRE = 1006;// 主事件校验
	public static final int ONGOING_ME_CHECKSUM_NET = 1007;
	public static final int ONGOING_ME_BACKUP_PRE = 1008;// 主事件同步
	public static final int ONGOING_ME_BACKUP_NET = 1009;
	public static final int ONGOING_ME_BACKUP_AFT = 1010;

	public static final int ONGOING_SE_CHECKSUM_PRE = 1011;// 参与人校验
	public static final int ONGOING_SE_CHECKSUM_NET = 1012;
	public static final int ONGOING_SE_BACKUP_PRE = 1013;// 参与人同步
	public static final int ONGOING_SE_BACKUP_NET = 1014;
	public static final int ONGOING_SE_BACKUP_AFT = 1015;

	/**
	 * Filled in taskInitAction before any pass runs.
	 */
	protected String currentUser;
	/**
	 * Zero means the virtual progress sequence has not yet completed; startVirtualTask sets it to
	 * VIRTUAL_TASK_MAX_PROGRESS once all its steps ran without cancellation.
	 */
	protected int virtualTaskProgressNumber = 0;
	protected static final int VIRTUAL_TASK_MAX_PROGRESS = 5;
	/**
	 * These per-pass results stay null when a pass sent no checksum request or never ran, which
	 * blocks the finish counts in addOtherFinishParam.
	 */
	private TaskResult calendarResult;
	private TaskResult mainEventResult;
	private TaskResult subEventResult;
	protected int backupType;

	public int getBackupType() {
		return backupType;
	}

	public void setBackupType(int backupType) {
		this.backupType = backupType;
	}

	public CalendarTaskAdapter(Context context) {
		super(context);
	}

	@Override
	public int start() {
		long startTime = System.currentTimeMillis();
		try {
			this.taskInitAction();

			this.startCalendarTask();

			if (this.result == 0) {
				this.startMainEventTask();
			}

			if (this.result == 0) {
				this.startSubEventTask();
			}

		} catch (STAuthorizationException ste) {
			ReaperUtil.traceThrowableLog(ste);
			this.result = 4;
		} catch (UserCancelException e) {
			this.result = 1;
		} catch (UnknownHostException unhe) {
			ReaperUtil.traceThrowableLog(unhe);
			this.result = 6;
		} catch (IOException ioe) {
			ReaperUtil.traceThrowableLog(ioe);
			// An I/O failure during cancellation counts as a cancel (1), otherwise as a network
			// error (-3).
			this.result = isCancelled() ? 1 : -3;
		} catch (Exception e) {
			e.printStackTrace();
			ReaperUtil.traceThrowableLog(e);
			if (isCancelled()) {
				this.result = 1;
			} else {
				this.result = 2;
			}
		} finally {
			this.taskFinishAction();
			// The elapsed time is logged in whole seconds by integer division, so 2999 ms logs as
			// 2.
			long endTime = System.currentTimeMillis();
			this.notifyFinish();
			Log.d(TAG, "time cost:" + (endTime - startTime) / 1000);
		}
		return 0;
	}

	private void startCalendarTask() throws Exception {
		// A null response means no calendar checksums existed locally, so nothing was posted and
		// the pass counts as a success.
		EventChecksumResponse response = calendarChecksumAction();

		if (response != null) {
			calendarResult = calendarSyncAction(response);
			this.result = (calendarResult.result == 0) ? 0 : -2;
		} else {
			this.result = 0;
		}
	}

	private void startMainEventTask() throws Exception {
		EventChecksumResponse response = mainEventChecksumAction();

		if (response != null) {
			mainEventResult = mainEventSyncAction(response);
			this.result = (mainEventResult.result == 0) ? 0 : -2;
		} else {
			this.result = 0;
		}
	}

	private void startSubEventTask() throws Exception {
		EventChecksumResponse response = subEventChecksumAction();

		if (response != null) {
			subEventResult = subEventSyncAction(response);
		}

		// This tests the field rather than the local response, so a sub-event result kept on this
		// object decides the outcome even when no request was sent.
		if (subEventResult != null) {
			this.result = (subEventResult.result == 0) ? 0 : -2;
		} else {
			this.result = 0;
		}
	}

	protected abstract int getSyncType();

	private void taskInitAction() throws Exception, IOException {
		this.setProgressStatus(STATUS_START);
		this.currentUser = Utility.getUserName(context);

		this.setProgressStatus(STATUS_ONGOING);
	}

	private EventChecksumResponse calendarChecksumAction() throws Exception {

		this.setProgressStatus(ONGOING_C_CHECKSUM_PRE);
		ChecksumBuilder checksumBuilder = new CalendarChecksumBuilder(context);
		EventChecksumRequest request = checksumBuilder.buildChecksumRequest(new StepProgressListener() {
			@Override
			public void onStepProgress(int current, int total, Bundle param) {
				// Maps a zero-based step to a fraction of the phase: step 0 of 4 gives 0.25, and
				// the last step (3) gives 1.0.
				notifySubProgress((current + 1.0F) / total);
			}
		});
		EventChecksumResponse response = null;

		this.setProgressStatus(ONGOING_C_CHECKSUM_NET);
		// The network call is skipped when there are no calendar checksums; unlike the event
		// passes, a restore gets no exception here.
		if (request.getCalendarChecksumSize() > 0) {

			InputStream inStream;
			String urlPath = "v1/checksum.action?gzip=true";
			HttpURIMaker uriMaker = Utility.getCalendarURIMaker(this.context, urlPath);

			inStream = postRequest(uriMaker, request);

			String responseContent = readTextFromGzipStream(inStream);
			response = new EventChecksumResponse(responseContent);
		}

		return response;
	}

	private EventChecksumResponse mainEventChecksumAction() throws Exception {

		this.setProgressStatus(ONGOING_ME_CHECKSUM_PRE);
		EventChecksumRequest request;
		// The builder receives this adapter, so it can read state such as backupType or
		// currentUser while building the request.
		ChecksumBuilder mainEventChecksumBuilder = new MainEventChecksumBuilder(context, this);

		request = mainEventChecksumBuilder.buildChecksumRequest(new StepProgressListener() {
			@Override
			public void onStepProgress(int current, int total, Bundle param) {
				notifySubProgress((current + 1.0F) / total);
			}
		});

		this.setProgressStatus(ONGOING_ME_CHECKSUM_NET);
		EventChecksumResponse response = null;
		// Gated on the main-event checksum count; a restore asks even with none, to learn what the
		// server keeps.
		if (request.getMainEventChecksumSize() > 0 || this instanceof CalendarRestoreTask) {
			InputStream inStream = null;

			String urlPath = "v1/checksum.action?gzip=true";
			HttpURIMaker uriMaker = Utility.getCalendarURIMaker(this.context, urlPath);

			inStream = postRequest(uriMaker, request);

			String responseContent = readTextFromGzipStream(inStream);
			response = new EventChecksumResponse(responseContent);
		}

		return response;
	}

	private EventChecksumResponse subEventChecksumAction() throws Exception {

		this.setProgressStatus(ONGOING_SE_CHECKSUM_PRE);
		EventChecksumRequest request;
		ChecksumBuilder subEventChecksumBuilder = new SubEventChecksumBuilder(context, this);
		request = subEventChecksumBuilder.buildChecksumRequest(new StepProgressListener() {
			@Override
			public void onStepProgress(int current, int total, Bundle param) {
				notifySubProgress((current + 1.0F) / total);
			}
		});

		this.setProgressStatus(ONGOING_SE_CHECKSUM_NET);
		EventChecksumResponse response = null;
		// Same gate as the main-event pass: a restore queries the server even with no local
		// sub-event checksums.
		if (request.getSubEventChecksumSize() > 0 || this instanceof CalendarRestoreTask) {
			InputStream inStream = null;

			String urlPath = "v1/checksum.action?gzip=true";
			HttpURIMaker uriMaker = Utility.getCalendarURIMaker(this.context, urlPath);

			inStream = postRequest(uriMaker, request);

			String responseContent = readTextFromGzipStream(inStream);
			response = new EventChecksumResponse(responseContent);
		}
		return response;
	}

	protected abstract TaskResult calendarSyncAction(EventChecksumResponse response) throws Exception;

	protected abstract TaskResult mainEventSyncAction(EventChecksumResponse response) throws Exception;

	protected abstract TaskResult subEventSyncAction(EventChecksumResponse response) throws Exception;

	private void taskFinishAction() {

		// The private database is persisted only on full success; the cache is cleared in every
		// case before the subclass hook runs.
		if (this.result == 0) {
			PrivateDBHelper.persist(this.context);
		}
		TaskCache.clear();

		onTaskFinishAction();
	}

	protected abstract void notifySubProgress(float subProgress);

	protected abstract void onTaskFinishAction();

	protected abstract String getActionDescription();

	protected boolean isResultOK(TaskResult taskResult) {
		return taskResult != null && taskResult.result == 0;
	}

	@Override
	protected void addOtherFinishParam(Bundle params) {

		// Counts are published only when all three passes produced a successful result. Event
		// counts merge main and sub events, so 3 main adds plus 2 sub adds give countOfAdd 5,
		// while calendar counts go under their own keys.
		if (isResultOK(calendarResult) && isResultOK(mainEventResult) && isResultOK(subEventResult)) {

			int opAdd = mainEventResult.opAdd + subEventResult.opAdd;
			int opUpdate = mainEventResult.opUpdate + subEventResult.opUpdate;
			int opDelete = mainEventResult.opDelete + subEventResult.opDelete;

			params.putInt("countOfAdd", opAdd);
			params.putInt("countOfUpdate", opUpdate);
			params.putInt("countOfDel", opDelete);
			params.putInt(CALENDAR_RESULT_ADD_COUNT, calendarResult.opAdd);
			params.putInt(CALENDAR_RESULT_UPDATE_COUNT, calendarResult.opUpdate);
			params.putInt(CALENDAR_RESULT_DELETE_COUNT, calendarResult.opDelete);
		}
	}

	/**
	 * Synchronized and guarded by virtualTaskProgressNumber, so the sequence runs at most once
	 * until it completes. Each step posts the same progress value with a new message, waits a
	 * second, and stops early if cancelled, which leaves the counter at 0.
	 */
	protected synchronized void startVirtualTask(int totalCount, int gap) {
		if (virtualTaskProgressNumber == 0) {
			notifyProgress(progressFactor[0] + 1, context.getString(R.string.progress_contact_restore_encrpty));

			Utility.sleepForSeconds(1);
			if (!cancelled) {
				notifyProgress(progressFactor[0] + 1, context.getString(R.string.progress_contact_restore_gzip));

				Utility.sleepForSeconds(1);
				if (!cancelled) {
					notifyProgress(progressFactor[0] + 1);

					Utility.sleepForSeconds(1);
					if (!cancelled) {
						notifyProgress(progressFactor[0] + 1, getActionDescription());
						virtualTaskProgressNumber = VIRTUAL_TASK_MAX_PROGRESS;
					}
				}
			}
		}
	}

	/**
	 * Reports the current phase as complete before switching status, so the sub-progress of the
	 * old phase ends at 1.0.
	 */
	protected void setProgressStatus(int progressStatus) {
		this.notifySubProgress(1.0f);

		this.progressStatus = progressStatus;

		// When the new status equals 10000, that phase is also reported complete at once.
		if (progressStatus == 10000) {
			this.notifySubProgress(1.0f);
		}
	}

	@Override
	public String getStatusDiscription(int status){
		// Gives no description for any status.
		return null;
	}
}
