/*
 * Token manager that reads the stored token and secret through SettingTools and is reached as a
 * single lazily created instance. It also holds a parser for a server reply listing tokens by
 * type.
 */
package com.lenovo.leos.cloud.sync.common.weibo;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.share.sina.weibo.AccessToken;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpTokenManager implements TokenManager {
	private HttpTokenManager() {
	};

	private static HttpTokenManager token;

	/**
	 * Creates the instance on first call and returns that same one afterwards.
	 */
	public static HttpTokenManager getInstence() {
		if (token == null) {
			token = new HttpTokenManager();
		}
		return token;
	}

	@Override
	public AccessToken getToken(Object... args) throws Exception {
		// args[0] must be a Context; other arguments are ignored. A null is returned unless both
		// the token and the secret are stored, and no expiry or refresh token is loaded.
		Context context = (Context) args[0];
		String accessToken=SettingTools.readString(context, "ACCESS_TOKEN", null);
		String tokenSecret=SettingTools.readString(context, "TOKEN_SECRET", null);
		if(accessToken!=null&&tokenSecret!=null){
			return new AccessToken(accessToken, tokenSecret);
		}
		return null;
	}

	/**
	 * Accepts only code "200". Each "data" entry of type "sina" overwrites the previous one, so
	 * the last match wins. A parse error yields null.
	 */
	private AccessToken resolving(String tokensJson) {
		AccessToken accessToken = null;
		try {
			JSONObject jsonResult = new JSONObject(tokensJson);
			if (jsonResult.getString("code").equals("200")) {
				JSONArray jsonArray = jsonResult.getJSONArray("data");
				for (int i = 0; i < jsonArray.length(); i++) {
					JSONObject jsonObj = jsonArray.getJSONObject(i);
					if (jsonObj.getString("type").equals("sina")) {
						accessToken = new AccessToken(jsonObj.getString("token"),
								jsonObj.getString("tokenSecret"));
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return accessToken;
	}

	@Override
	public void saveToken(Object... args) throws Exception {
	}

	@Override
	public void removeToken(Object... args) {
		throw new RuntimeException();
	}

}
