/*
 * Parses a group restore reply and exposes its result code and error text. traverseGroup hands
 * each "cg" entry to the Visitor as a Bundle of sid, title and op. A false return from the visitor
 * stops the walk.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GroupRestoreResponse implements Protocol {

     JSONObject root = null;
    
    public GroupRestoreResponse(String bodyString) throws JSONException{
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
                String title = group.optString(KEY_TITLE);
                String op = group.optString(Protocol.KEY_OPERATION);
                Bundle b = new Bundle();
                // The sid is kept as a string here, whereas GroupBackupResponse reads it as a
                // long.
                b.putString(KEY_SID, group.optString(KEY_SID));
                b.putString(KEY_TITLE, title);
                b.putString(KEY_OPERATION, op);
                // false ends the loop, so the remaining groups are not delivered.
                boolean next = visitor.onVisit(b);
                if(!next){
                    break;
                }
            }
        }
    }
    
    @Override
    public byte[] toBytes() {
        return null;
    }

}
