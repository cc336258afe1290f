/*
 * Finishes the activity given at construction whenever a broadcast it is registered for arrives;
 * BaseActivity registers it for the CLOSE_SDK_ALL_ACTIVITIES action.
 */
package com.renretra.cashpay.receiver;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class CloseSdkReceiver extends BroadcastReceiver {
    private Activity activity;

    public CloseSdkReceiver(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (activity != null) {
            activity.finish();
        }
    }
}
