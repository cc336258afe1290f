package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.config.SettingsBridgeInterface;

/**
 * The engine's settings, kept in one preference file. Every change is handed to the settings
 * bridge (when one is set), which backs the settings up to the cloud.
 */
public final class SettingTools {
    private static final String TAG = "SettingTools";
    public static final String PREFERENCE_NAME = "lcp_setting_pref";

    private static SettingsBridgeInterface bridgeInterface;

    private SettingTools() {
    }

    public static void setBridgeInterface(SettingsBridgeInterface bridge) {
        bridgeInterface = bridge;
    }

    private static SharedPreferences getPreference() {
        return ContextUtil.getContext().getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
    }

    private static void notifyBridge(String key) {
        SettingsBridgeInterface bridge = bridgeInterface;
        if (bridge != null) {
            bridge.asyncBackAllSettings(ContextUtil.getContext(), key);
        }
    }

    public static boolean existsConfigItem(String key) {
        try {
            return getPreference().contains(key);
        } catch (Exception e) {
            LogUtil.e(TAG, "existsConfigItem " + key, e);
            return false;
        }
    }

    public static void remove(String key) {
        try {
            getPreference().edit().remove(key).commit();
        } catch (Exception e) {
            LogUtil.e(TAG, "remove " + key, e);
        }
        notifyBridge(key);
    }

    public static void saveString(String key, String value) {
        saveString(key, value, false);
    }

    /** A value restored by the settings sync itself (isFromBreakPointSync) is not sent back. */
    public static void saveString(String key, String value, boolean isFromBreakPointSync) {
        try {
            getPreference().edit().putString(key, value).commit();
        } catch (Exception e) {
            LogUtil.e(TAG, "saveString " + key, e);
        }
        if (!isFromBreakPointSync) {
            notifyBridge(key);
        }
    }

    public static String readString(String key, String defValue) {
        try {
            return getPreference().getString(key, defValue);
        } catch (Exception e) {
            LogUtil.e(TAG, "readString " + key, e);
            return defValue;
        }
    }

    public static void saveBoolean(String key, boolean value) {
        saveBoolean(key, value, false);
    }

    /** A value restored by the settings sync itself (isFromBreakPointSync) is not sent back. */
    public static void saveBoolean(String key, boolean value, boolean isFromBreakPointSync) {
        try {
            getPreference().edit().putBoolean(key, value).commit();
        } catch (Exception e) {
            LogUtil.e(TAG, "saveBoolean " + key, e);
        }
        if (!isFromBreakPointSync) {
            notifyBridge(key);
        }
    }

    public static boolean readBoolean(String key, boolean defValue) {
        try {
            return getPreference().getBoolean(key, defValue);
        } catch (Exception e) {
            LogUtil.e(TAG, "readBoolean " + key, e);
            return defValue;
        }
    }

    public static void saveInt(String key, int value) {
        try {
            getPreference().edit().putInt(key, value).commit();
        } catch (Exception e) {
            LogUtil.e(TAG, "saveInt " + key, e);
        }
        notifyBridge(key);
    }

    public static int readInt(String key, int defValue) {
        try {
            return getPreference().getInt(key, defValue);
        } catch (Exception e) {
            LogUtil.e(TAG, "readInt " + key, e);
            return defValue;
        }
    }

    public static void saveLong(String key, long value) {
        saveLong(key, value, false);
    }

    /** A value restored by the settings sync itself (isFromBreakPointSync) is not sent back. */
    public static void saveLong(String key, long value, boolean isFromBreakPointSync) {
        try {
            getPreference().edit().putLong(key, value).commit();
        } catch (Exception e) {
            LogUtil.e(TAG, "saveLong " + key, e);
        }
        if (!isFromBreakPointSync) {
            notifyBridge(key);
        }
    }

    public static long readLong(String key, long defValue) {
        try {
            return getPreference().getLong(key, defValue);
        } catch (Exception e) {
            LogUtil.e(TAG, "readLong " + key, e);
            return defValue;
        }
    }
}
