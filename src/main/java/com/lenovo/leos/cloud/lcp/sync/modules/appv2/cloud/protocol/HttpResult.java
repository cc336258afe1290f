package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 应用服务应答的公共部分（result、error），以及按缺省值读取 JSON 字段的方法。
 */
public class HttpResult {
    public static final int RESULT_OK = 0;

    private int result = -1;
    private String error;

    public int getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    /**
     * 读取 result（缺少时为 -1）和 error；子类在此之后读取自己的字段。
     */
    public HttpResult parse(JSONObject json) throws JSONException {
        result = json.optInt("result", -1);
        error = json.optString("error", null);
        return this;
    }

    public static String getString(JSONObject json, String key, String defValue) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return defValue;
        }
        return json.optString(key, defValue);
    }

    public static int getInt(JSONObject json, String key, int defValue) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return defValue;
        }
        return json.optInt(key, defValue);
    }

    public static long getLong(JSONObject json, String key, long defValue) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return defValue;
        }
        return json.optLong(key, defValue);
    }

    public static boolean getBoolean(JSONObject json, String key, boolean defValue) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return defValue;
        }
        Object value = json.opt(key);
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        return json.optBoolean(key, defValue);
    }
}
