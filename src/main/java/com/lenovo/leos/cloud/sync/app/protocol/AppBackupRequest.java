package com.lenovo.leos.cloud.sync.app.protocol;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.common.task.Protocol;

import java.nio.charset.StandardCharsets;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The app list of an SD-card app backup, written as the backup's JSON: "data" holds one
 * {package_name, version_code} per app; the root also carries the count, the backup time and the
 * category of the backup.
 */
public class AppBackupRequest implements Protocol {
	public static final String KEY_DATA = "data";
	public static final String KEY_PACKAGE_NAME = "package_name";
	public static final String KEY_VERSION_CODE = "version_code";

	public static final String LOCAL_NUMBER = "local_number";
	public static final String LOCAL_TIME = "local_time";
	public static final String LOCAL_CATOGARY = "local_catogary";

	private JSONObject requestBody = new JSONObject();

	@Override
	public String toString() {
		return requestBody.toString();
	}

	@Override
	public byte[] toBytes() {
		return toString().getBytes(StandardCharsets.UTF_8);
	}

	public void addApp(AppInfo appInfo) {
		try {
			JSONArray array = requestBody.optJSONArray(KEY_DATA);
			if (array == null) {
				array = new JSONArray();
				requestBody.put(KEY_DATA, array);
			}
			JSONObject item = new JSONObject();
			item.put(KEY_PACKAGE_NAME, appInfo.getPackageName());
			item.put(KEY_VERSION_CODE, appInfo.getVersionCode());
			array.put(item);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** Starts a new, empty request once a pack is written. */
	public void clearData() {
		requestBody = new JSONObject();
	}

	public void putNumberToJSONroot(int number) throws JSONException {
		requestBody.put(LOCAL_NUMBER, number);
	}

	public void putTimeToJSONroot(long time) throws JSONException {
		requestBody.put(LOCAL_TIME, time);
	}

	public void putCatogaryToJSONroot(String catogary) throws JSONException {
		requestBody.put(LOCAL_CATOGARY, catogary);
	}
}
