/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.ui;

import com.renretra.cashpay.LGCashPayAPI;
import com.renretra.cashpay.payment.ChannelFetcher;

/** An order that could not be made ends the payment as failed. */
class OrderCallback implements ChannelFetcher.OrderListener {
    private final CashTypeChooseActivity activity;

    OrderCallback(CashTypeChooseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onOrder(boolean ok, String info) {
        if (!ok) {
            activity.finishWithResult(LGCashPayAPI.PAY_FAILE, info);
        }
    }
}
