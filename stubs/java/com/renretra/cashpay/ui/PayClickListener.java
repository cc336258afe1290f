/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.ui;

import android.view.View;

/** Pays with the chosen channel; with no channel to choose, shows the error text. */
class PayClickListener implements View.OnClickListener {
    private final CashTypeChooseActivity activity;

    PayClickListener(CashTypeChooseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View v) {
        if (CashTypeChooseActivity.isRapidClick()) {
            return;
        }
        if (activity.channelList == null || activity.channelList.isEmpty() || activity.listAdapter == null) {
            if (activity.errorView != null) {
                activity.errorView.setVisibility(View.VISIBLE);
            }
            return;
        }
        CashTypeChooseActivity.selectChannel(activity, activity.listAdapter.selected);
    }
}
