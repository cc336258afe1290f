/*
 * Backs up calendar sub-events in the same three chained stages as the main event step. It uses
 * the SubEvent checksum builder, request builder and response handler, and it posts the backup to
 * the part backup endpoint. doCheckSum posts to the same checksum endpoint and parses the reply.
 * doAction turns that reply into a backup request. handleResult gives the backup reply to a
 * response handler for the TaskResult. Statuses 2001 to 2005 are set on the shared subListener as
 * each stage starts.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.task.backup;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.EventChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol.SubEventBackupResponse;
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

/**
 * 日程事件备份。同步SubEvent备份流程类。
 * 
 *
 */
public class SubEventBackupStep extends BaseStep<EventChecksumResponse, SubEventBackupResponse, TaskResult> {
	/**
	 * Same tag as MainEventBackupStep, so both steps' logs appear together.
	 */
	private static final String TAG = "LcpCalendarTask";
	
	/**
	 * 构造事件备份流程实例
	 * @param task
	 * @param name
	 * @param listener
	 */
	public SubEventBackupStep(Task task, String name,
			SubTaskStepListener listener) {
		super(task, name, listener);
	}

	@Override
	public EventChecksumResponse doCheckSum() throws BusinessException,
			IOException {
		// Status 2001 is set before the local checksum request is built, so a failure while
		// building is reported under this phase.
		subListener.setCurrentStauts(SubTaskStepListener.ONGOING_CHECKSUM_PRE);
		ChecksumBuilder builder = new SubEventChecksumBuilder(task);
		try{
			EventChecksumRequest checksumRequestObject = 
				builder.buildChecksumRequest(subListener);
			// Status 2002 is set only once the request exists, right before it is sent.
			subListener.setCurrentStauts(SubTaskStepListener.ONGOING_CHECKSUM_NET);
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

	@Override
	public SubEventBackupResponse doAction(EventChecksumResponse preResult)
			throws BusinessException, IOException {
		subListener.setCurrentStauts(SubTaskStepListener.ONGOING_BACKUP_PRE);
		SyncRequestBuilder builder = new SubEventSyncRequestBuilder(context, task);
		try{
			// The cast expects SubEventSyncRequestBuilder to return a SubEventBackupRequest; a
			// mismatch is wrapped in BusinessException below.
			SubEventBackupRequest backupRequestObject = (SubEventBackupRequest) builder.buildBackupRequest(preResult, subListener);
			// Zero or negative size skips the upload: status 2004 is never set and null is
			// returned.
			if(!(backupRequestObject.getBackupReqSize()>0)){
				LogUtil.d(TAG, "子事件没有需要备份的数据");
				return null;
			}
			subListener.setCurrentStauts(SubTaskStepListener.ONGOING_BACKUP_NET);
			// Sub-events go to the v1 part backup endpoint rather than the v3 event backup
			// endpoint used for main events.
			String respJson = postForText(
					CalendarUtil.buildURIRoller("v1/partbackup.action"),
					backupRequestObject.toBytes(), true);
			// Only completion is logged here, not the response body.
			LogUtil.d(TAG,"子事件备份完成");
			SubEventBackupResponse response = new SubEventBackupResponse(respJson);
			return response;
		}catch(IOException ie){
			LogUtil.d(TAG,"子事件备份请求IO异常", ie);
			throw ie;
		}catch(Exception e){
			LogUtil.d(TAG,"子事件备份请求异常", e);
			throw new BusinessException(e);
		}
	}

	@Override
	public TaskResult handleResult(SubEventBackupResponse actionResult)
			throws BusinessException, IOException {
		// Status 2005 marks post-processing of the part backup reply.
		subListener.setCurrentStauts(SubTaskStepListener.ONGOING_BACKUP_AFT);
		try{
			// A fresh handler is built per call with the step's context and task, and it receives
			// actionResult as given.
			SubEventSyncResponseHandler rh = new SubEventSyncResponseHandler(context, task);
			return rh.handleBackupResponse(actionResult, subListener);
		}catch(IOException ie){
			LogUtil.d(TAG,"子事件处理备份结果IO异常", ie);
			throw ie;
		}catch(Exception e){
			LogUtil.d(TAG,"子事件处理备份结果异常", e);
			throw new BusinessException(e);
		}
	}

}
