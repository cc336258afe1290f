/*
 * Treats a non-null JSON response as successful when its "result" reads 0, which optInt also
 * returns when the field is missing; trace logs only the "error" text.
 */
package com.lenovo.leos.cloud.sync.photo.util;

import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.HttpURIMaker;

import org.json.JSONObject;

public final class HttpUtils {

    
    public static boolean isSuccess(JSONObject map) {
        return (map != null) && map.optInt("result") == 0;
    }
    
    public static void trace(HttpURIMaker uri, JSONObject response) {
        Log.w("HttpUtils", "response: " + response.optString("error"));
    }

}
