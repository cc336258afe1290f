/*
 * Runs one networked SMS sync task in a fixed sequence. start() checks that the server is
 * reachable, calls the subclass's taskInit and, in checksum mode, fetches a checksum response,
 * then runs the subclass's startActionTask. It always ends with a tracking event and notifyFinish.
 * Subclasses use the helpers here to post gzip-read backup or restore requests in batches and to
 * write downloaded messages into the local store. Progress is a stage code in progressStatus plus
 * a fraction that notifySubProgress maps onto a 0–100 scale. The inherited result field carries
 * the outcome: startSyncActionTask and saveSms2Db run only while it is 0.
 */
package com.lenovo.leos.cloud.sync.smsv2.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsBackupRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsBackupResponse;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsRestoreResponse;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;
import com.lenovo.leos.cloud.sync.smsv2.dao.SmsDaoV2;
import com.lenovo.leos.cloud.sync.smsv2.dao.SmsDaoV2Impl;
import com.lenovo.leos.cloud.sync.smsv2.helper.SmsConverChecksumBuilder;
import com.lenovo.leos.cloud.sync.smsv2.service.SmsServiceV2;
import com.lenovo.leos.cloud.sync.smsv2.service.SmsServiceV2Impl;
import com.lenovo.leos.cloud.sync.smsv2.util.SmsVisitor;
import com.lenovo.leos.cloud.sync.smsv2.util.StepProgressListener;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * start() calls taskInit and getSyncType first, then startActionTask only if result is still 0,
 * and onTaskFinishAction from its finally block, so subclasses get each hook at most once per run.
 */
public abstract class SmsTaskAbs extends TaskAdapter {
	protected static final String TAG = "SmsTaskAdapter";

	/**
	 * batchUploadSms(int, SmsBackupRequest) sends the request only once it holds this many items.
	 * Smaller batches stay queued until the final singleBackup in the private batchUploadSms.
	 */
	public static final int MAX_UPLOAD_SMS_SIZE=1000;//短信批量上传的最大数量
	/**
     * 同步类型0不需要同步
     */
    public static final int SMS_TYPE_NO_OPERATE = 0;
    
	/**
	 * 同步类型1：不需要比较checksum操作
	 */
	public static final int SMS_TYPE_NO_CHECKSUM = 1;
	/**
	 * 同步类型2：需要比较checksum操作
	 */
	public static final int SMS_TYPE_CHECKSUM = 2;
	/**
	 *Checksum预处理过程
	 */
	public static final int ONGOING_CHECKSUM_PRE = 1001;
	
	/**
	 *Checksum网络交互过程
	 */
	public static final int ONGOING_CHECKSUM_NET = 1002;

	/**
	 *模拟加密
	 */
	public static final int ONGOING_MOCK_ENCRPYT = 1003;
	/**
	 *模拟压缩
	 */
	public static final int ONGOING_MOCK_GZIP = 1004;

	/**
	 *备份数据进程
	 */
	public static final int ONGOING_BACKUP_NET = 1005;
	
	/**
	 *备份数据进程
	 */
	public static final int ONGOING_BACKUP_AFT = 1008;
	
	/**
	 * Assigned only when getSyncType returns SMS_TYPE_CHECKSUM. bactchUploadSmsByChecksum and the
	 * private batchUploadSms read it without a null check, so they depend on that mode.
	 */
	protected ChecksumResponse smsChecksumResp;
	protected SmsDaoV2 dao;// 数据访问层
	protected boolean isCacheSmsKey = false;// 是否需要将短信的Key和Flage放入内存中
	/**
	 * Maps ChecksumUtil.buildSmsKey(uid) to a locked flag. The checksum builder receives this map
	 * only when isCacheSmsKey is true. saveSms2Db reads it to choose insert or update and adds
	 * each inserted key, so a repeated uid within one run is not inserted twice.
	 */
	protected Map<String, Integer> cacheSmsKey2Locks = new HashMap<String, Integer>();
	/**
	 * Added to every stage's base value in notifySubProgress. At 0 the stages together span 0 to
	 * 100.
	 */
	protected int virtualTaskProgressNumber = 0;// 进度的基础偏移量
	protected SmsServiceV2 serviceV2;
	protected int backupType; // 备份方式
	/**
	 * Increased by the server's addNum in singleBackup and by each local insert in saveSms2Db.
	 * Both counts go to the tracking event and to the finish bundle.
	 */
	protected int countOfAdd;// 新增的短信数量
	protected int countOfUpdate;// 更新的短信数量
	/**
	 * Null and empty behave differently in buildSmsConversWhere. Null matches every thread, while
	 * an empty list sends every phone to a thread-id lookup.
	 */
	protected List<SmsConversation> smsConversation;

