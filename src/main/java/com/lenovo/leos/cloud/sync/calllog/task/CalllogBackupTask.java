/*
 * Uploads local call logs that the server lacks or holds differently. start checks the server,
 * skips all work when the device has no call logs, and runs the inherited comparison. It then
 * builds a request from the checksum's client-add and diff entries by scanning the local call log
 * month by month and matching phone numbers, posts it gzip-compressed and reads the add count
 * back. The shared result field carries the outcome between steps and is set from exceptions in
 * start, and the finally block records the run and notifies completion.
 */
package com.lenovo.leos.cloud.sync.calllog.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.CalllogBackupRequest;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.CalllogBackupResponse;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.calllog.util.CalllogUtil;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;

public class CalllogBackupTask extends CalllogTaskAdapter {

	/**
	 * Stage codes passed to setProgressStatus; notifySubProgress and getStatusDiscription both
	 * switch on these values.
	 */
	public static final int STATUS_ONGOING_ENCRPYT     = 1003;
	public static final int STATUS_ONGOING_GZIP        = 1004;
	public static final int STATUS_ONGOING_BACKUP_DB   = 1005;
	public static final int STATUS_ONGOING_BACKUP_NET  = 1006;
	/**
	 * 添加的通话记录数量
	 */
	private int countOfAdd = 0;
	/**
	 * 更新的通话记录数量
	 */
	private int countOfUpdate = 0;

	public CalllogBackupTask(Context context) {
		super(context);
	}

	@Override
	public int start() {
		long startTime = System.currentTimeMillis();
		try {
			// An unreachable server is raised as an IOException so it reaches the IOException
			// branch below, giving -3, or 1 when cancelled.
			if (!Utility.isServerReachable(context, netCancelLister)) {
				throw new IOException();
			}
			Log.d("task_test", "CalllogBackupTask start");
			setProgressStatus(STATUS_START);
			String calllogCount = CalllogUtil.doQueryLocalCalllogNumber(context);
			// An empty or zero count skips comparison and upload and sets 110, which is then
			// handled like success; a non-numeric count throws NumberFormatException and ends in
			// the generic branch with 2.
			if (!TextUtils.isEmpty(calllogCount) && Integer.parseInt(calllogCount) != 0) {
				ChecksumResponse checksum = startCompareCalllog();
				// startCompareCalllog sets result; the upload runs only when the comparison left
				// it at 0.
				if (result == 0) {
					startBackupCalllog(checksum);
				}
			} else {
				// no local call logs
				result = 110;
			}
			// Only success or the empty case store the backed-up flag and time and move to
			// STATUS_END; error codes leave both settings untouched.
			if (result == 0 || result == 110) {
				SettingTools.saveBoolean(context, "CHECK_CALLLOG_BACKED", true);
				SettingTools.saveLong(context, "CHECK_CALLLOG_LAST_BACKED_TIME", new Date().getTime());
				setProgressStatus(STATUS_END);
			}
		} catch (STAuthorizationException se) {
			se.printStackTrace();
			result = 4;
		} catch (UserCancelException e) {
			result = 1;
		} catch (UnknownHostException e) {
			result = 6;
		} catch (IOException e) {
			if (isCancelled()) {
				result = 1;
			} else {
				result = -3;
			}
		} catch (Exception e) {
			e.printStackTrace();
			ReaperUtil.traceThrowableLog(e);
			if (isCancelled()) {
				result = 1;
			} else {
				result = 2;
			}
		} finally {
			// Runs for every outcome, exceptions included, so each run is recorded with its
			// result, duration and added count, and listeners always get the finish notice.
			reaperRecord("PCMCalllog", "CAB", Utility.getUserName(context), result,
					System.currentTimeMillis() - startTime, "1", countOfAdd);
			notifyFinish();
		}
		Log.d("task_test", "CalllogBackupTask finish");
		return result;
	}

	private void startBackupCalllog(ChecksumResponse checksum) throws Exception {
		CalllogBackupResponse backupResponse = doCalllogBackup(checksum);
		// A null response means the checksum held nothing to upload, which counts as success.
		if (backupResponse == null) {
			result = 0;
		} else if (backupResponse.getResult() != 0) {
			errorMsg = backupResponse.getError();
			result = -2;
		} else{
			// On success only the server's add count is kept.
			countOfAdd = backupResponse.getAddNum();
		}
	}

