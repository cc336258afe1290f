package com.lenovo.leos.cloud.lcp.sync.modules.settings.dao;

import android.net.Uri;

/**
 * Reads and writes the phone's system settings by name.
 */
public interface SettingDao {

	String getString(String name, String defaultValue);

	float getFloat(String name, float defaultValue);

	int getInt(String name, int defaultValue);

	/** 0 when the setting does not exist. */
	int getInt(String name);

	long getLong(String name, long defaultValue);

	/** The uri observers of this setting listen on. */
	Uri getUriFor(String name, Uri defaultValue);

	boolean putString(String name, String value);

	boolean putFloat(String name, float value);

	boolean putInt(String name, int value);

	boolean putLong(String name, long value);
}
