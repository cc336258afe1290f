/*
 * Restores main calendar events from the cloud in three steps linked by their types. doCheckSum
 * posts a checksum request built from the task and returns an EventChecksumResponse. doAction
 * turns that response into a restore request and downloads the data, and handleResult passes the
 * download to a handler that yields a TaskResult. Each step first sets a status code on the shared
 * subListener and logs elapsed milliseconds. Each step lets IOException through unchanged and
 * wraps every other exception in a BusinessException, so callers see only those two types.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.MainEventSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.BaseStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.listener.SubTaskStepListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.utils.CalendarUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult;

import java.io.IOException;

public class MainEventRestoreStep extends BaseStep<EventChecksumResponse, MainEventRestoreResponse, TaskResult> {
	/**
	 * The same tag is used by SubEventRestoreStep, so both restore steps log under one name.
	 */
	private static final String TAG = "LcpCalendarTask";

	public MainEventRestoreStep(Task task, String name,SubTaskStepListener subListener) {
		super(task, name,subListener);
	}

	@Override
	public EventChecksumResponse doCheckSum() throws BusinessException, IOException {
		long start = System.currentTimeMillis();
		subListener.setCurrentStauts(2001);
		ChecksumBuilder builder = new MainEventChecksumBuilder(task);
		try {
			// The listener is handed to the builder as well as being updated by this step.
			EventChecksumRequest request = builder.buildChecksumRequest(subListener);
			subListener.setCurrentStauts(2002);
			LogUtil.d(TAG, "MainEventRestoreStep.doCheckSum build checksum request:" + (System.currentTimeMillis()-start));
			// Resetting start splits the logged time into request building and the network round
			// trip.
			start = System.currentTimeMillis();
			// The request bytes go to v3/checksum.action, and the raw text reply is wrapped in an
			// EventChecksumResponse.
			String ret = postForText(CalendarUtil.buildURIRoller("v3/checksum.action"), request.toBytes(), true);
			LogUtil.d(TAG, "MainEventRestoreStep.doCheckSum network response:" + (System.currentTimeMillis()-start));
			return new EventChecksumResponse(ret);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	@Override
	public MainEventRestoreResponse doAction(EventChecksumResponse checksumResponse) throws BusinessException, IOException {
		subListener.setCurrentStauts(2006);
		SyncRequestBuilder builder = new MainEventSyncRequestBuilder(context, task);
		try {
			// Timing starts inside the try, after the builder is created, so the logged download
			// time leaves out builder construction.
			long start = System.currentTimeMillis();
			CommonRestoreRequest request = (CommonRestoreRequest) builder.buildRestoreRequest(checksumResponse, subListener);
			// A request with zero entries is never sent; the method logs that there is nothing to
			// restore and returns null.
			if (request.getRestoreReqSize() > 0) {
			    subListener.setCurrentStauts(2007);
			    // Main events are downloaded from v1/eventrevert.action, while sub events use
			    // v1/partrevert.action.
			    String ret = postForText(CalendarUtil.buildURIRoller("v1/eventrevert.action"), request.toBytes(), true);
				LogUtil.d(TAG, "日程恢复数据已下载");
				LogUtil.d(TAG, "MainEventRestoreStep.doAction download:" + (System.currentTimeMillis() - start));
				return new MainEventRestoreResponse(ret);
			} else {
				LogUtil.d(TAG, "日程没有需要恢复的数据");
			}
			return null;
		} catch (IOException e) {
			LogUtil.d(TAG, "日程恢复接口IO异常", e);
			throw e;
		} catch (Exception e) {
			LogUtil.d(TAG, "日程恢复接口异常", e);
			throw new BusinessException(e);
		}
	}

	@Override
	public TaskResult handleResult(MainEventRestoreResponse result) throws BusinessException, IOException {
		subListener.setCurrentStauts(2008);
		try {
			long start = System.currentTimeMillis();
			// A new handler is created from context and task on each call and receives the
			// listener along with the downloaded response.
			TaskResult taskResult = new MainEventSyncResponseHandler(context, task).handleRestoreResponse(result, subListener);
			LogUtil.d(TAG, "MainEventRestoreStep.handleResult save to DB:" + (System.currentTimeMillis() - start));
			return taskResult;
		} catch (IOException e) {
			LogUtil.d(TAG, "日程处理恢复数据时IO异常", e);
			throw e;
		} catch (Exception e) {
			LogUtil.d(TAG, "日程处理恢复数据时异常", e);
			throw new BusinessException(e);
		}
	}

}
