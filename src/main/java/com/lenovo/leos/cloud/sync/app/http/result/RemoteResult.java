/*
 * Holds the outcome of a remote call: a numeric result code, an error message and every top-level
 * field of the response JSON. setResult(String) fills all three from a JSON string. toJsonResult
 * writes them back into one object, where result and error take precedence over same-named entries
 * in the data map.
 */
package com.lenovo.leos.cloud.sync.app.http.result;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONObject;

public class RemoteResult {

    public static final String KEY_RESULT = "result";

    public static final String KEY_ERROR = "error";

    /**
     * Result codes compared against the "result" field. The restore fragments treat
     * RESULT_OK_LIMIT as the cancelled outcome.
     */
    public static final long RESULT_OK = 0L;

    public static final long RESULT_OK_LIMIT = 1L;

    public static final long RESULT_OK_PAUSE = 2L;

    /**
     * 没有权限
     */
    public static final long RESULT_ERROR_AUTHORIZATION = 3L;
    
    public static final long RESULT_ERROR_NETWORK = 4L;

    /**
     * 服务器系统内部错误
     */
    public static final long RESULT_ERROR_SERVICE = -1L;
    public static final long RESULT_NON_ENOUGH_SPACE = 7L;

    /**
     * 默认的错误
     */
    public static final long RESULT_ERROR = 6L;

    /**
     * Boxed so that an absent "result" stays null and is left out of toJsonResult.
     */
    private Long result;

    private String error;

    private Map<String, Object> data = new HashMap<String, Object>();

    public void setResult(String responseData) throws Exception {
        // A null response changes nothing. Every key, result and error included, is also copied
        // into data.
        if (responseData != null) {
            JSONObject obj = new JSONObject(responseData);
            if (obj.has(KEY_RESULT)) {
                result = obj.getLong(KEY_RESULT);
            }
            if (obj.has(KEY_ERROR)) {
                error = obj.getString(KEY_ERROR);
            }
            Iterator<String> iterator = obj.keys();
            while (iterator.hasNext()) {
                String key = iterator.next();
                Object value = obj.get(key);
                data.put(key, value);
            }
        }
    }

    public String toJsonResult() throws Exception {
        JSONObject obj = new JSONObject();
        for (Object key : data.keySet()) {
            obj.put((String) key, data.get(key));
        }
        // Written after the data map, so these values replace any same-named entries.
        if (result != null) {
            obj.put(KEY_RESULT, result);
        }
        if (error != null) {
            obj.put(KEY_ERROR, error);
        }
        return obj.toString();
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
    /**
     * Returns a raw field from the parsed response. Values set only through setResult(long,
     * String) are not in this map.
     */
    public Object getResult(String key) {
        return data.get(key);
    }

}
