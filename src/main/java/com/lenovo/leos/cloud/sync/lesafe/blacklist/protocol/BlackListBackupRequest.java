/*
 * Builds the backup upload body as one JSON object holding a device id plus black and white entry
 * arrays, each created under its key on first use. Callers set the device id, append records one
 * at a time, check getRecordSize, then send toBytes, which serializes the whole object as UTF-8.
 */
package com.lenovo.leos.cloud.sync.lesafe.blacklist.protocol;

import com.lenovo.leos.cloud.sync.lesafe.blacklist.dao.vo.BlackListRecord;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackListBackupRequest implements BlaclistProtocol {
	
	private JSONObject root;
	
	public BlackListBackupRequest() {
		root = new JSONObject();
	}

	public void setDeviceId(String deviceid) {
		try {
			root.put(KEY_DEVICE_ID, deviceid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addBlackListRecord(BlackListRecord rec) throws JSONException {
		JSONArray arrays = getBlackJsonArray();
		JSONObject jo = new JSONObject();
		jo.put(KEY_NAME, rec.name);
		jo.put(KEY_PHONE, rec.phone);
		jo.put(KEY_IS_UPLOAD, rec.isupload);
		jo.put(KEY_TYPE, rec.type);
		jo.put(KEY_ADD_TIME, rec.addtime);
		arrays.put(jo);
	}

	/**
	 * Returns the stored array or creates and stores an empty one, so repeated adds share one
	 * array; getRecordSize calls this too, so counting leaves empty arrays in the body.
	 */
	private JSONArray getBlackJsonArray() throws JSONException {
		JSONArray ja = root.optJSONArray(KEY_BLACK_LIST);
		if(ja == null ) {
			ja = new JSONArray();
			root.put(KEY_BLACK_LIST, ja );
		}
		return ja;
	}
	
	/**
	 * White entries carry only name, phone and add time; isupload and type are not written.
	 */
	public void addWhiteListRecord(BlackListRecord rec) throws JSONException {
		JSONArray arrays = getWhiteJsonArray();
		
		JSONObject jo = new JSONObject();
		jo.put(KEY_NAME, rec.name);
		jo.put(KEY_PHONE, rec.phone);
		jo.put(KEY_ADD_TIME, rec.addtime);
		arrays.put(jo);
	}

	private JSONArray getWhiteJsonArray() throws JSONException {
		JSONArray ja = root.optJSONArray(KEY_WHITE_LIST);
		if(ja == null ) {
			ja = new JSONArray();
			root.put(KEY_WHITE_LIST, ja );
		}
		return ja;
	}
	
	public int getRecordSize() throws JSONException {
		// Sum of both arrays, e.g. 3 black plus 2 white gives 5; zero means neither list had
		// entries.
		return getWhiteJsonArray().length() + getBlackJsonArray().length();
	}
	
	@Override
	public String toString() {
		return root.toString();
	}

	@Override
	public byte[] toBytes() {
		byte[] bytes = null;
		try {
			bytes = toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			// Falls back to the platform default charset if UTF-8 cannot be used.
			bytes = toString().getBytes();
		}
		return bytes;
	}
}
