/*
 * Builds the checksum request sent for sync. Its "data" array holds one holder per month, {month,
 * data:[per-phone entries]}, and each entry carries phone, nums, timesum and an optional locked
 * date list. addMonthData appends entries that were already computed. addSms2Request derives the
 * month from an SMS date and folds that message into the matching phone entry, creating the entry
 * if none exists. The containers are created on demand by getDataArray and getMonthDataHolder, and
 * phone numbers for "phonelist" go into a separate root array.
 */
package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.dao.po.Sms;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;

import java.io.UnsupportedEncodingException;
import java.text.SimpleDateFormat;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * 通话记录数据同步接口
		local checksum
	{"data":
		[
		{"month": ..., "data": [{"phone": ..., "timesum": ..., "nums": ..., "locked": [...]}, ...]},
		...
		],
		"device_id": ...,
		"pid": ...,
		"type": ...
	 }
 *
 */
public class ChecksumRequest implements Protocol {
    /**
     * Root object that all add methods mutate in place.
     */
    JSONObject requestBody;

	public ChecksumRequest(String deviceID,String pid){
		requestBody = new JSONObject();
		try {
			requestBody.put(KEY_DEVICE_ID, deviceID);
			requestBody.put(KEY_PID, pid);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	/**
	 * Overwrites any earlier "type".
	 */
	public void addType(String type){
		try {
			requestBody.put(KEY_TYPE, type);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public String toString(){
		return requestBody.toString();
	}
	public byte[] toBytes(){
		String body = toString();
		byte[] bytes = null;
		try {
			bytes = body.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			bytes = body.getBytes();
		}
		return bytes;
	}
	
	/**
	 * Each call appends a new entry even when that phone already exists in the month, whereas
	 * addSms2Request merges into it.
	 */
	public void addMonthData(String month, String phone, int nums, long timesum, List<Long> locked){
		try {
			JSONObject monthHolder = this.getMonthDataHolder(month);
			JSONObject monthObj = new JSONObject();
			monthObj.put(KEY_PHONE, phone);
			monthObj.put(KEY_NUMS, nums);
			monthObj.put(KEY_TIMESUM, timesum);
			// "locked" is omitted entirely when the list is null or empty.
			if(locked!=null&&locked.size()>0){
				JSONArray lockedArray = new JSONArray();
				for(Long dateLock : locked){
					lockedArray.put(dateLock);
				}
				monthObj.put(KEY_LOCKED, lockedArray);
			}
			
			// Holders created by getMonthDataHolder always carry a "data" array, so this is
			// non-null for them.
			JSONArray monthArray = monthHolder.optJSONArray(KEY_DATA);
			monthArray.put(monthObj);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	public void addSms2Request(Sms sms){
		if(null==sms){return;}
		String phone = SmsUtil.formatPhone(sms.getAddress());
		long date = sms.getDate();
		// The month key is the four-digit year followed by the two-digit month, computed in the
		// device's default time zone.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMM");
		// The long is boxed to a Long, which DateFormat.format treats as epoch milliseconds.
		String month = sdf.format(date);
		try {
			JSONObject monthHolder = this.getMonthDataHolder(month);
			JSONArray monthJSONArray = monthHolder.optJSONArray(KEY_DATA);
			boolean find = false;
			// Linear scan by exact phone string; the first match absorbs the message.
			for(int i=0; i<monthJSONArray.length(); i++ ) {
				JSONObject monthObj = monthJSONArray.optJSONObject(i);
				String phoneJson = monthObj.optString(KEY_PHONE);
				if(phone.equals(phoneJson)){
					findAndAddSms2Request(monthObj, date, phone, sms.getLocked());
					find = true;
					break;
				}
			}
			if(!find){
				JSONObject newPhoneData = new JSONObject();
				findAndAddSms2Request(newPhoneData, date, phone, sms.getLocked());
				// A fresh entry is filled before it is appended, so it starts with nums 1 and
				// timesum equal to this date.
				monthJSONArray.put(newPhoneData);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Folds one message into an entry: nums goes up by one, the date is added to timesum, and the
	 * date is appended to locked when isLocked is 1. Example: an entry with nums 2 and timesum
	 * 3000 plus a message dated 1500 becomes nums 3 and timesum 4500.
	 */
	private void findAndAddSms2Request(JSONObject obj, long date, String phone, int isLocked) throws JSONException{
		if(null==obj){obj = new JSONObject();}
		String phoneJson = obj.optString(KEY_PHONE);
		// The phone is written only when the entry has none, so existing entries keep theirs.
		if(TextUtils.isEmpty(phoneJson)){
			obj.put(KEY_PHONE, phone);
		}
		int nums = obj.optInt(KEY_NUMS);
		obj.put(KEY_NUMS, ++nums);//要数+1			
		long timesum = obj.optLong(KEY_TIMESUM);
		timesum += date;
		obj.put(KEY_TIMESUM, timesum);//数字相加
		//判断是否锁住
		if(isLocked==1){
			JSONArray locked = obj.optJSONArray(KEY_LOCKED);
			if(null==locked){
				locked = new JSONArray();
			}
			locked.put(date);
			// Putting the array back is what attaches a newly created one; for an existing array
			// it is a no-op replacement.
			obj.put(KEY_LOCKED, locked);
		}
	}
	
	
	
	/**
	 * Returns the holder whose "month" equals the argument, or appends a new holder with an empty
	 * "data" array, so each month appears at most once when holders are added only through here.
	 */
	public JSONObject getMonthDataHolder(String month) throws JSONException{
		JSONArray dataArray = getDataArray();
		for(int i = 0, size = dataArray.length(); i < size; i ++) {
			JSONObject monthDataHolder = dataArray.getJSONObject(i);
			String actualMonth = monthDataHolder.optString(KEY_MONTH);
			if(actualMonth == null || !actualMonth.equals(month)) {
				continue;
			}
			return monthDataHolder;
		}
		JSONObject monthDataHolder = new JSONObject();
		monthDataHolder.put(KEY_MONTH, month);
		monthDataHolder.put(KEY_DATA, new JSONArray());
		dataArray.put(monthDataHolder);
		return monthDataHolder;
	}
	
	/**
	 * let's construct the data array JSON Object for the
			whole requestBody,so that we may use it
			later even if we didn't need it at this time
	 * @throws JSONException
	 */
	public JSONArray getDataArray() throws JSONException{
		// Created and attached on first access, so every caller shares one array.
		JSONArray dataArray = this.requestBody.optJSONArray(KEY_DATA);
		if(dataArray==null){
			dataArray = new JSONArray();
			this.requestBody.put(KEY_DATA, dataArray);
		}
		return dataArray;
	}
	
	public void addPhotoList(String phone){
		try {
			// Appends without checking for duplicates.
			this.getPhotoDataArray().put(phone);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * let's construct the phone list JSON array for the
			whole requestBody,so that we may use it
			later even if we didn't need it at this time
	 * @throws JSONException
	 */
	private JSONArray getPhotoDataArray() throws JSONException{
		JSONArray dataArray = this.requestBody.optJSONArray(KEY_PHONELIST);
		if(dataArray==null){
			dataArray = new JSONArray();
			this.requestBody.put(KEY_PHONELIST, dataArray);
		}		
		return dataArray;
	}

}
