package com.lenovo.leos.cloud.sync.common.util;

/**
 * The JSON helpers of the engine, under the name the app's classes use.
 */
public class JSONUtil {

    public static boolean isEmpty(Object value) {
        return com.lenovo.leos.cloud.lcp.common.util.JSONUtil.isEmpty(value);
    }

    public static String quote(String text) {
        return com.lenovo.leos.cloud.lcp.common.util.JSONUtil.quote(text);
    }

    public static String valueToString(Object value) {
        return com.lenovo.leos.cloud.lcp.common.util.JSONUtil.valueToString(value);
    }
}
