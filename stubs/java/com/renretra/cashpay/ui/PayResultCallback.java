/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.ui;

import com.renretra.cashpay.OrderChecker;

/** Reports the checked order through the channel screen. */
class PayResultCallback implements OrderChecker.Callback {
    private final CashTypeChooseActivity activity;

    PayResultCallback(CashTypeChooseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChecked(boolean paid, String info) {
        activity.finishWithResult(paid ? 0 : 1, paid ? "" : info);
    }
}
