/*
 * Parses a blacklist reply and exposes its result, its error and its data entries as a list of
 * strings, which is built once and then cached.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsBlackListResponse implements SmsProtocol {
	
	JSONObject root = null;
	List<String> data = null;
	
	public SmsBlackListResponse() {
		// With an empty root, getResult reads -1 and getAllData returns an empty list.
		root = new JSONObject();
	}
	
	public SmsBlackListResponse(String json) {
		try {
			root = new JSONObject(json);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}
	
	public int getResult() {
		if(root == null || !root.has(KEY_RESULT)) {
			return -1;
		}
		return  root.optInt(KEY_RESULT);
	}
	
	
	public String getError() {
		return root == null ? null: root.optString(KEY_ERROR);
	}
	
	public List<String> getAllData() {
		// Only a non-empty list is reused; an empty result is rebuilt on every call.
		if(data != null && !data.isEmpty()){
			return data;
		}
		
		List<String> list = new ArrayList<String>();
		JSONArray data = root.optJSONArray(KEY_DATA);
		if(data != null){
			for(int i=0; i< data.length(); i++){
				// optString converts non-string entries, such as numbers, to their text form.
				list.add(data.optString(i));
			}
		}		
        this.data = list;
		return list;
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
