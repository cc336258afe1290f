/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.receiver;

import com.renretra.cashpay.OrderChecker;

/** Reports the checked order through the receiver that asked. */
class PayCallback implements OrderChecker.Callback {
    private final PayecoBroadcastReceiver receiver;

    PayCallback(PayecoBroadcastReceiver receiver) {
        this.receiver = receiver;
    }

    @Override
    public void onChecked(boolean paid, String info) {
        receiver.finishWithResult(paid ? 0 : 1, paid ? "" : info);
    }
}
