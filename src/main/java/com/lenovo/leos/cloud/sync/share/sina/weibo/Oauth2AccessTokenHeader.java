package com.lenovo.leos.cloud.sync.share.sina.weibo;

/**
 * Signs requests the OAuth 2 way: the Authorization header value "OAuth2 <access token>".
 */
public class Oauth2AccessTokenHeader {

    public String getWeiboAuthHeader(Token token) {
        return "OAuth2 " + token.getToken();
    }
}
