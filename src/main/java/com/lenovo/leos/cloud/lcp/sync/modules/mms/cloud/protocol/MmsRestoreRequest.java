/*
 * Builds the JSON body for restoring one message. It holds the device id and pid plus the address,
 * date and type copied from a server message object.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import org.json.JSONException;
import org.json.JSONObject;

public class MmsRestoreRequest extends MmsProtocol{
    private static final String TAG = "MmsRestoreRequest";

    JSONObject requestBody;

    public MmsRestoreRequest(String deviceId, String clientId){
      this.requestBody = new JSONObject();
      try {
        requestBody.put(KEY_DEVICE_ID, deviceId);
        requestBody.put(KEY_PID, clientId);
      } catch (JSONException e) {
       LogUtil.e(TAG, "Unexcepted JSONException ocurr!", e);
      }
    }

    /**
     * Copies the three fields to the top level of the body. Calling it again overwrites them.
     * getString, getLong and getInt throw JSONException when a key is missing or has the wrong
     * type.
     */
    public void addRestoreBody(JSONObject mms)
      throws JSONException
    {
      requestBody.put(KEY_ADDRESS, mms.getString(KEY_ADDRESS));
      requestBody.put(KEY_DATE, mms.getLong(KEY_DATE));
      requestBody.put(KEY_TYPE, mms.getInt(KEY_TYPE));
    }

    /**
     * Is true once addRestoreBody has stored an address.
     */
    public boolean hasRestoreData() {
      return requestBody.opt(KEY_ADDRESS) != null;
    }

    /**
     * Returns the live body object, so changes made through it show up in toString and toBytes.
     */
    public JSONObject getRequestBody(){
        return requestBody;
    }
    
    @Override
    public String toString() {
        return requestBody.toString();
    }

}
