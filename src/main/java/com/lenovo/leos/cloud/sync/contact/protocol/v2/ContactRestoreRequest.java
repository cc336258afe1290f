/*
 * Builds the JSON body of a contact restore request: device id, pid and a "ct" array of contact
 * ids to fetch. Ids can be appended one at a time, or in bulk from a JSONArray or a List.
 * clearContactArray resets the list. hasRestoreData and queryRestoreSize read the current array so
 * a caller can skip sending an empty request. getRequestBody exposes the live object, so edits
 * made through it appear in later toBytes output.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactRestoreRequest implements Protocol {
    JSONObject requestBody = new JSONObject();
    
    public ContactRestoreRequest(){}
    
    public ContactRestoreRequest(String deviceId, String pid) {
        setDeviceId(deviceId);
        setPid(pid);
    }
    
    public boolean hasRestoreData(){
        // Unlike the photo request, an existing but empty array counts as no data.
        return (requestBody.optJSONArray(ContactRestoreRequest.KEY_CONTACT) != null && requestBody.optJSONArray(ContactRestoreRequest.KEY_CONTACT).length()>0);
    }

    public int queryRestoreSize(){
        JSONArray ja = requestBody.optJSONArray(ContactRestoreRequest.KEY_CONTACT);
        return ja == null ? 0 : ja.length();
    }
    
    public void setDeviceId(String deviceId){
        try {
            requestBody.put(ContactRestoreRequest.KEY_DEVICE_ID, deviceId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void setPid(String pid){
        try {
            requestBody.put(ContactRestoreRequest.KEY_PID, pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public void addRawContact(String sid){
        try {
            // Ids are stored here as strings, whereas the List<Integer> overload stores integers,
            // so one array can hold both types.
            getContactArray().put(sid);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    private JSONArray getContactArray() throws JSONException{
        // The local is named groups but holds the contact-id array under "ct".
        JSONArray groups = requestBody.optJSONArray(ContactRestoreRequest.KEY_CONTACT);
        if (groups == null) {
            groups = new JSONArray();
            requestBody.put(ContactRestoreRequest.KEY_CONTACT, groups);
        }
        return groups;
    }

    public void addContactArray(JSONArray contact){
        JSONArray groups = requestBody.optJSONArray(ContactRestoreRequest.KEY_CONTACT);
        try {
            if (groups == null) {
                // With no array yet, the caller's JSONArray object itself becomes the body's
                // array, so later appends through addRawContact also land in the caller's array.
                requestBody.put(ContactRestoreRequest.KEY_CONTACT,contact);
            }else{
                // Otherwise the elements are appended in order, e.g. existing [a] plus [b, c]
                // gives [a, b, c].
                for(int i = 0; i < contact.length();i++){
                    groups.put(contact.get(i));
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public void addContactArray(List<Integer> contact){
        JSONArray groups = requestBody.optJSONArray(ContactRestoreRequest.KEY_CONTACT);
        if (groups == null) {
            groups = new JSONArray();
        }
        for(int i = 0; i < contact.size();i++){
            groups.put(contact.get(i));
        }
        try {
            // The put runs every time; it stores a newly created array or re-stores the existing
            // one.
            requestBody.put(ContactRestoreRequest.KEY_CONTACT,groups);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    public void clearContactArray(){
        try {
            // Replacing the array with an empty one makes hasRestoreData false and
            // queryRestoreSize 0.
            requestBody.put(ContactRestoreRequest.KEY_CONTACT, new JSONArray());
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    @Override
    public String toString() {
        return requestBody.toString();
    }

    @Override
    public byte[] toBytes() {
        String val = this.toString();
        return val.getBytes();
    }

    public JSONObject getRequestBody() {
        return this.requestBody;
    }
}
