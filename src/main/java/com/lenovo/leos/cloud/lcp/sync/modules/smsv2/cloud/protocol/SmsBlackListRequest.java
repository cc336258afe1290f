/*
 * Builds a JSON request of type sms that lists phone numbers to add to and remove from a
 * blacklist, keeping each list free of duplicates.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsBlackListRequest implements SmsProtocol {

	private JSONObject requestBody;
	
	/**
	 * The constructor stores these same array instances in the body, so add and del change the
	 * serialized output without putting the arrays again.
	 */
	private JSONArray add = new JSONArray();
	private JSONArray del = new JSONArray();
	
	public SmsBlackListRequest() {
		requestBody = new JSONObject();
		try {
			requestBody.put(KEY_TYPE, SMS_BLACKLIST_TYPE);
			requestBody.put(KEY_BLACKLIST_ADD, add);
			requestBody.put(KEY_BLACKLIST_DEL, del);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}
	

	@Override
	public String toString() {
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() {
		String data = requestBody.toString();
		try {
			return data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * This is a linear scan by string equality.
	 */
	public boolean isExists(JSONArray arr, String v){
		for(int i=0; i< arr.length(); i++){
			if(arr.optString(i).equals(v)){
				return true;
			}
		}
		return false;
	}
	
	public void add(List<String> addList){
		for(String addid: addList){
			// Duplicates are checked only within the same list, so one number can appear in both
			// add and del.
			if(!isExists(this.add, addid)){
				this.add.put(addid);
			}
		}
	}
	
	public void del(List<String> delList){
		for(String delid: delList){
			if(!isExists(this.del, delid)){
				this.del.put(delid);
			}
		}
	}
}
