/*
 * Parses a group backup reply and exposes its result code and error text. traverseGroup passes
 * every "cg" entry to the Visitor as a Bundle holding the local cid, the server sid and the op,
 * letting the caller match its local groups to their server ids.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupBackupResponse implements Protocol {

     JSONObject root = null;
    
    public GroupBackupResponse(String bodyString) throws JSONException{
        root = new JSONObject(bodyString);
    }
    
    public int getResult(){
        if(root != null && root.has(KEY_RESULT))
            return root.optInt(KEY_RESULT);
        return -1;
    }
    
    public String getError(){
        return root == null ? null :root.optString(KEY_ERROR);
    }
    
    public void traverseGroup(Visitor visitor) {
        JSONArray groups = root.optJSONArray(KEY_GROUP);
        if(groups!=null){
            int len = groups.length();
            for(int i = 0; i<len; i++){
                JSONObject group = groups.optJSONObject(i);
                // Missing ids come out as 0 through the optInt and optLong defaults.
                int cid = group.optInt(KEY_CID);
                Long sid = group.optLong(KEY_SID);
                Bundle b = new Bundle();
                b.putInt(KEY_CID, cid);
                b.putLong(KEY_SID, sid);
                b.putString(KEY_OPERATION, group.optString(KEY_OPERATION));
                // The visitor's return value is ignored here, so every entry is visited.
                visitor.onVisit(b);
            }
        }
    }
    
    @Override
    public byte[] toBytes() {
        return null;
    }

}
