package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;

/**
 * The app's settings as read and written by screens and tasks that hold a Context. They live in
 * the same store as the engine's settings, so a key written here is the key read there.
 */
public class SettingTools {

    public static boolean readBoolean(Context context, String key, boolean defValue) {
        return com.lenovo.leos.cloud.lcp.common.util.SettingTools.readBoolean(key, defValue);
    }

    public static void saveBoolean(Context context, String key, boolean value) {
        com.lenovo.leos.cloud.lcp.common.util.SettingTools.saveBoolean(key, value);
    }

    public static int readInt(Context context, String key, int defValue) {
        return com.lenovo.leos.cloud.lcp.common.util.SettingTools.readInt(key, defValue);
    }

    public static void saveInt(Context context, String key, int value) {
        com.lenovo.leos.cloud.lcp.common.util.SettingTools.saveInt(key, value);
    }

    public static long readLong(Context context, String key, long defValue) {
        return com.lenovo.leos.cloud.lcp.common.util.SettingTools.readLong(key, defValue);
    }

    public static void saveLong(Context context, String key, long value) {
        com.lenovo.leos.cloud.lcp.common.util.SettingTools.saveLong(key, value);
    }

    public static String readString(Context context, String key, String defValue) {
        return com.lenovo.leos.cloud.lcp.common.util.SettingTools.readString(key, defValue);
    }

    public static void saveString(Context context, String key, String value) {
        com.lenovo.leos.cloud.lcp.common.util.SettingTools.saveString(key, value);
    }

    public static void remove(Context context, String key) {
        com.lenovo.leos.cloud.lcp.common.util.SettingTools.remove(key);
    }
}
