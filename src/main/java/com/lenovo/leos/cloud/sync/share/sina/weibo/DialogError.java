package com.lenovo.leos.cloud.sync.share.sina.weibo;

/**
 * An error of the authorisation web dialog, carrying the page's error text.
 */
public class DialogError extends Throwable {
    private static final long serialVersionUID = 1L;

    public DialogError(String message) {
        super(message);
    }
}
