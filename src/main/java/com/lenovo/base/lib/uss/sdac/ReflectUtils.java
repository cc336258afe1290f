package com.lenovo.base.lib.uss.sdac;

import java.lang.reflect.Method;

/**
 * Reflection calls into vendor telephony classes that may not exist on a device. Every failure
 * gives null.
 */
public final class ReflectUtils {
    private ReflectUtils() {
    }

    /**
     * Calls the static factory method of the named class and returns the instance it made.
     */
    public static Object invokeClass(String className, String methodName, Class<?>[] paramTypes, Object... args) {
        try {
            Class<?> clz = Class.forName(className);
            Method method = clz.getMethod(methodName, paramTypes);
            return method.invoke(null, args);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object invoke(Object target, String methodName, Class<?>[] paramTypes, Object... args) {
        if (target == null) {
            return null;
        }
        try {
            Method method = target.getClass().getMethod(methodName, paramTypes);
            return method.invoke(target, args);
        } catch (Throwable e) {
            return null;
        }
    }

    public static Object invoke(Object target, String methodName) {
        return invoke(target, methodName, new Class<?>[0]);
    }
}
