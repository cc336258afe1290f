/*
 * Base for MMS cloud tasks that compare local messages with the server by posting a checksum
 * request and wrapping the reply. startCompareMms resets the uid map, runs doMmsCompare, and
 * records a failure code when the server reports an error. doMmsCompare moves the progress status
 * through the database and network stages and picks the backup or restore request builder by its
 * flag. Subclasses supply notifySubProgress, which setProgressStatus calls around each stage
 * change. getParams packs the progress step, add and update counts and result into a Bundle.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.task;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;
import com.lenovo.leos.cloud.lcp.sync.modules.common.task.CloudTask;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumRequest;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.ChecksumResponse;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDao;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.MmsDaoImpl;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;
import com.lenovo.lsf.util.PsDeviceInfo;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;

public abstract class MmsTaskAdapter extends CloudTask {

	/**
	 * 模块名
	 */
	public static final String MODE_NAME = "MMS-";

	public static final String DFT_EXPORT_FORMAT = ".zip";

	public static final boolean BACK_FLAG = true;

	//当前操作的状态
	protected int progressStatus;
	/**
	 * Stage codes are offsets from 100, so STATUS_ONGOING_BACKUP_NET is 104.
	 */
	public static final int STATUS_ONGOING = 100;
	public static final int STATUS_ONGOING_DIFF_DB = STATUS_ONGOING + 1;
	public static final int STATUS_ONGOING_DIFF_NET = STATUS_ONGOING + 2;
	public static final int STATUS_ONGOING_BACKUP_DB = STATUS_ONGOING + 3;
	public static final int STATUS_ONGOING_BACKUP_NET = STATUS_ONGOING + 4;

	protected List<RequestMmsEntity> selectedMmsEntities;
	
	/**
	 * Replaced by a new empty map at the start of every startCompareMms call.
	 */
	protected Map<String,Integer[]> mmsUid2Id;

	protected List<RequestMmsEntity> localMmsEntities;

	protected MmsDao mmsDao;

	/**
	 * 备份增加条数
	 */
	protected int countOfAdd = 0;
	/**
	 * 备份更新条数
	 */
	protected int countOfUpdate = 0;
	

	/**
	 * Called by setProgressStatus with 1 while the old stage is still set, then with 0 after the
	 * new one is set.
	 */
	protected abstract void notifySubProgress(float dltProgress);
	
	/**
	 * selectedMmsEntities stays null here, so a backup comparison later loads every message from
	 * the DAO.
	 */
	public MmsTaskAdapter(Context context) {
		super(TaskID.BackupTaskID.MMS);
		this.mContext = context;
		mmsDao = new MmsDaoImpl();
	}

	/**
	 * Passing null behaves the same as the one-argument constructor.
	 */
	public MmsTaskAdapter(Context context,List<RequestMmsEntity> selectedMmsEntities) {
		this(context);
		this.selectedMmsEntities = selectedMmsEntities;
	}
	
	public ChecksumResponse startCompareMms(boolean backupFlag) throws UserCancelException, IOException {
		mmsUid2Id = new HashMap<String,Integer[]>();
		ChecksumResponse response = doMmsCompare(backupFlag);
		//如果失败
		if(response.getResult() != 0){
			// Any nonzero server result becomes -2, which getParams reports; the response is still
			// returned so the caller can inspect it.
			result = -2;
		}
		return response;
	}
	
	/**
	 * 分析云端与本地MMS的差异
	 */
	protected ChecksumResponse doMmsCompare(boolean backupFlag) throws UserCancelException, IOException{
		setProgressStatus(STATUS_ONGOING_DIFF_DB);
		ChecksumRequest checksumRequest = null;
		// Backup compares the selected messages, or all of them if none were given; restore always
		// compares every message on the device.
		if(backupFlag){
			checksumRequest = buildGroupCheckSumRequest(mContext);
		}else{
			checksumRequest = buildGroupRestoreCheckSumRequest(mContext);
		}
		URIRoller uriRoller = getURIRoller("checksum");
		setProgressStatus(STATUS_ONGOING_DIFF_NET);
		String checkresString = postForText(uriRoller, checksumRequest.toBytes(), true);
		// Cancellation is checked only after the post returns, so a cancel during the request
		// still waits for the reply, then discards it.
		if(isCancelled()){
			throw new UserCancelException();
		}
		return new ChecksumResponse(checkresString);
	}
	
	protected URIRoller getURIRoller(String prefix){
		// For example, the prefix "checksum" gives the path "checksum?gzip=true".
		String pathURI = prefix + "?" + "gzip=true";
		URIRoller uriRoller = new BizURIRoller(LDSUtil.getMmsServer(mContext), pathURI, LSFUtil.getServiceTicket(mContext, "contact.cloud.example"));
		((BizURIRoller)uriRoller).setSsl(true);
		return uriRoller;
	}
	
	protected ChecksumRequest buildGroupCheckSumRequest(Context context) throws UserCancelException{
		String device_id = PsDeviceInfo.getDeviceId(context);
		// Both builders send the fixed pid "-1".
		String pid = "-1";
		ChecksumRequest requestBody = new ChecksumRequest(device_id, pid);
		// The loaded list is kept in the field, so later comparisons reuse it instead of querying
		// again.
		if(selectedMmsEntities == null){
			selectedMmsEntities = mmsDao.getMmsEntities(context);
		}
		RequestMmsEntity groupItem;
		// A null list from the DAO yields a request with no message data.
		int size = selectedMmsEntities == null ? 0 : selectedMmsEntities.size();
		for (int i = 0; i < size; i++) {
			groupItem = selectedMmsEntities.get(i);
			try {
				requestBody.addMmsData(groupItem);
			} catch (JSONException e) {
				// One entity that cannot be serialized aborts the whole build with an unchecked
				// exception.
				throw new IllegalStateException("Unexcepted JSONException occured", e);
			}
		}
		if(isCancelled()){
			throw new UserCancelException();
		}
		return requestBody;
	}
	
	protected ChecksumRequest buildGroupRestoreCheckSumRequest(Context context) throws UserCancelException{
		String device_id = PsDeviceInfo.getDeviceId(context);
		String pid = "-1";
		ChecksumRequest requestBody = new ChecksumRequest(device_id, pid);
		if(localMmsEntities == null){
			localMmsEntities = mmsDao.getMmsEntities(context);
		}
		if(localMmsEntities != null){
			RequestMmsEntity groupItem;
			int size = localMmsEntities.size();
			for (int i = 0; i < size; i++) {
				groupItem = localMmsEntities.get(i);
				try {
					requestBody.addMmsData(groupItem);
				} catch (JSONException e) {
					throw new IllegalStateException("Unexcepted JSONException occured", e);
				}
			}
		}
		if(isCancelled()){
			throw new UserCancelException();
		}
		return requestBody;
	}
	
	/**
	 * Logs each change, so every stage transition appears in debug output.
	 */
	protected void setProgressStatus(int progressStatus) {
		Log.d("MmsTaskAdapter.java", "change progress status : "+progressStatus );
		notifySubProgress(1);
		this.progressStatus = progressStatus;
		notifySubProgress(0);
	}
	
	@Override
	public Bundle getParams() {
		Bundle bundle = new Bundle();
		bundle.putInt("progressstate", getProgressStep());
		bundle.putInt("result_add", countOfAdd);
		bundle.putInt("result_update", countOfUpdate);
		bundle.putInt("result", result);
		return bundle;
	}
}
