/*
 * Wraps the JSON body of a calendar support sync exchange, either built empty with result 0 or
 * parsed from server text, and hands its contents to callers through two visitor walks.
 * tranversMap reports the cid and sid pairs in the "reminder" array and then the "birthday" array.
 * tranverseData walks the "data" array and turns each entry's "row" into a LeReminder, BirthDay or
 * Schedule according to its "type" before passing it on. A map of birthdays whose photos were
 * uploaded travels with the response and is filled in by the caller after a successful exchange.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.BirthDay;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.LeReminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.Schedule;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentSyncResponse extends BaseCalendarSupportProtocol {
    /**
     * These values go into the birthday's system-head-icon field when a downloaded birthday has no
     * photo; json2Birthday picks one by sex.
     */
    private static final int CALENDAR_ICON_DEFAULT = 11;
    private static final int CALENDAR_ICON_FEMALE = 12;
    private static final int CALENDAR_ICON_MALE = 13;

    /**
     * Sex codes as read from the row's "sex" field; any other value gets the default icon.
     */
    private static final int CALENDAR_FEMALE_NUMBER = 0;
    private static final int CALENDAR_MALE_NUMBER = 1;

    /**
     * Callback for tranversMap: cid and sid are 0 when the entry lacks them, and returning false
     * ends only the array currently being walked.
     */
    public interface ContentBackupVisitor {
        public boolean onVisit(String type, Long cid, Long sid);
    }

    /**
     * Callback for tranverseData: toRestore may be null, and returning false ends the whole walk.
     */
    public interface ContentRestoreVisitor {
        public boolean onVisit(String type, String op, Object toRestore, Long sid, String dbModTime);
    }

	/**
	 * An empty response whose getResult() is 0 and which has no data arrays, so both walks visit
	 * nothing.
	 */
	public ContentSyncResponse() throws JSONException {
        this.root = new JSONObject();
        this.root.put("result", 0);
    }

    /**
     * Throws JSONException when the text is not a JSON object.
     */
    public ContentSyncResponse(String json) throws JSONException {
        this.root = new JSONObject(json);
    }

    public int getResult() {
        // Callers test for 0; for example, a body of "{}" gives 2, which takes the failure path.
        return root.optInt("result", 2); // 没有结果时不视为成功
    }
    
    /**
     * Keyed by a Long id and empty by default; the getter returns this live map and the setter
     * replaces it entirely.
     */
    private Map<Long, BirthDay> uploadBirthPhotoList = new HashMap<Long, BirthDay>();
    
    public Map<Long, BirthDay> getUploadBirthPhotoList() {
        return uploadBirthPhotoList;
    }

    public void setUploadBirthPhotoList(Map<Long, BirthDay> uploadBirthPhotoList) {
        this.uploadBirthPhotoList = uploadBirthPhotoList;
    }
    
    /**
     * Assigned only by the constructors; getProtocolRoot exposes it to the base protocol class.
     */
    private JSONObject root;


    @Override
    protected Object getProtocolRoot() {
        return root;
    }

    /**
     * All reminders are visited first, then all birthdays. Because a false return only breaks the
     * current loop, stopping during the reminders still lets every birthday be visited.
     */
    public void tranversMap(ContentBackupVisitor visitor) {
        JSONArray reminders = root.optJSONArray("reminder");
        JSONArray birthdays = root.optJSONArray("birthday");
        if (reminders != null) {
            int n = reminders.length();
            for (int i = 0; i < n; i++) {
                JSONObject o = reminders.optJSONObject(i);
                boolean doNext = visitor.onVisit("reminder", o.optLong("cid"), o.optLong("sid"));
                if (!doNext) {
                    break;
                }
            }
        }
        if (birthdays != null) {
            int n = birthdays.length();
            for (int i = 0; i < n; i++) {
                JSONObject o = birthdays.optJSONObject(i);
                boolean doNext = visitor.onVisit("birthday", o.optLong("cid"), o.optLong("sid"));
                if (!doNext) {
                    break;
                }
            }
        }
    }

    /**
     * Each entry's missing fields read as defaults: type, op and time become "" and sid becomes 0.
     */
    public void tranverseData(ContentRestoreVisitor visitor) {
        JSONArray data = root.optJSONArray("data");
        if (data != null) {
            int n = data.length();
            for (int i = 0; i < n; i++) {
                JSONObject w = data.optJSONObject(i);
                String type = w.optString("type");
                String op = w.optString("op");
                String dbModTime = w.optString("time");
                Long sid = w.optLong("sid");
                JSONObject row = w.optJSONObject("row");

                // toRestore stays null for any type other than reminder, birthday or schedule, and
                // for any entry without a "row" object; the visitor is still called in those
                // cases.
                Object toRestore = null;
                if ("reminder".equals(type)) {
                    if (row != null) {
                        toRestore = json2Reminder(row);
                    }
                } else if ("birthday".equals(type)) {
                    if (row != null) {
                        toRestore = json2Birthday(row);
                    }
                }else if("schedule".equals(type)){
                    if(row != null){
                        toRestore = json2Schedule(row);
                    }
                }
                // The raw op string is passed through unchanged; this method does not interpret
                // it.
                boolean doNext = visitor.onVisit(type, op, toRestore, sid, dbModTime);
                if (!doNext) {
                    break;
                }
            }
        }
    }

    /**
     * json 2 schedule
     */
    private Schedule json2Schedule(JSONObject w) {
        // Absent keys map to JSON defaults, 0 for numbers and "" for strings. The "classification"
        // key feeds setClassfication.
        Schedule schedule = new Schedule();
        schedule.setPriority(w.optInt("priority"));
        schedule.setDue(w.optLong("due"));
        schedule.setSummary(w.optString("summary"));
		schedule.setCompleted(w.optLong("completed"));
        schedule.setHasAlarm(w.optInt("has_alarm"));
        schedule.setTrigger(w.optLong("trigger"));
        schedule.setCategory(w.optString("category"));
        schedule.setCreated(w.optLong("created"));
        schedule.setLastMod(w.optLong("last_mod"));
        schedule.setStatus(w.optInt("status"));
        schedule.setPercentComplete(w.optInt("percent_complete"));
        schedule.setGeographicPosition(w.optInt("geographic_position"));
        schedule.setLocation(w.optString("location"));
        schedule.setClassfication(w.optString("classification"));
        schedule.setDescription(w.optString("description"));
        schedule.setType(w.optInt("type"));
        schedule.setSmsId(w.optLong("sms_id"));
        schedule.setFlightId(w.optString("flight_id"));
        schedule.setFromLocation(w.optString("from_location"));
        schedule.setToLocation(w.optString("to_location"));
        schedule.setOrg(w.optInt("org"));
        return schedule;
    } 

    /**
     * json2 birthday
     */
    private BirthDay json2Birthday(JSONObject row) {
        // Keys mix capitalisation ("Name", "AlertTime", "IsLunar", "PhoneNum") and must match the
        // server's spelling exactly.
        BirthDay birthday = new BirthDay();
        birthday.setName(row.optString("Name"));
        birthday.setNote(row.optString("note"));
        birthday.setAlertTime(row.optLong("AlertTime"));
        birthday.setBirthdayReminders(row.optInt("birthday_reminders"));
        birthday.setIsLunar(row.optInt("IsLunar"));
        birthday.setIgnoreYear(row.optInt("ignoreYear"));
        birthday.setLocalLastModifyTime(row.optLong("local_last_modified_time"));
        birthday.setNetLastModifyTime(row.optLong("net_last_modified_time"));
        birthday.setHasAlarm(row.optInt("HasAlarm"));
        birthday.setSex(row.optInt("sex"));
        birthday.setNextAlarmTime(row.optLong("next_alarm_time"));
        birthday.setPhoneNumber(row.optString("PhoneNum"));
        birthday.setRawContactId(row.optLong("RawContactId"));
        birthday.setMonth(row.optInt("month"));
        birthday.setDay(row.optInt("day"));
        birthday.setYear(row.optInt("year"));
        birthday.setIsDeleted(row.optInt("is_deleted"));
        birthday.setIs_impored(row.optInt("is_imported"));
        birthday.setIsSystemHeadIcon(row.optInt("is_system_headicon"));
        // The cloud photo value is converted by parseSaveUriFromCloud before the empty check
        // below.
        String photoUri = CalendarSupportUtils.parseSaveUriFromCloud(row.optString("photo_uri"));
        //当从云端下载了一个系统头像，需要设置默认系统头像的图标
        if(TextUtils.isEmpty(photoUri) && birthday.getIsSystemHeadIcon() == 0){
            switch(birthday.getSex()){
                case CALENDAR_FEMALE_NUMBER :
                    birthday.setIsSystemHeadIcon(CALENDAR_ICON_FEMALE);
                    break;
                case CALENDAR_MALE_NUMBER :
                    birthday.setIsSystemHeadIcon(CALENDAR_ICON_MALE);
                    break;
                default :
                    birthday.setIsSystemHeadIcon(CALENDAR_ICON_DEFAULT);
                    break;
            }
        }
        // The converted URI is stored whether or not an icon was assigned.
        birthday.setPhotoUri(photoUri);
        return birthday;
    }

    /**
     * json 2 le reminder
     */
    private LeReminder json2Reminder(JSONObject row) {
    	// alarm_time is read as an int here, org as a string (Schedule reads org as an int), and
    	// the last-modify time comes from "net_last_modified_time".
    	LeReminder reminder = new LeReminder();
    	reminder.setTitle(row.optString("Title"));
		reminder.setStartDate(row.optLong("StartDate"));
		reminder.setDayOfMonth(row.optInt("DayOfMonth"));
		reminder.setHasAlarm(row.optInt("HasAlarm"));
		reminder.setDescription(row.optString("Description"));
		reminder.setOtherDescription(row.optString("OtherDescription"));
		reminder.setCardReminders(row.optInt("card_reminders"));
		reminder.setAlarmTime(row.optInt("alarm_time"));
		reminder.setAlarmtype(row.optInt("alarm_type"));
		reminder.setType(row.optInt("type"));
		reminder.setSkipCount(row.optInt("SkipCount"));
		reminder.setSmsId(row.optLong("sms_id"));
		reminder.setFlightId(row.optString("flight_id"));
		reminder.setFromLocation(row.optString("from_location"));
		reminder.setToLocation(row.optString("to_location"));
		reminder.setState(row.optInt("state"));
		reminder.setNextAlarmTime(row.optLong("next_alarm_time"));
		reminder.setOrg(row.optString("org"));
		reminder.setLastModifyTime(row.optLong("net_last_modified_time"));
        return reminder;
    }

}
