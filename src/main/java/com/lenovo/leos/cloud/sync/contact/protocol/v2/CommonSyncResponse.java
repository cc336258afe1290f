/*
 * Parses a reply body and exposes only its result code, -1 when absent, and its error text;
 * toBytes returns null.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonSyncResponse implements Protocol {
	JSONObject root = null;
	
	public CommonSyncResponse(String bodyString) throws JSONException {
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
