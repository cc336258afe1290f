/* Stand-in for the account SDK's device layer (not served by any registry): calls vendor telephony methods by reflection. */
package com.lenovo.lsf.common;

import java.lang.reflect.Method;

public class ReflectUtils {
    /** Calls the method of target; a failed lookup or call reaches the caller as IllegalStateException. */
    public static Object invoke(Object target, String method, Class<?>[] types, Object... args) {
        try {
            return target.getClass().getMethod(method, types).invoke(target, args);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(method, e);
        }
    }

    public static boolean hasMethod(Class<?> type, String method) {
        for (Method m : type.getMethods()) {
            if (m.getName().equals(method)) {
                return true;
            }
        }
        return false;
    }

    /** Calls a static method of the named class; null when the class or method is missing. */
    public static Object invokeClass(String className, String method, Class<?>[] types, Object... args) {
        try {
            return Class.forName(className).getMethod(method, types).invoke(null, args);
        } catch (Exception e) {
            return null;
        }
    }
}
