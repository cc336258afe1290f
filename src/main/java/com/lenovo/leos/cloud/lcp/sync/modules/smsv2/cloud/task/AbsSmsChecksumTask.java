/*
 * Base for SMS checksum tasks: subclasses implement startTaskWithSmoothProgress and call
 * startChecksumTask with the conversations to compare. That method configures the shared
 * SmsConverChecksumBuilder with the conversations, the restore flag and the cacheSmsKey2Locks map,
 * and getChecksumResponse then builds the request and posts it to the checksum endpoint, or stops
 * early when a backup has nothing to send. startTask wraps the run in smoothProgress and creates
 * the timeRecorder used to log the checksum duration.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.task;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.StepProgressListener;
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.TimeSpan;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.SmsConverChecksumBuilder;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsChooseResult;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class AbsSmsChecksumTask extends CloudTask{
	/**
	 * The restore variants alias the backup values, so a listener sees 101 and 102 in both
	 * directions.
	 */
	public static final int ONGOING_CHECKSUM_PRE = 101;
	public static final int ONGOING_CHECKSUM_RESTORE_PRE = ONGOING_CHECKSUM_PRE;
	public static final int ONGOING_CHECKSUM_NET = 102;
	public static final int ONGOING_CHECKSUM_RESTORE_NET = ONGOING_CHECKSUM_NET;
	public static final int ONGOING_MOCK_ENCRPYT = 103;
	public static final int ONGOING_MOCK_GZIP=104;
	public static final int STEP_ONGOING = 100;
	
	public static final String PROBLEM_GET_SMS_CHOOSE_RESULT="PROBLEM_GET_SMS_CHOOSE_RESULT";
	public static final String PROBLEM_GET_SMS_EXCLUDE_IDS = "PROBLEM_GET_SMS_EXCLUDE_IDS";
	public static final String PROBLEM_GET_SMS_CONVERSATION="PROBLEM_GET_SMS_CONVERSATION";
	
	protected static final String REC_CHECKSUM_START="sms_checksum_start";
	protected static final String REC_CHECKSUM_END ="sms_checksum_end";
	protected static final String Q_TIME_TAG ="time_span";
	
	protected static final String TAG = "AbsSmsChecksumTask";
	
	protected Map<String,Integer> cacheSmsKey2Locks = new HashMap<String,Integer>();
	/**
	 * Sent as the autoback query parameter of the checksum URL.
	 */
	protected Boolean isAutoTask = false;
	
	private SmsConverChecksumBuilder checksumBuilder;
	protected SmsDaoV2 dao;
	protected SmsChooseResult chooseResult;
	protected TimeSpan timeRecorder;
	
	public AbsSmsChecksumTask(TaskID full) {
		super(full);
		dao = new SmsDaoV2Impl();
		checksumBuilder = new SmsConverChecksumBuilder(dao);
	}
	
	/**
	 * Needs timeRecorder, which is only assigned in startTask, so call it from within
	 * startTaskWithSmoothProgress. A nonzero checksum result sets result to -2, but the response
	 * is still returned.
	 */
	protected ChecksumResponse startChecksumTask(List<SmsConversation> conversations,StepProgressListener stepProgressListener,boolean restore) throws UserCancelException, IOException {
		timeRecorder.record(REC_CHECKSUM_START);
		checksumBuilder.setSmsConversation(conversations);
		checksumBuilder.setRestore(restore);
		checksumBuilder.setCacheSmsKey2Locks(cacheSmsKey2Locks);
		checkCancelOperation();
		
		ChecksumResponse checksumResponse = getChecksumResponse(stepProgressListener);
		if (checksumResponse.getResult() != 0) {
			result = -2;
		}
		
		timeRecorder.record(REC_CHECKSUM_END);
		long checkSumTime = timeRecorder.span(REC_CHECKSUM_START, REC_CHECKSUM_END);
		LogUtil.d(Q_TIME_TAG,"check sum time cost:" + checkSumTime);
		checkCancelOperation();
		
		return checksumResponse;
	}
	
	/**
	 * Reports step 101 while the builder assembles the request and step 102 before the network
	 * stage.
	 */
	private ChecksumResponse getChecksumResponse(StepProgressListener stepProgressListener) throws UserCancelException, IOException {
		super.setProgressStep(ONGOING_CHECKSUM_PRE);
		ChecksumRequest checksumRequest = checksumBuilder.buildChecksumRequest(stepProgressListener,this);
		checkCancelOperation();
		super.setProgressStep(ONGOING_CHECKSUM_NET);
		try{
			// Only backups stop here: with restore set, an empty data array is still posted. A
			// JSONException while reading the array is only logged, and the request is sent
			// anyway.
			if (checksumRequest.getDataArray().length() == 0) {
				// nothing to back up: answer with an empty success response without contacting the server
				if(!checksumBuilder.isRestore()){
					LogUtil.d("IncrementalBackupManage","No Incremental Data need to backup");
					return new ChecksumResponse("{\"result\":0}", checksumBuilder.getExcludeIds(), true);
				}
			}
		}catch(JSONException e1){
			LogUtil.e("ChecksumRequest getDataArray Error:"+e1);
		}
		
		/**
		 * CHECKSUM REQUEST 
		 */
		StringBuilder builder = new StringBuilder();
		builder.append("pcs/v3/checksum?ys=true");
		builder.append("&autoback=").append(isAutoTask);
		// revert is true only when taskId is the TaskID.RestoreTaskID.SMS constant itself
		// (compared with ==); an automatic SMS restore gives
		// pcs/v3/checksum?ys=true&autoback=true&revert=true.
		builder.append("&revert=").append(taskId == TaskID.RestoreTaskID.SMS);
		BizURIRoller checksumUrl = SmsUtil.getSmsURIRoller(builder.toString());
		String responseText = postForText(checksumUrl, checksumRequest.toBytes(), true);
		
		ChecksumResponse checksumResponse = new ChecksumResponse(responseText, checksumBuilder.getExcludeIds());
		return checksumResponse;
	}
	
	/**
	 * Returns null when no problem resolver is set, so callers must handle a missing parameter.
	 */
	protected Object getParamList(String paramName) {
		if (problemResolver != null) {
			return problemResolver.resolve(paramName, null);
		}
		return null;
	}
	
	/**
	 * Switches to STEP_ONGOING and pushes real progress 1 as the starting value.
	 */
	@Override
	protected void notifyStart() {
		super.notifyStart();
		setProgressStep(STEP_ONGOING);
		notifyProgress(1.0f);
	}
	
	/**
	 * smoothProgress is stopped in finally even when the subclass throws; waitingForFinish is
	 * reached only on normal completion.
	 */
	@Override
	protected void startTask() throws BusinessException, IOException {
		smoothProgress.start();
		try{
			timeRecorder = TimeSpan.start();
			startTaskWithSmoothProgress();
			smoothProgress.waitingForFinish();
		}finally{
			smoothProgress.stop();
		}
	}
	
	protected abstract void notifyStepProgress(float progress);

	/**
	 * The float is truncated to an int, so 0.9f becomes 0 and 42.7f becomes 42.
	 */
	@Override
	protected void notifyProgress(float progress) {
		smoothProgress.setRealProgress((int) progress);
	}
	
	protected abstract void startTaskWithSmoothProgress() throws BusinessException, IOException ;
	
	/**
	 * Escapes the keyword for a LIKE pattern with '/' as the escape character, doubling '/' first
	 * so the escapes added later for '%' and '_' are not doubled again. For example "5%_a/b"
	 * becomes "%5/%/_a//b%", with "/" as the second argument. Returns null for an empty or null
	 * keyword, and chooseResult must be set.
	 */
	protected String[] getWhereArgs(){
		String keyword = chooseResult.getKeyword();
		String[] whereArgs = null;
		
		if( !TextUtils.isEmpty(keyword)) {
			if (keyword.indexOf("/") > -1) {
				keyword = keyword.replaceAll("/","//");
			}
			if (keyword.indexOf("%") > -1) {
				keyword = keyword.replaceAll("%","/%");
			}
			if (keyword.indexOf("_") > -1) {
				keyword = keyword.replaceAll("_","/_");
			}
			whereArgs = new String[] {"%" + keyword + "%", "/"};
		}
		return whereArgs;
	}
	
	@Override
	protected int getChangeNumber() {
		return countOfAdd + countOfUpdate; // 只算add和update
	}
	
	@Override
	protected boolean isTrackEvent() {
		return true;
	}
	
	/**
	 * Stores the finish time under SMS_BACKUP_LAST_TIME for every subclass that does not override
	 * this, restore tasks included.
	 */
	@Override
	protected void notifyFinish() {
		SettingTools.saveLong("SMS_BACKUP_LAST_TIME", System.currentTimeMillis());
		super.notifyFinish();
	}
}
