/*
 * Builds the JSON body of a group restore request: device id, pid and a "cg" array of numeric
 * server ids. addGroup parses each id into a Long and appends it. getGroupArray creates the array
 * on first use and stores it in the body. Parsing and JSON failures are printed and then ignored.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRestoreRequest implements Protocol {
    JSONObject requestBody = new JSONObject();
    
    public GroupRestoreRequest(){}
    
    public GroupRestoreRequest(String deviceId, String pid) {
        setDeviceId(deviceId);
        setPid(pid);
    }
    
    public void setDeviceId(String deviceId){
        try {
            requestBody.put(KEY_DEVICE_ID, deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void setPid(String pid){
        try {
            requestBody.put(KEY_PID, pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }


    public void addGroup(String sid){
        try {
            // A non-numeric sid is skipped, because the NumberFormatException is caught below.
            getGroupArray().put(Long.valueOf(sid));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    public int getRestoreGroupSize(){
        try {
            // If no ids were added, this creates and stores an empty array and returns 0.
            return getGroupArray().length();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }
    
    private JSONArray getGroupArray() throws JSONException{
        JSONArray groups = requestBody.optJSONArray(KEY_GROUP);
        if (groups == null) {
            groups = new JSONArray();
            requestBody.put(KEY_GROUP, groups);
        }
        return groups;
    }

    @Override
    public String toString() {
        return requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        String val = toString();
        return val.getBytes();
    }

}
