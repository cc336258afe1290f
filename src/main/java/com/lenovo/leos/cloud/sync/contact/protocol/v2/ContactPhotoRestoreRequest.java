/*
 * Builds the JSON body of a request that asks for contact portraits by server id. The constructor
 * or setters store the device id and pid. addPortrait appends numeric ids to the "pt" array, which
 * getPortraitArray creates on first use and stores in requestBody, so every later call works on
 * that same array. toString or toBytes then serialises the body. JSON and number-parsing failures
 * are printed and swallowed, never thrown to the caller.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhotoRestoreRequest implements Protocol {
    JSONObject requestBody = new JSONObject();
    
    public ContactPhotoRestoreRequest(){}
    
    public ContactPhotoRestoreRequest(String deviceId, String pid) {
        setDeviceId(deviceId);
        setPid(pid);
    }
    
    public boolean hasRestoreData(){
        // True as soon as the "pt" key exists, even with an empty array; getPortraitSize and
        // clearPortraits both create that array as a side effect.
        return requestBody.opt(ContactPhotoRestoreRequest.KEY_PORTRAIT) != null;
    }
    
    public void setDeviceId(String deviceId){
        try {
            requestBody.put(ContactPhotoRestoreRequest.KEY_DEVICE_ID, deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void setPid(String pid){
        try {
            requestBody.put(ContactPhotoRestoreRequest.KEY_PID, pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addPortrait(String sid){
        try {
            // A non-numeric sid makes Long.valueOf throw, which is caught below, so that id is
            // skipped but the empty array is still created.
            getPortraitArray().put(Long.valueOf(sid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public int getPortraitSize(){
        try {
            return getPortraitArray().length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    public void clearPortraits(){
        try {
            // ContactRestoreRequest.KEY_PORTRAIT is the same inherited constant "pt"; the
            // following call puts a fresh empty array back, so the body then serialises with
            // "pt":[].
            requestBody.remove(ContactRestoreRequest.KEY_PORTRAIT);
            getPortraitArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private JSONArray getPortraitArray() throws JSONException{
        JSONArray portraits = requestBody.optJSONArray(ContactPhotoRestoreRequest.KEY_PORTRAIT);
        if (portraits == null) {
            portraits = new JSONArray();
            requestBody.put(ContactPhotoRestoreRequest.KEY_PORTRAIT, portraits);
        }
        return portraits;
    }
    
    @Override
    public String toString() {
        return requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        String val = requestBody.toString();
        // getBytes() encodes with the platform default charset.
        return val.getBytes();
    }

}
