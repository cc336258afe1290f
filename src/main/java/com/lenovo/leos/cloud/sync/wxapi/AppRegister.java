/*
 * Registers the app with the WeChat SDK whenever this receiver gets a broadcast, whatever the
 * intent holds.
 */
package com.lenovo.leos.cloud.sync.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renretra.cashpay.a_2;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // A new API object is built for each broadcast, and the intent is not read.
        IWXAPI api = WXAPIFactory.createWXAPI(context, null);
        api.registerApp(a_2.e().b());
    }
}
