/*
 * Registers the app with WeChat each time this receiver gets a broadcast, using a new API instance
 * for every call.
 */
package com.syteza.homesettings.wxapi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.renretra.cashpay.a_2;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class AppRegister extends BroadcastReceiver {
	
	
	@Override 
	public void onReceive(Context context, Intent intent) {
		// The instance is created with a null second argument, so registration relies entirely on
		// the call below.
		IWXAPI api = WXAPIFactory.createWXAPI(context, null);
		api.registerApp(a_2.e().b());
	}
	
}
