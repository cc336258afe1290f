/*
 * Backs up local SMS to the cloud. start checks that the server is reachable and counts the local
 * messages, first loading the blacklist when no conversations were selected. It then runs the
 * inherited checksum comparison; if that succeeds, it gathers the messages the checksum marks as
 * new or differing, month by month and number by number, into one request and uploads it in
 * batches. Progress moves through status codes that notifySubProgress maps onto a 0–100 scale. The
 * shared result code, the add counter and the smsUid2Id map are reported, recorded or cleared in
 * start whatever the outcome.
 */
package com.lenovo.leos.cloud.sync.sms.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.sms.dao.SmsDao;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsBackupRequest;
import com.lenovo.leos.cloud.sync.sms.protocol.v2.SmsBackupResponse;
import com.lenovo.leos.cloud.sync.sms.util.SmsUtil;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;

public class SmsBackupTask extends SmsTaskAdapter {
	
	/**
	 * 备份过程中的进度状态
	 */
	public static final int STATUS_ONGOING_ENCRPYT = 1003;
	public static final int STATUS_ONGOING_GZIP = 1004;
	public static final int STATUS_ONGOING_BACKUP_DB = 1005;
	public static final int STATUS_ONGOING_BACKUP_NET = 1006;
	
	/**
	 * Flush threshold for startBackupSms: a batch is posted whenever the loop index is a nonzero
	 * multiple of this, and again at the last item.
	 */
	public static final int MAX_BACKUP_SIZE = 500 ;
	/**
	 * Running sum of the added counts the server reports for successful batches; it goes into the
	 * finish params and the reaper record.
	 */
	private int countOfAdd = 0;
	private int countOfUpdate = 0;

	public SmsBackupTask(Context context) {
		super(context);
	}
	
	/**
	 * A null or empty selectedList makes start load the blacklist before counting local messages.
	 */
	public SmsBackupTask(Context context,List<Boolean> selectedList, 
						List<SmsConversation> smsConversation) {
		this(context);
		this.selectedList = selectedList;
		this.smsConversation = smsConversation;
	}

	@Override
	public int start() {
		long t0 = System.currentTimeMillis();
		Log.d("task_test", "SmsBackupTask start");
		try {
			if (Utility.isServerReachable(context, netCancelLister)) {
				setProgressStatus(STATUS_ONGOING);
				// With no explicit selection, the blacklist is loaded and passed to the count
				// query below.
				if (selectedList == null || selectedList.isEmpty()) {
					this.blackList = SmsUtil.queryBlackList(this.context);
				}
				String smsCount = SmsUtil.doQueryLocalSmsNumber(this.context,
						blackList);
				// With no local messages, result becomes 110, which skips the comparison and
				// upload but still counts as finished below. A non-numeric count makes parseInt
				// throw NumberFormatException, which lands in the generic handler.
				if (TextUtils.isEmpty(smsCount)
						|| Integer.parseInt(smsCount) == 0) {
					result = 110;
				} else {
					ChecksumResponse checksum = this.startCompareSms(true);
					// startCompareSms records its outcome in result, so the upload only proceeds
					// while result is still 0.
					if (result == 0) {// 校验成功
						this.startBackupSms(checksum);
					}
				}
				// Only result 0 or 110 saves the backed-up flag and the time and moves the status
				// to STATUS_END.
				if (result == 0 || result == 110) {
					SettingTools.saveBoolean(context,
							"CHECK_SMS_BACKED", true);
					SettingTools.saveLong(context,
							"CHECK_SMS_LAST_BACKED_TIME", new Date()
									.getTime());
					this.setProgressStatus(STATUS_END);
				}
			} else {
				// An unreachable server is routed into the IOException handler, giving -3 unless
				// the task was cancelled.
				throw new IOException();
			}

		} catch (STAuthorizationException ste) {
			ste.printStackTrace();
			result = 4;
		} catch (UserCancelException e) {
			this.result = 1;
		} catch (UnknownHostException e) {
			result = 6;
		} catch (IOException e) {
			result = this.isCancelled() ? 1 : -3;
		} catch (Exception e) {
			e.printStackTrace();
			ReaperUtil.traceThrowableLog(e);
			result = this.isCancelled() ? 1 : 2;
		} finally {
			// Runs on every outcome: it records the timing and the add plus update total, clears
			// the uid map and notifies listeners.
			String uid = Utility.getUserName(context);
			reaperRecord("PCMSms", "SMB",
					uid, result, System.currentTimeMillis() - t0,
					"1", countOfAdd + countOfUpdate);
			if(this.smsUid2Id!=null){
				this.smsUid2Id.clear();
			}
			Log.d("task_test", "SmsBackupTask finish");
			notifyFinish();
		}
		return result;
	}

