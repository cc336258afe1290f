/*
 * Builds the JSON checksum request: the root holds device_id and pid plus a "data" array with one
 * address/date/type/locked object per message added. Each add goes through getDataArray, so
 * entries always land in whatever array is currently stored under "data", and toBytes serializes
 * the whole root as UTF-8.
 */
package com.lenovo.leos.cloud.sync.mms.protocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumRequest implements Protocol {
	// compose json here
	JSONObject requestBody = new JSONObject();

	public ChecksumRequest(String device_id, String pid) {
		try {
			requestBody.put(KEY_DEVICE_ID, device_id);
			requestBody.put(KEY_PID, pid);
			// Called for its side effect, so the body carries an empty "data" array even when no
			// message is ever added.
			getDataArray();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void addMmsData(RequestMmsEntity smsData) throws JSONException {
		JSONObject oneData = new JSONObject();
		oneData.put(KEY_ADDRESS, smsData.getAddress());
		oneData.put(KEY_DATE, smsData.getDate());
		oneData.put(KEY_TYPE, smsData.getType());
		oneData.put(KEY_LOCKED, smsData.getLocked());
		JSONArray data = getDataArray();
		data.put(oneData);
	}

	/**
	 * Replaces the stored array; later addMmsData calls append to this new array because
	 * getDataArray reads it back from the root.
	 */
	public void putData(JSONArray data) throws JSONException {
		requestBody.put(KEY_DATA, data);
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

	/**
	 * Returns the live array held by the root, creating and attaching an empty one if "data" is
	 * absent or not an array.
	 */
	private JSONArray getDataArray() throws JSONException {
		JSONArray data = requestBody.optJSONArray(KEY_DATA);
		if (data == null) {
			data = new JSONArray();
			requestBody.put(KEY_DATA, data);
		}
		return data;
	}
}
