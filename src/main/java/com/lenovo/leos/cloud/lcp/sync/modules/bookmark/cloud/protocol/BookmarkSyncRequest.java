/*
 * Builds the JSON body for the sync call. The constructor stores a device id, and addRevert,
 * addDelete and addBacked append to the "revert", "delete" and "backed" arrays, each created on
 * first use. Revert and delete entries are bare title strings, while backed entries are full
 * bookmark objects. toBytes serializes everything as UTF-8.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task.po.Bookmark;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSyncRequest implements BookmarkProtocol {
	/**
	 * Apart from device_id, a key appears in the serialized output only after the first add call
	 * for it.
	 */
	JSONObject requestBody = new JSONObject();
	
	public BookmarkSyncRequest(String deviceId){
		try {
			requestBody.put("device_id", deviceId);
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

	public void addRevert(String title) {
		try {
			JSONArray dataArray = getDataArray("revert");
			dataArray.put(title);
			// Storing the array already held by requestBody under the same key means repeated
			// calls keep appending to one array.
			requestBody.put("revert", dataArray);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void addDelete(String title) {
		try {
			JSONArray dataArray = getDataArray("delete");
			dataArray.put(title);
			requestBody.put("delete", dataArray);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	public void addBacked(Bookmark bookmark) {
		try {
			JSONArray dataArray = getDataArray("backed");
			dataArray.put(toJSONObject(bookmark));
			requestBody.put("backed", dataArray);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/**
	 * Copies six bookmark fields into a JSON object. The sid is not included here, though
	 * BookmarkSyncResponse.convertBookmark does read it back.
	 */
	public JSONObject toJSONObject(Bookmark bookmark) throws JSONException {
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("title", bookmark.getTitle());
		jsonObject.put("url", bookmark.getUrl());
		jsonObject.put("visits", bookmark.getVisits());
		jsonObject.put("date", bookmark.getDate());
		jsonObject.put("favicon", bookmark.getFavicon());
		jsonObject.put("extend", bookmark.getExtend());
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
