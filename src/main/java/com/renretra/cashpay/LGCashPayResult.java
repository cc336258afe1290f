/*
 * Receives the final payment outcome as a result code and an info string.
 */
package com.renretra.cashpay;

public interface LGCashPayResult {
    void onResult(int resultCode,String resultInfo);
}
