/*
 * Callback contract that receives a numeric type and an info string.
 */
package com.renretra.cashpay;

public interface IChargeCallback {
	public static final int CHARGE_CALLBACK_INFO = 0;

	public void Callback(int type, String info);
}
