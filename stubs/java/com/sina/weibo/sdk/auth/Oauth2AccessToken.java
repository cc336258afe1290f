/* Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

/** A Weibo sign-in token. */
public class Oauth2AccessToken {
    public static final String KEY_ACCESS_TOKEN = "access_token";

    private final String token;

    public Oauth2AccessToken(String token) {
        this.token = token;
    }

    /** The token among the values of a sign-in; null when they hold none. */
    public static Oauth2AccessToken parseAccessToken(Bundle values) {
        if (values == null || values.getString(KEY_ACCESS_TOKEN) == null) {
            return null;
        }
        return new Oauth2AccessToken(values.getString(KEY_ACCESS_TOKEN));
    }

    public String getToken() {
        return token;
    }
}
