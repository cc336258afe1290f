/*
 * Builds a JSON request body for an MMS backup. The constructor stores device_id and pid, addMms
 * appends one object per message to a "data" array created on first use, and the put methods add
 * root fields. toString returns the serialized body. JSON errors in the constructor and addMms are
 * logged, not thrown.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.mms.protocol;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.mms.cloud.protocol.MmsProtocol;
import com.lenovo.leos.cloud.lcp.sync.modules.mms.dao.vo.RequestMmsEntity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MmsBackupRequest extends MmsProtocol {
	
	private static final String TAG = "MmsBackupRequest";
	/**
	 * Package-private and replaced wholesale by clearData, so keep no outside references to it.
	 */
	JSONObject requestBody = new JSONObject();
	
	public boolean hasBackupData(){
		// The "data" key exists only after getDataArray has run at least once, so this is false
		// after construction or clearData.
		return requestBody.opt("data") != null;
	}
	
	public MmsBackupRequest(String device_id, String pid){
			try {
				requestBody.put("device_id", device_id);
				requestBody.put("pid", pid);
			} catch (JSONException e) {
				Log.e(TAG, "Unexcepted JSONException ocurr!", e);
			}
	}
	
	@Override
	public String toString(){
		return requestBody.toString();
	}
	
	public void addMms(RequestMmsEntity mms){
		try {
			JSONArray dataList = getDataArray();
			// Holds MMS fields despite its name; tmpFilepath is sent under the key "file_path".
			JSONObject smsObject = new JSONObject();
			smsObject.put("address", mms.address);
			smsObject.put("date", mms.date);
			smsObject.put("read", mms.read);
			smsObject.put("type", mms.type);
			smsObject.put("subject", mms.subject);
			smsObject.put("service_center", mms.serviceCenter);
			smsObject.put("locked", mms.locked);
			smsObject.put("related", mms.related);
			smsObject.put("abst", mms.abst);
			smsObject.put("message_class", mms.messageClass);
			smsObject.put("message_type", mms.messageType);
			smsObject.put("file_path", mms.tmpFilepath);
			// The message is appended only after every field is set, so a JSONException drops that
			// whole message, though the array may already exist.
			dataList.put(smsObject);
		} catch (JSONException e) {
			Log.e(TAG, "Unexcepted JSONException ocurr!", e);
		}
	}
	
	private JSONArray getDataArray() throws JSONException{
		JSONArray dataList = requestBody.optJSONArray("data");
		if(dataList == null){
			dataList = new JSONArray();
			requestBody.put("data", dataList);
		}
		return dataList;
	}
	
	public void clearData(){
		// Removes device_id, pid and all root fields as well as data; nothing here restores them.
		requestBody = new JSONObject();
	}
	
	/**
	 * A second call overwrites the earlier value under the same key.
	 */
	public void putNumberToJSONroot(int localNumber) throws JSONException{
		requestBody.put("local_number", localNumber);
	}

	public void putTimeToJSONroot(long localTime) throws JSONException{
		requestBody.put("local_time", localTime);
	}
	
	public void putCatogaryToJSONroot(String catogary) throws JSONException{
		requestBody.put("local_catogary", catogary);
	}
}
