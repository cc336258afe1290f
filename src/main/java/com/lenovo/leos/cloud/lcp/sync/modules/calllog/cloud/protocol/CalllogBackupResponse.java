/*
 * Wraps a backup reply body as JSON and exposes its result code, error text and count of added
 * records; text that does not parse throws IllegalStateException at construction.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calllog.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.calllog.CalllogProtocol;

import org.json.JSONException;
import org.json.JSONObject;

public class CalllogBackupResponse implements CalllogProtocol {

	JSONObject root = null;

	public CalllogBackupResponse(String responseBody) {
		try {
			root = new JSONObject(responseBody);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}

	public int getResult() {
		// Gives -1 when the result key is absent, so a missing code is not mistaken for 0.
		return root == null || !root.has(KEY_RESULT) ? -1 : root.optInt(KEY_RESULT);
	}

	public String getError() {
		return root == null ? null : root.optString(KEY_ERROR);
	}

	public int getAddNum() {
		return root.optInt(KEY_ADD_NUM);
	}

	@Override
	public byte[] toBytes() {
		return null;
	}

}
