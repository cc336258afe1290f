/*
 * Fetches a configuration string from the server and stores it in settings, either directly or
 * inside a background runnable with an optional completion callback. readConfigFromNetwork wraps
 * refreshServerAppConfig. That method reads the stored contact token first and skips the request
 * when the token is null.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;

import com.lenovo.base.lib.ex.LeRunnable;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;

import org.apache.http.HttpResponse;

public final class ServerAppConfig {

	private ServerAppConfig() {
	}

	/**
	 * 连接网络，读取配置信息
	 */
	public static void readConfigFromNetwork(final Context context,final Callback back) {

		LogUtil.d("AutoSyncService", "Read Config From Network....");
		// The refresh runs inside a LeRunnable started here, so the caller returns at once. The
		// callback fires after the refresh returns, whether or not it stored a value, because
		// failures are swallowed inside it.
		new LeRunnable(() -> {
			ServerAppConfig.refreshServerAppConfig(context);
			if(back != null)back.onFinish();
		}, "readConfigFromNetwork").start(2);

	}
	
	/**
	 * Completion hook for readConfigFromNetwork. It carries no result, so callers read APP_CONFIG
	 * from settings to see what was saved.
	 */
	public interface Callback{
		public void onFinish();
	}

	public static void refreshServerAppConfig(Context context) {
		try{
			if (LsfWrapper.getST_Contact(context)!= null) {
				BizURIRoller bizURIRoller = ContactUtil.getURIRoller("getconfig.action");
				HttpRequestMachine httpRequestMachine = new HttpRequestMachine();
					HttpResponse response = httpRequestMachine.get(bizURIRoller);
					int status = response.getStatusLine().getStatusCode();
					// Only a 200 response overwrites the stored value; any other status leaves the
					// previous APP_CONFIG in place.
					if (status == 200) {
						String configId = IOUtil.read(AndroidHttpClient.getUngzippedContent(response.getEntity()));
						SettingTools.saveString("APP_CONFIG", configId);
					}
			}
		}catch (Exception ex) {
			// Network, parsing and storage exceptions all end here and are only logged.
			LogUtil.e(ex);
		}
	}

}
