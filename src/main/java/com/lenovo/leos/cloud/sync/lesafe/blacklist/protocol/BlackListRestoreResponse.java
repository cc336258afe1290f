/*
 * Parses the restore reply once in the constructor and then reads it lazily: getResult gives the
 * status code, and each list getter walks its JSON array into new BlackListRecord objects. Missing
 * keys yield defaults rather than errors, so absent lists come back empty.
 */
package com.lenovo.leos.cloud.sync.lesafe.blacklist.protocol;

import com.lenovo.leos.cloud.sync.lesafe.blacklist.dao.vo.BlackListRecord;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BlackListRestoreResponse implements BlaclistProtocol {

	private JSONObject root;

	public BlackListRestoreResponse(String responseString) throws JSONException {
		// Throws JSONException when the reply is not a JSON object, which the restore task treats
		// as failure.
		root = new JSONObject(responseString);
	}

	public int getResult() {
		// optInt returns 0 when the key is absent or not numeric, and 0 is the value the restore
		// task checks for.
		return root.optInt(KEY_RESULT);
	}

	public List<BlackListRecord> getBlackList() throws JSONException {
		List<BlackListRecord> list = new ArrayList<BlackListRecord>();
		JSONArray blsArrays = root.optJSONArray(KEY_BLACK_LIST);
		// An absent or non-array list gives an empty list instead of null.
		if (blsArrays != null) {
			for (int i = 0; i < blsArrays.length(); i++) {
				// getJSONObject throws if an element is not an object, ending the whole parse.
				JSONObject jo = blsArrays.getJSONObject(i);
				BlackListRecord r = new BlackListRecord();
				r.name = jo.optString(KEY_NAME);
				r.phone = jo.optString(KEY_PHONE);
				r.isupload = jo.optInt(KEY_IS_UPLOAD);
				r.type = jo.optInt(KEY_TYPE);
				r.addtime = jo.optLong(KEY_ADD_TIME);
				list.add(r);
			}
		}
		return list;
	}

	public List<BlackListRecord> getWhiteList() throws JSONException {
		List<BlackListRecord> list = new ArrayList<BlackListRecord>();
		JSONArray blsArrays = root.optJSONArray(KEY_WHITE_LIST);
		if (blsArrays != null) {
			for (int i = 0; i < blsArrays.length(); i++) {
				JSONObject jo = blsArrays.getJSONObject(i);
				// White records fill only name, phone and add time, so isupload and type stay 0.
				BlackListRecord r = new BlackListRecord();
				r.name = jo.optString(KEY_NAME);
				r.phone = jo.optString(KEY_PHONE);
				r.addtime = jo.optLong(KEY_ADD_TIME);
				list.add(r);
			}
		}
		return list;
	}

	@Override
	public String toString() {
		return root.toString();
	}

	@Override
	public byte[] toBytes() {
		byte[] bytes;
		try {
			bytes = toString().getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
			bytes = toString().getBytes();
		}
		return bytes;
	}
}