	/**
	 * 根据ChecksumResponse返回的结果分批备份短信
	 * 
	 * @param checksum
	 */
	private void startBackupSms(ChecksumResponse checksum) throws Exception {
		// With nothing to add and nothing differing, there is nothing to upload and the run counts
		// as a success.
		if (checksum.hasCAdd() || checksum.hasDiff()) {
			// do nothing just mock it
			mockEncrpyt();
			// do nothing just mock it
			mockGzip();
			setProgressStatus(STATUS_ONGOING_BACKUP_DB);
			SmsBackupRequest allRequestBody = buildSmsBackupRequest(checksum);
			setProgressStatus(STATUS_ONGOING_BACKUP_NET);
			JSONArray dataArray = allRequestBody.getDataArray();
			int allCount = dataArray.length();
			ReaperUtil.traceLog("需要备份的总个数为：" + allCount);
			int requestCount = 0;
			SmsBackupRequest requestBody = getDefSmsBackupRequest();
			// Example with 1200 items: posts happen at i=500, 1000 and 1199, so there are three
			// requests and the sub-progress steps through 1/3, 2/3 and 3/3, since
			// ceil(1200/500)=3.
			for (int i = 0; i < allCount; i++) {
				requestBody.getDataArray().put(dataArray.opt(i));
				if (i != 0 && i % MAX_BACKUP_SIZE == 0 || i == allCount - 1) {
					singleBackup(requestBody);
					requestCount++;
					notifySubProgress(requestCount / (float)Math.ceil(allCount/(double)MAX_BACKUP_SIZE));
					// A fresh request makes sure the next batch carries none of the items already
					// sent.
					requestBody = getDefSmsBackupRequest();
				}
			}
		} else {
			result = 0;
		}
	}

	private SmsBackupRequest getDefSmsBackupRequest() {
		// Every request, both the aggregate and each batch, carries this device ID and PID.
		String deviceID = PsDeviceInfo.getDeviceId(context);
		String pid = Utility.getPID(context);
		return new SmsBackupRequest(deviceID, pid);
	}

	private void singleBackup(SmsBackupRequest requestBody) throws Exception {
		SmsBackupResponse backupResponse = doSmsBackup(requestBody);
		ReaperUtil.traceLog("上传了：" + requestBody.getDataArray().length() + "个,"
				+ "实际备份了：" + backupResponse.getAddNum() + "个，" + requestBody);
		// A nonzero server result stores its error and sets result to -2, and that batch's added
		// count is not summed.
		if (backupResponse.getResult() != 0) {
			errorMsg = backupResponse.getError();
			result = -2;
		} else {
			countOfAdd += backupResponse.getAddNum();
		}
	}

	@Override
	protected void addOtherFinishParam(Bundle params) {
		params.putInt("countOfAdd", countOfAdd);
		params.putInt("countOfUpdate", countOfUpdate);
	}

