package com.lenovo.leos.cloud.lcp.common.util;

import java.lang.reflect.Field;

/**
 * Reads fields that a class does not expose.
 */
public final class ReflectUtil {
    private ReflectUtil() {
    }

    /**
     * The value of the named field, looked up in the object's class and its super classes.
     */
    public static Object getFieldValue(Object target, String fieldName) throws NoSuchFieldException {
        Class<?> type = target.getClass();
        while (type != null) {
            try {
                Field field = type.getDeclaredField(fieldName);
                field.setAccessible(true);
                return field.get(target);
            } catch (NoSuchFieldException e) {
                type = type.getSuperclass();
            } catch (IllegalAccessException e) {
                throw new IllegalStateException("field " + fieldName + " not readable", e);
            }
        }
        throw new NoSuchFieldException(fieldName);
    }
}