	/**
	 * Each task gets its own DAO and service instances, so queued writes committed in saveSms2Db
	 * belong to this task.
	 */
	public SmsTaskAbs(Context context) {
		super(context);
		dao = new SmsDaoV2Impl(context);
		serviceV2 = new SmsServiceV2Impl(context);
		smsConversation = new ArrayList<SmsConversation>();
	}

	protected void setSmsConversation(List<SmsConversation> smsConversation) {
		this.smsConversation = smsConversation;
	}

	/**
	 * Exceptions become result codes: authorization failure 4, cancel 1, unknown host 6, other IO
	 * -3, anything else 2. IO and general errors become 1 instead when the task was cancelled. The
	 * method returns 0 in every case, so the outcome is read from result.
	 */
	@Override
	public int start() {
		long startTime = System.currentTimeMillis();
		try {
			//检测网络是否可用
			setProgressStatus(1);
			// Stage 1 maps to overall progress 0 and stage 1000 maps to 1 in notifySubProgress,
			// whatever fraction is passed.
			notifySubProgress(1.0f);

			setProgressStatus(1000);
			notifySubProgress(0.5f);
			// An unreachable server is raised as a plain IOException so the IO catch records -3,
			// or 1 if the check was cancelled.
			if (!Utility.isServerReachable(context, netCancelLister)) {
				throw new IOException();
			}
			notifySubProgress(1.0f);
			
			//所有需要在task开始前的操作
			taskInitAction();
			
			//计算checksum
			backupType = this.getSyncType();
			// Any other sync type, including SMS_TYPE_NO_OPERATE, skips the checksum exchange but
			// still reaches startSyncActionTask below.
			if (backupType == SMS_TYPE_CHECKSUM) {
				smsChecksumResp = this.startChecksumTask();
			}

			//开始执行同步任务
			if (result == 0) {
				// Skipped when startChecksumTask has set result to -2 because the server reported
				// an error.
				startSyncActionTask();
			}

			// Reached only on the success path; stage 10000 drives the bar to 100.
			setProgressStatus(10000);
			notifyProgress(1);
		} catch (STAuthorizationException ste) {//用户认证失败
			ReaperUtil.traceThrowableLog(ste);
			result = 4;
		} catch (UserCancelException e) {//用户取消
			result = 1;
		} catch (UnknownHostException unhe) {// 网络未连接
			ReaperUtil.traceThrowableLog(unhe);
			result = 6;
		} catch (IOException ioe) {//网络异常
			ReaperUtil.traceThrowableLog(ioe);
			result = isCancelled() ? 1 : -3;
		} catch (Exception e) {
			e.printStackTrace();
			ReaperUtil.traceThrowableLog(e);
			result = isCancelled() ? 1 : 2;
		} finally {
			//任务结束所有操作
			taskFinishAction(startTime);
			long endTime = System.currentTimeMillis();
			// taskFinishAction runs first, so the tracking event and onTaskFinishAction both see
			// the final result and counts.
			notifyFinish();
			Log.d(TAG, "time cost:" + (endTime - startTime) / 1000);
		}
		return 0;
	}

