/*
 * Builds the JSON body of a checksum request that summarises local messages for the server. The
 * constructor sets device_id and pid. Messages are grouped under a root data array of month
 * entries, and each month holds its own data array of per-phone summaries with a count, a
 * timestamp sum and an optional list of locked timestamps. addSms2Request derives the month from a
 * message and merges it into an existing phone summary, while addMonthData appends a ready-made
 * summary. Holders are created lazily on first use, and toBytes serializes the whole tree as
 * UTF-8.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChecksumRequest implements SmsProtocol {
	
	/**
	 * Every add method writes into this one object, so calls accumulate until the body is
	 * serialized.
	 */
	JSONObject requestBody;
	
	public ChecksumRequest(String deviceId, String pid){
		requestBody = new JSONObject();
		try {
			requestBody.put(KEY_DEVICE_ID, deviceId);
			requestBody.put(KEY_PID, pid);
		} catch (JSONException e) {
			// The keys are fixed constants and the values are strings, so a failing put is treated
			// as impossible and rethrown unchecked.
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
	}
	
	public void addType(String type){
		try {
			// The type key holds one value, so a later call overwrites an earlier one.
			requestBody.put(KEY_TYPE, type);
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
		String str = requestBody.toString();
		try {
			return str.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			LogUtil.e(e);
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * @param locked 加锁短信的时间列表，可以为null
	 */
	public void addMonthData(String month, String phone, int nums, long timesum, List<Long> locked){
		
		try {
			JSONObject monthObject = getMonthDataHolder(month);
			JSONObject phoneData = new JSONObject();
			phoneData.put(KEY_PHONE, phone);
			phoneData.put(KEY_NUMS, nums);
			phoneData.put(KEY_TIMESUM, timesum);
			// The locked key is written only when there is at least one time; a null list and an
			// empty list both leave it out.
			if(locked != null && locked.size() > 0){
				JSONArray ja = new JSONArray();
				for(Long ti: locked){
					ja.put(ti);
				}
				phoneData.put(KEY_LOCKED, ja);
			}
			// This always appends a new phone entry: unlike addSms2Request, it does not merge with
			// an entry for the same phone already in this month.
			monthObject.optJSONArray(KEY_DATA).put(phoneData);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * 从当前月份数据中查找存在的sms，若没有就新建，并自动计算重复
	 */
	public void addSms2Request(Sms sms){
		if(sms == null){
			return;
		}
		
		String phone = sms.getAddress();
		
		long dateTime = sms.getDate();
		// The month bucket is formatted in the device's default time zone, so a message near a
		// month boundary lands in the local month.
		String monthStr = new SimpleDateFormat("yyyyMM").format(dateTime);
		// This drops the millisecond part: a date of 12345 ms contributes 12000 to the sum.
		long timesum = (dateTime / 1000) * 1000;
		
		try {
		  JSONObject monthObject = getMonthDataHolder(monthStr);
		  JSONArray smsList = monthObject.optJSONArray(KEY_DATA);
		  boolean found = false;
	      for (int i = 0; i < smsList.length(); i++) {
	          JSONObject phoneObject = smsList.optJSONObject(i);
	          if(phoneObject == null){
	        	  phoneObject = new JSONObject();
	          }
	          if(phone.equals(phoneObject.optString(KEY_PHONE))){
	        	  found = true;
	        	  // Only the first entry with a matching phone is updated, because the loop stops
	        	  // there.
	        	  findAndAddSms2Request(phoneObject, timesum, phone, sms.getLocked());
	        	  break;
	          }
	      }
	      
	      if(!found){
	    	  //没找到，就重新添加一条记录
	    	  JSONObject phoneObject = new JSONObject();
	    	  findAndAddSms2Request(phoneObject, timesum, phone, sms.getLocked());
	    	  smsList.put(phoneObject);
	      }
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	private void findAndAddSms2Request(JSONObject phoneObject, long dateTime, String phone, int locked) throws JSONException{
		if(phoneObject == null){
			return;
		}
		// The phone is set only on a fresh entry; an existing entry keeps its stored value.
		if(TextUtils.isEmpty(phoneObject.optString(KEY_PHONE))){
			phoneObject.put(KEY_PHONE, phone);
		}
		
        //nums count
        int nums = phoneObject.optInt(KEY_NUMS);
        // optInt and optLong return 0 when the key is missing, so a new entry starts at nums 1 and
        // timesum equal to this timestamp. For example, messages at 12000 and 15000 give nums 2
        // and timesum 27000.
        phoneObject.put(KEY_NUMS, nums + 1);
        
        //timesum count
        long timesum = phoneObject.optLong(KEY_TIMESUM);
        phoneObject.put(KEY_TIMESUM, timesum + dateTime);
        
        // locked count
        if (locked == 1) {
        	// Only a locked value of exactly 1 is recorded. The array is put back so that a newly
        	// created one is attached to the entry.
        	JSONArray lockedArray = phoneObject.optJSONArray(KEY_LOCKED);
        	if (lockedArray == null) {
        		lockedArray = new JSONArray();
        	}
        	lockedArray.put(dateTime);
            phoneObject.put(KEY_LOCKED, lockedArray);
        }
	}
	
	/**
	 * 获取指定月份的数据，如果没有，将自动创建
	 */
	public JSONObject getMonthDataHolder(String yyyyMM) throws JSONException{
		JSONArray dataArray = getDataArray();
		int len = dataArray.length();
		for (int i = 0; i < len; i++) {
			JSONObject month = dataArray.getJSONObject(i);
			String monthStr = month.optString(KEY_MONTH);
			// Month strings are matched exactly, so addMonthData callers must use the same yyyyMM
			// form as addSms2Request to share a bucket.
			if (monthStr != null && monthStr.equals(yyyyMM)) {
				return month;
			}
		}
		// A missing month is appended with an empty data array, so callers can use
		// optJSONArray(KEY_DATA) on the result without a null check.
		JSONObject newM = new JSONObject();
		newM.put(KEY_MONTH, yyyyMM);
		newM.put(KEY_DATA, new JSONArray());
		dataArray.put(newM);
		return newM;
	}
	
	/**
	 * 根节点的data
	 */
	public JSONArray getDataArray() throws JSONException{
		// The root data array is created and attached on first access, so every later call sees
		// the same array.
		JSONArray dataArray = requestBody.optJSONArray(KEY_DATA);
		if(dataArray == null){
			dataArray = new JSONArray();
			requestBody.put(KEY_DATA, dataArray);
		}
		return dataArray;
	}
	
	public void addPhotoList(String phone){
		try {
			JSONArray phoneList = getPhotoDataArray();
			phoneList.put(phone);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	private JSONArray getPhotoDataArray() throws JSONException {
		JSONArray phoneList = requestBody.optJSONArray(KEY_PHONELIST);
		if (phoneList == null) {
			phoneList = new JSONArray();
			requestBody.put(KEY_PHONELIST, phoneList);
		}
		return phoneList;
	}
}
