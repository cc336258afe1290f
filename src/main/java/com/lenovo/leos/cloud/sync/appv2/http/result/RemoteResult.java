/*
 * Holds a server reply parsed from JSON. setResult(String) copies the numeric "result" and string
 * "error" fields into their own fields, and copies every top-level key, those two included, into a
 * map that getResult(String) reads. toJsonResult rebuilds JSON from that map and then writes
 * result and error over it when they are set, so values from setResult(long, String) take the
 * place of parsed ones.
 */
package com.lenovo.leos.cloud.sync.appv2.http.result;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RemoteResult {
    public final static long RESULT_OK = 0;
    public final static long RESULT_OK_LIMIT = 1;
    public final static long RESULT_OK_PAUSE = 2;
    public final static long RESULT_ERROR_AUTHORIZATION = 3;
    public final static long RESULT_ERROR_NETWORK = 4;
    public final static long RESULT_ERROR_SERVICE = -1;
    public final static long RESULT_ERROR = 6;
    public final static long RESULT_NON_ENOUGH_SPACE = 7;

    public final static String KEY_RESULT = "result";
    public final static String KEY_ERROR = "error";

    private Long result;
    private String error;

    private Map<String, Object> data = new HashMap<String, Object>();

    /**
     * A null json leaves all state unchanged. A non-numeric "result" value throws JSONException
     * before any map entry is copied.
     */
    public void setResult(String json) throws JSONException {
        if (json != null) {
            JSONObject object = new JSONObject(json);

            if (object.has(KEY_RESULT))
                result = object.getLong(KEY_RESULT);
            if (object.has(KEY_ERROR))
                error = object.getString(KEY_ERROR);
            for (Iterator iterator = object.keys(); iterator.hasNext(); ) {
                String key = (String) iterator.next();
                Object obj = object.get(key);
                data.put(key, obj);
            }
        }

    }

    public String toJsonResult() throws JSONException {
        JSONObject jsonObject = new JSONObject();
        for (String key : data.keySet()) {
            jsonObject.put(key, data.get(key));
        }
        // Put after the map loop, so a non-null field overwrites the map's entry with the same
        // key.
        if (result != null) jsonObject.put(KEY_RESULT, result);
        if (error != null) jsonObject.put(KEY_ERROR, error);
        return jsonObject.toString();
    }

    public void setResult(long result, String error) {
        this.result = result;
        this.error = error;
    }

    public Long getResult() {
        return result;
    }

    public String getError() {
        return error;
    }

    public Object getResult(String key) {
        return data.get(key);
    }

}
