/*
 * Handles the auto-backup progress and done broadcasts by logging the package name with its
 * progress or status; it takes no other action.
 */
package com.lenovo.leos.cloud.sync.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.lenovo.base.lib.LogHelper;

public class AppAutoBackupBroadcastReceiver extends BroadcastReceiver {
    
    private static final String EXTRA_PKGNAME = "pkgname";
    private static final String EXTRA_STATUS = "status";
    private static final String EXTRA_PROGRESS = "progress";
    
    public static final String TAG = AppAutoBackupBroadcastReceiver.class.getSimpleName();
    @Override
    public void onReceive(Context context, Intent intent) {
        // Intents with no action are dropped before anything is logged.
        if (intent == null || intent.getAction() == null) {
            return;
        }
        String intentAction = intent.getAction();
        LogHelper.i(TAG, "Global-onReceive intentAction:" + intentAction);
        
        Bundle bundle = intent.getExtras();
        // Without extras neither branch could read the package, so the broadcast is only logged by
        // its action.
        if (bundle == null) {
            return;
        }
        
        // Actions are compared ignoring case, so a differently cased action string still matches.
        if (intentAction.equalsIgnoreCase("com.syteza.cloudservice.AUTO_BACKUP_PROGRESS")) {
            // Bundle.getInt returns 0 when "progress" is missing, so a missing value logs as 0.
            int progress = bundle.getInt(EXTRA_PROGRESS);
            String pkgName = bundle.getString(EXTRA_PKGNAME);
            LogHelper.i(TAG, "Global-onReceive pkgName : " + pkgName + " progress : " + progress);
        } else {
            // Any other action passes through without further logging.
            if (intentAction.equalsIgnoreCase("com.syteza.cloudservice.AUTO_BACKUP_DONE")) {
                String status = bundle.getString(EXTRA_STATUS);
                String pkgName = bundle.getString(EXTRA_PKGNAME);
                LogHelper.d(TAG, "Global-onReceive pkgName : " + pkgName + " status : " + status);
            } 
        }
    }

}
