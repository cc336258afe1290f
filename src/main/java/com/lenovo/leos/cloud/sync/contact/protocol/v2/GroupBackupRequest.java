/*
 * Builds the JSON body of a group backup request as a "cg" array of operation objects. The add,
 * delete and update helpers all go through addOp, which writes only the ids that the operation
 * has: add carries the local cid, delete the server sid, and update both, each with a title and
 * the op name. The array is created the first time it is used and shared by all later calls. The
 * body is serialised by toString or toBytes.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupBackupRequest implements Protocol {
    JSONObject requestBody = new JSONObject();
    
    public GroupBackupRequest(){}
    
    public GroupBackupRequest(String deviceId, String pid) {
        setDeviceId(deviceId);
        setPid(pid);
    }
    
    public boolean hasBackupData(){
        // getGroupArray runs only from addOp, so this is true once at least one operation has been
        // attempted.
        return requestBody.opt(KEY_GROUP) != null;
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

    public void addGroup(int cid,String title){
        addOp(cid, null, title, Protocol.VAL_ADD);
    }
    
    public void delGroup(long sid,String title){
        addOp(null, sid, title, Protocol.VAL_DELETE);
    }
    
    public void updateGroup(int cid,long sid,String title){
        addOp(cid, sid, title, Protocol.VAL_UPDATE);
    }

    /**
     * Boxed ids let null mean "absent", so the matching key is left out of the object.
     */
    private void addOp(Integer cid,Long sid,String title,String operatin){
        try {
            JSONArray groups = getGroupArray();
            JSONObject g = new JSONObject();
            if(cid!=null){
                g.put(KEY_CID,cid);
            }
            if(sid!=null){
                g.put(KEY_SID,sid);
            }
            g.put(KEY_TITLE,title);
            g.put(KEY_OPERATION, operatin);
            // The object is appended only after every put has succeeded, so a failing put never
            // leaves a partial entry in the array.
            groups.put(g);
        } catch (JSONException e) {
            e.printStackTrace();
        }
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
