/*
 * Short-lived activity that hands its launching intent to the WeChat Open SDK, which then calls
 * back onReq or onResp. onCreate and onNewIntent both pass the current intent to handleIntent. For
 * a pay response, onResp forwards the error code to the single statically held OnWeiXinCallBack.
 * The activity finishes at the end of onResp whatever the response type.
 */
package com.renretra.cashpay.base;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.Window;

import com.renretra.cashpay.PayManager;
import com.renretra.cashpay.util.Logger;
import com.renretra.cashpay.util.ResourceUtil;
import com.tencent.mm.opensdk.constants.ConstantsAPI;
import com.tencent.mm.opensdk.modelbase.BaseReq;
import com.tencent.mm.opensdk.modelbase.BaseResp;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class BaseEntryActivity extends Activity {
	private static final String TAG = "BaseEntryActivity";
	private IWXAPI api;
	private Context mContext;
	/**
	 * Static so that a listener set through setWeiXinCallBack before this activity exists is still
	 * reachable when the response arrives; it stays set until it is replaced.
	 */
	private static OnWeiXinCallBack mWeiXinCallBack;
	@SuppressLint("InlinedApi") @Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		mContext = this;
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(ResourceUtil.getLayoutId(mContext, "com_lenovo_lsf_pay_activity_pay_result"));
		// Kept in a field because onNewIntent reuses the same API object for later intents.
		api = WXAPIFactory.createWXAPI(this,PayManager.getInstance().getWxAppId());
		// Subclasses are expected to implement IWXAPIEventHandler.
		api.handleIntent(getIntent(), (IWXAPIEventHandler) this);
	}

	public static void setWeiXinCallBack(OnWeiXinCallBack callBack) {

		mWeiXinCallBack = callBack;
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Replacing the stored intent keeps getIntent consistent with the intent just handled.
		setIntent(intent);
		api.handleIntent(intent, (IWXAPIEventHandler) this);
	}

	public void onReq(BaseReq req) {
	}

	public void onResp(BaseResp resp) {

		Logger.info(TAG, "lsf onPayFinish, errCode = " + resp.errCode);
		Logger.info(TAG, "lsf onPayFinish, errmsg = " + resp.errStr);
		Logger.info(TAG, "lsf onPayFinish, type = " + resp.getType());
		// Only pay responses reach the callback; other response types just close the activity.
		if(resp.getType() == ConstantsAPI.COMMAND_PAY_BY_WX){
			Logger.info(TAG, "lsf onPayFinish, mWeiXinCallBack = " + mWeiXinCallBack);
			if(mWeiXinCallBack != null){
				mWeiXinCallBack.onBaseResult(resp.errCode);
			}

			switch (resp.errCode) {
			case BaseResp.ErrCode.ERR_OK:

				break;
			case BaseResp.ErrCode.ERR_USER_CANCEL:

				break;
			case BaseResp.ErrCode.ERR_COMM:

				Logger.info(TAG,"onPayFinish, errmsg = " + resp.errStr);

				break;
			default:

				break;
			}
		}
		finish();
	}
}
