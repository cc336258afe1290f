/*
 * Drives the upload half of calendar sync in three stages: calendars, main events and sub-events,
 * each an override that receives a checksum response. Every stage first sets a progress status,
 * has a request builder turn the checksum response into a backup request, and only when that
 * request holds entries posts it to its own gzip endpoint, parses the reply and passes it to the
 * matching response handler. Builders and handlers report steps through listeners that turn cur
 * and total into a fraction, and notifySubProgress maps that fraction plus the current status to
 * an overall percentage. The status must be set before each phase, because the percentage band is
 * chosen from it.
 */
package com.lenovo.leos.cloud.sync.calendar.task;

import android.content.Context;
import android.os.Bundle;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calendar.protocol.CalendarBackupRequest;
import com.lenovo.leos.cloud.sync.calendar.protocol.CalendarBackupResponse;
import com.lenovo.leos.cloud.sync.calendar.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.sync.calendar.protocol.MainEventBackupRequest;
import com.lenovo.leos.cloud.sync.calendar.protocol.MainEventBackupResponse;
import com.lenovo.leos.cloud.sync.calendar.protocol.SubEventBackupRequest;
import com.lenovo.leos.cloud.sync.calendar.protocol.SubEventBackupResponse;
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

public class CalendarBackupTask extends CalendarTaskAdapter {

	public CalendarBackupTask(Context context) {
		super(context);
	}

	@Override
	protected TaskResult calendarSyncAction(EventChecksumResponse checksumResp) throws Exception {
		// Status 1003 puts the builder's progress in the 5-7 band above virtualTaskProgressNumber.
		setProgressStatus(1003);
		SyncRequestBuilder requestBuilder = new CalendarSyncRequestBuilder(
				context, this);
		CalendarBackupRequest backupRequest = (CalendarBackupRequest) requestBuilder
				.buildBackupRequest(checksumResp, new StepProgressListener() {
					@Override
					public void onStepProgress(int cur, int total, Bundle params) {
						// cur is zero-based, so adding 1 lets the last step reach 1.0; e.g. cur 0
						// of total 4 gives 0.25 and cur 3 gives 1.0.
						notifySubProgress((cur + 1.0f) / total);
					}
				});
		
		TaskResult tr;
		// With nothing to upload no request is sent; the result is 0 and the status moves to 1005.
		if (backupRequest.getBackupReqSize() > 0) {
			tr = calendarBackup(backupRequest);
		} else {
			tr = new TaskResult();
			tr.result = 0;
			setProgressStatus(1005);
		}
		return tr;
	}

	private TaskResult calendarBackup(CalendarBackupRequest backupRequest) throws Exception,
			JSONException, IOException {
		// Status 1004 (band 7-10) covers sending the request and reading the reply.
		setProgressStatus(1004);
		HttpURIMaker uriMaker = Utility.getCalendarURIMaker(context,
				"v1/calendarbackup.action?gzip=true");
		// Failures while posting or reading the reply propagate out of this method, so the handler
		// step never runs for them.
		InputStream is = super.postRequest(uriMaker, backupRequest);
		CalendarBackupResponse backupResp = new CalendarBackupResponse(
				readTextFromGzipStream(is));
		// 1005 is set only after the reply is parsed, so the handler's progress falls in the 10-15
		// band.
		setProgressStatus(1005);

		SyncResponseHandler respHandler = new CalendarSyncResponseHandler(
				context, this);

		TaskResult taskResult = respHandler.handleBackupResponse(backupResp,
				new StepProgressListener() {
					@Override
					public void onStepProgress(int cur, int total, Bundle params) {
						notifySubProgress((cur + 1.0f) / total);
					}
				});
		return taskResult;
	}

	
	
	@Override
	protected TaskResult mainEventSyncAction(EventChecksumResponse checksumResp) throws Exception {
		// Status 1008 scales the builder's fraction by 30, giving main events the wide 30-60 band.
		setProgressStatus(1008);
		SyncRequestBuilder requestBuilder = new MainEventSyncRequestBuilder(
				context, this);
		MainEventBackupRequest backupRequest = (MainEventBackupRequest) requestBuilder
				.buildBackupRequest(checksumResp, new StepProgressListener() {
					@Override
					public void onStepProgress(int cur, int total, Bundle params) {
						notifySubProgress((cur + 1.0f) / total);
					}
				});
		
		TaskResult tr;
		if (backupRequest.getBackupReqSize() > 0) {
			tr = mainEventBackup(backupRequest);
		} else {
			tr = new TaskResult();
			tr.result = 0;
			setProgressStatus(1005);
		}
		return tr;
	}

