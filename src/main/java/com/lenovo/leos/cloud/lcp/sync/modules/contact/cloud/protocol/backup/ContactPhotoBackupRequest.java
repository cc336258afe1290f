/*
 * Builds the JSON body of a contact photo backup request: device_id, pid and a 'pt' array of
 * portrait operations, created on first use by getPortraitArray. addPortrait appends an entry with
 * a server id and image, delPortrait appends one marked for deletion, and toString returns the
 * text to send. JSON errors here are printed, not thrown, so a failed step just leaves that value
 * out of the body.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhotoBackupRequest extends ContactProtocol{
    JSONObject requestBody = new JSONObject();
    
    public ContactPhotoBackupRequest(){
        
    }
    
    public ContactPhotoBackupRequest(String deviceId, String pid){
        setDeviceId(deviceId);
        setPid(pid);
    }
    
    /**
     * Uses "-1" as the pid when none is given.
     */
    public ContactPhotoBackupRequest(String deviceId){
        this(deviceId, "-1");
    }
    
    /**
     * True whenever pt exists, including the empty array left by clearOperations; operationCount
     * gives the real number of queued entries.
     */
    public boolean hasBackupData(){
        return requestBody.opt("pt")!=null;
    }
    
    public int operationCount(){
        final JSONArray jsa = requestBody.optJSONArray("pt");
        if(jsa == null){
            return 0;
        }
        return jsa.length();
    }
    
    private void setDeviceId(String did){
        try {
            requestBody.put("device_id", did);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private void setPid(String pid){
        try {
            requestBody.put("pid", pid);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Removing and then recreating pt leaves an empty array in place, so later appends need no
     * extra setup.
     */
    public void clearOperations(){
        try {
            requestBody.remove("pt");
            getPortraitArray();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    /**
     * Upload entries carry no op key; only deletions set one.
     */
    public void addPortrait(String sid,String img){
        try{
            JSONObject contact = new JSONObject();
            contact.put("sid", sid);
            contact.put("img", img);
            getPortraitArray().put(contact);
        }catch(Exception e){
            e.printStackTrace();
        }
    }
    
    public void delPortrait(String sid){
        try{
            JSONObject contact = new JSONObject();
            contact.put("sid", sid);
            contact.put("op", "delete");
            getPortraitArray().put(contact);
        }catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    private JSONArray getPortraitArray() throws JSONException{
        JSONArray jsa = requestBody.optJSONArray("pt");
        if(jsa == null){
            jsa = new JSONArray();
            requestBody.put("pt", jsa);
        }
        return jsa;
    }
    
    @Override
    public String toString() {
        return requestBody.toString();
    }

}
