/*
 * Shows a title-less result screen and passes the launching intent, and any later one, to the
 * WeChat SDK. The SDK parses it and dispatches the request or response to this activity as its
 * IWXAPIEventHandler.
 */
package com.syteza.cashier.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.renretra.cashpay.a_2;
import com.renretra.cashpay.b.l;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	
	private IWXAPI api;
	private Context mContext; 
	@SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		// This has to come before setContentView, or Android throws when the window feature is
		// requested.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(l.a(mContext, "com_lenovo_lsf_pay_activity_pay_result"));
    	api = WXAPIFactory.createWXAPI(this, a_2.e().b());

        api.handleIntent(getIntent(), this);
    }
	private static a mWeiXinCallBack = null;
    public static void setWeiXinCallBack(a callBack){
    	mWeiXinCallBack = callBack;
    }
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// onCreate is skipped when the running instance is reused. Updating the stored intent
		// first keeps getIntent consistent with what handleIntent receives.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) {
	}
}
