/*
 * Keeps one shared holder that exchanges the account token for a fixed realm for a disk session
 * id, caching the result per token. getSession checks the cache and, on a flush or a miss, calls
 * requestSession. A failed request is retried once with a token fetched again with the refresh
 * flag set.
 */
package com.lenovo.leos.cloud.sync.disk.httpclient;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.disk.manager.protocol.Protocol;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONObject;

/**
 * LeId的SessionId工具
 * 用户yunpan的业务层
 */
public class YPSession {
	
	private static final YPSession ypSession = new YPSession();
	public static YPSession single() {
		return ypSession;
	}
	
	private String realmId = "disk.example";
	/**
	 * Keyed by token, so a changed token misses and triggers a new request; the map is concurrent
	 * because getSession is not synchronized.
	 */
	private Map<String, String> lastSession = new ConcurrentHashMap<String, String>(1);
	private HttpRequestMachine mHttpRequestMachine = new HttpRequestMachine();
	
	private YPSession() {
		
	}
	
	/**
	 * 获取最新的sessionId<br />
	 * @param flush 刷新
	 */
	public String getSession(boolean flush) {
		LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
		String st = lenovoId.getSt(realmId, false);
		String sessionId = lastSession.get(st);
		if(flush || sessionId == null) {
			sessionId = requestSession(st);
			// The first attempt failed, so the token is fetched again; a success is then cached
			// under this second token.
			if(sessionId == null) {
				st = lenovoId.getSt(realmId, true);
				sessionId = requestSession(st);
			}
			if(sessionId != null) {
				lastSession.put(st, sessionId);
			}
		}
		return sessionId;
	}
	
	/**
	 * Returns null on any exception, or when the JSON field is missing or empty, which getSession
	 * treats as failure.
	 */
	private String requestSession(String st) {
		String pyUri = Protocol.HTTP_PATH_ROOT[0] + "/cb/auth";
		StringBuilder params = new StringBuilder();
		params.append("token=").append(st).append("&");
		params.append("lenovoid.realm=").append(realmId);
		String uri = pyUri+"?"+params.toString();
		URIRoller.DefaultURIRoller requestURI = new URIRoller.DefaultURIRoller(uri);
		try {
			String text = mHttpRequestMachine.getForText(requestURI);
			JSONObject json = new JSONObject(text);
			String sessionId = json.optString("X-LENOVO-SESS-ID");
			if(!TextUtils.isEmpty(sessionId)) {
				return sessionId;
			}
		} catch (Exception e) {
			LogUtil.e("CloudDiskMgrImpl", "accountExists IOE", e);
		}
		return null;
	}

}
