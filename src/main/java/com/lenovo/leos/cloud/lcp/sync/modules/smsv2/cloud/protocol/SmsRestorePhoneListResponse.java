/*
 * Parses a restore reply whose data array lists conversations, each with an address, a message
 * count and a body. The constructor only parses the JSON and creates an empty list. getAllSms
 * fills that list from the data array, and getSmsList returns it as last filled.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.SmsConversation;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestorePhoneListResponse implements SmsProtocol {

	JSONObject root = new JSONObject();
	private List<SmsConversation> smsList;

	public SmsRestorePhoneListResponse(String json) {
		try {
			root = new JSONObject(json);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
		// smsList is still null at this point, so instanceSMS creates it; every later call reuses
		// this one list.
		smsList = instanceSMS();
	}

	public List<SmsConversation> getSmsList() {
		return smsList;
	}

	private List<SmsConversation> instanceSMS() {
		if (smsList == null) {
			smsList = new ArrayList<SmsConversation>();
		}
		return smsList;
	}

	public int getResult() {
		if (root == null || !root.has(KEY_RESULT)) {
			return -1;
		}
		return root.optInt(KEY_RESULT);
	}

	public String getError() {
		return root == null ? null : root.optString(KEY_ERROR);
	}

	public int getAddNum() {
		return root.optInt(KEY_ADD_NUM);
	}

	public int getUpdateNum() {
		return root.optInt(KEY_UPDATE_NUM);
	}

	public List<SmsConversation> getAllSms() {
		// The same list is cleared and refilled, so a list obtained earlier from getSmsList or
		// getAllSms changes too.
		smsList.clear();
		try {
			JSONArray dataArray = getDataArray();
			int len = dataArray.length();
			for (int i = 0; i < len; i++) {
				// An element that isn't a JSON object throws here.
				JSONObject aSms = dataArray.getJSONObject(i);
				SmsConversation smsObject = new SmsConversation();
				smsObject.setAddress(aSms.optString(KEY_ADDRESS));
				smsObject.setCount(aSms.optInt(KEY_COUNT));
				// The body is required: getString throws when it is missing, and the call fails
				// with IllegalStateException after earlier entries were already added. A missing
				// address or count reads as an empty string or 0.
				smsObject.setContent(aSms.getString(KEY_BODY));
				smsList.add(smsObject);
			}
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured",
					e);
		}
		return smsList;
	}

	private JSONArray getDataArray() throws JSONException {

		// A missing data array is treated as empty, so getAllSms then returns an empty list.
		JSONArray dataArray = root.optJSONArray(KEY_DATA);
		if (dataArray == null) {
			dataArray = new JSONArray();
		}
		return dataArray;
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