	@Override
	protected void addOtherFinishParam(Bundle bundle) {
		bundle.putInt("countOfAdd", countOfAdd);
		bundle.putInt("countOfUpdate", countOfUpdate);
	}

	private CalllogBackupResponse doCalllogBackup(ChecksumResponse checksum) throws Exception {
		CalllogBackupResponse backupResponse = null;

		// With neither client-only nor differing entries, no request is sent and null is returned.
		if (!checksum.hasCAdd() && !checksum.hasDiff()) {
			result = 0;
			return backupResponse;
		}

		mockEncrpyt();

		String contactBckupUrl = "callhistory/api/v2/backup?gzip=true";
		HttpURIMaker uriMaker = Utility.getCalllogURIMaker(context, contactBckupUrl);

		mockGzip();

		// Building runs under STATUS_ONGOING_BACKUP_DB and posting under
		// STATUS_ONGOING_BACKUP_NET, which notifySubProgress maps to 23-24 and 24-99.
		setProgressStatus(STATUS_ONGOING_BACKUP_DB);
		CalllogBackupRequest requestBody = buildCalllogBackupRequest(context, checksum);

		setProgressStatus(STATUS_ONGOING_BACKUP_NET);
		InputStream is = postRequest(uriMaker, requestBody);

		// The response body is gzip text, decoded before parsing.
		backupResponse = new CalllogBackupResponse(readTextFromGzipStream(is));

		return backupResponse;
	}

