package com.lenovo.leos.cloud.sync.share.sina.weibo;

/**
 * Holds the header maker that Weibo.request signs each request with; none is set at first.
 */
public class Utility {
    private static Oauth2AccessTokenHeader mAuth;

    public static Oauth2AccessTokenHeader getmAuth() {
        return mAuth;
    }

    public static void setAuthorization(Oauth2AccessTokenHeader auth) {
        mAuth = auth;
    }
}