	/**
	 * 任务完成action
	 * @param startTime
	 */
	private void taskFinishAction(long startTime) {
		String userName = Utility.getUserName(context);
		int e = this.result;
		long responseTime = System.currentTimeMillis() - startTime;
		String bakType = "SMB";// 下方埋点类型Type
		String operateType = "1";// 操作类型
		// Adds and updates are reported together as one message count.
		int smsCount = countOfAdd + countOfUpdate;// 短息数量
		reaperRecord("PCMSms", bakType, userName, e, responseTime, operateType,smsCount);
		onTaskFinishAction();
}

	/**
	 * 埋点记录
	 * @param category
	 * @param action
	 * @param currentUser
	 * @param e
	 * @param responseTime
	 * @param operateType
	 * @param smsCount
	 */
	protected void reaperRecord(String category, String action,
			String currentUser, int e, long responseTime, String operateType,
			int smsCount) {
		// The result code is passed as the event value, so one event records both outcome and
		// message count.
		ReaperUtil.setParam(1, "userName", currentUser);
		ReaperUtil.setParam(2, "smsNum", smsCount+"");
		ReaperUtil.setParam(3, "isAauto", "0");
		ReaperUtil.trackEvent(category, action, currentUser, e);
	}

	/**
	 * checksum数据同步处理.
	 * @return ChecksumResponse
	 */
	private ChecksumResponse startChecksumTask() throws Exception {
		// A server-side error stores errorMsg and sets result to -2 but still returns the
		// response. A cancel during the exchange turns into UserCancelException here.
		ChecksumResponse checksumResp = getChecksumResponse();
		if (checksumResp.getResult() != 0) {
			errorMsg = checksumResp.getError();
			result = -2;
		}
		if (isCancelled()) {
			throw new UserCancelException();
		}
		return checksumResp;
	}

	/**
	 * 获取Checksum响应
	 * @return
	 * @throws Exception 
	 */
	private ChecksumResponse getChecksumResponse() throws Exception {
		// The checksum-building phase covers overall progress 1 to 41. Its step callback returns
		// false once the task is cancelled, letting the builder stop early.
		setProgressStatus(ONGOING_CHECKSUM_PRE);
		List<SmsConversation> smsConvs= smsConversation;
		SmsConverChecksumBuilder checksumBuilder = new SmsConverChecksumBuilder(context,smsConvs);
		isSetCacheSmsKey(checksumBuilder);
		ChecksumRequest checksumRequest = checksumBuilder.buildChecksumRequest(new StepProgressListener() {
					@Override
					public boolean onStepProgress(int cur, int total,Bundle params) {
						// Example with a zero offset: cur 0 of total 4 gives 0.25, so progress is
						// 1 + (int)(40 × 0.25) = 11.
						notifySubProgress((cur + 1.0f) / total);
						return !isCancelled();
					}
				});
		if (isCancelled()) {
			throw new UserCancelException();
		}
		setProgressStatus(ONGOING_CHECKSUM_NET);
		ChecksumResponse checksumResp;
		// A null request means nothing was built to compare. A synthetic response with result 0
		// lets the run continue without a network call.
		if (checksumRequest != null) {
			String contactBckupUrl = "pcs/v3/checksum?gzip=true";
			HttpURIMaker uriMaker = Utility.getSmsURIMaker(context,contactBckupUrl);
			// The response body is read as gzip text and parsed into the checksum response.
			InputStream inputStream = super.postRequest(uriMaker,checksumRequest);
			checksumResp = new ChecksumResponse(readTextFromGzipStream(inputStream));
		} else {
			checksumResp = new ChecksumResponse("{\"result\":0}");
		}
		return checksumResp;
	}

	/**
	 * Only when isCacheSmsKey is true does the builder receive the shared key-to-lock map;
	 * otherwise it gets neither setting.
	 */
	private void isSetCacheSmsKey(SmsConverChecksumBuilder checksumBuilder) {
		if (isCacheSmsKey) {
			checksumBuilder.setCacheSmsKey(isCacheSmsKey);
			checksumBuilder.setCacheSmsKey2Locks(cacheSmsKey2Locks);
		}
	}

