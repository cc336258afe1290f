/*
 * Wraps one version-query answer, a JSON object, and reads its fields by key. Every getter
 * URL-decodes the raw text, so a missing field reads as "" and the number getters turn "" into 0.
 * Only RES equal to SUCCESS counts as an update offer.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.text.TextUtils;

import java.net.URLDecoder;

import org.json.JSONException;
import org.json.JSONObject;

public class VersionUtilResponse {

	public  final static String KEY_RES = "RES";
	public static final String KEY_DOWNLOAD_URL = "DownloadURL";
	public static final String KEY_NAME = "FileName";
	public static final String KEY_SIZE = "Size";
	public static final String KEY_CHANNEL = "ChannelKey";
	public static final String KEY_PACKAGE_ID = "PackageId";
	public static final String KEY_VERCODE = "VerCode";
	public static final String KEY_VERNAME = "VerName";
	public static final String KEY_UPDATE_DESC = "UpdateDesc";
	public static final String KEY_FORCE_UPDATE = "ForceUpdate";
    public static final String KEY_CUST = "CustKey";

    public static final String VALUE_RES_SUCCESS = "SUCCESS";
	
	private JSONObject root = null;
	   
	public VersionUtilResponse(String text) throws JSONException{
		// Throws JSONException when the text is not a JSON object; callers catch it.
		root = new JSONObject(text);
	}

	public VersionUtilResponse(JSONObject json) {
		root = json;
	}

	/**
	 * 通用读
	 * @param key
	 * @return
	 */
	public String getValueByKey(String key){
		if(root == null)
			return "";
		// optString gives "" for a missing key. Decoding turns "+" into a space and "%2F" into
		// "/".
		String v =  root.optString(key);
		return URLDecoder.decode(v);
	}
	
	/**
	 * 是否需要升级
	 * @return
	 */
	public boolean isUpdata(){
		return VALUE_RES_SUCCESS.equals(getResult());
	}
	
	public String getResult(){
		return getValueByKey(KEY_RES);
	}
	
	public String getDownloadURL(){
		return getValueByKey(KEY_DOWNLOAD_URL);
	}
	
	public String getFileName(){
		return getValueByKey(KEY_NAME);
	}
	
	public Long getSize(){
		String str = getValueByKey(KEY_SIZE);
		// "1048576" gives 1048576; text that is not a number throws NumberFormatException.
		if(TextUtils.isEmpty(str))
			return 0L;
		else
			return Long.valueOf(str);
	}

	public String getChannelKey(){
		return getValueByKey(KEY_CHANNEL);
	}

	public String getPackageId() {
		return getValueByKey(KEY_PACKAGE_ID);
	}
	
	public int getVersionCode(){
		String str = getValueByKey(KEY_VERCODE);
		// An empty VerCode gives 0, which processSUSQueryResult stores as "no update".
		if(TextUtils.isEmpty(str))
			return 0;
		else
			return Integer.valueOf(str);
	}

	public String getVersionName(){
		return getValueByKey(KEY_VERNAME);
	}

	public String getUpdataDesc(){
		return getValueByKey(KEY_UPDATE_DESC);
	}
	
}
