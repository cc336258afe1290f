/*
 * Restores MMS messages from the cloud onto the device. start checks that the server can be
 * reached, then sends a checksum of the local messages through the inherited startCompareMms.
 * doRestoreRequest then applies the response in two passes: it updates selected messages that
 * appear in the diff list, and it downloads and inserts those that appear in the server-add list.
 * Each phase is announced with setProgressStatus, and notifySubProgress turns a phase plus a 0–1
 * fraction into an overall 0–100 progress value. Exceptions from any phase reach start, which maps
 * them to a result code; its finally block logs the outcome, clears the shared UID map and calls
 * notifyFinish.
 */
package com.lenovo.leos.cloud.sync.mms.task;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.mms.manager.MMSRevert;
import com.lenovo.leos.cloud.sync.mms.manager.MmsPhoneList;
import com.lenovo.leos.cloud.sync.mms.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.sync.mms.protocol.MmsRestoreRequest;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;
import com.lenovo.leos.cloud.sync.mms.util.MmsFileUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.util.ZipManager;
import com.lenovo.leos.cloud.sync.sms.task.SmsUpdateConversations;

import java.io.File;
import java.io.IOException;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsRestoreTask extends MmsTaskAdapter {

	/**
	 * Phase codes for this task. They must differ from STATUS_ONGOING_DIFF_DB (1001) and
	 * STATUS_ONGOING_DIFF_NET (1002), because both sets are case labels in the same switches in
	 * notifySubProgress and getStatusDiscription.
	 */
	public static final int STATUS_ONGOING_ENCRPYT = 1003;
	public static final int STATUS_ONGOING_GZIP = 1004;
	public static final int STATUS_ONGOING_RESTORE_NET = 1005;
	public static final int STATUS_ONGOING_RESTORE_DB = 1006;
	/**
	 * Incremented before each add attempt and decremented when the message already exists locally
	 * or its add fails, so after the add loop it holds the number of messages actually inserted.
	 */
	private int countOfAdd = 0;
	/**
	 * Counts selected messages that matched a server diff entry and were passed to updateMms.
	 */
	private int countOfUpdate = 0;

	public MmsRestoreTask(Context context) {
		super(context);
		MmsFileUtil.setApplicationContext(context);
	}

	public MmsRestoreTask(Context context, List<RequestMmsEntity> sms) {
		this(context);
		selectedMmsEntities = sms;
	}

	/**
	 * =====================================================================
	 * ===================== start point =============================
	 * =====================================================================
	 * */

	@Override
	public int start() {
		// Loaded first so that the restore checksum request and the exists checks in save and
		// needRestore all work from the same snapshot of local messages.
		localMmsEntities = mmsDao.getMmsEntities(context);
		long start = System.currentTimeMillis();
		Log.d("task_test", "MmsRestoreTask start");
		try {
			// An unreachable server is turned into an IOException, so it gets the same result code
			// as other network failures: -3, or 1 if cancelled.
			if (!Utility.isServerReachable(context, netCancelLister)) {
				throw new IOException();
			}
			setProgressStatus(STATUS_START);
			// false selects the checksum request built from localMmsEntities. A non-zero server
			// result sets result to -2, which skips the restore.
			ChecksumResponse checksumResponse = startCompareMms(false);
			if (result == 0) {
				startRestoreMms(checksumResponse);
			}

		} catch (STAuthorizationException e) {
			e.printStackTrace();
			result = 4;
		} catch (UnknownHostException e) {
			result = 6;
		} catch (IOException e) {
			e.printStackTrace();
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
			String currentUser = Utility.getUserName(context);
			int eventCode = result;
			long cost = System.currentTimeMillis() - start;
			String operationType = "2";
			reaperRecord("PCMMms", "MMR", currentUser,
					eventCode, cost, operationType, countOfAdd
							+ countOfUpdate);

			// The map is static and shared by all tasks, so it is emptied here once this task
			// finishes.
			if (MMS_UID2ID != null) {
				MMS_UID2ID.clear();
			}
			Log.d("task_test", "MmsRestoreTask finish");

			if (countOfAdd != 0) { // 一部分还原应该排除所有都是更新的情形
				Intent intent = new Intent(context, SmsUpdateConversations.class); // 更新会话
				context.startService(intent);
			}
			notifyFinish();
		}
		return result;
	}

	@Override
    protected void addOtherFinishParam(Bundle extra){
	    extra.putInt("countOfAdd", countOfAdd);
        extra.putInt("countOfUpdate", countOfUpdate);

        extra.putLong("flow", flow * 3L);
        extra.putLong("realFlow", flow);
    }

	/**
	 * =====================================================================
	 * ===================== restore operation ==============================
	 * =====================================================================
	 * */

	private void startRestoreMms(ChecksumResponse response) throws Exception {
		doRestoreRequest(context, response);
		setProgressStatus(STATUS_END);
	}

	private void save(RequestMmsEntity mmsMExtraction) throws Exception {

		try {
			boolean exist = mmsDao.exists(context, mmsMExtraction,
					localMmsEntities);
			if (!exist) {
				// The file at the temporary path is unzipped into the same path with "1" appended,
				// and createMms reads that expanded file.
				String destFile = mmsMExtraction.getTmpFilepath() + "1";
				ZipManager zipManager = new ZipManager();
				zipManager.releaseZipToFile(mmsMExtraction.getTmpFilepath(),
						destFile);
				mmsDao.createMms(context, mmsMExtraction, new File(destFile));
				if (isCancelled()) {
					throw new UserCancelException();
				}
			} else {
				// The caller already counted this message as an add, but a message already on the
				// device is not inserted, so the count is taken back.
				countOfAdd--;
			}
		} catch (IOException e) {
			mmsDao.removeDamagedDataAfterException(context, mmsMExtraction);
			throw e;
		} catch (UserCancelException e) {
			mmsDao.removeDamagedDataAfterException(context, mmsMExtraction);
			throw e;
		} catch (Exception e) {
			countOfAdd--;
			mmsDao.removeDamagedDataAfterException(context, mmsMExtraction);
			lastException = e;
			e.printStackTrace();
		} finally {
			// Runs on every path, including the rethrowing ones, so the cache directory is removed
			// after each message.
			MmsFileUtil.deleteMmsCacheDir();
		}

	}

	private void doDiffRestoreMms(RequestMmsEntity mmsMExtraction,
			ChecksumResponse response) throws JSONException {
		// needUpdate returns the first diff entry with the same address, date and type, or null
		// when this message has no diff entry.
		JSONObject json = needUpdate(mmsMExtraction, response);
		if (json != null) {
			mmsDao.updateMms(context, json);
			countOfUpdate++;
		}
	}

	private void doAddRestoreMms(MmsRestoreRequest bestRequest) throws Exception {
		MMSRevert revert = new MMSRevert(context, bestRequest.getRequestBody());
		// The entity returned by revert supplies the temporary file path that save unzips;
		// revert's getFlow is added to flow only after the save succeeds.
		RequestMmsEntity mmsMExtraction = revert.revert();

		if (isCancelled()) {
			throw new UserCancelException();
		}

		save(mmsMExtraction);

		flow += revert.getFlow();

		if (isCancelled()) {
			throw new UserCancelException();
		}
	}

	/**
	 * Updates the changed items and adds the missing ones.
	 * 
	 * @throws Exception
	 * */

	private List<RequestMmsEntity> doRestoreRequest(Context context,
			ChecksumResponse checksumClass) throws Exception {
		List<RequestMmsEntity> smsEntities = null;
		List<MmsRestoreRequest> list = null;
		// With nothing to add and nothing to update, the restore counts as a success with no work.
		// The list created below is returned empty either way, and startRestoreMms ignores it.
		if (!checksumClass.hasSAdd() && !checksumClass.hasDiff()) {
			result = 0;
			return null;
		} else {
			smsEntities = new ArrayList<RequestMmsEntity>();
		}

		mockEncrpyt();

		if (checksumClass.hasDiff()) {
			// This loop runs while the status is still STATUS_ONGOING_ENCRPYT, so all of its
			// notifySubProgress calls map to a fixed 28.
			int updateCount = checksumClass.getDiff().length();
			// Without an explicit selection, every message from MmsPhoneList is checked against
			// the diff list.
			if (selectedMmsEntities == null) {
				selectedMmsEntities = new MmsPhoneList(context).getPhoneList();
			}
			for (RequestMmsEntity mmsMExtraction : selectedMmsEntities) {
				try {
					// countOfUpdate grows only for selected messages that matched a diff entry. A
					// JSONException aborts the restore.
					notifySubProgress(((float) countOfUpdate) / updateCount);

					doDiffRestoreMms(mmsMExtraction, checksumClass);

					if (isCancelled()) {
						throw new UserCancelException();
					}
				} catch (UserCancelException e) {
					throw e;
				} catch (JSONException e) {
					e.printStackTrace();
					throw e;
				}
			}
		}

		mockGzip();

		if (checksumClass.hasSAdd()) {
			// Request building runs under STATUS_ONGOING_GZIP, so its progress reports stay at 29
			// until the status switches to STATUS_ONGOING_RESTORE_DB.
			list = buildMmsRestoreRequests(checksumClass);
			setProgressStatus(STATUS_ONGOING_RESTORE_DB);
			// This local count of requests shadows the field, and the field is post-incremented as
			// the numerator. With 4 requests the fractions are 0, 0.25, 0.5 and 0.75, which
			// notifySubProgress maps to 50, 62, 74 and 86.
			int countOfAdd = list.size();
			for (MmsRestoreRequest mmsRestoreRequest : list) {
				try {
					notifySubProgress(((float) this.countOfAdd++) / countOfAdd);
					doAddRestoreMms(mmsRestoreRequest);
				} catch (IOException e) {
					throw e;
				} catch (UserCancelException e) {
					throw e;
				} catch (Exception e) {
					this.countOfAdd--;
					lastException = e;
					e.printStackTrace();
				}
			}
			// If no message ended up inserted and at least one failure was recorded, the last
			// failure is thrown, so start reports an error instead of success.
			if (this.countOfAdd == 0 && lastException != null) {
				throw lastException;
			}
		}

		return smsEntities;
	}

	/**
	 * find missing sms
	 * 
	 * @throws JSONException
	 */
	private JSONObject needRestore(RequestMmsEntity sms,
			ChecksumResponse checkSumPackage) throws JSONException {
		// Scans every server-add entry. A match on address, date and type is returned only when
		// the message is not already stored locally; otherwise the scan continues with later
		// entries.
		JSONArray preRequeset = checkSumPackage.getServerAdd();
		for (int i = 0; i < preRequeset.length(); i++) {
			JSONObject json = preRequeset.getJSONObject(i);
			if (sms.getAddress().equals(json.getString("address"))
					&& sms.getDate() == json.getLong("date")
					&& sms.getType() == json.getInt("type")) {
				if (!mmsDao.exists(context, sms, localMmsEntities)) {
					return json;
				}
			}
		}
		return null;
	}

	private JSONObject needUpdate(RequestMmsEntity mmsMExtraction,
			ChecksumResponse checkSumPackage) throws JSONException {
		// Uses the same address, date and type key as needRestore but has no local-existence
		// check. An entry missing one of these keys raises JSONException.
		JSONArray diff = checkSumPackage.getDiff();
		for (int i = 0; i < diff.length(); i++) {
			JSONObject json = diff.getJSONObject(i);
			if (mmsMExtraction.getAddress().equals(json.getString("address"))
					&& mmsMExtraction.getDate() == json.getLong("date")
					&& mmsMExtraction.getType() == json.getInt("type")) {
				return json;
			}
		}
		return null;
	}

	/**
	 * =====================================================================
	 * ===================== extra preparation ==============================
	 * =====================================================================
	 * */
	private void mockEncrpyt() {
		try {
			// Moves to a fixed phase (progress 28 through setProgressStatus) and pauses 800 ms; an
			// interrupt is only logged.
			setProgressStatus(STATUS_ONGOING_ENCRPYT);
			Thread.sleep(800);
			if (cancelled) {

			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	private void mockGzip() {
		try {
			// Same as mockEncrpyt but for the gzip phase, whose progress is 29.
			setProgressStatus(STATUS_ONGOING_GZIP);
			Thread.sleep(800);
			if (cancelled) {

			}
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}

	/**
	 * =====================================================================
	 * ===================== build request ==============================
	 * =====================================================================
	 * */

	private List<MmsRestoreRequest> buildMmsRestoreRequests(
			ChecksumResponse checkSumPackage) throws Exception {
		// Falls back to the full phone list when no selection was passed in, and keeps it in
		// selectedMmsEntities for later passes.
		if (selectedMmsEntities == null) {
			MmsPhoneList mmsPhoneList = new MmsPhoneList(context);
			selectedMmsEntities = mmsPhoneList.getPhoneList();
		}
		MmsRestoreRequest request;
		String deviceId = Utility.getDeviceId(context);
		String pid = Utility.getPID(context);

		List<MmsRestoreRequest> requests = new ArrayList<MmsRestoreRequest>();

		JSONObject needRestore = null;
		int i = 1;
		int count = selectedMmsEntities.size();
		for (RequestMmsEntity mms : selectedMmsEntities) {
			needRestore = needRestore(mms, checkSumPackage);

			if (needRestore != null) {
				// Each matched message gets its own request carrying a single restore body, so
				// doAddRestoreMms handles the messages one at a time.
				request = new MmsRestoreRequest(deviceId, pid);
				request.addRestoreBody(needRestore);
				requests.add(request);

				if (isCancelled()) {
					throw new UserCancelException();
				}
			}

			// i counts every scanned message, matched or not, so the fraction reaches 1 on the
			// last message.
			notifySubProgress(((float) i++) / count);
		}

		if (isCancelled()) {
			throw new UserCancelException();
		}

		return requests;
	}

	/**
	 * Maps the sub progress of the current status onto the overall progress
	 * shown in the status bar.
	 * */
	@Override
	protected void notifySubProgress(float partProgress) {
		// Overall progress ranges are: diff DB 0–20, diff net 20–27, encrypt 28, gzip 29, restore
		// net 30–50, restore DB 50–98, end 100. For example, 0.5 during STATUS_ONGOING_DIFF_NET
		// gives (int) 3.5 + 20 = 23.
		switch (progressStatus) {
		case STATUS_START:
			notifyProgress(0);
			break;
		case STATUS_ONGOING_DIFF_DB:
			notifyProgress((int) (20f * partProgress));
			break;
		case STATUS_ONGOING_DIFF_NET:
			notifyProgress((int) (7f * partProgress) + 20);
			break;
		case STATUS_ONGOING_ENCRPYT:
			notifyProgress(28);
			break;
		case STATUS_ONGOING_GZIP:
			notifyProgress(29);
			break;
		case STATUS_ONGOING_RESTORE_NET:
			notifyProgress((int) (20f * partProgress) + 30);
			break;
		case STATUS_ONGOING_RESTORE_DB:
			notifyProgress((int) (48f * partProgress) + 50);
			break;
		case STATUS_END:
			notifyProgress(100);
			break;
		default:
			break;
		}
	}

	@Override
	public String getStatusDiscription(int status) {
		Resources resources = context.getResources();
		String content = "";
		// STATUS_START, STATUS_END and any unknown code get an empty description.
		switch (status) {
		case STATUS_ONGOING_DIFF_DB:
		case STATUS_ONGOING_DIFF_NET:
			content = resources.getString(R.string.progress_mms_restore_check);
			break;
		case STATUS_ONGOING_ENCRPYT:
			content = resources.getString(R.string.progress_mms_restore_encrpty);
			break;
		case STATUS_ONGOING_GZIP:
			content = resources.getString(R.string.progress_mms_restore_gzip);
			break;
		case STATUS_ONGOING_RESTORE_NET:
		case STATUS_ONGOING_RESTORE_DB:
			content = resources.getString(R.string.progress_mms_restore_doing);
			break;
		default:
			break;
		}

		return content;
	}

}