	/**
	 * Wraps the subclass init between stages 1 and 1000, so the bar shows 0 and then 1 around it.
	 */
	private void taskInitAction() {
		setProgressStatus(1);
		//调用具体实现类的init方法
		this.taskInit();
		setProgressStatus(1000);
	}

	@Override
	public String getStatusDiscription(int progressStatus2) {
		Resources res = context.getResources();
		String s = "";
		switch (progressStatus2) {
		case ONGOING_CHECKSUM_PRE:
		case ONGOING_CHECKSUM_NET:
		case 1000:
		case 1:
			s = res.getString(R.string.progress_sms_backup_check);
			break;
		case ONGOING_MOCK_ENCRPYT:
			s = res.getString(R.string.progress_sms_backup_encrpty);
			break;
		case ONGOING_MOCK_GZIP:
			s = res.getString(R.string.progress_sms_backup_gzip);
			break;
		case ONGOING_BACKUP_AFT:
		case ONGOING_BACKUP_NET:
			s = res.getString(R.string.progress_sms_backup_doing);
			break;
		default:
			break;
		}
		return s;
	}

	/**
	 * 获取短信备份类型
	 * 0：不需要同步<br>
	 * 1：不需要进行增量、全量的判断<br>
	 * 2：需要进行增量、全量的判断<br>
	 * 
	 * @return
	 * @see #SMS_TYPE_NO_OPERATE
	 * @see #SMS_TYPE_NO_CHECKSUM
	 * @see #SMS_TYPE_CHECKSUM
	 */
	protected abstract int getSyncType();

	/**
	 * 任务初始化时操作
	 */
	protected abstract void taskInit();

	/**
	 *任务结束时操作
	 */
	protected abstract void onTaskFinishAction();
	
	/**
	 * 开始同步操作
	 */
	protected abstract void startActionTask() throws UserCancelException, IOException,STAuthorizationException, Exception;
	
	
	/**
	 * The first notifySubProgress call closes the previous stage at its full value; leaving
	 * ONGOING_CHECKSUM_PRE, for instance, reports offset + 41. Only after that does the new code
	 * take effect. For 10000 it then reports 100.
	 */
	protected void setProgressStatus(int progressStatus) {
		notifySubProgress(1f);
		this.progressStatus = progressStatus;
		if (progressStatus==10000) {
			notifySubProgress(1f);
		}
		
	}

