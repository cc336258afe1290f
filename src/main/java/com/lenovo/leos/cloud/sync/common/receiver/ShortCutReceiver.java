package com.lenovo.leos.cloud.sync.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;

/**
 * Called back by the launcher once a pinned shortcut was added; says so with the shortcut's label.
 */
public class ShortCutReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        String label = intent == null ? null : intent.getStringExtra("Label");
        if (label == null) {
            label = context.getString(R.string.app_name);
        }
        Toast.makeText(context, context.getString(R.string.app_shortcut_added, label), Toast.LENGTH_SHORT).show();
    }
}
