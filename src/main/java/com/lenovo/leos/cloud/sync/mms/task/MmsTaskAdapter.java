/*
 * Shared base for MMS tasks. It builds a checksum request from the device's messages, posts it to
 * the server's checksum endpoint, and wraps the reply in a ChecksumResponse that subclasses act
 * on. setProgressStatus changes phase by closing the old phase at sub-progress 1 and opening the
 * new one at 0 through the subclass's notifySubProgress, so each subclass decides how phases map
 * to overall progress. The static MMS_UID2ID map is shared by all instances and replaced on every
 * compare.
 */
package com.lenovo.leos.cloud.sync.mms.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.mms.dao.MmsDao;
import com.lenovo.leos.cloud.sync.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.sync.mms.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.sync.mms.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.sync.mms.protocol.RequestMmsEntity;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class MmsTaskAdapter extends TaskAdapter{


	public static final int STATUS_ONGOING_DIFF_DB = 1001;
	public static final int STATUS_ONGOING_DIFF_NET = 1002;
	public static final int STATUS_ONGOING_BACKUP_DB = 1003;
	public static final int STATUS_ONGOING_BACKUP_NET = 1004;

	/**
	 * Static, so every task shares it. startCompareMms replaces it with a new map on each compare,
	 * and MmsRestoreTask clears it when it finishes.
	 */
	protected static Map<String, Integer[]> MMS_UID2ID = null;

	public static final String MODE_NAME = "MMS-";

	public static final boolean BACK_FLAG = true;

	public static final String DFT_EXPORT_FORMAT = ".zip";

	/**
	 * Messages chosen by the caller. When null, buildGroupCheckSumRequest fills it from mmsDao,
	 * and MmsRestoreTask fills it from MmsPhoneList.
	 */
	protected List<RequestMmsEntity> selectedMmsEntities ;
	/**
	 * Messages already on the device. They are the source of the restore checksum request and the
	 * list that exists checks run against.
	 */
	protected List<RequestMmsEntity> localMmsEntities;

	protected MmsDao mmsDao = new MmsDaoImpl();

	/**
	 * Holds the most recent per-item failure that a subclass recorded while continuing with other
	 * items.
	 */
	protected Exception lastException = null;

	public MmsTaskAdapter(Context context) {
		super(context);
	}

	public MmsTaskAdapter(Context context, List<RequestMmsEntity> sms) {
		this(context);
		selectedMmsEntities = sms;
	}

	/**
	 * =====================================================================
	 * ===================== start point =============================
	 * =====================================================================
	 * */
	
	public ChecksumResponse startCompareMms(boolean flag) throws Exception{
		MMS_UID2ID = new HashMap<String, Integer[]>();
		ChecksumResponse checksumResponse = doMmsCompare(flag);
		// A non-zero server result copies the server's error into errorMsg and sets result to -2.
		// The response is still returned to the caller.
		if (checksumResponse.getResult() != 0) {
			errorMsg = checksumResponse.getError();
			result = -2;
		}
		return checksumResponse;
	}
	protected ChecksumResponse doMmsCompare(boolean flag) throws Exception{
		setProgressStatus(STATUS_ONGOING_DIFF_DB);
		ChecksumRequest checksumRequest = null;
		ChecksumResponse response = null;
		
		// true builds the request from selectedMmsEntities, false from localMmsEntities.
		if(flag){
		    checksumRequest = buildGroupCheckSumRequest(context);
		}else{
            checksumRequest = buildGroupRestoreCheckSumRequest(context);
        }

		HttpURIMaker uriMaker = Utility.getMmsURIMaker(context, "checksum?gzip=true");
		
		// The status changes to DIFF_NET before the post, so the network wait is reported in the
		// net range.
		setProgressStatus(STATUS_ONGOING_DIFF_NET);
		String res = BaseNetWorker.doPost(context, uriMaker,
				checksumRequest.toString(), true);
		
		// Checked after the blocking post, so a cancellation during the request stops the task
		// before the reply is parsed.
		if(isCancelled()){
			throw new UserCancelException();
		}
		response = new ChecksumResponse(res);
		
		return response;
	}

	/**
	 * =====================================================================
	 * ===================== building request ==============================
	 * =====================================================================
	 * */
	protected ChecksumRequest buildGroupCheckSumRequest(Context context)
			throws UserCancelException, JSONException {
		String clientId = Utility.getDeviceId(context);
		String pid = Utility.getPID(context);

		ChecksumRequest request = new ChecksumRequest(clientId, pid);

		if(selectedMmsEntities==null){
			selectedMmsEntities=mmsDao.getMmsEntities(context);
		}
		// A null list from the DAO yields a request with no messages instead of an exception.
		int count = selectedMmsEntities == null ? 0 : selectedMmsEntities.size();

		for (int i = 0; i < count; i++) {
			RequestMmsEntity mmsMExtraction = selectedMmsEntities.get(i);
			request.addMmsData(mmsMExtraction);
		}

		if (isCancelled()) {
			throw new UserCancelException();
		}
		return request;
	}

	protected ChecksumRequest buildGroupRestoreCheckSumRequest(Context context)
            throws UserCancelException, JSONException {
        String clientId = Utility.getDeviceId(context);
        String pid = Utility.getPID(context);

        ChecksumRequest request = new ChecksumRequest(clientId, pid);

        // Reuses the list the caller already loaded (MmsRestoreTask sets it in start) and queries
        // the DAO only when it is null.
        if(localMmsEntities==null){
            localMmsEntities=mmsDao.getMmsEntities(context);
        }
        if(localMmsEntities != null){
            int count = localMmsEntities.size();
    
            for (int i = 0; i < count; i++) {
                RequestMmsEntity mmsMExtraction = localMmsEntities.get(i);
                request.addMmsData(mmsMExtraction);
            }
        }
        
        if (isCancelled()) {
            throw new UserCancelException();
        }
        return request;
    }

	protected void setProgressStatus(int status) {
		Log.d("MmsTaskAdapter.java", "change progress status : " + status);
		// Reports 1 under the old status so the previous phase shows as complete, then 0 under the
		// new one. In MmsRestoreTask, moving from STATUS_ONGOING_GZIP to STATUS_ONGOING_RESTORE_DB
		// reports 29 and then 50.
		notifySubProgress(1f);
		this.progressStatus = status;
		notifySubProgress(0f);
		// For status 10000, the new phase is also reported as complete right away.
		if (status == 10000) {
			notifySubProgress(1f);
		}
	}


	protected void reaperRecord(String reaperCategory, String reaperEvent,
			String currentUser, int eventCode, long costTime,
			String operationType, int count) {
		// Attaches the user name, the message count and a fixed isAuto value of "0" as parameters
		// 1 to 3, then tracks the event with eventCode.
		ReaperUtil.setParam(1, "userName", currentUser);
		ReaperUtil.setParam(2, "mmsNum", "" + count);
		ReaperUtil.setParam(3, "isAuto", "0");

		ReaperUtil.trackEvent(reaperCategory, reaperEvent, currentUser,
				eventCode);
	}

	/**
	 * 设置进度条子进度，不同子类实现细节不同
	 * 
	 * @param subProgress
	 *            子进度 0-1
	 */
	protected abstract void notifySubProgress(float subProgress);

}
