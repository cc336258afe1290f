/*
 * Parses a photo backup reply and exposes the result code, -1 when "result" is absent, and the
 * error text; it has no byte form, so toBytes returns null.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhotoBackupResponse implements Protocol {
	
	JSONObject root = null;
	public ContactPhotoBackupResponse(String bodyString) throws JSONException {
		root = new JSONObject(bodyString);
	}
	
	public int getResult(){
		return root == null || !root.has("result") ? -1 : root.optInt("result");
	}
	
	public String getError(){
		return root == null ? null : root.optString("error");
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

}
