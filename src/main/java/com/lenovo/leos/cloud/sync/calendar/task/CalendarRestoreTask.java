/*
 * Drives the download half of calendar sync in the same three stages as the backup task,
 * calendars, main events and sub-events, each taking a checksum response. Each stage has a builder
 * derive a restore request and, when it holds entries, posts it to that stage's gzip revert
 * endpoint, parses the reply and lets the matching handler process it. In both branches the
 * result's opDelete is taken from the checksum response's delete size under the stage's key
 * (calendar, event or partevent), so it is filled even when no request is sent. Progress goes
 * through the same status-to-band mapping, with restore-specific band widths for main events.
 */
package com.lenovo.leos.cloud.sync.calendar.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calendar.protocol.CalendarRestoreResponse;
import com.lenovo.leos.cloud.sync.calendar.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.sync.calendar.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.sync.calendar.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.sync.calendar.protocol.SubEventRestoreResponse;
import com.lenovo.leos.cloud.sync.calendar.task.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.sync.calendar.task.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.sync.calendar.task.helper.impl.CalendarSyncRequestBuilder;
import com.lenovo.leos.cloud.sync.calendar.task.helper.impl.CalendarSyncResponseHandler;
import com.lenovo.leos.cloud.sync.calendar.task.helper.impl.MainEventSyncRequestBuilder;
import com.lenovo.leos.cloud.sync.calendar.task.helper.impl.MainEventSyncResponseHandler;
import com.lenovo.leos.cloud.sync.calendar.task.helper.impl.SubEventSyncRequestBuilder;
import com.lenovo.leos.cloud.sync.calendar.task.helper.impl.SubEventSyncResponseHandler;
import com.lenovo.leos.cloud.sync.common.task.StepProgressListener;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskResult;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.Utility;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONException;

public class CalendarRestoreTask extends CalendarTaskAdapter {
	public CalendarRestoreTask(Context context) {
		super(context);
	}

	@Override
	protected TaskResult calendarSyncAction(EventChecksumResponse checksumResp) throws Exception {
		// Status 1003 puts the builder's progress in the 5-7 band.
		setProgressStatus(1003);
		SyncRequestBuilder requestBuilder = new CalendarSyncRequestBuilder(
				context, this);
		CommonRestoreRequest restoreRequest = (CommonRestoreRequest) requestBuilder
				.buildRestoreRequest(checksumResp, new StepProgressListener() {
					@Override
					public void onStepProgress(int cur, int total, Bundle params) {
						// Adding 1 to the zero-based cur makes the final step report 1.0; e.g. cur
						// 2 of total 3 gives 1.0.
						notifySubProgress((cur + 1.0f) / total);
					}
				});
		TaskResult tr;
		// When the request is empty no call is made; the result still carries the delete size from
		// the checksum response, and the status moves to 1005.
		if (restoreRequest.getRestoreReqSize() > 0) {
			tr = calendarRestore(checksumResp, restoreRequest);
		} else {
			tr = new TaskResult();
			tr.result = 0;
			tr.opDelete = checksumResp.getSDeleteSize("calendar");
			setProgressStatus(1005);
		}
		return tr;
	}

	private TaskResult calendarRestore(EventChecksumResponse checksumResp,
			CommonRestoreRequest restoreRequest) throws Exception, JSONException, IOException {
		setProgressStatus(1004);
		HttpURIMaker uriMaker = Utility.getCalendarURIMaker(context,
				"v1/calendarrevert.action?gzip=true");
		// Exceptions from posting or reading the reply propagate, so neither the handler nor the
		// opDelete assignment runs.
		InputStream is = super.postRequest(uriMaker, restoreRequest);
		CalendarRestoreResponse restoreResp = new CalendarRestoreResponse(
				readTextFromGzipStream(is));
		// Setting 1005 after parsing routes the handler's progress into the 10-15 band.
		setProgressStatus(1005);

		SyncResponseHandler respHandler = new CalendarSyncResponseHandler(
				context, this);

		TaskResult taskResult = respHandler.handleRestoreResponse(restoreResp,
				new StepProgressListener() {
					@Override
					public void onStepProgress(int cur, int total, Bundle params) {
						notifySubProgress((cur + 1.0f) / total);
					}
				});
		// Assigned after the handler returns, this replaces whatever opDelete the handler set.
		taskResult.opDelete = checksumResp.getSDeleteSize("calendar");
		return taskResult;
	}
	
	@Override
	protected TaskResult mainEventSyncAction(EventChecksumResponse checksumResp) throws Exception {
		// For restore, 1008 spans only 30-40, leaving the wide 50-80 band for handling main
		// events.
		setProgressStatus(1008);
		SyncRequestBuilder requestBuilder = new MainEventSyncRequestBuilder(
				context, this);
		CommonRestoreRequest restoreRequest = (CommonRestoreRequest) requestBuilder
				.buildRestoreRequest(checksumResp, new StepProgressListener() {
					@Override
					public void onStepProgress(int cur, int total, Bundle params) {
						notifySubProgress((cur + 1.0f) / total);
					}
				});
		TaskResult tr;
		if (restoreRequest.getRestoreReqSize() > 0) {
			tr = mainEventRestore(checksumResp, restoreRequest);
		} else {
			tr = new TaskResult();
			tr.result = 0;
			tr.opDelete = checksumResp.getSDeleteSize("event");
			setProgressStatus(1005);
		}
		return tr;
	}

