/*
 * Builds a contact photo backup upload holding the device id, "pid" and a "pt" array. Each entry
 * either stores an image string for a sid or marks that sid with "op":"delete". The array is
 * created on first use, and clearOperations replaces it with an empty one for the next batch.
 */
package com.lenovo.leos.cloud.sync.contact.protocol.v2;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContactPhotoBackupRequest implements Protocol {
	
	
	JSONObject requestBody = new JSONObject();
	
	public ContactPhotoBackupRequest() {}

	public ContactPhotoBackupRequest(String deviceId, String pid) {
		super();
		setDeviceId(deviceId);
		setPid(pid);	
	}
	
	public boolean hasBackupData(){
		 // True once "pt" exists, even when empty. clearOperations recreates it, so this stays
		 // true after a clear, and operationCount gives the real number.
		 return  requestBody.opt("pt") != null;
	}
	
	public int operationCount(){
		JSONArray ops = requestBody.optJSONArray("pt");
		return ops == null ? 0 : ops.length();
	}
	
	public void setDeviceId(String deviceId){
		try {
			requestBody.put("device_id", deviceId);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void setPid(String pid){
		try {
			requestBody.put("pid", pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	public void clearOperations() {
		try {
			requestBody.remove("pt");
			getPortraitArray();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void addPortrait(String sid, String imgString) {
		try {
			JSONObject portrait = new JSONObject();
			// The sid is kept as a string here, not parsed to a number.
			portrait.put("sid", sid);
			portrait.put("img", imgString);
			getPortraitArray().put(portrait);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void delPortrait(String sid){
		try {
			JSONObject portrait = new JSONObject();
			portrait.put("sid", sid);
			portrait.put("op",  "delete");
			JSONArray portraits = getPortraitArray();
			portraits.put(portrait);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	private JSONArray getPortraitArray() throws JSONException {
		JSONArray portraits = requestBody.optJSONArray("pt");
		if (portraits == null) {
			portraits = new JSONArray();
			requestBody.put("pt", portraits);
		}
		return portraits;
	}
	
	@Override
	public String toString(){
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() {
		String val = toString();
		// Encodes with the platform default charset rather than naming UTF-8.
		return val.getBytes();
	}

}
