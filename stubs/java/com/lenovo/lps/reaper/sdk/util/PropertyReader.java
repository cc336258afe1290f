/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): reads a system property. */
package com.lenovo.lps.reaper.sdk.util;

public class PropertyReader {
    public static String get(String key, String def) {
        try {
            Object value = Class.forName("android.os.SystemProperties")
                    .getMethod("get", String.class, String.class).invoke(null, key, def);
            return value == null ? def : value.toString();
        } catch (Exception e) {
            return def;
        }
    }
}
