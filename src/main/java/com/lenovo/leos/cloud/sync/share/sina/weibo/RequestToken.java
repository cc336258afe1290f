/*
 * Adds no behaviour and passes the response string unchanged to the Token constructor.
 */
package com.lenovo.leos.cloud.sync.share.sina.weibo;

public class RequestToken extends Token{
    public RequestToken(String response) {
        super(response);
    }
}