	private TaskResult mainEventRestore(EventChecksumResponse checksumResp,
			CommonRestoreRequest restoreRequest) throws Exception, JSONException,
			IOException {
		setProgressStatus(1009);
		HttpURIMaker uriMaker = Utility.getCalendarURIMaker(context,
				"v1/eventrevert.action?gzip=true");
		// 1010 is set before the request rather than after parsing, so the handler's steps land in
		// the 50-80 band.
		setProgressStatus(1010);
		InputStream is = super.postRequest(uriMaker, restoreRequest);
		MainEventRestoreResponse restoreResp = new MainEventRestoreResponse(
				readTextFromGzipStream(is));
		SyncResponseHandler respHandler = new MainEventSyncResponseHandler(
				context, this);

		TaskResult taskResult = respHandler.handleRestoreResponse(restoreResp,
				new StepProgressListener() {
					@Override
					public void onStepProgress(int cur, int total, Bundle params) {
						notifySubProgress((cur + 1.0f) / total);
					}
				});
		// Key event selects the main-event delete size, the same key used in the empty branch.
		taskResult.opDelete = checksumResp.getSDeleteSize("event");
		return taskResult;
	}
	
	@Override
	protected TaskResult subEventSyncAction(EventChecksumResponse subChecksumResp) throws Exception {
		// Sub-events use the same 85-95 bands as in the backup task.
		setProgressStatus(1013);
		SyncRequestBuilder requestBuilder = new SubEventSyncRequestBuilder(
				context, this);
		CommonRestoreRequest restoreRequest = (CommonRestoreRequest) requestBuilder
				.buildRestoreRequest(subChecksumResp, new StepProgressListener() {
					@Override
					public void onStepProgress(int cur, int total, Bundle params) {
						notifySubProgress((cur + 1.0f) / total);
					}
				});
		TaskResult tr;
		if (restoreRequest.getRestoreReqSize() > 0) {
			tr = subEventRestore(subChecksumResp, restoreRequest);
		} else {
			tr = new TaskResult();
			tr.result = 0;
			// Sub-events read their delete size under the key partevent, in this branch and after
			// a restore alike.
			tr.opDelete = subChecksumResp.getSDeleteSize("partevent");
			setProgressStatus(1005);
		}
		return tr;
	}
	
	private TaskResult subEventRestore(EventChecksumResponse subChecksumResp, CommonRestoreRequest restoreRequest) 
			throws Exception, JSONException, IOException {
		setProgressStatus(1014);
		HttpURIMaker uriMaker = Utility.getCalendarURIMaker(context,
				"v1/partrevert.action?gzip=true");
		InputStream is = super.postRequest(uriMaker, restoreRequest);
		SubEventRestoreResponse restoreResp = new SubEventRestoreResponse(
				readTextFromGzipStream(is));
		setProgressStatus(1015);

		SyncResponseHandler respHandler = new SubEventSyncResponseHandler(
				context, this);

		TaskResult taskResult = respHandler.handleRestoreResponse(restoreResp,
				new StepProgressListener() {
					@Override
					public void onStepProgress(int cur, int total, Bundle params) {
						notifySubProgress((cur + 1.0f) / total);
					}
				});
		taskResult.opDelete = subChecksumResp.getSDeleteSize("partevent");
		return taskResult;
	}
	

	@Override
	protected void onTaskFinishAction() {
		// Do nothing
	}

	@Override
	protected int getSyncType() {
		// Sync type is 0, as in the backup task.
		return 0;
	}
	
	@Override
	protected String getActionDescription() {
		return context.getString(R.string.calendar_restore_progress_doing);
	}
	
	/**
	 * Maps the current progress step and its sub-progress to an overall
	 * progress value between 0 and 100.
	 */
	@Override
	protected void notifySubProgress(float progress) {
		// Same mapping as the backup task except for 1008-1010, which here cover 30-40, 40-50 and
		// 50-80; e.g. status 1010 with progress 0.4 gives 50 + (int) 12.0 = 62 above
		// virtualTaskProgressNumber. Truncation keeps partial steps low: 1002 at 0.5 adds 2 +
		// (int) 1.5 = 3. Unlisted statuses report nothing.
		switch (progressStatus) {
		case 1:
			notifyProgress(0);
			break;

		case 1000:
			notifyProgress(1);
			break;

		case 1001:
			notifyProgress(virtualTaskProgressNumber + (int) (2 * progress));
			break;

		case 1002:
			notifyProgress(virtualTaskProgressNumber + 2 + (int) (3 * progress));
			break;

		case 1003:
			notifyProgress(virtualTaskProgressNumber + 5 + (int) (2 * progress));
			break;

		case 1004:
			notifyProgress(virtualTaskProgressNumber + 7 + (int) (3 * progress));
			break;

		case 1005:
			notifyProgress(virtualTaskProgressNumber + 10 + (int) (5 * progress));
			break;

		case 1006:
			notifyProgress(virtualTaskProgressNumber + 15 + (int) (10 * progress));
			break;

		case 1007:
			notifyProgress(virtualTaskProgressNumber + 25 + (int) (5 * progress));
			break;

		case 1008:
			notifyProgress(virtualTaskProgressNumber + 30 + (int) (10 * progress));
			break;

		case 1009:
			notifyProgress(virtualTaskProgressNumber + 40 + (int) (10 * progress));
			break;

		case 1010:
			notifyProgress(virtualTaskProgressNumber + 50 + (int) (30 * progress));
			break;

		case 1011:
			notifyProgress(virtualTaskProgressNumber + 80 + (int) (2 * progress));
			break;

		case 1012:
			notifyProgress(virtualTaskProgressNumber + 82 + (int) (3 * progress));
			break;

		case 1013:
			notifyProgress(virtualTaskProgressNumber + 85 + (int) (2 * progress));
			break;

		case 1014:
			notifyProgress(virtualTaskProgressNumber + 87 + (int) (3 * progress));
			break;

		case 1015:
			notifyProgress(virtualTaskProgressNumber + 90 + (int) (5 * progress));
			break;

		case 10000:
			notifyProgress(100);
			break;
		}
	}
}
