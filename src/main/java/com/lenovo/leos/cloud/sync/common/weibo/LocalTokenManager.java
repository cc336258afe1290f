/*
 * Persists the Weibo access token in settings and keeps the Weibo singleton's token in step with
 * what is stored. The single instance is created lazily. Each method expects a Context as args[0],
 * and saveToken also expects an AccessToken as args[1].
 */
package com.lenovo.leos.cloud.sync.common.weibo;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.share.sina.weibo.AccessToken;
import com.lenovo.leos.cloud.sync.share.sina.weibo.Weibo;

public class LocalTokenManager implements TokenManager {
	
	private LocalTokenManager() {};
	
	private static LocalTokenManager token;
	
	public static LocalTokenManager getInstence() {
		if(token==null){
			token=new LocalTokenManager();
		}
		return token;
	}

	@Override
	public AccessToken getToken(Object... args) {
		Context context = (Context) args[0];
		AccessToken accessToken = null;
		String token = SettingTools.readString(context, "ACCESS_TOKEN",
				null);
		String secret = SettingTools.readString(context,
				"TOKEN_SECRET", null);
		long expiresIn = SettingTools.readLong(context,
				"EXPIRES_IN", 0L);
		String refreshToken = SettingTools.readString(context, "REFRESH_TOKEN", null);
		if (token != null && secret != null) {
			accessToken = new AccessToken(token, secret);
			accessToken.setExpiresIn(expiresIn);
			accessToken.setRefreshToken(refreshToken);
		}
		return accessToken;
	}

	@Override
	public void saveToken(Object... args) {
		Context context = (Context) args[0];
		AccessToken accessToken=(AccessToken) args[1];
		// The in-memory token is set before the four values are written, so the current session
		// uses it even before anything is read back.
		Weibo.getInstance().setAccessToken(accessToken);
		SettingTools
				.saveString(context, "ACCESS_TOKEN",
						accessToken.getToken());
		SettingTools
				.saveString(context, "TOKEN_SECRET",
						accessToken.getSecret());
		SettingTools.saveLong(context,
				"EXPIRES_IN", accessToken.getExpiresIn());
		SettingTools.saveString(context, "REFRESH_TOKEN", accessToken.getRefreshToken());
	}

	@Override
	public void removeToken(Object... args) {
		Context context = (Context) args[0];
		SettingTools.remove(context, "ACCESS_TOKEN");
		SettingTools.remove(context, "TOKEN_SECRET");
		SettingTools.remove(context, "EXPIRES_IN");
		SettingTools.remove(context, "REFRESH_TOKEN");
		Weibo.getInstance().setAccessToken(null);
	}

}
