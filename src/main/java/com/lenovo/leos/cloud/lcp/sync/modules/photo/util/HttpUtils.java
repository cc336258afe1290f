/*
 * Reads a response's "result" field, either as integer 0 or as boolean true, and counts a null
 * response as failure.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import org.json.JSONObject;

public final class HttpUtils {
    /**
     * optInt gives 0 for a missing "result", so a response without it counts as success.
     */
    public static boolean isSuccess(JSONObject response) {
        return response != null && response.optInt("result") == 0;
    }

    public static boolean isSuccessBoolean(JSONObject response) {
        return response != null && response.optBoolean("result");
    }

    public static void trace(JSONObject response) {
        LogUtil.w("HttpUtils", "response: " + response.optString("error"));
    }
}
