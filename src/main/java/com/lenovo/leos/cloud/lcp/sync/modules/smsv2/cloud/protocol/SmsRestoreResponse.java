/*
 * Parses a server reply to an SMS restore request and exposes its fields: result, error, the add,
 * update and local counts, the continue flag, the total count, and the "data" records converted to
 * Sms objects. Empty or null response text leaves an empty JSON object, so every getter falls back
 * to its default value.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreResponse implements SmsProtocol {
	JSONObject root = new JSONObject();
	private List<Sms> smsList;
	
	/**
	 * Malformed text is rethrown as IllegalStateException; the list is created before any records
	 * are read, so getSmsList never returns null.
	 */
	public SmsRestoreResponse(String responseText){
		if (!TextUtils.isEmpty(responseText)) {
			try {
				root = new JSONObject(responseText);
			}catch (JSONException e) {
				throw new IllegalStateException("Unexcepted JSONException occured",e);
			}
		}
		smsList = instanceSMS();
	}

	public List<Sms> getSmsList() {
		return smsList;
	}

	private List<Sms> instanceSMS() {
		if (smsList == null) {
			smsList = new ArrayList<Sms>();
		}
		return smsList;
	}
	
	/**
	 * Returns -1 when the reply has no "result" key, for example for an empty response, so that
	 * case differs from a server-sent 0.
	 */
	public int getResult(){
		if(root == null || !root.has("result")) return  -1;
		
		return root.optInt("result");
	}
	
	public String getError(){
		String result = null;
		if(root == null) return result;
		return root.optString("error");
	}
	
	/**
	 * A missing count reads as 0.
	 */
	public int getAddNum(){
		return root.optInt("add_num");
	}
	
	public int getUpdateNum(){
		return root.optInt("update_num");
	}
	
	public int getLocalNumber(){
		return root.optInt("local_number");
	}
	
	/**
	 * Converts each data record to an Sms and appends it to the same list that getSmsList returns.
	 * Missing fields become 0 or an empty string, except read, which defaults to 1.
	 */
	public List<Sms> getAllSms() {
		if (root != null) {
			try {
				JSONArray smsArray = getDataArray();
				for (int i = 0, len = smsArray.length(); i < len; ++i) {
					JSONObject smsRecord = smsArray.getJSONObject(i);
					Sms sms = new Sms();
					sms.setId(smsRecord.optInt("sid")); // sid
					sms.setAddress(smsRecord.optString("address"));// address
					sms.setDate(smsRecord.optLong("date")); // date
					sms.setStatus(smsRecord.optInt("status")); // status
					sms.setType(smsRecord.optInt("type")); // type
					sms.setSubject(smsRecord.optString("subject")); // subject
					sms.setBody(smsRecord.optString("body")); // body
					sms.setServiceCenter(smsRecord.optString("service_center")); // service_center
					sms.setLocked(smsRecord.optInt("locked")); // locked
					sms.setRead(smsRecord.optInt("read", 1));
					smsList.add(sms);
				}
			} catch (JSONException e) {
				throw new IllegalStateException("Unexcepted JSONException occured",e);
			}
		}
		return smsList;
	}
	
	/**
	 * Defaults to false when the key is absent.
	 */
	public boolean isContinue(){
		if(root == null) return false;
		return root.optBoolean("continue",false);
	}
	
	public int getAllCount(){
		if(root == null) return 0;
		return root.optInt("count");
	}
	
	
	/**
	 * A missing data key yields a fresh empty array that is not stored in root, so getAllSms adds
	 * nothing.
	 */
	private JSONArray getDataArray() throws JSONException {
		JSONArray smsArray = root.optJSONArray("data");
		if(smsArray == null){
			return new JSONArray();
		}else{
			return smsArray;
		}
	}
	
	public byte[] toBytes(){
		String responseText = root.toString();
		try {
			return responseText.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);//cann't happen.
		}
	}
	
	public String toString(){
		return root == null ? super.toString() : root.toString();
	}
}
