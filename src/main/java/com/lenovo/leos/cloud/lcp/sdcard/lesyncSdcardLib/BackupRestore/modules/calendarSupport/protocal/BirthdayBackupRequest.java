/*
 * Builds the JSON body of a birthday backup. Each add call turns one BirthDay into a flat object
 * and appends it to the array under the data key. The put methods set the count, time and category
 * fields on the same root object. toString serializes that root, and the inherited toBytes sends
 * it as UTF-8.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.protocal;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.BirthDay;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BirthdayBackupRequest extends CalendarSupportProtocol {
	
	/**
	 * Root object shared by add and the put methods; it starts empty, so the data key exists only
	 * after the first add.
	 */
	JSONObject requestBody = new JSONObject();
	
	/**
	 * True as soon as add has attached the array, even if that add then failed while filling the
	 * entry.
	 */
	public boolean hasBackupData() {
		return requestBody.opt(KEY_DATA) != null;
	}
	
	@Override
	public String toString() {
		return requestBody.toString();
	}
	
	/**
	 * Keys must match those read back in BirthdayRestoreResponse. Name, note, photo_uri and
	 * PhoneNum are written as an empty string when null, so these keys are always present in the
	 * entry.
	 */
	public void add(BirthDay birthday) {
		try {
			JSONArray dataArray = getDataArray();
			JSONObject object = new JSONObject();
			object.put("_id", birthday.getId());
			object.put("sid", birthday.getSid());
			object.put("Name", clearNullString(birthday.getName()));
			object.put("note", clearNullString(birthday.getNote()));
			object.put("AlertTime", birthday.getAlertTime());
			object.put("birthday_reminders", birthday.getBirthdayReminders());
			object.put("IsLunar", birthday.getIsLunar());
			object.put("ignoreYear", birthday.getIgnoreYear());
			object.put("local_last_modified_time", birthday.getLocalLastModifyTime());
			object.put("net_last_modified_time", birthday.getNetLastModifyTime());
			object.put("HasAlarm", birthday.getHasAlarm());
			object.put("sex", birthday.getSex());
			object.put("photo_uri", clearNullString(birthday.getPhotoUri()));
			object.put("next_alarm_time", birthday.getNextAlarmTime());
			object.put("PhoneNum", clearNullString(birthday.getPhoneNumber()));
			object.put("RawContactId", birthday.getRawContactId());
			object.put("month", birthday.getMonth());
			object.put("day", birthday.getDay());
			object.put("year", birthday.getYear());
			object.put("is_deleted", birthday.getIsDeleted());
			object.put("is_imported", birthday.getIs_impored());
			object.put("is_system_headicon", birthday.getIsSystemHeadIcon());
			dataArray.put(object);
		} catch (JSONException e) {
			// A failed put reaches the caller as an unchecked IllegalArgumentException.
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Creates and attaches the array on first use and reuses it afterwards, so entries keep their
	 * call order.
	 */
	private JSONArray getDataArray() throws JSONException {
		JSONArray dataArray = requestBody.optJSONArray(KEY_DATA);
		if (dataArray == null) {
			dataArray = new JSONArray();
			requestBody.put(KEY_DATA, dataArray);
		}
		return dataArray;
	}
	
	public void putLocalTotalNumber(int localtotalnumber) throws JSONException {
		requestBody.put(LOCAL_NUMBER, localtotalnumber);
	}
	
	public void putTimeToJSONroot(long time) throws JSONException {
		requestBody.put(LOCAL_TIME, time);
	}
	public void putCatogaryToJSONroot(String Catogary) throws JSONException {
		requestBody.put(LOCAL_CATOGARY, Catogary);
	}
	
	private String clearNullString(String str) {
		return str == null ? "" : str;
	}
	
}
