package com.lenovo.leos.cloud.sync.common.openapi.weibo;

import android.content.Context;
import android.content.SharedPreferences;

import com.sina.weibo.sdk.auth.Oauth2AccessToken;

/**
 * Keeps the Weibo sign-in token between shares, in the app's preferences.
 */
public class AccessTokenKeeper {
    private static final String PREFERENCES_NAME = "weibo_share_token";
    private static final String KEY_ACCESS_TOKEN = "access_token";

    /** A null token (a sign-in that gave none) leaves the stored one as it is. */
    public static void writeAccessToken(Context context, Oauth2AccessToken token) {
        if (context == null || token == null) {
            return;
        }
        prefs(context).edit().putString(KEY_ACCESS_TOKEN, token.getToken()).apply();
    }

    /** The stored token, or null when none was stored. */
    public static Oauth2AccessToken readAccessToken(Context context) {
        String token = prefs(context).getString(KEY_ACCESS_TOKEN, null);
        return token == null ? null : new Oauth2AccessToken(token);
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
    }
}
