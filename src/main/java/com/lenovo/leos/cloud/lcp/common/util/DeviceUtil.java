package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.util.Locale;

/**
 * The device as the servers are told about it.
 */
public final class DeviceUtil {
    private DeviceUtil() {
    }

    /** The device id the sign-in service gives. */
    public static String getDeviceId() {
        return LSFUtil.getDeviceId();
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    /** Maker and model, e.g. "Lenovo L78011". */
    public static String getDeviceName() {
        String model = Build.MODEL == null ? "" : Build.MODEL;
        String maker = Build.MANUFACTURER == null ? "" : Build.MANUFACTURER;
        if (model.toLowerCase(Locale.US).startsWith(maker.toLowerCase(Locale.US))) {
            return model;
        }
        return (maker + " " + model).trim();
    }

    /** The name the user gave the phone in its settings, else maker and model. */
    public static String getDeviceDisplayNme() {
        Context context = ContextUtil.getContext();
        String name = null;
        if (context != null) {
            try {
                name = Settings.Global.getString(context.getContentResolver(), "device_name");
            } catch (RuntimeException ignored) {
                name = null;
            }
        }
        return TextUtils.isEmpty(name) ? getDeviceName() : name;
    }

    public static boolean isEnglishLanguage() {
        return "en".equals(Locale.getDefault().getLanguage());
    }
}
