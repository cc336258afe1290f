package com.lenovo.leos.cloud.sync.lebackup.util;

import android.content.Context;
import android.content.SharedPreferences;

import com.lenovo.base.lib.TheApp;

/** Values kept by the whole-phone backup (such as the server's white list), in their own file. */
public final class LeBackupSettings {
    private static final String PREFS = "lebackup_settings";

    private LeBackupSettings() {
    }

    private static SharedPreferences prefs() {
        return TheApp.getApp().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    public static String readString(String key, String defValue) {
        return prefs().getString(key, defValue);
    }

    public static void saveString(String key, String value) {
        prefs().edit().putString(key, value).apply();
    }
}
