/*
 * Builds the JSON body of a contact backup request: a root object holding device_id, pid and a
 * 'ct' array of per-contact operations. addContact, updateContact and delContact each append one
 * operation object to that array through getContactArray, which creates the array on first use, so
 * operations keep the order in which they were added. queryBackupSize and debugInfo read the same
 * array back, clearContactArray swaps in an empty one, and toString yields the JSON text to send.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.field.Field;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * [{'st':true, 'cid':1234, 'cg':[xxx], 'op':'update', 'sid':2345,
 *   'fs':[ //fields
 *             {'t':'mailto', 'f':'h', 'v':'xxx'} //t mimetype; f flag; v value
 *          ]
 * }]
 *
 */
public class ContactBackupRequest extends ContactProtocol{
    /**
     * Single piece of state for the request; every builder method writes into it and toString
     * serializes it.
     */
    protected JSONObject requestBody = new JSONObject();
    
    public ContactBackupRequest(){
        
    }
    
    /**
     * Writes device_id and then pid into the body; a JSON error surfaces as IllegalStateException.
     */
    public ContactBackupRequest(String deviceId, String pid){
        setDeviceId(deviceId);
        setPid(pid);
    }
    
    /**
     * Tallies queued operations by their op value; any value other than delete or add, including a
     * missing op (optString gives an empty string), counts as an update. For entries with op add,
     * delete, update and one with no op, the result is "q_del:1 q_add:1 q_update:2 ". Because it
     * goes through getContactArray, it also creates an empty ct array if none existed.
     */
    public String debugInfo(){
        StringBuilder sb = new StringBuilder();
        try{
            JSONArray ct = getContactArray();
            int qa = 0, qd = 0, qu = 0;
            for(int i=0, len=ct.length(); i<len; ++i){
                String op = ct.getJSONObject(i).optString("op");
                if("delete".equals(op)){
                    ++qd;
                }else if("add".equals(op)){
                    ++qa;
                }else{
                    ++qu;
                }
            }
            sb.append("q_del:").append(qd).append(" ");
            sb.append("q_add:").append(qa).append(" ");
            sb.append("q_update:").append(qu).append(" ");
        }catch(Exception e){
            e.printStackTrace();
        }
        return sb.toString();
    }
    
    /**
     * Uses "-1" as the pid when none is given.
     */
    public ContactBackupRequest(String deviceId){
        this(deviceId, "-1");
    }
    
    /**
     * True once the ct key exists, even if the array is empty, such as after clearContactArray or
     * debugInfo; use queryBackupSize to know whether any operation is queued.
     */
    public boolean hasBackupData(){
        return requestBody.opt("ct")!=null;
    }
    
    /**
     * Unlike getContactArray, reads without creating the array, so it returns 0 when ct is absent.
     */
    public int queryBackupSize(){
        final JSONArray jsa = requestBody.optJSONArray("ct");
        if(jsa==null){
            return 0;
        }
        return jsa.length();
    }
    
    private void setDeviceId(String did){
        try {
            requestBody.put("device_id", did);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
    
    private void setPid(String pid){
        try {
            requestBody.put("pid", pid);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
    
    public void addContact(int cid,boolean st, List<Field> fields, List<Long> cgs){
        try{
            buildOperatin(cid, st, fields, cgs, null, "add");
        }catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
    
    /**
     * Delete entries carry only op and the numeric server id, with no cid, fields or groups.
     */
    public void delContact(long sid){
        try {
            JSONArray contactArr = getContactArray();
            
            JSONObject contact = new JSONObject();
            
            contact.put("op", "delete");
            contact.put("sid", sid);
            contactArr.put(contact);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
    
    /**
     * sid is a decimal string; a null sid turns the entry into an add (see buildOperatin), and a
     * non-numeric one throws NumberFormatException from Long.valueOf, which is not wrapped here.
     */
    public void updateContact(int cid,boolean st, List<Field> fields, List<Long> cgs, String sid){
        try{
            buildOperatin(cid, st, fields, cgs, sid, "update");
        }catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
    
    /**
     * Assembles one operation object and appends it to ct. cg, fs and sid are written only when
     * non-null, while cid and st are written on every entry.
     */
    private void buildOperatin(int cid,boolean st, List<Field> fields, List<Long> cgs, String sid, String op) throws JSONException{
        JSONArray contactArr = getContactArray();
        
        JSONObject contact = new JSONObject();
        // an update without a server id is sent as an add
        if(sid==null && "update".equals(op)){
            contact.put("op", "add");
        }else {
            contact.put("op", op);
        }
        
        if(cgs != null){
            contact.put("cg", new JSONArray(cgs));
        }
        
        if(fields != null){
            contact.put("fs", buildFieldArray(fields));
        }
        
        if(sid != null){
            contact.put("sid", Long.valueOf(sid));
        }
        
        contact.put("cid", cid);
        contact.put("st", st);
        
        contactArr.put(contact);
    }
    
    /**
     * Keeps the list order; an empty list gives an empty fs array.
     */
    private JSONArray buildFieldArray(List<Field> fields) throws JSONException{
        JSONArray jsonFields = new JSONArray();
        
        for(Field val : fields){
            jsonFields.put(toJSONObj(val));
        }
        
        return jsonFields;
    }
    
    /**
     * Maps a Field's mimetype, flag and value to the short keys t, f and v used by the request
     * format.
     */
    private JSONObject toJSONObj(Field val) throws JSONException{
        JSONObject jso = new JSONObject();
        jso.put("t", val.mimetype);
        jso.put("f", val.flag);
        jso.put("v", val.value);
        return jso;
    }
    
    /**
     * Lazily creates ct and stores it in the body, so callers that append to the returned array
     * change the request directly.
     */
    public JSONArray getContactArray(){
        JSONArray jsa = requestBody.optJSONArray("ct");
        if(jsa==null){
            jsa = new JSONArray();
            try {
                requestBody.put("ct", jsa);
            } catch (JSONException e) {
                throw new IllegalStateException("Unexcepted JSONException occured", e);
            }
        }
        return jsa;
    }
    
    /**
     * Replaces ct with a new empty array rather than removing the key, so hasBackupData stays true
     * afterwards.
     */
    public void clearContactArray(){
        JSONArray jsa = new JSONArray();
        try {
            requestBody.put("ct", jsa);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
    
    @Override
    public String toString() {
        return requestBody.toString();
    }
    
}
