package com.lenovo.leos.cloud.sync.app.http.result;

import org.json.JSONObject;

/**
 * Base of the app-backup server replies: {"result":0,"error":"...","count":n,"upicon":true}.
 * result 0 is success; the request code sets 401 for a refused ticket, -200 for a cancelled
 * transfer and 500 for any other failure.
 */
public class HttpResult {
    private int result;
    private String error;
    private int count;
    /** The server asks for the app icon to be sent after the package. */
    public boolean upIcon;

    public static boolean isSuccessful(HttpResult r) {
        return r != null && r.getResult() == 0;
    }

    public HttpResult parse(JSONObject json) throws Exception {
        result = getInt(json, "result", 0);
        error = getString(json, "error", null);
        count = getInt(json, "count", 0);
        upIcon = json != null && json.optBoolean("upicon", false);
        return this;
    }

    public int getResult() {
        return result;
    }

    public void setResult(int result) {
        this.result = result;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public int getCount() {
        return count;
    }

    public void setCount(int count) {
        this.count = count;
    }

    public static String getString(JSONObject json, String key, String def) {
        if (json == null || !json.has(key) || json.isNull(key)) {
            return def;
        }
        return json.optString(key, def);
    }

    public static int getInt(JSONObject json, String key, int def) {
        if (json == null || !json.has(key)) {
            return def;
        }
        return json.optInt(key, def);
    }

    public static long getLong(JSONObject json, String key, long def) {
        if (json == null || !json.has(key)) {
            return def;
        }
        return json.optLong(key, def);
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "[result=" + result + ", error=" + error + "]";
    }
}
