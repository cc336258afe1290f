/*
 * Runs PlatformUtil.changeIconIfNeed whenever the system clock is set. registerReceiver runs that
 * check once right away, then registers a receiver instance on the application context, and a
 * static flag keeps it from registering again in the same process.
 */
package com.lenovo.leos.cloud.sync.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.util.PlatformUtil;

public class TimeChangedReceiver extends BroadcastReceiver {

    /**
     * This is set only after registration succeeds, so a registration that throws is attempted
     * again on the next call.
     */
    private static boolean registered = false;

    @Override
    public void onReceive(Context context, Intent intent) {

        if (Intent.ACTION_TIME_CHANGED.equals(intent.getAction())) {
            LogUtil.d("TimeChangedReceiver", "ACTION_TIME_CHANGED");
            PlatformUtil.changeIconIfNeed(context);
        }
    }

    public static void registerReceiver(Context context) {

        if (!registered) {

            PlatformUtil.changeIconIfNeed(context);

            IntentFilter filter = new IntentFilter(
                    Intent.ACTION_TIME_CHANGED);
            try {
                // Registering on the application context ties the receiver to the process instead
                // of to the caller's context.
                context.getApplicationContext().registerReceiver(
                        new TimeChangedReceiver(), filter);
                registered = true;
            } catch (Exception ex) {
                LogUtil.e("TimeChangedReceiver", "registerReceiver " + ex);
            }
        }
    }
}
