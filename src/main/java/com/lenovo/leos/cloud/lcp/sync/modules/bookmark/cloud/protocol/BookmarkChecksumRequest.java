/*
 * Builds the JSON body sent for a checksum comparison. The constructor records a version number,
 * and each addData call appends one title/checksum pair to a "data" array. toBytes then serializes
 * the whole object as UTF-8 for posting.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkChecksumRequest implements BookmarkProtocol {
	/**
	 * Shared by every method. The "data" key is absent until the first addData call, so a request
	 * with no pairs serializes with only "version".
	 */
	JSONObject requestBody = new JSONObject();
	
	public BookmarkChecksumRequest(int version){
		try {
			requestBody.put("version", version);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	@Override
	public String toString() {
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() {
		String data = this.toString();
		try {
			return data.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}
	
	public void addData(String title, String checksum){
		try {
			// getDataArray creates and stores the array on first use, so the put that follows just
			// stores the same array instance again under "data".
			JSONArray dataArray = getDataArray("data");
			dataArray.put(toJSONObject(title, checksum));
			requestBody.put("data", dataArray);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private JSONObject toJSONObject(String title, String checksum) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("title", title);
		jsonObject.put("checksum", checksum);
		return jsonObject;
	}
	
	/**
	 * 获取data数组，最重要的是先判断是否是JSONObject的NULL
	 */
	private JSONArray getDataArray(String name) throws JSONException {
		JSONArray optJSONArray = requestBody.optJSONArray(name);
		if(optJSONArray==null){
			optJSONArray = new JSONArray();
			requestBody.put(name, optJSONArray);
		}
		return optJSONArray;
	}
}
