/*
 * Reads Android system properties by reflection on android.os.SystemProperties. The two get
 * overloads load the class once through the caller's Context class loader and cache each Method in
 * a static field. They do the lookup and the invoke under one shared lock. getSystemProperty
 * instead looks up the class and method again on every call.
 */
package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class SystemPropertiesProxy {
	private final static String TAG = "SystemPropertiesProxy";

    private static Class<?> cls;
    private static Object lock = new Object();
    private static Method get = null;
    private static Method getDef = null;

    /**
     * Only the first call loads the class; later calls ignore the context.
     */
    private static void init(Context context) throws ClassNotFoundException {
    	synchronized (lock) {
	    	if(cls == null) {
	    		cls = context.getClassLoader().loadClass("android.os.SystemProperties");
	    	}
		}
    }
    
    /** 获取系统属性 */
    public static String get(Context context, String key) {
        try {
            init(context);
        	synchronized (lock) {
	            if(get == null) {
	            	get = cls.getMethod("get", String.class);
		        }
                return (String) get.invoke(null, key);
			}
        } catch (Exception e) {
        	// Any failure, including a missing class or method, is logged and yields null.
        	LogUtil.e(TAG, "get:" + key, e);
        	return null;
        }
    }
    public static String get(Context context, String key, String def) {
        try {
            init(context);
        	synchronized (lock) {
	            if(getDef == null) {
	            	getDef = cls.getMethod("get", String.class, String.class);
		        }
                return (String) getDef.invoke(null, key, def);
			}
        } catch (Exception e) {
        	LogUtil.e(TAG, "get:" + key + ", useDefault:" + def, e);
        	// On failure the caller's default is returned.
        	return def;
        }
    }
    
    
	public static String getSystemProperty(String property) {
		try {
			Class<?> sp = Class.forName("android.os.SystemProperties");
			Method method = sp.getDeclaredMethod("get", String.class);
			Object result = method.invoke(sp, property);
			return String.valueOf(result);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (NoSuchMethodException e) {
			e.printStackTrace();
		} catch (InvocationTargetException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		}
		// Only the four listed checked exceptions end here with null; any other exception
		// propagates.
		return null;
	}
   
}