	/**
	 * 模拟加密
	 */
	protected void mockEncrpyt() {
		try {
			setProgressStatus(ONGOING_MOCK_ENCRPYT);
			// The 800 ms pause only shows the stage to the user. An interrupt is printed and
			// swallowed.
			Thread.sleep(800);
			if (cancelled) {
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}

	}

	/**
	 * 模拟压缩
	 */
	protected void mockGzip() {

		try {
			setProgressStatus(ONGOING_MOCK_GZIP);
			// The same 800 ms stage pause as mockEncrpyt, with interrupts swallowed.
			Thread.sleep(800);
			if (cancelled) {
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 获取默认的SmsBackupRequest对象.
	 * @return SmsBackupRequest
	 */
	protected SmsBackupRequest getDefSmsBackupRequest() {
		String deviceId = PsDeviceInfo.getDeviceId(context);
		String auth = Utility.getPID(context);
		// Backup and restore requests are both built from the device id and the account PID.
		SmsBackupRequest requestBody = new SmsBackupRequest(deviceId, auth);
		return requestBody;
	}

	protected SmsRestoreRequest getDefSmsRestoreRequest() {
		String deviceId = PsDeviceInfo.getDeviceId(context);
		String auth = Utility.getPID(context);
		SmsRestoreRequest requestBody = new SmsRestoreRequest(deviceId, auth);
		return requestBody;
	}

	/**
	 * 单次备份短信
	 * <br>注意: 每次调用完成后,都会执行SmsBackupRequest#removeDate方法,以移除其数据项.
	 * @param requestBody
	 * @return
	 * @throws IOException
	 * @throws STAuthorizationException
	 * @throws Exception 
	 */
	protected boolean singleBackup(SmsBackupRequest requestBody)
			throws IOException, STAuthorizationException, Exception {
		try {
			// An empty batch counts as success with no request sent. The finally block clears the
			// items even when the post throws, so the same request object can be refilled for the
			// next batch.
			if (requestBody.getDataArray().length() == 0) {
				Log.d(TAG, "requestBody\u91cc\u9762\u6ca1\u6709data\u6570\u636e\uff0c\u76f4\u63a5\u8fd4\u56detrue");
				return true;
			}
			SmsBackupResponse responsePage = doSmsBackup(requestBody);
			Log.d(TAG, "\u60f3\u8981\u4e0a\u4f20\uff1a" + requestBody.getDataArray().length()
					+ "\u4e2a,\u5b9e\u9645\u5907\u4efd\u4e86\uff1a" + responsePage.getAddNum() + "\u4e2a\uff0c" + requestBody);
			int result = responsePage.getResult();
			// A nonzero server result stores the error, sets result to -2 and returns false, and
			// the counts are left unchanged.
			if (result != 0) {
				this.errorMsg = responsePage.getError();
				this.result = -2;
				return false;
			}
			countOfAdd += responsePage.getAddNum();
			countOfUpdate += responsePage.getUpdateNum();
		} finally {
			requestBody.removeDate();
		}
		return true;
	}

	/**
	 * 单次恢复短信
	 * <br>注意: 每次调用完成后,都会执行SmsRestoreRequest#removeDate方法,以移除其数据项.
	 * @param requestBody
	 * @return
	 * @throws IOException
	 * @throws STAuthorizationException
	 * @throws UserCancelException 
	 */
	protected SmsRestoreResponse singleRestore(SmsRestoreRequest requestBody)
			throws IOException, STAuthorizationException, UserCancelException {
		try {
			// Returns null for an empty batch, so callers must handle a null response. The items
			// are cleared in every case.
			if (requestBody.getDataArray().length() == 0) {
				Log.d(TAG, "requestBody\u91cc\u9762\u6ca1\u6709data\u6570\u636e\uff0c\u76f4\u63a5\u8fd4\u56detrue");
				return null;
			}
			SmsRestoreResponse responseData = doSmsRestore(requestBody);
			return responseData;
		} finally {
			requestBody.removeDate();
		}
	}
	
	/**
	 * 恢复短信
	 * @param requestBody
	 * @return
	 * @throws IOException
	 * @throws STAuthorizationException
	 * @throws UserCancelException
	 */
	private SmsRestoreResponse doSmsRestore(SmsRestoreRequest requestBody)
			throws IOException, STAuthorizationException, UserCancelException {
		String contactBckupUrl = "pcs/v3/revert?gzip=true";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(context, contactBckupUrl);
		// Backup and restore posts set SSL on the URI maker; the checksum post does not call
		// setSSL.
		uriMaker.setSSL(true);
		InputStream inputStream = postRequest(uriMaker,requestBody);
		return new SmsRestoreResponse(readTextFromGzipStream(inputStream));
	}
	/**
	 * 备份短信
	 * @param requestBody
	 * @return
	 * @throws IOException
	 * @throws STAuthorizationException
	 * @throws Exception 
	 */
	private SmsBackupResponse doSmsBackup(SmsBackupRequest requestBody)
			throws IOException, STAuthorizationException, Exception {
		String contactBckupUrl = "pcs/v3/backup?gzip=true";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(context,contactBckupUrl);
		uriMaker.setSSL(true);
		InputStream inputStream = postRequest(uriMaker,requestBody);
		return new SmsBackupResponse(readTextFromGzipStream(inputStream));
	}

	/**
	 * 根据指定的大小进行批量备份短信
	 * @param cur
	 * @param requestBody 
	 * @return 操作结果
	 * @throws IOException
	 * @throws STAuthorizationException
	 * @throws Exception 
	 */
	protected boolean batchUploadSms(int cur ,SmsBackupRequest requestBody)
			throws IOException ,STAuthorizationException, Exception {
		// Example: with 999 queued items this returns true and sends nothing. At the 1000th item
		// it posts through singleBackup, which then clears the queue.
		if (requestBody.getDataArray().length() < MAX_UPLOAD_SMS_SIZE) {
			return true;
		}
		return singleBackup(requestBody);
	}
	
	/**
	 * 开始根据checksum同步数据
	 * @throws IOException
	 * @throws STAuthorizationException
	 * @throws Exception 
	 */
	protected void startSyncActionTask() throws IOException,STAuthorizationException, Exception {
		// A cancel that startActionTask did not throw itself is still turned into
		// UserCancelException.
		startActionTask();
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}
	

	/**
	 * 模拟上传加密,压缩过程
	 * @throws UserCancelException
	 */
	protected void mockProgress() throws UserCancelException {
		// Moves the stages from encrypt through gzip to ONGOING_BACKUP_NET. saveSms2Db's progress
		// fractions rely on that final stage.
		mockEncrpyt();
		mockGzip();
		setProgressStatus(ONGOING_BACKUP_NET);
		if (isCancelled()) {
			throw new UserCancelException();
		}
	}
	
	
	/**
	 * 批量上传短信
	 * @param backupContactVisitor
	 * @throws IOException
	 * @throws STAuthorizationException
	 * @throws Exception 
	 */
	private void batchUploadSms(
			SmsBackupContactVisitor backupContactVisitor) throws IOException,
			STAuthorizationException, Exception {
		// One request object is shared by the visitor across both traversals. New additions are
		// visited first, then differences, and whatever remains under 1000 items is sent by the
		// last singleBackup.
		SmsBackupRequest requestBody = getDefSmsBackupRequest();
		backupContactVisitor.setRequestBody(requestBody);// 关联请求对象

		smsChecksumResp.traverseContactCAdd(backupContactVisitor);
		if (isCancelled()) {
			throw new UserCancelException();
		}

		smsChecksumResp.traverseContactDiff(backupContactVisitor);
		if (isCancelled()) {
			throw new UserCancelException();
		}
		this.singleBackup(requestBody);

		notifySubProgress(1f);
	}
	
	
	/**
	 * 智能备份所有满足需要上传的短信
	 * @param backupContactVisitor 短信实现
	 * @throws IOException
	 * @throws STAuthorizationException
	 * @throws Exception 
	 */
	protected void bactchUploadSmsByChecksum(SmsBackupContactVisitor backupContactVisitor)
				throws IOException, STAuthorizationException, Exception {
		// With neither additions nor differences, nothing is uploaded and result is set to 0.
		if (!smsChecksumResp.hasCAdd() && !smsChecksumResp.hasDiff()) {
			this.result = 0;
			return;
		}
		this.batchUploadSms(backupContactVisitor);
	}
	
	/**
	 * 读取网络数据,并写入到本地数据库中
	 * @param retList
	 * @param insertList
	 * @param total
	 * @param offset
	 * @throws UserCancelException
	 */
	protected void saveSms2Db(List<Sms> retList, List<Sms> insertList,int total, int offset) throws UserCancelException {
		// Runs only while result is 0. Only types 1 and 2 are written, and messages found in
		// insertList are skipped. An unseen key is inserted, a known key whose locked flag differs
		// is updated, and an equal key is left alone.
		if (result == 0) {
			boolean isMockProgress = false;
			for (int i = 0; i < retList.size(); i++) {
				if (isCancelled()) {
					throw new UserCancelException();
				}
				Sms sms = retList.get(i);
				if (sms.type != 1 && sms.type != 2) {
					continue;
				}
				
				// 跳过过滤列表中的短信
				if(insertList != null && insertList.contains(sms)){
					continue;
				}
				String key2 = ChecksumUtil.buildSmsKey(sms.uid());
				Integer cacheLocked = cacheSmsKey2Locks.get(key2);
				if (cacheLocked == null) {
					// mockProgress runs once, before the first write, so messages that need no
					// change add no delay.
					if (!isMockProgress) {
						mockProgress();
						isMockProgress = true;
					}
					if (total != 0) {
						// Example: offset 200, i 9 and total 500 give 210 / 500 = 0.42, which maps
						// in ONGOING_BACKUP_NET to 44 + (int)(55 × 0.42) = 67.
						notifySubProgress((offset + i + 1.0f) / total);
					}
					// 插入到数据库中
					insertSms(sms);
					countOfAdd++;
					cacheSmsKey2Locks.put(key2, sms.locked);
				} else {
					// 对比cacheFlag
					if (cacheLocked.intValue() != sms.locked) {
						if (!isMockProgress) {
							mockProgress();
							isMockProgress = true;
						}
						// 更新locked属性
						updateSms(sms);
						countOfUpdate++;
					}
				}
			}
			// Queued writes are committed once after the loop. A cancel thrown inside the loop
			// never reaches this commit.
			this.serviceV2.commit();
		}
	}
	
	private void updateSms(Sms sms) {
		serviceV2.updateSmsOpertion(sms);
	}

	private void insertSms(Sms sms) {
		serviceV2.insertSmsOpertion(sms);
	}
	
	/**
	 * With a zero offset the stages map to: checksum build 1–41, checksum network 41–42, encrypt
	 * 42–43, gzip 43–44, backup network 44–99, after-backup 95–99, and 10000 to 100. An unknown
	 * stage reports nothing.
	 */
	protected void notifySubProgress(float progress) {
		switch (progressStatus) {
		case 1:
			notifyProgress(0);
			break;
		case 1000:
			notifyProgress(1);
			break;
		case ONGOING_CHECKSUM_PRE:
			notifyProgress(virtualTaskProgressNumber + 1 + (int) (40.0f * progress));
			break;
		case ONGOING_CHECKSUM_NET:
			notifyProgress(virtualTaskProgressNumber + 41 + (int) (1.0f * progress));
			break;
		case ONGOING_MOCK_ENCRPYT:
			notifyProgress(virtualTaskProgressNumber + 42 + (int) (1.0f * progress));
			break;
		case ONGOING_MOCK_GZIP:
			notifyProgress(virtualTaskProgressNumber + 43 + (int) (1.0f * progress));
			break;
		case ONGOING_BACKUP_NET:
			notifyProgress(virtualTaskProgressNumber + 44 + (int) (55.0f * progress));
			break;
		case ONGOING_BACKUP_AFT:
			notifyProgress(virtualTaskProgressNumber + 95 + (int) (4.0f * progress));
			break;
		case 10000:
			notifyProgress(100);
			break;
		default:
			break;
		}
	}

	/**
	 * The checksum response calls this visitor once per month with that month's phone list.
	 * setRequestBody must be called before traversal, and allTotal is the denominator for
	 * progress. lastQueryTotal grows with each visit so progress keeps rising across months.
	 */
	protected class SmsBackupContactVisitor implements ChecksumResponse.Visitor {
		private SmsBackupRequest requestBody;

		private SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

		private int allTotal = 0;

		private int lastQueryTotal = 0;

		@Override
		public void onVisit(float progress,String month, String... phoneList) {
			if (isCancelled()) {
				return;
			}
			// The sort happens in place and is required for the binarySearch inside the query
			// callback.
			Arrays.sort(phoneList);// 对电话号码进行排序，方便使用二分查找算法
			try {
				String monthDateWhere = buildMonthDateWhere(month);
				String cWhere = buildSmsConversWhere(smsConversation,phoneList);
				// The thread clause and the month date range combine into one where clause, used
				// both for counting and for the batch query.
				String where = cWhere + monthDateWhere;
				int ontimeTotal = serviceV2.getSmsSize(where);
				SmsVisitor visitor = new SmsVisitor() {

					@Override
					public boolean onVisit(Sms sms, int cur, int total,
							int offset) throws IOException,
							STAuthorizationException, Exception {
						// Example: lastQueryTotal 300, offset 100 and cur 4 give realCur 404; with
						// allTotal 1000 the fraction is 0.405.
						int realCur = cur + offset + lastQueryTotal;
						notifySubProgress((realCur + 1.0f) / allTotal);
						String address = sms.address == null ? ""
								: sms.address;
						String phoneNum = SmsUtil.formatPhone(address);
						// Messages whose formatted address is not in phoneList still advance
						// progress but are not uploaded.
						if (Arrays.binarySearch(phoneList, phoneNum) >= 0) {
							requestBody.addSms(sms);
						}
						// Returns false when a full-batch flush fails or the task has been
						// cancelled.
						return batchUploadSms(cur, requestBody)
								&& !isCancelled();
					}
				};
				serviceV2.batchQuerySmsForWhere(visitor, where,ontimeTotal);
				lastQueryTotal += ontimeTotal;
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		/**
		 * 构建短信where语句
		 * @param smsConversation
		 * @param phoneList
		 * @return
		 */
		private String buildSmsConversWhere(
				List<SmsConversation> smsConversation, String[] phoneList) {
			// For each phone, this collects the thread ids of every conversation whose formatted
			// address matches. If none matches, it adds the id from queryThreadIdByPhoneNum. For
			// example, phones 111 and 222, with 111 in thread 5 and a lookup of 9 for 222, give "
			// thread_id in ( '5','9' ) ".
			String cWhere;
			if (smsConversation == null) {
				cWhere = " 1=1 ";
			} else {
				StringBuilder strBuilder = new StringBuilder();
				strBuilder.append(" thread_id in ( ");
				int j = 0;
				for (String phone : phoneList) {
					boolean isFindThreadId = false;
					for (int i = 0; i < smsConversation.size(); i++) {
						SmsConversation s = smsConversation.get(i);
						String address = SmsUtil.formatPhone(s.address);
						if (phone.equals(address)) {
							if (j > 0) {
								strBuilder.append(",");
							}
							strBuilder.append("'").append(s.getThread_id())
									.append("'");
							j++;
							isFindThreadId = true;
						}
					}
					if(!isFindThreadId){
						int threadId = serviceV2.queryThreadIdByPhoneNum(phone);
						if (j > 0) {
							strBuilder.append(",");
						}
						strBuilder.append("'").append(threadId)
								.append("'");
						j++;
					}
				}
				strBuilder.append(" ) ");
				cWhere = strBuilder.toString();
			}
			return cWhere;
		}

		/**
		 * 按月进行短信备份,生成短信where语句
		 * @param month
		 * @return
		 * @throws ParseException 
		 */
		private String buildMonthDateWhere(String month) throws ParseException {
			// The yyyyMM string is parsed in the default time zone. The range runs from the first
			// instant of that month, inclusive, to the first instant of the next month, exclusive,
			// in epoch milliseconds.
			Calendar cal = Calendar.getInstance();
			cal.setTime(df.parse(month));
			String beginTime = String.valueOf(cal.getTimeInMillis());
			cal.add(Calendar.MONTH, 1);
			String endTime = String.valueOf(cal.getTimeInMillis());
			return " and date>=" + beginTime + " and date<" + endTime;
		}

		public void setRequestBody(SmsBackupRequest requestBody) {
			this.requestBody = requestBody;
		}

		public void setAllTotal(int allTotal) {
			this.allTotal = allTotal;
		}
	}
	@Override
	protected void addOtherFinishParam(Bundle params) {
		// Exposes the add and update totals in the finish notification's extra parameters.
		params.putInt("countOfAdd", countOfAdd);
		params.putInt("countOfUpdate", countOfUpdate);
	}
}
