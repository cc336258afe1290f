/*
 * Downloads call logs that the server holds but the device lacks or holds differently, and writes
 * them to the device call log. start checks the server and runs the inherited comparison. The
 * restore request is built from the checksum's server-add and diff arrays and posted
 * gzip-compressed. Each returned call log is then inserted or updated, depending on whether its
 * uid already maps to a local id in CALLLOG_UID2ID. The shared result field carries the outcome
 * between steps, exceptions set it in start, and the finally block records the run and notifies
 * completion.
 */
package com.lenovo.leos.cloud.sync.calllog.task;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.CalllogRestoreRequest;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.CalllogRestoreResponse;
import com.lenovo.leos.cloud.sync.calllog.protocol.v2.ChecksumResponse;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.lsf.account.PsDeviceInfo;

import java.io.IOException;
import java.io.InputStream;
import java.net.UnknownHostException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class CalllogRestoreTask extends CalllogTaskAdapter {

	/**
	 * Same values as the backup stages but with network before database; notifySubProgress and
	 * getStatusDiscription switch on them.
	 */
	public static final int STATUS_ONGOING_ENCRPYT     = 1003;
	public static final int STATUS_ONGOING_GZIP        = 1004;
	public static final int STATUS_ONGOING_RESTORE_NET = 1005;
	public static final int STATUS_ONGOING_RESTORE_DB  = 1006;
	/**
	 * 添加的通话记录数量
	 */
	private int countOfAdd = 0;
	/**
	 * 更新的通话记录数量
	 */
	private int countOfUpdate = 0;

	public CalllogRestoreTask(Context context) {
		super(context);
	}

	@Override
	public int start() {
		long startTime = System.currentTimeMillis();
		try {
			// An unreachable server is raised as an IOException, giving -3, or 1 when cancelled.
			if (!Utility.isServerReachable(context, netCancelLister)) {
				throw new IOException();
			}

			Log.d("task_test", "CalllogRestoreTask start");
			setProgressStatus(STATUS_START);
			ChecksumResponse checksum = startCompareCalllog();
			// Restore runs only when the inherited comparison left result at 0.
			if (result == 0) {
				startRestoreCalllog(checksum);
			}
		} catch (STAuthorizationException se) {
			se.printStackTrace();
			result = 4;
		} catch (UnknownHostException e) {
			result = 6;
		} catch (IOException e) {
			if (isCancelled()) {
				result = 1;
			} else {
				result = -3;
			}
		} catch (UserCancelException e) {
			result = 1;
		} catch (Exception e) {
			e.printStackTrace();
			ReaperUtil.traceThrowableLog(e);
			if (isCancelled()) {
				result = 1;
			} else {
				result = 2;
			}
		} finally {
			// Runs for every outcome, so each run is recorded with its result, duration and added
			// count, and listeners always get the finish notice.
			reaperRecord("PCMCalllog", "CAR", Utility.getUserName(context), result,
					System.currentTimeMillis() - startTime, "2", countOfAdd);
			notifyFinish();
		}
		Log.d("task_test", "CalllogRestoreTask finish");
		return result;
	}

	@Override
	protected void addOtherFinishParam(Bundle bundle) {
		bundle.putInt("countOfAdd", countOfAdd);
		bundle.putInt("countOfUpdate", countOfUpdate);
	}

	private void startRestoreCalllog(ChecksumResponse checksum) throws Exception {
		CalllogRestoreResponse restoreResponse = doRestoreRequest(context, checksum);
		// Null means nothing was restored; result was already set to 0.
		if (restoreResponse != null) {
			if (restoreResponse.getResult() != 0) {
				errorMsg = restoreResponse.getError();
				result = -2;
			}

			// Local writes happen only when both the earlier result and the server result are 0.
			if (result == 0 && restoreResponse.getResult() == 0) {
				setProgressStatus(STATUS_ONGOING_RESTORE_DB);
				save(restoreResponse);
				setProgressStatus(STATUS_END);
			}
		}
	}

	private void save(CalllogRestoreResponse restoreResponse) throws UserCancelException {
		List<Calllog> calllogAllLocal = restoreResponse.getAllCalllog();
		// A total of 0 skips the loop, so the division below never runs with a zero count.
		int cur = 0, total = calllogAllLocal.size();
		countOfAdd = 0;
		countOfUpdate = 0;
		for (Calllog calllog : calllogAllLocal) {
			// Cancel is checked outside the try, so UserCancelException leaves the loop instead of
			// being caught per item.
			if (isCancelled()) {
				throw new UserCancelException();
			}
			try {
				// types outside 1..3 fall back to 1
				if (calllog.type > 3
						|| calllog.type < 1) {
					calllog.type = 1;
				}
				// Progress counts only stored items: with total 4 the first gives 0.25, shown as
				// 24 + 18 = 42; after a skipped or failed item cur does not advance, so the next
				// fraction repeats.
				notifySubProgress(1.0f * (cur + 1) / total);
				// 服务端ID在本地数据库中没有对应的本地ID，做新增
				if (CALLLOG_UID2ID.get(calllog.uid()) == null) {
					String value = calllogDao.createCalllog(context, calllog);
					// An empty id from the insert skips the item without mapping or counting it.
					if (TextUtils.isEmpty(value)) {
						continue;
					}
					// Recording the new id makes a later item with the same uid update instead of
					// insert.
					CALLLOG_UID2ID.put(calllog.uid(), value);
					countOfAdd++;
				} else {// 服务器ID在本地数据库中有对应的本地ID，做更新
					// The stored id must be numeric; otherwise a NumberFormatException is caught
					// below and the item is skipped after error feedback.
					calllog._id = Integer.valueOf(CALLLOG_UID2ID.get(calllog.uid()));
					calllogDao.updateCalllog(context, calllog);
					countOfUpdate++;
				}
				cur++;
			} catch (Exception e) {
				// Per-item failures are reported and the loop goes on with the next call log.
				e.printStackTrace();
				Utility.errorFeedBack(context, e, "calllog");
			}
		}
	}

	private CalllogRestoreRequest buildRestoreRequest(Context context, ChecksumResponse checksum) throws Exception {
		String deviceId = PsDeviceInfo.getDeviceId(context);
		String pid = Utility.getPID(context);
		CalllogRestoreRequest requestBody = new CalllogRestoreRequest(deviceId, pid);
		/*
		 * 对与可服务端数据，如果本地数据没有，则向客户端新增数据。
		 * 如果客户端与服务端数据md5不一致，则以服务器数据覆盖掉客户端数据
		 */
		buildCalllogRestoreRequest(requestBody, checksum);// S_ADD & DIFF
		return requestBody;
	}

	private CalllogRestoreResponse doRestoreRequest(Context context, ChecksumResponse checksum) throws Exception {
		CalllogRestoreResponse restoreResponse = null;
		// With no server-only or differing entries, no request is sent and null is returned with
		// result 0.
		if (!checksum.hasSAdd() && !checksum.hasDiff()) {
			result = 0;
			return restoreResponse;
		}

		// Stage order is encrypt, gzip, build, network; the request is built while the last status
		// set is still STATUS_ONGOING_GZIP.
		mockEncrpyt();

		String restoreUrl = "callhistory/api/v2/revert?gzip=true";
		HttpURIMaker uriMaker = Utility.getCalllogURIMaker(context, restoreUrl);

		mockGzip();

		CalllogRestoreRequest requestBody = buildRestoreRequest(context, checksum);

		// The built request may still carry no data, in which case nothing is posted.
		if (!requestBody.hasRestoreData()) {
			result = 0;
			return null;
		}
		setProgressStatus(STATUS_ONGOING_RESTORE_NET);
		InputStream is = postRequest(uriMaker, requestBody);
		restoreResponse = new CalllogRestoreResponse(readTextFromGzipStream(is));
		return restoreResponse;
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

	private void buildCalllogRestoreRequest(CalllogRestoreRequest request, ChecksumResponse checksum) throws JSONException,
			UserCancelException {
		JSONArray preRequeset = checksum.getSAdd();
		// Server-add entries go in first, then the diff entries are appended.
		request.addRestoreBody(preRequeset);
		if (isCancelled()) {
			throw new UserCancelException();
		}
		// The last status set before these calls is STATUS_ONGOING_GZIP, so both show a flat 22.
		notifySubProgress(0.5f);
		addDiffToRestoreRequest(request, checksum);
		notifySubProgress(1.0f);
	}

	private void addDiffToRestoreRequest(CalllogRestoreRequest pre, ChecksumResponse checksum) throws JSONException,
			UserCancelException {
		JSONArray preRequeset = checksum.getDiff();
		if (isCancelled()) {
			throw new UserCancelException();
		}
		pre.addRestoreBody(preRequeset);
	}

	@Override
	protected void notifySubProgress(float percent) {
		// Maps the stage and fraction to an overall percent; the restore network stage shows 23
		// until the fraction reaches 1, while local saving spans 24 to 99.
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
		case STATUS_ONGOING_RESTORE_NET:
			notifyProgress(23 + (int) (1 * percent));
			break;
		case STATUS_ONGOING_RESTORE_DB:
			notifyProgress(24 + (int) (75 * percent));
			break;
		case STATUS_END:
			notifyProgress(100);
			break;
		}
	}

	@Override
	public String getStatusDiscription(int progressStatus) {
		// Statuses without a case, including start and end, give the empty string.
		String desc = "";
		Resources res = context.getResources();
		switch (progressStatus) {
		case STATUS_ONGOING_DIFF_DB:
		case STATUS_ONGOING_DIFF_NET:
			desc = res.getString(R.string.progress_calllog_restore_check);
			break;
		case STATUS_ONGOING_ENCRPYT:
			desc = res.getString(R.string.progress_calllog_restore_encrpty);
			break;
		case STATUS_ONGOING_GZIP:
			desc = res.getString(R.string.progress_calllog_restore_gzip);
			break;
		case STATUS_ONGOING_RESTORE_NET:
		case STATUS_ONGOING_RESTORE_DB:
			desc = res.getString(R.string.progress_calllog_restore_doing);
			break;
		}
		return desc;
	}
}
