/*
 * Logs the string extras of three broadcast actions and does nothing else; for the update action
 * it logs sid, name and value, masking the value when the name is password in any letter case.
 */
package com.lenovo.leos.uss.pushsetting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class PushServiceReceiver extends BroadcastReceiver {
    private static final String TAG = "RK_PUSHSETTING";

    public void onReceive(Context context, Intent intent) {
        // Actions other than the three listed are ignored.
        if (intent.getAction().equals("android.intent.action.PUSHUSER_STATUS")) {
            String data = intent.getStringExtra("status");
            Log.i("RK_PUSHSETTING", "Receive PUSHUSER_STATUS intent: " + data);

        } else if (intent.getAction().equals("android.intent.action.LENOVOUSER_STATUS")) {
            String data = intent.getStringExtra("status");
            Log.i("RK_PUSHSETTING", "Receive LENOVOUSER_STATUS intent: " + data);

        } else if (intent.getAction().equals("android.intent.action.PUSHUSER_UPDATE")) {
            String sid = intent.getStringExtra("sid");
            String name = intent.getStringExtra("confname");
            String value = intent.getStringExtra("confvalue");
            // For example sid s1, confname Password and value abc log as s1 - Password : ******.
            String data = sid + " - " + name + " : " + (name.equalsIgnoreCase("password") ? "******" : value) ;
            Log.i("RK_PUSHSETTING", "Receive PUSHUSER_UPDATE intent: " + data);
        }
    }
}
