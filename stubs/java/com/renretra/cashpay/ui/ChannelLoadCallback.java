/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.ui;

import android.view.View;

import com.renretra.cashpay.payment.ChannelFetcher;

import java.util.ArrayList;
import java.util.HashMap;

/** Puts the fetched channels on the screen; with none, shows the error text. */
class ChannelLoadCallback implements ChannelFetcher.ChannelsListener {
    private final CashTypeChooseActivity activity;

    ChannelLoadCallback(CashTypeChooseActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onChannels(ArrayList<HashMap<String, Object>> channels) {
        activity.channelList = channels;
        activity.listAdapter = new ChannelListAdapter(activity, channels);
        if (activity.errorView != null) {
            activity.errorView.setVisibility(channels.isEmpty() ? View.VISIBLE : View.GONE);
        }
    }
}
