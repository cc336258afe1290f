/*
 * Builds the JSON body for a checksum request: the device id, the pid and a data array with one
 * summary object per MMS message. The constructor creates the data array up front, so an empty
 * request still holds an empty array. addMmsData appends to that array and putData replaces it.
 * toString gives the JSON text, which the inherited toBytes encodes for sending.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumRequest extends MmsProtocol {
    private static final String TAG = "ChecksumRequest";

    JSONObject requestBody;

    public ChecksumRequest(String deviceId, String clientId) {
        this.requestBody = new JSONObject();
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(KEY_PID, clientId);
            // make sure the data array exists even when nothing is added
            getDataArray();
        } catch (JSONException e) {
            LogUtil.e(TAG, "Unexcepted JSONException ocurr!", e);
        }
    }

    /**
     * Appends an object with only address, date, type and locked. These four fields identify a
     * message for the comparison; the body and other fields are left out.
     */
    public void addMmsData(RequestMmsEntity mms) throws JSONException {
        JSONObject mmsBody = new JSONObject();
        mmsBody.put(KEY_ADDRESS, mms.getAddress());
        mmsBody.put(KEY_DATE, mms.getDate());
        mmsBody.put(KEY_TYPE, mms.getType());
        mmsBody.put(KEY_LOCKED, mms.getLocked());
        getDataArray().put(mmsBody);
    }

    /**
     * Replaces the whole data array. Later addMmsData calls append to this new array, because
     * getDataArray looks the array up again each time.
     */
    public void putData(JSONArray data) throws JSONException {
        requestBody.put(KEY_DATA, data);
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    /**
     * Returns the current data array, creating and storing an empty one when the key is absent or
     * holds something other than an array.
     */
    private JSONArray getDataArray() throws JSONException {
        JSONArray data = requestBody.optJSONArray(KEY_DATA);
        if (data == null) {
            data = new JSONArray();
            requestBody.put(KEY_DATA, data);
        }
        return data;
    }
}
