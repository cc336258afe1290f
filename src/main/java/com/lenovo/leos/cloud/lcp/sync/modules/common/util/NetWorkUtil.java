/*
 * Probes the contact server's checknetwork endpoint over HTTP and reduces the outcome to one
 * reachable flag.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.util;

import android.net.http.AndroidHttpClient;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.exception.HttpStatus40XException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;

public final class NetWorkUtil {

	public static final String TAG = "NetWorkUtil";
	
	public static final String TOUCH_SERVER_URL = "checknetwork";
	public static final String SERVER_REACHABLE_FLAG = "pimapiok";
	
	private NetWorkUtil(){
	}

	/**
	 * Checks whether the contact server answers the network check request.
	 * @return true if the server is reachable
	 */
	public static boolean isServerReachable() {
		boolean isReachable;
		try {
			LogUtil.devDebug(TAG, "start checknetwork");
			// A null response or any status other than 200 is treated as unreachable.
			HttpResponse response = new HttpRequestMachine().get(new BizURIRoller(LDSUtil.getContactServer(), TOUCH_SERVER_URL));
			if (response != null && response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
				InputStream in = AndroidHttpClient.getUngzippedContent(response.getEntity());
				String responseText = IOUtil.readText(in);
				// A 200 body that is empty or contains pimapiok in any letter case counts as
				// reachable; the flag is lowercase, so lowercasing the body makes the match
				// case-insensitive. Any other body means unreachable.
				if (TextUtils.isEmpty(responseText) || responseText.toLowerCase(Locale.ENGLISH).contains(SERVER_REACHABLE_FLAG)) {
					isReachable = true;
				} else {
					isReachable = false;
				}
			} else {
				isReachable = false;
				HttpRequestMachine.recycleHttpResponse(response);
			}
		} catch (HttpStatus40XException e) { 
			// 40x has reached server, so server won't be thought as unreachable
			isReachable = true;
		} catch (IOException e) {
			// An IOException from the request or the body read means unreachable; other exceptions
			// are not caught here.
			isReachable = false;
		}
		return isReachable;
	}
	
}
