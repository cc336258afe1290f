/*
 * Wraps the upgrade server reply: it parses the text up front, turns a JSONException into
 * IllegalStateException, and reads "result" (false if missing) and "data" (null if missing).
 */
package com.lenovo.leos.cloud.sync.common.upgrade;

import org.json.JSONException;
import org.json.JSONObject;

public class SelfUpgradeResponse {

	JSONObject root;

	public SelfUpgradeResponse(String data) {
		try {
			root = new JSONObject(data);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}

	public boolean getResult() {
		return root != null ? root.optBoolean("result", false) : false;
	}

	public JSONObject getData() {
		return root != null ? root.optJSONObject("data") : null;
	}
}
