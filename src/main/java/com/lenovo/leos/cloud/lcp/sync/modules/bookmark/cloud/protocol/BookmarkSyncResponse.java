/*
 * Wraps the server's reply to a sync request, exposing the result code, a version number, the
 * error text and two lists of bookmark objects, "backed" and "revert". hasBacked and hasRevert
 * report whether a list is present and non-empty. traverseBacked and traverseRevert convert each
 * JSON object entry into a Bookmark and pass it to a visitor with a progress fraction, while
 * getBacked and getRevert return the raw arrays.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.task.po.Bookmark;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkSyncResponse implements BookmarkProtocol {
	JSONObject root = null;
	
	public interface BookmarkSyncVisitor {
		void onVisit(float progress, Bookmark markbean);
	}
	
	public BookmarkSyncResponse(String value){
		try {
			root = new JSONObject(value);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}
	
	public int getResult(){
		if (root == null || !root.has("result")) {
			return -1;
		}
		return root.optInt("result");
	}
	
	public int getVersion(){
		// As with getResult, a missing key yields -1 rather than optInt's 0.
		if (root == null || !root.has("version")) {
			return -1;
		}
		return root.optInt("version");
	}

	public String getError(){
		// An absent "error" key yields an empty string, not null.
		return root == null ? null : root.optString("error");
	}
	@Override
	public String toString() {
		return root.toString();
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
	

	public boolean hasBacked() {
		JSONArray array = root.optJSONArray("backed");
		if(array == null || array.length() <= 0){
			return false;
		}else{
			return true;
		}
	}

	public boolean hasRevert() {
		JSONArray array = root.optJSONArray("revert");
		if(array == null || array.length() <= 0){
			return false;
		}else{
			return true;
		}
	}

	public void traverseBacked(BookmarkSyncVisitor visitor) {
		JSONArray array = root.optJSONArray("backed");
		traverse(array, visitor);
	}

	public void traverseRevert(BookmarkSyncVisitor visitor) {
		JSONArray array = root.optJSONArray("revert");
		traverse(array, visitor);
	}
	
	public JSONArray getBacked() {
		return root.optJSONArray("backed");
	}

	public JSONArray getRevert() {
		return root.optJSONArray("revert");
	}
	
	private void traverse(JSONArray array, BookmarkSyncVisitor visitor) {
		if(array == null){
			return ;
		}
		int len = array.length();
		for(int i = 0; i < len; i++){
			JSONObject object = array.optJSONObject(i);
			// Entries that are not JSON objects are skipped but still count in len. With two
			// entries and one valid object, progress is reported as 0.5 or 1.0 depending on that
			// object's position.
			if(object == null){
				continue;
			}
			visitor.onVisit((i + 1) * 1.0f / len, convertBookmark(object));
		}
	}

	/**
	 * Missing keys map to empty strings, or to 0 for visits. Unlike the request side, sid is read
	 * here.
	 */
	public Bookmark convertBookmark(JSONObject jsonObject) {
		Bookmark markbean = new Bookmark();
		markbean.setTitle(jsonObject.optString("title"));
		markbean.setUrl(jsonObject.optString("url"));
		markbean.setVisits(jsonObject.optInt("visits"));
		markbean.setDate(jsonObject.optString("date"));
		markbean.setFavicon(jsonObject.optString("favicon"));
		markbean.setExtend(jsonObject.optString("extend"));
		markbean.setSid(jsonObject.optString("sid"));
		return markbean;
	}

}
