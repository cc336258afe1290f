/*
 * Builds the JSON body for a backup upload. The constructor writes the device id and pid at the
 * top level. addMms appends one full message object per call to a data array, which is created on
 * first use. The put* methods add local number, time and category values at the top level, and
 * clearData starts over with an empty body.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsBackupRequest extends MmsProtocol {
    private static final String TAG ="MmsBackupRequest";
    JSONObject requestBody;

    public MmsBackupRequest(String deviceId, String clientId) {
        this.requestBody = new JSONObject();
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
            requestBody.put(KEY_PID, clientId);
        } catch (JSONException e) {
            LogUtil.e(TAG, "Unexcepted JSONException ocurr!", e);
        }
    }
    
    /**
     * Is false until the first addMms creates the data array, or again after clearData.
     */
    public  boolean hasBackupData(){
        return requestBody.opt(KEY_DATA) != null;
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    /**
     * @param mms
     */
    public void addMms(RequestMmsEntity mms) {
        // A JSONException is logged and swallowed, so a failing message is skipped rather than
        // stopping the caller's loop.
        try {
            JSONArray dataArray = getDataArray();
            JSONObject mmsBody = new JSONObject();
            mmsBody.put(KEY_ADDRESS, mms.address);
            mmsBody.put(KEY_DATE, mms.date);
            mmsBody.put(KEY_READ, mms.read);
            mmsBody.put(KEY_TYPE, mms.type);
            mmsBody.put(KEY_SUBJECT, mms.subject);
            mmsBody.put(KEY_SERVICE_CENTER, mms.serviceCenter);
            mmsBody.put(KEY_LOCKED, mms.locked);
            mmsBody.put(KEY_RELATED, mms.related);
            mmsBody.put(KEY_ABST, mms.abst);
            mmsBody.put(KEY_MESSAGE_CLASS, mms.messageClass);
            mmsBody.put(KEY_MESSAGE_TYPE, mms.messageType);
            mmsBody.put("file_path", mms.tmpFilepath);
            // The object is appended only after all of its fields are set, so a failure partway
            // never leaves a partial entry in the array.
            dataArray.put(mmsBody);
        } catch (JSONException e) {
            LogUtil.e(TAG, "Unexcepted JSONException ocurr!", e);
        }

    }

    /**
     * Creates the data array lazily and stores it in the body, so each later call returns the same
     * array.
     */
    private JSONArray getDataArray() throws JSONException {
        JSONArray data = requestBody.optJSONArray(KEY_DATA);
        if (data == null) {
            data = new JSONArray();
            requestBody.put(KEY_DATA, data);
        }
        return data;
    }

    /**
     * Replaces the whole body, so the device id, pid and any local values are dropped along with
     * the data array.
     */
    public void clearData() {
        requestBody = new JSONObject();
    }

    /**
     * These three methods write top-level keys and overwrite any earlier value for the same key.
     */
    public void putNumberToJSONroot(int number) throws JSONException{
        requestBody.put(LOCAL_NUMBER,number);
    }
    
    public void putTimeToJSONroot(long time) throws JSONException{
        requestBody.put(LOCAL_TIME,time);
    }
    
    public void putCatogaryToJSONroot(String catogary) throws JSONException{
        requestBody.put(LOCAL_CATOGARY,catogary);
    }
}