	private TaskResult mainEventBackup(MainEventBackupRequest backupRequest) throws Exception,
			JSONException, IOException {
		// 1009 (60-70) spans the request and reply for main events.
		setProgressStatus(1009);
		HttpURIMaker uriMaker = Utility.getCalendarURIMaker(context,
				"v1/eventbackup.action?gzip=true");
		InputStream is = super.postRequest(uriMaker, backupRequest);
		MainEventBackupResponse backupResp = new MainEventBackupResponse(
				readTextFromGzipStream(is));
		// Set after parsing, 1010 routes the handler's progress into the 70-80 band.
		setProgressStatus(1010);

		SyncResponseHandler respHandler = new MainEventSyncResponseHandler(
				context, this);

		TaskResult taskResult = respHandler.handleBackupResponse(backupResp,
				new StepProgressListener() {
					@Override
					public void onStepProgress(int cur, int total, Bundle params) {
						notifySubProgress((cur + 1.0f) / total);
					}
				});
		return taskResult;
	}
	
	@Override
	protected TaskResult subEventSyncAction(EventChecksumResponse subChecksumResp) throws Exception {
		// Sub-events occupy the top of the scale: 1013 at 85-87, 1014 at 87-90 and 1015 at 90-95.
		setProgressStatus(1013);
		SyncRequestBuilder requestBuilder = new SubEventSyncRequestBuilder(
				context, this);
		SubEventBackupRequest backupRequest = (SubEventBackupRequest) requestBuilder
				.buildBackupRequest(subChecksumResp, new StepProgressListener() {
					@Override
					public void onStepProgress(int cur, int total, Bundle params) {
						notifySubProgress((cur + 1.0f) / total);
					}
				});
		
		TaskResult tr;
		if (backupRequest.getBackupReqSize() > 0) {
			tr = subEventBackup(backupRequest);
		} else {
			tr = new TaskResult();
			tr.result = 0;
			setProgressStatus(1005);
		}
		return tr;
	}
	
	private TaskResult subEventBackup(SubEventBackupRequest backupRequest) throws Exception,
			JSONException, IOException {
		setProgressStatus(1014);
		HttpURIMaker uriMaker = Utility.getCalendarURIMaker(context,
				"v1/partbackup.action?gzip=true");
		InputStream is = super.postRequest(uriMaker, backupRequest);
		SubEventBackupResponse backupResp = new SubEventBackupResponse(
				readTextFromGzipStream(is));
		// Handler progress for sub-events reports in the 90-95 band.
		setProgressStatus(1015);

		SyncResponseHandler respHandler = new SubEventSyncResponseHandler(
				context, this);

		TaskResult taskResult = respHandler.handleBackupResponse(backupResp,
				new StepProgressListener() {
					@Override
					public void onStepProgress(int cur, int total, Bundle params) {
						notifySubProgress((cur + 1.0f) / total);
					}
				});
		return taskResult;
	}
	

	@Override
	protected void onTaskFinishAction() {
		// Do nothing
	}

	@Override
	protected int getSyncType() {
		// Returns 0, the same value the restore task reports.
		return 0;
	}
	
	@Override
	public String getStatusDiscription(int progressStatus) {
		// The progressStatus argument is not used: while virtualTaskProgressNumber is still 0 and
		// backupType is anything but 1 the check message is shown, and in every other case the
		// in-progress message.
		if (virtualTaskProgressNumber == 0 && backupType != 1) {
			return context.getString(R.string.progress_contact_backup_check);
		}
		return context.getString(R.string.progress_contact_backup_doing);
	}
	
	@Override
	protected String getActionDescription() {
		return context.getString(R.string.calendar_backup_progress_doing);
	}
	
	/**
	 * Maps the current progress step and its sub-progress to an overall
	 * progress value between 0 and 100.
	 */
	@Override
	protected void notifySubProgress(float progress) {
		// Each status maps the fraction into a band starting at virtualTaskProgressNumber plus a
		// fixed offset, and the cast truncates; e.g. status 1008 with progress 0.5 gives 30 +
		// (int) 15.0 = 45 above the base, while 1004 with 0.5 gives 7 + (int) 1.5 = 8. Statuses 1,
		// 1000 and 10000 ignore the fraction and report 0, 1 and 100; any status not listed
		// reports nothing.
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
			notifyProgress(virtualTaskProgressNumber + 30 + (int) (30 * progress));
			break;

		case 1009:
			notifyProgress(virtualTaskProgressNumber + 60 + (int) (10 * progress));
			break;

		case 1010:
			notifyProgress(virtualTaskProgressNumber + 70 + (int) (10 * progress));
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
