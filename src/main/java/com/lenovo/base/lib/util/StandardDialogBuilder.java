/*
 * Returns an AlertDialog.Builder themed for the running API level. It uses the device-default
 * light alert style from API 22, the THEME_DEVICE_DEFAULT_LIGHT theme from API 14, and the plain
 * constructor below that.
 */
package com.lenovo.base.lib.util;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Build;

public final class StandardDialogBuilder {

    public static AlertDialog.Builder getBuilder(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP_MR1) {
            return getBuilderForApi22(context);
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            return getBuilderForApi14(context);
        } else {
            return new AlertDialog.Builder(context);
        }
    }

    @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
    private static AlertDialog.Builder getBuilderForApi14(Context context) {
        return new AlertDialog.Builder(context, AlertDialog.THEME_DEVICE_DEFAULT_LIGHT);
    }

    @TargetApi(Build.VERSION_CODES.LOLLIPOP_MR1)
    private static AlertDialog.Builder getBuilderForApi22(Context context) {
        return new AlertDialog.Builder(context, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert);
    }
}
