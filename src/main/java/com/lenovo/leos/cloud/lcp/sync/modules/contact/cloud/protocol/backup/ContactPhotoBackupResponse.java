/*
 * Parses a photo backup reply and exposes its result code and error text; a missing result reads
 * as -1 and a missing error as an empty string.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhotoBackupResponse extends ContactProtocol{
    JSONObject root = null;
    
    public ContactPhotoBackupResponse(String json) throws JSONException{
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
    
}
