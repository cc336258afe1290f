package com.lenovo.leos.cloud.sync.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

/**
 * Tells a screen that the user pressed Home (or held it / opened recent apps): the system closes
 * its dialogs then, with the reason in the broadcast.
 */
public class HomeListener {
    private static final String SYSTEM_DIALOG_REASON_KEY = "reason";
    private static final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";
    private static final String SYSTEM_DIALOG_REASON_RECENT_APPS = "recentapps";
    private static final String SYSTEM_DIALOG_REASON_LONG_PRESS = "assist";

    public interface OnHomePressedListener {
        void onHomePressed();

        void onHomeLongPressed();
    }

    private final Context context;
    private final IntentFilter filter = new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS);
    private OnHomePressedListener listener;
    private BroadcastReceiver receiver;

    public HomeListener(Context context) {
        this.context = context;
    }

    public void setOnHomePressedListener(OnHomePressedListener listener) {
        this.listener = listener;
        this.receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (!Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(intent.getAction())) {
                    return;
                }
                String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
                OnHomePressedListener l = HomeListener.this.listener;
                if (reason == null || l == null) {
                    return;
                }
                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
                    l.onHomePressed();
                } else if (reason.equals(SYSTEM_DIALOG_REASON_RECENT_APPS) || reason.equals(SYSTEM_DIALOG_REASON_LONG_PRESS)) {
                    l.onHomeLongPressed();
                }
            }
        };
    }

    public void startWatch() {
        if (receiver == null) {
            return;
        }
        if (Build.VERSION.SDK_INT >= 33) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    public void stopWatch() {
        if (receiver == null) {
            return;
        }
        try {
            context.unregisterReceiver(receiver);
        } catch (IllegalArgumentException e) {
            // not registered: startWatch was not called or stopWatch ran twice
        }
    }
}
