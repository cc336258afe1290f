/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.ui;

import android.app.Activity;

import com.renretra.cashpay.payment.LoadingDialog;

/** The loading dialog shown while a chosen channel prepares its payment. */
class PrepareDialog extends LoadingDialog {

    PrepareDialog(CashTypeChooseActivity owner, Activity activity, String message) {
        super(activity, message);
        show();
    }
}