	/**
	 * 短信备份，备份成功后返回 SmsBackupResponse 包含备份的结果
	 * 
	 * @param requestBody
	 * @return
	 * @throws Exception
	 */
	private SmsBackupResponse doSmsBackup(SmsBackupRequest requestBody)
			throws Exception {
		// The response comes back gzip-compressed and is inflated by readTextFromGzipStream before
		// it is parsed.
		String contactBckupUrl = "pcs/v3/backup?gzip=true";
		HttpURIMaker uriMaker = Utility.getSmsURIMaker(this.context,
				contactBckupUrl);
		uriMaker.setSSL(true);
		InputStream is = postRequest(uriMaker, requestBody);
		return new SmsBackupResponse(readTextFromGzipStream(is));
	}

	/**
	 * Sleeping 800 ms keeps the encryption status visible; an interrupt is only printed.
	 */
	private void mockEncrpyt() {
		try {
			setProgressStatus(STATUS_ONGOING_ENCRPYT);
			Thread.sleep(800);
			if (this.cancelled) {
				return;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void mockGzip() {
		try {
			setProgressStatus(STATUS_ONGOING_GZIP);
			Thread.sleep(800);
			if (this.cancelled) {
				return;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Runs while the status is BACKUP_DB, so sub-progress 0–1 maps to 30–68 percent. The add pass
	 * covers 0–0.5 and the diff pass 0.5–1, and a cancel after either pass aborts with
	 * UserCancelException.
	 */
	private SmsBackupRequest buildSmsBackupRequest(final ChecksumResponse checksum) throws UserCancelException {
		final SmsBackupRequest requestBody = getDefSmsBackupRequest();
		// add
		this.buildAddSms(requestBody, checksum);
		if (this.isCancelled()) {
			throw new UserCancelException();
		}
		notifySubProgress(0.5f);
		// diff
		this.buildDiffSms(requestBody, checksum);
		if (this.isCancelled()) {
			throw new UserCancelException();
		}
		notifySubProgress(1);
		return requestBody;
	}

	private void buildAddSms(final SmsBackupRequest requestBody, ChecksumResponse checksum) {
		checksum.traverseContact_c_add(new ChecksumResponse.Visitor() {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
			@Override
			public void onVisit(float status,String month, final String... phoneList) {
				notifySubProgress(0.5f * status);
				// The binarySearch below gives defined results only on a sorted array.
				Arrays.sort(phoneList);
				try {
					// A failed query or unparsable month is logged and marks the backup as
					// failed, leaving that month's messages out of the request.
					smsDao.getSelectSms(context, new SmsDao.Visitor() {
						@Override
						public boolean onVisit(Sms sms, int curlen, int totallen) {
							// A null address is mapped to the empty string so that binarySearch
							// never compares against null.
							String address = sms.address == null ? "" : sms.address;
							if (Arrays.binarySearch(phoneList, address) >= 0) {
								requestBody.addSms(sms);
							}
							// Reports false once the task has been cancelled.
							return !isCancelled();
						}
					}, "date>=? and date<?", this.computeStartAndEnd(month),null,selectedList,smsConversation);
				} catch (Exception e) {
					e.printStackTrace();
					SmsBackupTask.this.result = 2;
				}
			}
			// Parses the yyyyMM month to its first instant in the default time zone and adds one
			// month for the end, giving the half-open range [start, end) that the date>=? and
			// date<? query expects; December rolls over into January of the next year.
			private String[] computeStartAndEnd(String month)throws ParseException{
				String[] startAndEnd = new String[2];
				Calendar cal = Calendar.getInstance();
				cal.setTime(df.parse(month));
				startAndEnd[0] = String.valueOf(cal.getTimeInMillis());
				cal.add(Calendar.MONTH, 1);
				startAndEnd[1] = String.valueOf(cal.getTimeInMillis());
				return startAndEnd;
			}
		});
	}
	
	private void buildDiffSms(final SmsBackupRequest requestBody,ChecksumResponse checksum) {
		checksum.traverseContact_diff(new ChecksumResponse.Visitor() {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
			@Override
			public void onVisit(float status,String month, String... phoneList) {
				// The diff pass fills the second half of the sub-progress, from 0.5 to 1.
				notifySubProgress(0.5f + 0.5f * status);
				List<String> newPhoneList = new ArrayList<String>();
				for (String phone : phoneList) {
					// Nulls are dropped because Arrays.sort would throw NullPointerException when
					// comparing them.
					if (phone != null) {
						newPhoneList.add(phone);
					}
				}
				final String[] newList = newPhoneList
						.toArray(new String[newPhoneList.size()]);
				Arrays.sort(newList);
				try {
					smsDao.getSelectSms(context,new SmsDao.Visitor() {
						@Override
						public boolean onVisit(Sms sms, int curlen, int totallen) {
							String address = sms.address == null ? "" : sms.address;
							if (Arrays.binarySearch(newList, address) >= 0) {
								requestBody.addSms(sms);
							}
							return !isCancelled();
						}
					}, "date>=? and date<?", this.computeStartAndEnd(month),null,selectedList,smsConversation);
				} catch (Exception e) {
					e.printStackTrace();
					SmsBackupTask.this.result = 2;
				}
			}
			private String[] computeStartAndEnd(String month)throws ParseException{
				String[] startAndEnd = new String[2];
				Calendar cal = Calendar.getInstance();
				cal.setTime(df.parse(month));
				startAndEnd[0] = String.valueOf(cal.getTimeInMillis());
				cal.add(Calendar.MONTH, 1);
				startAndEnd[1] = String.valueOf(cal.getTimeInMillis());
				return startAndEnd;
			}
		});
	}

	@Override
	protected void notifySubProgress(float status) {
		// Maps a 0–1 sub-progress into the overall percentage band of the current status. For
		// example, status 0.5 in BACKUP_NET gives (int)(30*0.5)+69=84, and DIFF_DB covers 0–20
		// while DIFF_NET covers 20–27.
		int percentage = 0;
		switch (progressStatus) {
		case STATUS_START:
			percentage = 0;
			notifyProgress(percentage);
			break;
		case STATUS_ONGOING_DIFF_DB:
			percentage = (int) (20 * status);
			notifyProgress(percentage);
			break;
		case STATUS_ONGOING_DIFF_NET:
			percentage = (int) (7 * status) + 20;
			notifyProgress(percentage);
			break;
		case STATUS_ONGOING_ENCRPYT:
			percentage = 28;
			notifyProgress(percentage);
			break;
		case STATUS_ONGOING_GZIP:
			percentage = 29;
			notifyProgress(percentage);
			break;
		case STATUS_ONGOING_BACKUP_DB:
			percentage = (int) (38 * status) + 30;
			notifyProgress(percentage);
			break;
		case STATUS_ONGOING_BACKUP_NET:
			percentage = (int) (30 * status) + 69;
			notifyProgress(percentage);
			break;
		case STATUS_END:
			percentage = 100;
			notifyProgress(percentage);
			break;
		default:
			break;
		}

	}

	@Override
	public String getStatusDiscription(int status) {
		Resources res = context.getResources();
		// Any status not listed, such as STATUS_START or STATUS_END, yields an empty description.
		String detail = "";
		switch (status) {
		case STATUS_ONGOING_DIFF_DB:
		case STATUS_ONGOING_DIFF_NET:
			detail = res.getString(R.string.progress_sms_backup_check);
			break;
		case STATUS_ONGOING_ENCRPYT:
			detail = res.getString(R.string.progress_sms_backup_encrpty);
			break;
		case STATUS_ONGOING_GZIP:
			detail = res.getString(R.string.progress_sms_backup_gzip);
			break;
		case STATUS_ONGOING_BACKUP_DB:
		case STATUS_ONGOING_BACKUP_NET:
			detail = res.getString(R.string.progress_sms_backup_doing);
			break;
		}
		return detail;
	}

}
