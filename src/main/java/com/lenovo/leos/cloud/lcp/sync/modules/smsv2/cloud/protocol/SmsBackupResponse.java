/*
 * Parses the server's reply to a backup upload and reads its result, error message, add and update
 * counts, and update time.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class SmsBackupResponse implements SmsProtocol {
	
	JSONObject root = null;
	
	public SmsBackupResponse(String json) {
		try {
			// Malformed JSON fails the constructor with IllegalStateException.
			root = new JSONObject(json);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}
	
	public int getResult() {
		if(root == null || !root.has(KEY_RESULT)) {
			return -1;
		}
		return  root.optInt(KEY_RESULT);
	}
	
	
	public String getError() {
		return root == null ? null: root.optString(KEY_ERROR);
	}
	
	public int getAddNum() {
		// The counts and the time read 0 when their field is absent, while a missing result reads
		// -1.
		return root.optInt(KEY_ADD_NUM);
	}
	
	public int getUpdateNum() {
		return root.optInt(KEY_UPDATE_NUM);
	}
	
	public long getUpdateTime() {
		return root.optLong(KEY_UPDATE_TIME);
	}

	@Override
	public byte[] toBytes() {
		String json = root.toString();
		try {
			return json.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}

}
