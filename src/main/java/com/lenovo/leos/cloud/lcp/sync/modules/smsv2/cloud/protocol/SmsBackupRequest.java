/*
 * Builds the JSON body of a message backup upload. The constructor sets device_id and pid. addSms
 * turns each message into an object in the root data array, skipping any whose id is already
 * present, and records the same message in requestSmsList so the caller knows which messages the
 * body holds. removeDate empties both for the next batch, and the put methods add restore-related
 * numbers to the root.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsBackupRequest implements SmsProtocol {
	
	JSONObject requestBody;
	/**
	 * This list is kept in step with the data array: a message is added to both or to neither.
	 */
	List<Sms> requestSmsList;

	public SmsBackupRequest(String deviceId, String pid) {
		requestBody = new JSONObject();
		requestSmsList = new ArrayList<Sms>();
		try {
			requestBody.put(KEY_DEVICE_ID, deviceId);
			requestBody.put(KEY_PID, pid);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}
	
	public boolean hasBackupData() {
		// This is true once the data array exists, even if it is empty, because getDataArray
		// creates the array on its first call.
		return requestBody.opt(KEY_DATA) != null;
	}
	
	@Override
	public String toString() {
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() {
		String str = requestBody.toString();
		try {
			return str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * 遍历比对短信,
	 */
	private boolean isExistsSms(JSONArray smslist, Sms sms){
		boolean result = false;
		for (int i = 0; i < smslist.length(); i++) {
            JSONObject sobject = smslist.optJSONObject(i);
            // Messages are matched by client_id alone, so two with the same id but different
            // content count as one.
            if(sobject.optInt(KEY_CLIENT_ID) == sms.getId()){
            	result = true;
            	break;
            }
		}		
		return result;
	}

	/**
	 * 因为需要比较短信是否已经在smslist中存在, 内部封装 json构建
	 */
	public void addSms(Sms sms) {
		try {
			JSONArray smslist = getDataArray();
			// A duplicate is dropped silently and is not added to requestSmsList either.
			if(!isExistsSms(smslist, sms)){
				JSONObject jsms = new JSONObject();
				jsms.put(KEY_CLIENT_ID, sms.getId());
				jsms.put(KEY_ADDRESS, sms.getAddress());
				jsms.put(KEY_DATE, sms.getDate());
				jsms.put(KEY_STATUS, sms.getStatus());
				jsms.put(KEY_TYPE, sms.getType());
				jsms.put(KEY_SUBJECT, sms.getSubject());
				jsms.put(KEY_BODY, sms.getBody());
				jsms.put(KEY_SERVICE_CENTER, sms.getServiceCenter());
				jsms.put(KEY_LOCKED, sms.getLocked());
				jsms.put(KEY_READ, sms.getRead());
				smslist.put(jsms);
				requestSmsList.add(sms);
			}
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}
	
	public JSONArray getDataArray() {
		JSONArray dataArray = requestBody.optJSONArray(KEY_DATA);
		if(dataArray == null){
			dataArray = new JSONArray();
			try {
				requestBody.put(KEY_DATA, dataArray);
			} catch (JSONException e) {
				throw new IllegalStateException("Unexcepted JSONException occured", e);
			}
		}
		return dataArray;
	}

	/**
	 * 清空短信内容
	 */
	public void removeDate() {
		// device_id, pid and any other root fields are kept, so the object can be refilled for
		// another batch.
		requestBody.remove(KEY_DATA);
		requestSmsList = new ArrayList<Sms>();
	}
	
	
	public void  clearData() {
		// This replaces the whole body, dropping device_id and pid as well, but leaves
		// requestSmsList untouched.
		requestBody = new JSONObject();
	}

	public void putNumberToJSONroot(int localNumber) throws JSONException {
		requestBody.put(LOCAL_NUMBER, localNumber);
	}

	public void putTimeToJSONroot(long localTime) throws JSONException {
		requestBody.put(LOCAL_TIME, localTime);
	}

	public void putCatogaryToJSONroot(String localcatogary) throws JSONException {
		requestBody.put(LOCAL_CATOGARY, localcatogary);
	}
	
	public List<Sms> getRequestSmsList() {
		return requestSmsList;
	}
}
