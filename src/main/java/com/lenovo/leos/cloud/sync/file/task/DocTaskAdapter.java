/*
 * Base class for document tasks that prepares an upload session and maps staged progress onto an
 * overall percentage. prepareUpload runs the setup in a fixed order: it builds the HTTP client,
 * fetches the netdisk config from the server, applies that config to decide on Pilot and set its
 * keys and base URLs, and logs in to Pilot with a storage service ticket when Pilot is on. There
 * is a cancel check between the steps, so a cancelled task stops before its next network call.
 * Subclasses supply notifySubProgress, which setProgressStatus calls to close the old stage and
 * open the new one.
 */
package com.lenovo.leos.cloud.sync.file.task;

import android.content.Context;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClientFactory;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.TaskAdapter;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.file.entity.DocumentEntity;
import com.lenovo.leos.cloud.sync.file.service.DocumentService;
import com.lenovo.leos.cloud.sync.photo.util.PilotUtils;
import com.lenovo.pilot.OssManager;
import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOss;

import java.io.IOException;
import java.util.List;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

/**
 * 文档任务基类
 * 
 *
 */
public abstract class DocTaskAdapter extends TaskAdapter {

	protected DocumentService docService;

	protected HttpClient client;
	
	/**
	 * Number of put attempts per document in upload; the second failed attempt sets the final
	 * error code.
	 */
	public static final int RETRY_TIMES = 2;
	
	protected Exception lastException;
	
	/**
	 * Set by pilotLogin; upload throws ServiceException while this is still null.
	 */
	protected PilotOss pilotOss = null;
	
	/**
	 * Starts true and is replaced in preparePilot from the server's "upload_type"; when false,
	 * upload throws instead of sending.
	 */
	protected boolean byPilot = true;
	
	/**
	 * Values of the server config's "upload_type"; only UPLOAD_TYPE_PILOT turns Pilot on.
	 */
	public static final int UPLOAD_TYPE_HTTP = 1;
    public static final int UPLOAD_TYPE_PILOT = 2;
	
	/**
	 * Address makers for the two OSS base URLs; they are built only when Pilot is on, and upload
	 * resets their addresses after a failed attempt.
	 */
	protected HttpURIMaker ossURIMaker1 = null;
	
	protected HttpURIMaker ossURIMaker2 = null;

	/**
	 * Netdisk config, fetched once per task and kept for later calls.
	 */
	protected JSONObject serverConfig = null;

    public static final int STATUS_ONGOING_DIFF_DB = 1001;
    public static final int STATUS_ONGOING_DIFF_NET = 1002;
    public static final int STATUS_ONGOING_BACKUP_DB = 1003;
    public static final int STATUS_ONGOING_BACKUP_NET = 1004;
	
    public static final boolean BACK_FLAG = true;
    /**当前用户*/
    protected String currentUser;
    /**选择的文档条目*/
	protected List<DocumentEntity> selectedDocEntities;

	public DocTaskAdapter(Context context){
		super(context);
		currentUser = Utility.getUserName(context);
	}
	public DocTaskAdapter(Context context,
			List<DocumentEntity> docEntity){
		super(context);
		this.selectedDocEntities = docEntity;
		currentUser = Utility.getUserName(context);
	}
	protected void prepareUpload() throws Exception{
		if (isCancelled()) {
			throw new UserCancelException();
		}
		prepareHttpClient();
		if (isCancelled()) {
			throw new UserCancelException();
		}
		
		prepareServerConfig();
		
		if (isCancelled()) {
			throw new UserCancelException();
		}
		preparePilot();
		
		if (isCancelled()) {
			throw new UserCancelException();
		}
		
		// The first login uses the normal ticket. If Pilot answers 401, pilotLogin turns it into
		// STAuthorizationException and the login is tried once more with a forced new ticket. A
		// second authorization failure goes on to the caller.
		if (byPilot) {
			try {
				String lpsust = Utility.getServiceTicket(context,
						"storage.service.example", false);
				pilotLogin(lpsust);
			} catch (STAuthorizationException ste) {
				pilotLogin(Utility.forceGetServiceTicket(context, "storage.service.example"));
			}
		}
		
	
	}
	
