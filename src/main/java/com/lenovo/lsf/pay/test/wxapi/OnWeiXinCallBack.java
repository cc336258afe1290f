package com.lenovo.lsf.pay.test.wxapi;

/** 
 *  微信支付返回结果回调接口
 */
public interface OnWeiXinCallBack {
	
	/**
	 * 支付结果
	 * @param errCode 错误码
	 */
	public void onResult(int errCode);
}
