/*
 * Builds a restore request body holding device_id, pid and a "data" array. addRestoreBody fills
 * that array by copying elements from an array the caller passes in, and toBytes serializes the
 * body as UTF-8. The array is created on first use, so hasRestoreData stays false until
 * getDataArray or addRestoreBody runs.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreRequest implements Protocol {

    /**
     * restore:
     * {"device_id":"","pid":"","data":[]}
     * 
     */
    JSONObject requestBody = new JSONObject();

    public SmsRestoreRequest(String deviceID, String pid) {
        try {
            requestBody.put(KEY_DEVICE_ID, deviceID);
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends every element of the given array to the request data.
     * @param itemsList
     * @throws JSONException
     */
    public void addRestoreBody(JSONArray itemsList) throws JSONException {
        JSONArray itemDatas = getDataArray();
        for (int i = 0, j = itemsList.length(); i < j; i++) {
            // Elements are appended by reference, so later changes to the caller's objects show up
            // in this request.
            itemDatas.put(itemsList.get(i));
        }
    }

    public JSONArray getDataArray() throws JSONException {
        JSONArray data;
        data = requestBody.optJSONArray(KEY_DATA);
        if (data == null) {
            data = new JSONArray();
            requestBody.put(KEY_DATA, data);
        }
        return data;
    }

    public boolean hasRestoreData() {
        // Returns true once the array exists, even if it is empty; addRestoreBody with an empty
        // array still makes this true.
        return requestBody.opt(KEY_DATA) != null;
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        String val = toString();
        byte[] bytes;
        try {
            bytes = val.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            bytes = val.getBytes();
        }

        return bytes;
    }

}
