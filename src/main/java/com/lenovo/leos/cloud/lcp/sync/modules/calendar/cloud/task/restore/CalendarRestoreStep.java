/*
 * Restores calendar events from the cloud in three steps whose types chain together: doCheckSum
 * fetches a checksum response, doAction turns it into a restore request and posts it, and
 * handleResult hands the reply to a response handler that yields the task result. Each step first
 * reports a status code to the sub-task listener (2002, then 2006 and 2007, then 2008), so the
 * listener sees progress in that order. doAction and handleResult pass IOException through
 * unchanged and wrap any other failure in BusinessException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CalendarRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.CalendarSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.BaseStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.listener.SubTaskStepListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.utils.CalendarUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult;

import java.io.IOException;

public class CalendarRestoreStep extends BaseStep<EventChecksumResponse, CalendarRestoreResponse, TaskResult> {

	public CalendarRestoreStep(Task task, String username, SubTaskStepListener subTaskStepListener) {
		super(task, username, subTaskStepListener);
	}

	@Override
	public EventChecksumResponse doCheckSum() throws BusinessException, IOException {
		try {
			subListener.setCurrentStauts(2002);
			BizURIRoller roller = CalendarUtil.buildURIRoller("v3/checksum.action");
			EventChecksumRequest checksum = new EventChecksumRequest();
			checksum.getCalendarNode();
			// The request carries a fixed version checksum of 0 rather than a value read from the
			// device.
			checksum.addVersionChecksum(0);
			final String json = postForText(roller, checksum.toBytes(), true);
			return new EventChecksumResponse(json);
		} catch (Exception e) {
			// Catches everything, IOException included, so callers of this step only ever see
			// BusinessException despite the declared IOException.
			throw new BusinessException(e);
		} 
	}

	@Override
	public CalendarRestoreResponse doAction(EventChecksumResponse response) throws BusinessException, IOException {
		subListener.setCurrentStauts(2006);
		SyncRequestBuilder requestBuilder = new CalendarSyncRequestBuilder(task);
		try {
			// The cast relies on the calendar builder returning a CommonRestoreRequest; any other
			// type raises ClassCastException, which the generic catch below wraps.
			final CommonRestoreRequest backupRequest = (CommonRestoreRequest) requestBuilder.buildRestoreRequest(response, subListener);
			CalendarRestoreResponse restoreResponse = null;
			// With nothing to restore no request is posted and null is returned, so handleResult
			// receives null in that case.
			if (backupRequest.getRestoreReqSize() > 0) {
				subListener.setCurrentStauts(2007);
				BizURIRoller roller = CalendarUtil.buildURIRoller("v1/calendarrevert.action");
				final String json = postForText(roller, backupRequest.toBytes(), true);
				restoreResponse = new CalendarRestoreResponse(json);
			}
			return restoreResponse;
		} catch (IOException e) {
			// I/O errors keep their type so the caller can tell network failures apart from
			// business ones.
			throw e;
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	@Override
	public TaskResult handleResult(CalendarRestoreResponse response) throws BusinessException, IOException {
		subListener.setCurrentStauts(2008);
		try {
			// Uses the context inherited from BaseStep as well as the task; the response passed on
			// may be null when doAction skipped the post.
			SyncResponseHandler respHandler = new CalendarSyncResponseHandler(context, task);
			return respHandler.handleRestoreResponse(response, subListener);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}
}
