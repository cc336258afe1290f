/*
 * Builds the JSON body of an SMS backup upload. The constructor records device_id and pid, addSms
 * appends message records to a data array created on first use, and the put...ToJSONroot methods
 * add local_number, local_time and local_catogary at the root. toBytes serializes the current
 * object as UTF-8. removeDate drops only the message array and keeps the device and root fields,
 * whereas clearData replaces the whole object, so device_id and pid are lost as well.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsProtocol;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsBackupRequest implements SmsProtocol, com.lenovo.leos.cloud.sync.common.task.Protocol {

	JSONObject requestBody = new JSONObject();

	public SmsBackupRequest(String deviceId, String pid) {
		try {
			requestBody.put("device_id", deviceId);
			requestBody.put("pid", pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Turns true as soon as getDataArray or addSms has created the array, even while that array is
	 * still empty.
	 */
	public boolean hasBackupData() {
		return requestBody.opt("data") != null;
	}

	@Override
	public String toString() {
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() {
		String val = this.toString();
		byte[] bytes;
		try {
			bytes = val.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java requires every platform to support UTF-8, so this fallback to the default
			// charset is not normally reached.
			bytes = val.getBytes();
		}
		return bytes;
	}

	/**
	 * Matches on client_id alone with a linear scan, so adding n messages one by one costs about
	 * n²/2 comparisons.
	 */
	private boolean isExistsSms(JSONArray data, Sms sms) {
		for (int i = 0; i < data.length(); i++) {
			int id = data.optJSONObject(i).optInt("client_id");
			if (id == sms.id) return true;
		}
		return false;
	}

	/**
	 * 添加一条短信到data内，已存在相同client_id的则跳过
	 */
	public void addSms(Sms sms){
		try {
			JSONArray data = getDataArray();
			if (!isExistsSms(data,sms)) {
				JSONObject item = new JSONObject();
				item.put("client_id", sms.id);
				item.put("address", sms.address);
				item.put("date", sms.date);
				item.put("status", sms.status);
				item.put("type", sms.type);
				item.put("subject", sms.subject);
				item.put("body", sms.body);
				item.put("service_center", sms.serviceCenter);
				item.put("locked", sms.locked);
				data.put(item);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		
	}
	
	/**
	 * Attaches a new empty array on first use. Items appended to the returned array therefore show
	 * up in the request body.
	 */
	public JSONArray getDataArray() {
		JSONArray data = requestBody.optJSONArray("data");
		if (data == null) {
			data = new JSONArray();
			try {
				requestBody.put("data", data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return data;
	}
	
	public void removeDate(){
		requestBody.remove("data");
	}
	
	public void clearData(){
		requestBody = new JSONObject();
	}
	
	public void putNumberToJSONroot(int smsCount) throws JSONException{
		requestBody.put("local_number", smsCount);
	}
	
	public void putTimeToJSONroot(long smsDataTotal) throws JSONException{
		requestBody.put("local_time", smsDataTotal);
	}
	
	public void putCatogaryToJSONroot(String smsCatogary) throws JSONException{
		requestBody.put("local_catogary", smsCatogary);
	}
}
