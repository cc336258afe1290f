/*
 * Shows a title-less result screen while the WeChat SDK parses the launching intent. Both onCreate
 * and onNewIntent pass the current intent to the IWXAPI, which calls back onResp. onResp gives the
 * error code of a pay response to the callback set through setWeiXinCallBack, then closes the
 * activity.
 */
package com.lenovo.lsf.pay.test.wxapi;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;

import com.renretra.cashpay.a_2;
import com.renretra.cashpay.b.l;
import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;

public class WXPayEntryActivity extends Activity implements IWXAPIEventHandler{
	
	
	private IWXAPI api;
	private Context mContext; 
	private static final String TAG = "WXPayEntryActivity"; 
	@SuppressLint("InlinedApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		
		// This must run before setContentView, because Android rejects window features requested
		// after the content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
    	setContentView(l.a(mContext, "com_lenovo_lsf_pay_activity_pay_result"));
    	api = WXAPIFactory.createWXAPI(this, a_2.e().b());

        api.handleIntent(getIntent(), this);
    }
	/**
	 * The field is static, so one callback is shared by every instance and outlives each activity.
	 * The last caller of the setter wins, and while it is null, results are only logged.
	 */
	private static OnWeiXinCallBack mWeiXinCallBack = null;
    public static void setWeiXinCallBack(OnWeiXinCallBack callBack){
    	mWeiXinCallBack = callBack;
    }
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A reused instance does not run onCreate again. Storing the new intent keeps getIntent in
		// step with the intent that handleIntent is parsing.
		setIntent(intent);
        api.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
	}

	@Override
	public void onResp(BaseResp resp) { 
			Log.d("weixinpay", "lsf onPayFinish, errCode = " + resp.errCode);
			Log.d("weixinpay", "lsf onPayFinish, errmsg = " + resp.errStr);
			Log.d("weixinpay", "lsf onPayFinish, type = " + resp.getType());
	        // Only pay responses reach the callback. Any other response type skips straight to
	        // finish.
	        if (resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX)
	        {
	        	Log.d("weixinpay", "lsf onPayFinish, mWeiXinCallBack = " + mWeiXinCallBack);
	        	if (mWeiXinCallBack != null) {
	        		mWeiXinCallBack.onResult(resp.errCode);
				}
	            if (resp.errCode == 0)
	            { 
	            }
	            else if (resp.errCode == -2)
	            {  
	            }
	            else if (resp.errCode == -1)
	            { 
	            	// In the SDK's codes, 0 is success, -2 is a user cancel and -1 is a general
	            	// error. Only -1 logs errStr a second time.
	            	Log.d("weixinpay", "onPayFinish, errmsg = " + resp.errStr);
	            }
	        }
	        //无论结果如何都结束该activity
	        finish();
	}
	
}
