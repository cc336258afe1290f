/*
 * Builds a JSON request body that lists apps by package name and version code in a "data" array,
 * with optional root fields for count, time and category, and serializes it to text or UTF-8
 * bytes. addApp creates the array on first use, and clearData replaces the whole body, which drops
 * the root fields too.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.sdcard.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AppBackupRequest implements Protocol {  
     
    /**
     * Replaced wholesale by clearData, so any array reference obtained earlier no longer belongs
     * to the body.
     */
    JSONObject requestBody = new JSONObject();
    
    public static final String KEY_DATA = "data";
    public static final String KEY_PACKAGE_NAME = "package_name";
    public static final String KEY_VERSION_CODE = "version_code";
    public static final String LOCAL_NUMBER = "local_number";
    public static final String LOCAL_TIME = "local_time";
    public static final String LOCAL_CATOGARY = "local_catogary";

    @Override
    public String toString() {
    	return requestBody.toString();
    }

    @Override
    public byte[] toBytes() throws UnsupportedEncodingException {
        final String JSON = toString();
        try {
        	return JSON.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return JSON.getBytes("UTF-8");
        }
    }
    
    /**
     * A JSONException is wrapped in an unchecked IllegalArgumentException so that callers need not
     * declare it.
     */
    public void addApp(AppInfo appInfo) {
        try {
            JSONArray dataArray = getDataArray();
            JSONObject appInfoJson = new JSONObject();
            appInfoJson.put(KEY_PACKAGE_NAME, appInfo.getPackageName());
            appInfoJson.put(KEY_VERSION_CODE, appInfo.getVersionCode());
            dataArray.put(appInfoJson);
        } catch (JSONException e) {
            throw new IllegalArgumentException(e);
        }
    }
    
    private JSONArray getDataArray() throws JSONException {
        // optJSONArray returns null when the key is absent or holds a non-array value; in the
        // second case the new array overwrites that value.
        JSONArray ret = requestBody.optJSONArray(KEY_DATA);
        if (ret == null) {
            ret = new JSONArray();
            requestBody.put(KEY_DATA, ret);
        }
        return ret;
    }
    
    public void clearData() {
        requestBody = new JSONObject();
    }

	/**
	 * Each of these setters overwrites any earlier value under its key, and the value stays until
	 * clearData.
	 */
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
