/*
 * Extends the contact backup request so its JSON body can also carry contact-to-group links under
 * "ct_cg". Each link is one object holding a contact id and its list of group names. addGroup
 * appends to that array and creates it on demand, and clearContactArray resets it along with the
 * contacts the parent clears.
 */
package com.lenovo.leos.cloud.sync.contact.timemachine.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol.backup.ContactBackupRequest;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ContactLocalCoverRequest extends ContactBackupRequest {

    private static final String KEY_TITLE = "cg";
    
    public ContactLocalCoverRequest(String jsonString) {
        super(jsonString);
    }
    
    /**
     * Appends {"cid": cid, "cg": [group names]} to the link array. A JSONException is only
     * printed, so that contact's link is then left out.
     */
    public void addGroup(String cid, List<String> groups) {
        try {
            JSONObject group = new JSONObject();
            group.put("cid", cid);
            JSONArray array = new JSONArray(groups);
            group.put(KEY_TITLE, array);
            getGroupArray().put(group);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    
    
    @Override
    public void clearContactArray() {
    	
    	super.clearContactArray();
    	
    	//附加一次性初始化
    	JSONArray contactGroupArray = new JSONArray();
    	try {
			requestBody.put("ct_cg", contactGroupArray);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
    }
    
    
    private JSONArray getGroupArray() {
        // optJSONArray gives null when the key is absent or does not hold an array, and a new
        // empty array is then stored under "ct_cg".
        JSONArray items = requestBody.optJSONArray("ct_cg");
        if (items == null) {
            items = new JSONArray();
            try {
                requestBody.put("ct_cg", items);
            } catch (JSONException e) {
                throw new IllegalStateException("Unexcepted JSONException occured", e);
            }
        }
        return items;
    }
    
}
