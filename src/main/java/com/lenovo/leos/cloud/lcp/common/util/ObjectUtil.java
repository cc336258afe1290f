package com.lenovo.leos.cloud.lcp.common.util;

import java.util.Arrays;

public final class ObjectUtil {
    private ObjectUtil() {
    }

    /** Null-safe equality that compares arrays element by element. */
    public static boolean isEquals(Object a, Object b) {
        return Arrays.deepEquals(new Object[]{a}, new Object[]{b});
    }
}
