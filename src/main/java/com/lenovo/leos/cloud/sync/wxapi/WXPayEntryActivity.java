/*
 * Activity registered as a WeChat SDK event handler, with all of its behaviour inherited from
 * BaseEntryActivity.
 */
package com.lenovo.leos.cloud.sync.wxapi;

import android.os.Bundle;

import com.renretra.cashpay.base.BaseEntryActivity;
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler;

public class WXPayEntryActivity  extends BaseEntryActivity implements
		IWXAPIEventHandler {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
	}


}
