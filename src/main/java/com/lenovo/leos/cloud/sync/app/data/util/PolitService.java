/*
 * Prepares a cloud upload session in a fixed order. It creates an HTTP client, fetches the
 * server's configuration JSON, then sets the upload mode with its key parameters and OSS base
 * URLs. In pilot mode it then logs in to PilotOss with a service ticket. The cancel listener is
 * checked between the steps, and a cancel becomes UserCancelException. Until prepareUpload
 * completes or a setter is used, getPilotOss and the OSS URI getters return null.
 */
package com.lenovo.leos.cloud.sync.app.data.util;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClientFactory;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.CancelListener;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.photo.util.PilotUtils;
import com.lenovo.pilot.OssManager;
import com.lenovo.pilot.PilotException;
import com.lenovo.pilot.PilotOss;

import java.io.IOException;

import org.apache.http.client.HttpClient;
import org.json.JSONObject;

public class PolitService {
	public final static int UPLOAD_TYPE_HTTP = 1;
	public final static int UPLOAD_TYPE_PILOT = 2;


	private Context mContext;
	private CancelListener cannel;
	
	private HttpClient client;
	private JSONObject serverConfig = null;
	private HttpURIMaker ossURIMaker1 = null;
	private HttpURIMaker ossURIMaker2 = null;
	private boolean byPilot = true;
	private PilotOss pilotOss = null;
	
	/**
	 * Each call builds a new instance, and nothing is kept across calls. A non-null context is
	 * replaced by its application context. The listener must be non-null, since every preparation
	 * step calls isCanneled.
	 */
	public static synchronized PolitService getInstance(Context context, CancelListener cannel){
		PolitService self = new PolitService(context, cannel);
		if(context != null){
			self.mContext = context.getApplicationContext();
			self.cannel = cannel;
		}
		return self;
	}
	
	private PolitService(Context context, CancelListener cannel){
		this.mContext = context;
		this.cannel = cannel;
	}
	
	public void prepareUpload() throws Exception{
		if(cannel.isCanneled()){
			throw new UserCancelException();
		}
		prepareHttpClient();
		if(cannel.isCanneled()){
			throw new UserCancelException();
		}
		prepareServerConfig();
		if(cannel.isCanneled()){
			throw new UserCancelException();
		}
		preparePilot();
		if(cannel.isCanneled()){
			throw new UserCancelException();
		}
		// A login rejected as unauthorized is retried once with a ticket fetched through
		// forceGetServiceTicket. If that second login fails, its exception propagates.
		if (byPilot) {
			try {
				pilotLogin(Utility.getServiceTicket(mContext, "photo.cloud.example", false));
			} catch (STAuthorizationException e) {
				pilotLogin(Utility.forceGetServiceTicket(mContext, "photo.cloud.example"));
			}
		}
	}
	
	private void prepareHttpClient(){
		this.client = AndroidHttpClientFactory.getAndroidHttpClient(mContext);
	}

	private void prepareServerConfig() throws Exception  {
		if(cannel.isCanneled()){
			throw new UserCancelException();
		}
		// Fetched at most once per instance. On any failure the field is reset to null and the
		// exception is rethrown, so a later call fetches again.
		if(serverConfig == null){
			HttpURIMaker tmp = null;
			try {
				tmp = Utility.getPhotoURIMaker(mContext, "v2/netdisk/config");
				String content = BaseNetWorker.doGet(mContext, tmp);
				serverConfig = new JSONObject(content);
			} catch (Exception ex) {
				serverConfig = null;
				throw ex;
			}
		}
	}
	
	private void preparePilot() throws IOException, UserCancelException{
		if(cannel.isCanneled()){
			throw new UserCancelException();
		}
		if (serverConfig != null) {
			// Pilot mode is chosen only when upload_type is 2; a missing key reads as 0 and
			// selects HTTP. Missing key fields are passed as empty strings. Without a
			// configuration, the current byPilot value, true by default, is kept.
			byPilot = serverConfig.optInt("upload_type") == UPLOAD_TYPE_PILOT;
			PilotUtils.resetParameters(serverConfig.optString("keyid"),
					serverConfig.optString("key"),
					serverConfig.optString("appid"));
		}
		if(cannel.isCanneled()){
			throw new UserCancelException();
		}
		if (byPilot) {
			this.ossURIMaker1 = Utility.getOssNoLpsustURIMaker1(mContext, "");
			this.ossURIMaker2 = Utility.getOssNoLpsustURIMaker2(mContext, "");
			// OssManager.setBaseUrl is called on the class rather than on this instance, so the
			// URLs are not stored in this object.
			OssManager.setBaseUrl(this.ossURIMaker1.make().toString(), this.ossURIMaker2.make().toString());
		}
	}

	private void pilotLogin(String lpsust) throws Exception {
			if(cannel.isCanneled()){
				throw new UserCancelException();
			}
			try {
				pilotOss = PilotUtils.loginPilotOss("photo.cloud.example", lpsust);
			} catch (PilotException ex) {
				ReaperUtil.traceThrowableLog(ex);
				ex.printStackTrace();
				// Error code 401 becomes STAuthorizationException, which prepareUpload answers
				// with one retry. Code -1 becomes IOException, and any other code becomes
				// ServiceException.
				if (ex.getErrCode() == 401) {
					throw new STAuthorizationException();
				} else if (ex.getErrCode() == -1) {
					throw new IOException();
				} else {
					throw new ServiceException();
				}
			}
	    }
	
	public HttpURIMaker getOssURIMaker1() {
		return ossURIMaker1;
	}
	public void setOssURIMaker1(HttpURIMaker ossURIMaker1) {
		this.ossURIMaker1 = ossURIMaker1;
	}
	public HttpURIMaker getOssURIMaker2() {
		return ossURIMaker2;
	}
	public void setOssURIMaker2(HttpURIMaker ossURIMaker2) {
		this.ossURIMaker2 = ossURIMaker2;
	}
	public PilotOss getPilotOss() {
		return pilotOss;
	}
	public void setPilotOss(PilotOss pilotOss) {
		this.pilotOss = pilotOss;
	}
	public boolean isByPilot() {
		return byPilot;
	}
	/**
	 * preparePilot overwrites this value whenever a server configuration is present.
	 */
	public void setByPilot(boolean byPilot) {
		this.byPilot = byPilot;
	}
	
	
}