	/**
	 * Only reports the encrypt stage and pauses 800 ms; nothing is encrypted here.
	 */
	private void mockEncrpyt() {
		try {
			setProgressStatus(STATUS_ONGOING_ENCRPYT);
			Thread.sleep(800L);
			if (cancelled) {
				return;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void mockGzip() {
		try {
			setProgressStatus(STATUS_ONGOING_GZIP);
			Thread.sleep(800L);
			if (cancelled) {
				return;
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private CalllogBackupRequest buildCalllogBackupRequest(Context context, ChecksumResponse checksum)
			throws UserCancelException {
		String deviceId = PsDeviceInfo.getDeviceId(context);
		String pid = Utility.getPID(context);
		CalllogBackupRequest requestBody = new CalllogBackupRequest(deviceId, pid);
		// C_ADD
		buildAddCalllog(requestBody, checksum);
		// Cancel is checked between the two halves, so a cancelled task throws
		// UserCancelException, which start maps to 1.
		if (isCancelled()) {
			throw new UserCancelException();
		}
		// Reports 0.5 after the adds and 1.0 after the diffs; the two builders fill the 0-0.5 and
		// 0.5-1 ranges in between.
		notifySubProgress(0.5f);
		// DIFF
		buildDiffCalllog(requestBody, checksum);
		if (isCancelled()) {
			throw new UserCancelException();
		}
		notifySubProgress(1.0f);
		return requestBody;
	}

	private void buildAddCalllog(final CalllogBackupRequest requestBody, final ChecksumResponse checksum) {
		checksum.traverseContactCAdd(new ChecksumResponse.Visitor() {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

			@Override
			public void onVisit(float progress, final String month, final String... phoneList) {
				// Each visited month reports half of the checksum's progress; e.g. 0.4 gives 0.2,
				// which under STATUS_ONGOING_BACKUP_DB still shows 23 because (int) (1 * 0.2) is
				// 0.
				notifySubProgress(0.5f * progress);
				// Sorting is required for the binary search below.
				Arrays.sort(phoneList);
				try {
					calllogDao.traverseCalllog(context, new CalllogDao.Visitor() {
						@Override
						public boolean onVisit(Calllog calllog, int cur, int total) {
							// A null number becomes an empty string so the search key is never
							// null.
							String number = (calllog.number == null) ? "" : calllog.number;
							if (Arrays.binarySearch(phoneList, number) >= 0) {
								// Drops the milliseconds, e.g. 1234567 becomes 1234000.
								calllog.date = (calllog.date / 1000) * 1000;
								requestBody.addCalllog(calllog);
							}
							// Returns false once the task is cancelled.
							return !isCancelled();
						}
					}, "date>=? and date<?", computeStartAndEnd(month));
				} catch (Exception e) {
					e.printStackTrace();
					// onVisit cannot throw checked exceptions, so DAO or date-parse failures are
					// rethrown unchecked.
					throw new RuntimeException(e);
				}
			}

			// Returns the first instant of the given month and of the next month as millisecond
			// strings in the default time zone, for the half-open query "date>=? and date<?";
			// Calendar.add rolls December over into January of the next year.
			private String[] computeStartAndEnd(String yyyyMM) throws ParseException {
				String[] retVal = new String[2];
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(df.parse(yyyyMM));
				retVal[0] = String.valueOf(calendar.getTimeInMillis());
				calendar.add(Calendar.MONTH, 1);
				retVal[1] = String.valueOf(calendar.getTimeInMillis());
				return retVal;
			}
		});
	}

	private void buildDiffCalllog(final CalllogBackupRequest requestBody, ChecksumResponse checksum) {
		// Same number matching as the add pass, but over the diff months and the upper half of the
		// sub-progress.
		checksum.traverseContactDiff(new ChecksumResponse.Visitor() {
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");

			@Override
			public void onVisit(float progress, final String month, final String... phoneList) {
				// E.g. a checksum progress of 0.4 here gives 0.7.
				notifySubProgress(0.5f * progress + 0.5f);//后半的50%
				Arrays.sort(phoneList);
				try {
					calllogDao.traverseCalllog(context, new CalllogDao.Visitor() {
						@Override
						public boolean onVisit(Calllog calllog, int cur, int total) {
							String number = (calllog.number == null) ? "" : calllog.number;
							if (Arrays.binarySearch(phoneList, number) >= 0) {
								calllog.date = (calllog.date / 1000) * 1000;
								requestBody.addCalllog(calllog);
							}
							return !isCancelled();
						}
					}, "date>=? and date<?", computeStartAndEnd(month));
				} catch (Exception e) {
					e.printStackTrace();
					throw new RuntimeException(e);
				}
			}

			private String[] computeStartAndEnd(String yyyyMM) throws ParseException {
				String[] retVal = new String[2];
				Calendar calendar = Calendar.getInstance();
				calendar.setTime(df.parse(yyyyMM));
				retVal[0] = String.valueOf(calendar.getTimeInMillis());
				calendar.add(Calendar.MONTH, 1);
				retVal[1] = String.valueOf(calendar.getTimeInMillis());
				return retVal;
			}
		});
	}

	@Override
	protected void notifySubProgress(float percent) {
		// Maps the current stage and a 0-1 fraction to an overall percent; e.g. during
		// STATUS_ONGOING_BACKUP_NET a fraction of 0.5 gives 24 + 37 = 61. Unlisted statuses report
		// nothing.
		switch (progressStatus) {
		case STATUS_START:
			notifyProgress(0);
			break;
		case STATUS_ONGOING_DIFF_DB:// 0-15的15%
			notifyProgress((int) (15 * percent));
			break;
		case STATUS_ONGOING_DIFF_NET:// 15-20的5%
			notifyProgress(15 + (int) (5 * percent));
			break;
		case STATUS_ONGOING_ENCRPYT:
			notifyProgress(21);
			break;
		case STATUS_ONGOING_GZIP:
			notifyProgress(22);
			break;
		case STATUS_ONGOING_BACKUP_DB:
			notifyProgress(23 + (int) (1 * percent));// 23
			break;
		case STATUS_ONGOING_BACKUP_NET:
			notifyProgress(24 + (int) (75 * percent));// 99
			break;
		case STATUS_END:
			notifyProgress(100);
			break;
		}
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		// Statuses without a case, such as start and end, yield the empty string.
		String desc = "";
		Resources res = context.getResources();
		switch (progressStatus) {
		case STATUS_ONGOING_DIFF_DB:
		case STATUS_ONGOING_DIFF_NET:
			desc = res.getString(R.string.progress_calllog_backup_check);
			break;
		case STATUS_ONGOING_ENCRPYT:
			desc = res.getString(R.string.progress_calllog_backup_encrpty);
			break;
		case STATUS_ONGOING_GZIP:
			desc = res.getString(R.string.progress_calllog_backup_gzip);
			break;
		case STATUS_ONGOING_BACKUP_DB:
		case STATUS_ONGOING_BACKUP_NET:
			desc = res.getString(R.string.progress_calllog_backup_doing);
			break;
		}
		return desc;
	}
}
