/*
 * Parses a birthday restore body into BirthDay objects. The constructor parses the JSON and
 * prepares an empty list. getAllBirthDay then copies each entry of the data array into a new
 * BirthDay and appends it to that list, which getBirthDayList also returns.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.calendarSupport.protocal;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.BirthDay;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BirthdayRestoreResponse extends CalendarSupportProtocol {
	
	private List<BirthDay> dataList;
	JSONObject root = null;
	
	/**
	 * Malformed JSON fails here with an IllegalStateException, so a constructed instance always
	 * holds a parsed root.
	 */
	public BirthdayRestoreResponse(String body) {
		try {
			root = new JSONObject(body);
		} catch (JSONException e) {
			throw new IllegalStateException("Unexcepted JSONException occured", e);
		}
		dataList=instanceBirthDay();
	}
	/**
	 * Empty until getAllBirthDay has run, because only that method fills the list.
	 */
	public List<BirthDay> getBirthDayList(){
		return dataList;
	}
	private List<BirthDay> instanceBirthDay(){
		if(dataList==null){
			dataList=new ArrayList<BirthDay>();
		}
		return dataList;
	}
	public int getLocalNumber(){
		// Returns 0 when local_number is absent or not numeric.
		return root.optInt(LOCAL_NUMBER);
	}
	/**
	 * Missing keys fall back to org.json defaults: 0 for numbers and an empty string for text.
	 * Each call appends again, so two calls list every record twice. If an entry is not an object,
	 * the exception is printed and the records before it are kept. For example, with three entries
	 * and a bad second one, the list holds one record.
	 */
	public List<BirthDay> getAllBirthDay(){
		try {
			JSONArray dataArray = getDataArray();
			// With no data array, the list is returned as it stands.
			if(dataArray == null){
				return dataList;
			}
			JSONObject JSONdata = null;
			BirthDay canlendar = null;
			int i = 0;
			int length = dataArray.length();
			while(i < length){
				JSONdata = dataArray.getJSONObject(i);
				canlendar = new BirthDay();
				canlendar.setId(JSONdata.optInt("_id"));
				canlendar.setSid(JSONdata.optLong("sid"));
				canlendar.setName(JSONdata.optString("Name"));
				canlendar.setNote(JSONdata.optString("note"));
				canlendar.setAlertTime(JSONdata.optLong("AlertTime"));
				canlendar.setBirthdayReminders(JSONdata.optInt("birthday_reminders"));
				canlendar.setIsLunar(JSONdata.optInt("IsLunar"));
				canlendar.setIgnoreYear(JSONdata.optInt("ignoreYear"));
				canlendar.setLocalLastModifyTime(JSONdata.optLong("local_last_modified_time"));
				canlendar.setNetLastModifyTime(JSONdata.optLong("net_last_modified_time"));
				canlendar.setHasAlarm(JSONdata.optInt("HasAlarm"));
				canlendar.setSex(JSONdata.optInt("sex"));
				canlendar.setPhotoUri(JSONdata.optString("photo_uri"));
				canlendar.setNextAlarmTime(JSONdata.optLong("next_alarm_time"));
				canlendar.setPhoneNumber(JSONdata.optString("PhoneNum"));
				canlendar.setRawContactId(JSONdata.optLong("RawContactId"));
				canlendar.setMonth(JSONdata.optInt("month"));
				canlendar.setDay(JSONdata.optInt("day"));
				canlendar.setYear(JSONdata.optInt("year"));
				canlendar.setIsDeleted(JSONdata.optInt("is_deleted"));
				canlendar.setIs_impored(JSONdata.optInt("is_imported"));
				canlendar.setIsSystemHeadIcon(JSONdata.optInt("is_system_headicon"));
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
