/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; the work is done by the served open SDK. */
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;

/** The app's link to WeChat. */
public interface IWXAPI {
    boolean registerApp(String appId);

    /** Hands WeChat's answer in the intent to the handler; false when the intent holds none. */
    boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

    /** Sends a request to WeChat; false when it is refused (bad arguments, WeChat absent). */
    boolean sendReq(BaseReq req);

    /** The API level of the installed WeChat, 0 when it is absent. */
    int getWXAppSupportAPI();
}
