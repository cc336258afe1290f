package com.lenovo.leos.cloud.lcp.common.util;

import android.app.AppOpsManager;
import android.content.Context;
import android.os.Process;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.lang.reflect.Method;

/**
 * Lets the app write SMS without being the default SMS app, where the system allows it
 * (the app-ops switch OP_WRITE_SMS; only a system app may change it).
 */
public final class LeAppOpsManager {
    private static final String TAG = "LeAppOpsManager";
    /** AppOpsManager.OP_WRITE_SMS. */
    static final int OP_WRITE_SMS = 15;

    private LeAppOpsManager() {
    }

    /** @return true when the switch is now on for this app */
    public static boolean enableSmsWriteOperation() {
        Context context = ContextUtil.getContext();
        if (context == null) {
            return false;
        }
        try {
            AppOpsManager ops = (AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE);
            if (ops == null) {
                return false;
            }
            Method setMode = AppOpsManager.class.getMethod("setMode", int.class, int.class, String.class, int.class);
            setMode.invoke(ops, OP_WRITE_SMS, Process.myUid(), context.getPackageName(), AppOpsManager.MODE_ALLOWED);
            return true;
        } catch (Exception e) {
            LogUtil.w(TAG, "SMS write switch not changed: " + e);
            return false;
        }
    }
}
