/*
 * Restores sub events from the cloud with the same three linked steps as the main-event restore.
 * doCheckSum posts a request from SubEventChecksumBuilder to v3/checksum.action. doAction builds a
 * restore request from the checksum response and downloads it from v1/partrevert.action, and
 * handleResult passes the download to SubEventSyncResponseHandler, which produces the TaskResult.
 * The status codes set on subListener at each stage have the same values as in the main-event
 * step. IOException passes through untouched, and every other exception becomes a
 * BusinessException.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.restore;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.CommonRestoreRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventRestoreResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.ChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.SyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventSyncRequestBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.helper.impl.SubEventSyncResponseHandler;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.BaseStep;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.listener.SubTaskStepListener;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.utils.CalendarUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Task;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskResult;

import java.io.IOException;

public class SubEventRestoreStep extends
		BaseStep<EventChecksumResponse, SubEventRestoreResponse, TaskResult> {

	private static final String TAG ="LcpCalendarTask";

	public SubEventRestoreStep(Task task, String name, SubTaskStepListener subListener) {
		super(task, name,subListener);

	}

	@Override
	public EventChecksumResponse doCheckSum() throws BusinessException,
			IOException {
		// This first timing covers creating the checksum builder and building the request.
		long start = System.currentTimeMillis();
		subListener.setCurrentStauts(2001);
		ChecksumBuilder checksumBuilder = new SubEventChecksumBuilder(task);
		try {
			EventChecksumRequest request = checksumBuilder
					.buildChecksumRequest(subListener);
			subListener.setCurrentStauts(2002);
			LogUtil.d(TAG, "SubEventRestoreStep.doCheckSum build checksum:" + (System.currentTimeMillis() - start));
			// Resetting start makes the next log show only the network time.
			start = System.currentTimeMillis();
			String ret = postForText(
					CalendarUtil.buildURIRoller("v3/checksum.action"),
					request.toBytes(), true);
			LogUtil.d(TAG, "SubEventRestoreStep.doCheckSum network:" + (System.currentTimeMillis() - start));
			return new EventChecksumResponse(ret);
		} catch (IOException e) {
			throw e;
		} catch (Exception e) {
			throw new BusinessException(e);
		}
	}

	@Override
	public SubEventRestoreResponse doAction(
			EventChecksumResponse checksumResponse) throws BusinessException,
			IOException {
		// Unlike the main-event step, timing starts before the builder is constructed, so the
		// logged download time also covers building the restore request.
		long start = System.currentTimeMillis();
		subListener.setCurrentStauts(2006);
		SyncRequestBuilder builder = new SubEventSyncRequestBuilder(context,
				task);
		try {
			// The cast expects a CommonRestoreRequest; any other type throws ClassCastException,
			// which the general catch wraps in a BusinessException.
			CommonRestoreRequest request = (CommonRestoreRequest) (builder
					.buildRestoreRequest(checksumResponse, subListener));
			// With zero entries there is no network call, and null is returned in place of a
			// response.
			if (request.getRestoreReqSize() > 0) {
				subListener.setCurrentStauts(2007);
				String ret = postForText(
						CalendarUtil.buildURIRoller("v1/partrevert.action"),
						request.toBytes(), true);
				LogUtil.d(TAG, "子事件恢复数据已下载");
				LogUtil.d(TAG, "SubEventRestoreStep.doAction download:" + (System.currentTimeMillis() - start));
				return new SubEventRestoreResponse(ret);
			} else {
				LogUtil.d(TAG, "子事件没有需要恢复的数据");
				return null;
			}
		} catch (IOException e) {
			LogUtil.d(TAG, "子事件恢复请求IO异常", e);
			throw e;
		} catch (Exception e) {
			LogUtil.d(TAG, "子事件恢复请求异常", e);
			throw new BusinessException(e);
		}
	}

	@Override
	public TaskResult handleResult(SubEventRestoreResponse restoreResponse)
			throws BusinessException, IOException {
		long start = System.currentTimeMillis();
		subListener.setCurrentStauts(2008);
		try {
			// The handler receives the listener too, and the logged time measures the whole
			// handling call.
			TaskResult ret = new SubEventSyncResponseHandler(context, task).handleRestoreResponse(restoreResponse, subListener);
			LogUtil.d(TAG, "SubEventRestoreStep.handleResult save db:" +(System.currentTimeMillis() - start));
			return ret;
		} catch (IOException e) {
			LogUtil.d(TAG, "子事件处理恢复数据IO异常", e);
			throw e;
		} catch (Exception e) {
			LogUtil.d(TAG, "子事件处理恢复数据异常", e);
			throw new BusinessException(e);
		}
	}

}
