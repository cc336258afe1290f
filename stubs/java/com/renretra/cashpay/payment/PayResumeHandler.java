/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.payment;

import android.app.Activity;

import com.renretra.cashpay.ChargeParams;
import com.renretra.cashpay.LGCashPayResult;
import com.renretra.cashpay.OrderChecker;
import com.renretra.cashpay.PayManager;

/** Handles the return from a channel's own payment screen: the order is checked, then reported. */
public final class PayResumeHandler {
    public static final PayResumeHandler INSTANCE = new PayResumeHandler();

    public boolean resumePending;

    private PayResumeHandler() {
    }

    public void handleResume(final Activity activity, final LGCashPayResult callback) {
        new OrderChecker(activity).checkOrder(PayManager.getInstance().getAppId(),
                ChargeParams.getInstance().getOrderId(), ChargeParams.getInstance().getOrderToken(),
                new OrderChecker.Callback() {
                    @Override
                    public void onChecked(boolean paid, String info) {
                        if (callback != null) {
                            callback.onResult(paid ? 0 : 1, info);
                        }
                        activity.finish();
                    }
                });
    }
}
