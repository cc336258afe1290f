package com.lenovo.leos.cloud.sync.share.sina.weibo;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

/**
 * A token and its secret, with an expiry time and a refresh token. A server reply in form
 * encoding ("oauth_token=..&oauth_token_secret=..", or the access_token form) is read by the
 * String constructor.
 */
public class Token {
    private String mToken = "";
    private String mSecret = "";
    private String mRefreshToken = "";
    private long mExpiresTime = 0;

    public Token(String token, String secret) {
        mToken = token;
        mSecret = secret;
    }

    public Token(String response) {
        if (response == null) {
            return;
        }
        for (String pair : response.split("&")) {
            int eq = pair.indexOf('=');
            if (eq <= 0) {
                continue;
            }
            String key = pair.substring(0, eq);
            String value = decode(pair.substring(eq + 1));
            if ("oauth_token".equals(key) || "access_token".equals(key)) {
                mToken = value;
            } else if ("oauth_token_secret".equals(key)) {
                mSecret = value;
            } else if ("refresh_token".equals(key)) {
                mRefreshToken = value;
            } else if ("expires_in".equals(key)) {
                setExpiresIn(value);
            }
        }
    }

    private static String decode(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s;
        }
    }

    public String getToken() {
        return mToken;
    }

    public String getSecret() {
        return mSecret;
    }

    public String getRefreshToken() {
        return mRefreshToken;
    }

    public void setRefreshToken(String refreshToken) {
        mRefreshToken = refreshToken;
    }

    /** The absolute expiry time in milliseconds, as stored and read back. */
    public long getExpiresIn() {
        return mExpiresTime;
    }

    public void setExpiresIn(long expiresTime) {
        mExpiresTime = expiresTime;
    }

    /** The server's "expires_in": seconds from now. A missing or unreadable value leaves it. */
    public void setExpiresIn(String expiresIn) {
        if (expiresIn != null && !expiresIn.equals("0")) {
            try {
                setExpiresIn(System.currentTimeMillis() + Long.parseLong(expiresIn.trim()) * 1000);
            } catch (NumberFormatException e) {
                // keep the old value
            }
        }
    }
}
