package com.lenovo.leos.cloud.sync.share.sina.weibo;

/**
 * The token an authorised account uses for its requests.
 */
public class AccessToken extends Token {

    public AccessToken(String token, String secret) {
        super(token, secret);
    }
}
