/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; responses come from the served open SDK. */
package com.tencent.mm.sdk.modelbase;

/** WeChat's answer to a request of the app: 0 success, -1 error, -2 cancelled. */
public class BaseResp {
    public int errCode;
    public String errStr;
    private final int type;

    public BaseResp(int type, int errCode, String errStr) {
        this.type = type;
        this.errCode = errCode;
        this.errStr = errStr;
    }

    public int getType() {
        return type;
    }
}
