/*
 * Shared base for call-log tasks that compares the device's call log with the server.
 * startCompareCalllog resets the static uid-to-row-id map, then doCallogCompare builds a checksum
 * request in a database phase and posts it in a network phase, setting a progress status before
 * each. The request is built by walking every call log, deleting a record whose uid matches the
 * one just before it, and grouping the rest by month and then by phone number into counts and date
 * sums. Subclasses supply notifySubProgress, which setProgressStatus uses to close one stage and
 * open the next.
 */
package com.lenovo.leos.cloud.sync.calllog.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.calllog.dao.CalllogDao;
import com.lenovo.leos.cloud.sync.calllog.dao.CalllogDaoImpl;
import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.ChecksumRequest;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public abstract class CalllogTaskAdapter extends TaskAdapter{
	public static final String MODE_NAME = "CALLLOG-";
	public static final String DFT_EXPORT_FORMAT = ".zip";
	
	public static final int STATUS_ONGOING_DIFF_DB = 1001;
	public static final int STATUS_ONGOING_DIFF_NET = 1002;
	public static final int STATUS_ONGOING_BACKUP_DB = 1003;
	public static final int STATUS_ONGOING_BACKUP_NET = 1004;
	protected CalllogDao calllogDao = new CalllogDaoImpl();
	protected List<String> blackList;
	/**
	 * Static, so it is shared by every instance of every subclass; startCompareCalllog replaces it
	 * with an empty map and the checksum visitor fills it with uid to row id for each kept record.
	 */
	protected static Map<String, String> CALLLOG_UID2ID ;
	public CalllogTaskAdapter(Context context) {
		super(context);
	}
	
	/**
	 * A nonzero result code in the reply sets errorMsg and result to -2, but the response is
	 * returned either way so callers can still read it.
	 */
	protected ChecksumResponse startCompareCalllog() throws Exception {
		CALLLOG_UID2ID = new HashMap<String, String>();
		ChecksumResponse response = doCallogCompare();
		if (response.getResult() != 0) {
			errorMsg = response.getError();
			result = -2;
		}
		return response;
	}
	protected ChecksumResponse doCallogCompare() throws Exception {
		setProgressStatus(STATUS_ONGOING_DIFF_DB);
		ChecksumRequest request = buildGroupCheckSumRequest(context);
		String contactBckupUrl = "callhistory/api/v2/checksum?gzip=true";

		HttpURIMaker uriMaker = Utility.getCalllogURIMaker(context, contactBckupUrl);

		setProgressStatus(STATUS_ONGOING_DIFF_NET);
		// A cancel during the post is only noticed after it returns, before the reply is parsed.
		InputStream in = postRequest(uriMaker, request);
		if (isCancelled()) {
			throw new UserCancelException();
		}

		ChecksumResponse response = new ChecksumResponse(readTextFromGzipStream(in));
		return response;
	}
	/**
	 * Throws UserCancelException if the task was cancelled during the traversal, so a partly built
	 * request is never returned.
	 */
	protected ChecksumRequest buildGroupCheckSumRequest(final Context context) throws UserCancelException {
		String deviceID = PsDeviceInfo.getDeviceId(context);
		String pid = Utility.getPID(context);
		final ChecksumRequest requestBody = new ChecksumRequest(deviceID, pid);
		// traverse all data
		CalllogDao.Visitor visitor = new CalllogDao.Visitor() {

			List<Calllog> calllogList = new ArrayList<Calllog>();
			String lastMonth = null;// month of the previous call log
			String curMonth = null;// month of the current call log
			String lastCalllogUid = null;
			String curCalllogUid = null;
			// Month key used to split the traversal; calls in the same calendar month share a key.
			SimpleDateFormat df = new SimpleDateFormat("yyyyMM");
			@Override
			public boolean onVisit(Calllog calllog, int index, int count) {
				// Sub-progress is the fraction visited, e.g. index 4 of 10 gives 0.5.
				notifySubProgress(1.0f * (index + 1) / count);
				// Blacklisted numbers are left out of the request, but the last-record check still
				// runs so a blacklisted final record does not stop the final month being flushed.
				if (SmsUtil.isBlackListContainsPhone(blackList, calllog.number)) {
					checkbuildRequest(index, count);
					return isCancelled() ? false : true;
				}
				curCalllogUid = calllog.uid();
				// Only adjacent records are compared, so a duplicate uid is caught only when the
				// traversal puts the two records next to each other.
				if (lastCalllogUid != null && lastCalllogUid.equals(curCalllogUid)) {
					calllogDao.delCalllog(context,calllog._id);// same uid as the previous call log: treat it as a duplicate and delete it
				} else {
					CALLLOG_UID2ID.put(calllog.uid(), "" + calllog._id);
					curMonth = df.format(new Date(calllog.date));
					// On a month change the list still holds the previous month and lastMonth
					// still names it, because lastMonth is updated only afterwards; the list is
					// then restarted with the current call.
					if (lastMonth != null && !lastMonth.equals(curMonth)) {
						buildRequest();
						calllogList.clear();
						calllogList.add(calllog);
					} else {
						calllogList.add(calllog);
					}
					lastMonth = curMonth;
					lastCalllogUid = calllog.uid();
				}
				checkbuildRequest(index, count);
				return isCancelled() ? false : true;
			}
			// Flushes the open month at the last index; an empty list adds nothing.
			private void checkbuildRequest(int index, int count) {
				// check if is last call log
				if (index == count - 1 && calllogList.size() > 0) {
					buildRequest();
				}
			}
			
			// Sorts the month's calls and emits one entry per run of consecutive equal numbers
			// with its count and date sum. Example: numbers A, A, B with dates 10, 20, 30 give (A,
			// 2, 30) then (B, 1, 30).
			private void buildRequest() {
				Collections.sort(calllogList, new Calllog.CalllogComparator());
				String lastAddr = null;
				int len = 0;
				long timesum = 0;
				for (int i = 0, num = calllogList.size(); i < num; i++) {
					Calllog calllog = calllogList.get(i);
					String curAddr = calllog.number;
					if (lastAddr != null && !lastAddr.equals(curAddr)) {
						requestBody.addMonthData(lastMonth,
								lastAddr, len, timesum,null);
						len = 1;
						timesum = calllog.date;
					} else {
						len++;
						timesum += calllog.date;
					}
					lastAddr = curAddr;
				}
				// Emits the final run, which the loop never reaches; an empty list leaves len at 0
				// and adds nothing.
				if (len > 0) {
					requestBody.addMonthData(lastMonth,
							lastAddr, len, timesum,null);
				}
			}
		};
		// Traversal is requested with "date", which the month grouping relies on to keep each
		// month's records together.
		calllogDao.traverseAllCalllog(context, visitor, "date");
		if (isCancelled()) {
			throw new UserCancelException();
		}
		return requestBody;
	}
	
	/**
	 * Reports 1.0 under the old status, switches, then reports 0.0 under the new one; status 10000
	 * is also reported as 1.0 at once.
	 */
	protected void setProgressStatus(int status) {
		Log.d("SmsTaskAdapter.java", "change progress status : " + status);
		notifySubProgress(1.0f);
		this.progressStatus = status;
		notifySubProgress(0.0f);
		if (10000 == status) {
			notifySubProgress(1.0f);
		}
	}
	
	/**
	 * Stores the user name and changed count as parameters, then tracks the event with the result
	 * as its label and the elapsed time cut to an int.
	 */
	protected void reaperRecord(String category, String action,
			String currentUser, int result, long costTime, String operateType,
			int changeNum) {
		ReaperUtil.setParam(1, "userName", currentUser);
		ReaperUtil.setParam(2, "calllogNum",
				changeNum + "");
		ReaperUtil.trackEvent(category, action, String.valueOf(result),
				Long.valueOf(costTime).intValue());
	}
	/**
	 * percent runs from 0 to 1 of the current stage; subclasses map it onto overall progress.
	 */
	protected abstract void notifySubProgress(float percent);
}
