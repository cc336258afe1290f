/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; requests come from the served open SDK. */
package com.tencent.mm.sdk.modelbase;

/** A request WeChat sent to the app. */
public class BaseReq {
    public String transaction;
    private final int type;

    public BaseReq(int type) {
        this.type = type;
    }

    public int getType() {
        return type;
    }
}
