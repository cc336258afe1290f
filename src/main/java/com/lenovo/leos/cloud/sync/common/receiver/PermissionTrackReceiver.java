package com.lenovo.leos.cloud.sync.common.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.lenovo.lps.reaper.sdk.api.ParamMap;

/**
 * Reports once a day (the alarm of V5TraceEx.startReportPermission) which of its requested
 * permissions the app holds.
 */
public class PermissionTrackReceiver extends BroadcastReceiver {
    public static final String ACTION = "com.lenovo.leos.cloud.sync.PERMISSION.TRACK";

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null && ACTION.equals(intent.getAction())) {
            reportTrackEvent(context.getApplicationContext());
        }
    }

    /**
     * Sends "granted" and "denied" lists of the requested permissions' short names.
     */
    public static void reportTrackEvent(Context context) {
        StringBuilder granted = new StringBuilder();
        StringBuilder denied = new StringBuilder();
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), PackageManager.GET_PERMISSIONS);
            if (info.requestedPermissions != null) {
                for (String permission : info.requestedPermissions) {
                    StringBuilder target = context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED ? granted : denied;
                    if (target.length() > 0) {
                        target.append(',');
                    }
                    target.append(permission.substring(permission.lastIndexOf('.') + 1));
                }
            }
        } catch (PackageManager.NameNotFoundException e) {
            return;
        }
        ParamMap param = new ParamMap();
        param.put(0, "granted", granted.toString());
        param.put(1, "denied", denied.toString());
        V5TraceEx.INSTANCE.trackEvent("A", V5TraceEx.ACTION.PERMISSION, param);
    }
}
