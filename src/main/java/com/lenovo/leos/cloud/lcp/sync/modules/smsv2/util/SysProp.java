package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util;

import java.lang.reflect.Method;

/**
 * Reads a system property (android.os.SystemProperties is hidden from apps, so through
 * reflection). Gives the default when the property is unset or cannot be read.
 */
public final class SysProp {

	private SysProp() {
	}

	public static String get(String key, String defaultValue) {
		try {
			Class<?> clazz = Class.forName("android.os.SystemProperties");
			Method get = clazz.getMethod("get", String.class, String.class);
			Object value = get.invoke(null, key, defaultValue);
			return value == null ? defaultValue : (String) value;
		} catch (Exception e) {
			return defaultValue;
		}
	}
}
