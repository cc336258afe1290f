/*
 * Parses a server reply carrying message records for restore. The constructor parses a non-empty
 * body into root, and getAllSms maps each data element to an Sms, taking the id from sid and
 * defaulting absent fields to 0 or empty strings. The result, error, add and update counts,
 * local_number and count are read straight from root. getAllSms does not clear the list, so each
 * call appends another copy of the records to the list that getSmsList returns.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsProtocol;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.sms.dao.po.Sms;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreResponse implements SmsProtocol {

	JSONObject root = new JSONObject();
	private List<Sms> smsList;
	
	public SmsRestoreResponse(String bodyString) {
		// A null or empty body skips parsing, so root stays an empty object and getResult returns
		// -1.
		if (!TextUtils.isEmpty(bodyString)) {
			try {
				root = new JSONObject(bodyString);
			} catch (JSONException e) {
				ReaperUtil.traceThrowableLog(bodyString, e);
				Log.d("SmsRestoreResponse", "Unexcepted JSONException occured", e);
			}
		}
		smsList = instanceSMS();
	}

	@Override
	public byte[] toBytes() {
		return null;
	}
	
	public List<Sms> getSmsList(){
		return smsList;
	}
	
	private List<Sms> instanceSMS(){
		if (smsList == null){
			smsList = new ArrayList<Sms>();
		}
		return smsList;
	}
	
	public int getResult() {
		if (root == null || !root.has("result")) {
			return -1;
		} else
			return root.optInt("result");
	}

	public String getError() {
		return root == null ? null : root.optString("error");
	}
	
	public int getAddNum() {
		return root.optInt("add_num");
	}

	public int getUpdateNum() {
		return root.optInt("update_num");
	}

	public int getLocalNumber(){
		return root.optInt("local_number");
	}
	
	public List<Sms> getAllSms() {
		if (root != null) {
			try {
				JSONArray data = getDataArray();
				final int len = data.length();
				for (int i = 0; i < len; i++) {
					// getJSONObject throws if an element is not an object. The catch then ends the
					// loop and keeps the earlier records.
					JSONObject item = data.getJSONObject(i);
					Sms sms = new Sms();
					// The server's sid becomes the local id, whereas backup requests send the id
					// as client_id.
					sms.id = item.optInt("sid");
					sms.address = item.optString("address");
					sms.date = item.optLong("date");
					sms.status = item.optInt("status");
					sms.type = item.optInt("type");
					sms.subject = item.optString("subject");
					sms.body = item.optString("body");
					sms.serviceCenter = item.optString("service_center");
					sms.locked = item.optInt("locked");
					smsList.add(sms);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		return smsList;
	}
	
	public int getAllCount(){
		return root == null ? 0 : root.optInt("count");
	}
	
	private JSONArray getDataArray() throws JSONException {
		JSONArray array = root.optJSONArray("data");
		return array == null ? new JSONArray() : array;
	}

}