	private void prepareServerConfig() throws Exception {
		if (isCancelled()) {
			throw new UserCancelException();
		}
		
		// Fetched only when not yet loaded, so repeated prepareUpload calls on one task reuse the
		// first response.
		if (serverConfig == null) {
			try{
				HttpURIMaker tmp = Utility.getPhotoURIMaker(
						context, "v2/netdisk/config");
				String content = BaseNetWorker.doGet(context,
						tmp);
				serverConfig = new JSONObject(content);
			} catch(Exception ex){
				// Keeps the config unset on any failure, so a later call fetches it again; the
				// error still goes on to the caller.
				serverConfig = null;
				throw ex;
			}
		}
	}
	
	private void pilotLogin(String lpsust) throws Exception {
		if (isCancelled()) {
			throw new UserCancelException();
		}
		try {
			pilotOss = PilotUtils.loginPilotOss(
					"storage.service.example", lpsust);
		} catch (PilotException ex) {
			ReaperUtil.traceThrowableLog(ex);
			ex.printStackTrace();
			// Maps Pilot codes onto exceptions that start understands: 401 becomes an
			// authorization error, which also triggers the forced-ticket retry in prepareUpload;
			// -1 becomes an IOException (result -3 unless cancelled); any other code becomes a
			// server error.
			if (ex.getErrCode() == 401) {
				throw new STAuthorizationException();
			} else if (ex.getErrCode() == -1) {
				throw new IOException();
			} else {
				// 从pilot已经没法再做更多的尝试了，这边只能给一个服务端出错的返回了。
				throw new ServiceException();
			}
		}
	}
	
	private void preparePilot() throws IOException, UserCancelException {
		if (isCancelled()) {
			throw new UserCancelException();
		}
		// Relies on prepareServerConfig having run first; if the config is still null, byPilot and
		// the Pilot keys keep their earlier values.
		if (serverConfig != null) {
			// A missing or unrecognised "upload_type" reads as 0, which turns Pilot off and makes
			// every upload fail.
			byPilot = serverConfig.optInt("upload_type") == UPLOAD_TYPE_PILOT;
			PilotUtils.resetParameters(serverConfig.optString("keyid"),
					serverConfig.optString("key"),
					serverConfig.optString("appid"));
		}

		if (isCancelled()) {
			throw new UserCancelException();
		}

		if (byPilot) {
			ossURIMaker1 = Utility.getOssNoLpsustURIMaker1(
					context, "");
			ossURIMaker2 = Utility.getOssNoLpsustURIMaker2(
					context, "");
			// The base URLs are passed to OssManager through a class-level call, and upload sets
			// them again before each attempt.
			OssManager.setBaseUrl(ossURIMaker1.make().toString(),
					ossURIMaker2.make().toString());
		}
	}
	
	protected void prepareHttpClient() {
		client = AndroidHttpClientFactory.getAndroidHttpClient(context);
	}
	
	/**
	 * Reports the current stage's sub-progress as 1.0 to close it, switches stage, then reports 0
	 * for the new stage, so overall progress jumps to the end of the old range and then to the
	 * start of the new one.
	 */
	protected void setProgressStatus(int progressStatus) {
		Log.d("DocTaskAdapter.java", "change progress status : " + progressStatus);
		notifySubProgress(1.0f);
		this.progressStatus = progressStatus;
		notifySubProgress(0f);
		// 10000: 已完成
		if(progressStatus == 10000){
			notifySubProgress(1.0f);
		}
	}
	
	/**
	 * Turns a 0..1 fraction within the current progressStatus into an overall percentage; each
	 * subclass defines the ranges.
	 */
	protected abstract void notifySubProgress(float subProg);
	
	/**
	 * Sends the user name as parameter 1 and countValue as "docNum" parameter 2, then tracks the
	 * event with the result code.
	 */
	protected void reaperRecord(String nodeName, String actionName,
			String userName, int resultCode, long timeCost, String errorType,
			int countValue) {
		ReaperUtil.setParam(1, "userName", userName);
		ReaperUtil.setParam(2, "docNum", countValue + "");
		ReaperUtil.trackEvent(nodeName, actionName, userName, resultCode);		
	}
}
