/*
 * Parses a sync reply into a JSON object and reads its result code, version and error text, with
 * -1 standing in when a numeric field is absent.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.contact.ContactProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class CommonSyncResponse extends ContactProtocol {
	protected JSONObject root = null;

	/**
	 * Malformed text throws JSONException here, so a constructed instance always has a parsed
	 * root.
	 */
	public CommonSyncResponse(String resp) throws JSONException {
		root = new JSONObject(resp);
	}

	@Override
	public int getResult() {
		// The has() check matters because optInt alone yields 0 for a missing key, which would
		// look like a real result of 0.
		return root != null && root.has("result") ? root.optInt("result") : -1;
	}

	public long getVersion() {
		return root != null && root.has("version") ? root.optLong("version") : -1;
	}

	public String getError() {
		return root == null ? null : root.optString("error"); // error-message
	}

	public void traverseContact(Visitor visitor) {
		return;
	}

}
