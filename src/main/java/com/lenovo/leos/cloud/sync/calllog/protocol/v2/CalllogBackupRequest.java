/*
 * Builds the JSON body of a call-log backup upload. The constructor seeds device_id and pid.
 * addCalllog appends one JSON object per call to a "data" array that is created on first use. The
 * put methods add the local total, time and category at the root, and toBytes serializes whatever
 * has been added by the moment it is called.
 */
package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import com.lenovo.leos.cloud.sync.calllog.dao.po.Calllog;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 正常备份时的请求
 * 通话记录备份
 *
 */
public class CalllogBackupRequest implements Protocol {
	/**
	 * Single JSON root that every method mutates and that toString and toBytes serialize.
	 */
	JSONObject requestBody;
	public CalllogBackupRequest(String deviceID,String pid){
		requestBody = new JSONObject();
		try {
			requestBody.put(KEY_DEVICE_ID, deviceID);
			requestBody.put(KEY_PID, pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**判断requestBody中是否包含DATA字段
	 */
	public boolean hasBackupData(){
        // opt returns null for an absent key, and "data" is only created by the first addCalllog,
        // so a fresh request reports false.
        return requestBody.opt(KEY_DATA) != null;
	}
	public String toString(){
		return requestBody.toString();
	}
	@Override
	public byte[] toBytes() {
		String body = toString();
		byte[] bytes = null;
		try {
			// Java always supports UTF-8, so the platform-default fallback is not reached in
			// practice.
			bytes = body.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = body.getBytes();
		}
		return bytes; 
	}
	/**
	 * 把一条通话记录添加到JSONobject中
	 * @param calllog
	 */
	public void addCalllog(Calllog calllog ) {
    	try {
    		 // The first call creates and attaches "data"; later calls append to that same array.
    		 JSONArray dataArray = this.getDataArray();
    		 JSONObject calllogJSON = new JSONObject();
    		 calllogJSON.put(KEY_CLIENT_ID, calllog._id);
             calllogJSON.put(KEY_NUMBER, calllog.number);
             calllogJSON.put(KEY_DATE, calllog.date);
             calllogJSON.put(KEY_CACHED_NAME, calllog.cachedName);
             calllogJSON.put(KEY_CACHED_NUMBER_LABEL, calllog.cachedNumberLabel);
             calllogJSON.put(KEY_CACHED_NUMBER_TYPE, calllog.cachedNumberType);
             calllogJSON.put(KEY_CONTENT_TYPE, calllog.contentType);
             calllogJSON.put(KEY_DEFAULT_SORT_ORDER, calllog.defaultSortOrder);
             calllogJSON.put(KEY_DURATION, calllog.duration);
             calllogJSON.put(KEY_IS_READ, calllog.isRead);
             calllogJSON.put(KEY_NEW, calllog.isNew);
             calllogJSON.put(KEY_TYPE, calllog.type);
             // The record is appended only after every field is set, so a JSONException from any
             // put skips the whole record instead of adding half of it.
             dataArray.put(calllogJSON);
		}catch (JSONException e) {
			e.printStackTrace();
		}
    }
	private JSONArray getDataArray() throws JSONException{
		JSONArray dataArray = this.requestBody.optJSONArray(KEY_DATA);
		if(dataArray==null){
			dataArray = new JSONArray();
			this.requestBody.put(KEY_DATA, dataArray);
		}
		return dataArray;
	}
	/**
	 * 把通话记录总数报告给服务器
	 * @param number
	 * @throws JSONException
	 */
	public void putLocalTotalNumber(int number) throws JSONException{
		// Stored at the root under "local_number"; a second call replaces the earlier value.
		requestBody.put(LOCAL_NUMBER, number);
	}
	public void putTimeToJSONroot(long  time) throws JSONException{
		requestBody.put(LOCAL_TIME, time);
	}
	public void putCatogaryToJSONroot(String catogary) throws JSONException{
		requestBody.put(LOCAL_CATOGARY, catogary);
	}

}
