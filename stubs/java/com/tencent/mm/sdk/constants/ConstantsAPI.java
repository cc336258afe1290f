/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; the values come from the served open SDK. */
package com.tencent.mm.sdk.constants;

/** Command types of WeChat requests and responses. */
public final class ConstantsAPI {
    private ConstantsAPI() {
    }

    public static final int COMMAND_PAY_BY_WX = com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_PAY_BY_WX;
    public static final int COMMAND_SENDMESSAGE_TO_WX = com.tencent.mm.opensdk.constants.ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX;
}
