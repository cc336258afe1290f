/*
 * Assembles the JSON body of an SMS restore request: device_id and pid are set at construction,
 * limit and offset can be added for paging, and restore entries go into a "data" array that is
 * created on first use. The finished body is sent as toString text or as UTF-8 bytes from toBytes.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.UnsupportedEncodingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SmsRestoreRequest implements SmsProtocol{
	JSONObject requestBody;
	
	public SmsRestoreRequest(String deviceId,String pid){
		requestBody = new JSONObject();
		try {
			requestBody.put("device_id", deviceId);
			requestBody.put("pid", pid);
		} catch (JSONException e) {
			//FIXME should not be exception occured.
			throw new IllegalStateException("Unexcepted JSONException occured",e);
		}	
	}
	
	/**
	 * Appends the whole object as a single element of the data array, creating the array if it is
	 * absent.
	 */
	public void addRestoreBodyByMonth(JSONObject restoreInfo){
		getDataArray().put(restoreInfo);
	}
	
	/**
	 * Copies each element into the data array one by one, so a two-element input adds two entries
	 * rather than one nested array.
	 */
	public void addRestoreBody(JSONArray restoreInfo) throws JSONException{
		JSONArray dataArray = getDataArray();
		for(int i=0,len=restoreInfo.length(); i<len; ++i){
			dataArray.put(restoreInfo.get(i));
		}
	}
	
	/**
	 * Calling this again overwrites both keys.
	 */
	public void addRequestOffset(int limit,int offset){
		try {
			requestBody.put("limit", limit);
			requestBody.put("offset", offset);
		}catch(JSONException e){
			//FIXME should not be exception occured.
			throw new IllegalStateException("Unexcepted JSONException occured",e);
		}
	}
	
	/**
	 * Creates and attaches an empty array on the first call, so merely calling this makes
	 * hasRestoreData return true.
	 */
	public JSONArray getDataArray(){
		JSONArray data = requestBody.optJSONArray("data");
		if(data == null){
			data = new JSONArray();
			try {
				requestBody.put("data", data);
			} catch (JSONException e) {
				//FIXME should not be exception occured.
				throw new IllegalStateException("Unexcepted JSONException occured",e);
			}
		}
		return data;
		
	}
	
	public boolean hasRestoreData(){
		return requestBody.opt("data")!=null;
	}
	
	public String toString(){
		return requestBody.toString();
	}
	
	/**
	 * Drops the whole data array; hasRestoreData then returns false until the next add recreates
	 * an empty one.
	 */
	public void removeDate(){
		requestBody.remove("data");
	}
	
	public byte[] toBytes(){
		String requestBodyString = requestBody.toString();
		try {
			return requestBodyString.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);//cann't happen.
		}
	}
}
