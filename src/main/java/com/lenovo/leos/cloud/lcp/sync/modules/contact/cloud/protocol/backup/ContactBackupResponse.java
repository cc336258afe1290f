/*
 * Reads the server's reply to a contact backup from the root object set up by CommonSyncResponse,
 * exposing its version, a count summary and a visitor pass over the per-contact results.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.CommonSyncResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactBackupResponse extends CommonSyncResponse{
    
    public ContactBackupResponse(String json) throws JSONException{
        super(json);
    }
    
    /**
     * No byte form is produced for this response; callers get null.
     */
    @Override
    public byte[] toBytes(){
        return null;
    }
    
    /**
     * Yields 0 when the reply has no version.
     */
    @Override
    public long getVersion(){
        return root.optLong("version");
    }
    
    /**
     * Counts ct entries as r_del, r_add or r_update, any op other than add or delete falling into
     * update; returns an empty string when ct is absent.
     */
    public String debugInfo() {
        StringBuilder s = new StringBuilder();
        JSONArray data = root.optJSONArray("ct");
        if(data != null){
            int add = 0, del = 0, n=0;
            for(int i=0, len=data.length(); i<len; ++i){
                String op = data.optJSONObject(i).optString("op");
                if("add".equals(op)){
                    add++;
                }else if("delete".equals(op)){
                    del++;
                }else{
                    n++;
                }
            }
            s.append("r_del:").append(del).append(" ");
            s.append("r_add:").append(add).append(" ");
            s.append("r_update:").append(n).append(" ");
        }
        return s.toString();
    }
    
    
    /**
     * Sends one Bundle per ct entry with op, cid and sid, missing numbers defaulting to 0 and a
     * missing op to an empty string. If error_ct exists, a final Bundle with op "ignore" and
     * ignore_num set to its length follows; that step runs only when ct is present, since a
     * missing ct returns early.
     */
    @Override
    public void traverseContact(ContactProtocol.Visitor visitor) {
        JSONArray data = root.optJSONArray("ct");
        
        if(data == null){
            return;
        }
        
        for(int i=0, len = data.length(); i<len; ++i){
            JSONObject c = data.optJSONObject(i);
            int cid = c.optInt("cid");
            Long sid = c.optLong("sid");
            String op = c.optString("op");
            
            Bundle bundle = new Bundle();
            bundle.putString("op", op);
            bundle.putInt("cid", cid);
            bundle.putLong("sid", sid);
            visitor.onVisit(bundle);
        }
        
        data = root.optJSONArray("error_ct");
        if(data != null){
            Bundle bundle = new Bundle();
            bundle.putString("op", "ignore");
            bundle.putInt("ignore_num", data.length());
            visitor.onVisit(bundle);
        }
        
    }
    
}
