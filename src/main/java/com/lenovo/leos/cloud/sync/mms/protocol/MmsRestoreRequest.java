/*
 * Builds a single-message restore request: device_id and pid are set at construction, and
 * addRestoreBody copies one message's address, date and type onto the same root. toBytes sends the
 * root as UTF-8, and getRequestBody exposes it for further edits.
 */
package com.lenovo.leos.cloud.sync.mms.protocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

public class MmsRestoreRequest implements Protocol {
	// compose json here
	JSONObject requestBody = new JSONObject();

	public MmsRestoreRequest(String device_id, String pid) {
		try {
			requestBody.put(KEY_DEVICE_ID, device_id);
			requestBody.put(KEY_PID, pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Each call overwrites the previous values. A missing key throws, but address is written
	 * first, so a failure on date or type leaves address set and hasRestoreData true.
	 */
	public void addRestoreBody(JSONObject smsEntity) throws JSONException {
		requestBody.put(KEY_ADDRESS, smsEntity.getString(KEY_ADDRESS));
		requestBody.put(KEY_DATE, smsEntity.getLong(KEY_DATE));
		requestBody.put(KEY_TYPE, smsEntity.getInt(KEY_TYPE));
	}

	public boolean hasRestoreData() {
		return requestBody.opt(KEY_ADDRESS) != null;
	}
	/**
	 * Returns the live object, so changes made by the caller appear in toString and toBytes.
	 */
	public JSONObject getRequestBody(){
		return requestBody;
	}
	@Override
	public String toString() {
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() {
		String val = toString();
		byte[] bytes;
		try {
			bytes = val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = val.getBytes();
		}
		return bytes;
	}
}
