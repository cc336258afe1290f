package com.syteza.cashier.wxapi;

/**
 * Callback type the cashier's WeChat entry activity keeps for the pay result.
 */
public interface a {
}
