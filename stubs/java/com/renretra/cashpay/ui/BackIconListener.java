/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.ui;

import android.view.View;

class BackIconListener implements View.OnClickListener {
    private final CashTypeChooseActivity activity;

    BackIconListener(CashTypeChooseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        activity.onBackPressed();
    }
}
