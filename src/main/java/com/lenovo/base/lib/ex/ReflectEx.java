/*
 * Calls methods by name through reflection and returns null whenever the class or method cannot be
 * found or the call fails.
 */
package com.lenovo.base.lib.ex;

import com.lenovo.base.lib.LogHelper;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class ReflectEx {
    private static final String TAG = "ReflectEx";
    public static Object invokeStaticMethod(String clzName, String name, Class<?>[] cls, Object... args) {
        Class<?> clz = null;

        try {
            clz = Class.forName(clzName);
            // hasMethod looks only at methods declared in clz, while getMethod needs a public one,
            // so the method must be both declared there and public.
            if (hasMethod(clz, name)) {
                Method m = clz.getMethod(name, cls);
                // The receiver argument is ignored for a static method; a void method also yields
                // null.
                return m.invoke(clz, args);
            }
        } catch (ClassNotFoundException e) {
            LogHelper.e(TAG,"Faild to invokeStaticMethod.", e);
        } catch (NoSuchMethodException e) {
            LogHelper.e(TAG,"Faild to invokeStaticMethod.", e);
        } catch (InvocationTargetException e) {
            LogHelper.e(TAG,"Faild to invokeStaticMethod.", e);
        } catch (IllegalAccessException e) {
            LogHelper.e(TAG,"Faild to invokeStaticMethod.", e);
        }
        return null;
    }

    public static Object invokeMethod(Object object, String name, Class<?>[] cls, Object... args) {
        try {
            // The same declared-and-public rule applies; every exception, including a null object,
            // is swallowed and null is returned.
            if (hasMethod(object.getClass(), name)) {
                Method m = object.getClass().getMethod(name, cls);
                return m.invoke(object, args);
            }
        } catch (Exception e) {
        }
        return null;
    }

    public static boolean hasMethod(Class<?> clz,String methodName) {
        try {
            // getDeclaredMethods includes private methods but not inherited ones, and only names
            // are compared, so any overload matches.
            Method[] methods = clz.getDeclaredMethods();
            for (Method method : methods) {
                if (methodName.equals(method.getName())) {
                    return true;
                }
            }
        } catch (Exception ex) {

        }
        return false;
    }
}
