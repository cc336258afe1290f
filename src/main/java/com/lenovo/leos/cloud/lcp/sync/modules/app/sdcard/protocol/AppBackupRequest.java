/*
 * Builds the JSON body that describes an app backup. addApp appends package-name and version-code
 * entries to a "data" array, and the put methods add count, time and category at the root.
 * toString and toBytes serialize the result as UTF-8 text.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.app.sdcard.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.app.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBackupRequest implements Protocol {
	public static final String KEY_DATA = "data";
	public static final String KEY_PACKAGE_NAME = "package_name";
	public static final String KEY_VERSION_CODE = "version_code";

	public static final String LOCAL_NUMBER = "local_number";
	public static final String LOCAL_TIME = "local_time";
	public static final String LOCAL_CATOGARY = "local_catogary";

	JSONObject requestBody = new JSONObject();

	public String toString() {
		return requestBody.toString();
	}

	public byte[] toBytes() throws UnsupportedEncodingException {
		String bodyStr = toString();
		byte[] body;
		try {
			body = bodyStr.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			body = bodyStr.getBytes("UTF-8");
		}
		return body;
	}

	/**
	 * JSON errors surface as IllegalArgumentException, so callers handle no checked exception.
	 */
	public void addApp(AppInfo appInfo) {
		try {
			JSONArray array = getDataArray();
			JSONObject item = new JSONObject();

			item.put(KEY_PACKAGE_NAME, appInfo.getPackageName());
			item.put(KEY_VERSION_CODE, appInfo.getVersionCode());
			array.put(item);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	private JSONArray getDataArray() throws JSONException {
		// The array is created lazily on the first addApp, so a body with no apps has no data key
		// at all.
		JSONArray array = requestBody.optJSONArray(KEY_DATA);
		if (array == null) {
			array = new JSONArray();
			requestBody.put(KEY_DATA, array);
		}
		return array;
	}

	public void clearData() {
		// Replaces the whole object, so the root count, time and category are discarded along with
		// the data array.
		requestBody = new JSONObject();
	}

	public void putNumberToJSONroot(int number) throws JSONException {
		requestBody.put(LOCAL_NUMBER, number);
	}

	public void putTimeToJSONroot(long time) throws JSONException {
		requestBody.put(LOCAL_TIME, time);
	}
	
	public void putCatogaryToJSONroot(String catigary) throws JSONException{
		requestBody.put(LOCAL_CATOGARY, catigary);
	}
	
}
