/*
 * Parses a reminder restore body into LeReminder objects. The constructor parses the JSON and
 * prepares an empty list. getAllLeReminder copies each entry of the data array into a new
 * LeReminder and appends it to that list, which getLeReminderList also returns.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.protocal;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.LeReminder;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReminderRestoreResponse extends CalendarSupportProtocol {
	
	private List<LeReminder> dataList;
	JSONObject root = null;
	
	/**
	 * Malformed JSON fails here with an IllegalStateException.
	 */
	public ReminderRestoreResponse(String body) {
		try {
			root = new JSONObject(body);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
		dataList=instanceLeReminder();
	}
	/**
	 * Empty until getAllLeReminder has run.
	 */
	public List<LeReminder> getLeReminderList(){
		return dataList;
	}
	private List<LeReminder> instanceLeReminder(){
		if(dataList==null){
			dataList=new ArrayList<LeReminder>();
		}
		return dataList;
	}
	public int getLocalNumber(){
		return root.optInt(LOCAL_NUMBER);
	}
	/**
	 * Missing keys give 0 for numbers and an empty string for text. Each call appends again, so
	 * repeated calls duplicate records. An entry that is not an object stops the loop; the
	 * exception is printed and the earlier records are kept.
	 */
	public List<LeReminder> getAllLeReminder(){
		try {
			JSONArray dataArray = getDataArray();
			JSONObject JSONdata = null;
			LeReminder canlendar = null;
			int i = 0;
			// A missing data array gives a length of 0, so the loop is skipped and the list is
			// returned unchanged.
			int length = dataArray == null ? 0 : dataArray.length();
			while(i < length){
				JSONdata = dataArray.getJSONObject(i);
				canlendar = new LeReminder();
				canlendar.setId(JSONdata.optInt("_id"));
				canlendar.setSid(JSONdata.optLong("sid"));
				canlendar.setTitle(JSONdata.optString("Title"));
				canlendar.setStartDate(JSONdata.optLong("StartDate"));
				canlendar.setDayOfMonth(JSONdata.optInt("DayOfMonth"));
				canlendar.setHasAlarm(JSONdata.optInt("HasAlarm"));
				canlendar.setDescription(JSONdata.optString("Description"));
				canlendar.setOtherDescription(JSONdata.optString("OtherDescription"));
				canlendar.setCardReminders(JSONdata.optInt("card_reminders"));
				canlendar.setAlarmTime(JSONdata.optInt("alarm_time"));
				canlendar.setAlarmtype(JSONdata.optInt("alarm_type"));
				canlendar.setType(JSONdata.optInt("type"));
				canlendar.setSkipCount(JSONdata.optInt("SkipCount"));
				canlendar.setSmsId(JSONdata.optLong("sms_id"));
				canlendar.setFlightId(JSONdata.optString("flight_id"));
				canlendar.setFromLocation(JSONdata.optString("from_location"));
				canlendar.setToLocation(JSONdata.optString("to_location"));
				canlendar.setState(JSONdata.optInt("state"));
				canlendar.setNextAlarmTime(JSONdata.optLong("next_alarm_time"));
				canlendar.setOrg(JSONdata.optString("org"));
				// Reads net_last_modified_time, the key ReminderBackupRequest writes the modify
				// time to.
				canlendar.setLastModifyTime(JSONdata.optLong("net_last_modified_time"));
				dataList.add(canlendar);
				i++;
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return dataList;
	}
	private JSONArray getDataArray() throws JSONException {
		return root.optJSONArray(KEY_DATA);
	}
	
	@Override
	public String toString() {
		return root.toString();
	}
}
