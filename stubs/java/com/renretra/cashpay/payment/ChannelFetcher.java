/* Stand-in for a missing part of the pay SDK (com.renretra.cashpay): no billing service is reached; every payment ends unpaid. */
package com.renretra.cashpay.payment;

import android.app.Activity;

import com.renretra.cashpay.LGCashPayAPI;
import com.renretra.cashpay.ui.CashTypeChooseActivity;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Payment channels and channel orders. No billing service stands behind this stand-in: there is
 * no channel to choose, no order is made and a started payment fails.
 */
public final class ChannelFetcher {
    public static final ChannelFetcher INSTANCE = new ChannelFetcher();

    public interface ChannelsListener {
        void onChannels(ArrayList<HashMap<String, Object>> channels);
    }

    public interface OrderListener {
        void onOrder(boolean ok, String info);
    }

    private ChannelFetcher() {
    }

    public void fetchChannels(Activity activity, final ChannelsListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onChannels(new ArrayList<HashMap<String, Object>>());
            }
        });
    }

    public void requestOrder(Activity activity, String payType, boolean chargeWechat, final OrderListener listener) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                listener.onOrder(false, LGCashPayAPI.INFO_NETCONNECTION_ERROR);
            }
        });
    }

    public void startPay(final Activity activity, HashMap<String, Object> channel, final LoadingDialog dialog) {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (dialog != null && dialog.isShowing()) {
                    dialog.dismiss();
                }
                if (activity instanceof CashTypeChooseActivity) {
                    ((CashTypeChooseActivity) activity).finishWithResult(LGCashPayAPI.PAY_FAILE,
                            LGCashPayAPI.INFO_CHANNEL_CHARGE_FAIL);
                } else {
                    activity.finish();
                }
            }
        });
    }
}
