/*
 * Reads a contact backup reply. Result and error come from CommonSyncResponse, plus per-contact
 * outcomes under "ct" and a "version" number, 0 when absent.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import android.os.Bundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactBackupResponse extends CommonSyncResponse {

	public ContactBackupResponse(String bodyString) throws JSONException {
		super(bodyString);
	}

	public void traverseContact(Visitor visitor) {
		JSONArray contacts = root.optJSONArray("ct");
		if(contacts != null){
			int len = contacts.length();
			for(int i=0;i<len;i++){
				JSONObject ct = contacts.optJSONObject(i);
				int  cid = ct.optInt("cid");
				Long sid = ct.optLong("sid");
				String op = ct.optString("op");
				Bundle b = new Bundle();
				b.putString("op", op);
				b.putInt("cid", cid);
				b.putLong("sid", sid);
				// The return of onVisit is ignored, so every entry is visited; a missing "sid" is
				// passed as 0.
				visitor.onVisit(b);
			}
		}
	}

	@Override
	public byte[] toBytes() {
		return null;
	}
	
	public long getVersion(){
		return root.optLong("version");
	}
}
