/*
 * Parses the server's reply to a portrait restore and exposes its result code and error text.
 * traversePortraits walks the "pt" array and turns each entry into a Contact holding the entry's
 * sid and one IMAGE field whose value is the "img" string. Each Contact is passed to the Visitor
 * inside a Bundle under "ct", and a false return ends the walk early.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import android.os.Bundle;

import com.lenovo.leos.cloud.sync.contact.manager.vo.Contact;
import com.lenovo.leos.cloud.sync.contact.manager.vo.field.Field;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhotoRestoreResponse implements Protocol {

     JSONObject root = null;
    
    public ContactPhotoRestoreResponse(String bodyString) throws JSONException{
        root = new JSONObject(bodyString);
    }
    
    public int getResult(){
        // -1 marks a missing result key, so it cannot be confused with VAL_RESULT_0K, which is 0.
        if(root != null && root.has(ContactPhotoRestoreResponse.KEY_RESULT))
            return root.optInt(ContactPhotoRestoreResponse.KEY_RESULT);
        return -1;
    }
    
    public String getError(){
        // optString yields an empty string, not null, when the error key is absent.
        return root == null ? null :root.optString(ContactPhotoRestoreResponse.KEY_ERROR);
    }
    
    public void traversePortraits(String currentUser,Visitor visitor) {
        JSONArray portraits = root.optJSONArray(KEY_PORTRAIT);
        if(portraits!=null){
            int len = portraits.length();
            for(int i = 0; i<len; i++){
                JSONObject jsonPortrait = portraits.optJSONObject(i);
                Contact c = buildContact(currentUser, jsonPortrait.optString(Protocol.KEY_SID), 
                        jsonPortrait.optString(Protocol.KEY_PORTRAIT_NAME));
                Bundle b = new Bundle();
                b.putSerializable("ct", c);
                // false from the visitor stops the loop; the remaining portraits are not built.
                boolean next = visitor.onVisit(b);
                if(!next){
                    break;
                }
            }
        }
    }
    
    private Contact buildContact(String currentUser,String sid,String imgString){
        Contact c = new Contact();
        c.sourceid = sid;
        c.fields.add(buildContactField(imgString));
        return c;
    }
    
    private Field buildContactField(String imgString){
        // The image string is stored as-is in the value of a field created for the "IMAGE" type.
        Field f = Field.newInstance("IMAGE");
        f.value = imgString;
        return f;
    }

    @Override
    public byte[] toBytes() {
        return null;
    }

}
