package com.lenovo.leos.cloud.lcp.common.util;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON helpers for the protocol builders.
 */
public final class JSONUtil {
    private JSONUtil() {
    }

    /** Each element as text (JSON null as null). */
    public static ArrayList<String> convertJsonArray2List(JSONArray array) {
        ArrayList<String> list = new ArrayList<String>();
        if (array == null) {
            return list;
        }
        for (int i = 0; i < array.length(); i++) {
            Object item = array.opt(i);
            list.add(item == null || item == JSONObject.NULL ? null : item.toString());
        }
        return list;
    }

    /**
     * True for null, JSON null, blank text, and empty arrays, collections, maps and JSON values.
     */
    public static boolean isEmpty(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return true;
        }
        if (value instanceof CharSequence) {
            return value.toString().trim().length() == 0;
        }
        if (value instanceof JSONArray) {
            return ((JSONArray) value).length() == 0;
        }
        if (value instanceof JSONObject) {
            return ((JSONObject) value).length() == 0;
        }
        if (value instanceof Collection) {
            return ((Collection<?>) value).isEmpty();
        }
        if (value instanceof Map) {
            return ((Map<?, ?>) value).isEmpty();
        }
        if (value.getClass().isArray()) {
            return Array.getLength(value) == 0;
        }
        return false;
    }

    /** The text as a JSON string literal, quotes and escapes included. */
    public static String quote(String text) {
        return JSONObject.quote(text);
    }

    /** The value as JSON text: numbers and booleans bare, strings quoted, containers as JSON. */
    public static String valueToString(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return "null";
        }
        if (value instanceof Number) {
            try {
                return JSONObject.numberToString((Number) value);
            } catch (JSONException e) {
                return quote(value.toString());
            }
        }
        if (value instanceof Boolean || value instanceof JSONObject || value instanceof JSONArray) {
            return value.toString();
        }
        if (value instanceof Map) {
            return new JSONObject((Map<?, ?>) value).toString();
        }
        if (value instanceof Collection) {
            return new JSONArray((Collection<?>) value).toString();
        }
        if (value.getClass().isArray()) {
            try {
                return new JSONArray(value).toString();
            } catch (JSONException e) {
                return quote(value.toString());
            }
        }
        return quote(value.toString());
    }
}
