/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.payment;

import android.app.Activity;
import android.app.ProgressDialog;

/** A spinner with a message while a payment is being prepared. */
public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Activity activity, String message) {
        super(activity);
        setMessage(message);
        setCancelable(false);
    }
}
