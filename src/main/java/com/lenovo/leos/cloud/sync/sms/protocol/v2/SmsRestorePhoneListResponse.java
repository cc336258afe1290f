/*
 * Parses a server reply that lists message conversations by address. The constructor parses the
 * body into root, and getAllSms turns each element of its data array into a SmsConversation
 * holding address, count and body. If parsing fails, root stays an empty object, so getResult
 * returns -1 and the counters return 0. getAllSms clears and refills the same list instance on
 * each call, so a list obtained earlier changes with it.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

import android.util.Log;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol.SmsProtocol;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.sms.dao.po.SmsConversation;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestorePhoneListResponse implements SmsProtocol {

	JSONObject root = new JSONObject();
	private List<SmsConversation> smsList;
	
	public SmsRestorePhoneListResponse(String bodyString) {
		try {
			root = new JSONObject(bodyString);
		} catch (JSONException e) {
			// An unparsable body is logged here and does not propagate, which leaves root as the
			// empty object set at declaration.
			ReaperUtil.traceThrowableLog(bodyString, e);
			Log.d("SmsRestoreResponse", "Unexcepted JSONException occured", e);
		}
		smsList = instanceSMS();
	}

	@Override
	public byte[] toBytes() {
		return null;
	}
	
	public List<SmsConversation> getSmsList(){
		return smsList;
	}
	
	private List<SmsConversation> instanceSMS(){
		if (smsList == null){
			smsList = new ArrayList<SmsConversation>();
		}
		return smsList;
	}
	
	public int getResult() {
		// Separates a missing result field, reported as -1, from a result of 0.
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
	
	/**
	 * 返回按地址汇总的会话列表，包括地址、短信数量和短信内容
	 */
	public List<SmsConversation> getAllSms() {
		smsList.clear();
		try {
			JSONArray data = getDataArray();
			final int len = data.length();
			for (int i = 0; i < len; i++) {
				JSONObject item = data.getJSONObject(i);
				SmsConversation info = new SmsConversation();
				info.address = item.optString("address");
				info.count = item.optInt("count");
				// Unlike the other fields, body is required. An item without it throws, which ends
				// the loop and keeps only the conversations added before it.
				info.content = item.getString("body");
				smsList.add(info);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return smsList;
	}
	
	private JSONArray getDataArray() throws JSONException {
		JSONArray array = root.optJSONArray("data");
		// A missing or non-array data field gives an empty array instead of an error.
		return array == null ? new JSONArray() : array;
	}

}
