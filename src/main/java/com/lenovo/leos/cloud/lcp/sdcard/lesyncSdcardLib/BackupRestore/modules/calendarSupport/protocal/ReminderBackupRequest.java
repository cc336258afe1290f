/*
 * Builds the JSON body of a reminder backup. Each add turns one LeReminder into a flat object
 * appended under the data key, and the put methods set the count, time and category fields on the
 * same root object. toString serializes that root.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.protocal;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.LeReminder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderBackupRequest extends CalendarSupportProtocol {
	
	JSONObject requestBody = new JSONObject();
	
	/**
	 * True once add has attached the array, even if that add then failed while filling the entry.
	 */
	public boolean hasBackupData() {
		return requestBody.opt(KEY_DATA) != null;
	}
	
	@Override
	public String toString() {
		return requestBody.toString();
	}
	
	/**
	 * Keys must match those read by ReminderRestoreResponse. Unlike the birthday request, no value
	 * is replaced when null. Under org.json put semantics a null value leaves its key out, and the
	 * restore side then reads the key as a default.
	 */
	public void add(LeReminder reminder) {
		try {
			JSONArray dataArray = getDataArray();
			JSONObject object = new JSONObject();
			object.put("_id", reminder.getId());
			object.put("sid", reminder.getSid());
			object.put("Title", reminder.getTitle());
			object.put("StartDate", reminder.getStartDate());
			object.put("DayOfMonth", reminder.getDayOfMonth());
			object.put("HasAlarm", reminder.getHasAlarm());
			object.put("Description", reminder.getDescription());
			object.put("OtherDescription", reminder.getOtherDescription());
			object.put("card_reminders", reminder.getCardReminders());
			object.put("alarm_time", reminder.getAlarmTime());
			object.put("alarm_type", reminder.getAlarmtype());
			object.put("type", reminder.getType());
			object.put("SkipCount", reminder.getSkipCount());
			object.put("sms_id", reminder.getSmsId());
			object.put("flight_id", reminder.getFlightId());
			object.put("from_location", reminder.getFromLocation());
			object.put("to_location", reminder.getToLocation());
			object.put("state", reminder.getState());
			object.put("next_alarm_time", reminder.getNextAlarmTime());
			object.put("org", reminder.getOrg());
			// The modify time is stored under net_last_modified_time, the key the restore side
			// reads it back from.
			object.put("net_last_modified_time", reminder.getLastModifyTime());
			dataArray.put(object);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}
	
	/**
	 * Creates the array on first use and reuses it, so entries keep their call order.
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
	
}
