/*
 * Reads and writes Android system settings by name through Settings.System, using the context
 * taken from ContextUtil when the object is built.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.impl;

import android.content.Context;
import android.net.Uri;
import android.provider.Settings;

import com.lenovo.leos.cloud.lcp.sync.modules.settings.dao.SettingDao;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

public class SettingDaoImpl implements SettingDao {
    private Context context;

    public SettingDaoImpl() {
        this.context = ContextUtil.getContext();
    }

    @Override
    public String getString(String name, String defaultValue) {
        String value;
        // Settings.System.getString returns null when the name has no entry in the system table.
        value = Settings.System.getString(context.getContentResolver(), name);
        return value;
    }

    @Override
    public float getFloat(String name, float defaultValue) {
        float value;
        // Settings.System returns defaultValue when the name is missing or its stored text is not
        // a valid float; the int and long readers behave the same way.
        value = Settings.System.getFloat(context.getContentResolver(), name, defaultValue);
        return value;
    }

    @Override
    public int getInt(String name, int defaultValue) {
        int value;
        value = Settings.System.getInt(context.getContentResolver(), name, defaultValue);
        return value;
    }

    @Override
    public int getInt(String name) {
        // A missing setting prints a stack trace and reads as 0, so a stored 0 cannot be told
        // apart from an absent value.
        int value = 0;
        try {
            value = Settings.System.getInt(context.getContentResolver(), name);
        } catch (Settings.SettingNotFoundException e) {
            e.printStackTrace();
        }
        return value;
    }


    @Override
    public long getLong(String name, long defaultValue) {
        long value;
        value = Settings.System.getLong(context.getContentResolver(), name, defaultValue);
        return value;
    }

    @Override
    public Uri getUriFor(String name, Uri defaultValue) {
        Uri u = null;
        // Builds the content URI from the name alone, without querying the content resolver.
        u = Settings.System.getUriFor(name);
        return u;
    }

    @Override
    public boolean putString(String name, String value) {
        // Each put method returns the boolean Settings.System gives for whether the value was
        // saved.
        return Settings.System.putString(context.getContentResolver(), name, value);
    }

    @Override
    public boolean putFloat(String name, float value) {
        return Settings.System.putFloat(context.getContentResolver(), name, value);
    }

    @Override
    public boolean putInt(String name, int value) {
        return Settings.System.putInt(context.getContentResolver(), name, value);
    }

    @Override
    public boolean putLong(String name, long value) {
        return Settings.System.putLong(context.getContentResolver(), name, value);
    }
}
