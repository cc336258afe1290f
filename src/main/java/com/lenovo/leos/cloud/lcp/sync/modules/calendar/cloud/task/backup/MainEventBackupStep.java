/*
 * Backs up main calendar events in three stages whose types chain together. doCheckSum builds a
 * checksum request from the task, posts it to the checksum endpoint and parses the reply. doAction
 * turns that reply into a backup request and posts it to the event backup endpoint. handleResult
 * gives the backup reply to a response handler that yields the TaskResult. Each stage first sets a
 * status on the shared subListener, so a full run reports 2001 through 2005.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.MainEventBackupResponse;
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

/**
 * 日程事件备份。同步MainEvent备份流程类。
 * 
 *
 */
public class MainEventBackupStep extends BaseStep<EventChecksumResponse, MainEventBackupResponse, TaskResult>{
	/**
	 * Log tag shared with SubEventBackupStep, so both steps log under one tag.
	 */
	private static final String TAG = "LcpCalendarTask";

	/**
	 * 构造事件备份流程实例
	 * @param task
	 * @param name
	 * @param listener
	 */
	public MainEventBackupStep(Task task, String name,
			SubTaskStepListener listener) {
		super(task, name, listener);
	}

	
	@Override
	public EventChecksumResponse doCheckSum() throws BusinessException,
			IOException {
		// ONGOING_CHECKSUM_PRE (1001 + 1000 = 2001) is set before the local checksum request is
		// built, so the listener reports this phase even if building fails.
		subListener.setCurrentStauts(SubTaskStepListener.ONGOING_CHECKSUM_PRE);
		ChecksumBuilder builder = new MainEventChecksumBuilder(task);
		try{
			EventChecksumRequest checksumRequestObject = 
				builder.buildChecksumRequest(subListener);
			// ONGOING_CHECKSUM_NET (2002) is set only after the request is built, just before the
			// network call.
			subListener.setCurrentStauts(SubTaskStepListener.ONGOING_CHECKSUM_NET);
			// The request is serialized with toBytes, and the String from postForText is parsed
			// into the checksum response.
			String respJson = postForText(
					CalendarUtil.buildURIRoller("v3/checksum.action"),
					checksumRequestObject.toBytes(), true);
			EventChecksumResponse response = new EventChecksumResponse(
					respJson);
			return response;
		}catch(IOException ie){
			throw ie;
		}catch(Exception e){
			throw new BusinessException(e);
		}
	}

	/**
	 * preResult is the checksum reply from doCheckSum; the builder turns it, with the step's
	 * context and task, into the backup request.
	 */
	@Override
	public MainEventBackupResponse doAction(EventChecksumResponse preResult)
			throws BusinessException, IOException {
		subListener.setCurrentStauts(SubTaskStepListener.ONGOING_BACKUP_PRE);
		SyncRequestBuilder builder = new MainEventSyncRequestBuilder(context, task);
		try{
			// The cast expects MainEventSyncRequestBuilder to return a MainEventBackupRequest; a
			// ClassCastException here ends up wrapped in BusinessException.
			MainEventBackupRequest backupRequestObject = (MainEventBackupRequest) builder.buildBackupRequest(preResult, subListener);
			// A size of zero or less means nothing to upload: status 2004 is not set, no request
			// is sent and null is returned instead of a response.
			if(!(backupRequestObject.getBackupReqSize()>0)){
				LogUtil.d(TAG, "日程没有需要备份的数据");
				return null;
			}
			subListener.setCurrentStauts(SubTaskStepListener.ONGOING_BACKUP_NET);
			String respJson = postForText(
					CalendarUtil.buildURIRoller("v3/eventbackup.action"),
					backupRequestObject.toBytes(), true);
			LogUtil.d(TAG,"日程备份返回结果:"+respJson);
			MainEventBackupResponse response = new MainEventBackupResponse(respJson);
			return response;
		}catch(IOException ie){
			// Both failure paths log before rethrowing, which doCheckSum does not.
			LogUtil.d(TAG,"日程备份请求IO异常", ie);
			throw ie;
		}catch(Exception e){
			LogUtil.d(TAG,"日程备份请求异常", e);
			throw new BusinessException(e);
		}
	}

	@Override
	public TaskResult handleResult(MainEventBackupResponse actionResult)
			throws BusinessException, IOException {
		// ONGOING_BACKUP_AFT (2005) marks post-processing of the server reply.
		subListener.setCurrentStauts(SubTaskStepListener.ONGOING_BACKUP_AFT);
		try{
			// A new handler is created on each call; actionResult is passed through as given.
			MainEventSyncResponseHandler rh = new MainEventSyncResponseHandler(context, task);
			return rh.handleBackupResponse(actionResult, subListener);
		}catch(IOException ie){
			LogUtil.d(TAG,"日程处理备份结果IO异常", ie);
			throw ie;
		}catch(Exception e){
			LogUtil.d(TAG,"日程处理备份结果异常", e);
			throw new BusinessException(e);
		}
	}
}
