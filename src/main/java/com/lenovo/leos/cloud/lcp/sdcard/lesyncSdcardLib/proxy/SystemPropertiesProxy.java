/*
 * Reads Android system properties by calling android.os.SystemProperties.get through reflection.
 * The class is loaded through the context's class loader, and each overload caches its own Method,
 * with all of this under one lock. Any failure is logged and gives null, or the caller's default
 * in the three-argument overload.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.proxy;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.lang.reflect.Method;

public abstract class SystemPropertiesProxy {
    private static final String TAG = "SystemPropertiesProxy";

    private static Class<?> cls;
    private static Object lock = new Object();

    /**
     * cls is set only after a successful load, so a failed load is tried again on the next call.
     */
    private static void init(Context context) throws ClassNotFoundException {
        synchronized (lock) {
            if (cls == null) {
                String clsName = "android.os.SystemProperties";

                cls = context.getClassLoader().loadClass(clsName);
            }
        }
    }

    private static Method get;
    public static String get(Context context, String key) {
        try {
            init(context);

            synchronized (lock) {
                if (get == null) {
                    get = cls.getMethod("get", new Class[] {String.class});
                }

                // The invocation stays inside the lock, so concurrent property reads run one at a
                // time.
                return (String)get.invoke(null, new Object[] { key });
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get:" + key, e);
        }

        return null;
    }

    private static Method getDef = null;
    /**
     * Get the value for the given key.
     *
     * @return useDefault if the value cannot be read
     */
    public static String get(Context context, String key, String useDefault) {
        try {
            init(context);

            synchronized (lock) {
                if (getDef == null ) {
                    getDef = cls.getMethod("get", String.class, String.class);
                }
                return (String) getDef.invoke(null, key, useDefault);
            }
        } catch (Exception e) {
            LogUtil.e(TAG, "get:" + key + ", useDefault:" + useDefault, e);
        }

        // This is reached only after an exception, when the caller's default is returned
        // unchanged.
        return useDefault;
    }
}
