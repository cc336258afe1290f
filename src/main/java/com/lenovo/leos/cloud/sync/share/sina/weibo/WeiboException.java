package com.lenovo.leos.cloud.sync.share.sina.weibo;

/**
 * A failed Weibo request; the status code is the server's error_code (or HTTP status), -1 if none.
 */
public class WeiboException extends Exception {
    private static final long serialVersionUID = 1L;
    private int mStatusCode = -1;

    public WeiboException(String msg) {
        super(msg);
    }

    public WeiboException(Exception cause) {
        super(cause);
    }

    public WeiboException(String msg, int statusCode) {
        super(msg);
        mStatusCode = statusCode;
    }

    public int getStatusCode() {
        return mStatusCode;
    }
}
