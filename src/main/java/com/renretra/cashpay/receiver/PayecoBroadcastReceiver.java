/*
 * Turns the result broadcast of a payment plugin into a final outcome for the caller. onReceive
 * reads the "upPay.Rsp" extra as JSON. A success code starts a server-side order check through
 * OrderChecker, using the order ID and token held by ChargeParams. Every other case reports
 * through finishWithResult, which calls the callback, unregisters this receiver from the activity
 * and finishes the activity, so the receiver must be registered on that same activity.
 */
package com.renretra.cashpay.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.renretra.cashpay.ChargeParams;
import com.renretra.cashpay.LGCashPayAPI;
import com.renretra.cashpay.LGCashPayResult;
import com.renretra.cashpay.OrderChecker;
import com.renretra.cashpay.PayManager;
import com.renretra.cashpay.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

public class PayecoBroadcastReceiver extends BroadcastReceiver {
    private Activity activity;

    /**
     * Set through setTransId and used here only in the log line.
     */
    private String transId;
    private LGCashPayResult resultCallback;

    public void setTransId(String transId) {
        this.transId = transId;
    }

    public PayecoBroadcastReceiver(Activity activity, LGCashPayResult resultCallback){
        this.activity = activity;
        this.resultCallback = resultCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        //后台接收broadcast
        if ("com.renretra.cashpay.plugin.yilian.broadcast".equals(intent.getAction())) {
            Bundle bundle = intent.getExtras();
            if (bundle != null) {
                String pay = bundle.getString("upPay.Rsp");
                Logger.verbose("PayecoBroadcastReceiver"," transId: " + transId + "  payResult :" + pay);
                try {
                    JSONObject json = new JSONObject(pay);
                    if (json.has("respCode")) {
                        String respCode = json.getString("respCode");
                        // On "0000" the outcome is left to the order check and its PayCallback, so
                        // finishWithResult is not called here.
                        if ("0000".equals(respCode)){

                            new OrderChecker(activity).checkOrder(PayManager.getInstance().getAppId(),
                                    ChargeParams.getInstance().getOrderId(),ChargeParams.getInstance().getOrderToken(),new PayCallback(PayecoBroadcastReceiver.this));

                        } else if ("W101".equals(respCode)) {
                            // Reported as code 2, the value of LGCashPayAPI.PAY_CANCEL, with an
                            // empty info string.
                            finishWithResult(2, "");
                        }else{
                            // Any other code is a failure (1) that carries the plugin's respDesc
                            // text, or an empty string when respDesc is absent.
                            String info = json.has("respDesc") ? json.getString("respDesc"):"";
                            finishWithResult(1, info);
                        }
                    } else {
                        finishWithResult(1, LGCashPayAPI.INFO_CHANNEL_CHARGE_FAIL);
                    }
                } catch (JSONException e) {
                    // A parse failure is logged and reported as a failure. The same holds
                    // for a response without "respCode".
                    e.printStackTrace();
                    finishWithResult(1, LGCashPayAPI.INFO_CHANNEL_CHARGE_FAIL);
                }
            } else {
                finishWithResult(1, LGCashPayAPI.INFO_CHANNEL_CHARGE_FAIL);
            }
        }
    }

    /**
     * The callback runs before the receiver is unregistered and the activity finished; a null
     * activity skips both of those steps.
     */
    final void finishWithResult(int code, String info) {
        Logger.verbose("PayManager", "callback:" + resultCallback);
        if (resultCallback != null) {
            resultCallback.onResult(code,info);
        }
        if(activity!=null){
            activity.unregisterReceiver(this);
            activity.finish();
        }
    }
}
