/*
 * Sends the device's installed app list to the app server's backup check and returns the parsed
 * BackupCheckResult. backupCheck builds the request body from LocalAppUtils, and appChecksum posts
 * it and parses the reply. A single shared instance holds the HTTP machine and the account id.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.query;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol.BackupCheckResult;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.IOException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class AppCloudQueryAPI {

	private static final String TAG = "AppCloudQueryAPI";

	private HttpRequestMachine machine = new HttpRequestMachine();

	private LenovoId lenovoId;

	/**
	 * Each thread sees its own value; appChecksum removes the calling thread's value before every
	 * request.
	 */
	private ThreadLocal<Integer> lastError = new ThreadLocal<Integer>();

	private static AppCloudQueryAPI queryAPIInstance;

	private Context context;

	private AppCloudQueryAPI(LenovoId lenovoId) {
		this.context = ContextUtil.getContext();
		this.lenovoId = lenovoId;
	}

	/**
	 * Lazy singleton under the class lock; the LenovoId is read from LcpConfigHub once, when the
	 * instance is first made, and kept after that.
	 */
	public synchronized static AppCloudQueryAPI getInstance() {
		if (queryAPIInstance == null) {
			LcpConfigHub hub = LcpConfigHub.init();
			LenovoId lenovoId = hub.getLenovoId();
			queryAPIInstance = new AppCloudQueryAPI(lenovoId);
		}
		return queryAPIInstance;
	}

	public Integer getLastError() {
		return lastError.get();
	}

	public BackupCheckResult backupCheck() throws IOException {
		return backupCheck(false);
	}

	public BackupCheckResult backupCheck(boolean queryCloudData) throws IOException {
		try {
			JSONObject json = new JSONObject();
			List<AppInfo> appList = LocalAppUtils.localAppList(context, false);
			JSONArray array = new JSONArray();
			for (AppInfo appInfo : appList) {
				array.put(appInfo.asJson());
			}
			// Body example: {"applist":[...],"datalist":true}, where datalist carries the
			// queryCloudData flag.
			json.put("applist", array);
			json.put("datalist", queryCloudData);
			String request = json.toString();
			LogUtil.d(TAG, request);
			BackupCheckResult result = appChecksum(request);
			return result;
		} catch (JSONException e) {
			// JSON build or parse errors become unchecked, while a network IOException passes to
			// the caller.
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}

	private BackupCheckResult appChecksum(String request) throws IOException, JSONException {
		lastError.remove();
		BizURIRoller url = new BizURIRoller(LDSUtil.getAppServer(), "v3/backupcheck",
				lenovoId, "records.sync.example");
		String response = machine.postForText(url, request);
		JSONObject json = new JSONObject(response);

		// The cast relies on parse returning this, as BackupCheckResult.parse does.
		BackupCheckResult result = (BackupCheckResult) new BackupCheckResult().parse(json);
		return result;
	}

}
