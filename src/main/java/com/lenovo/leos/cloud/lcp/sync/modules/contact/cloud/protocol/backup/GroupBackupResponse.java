/*
 * Parses a group backup reply, giving its result code (-1 when absent), its error text and a
 * visitor pass over the per-group results in cg.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import android.os.Bundle;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupBackupResponse extends ContactProtocol{
    JSONObject root = null;
    
    public GroupBackupResponse(String json) throws JSONException{
        root = new JSONObject(json);
    }
    
    @Override
    public int getResult() {
        if(root!=null && root.has("result")){
            return root.optInt("result");
        }
        return -1;
    }
    
    public String getError(){
        return root==null?null:root.optString("error");
    }
    
    /**
     * Sends one Bundle per cg entry with cid, sid and op; missing numbers read as 0 and a missing
     * op as an empty string. Nothing is visited when cg is absent.
     */
    public void traverseGroup(ContactProtocol.Visitor visitor){
        JSONArray data = root.optJSONArray("cg");
        
        if(data == null){
            return;
        }
        
        for(int i=0, len = data.length(); i<len; ++i){
            JSONObject c = data.optJSONObject(i);
            int cid = c.optInt("cid");
            Long sid = c.optLong("sid");
            String op = c.optString("op");
            
            Bundle bundle = new Bundle();
            bundle.putInt("cid", cid);
            bundle.putLong("sid", sid);
            bundle.putString("op", op);
            visitor.onVisit(bundle);
        }
    }
    
}
