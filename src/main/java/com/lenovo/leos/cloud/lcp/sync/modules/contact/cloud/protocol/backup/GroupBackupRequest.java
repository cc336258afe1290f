/*
 * Builds the JSON body of a contact group backup request: device_id, pid and a 'cg' array of group
 * operations. addGroup, delGroup and updateGroup all go through addOp, which appends one object to
 * the array that getGroupArray creates on first use; JSON errors are printed rather than thrown.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupBackupRequest extends ContactProtocol{
    JSONObject requestBody = new JSONObject();
    
    public GroupBackupRequest(){
        
    }
    
    public GroupBackupRequest(String deviceId, String pid){
        setDeviceId(deviceId);
        setPid(pid);
    }
    
    public GroupBackupRequest(String deviceId){
        this(deviceId, "-1");
    }
    
    public boolean hasBackupData(){
        return requestBody.opt("cg")!=null;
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
     * Add entries carry the local cid but no sid.
     */
    public void addGroup(int cid, String name){
        addOp(cid, null, name, "add");
    }
    
    /**
     * Delete entries carry the sid but no cid; the name is still sent.
     */
    public void delGroup(long sid, String name){
        addOp(null, sid, name, "delete");
    }
    
    /**
     * sid may be null, in which case only cid is written and op stays update.
     */
    public void updateGroup(int cid, Long sid, String name){
        addOp(cid, sid, name, "update");
    }
    
    /**
     * cid and sid are boxed so that null leaves the key out; n and op are set on every entry,
     * which is appended in call order.
     */
    private void addOp(Integer cid, Long sid, String name,  String op){
        try{
            JSONArray groups = getGroupArray();
            
            JSONObject group = new JSONObject();
            
            if(cid!=null){
                group.put("cid", cid);
            }
            
            if(sid!=null){
                group.put("sid", sid);
            }
            
            group.put("n", name);
            group.put("op", op);
            
            groups.put(group);
        }catch(JSONException e){
            e.printStackTrace();
        }
    }
    
    
    private JSONArray getGroupArray() throws JSONException{
        JSONArray jsa = requestBody.optJSONArray("cg");
        if(jsa==null){
            jsa = new JSONArray();
            requestBody.put("cg", jsa);
        }
        return jsa;
    }
    
    @Override
    public String toString() {
        return requestBody.toString();
    }
}
