/*
 * Wraps the server's reply to a checksum request as a parsed JSON object and exposes its result
 * code, its error text and six title lists: s_add, c_add, s_del, c_del, s_diff and c_diff. The
 * has* checks report whether a named list is present and non-empty. traverse walks a named list
 * and hands each non-empty title to a visitor along with a progress fraction.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.bookmark.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkChecksumResponse implements BookmarkProtocol {
	/**
	 * Set only by the constructor, and a parse failure throws, so a constructed instance holds a
	 * parsed object.
	 */
	JSONObject root = null;
	
	public interface BookmarkChecksumVisitor {
		/**
		 * progress is (index + 1) / length, so four entries give 0.25, 0.5, 0.75 and 1.0; a
		 * skipped entry leaves a gap in that sequence.
		 */
		void onVisit(float progress, String title);
	}
	
	public BookmarkChecksumResponse(String value){
		try {
			root = new JSONObject(value);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}
	
	public int getResult(){
		// A missing "result" key yields -1, while a present but non-numeric value still yields
		// optInt's default of 0.
		if (root == null || !root.has("result")) {
			return -1;
		}
		return root.optInt("result");
	}

	public String getError(){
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
	

	public boolean hasSAdd() {
		JSONArray array = root.optJSONArray("s_add");
		if(array == null || array.length() <= 0){
			return false;
		}else{
			return true;
		}
	}
	public boolean hasCAdd() {
		JSONArray array = root.optJSONArray("c_add");
		if(array == null || array.length() <= 0){
			return false;
		}else{
			return true;
		}
	}
	public boolean hasSDel() {
		JSONArray array = root.optJSONArray("s_del");
		if(array == null || array.length() <= 0){
			return false;
		}else{
			return true;
		}
	}
	public boolean hasCDel() {
		JSONArray array = root.optJSONArray("c_del");
		if(array == null || array.length() <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	public boolean hasSDiff() {
		JSONArray array = root.optJSONArray("s_diff");
		if(array == null || array.length() <= 0){
			return false;
		}else{
			return true;
		}
	}
	public boolean hasCDiff() {
		JSONArray array = root.optJSONArray("c_diff");
		if(array == null || array.length() <= 0){
			return false;
		}else{
			return true;
		}
	}
	
	public void traverse(String name , BookmarkChecksumVisitor visitor){
		JSONArray array = root.optJSONArray(name);
		traverse(array, visitor);
	}
	public JSONArray getOperater(String name ){
		return root.optJSONArray(name);
	}
	private void traverse(JSONArray array, BookmarkChecksumVisitor visitor) {
		if(array == null){
			return ;
		}
		int len = array.length();
		for(int i = 0; i < len; i++){
			// Entries that are missing or empty strings are skipped but still count in len, so
			// progress stays based on the full array length.
			String title = array.optString(i);
			if(TextUtils.isEmpty(title)){
				continue;
			}
			visitor.onVisit((i + 1) * 1.0f / len, title);
		}
		
	}

}
