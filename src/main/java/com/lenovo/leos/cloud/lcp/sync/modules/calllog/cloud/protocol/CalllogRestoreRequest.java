/*
 * Builds the JSON body of a restore request: the device id, a fixed pid, and a data array filled
 * by copying items from one or more supplied arrays. toBytes serializes the current state as
 * UTF-8.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CalllogRestoreRequest implements CalllogProtocol {

    JSONObject requestBody;

    public CalllogRestoreRequest(String deviceId) {
        requestBody = new JSONObject();
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(KEY_PID, "-1");
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * Items are appended one by one, so repeated calls build up a single data array, and even an
     * empty items array creates the data key.
     */
    public void addRestoreBody(JSONArray items) throws JSONException {
        JSONArray dataArray = getDataArray();
        int itemsCount = items.length();
        for (int i = 0; i < itemsCount; i++) {
            dataArray.put(items.get(i));
        }
    }

    private JSONArray getDataArray() throws JSONException {
        JSONArray dataArray = requestBody.optJSONArray(KEY_DATA);
        if (dataArray == null) {
            dataArray = new JSONArray();
            requestBody.put(KEY_DATA, dataArray);
        }
        return dataArray;
    }

    /**
     * This becomes true after any call to addRestoreBody, even one with an empty array, because it
     * checks for the key rather than for items.
     */
    public boolean hasRestoreData() {
        return requestBody.opt(KEY_DATA) != null;
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        String requestBody = this.toString();
        try {
            return requestBody.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
    }

}
