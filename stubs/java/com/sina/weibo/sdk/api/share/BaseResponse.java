/* Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.api.share;

/** Weibo's answer to a share: errCode 0 sent, 1 cancelled, 2 failed (errMsg tells why). */
public class BaseResponse {
    public int errCode;
    public String errMsg;
    public String transaction;
}
