/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay;

import android.app.Activity;

/**
 * Asks whether an order is paid. No billing service stands behind this stand-in, so every order
 * is reported unpaid.
 */
public class OrderChecker {

    public interface Callback {
        void onChecked(boolean paid, String info);
    }

    private final Activity activity;

    public OrderChecker(Activity activity) {
        this.activity = activity;
    }

    public void checkOrder(String appId, String orderId, String orderToken, final Callback callback) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                callback.onChecked(false, LGCashPayAPI.INFO_ORDER_STATUS_NEED_RECHECK);
            }
        });
    }
}
