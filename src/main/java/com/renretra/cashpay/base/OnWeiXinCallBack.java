/*
 * Receives the raw error code of a WeChat pay response from BaseEntryActivity.
 */
package com.renretra.cashpay.base;

public interface OnWeiXinCallBack {

	void onBaseResult(int code);

}
