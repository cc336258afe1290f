/*
 * Parses the reply that lists backups. When the integer "result" is 0, each "data" entry goes to a
 * visitor as a Bundle with its sid, time and count, stopping once the visitor returns false.
 */
package com.lenovo.leos.cloud.sync.contact.timemachine.cloud.protocol;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class QueryListResponse extends TMProtocol {
    JSONObject root = null;
    
    public QueryListResponse() {
        super();
        root = new JSONObject();
    }
    
    public QueryListResponse(String jsonString) {
        super();
        try {
            root = new JSONObject(jsonString);
        } catch (JSONException e) {
            throw new IllegalStateException("Unexcepted JSONException occured", e);
        }
    }
  
    @Override
    public int getResult() {
        // A missing "result" gives -1, so traverse then visits nothing.
        if (root != null && root.has("result")) {
            return root.optInt("result");
        }
        return -1;
    }

    public String getError() {
        return root == null ? null : root.optString("error");
    }

    public void traverse(Visitor visitor) {
    	
    	if(getResult() != 0) {
    		return;
    	}
    	
        JSONArray items = root.optJSONArray(KEY_DATA);
        if (items == null) {
            return;
        }
        
        int total = items.length();

        for (int i=0; i<total; i++) {
            JSONObject item = items.optJSONObject(i);
            // Missing values default to sid 0, empty time text and count 0. The time is passed on
            // as the string the server sent.
            Long sid = item.optLong(KEY_SID);
            String time = item.optString(KEY_TIME);
            int count = item.optInt(KEY_COUNT);
            

            Bundle bundle = new Bundle();
            bundle.putLong(KEY_SID, sid);
            bundle.putString(KEY_TIME, time);
            bundle.putInt(KEY_COUNT, count);
            if (!visitor.onVisit(bundle)) {
                return;
            }
        }
        
    }

}
