/*
 * Builds the JSON body of a calendar sync request as one root object holding a "data" array of
 * backup entries and a "get" array of server ids to fetch. Callers fill it through addBackupData
 * and addGetData, and both methods re-resolve their array from root first, so everything added
 * ends up in the object that getProtocolRoot returns. While birthday entries are added, it also
 * records which birthdays need their photo uploaded, and getUploadBirthPhotoList exposes that
 * record. isEmpty reports whether either array holds anything.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.CalendarSupportUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.privatedata.CalendarSupportDBHelper;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.BirthDay;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.LeReminder;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.Schedule;
import com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.dao.vo.SyncMetadata;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ContentSyncRequest extends BaseCalendarSupportProtocol {

    /**
     * Holds the "data" and "get" arrays, and the data and get fields point into it.
     */
    private JSONObject root = new JSONObject();
    private JSONArray data;
    private JSONArray get;

    private String currentUser;
    /**
     * Keyed by birthday id, so a later add for the same id replaces the earlier one.
     */
    private Map<Long, BirthDay> uploadBirthPhotoList = new HashMap<Long, BirthDay>();

    /**
     * Both arrays are created at once, so a request with nothing added still carries empty "data"
     * and "get". If creation throws, the fields stay null; isEmpty treats null as empty and the
     * add methods create the arrays again.
     */
    public ContentSyncRequest(String currentUser) {
        try {
            this.data = getDataNode();
            this.get = getGETNode();
            this.currentUser = currentUser;
        } catch (JSONException e) {
            LogUtil.w(e);
        }
    }

    public boolean isEmpty() {
        // True only when both arrays are null or empty.
        return (this.data == null || this.data.length() == 0) && (this.get == null || this.get.length() == 0);
    }

    /**
     * Each entry gets row, data_update_time, type and op, plus sid and cid where given. When data
     * is null or type is unknown, row stays an empty object and data_update_time is 0. For an
     * unknown type, data is never cast.
     */
    public void addBackupData(String type, String op, Long sid, Long cid, Object data)
        throws JSONException {
        this.data = getDataNode();
        JSONObject entry = new JSONObject();

        JSONObject dataObj = new JSONObject();
        long netTime = 0;
        if (data != null) {
            // The type string picks the cast, so data of the wrong class for its type throws
            // ClassCastException.
            if ("reminder".equals(type)) {
                LeReminder leReminder = (LeReminder) data;
                dataObj = reminder2Json(leReminder);
                netTime = leReminder.getLastModifyTime();
            } else if ("birthday".equals(type)) {
                BirthDay birthDay = (BirthDay) data;
                dataObj = birthday2Json(birthDay);
                netTime = birthDay.getNetLastModifyTime();
                // The photo check runs only for birthdays that have data, so delete entries (null
                // data) never queue a photo.
                checkUpdatePhoto(op, birthDay);
            } else if ("schedule".equals(type)) {
                Schedule schedule = (Schedule) data;
                dataObj = schedule2Json(schedule);
                netTime = schedule.getLastMod();
            }
        }

        entry.put("row", dataObj);
        entry.put("data_update_time", netTime);

        entry.put("type", type);
        entry.put("op", op);
        // A sid of 0 counts as absent and is left out of the entry.
        if (sid != null && sid != 0) {
            entry.put("sid", sid);
        }
        if (cid != null) {
            entry.put("cid", cid);
        }
        // Examples: a create with cid 5 and a null sid is appended with cid only. An update with
        // sid 9 and a null cid gets sid only. When both are null, the entry is built but dropped.
        if (sid != null || cid != null) {
            this.data.put(entry);
        }
    }

    /**
     * Ignores a null or zero sid. Duplicates are not filtered, so adding the same sid twice lists
     * it twice.
     */
    public void addGetData(Long sid) throws JSONException {
        this.get = getGETNode();
        if (sid != null && sid != 0) {
            this.get.put(sid);
        }
    }

    /**
     * Does nothing when the photo uri is empty. With op "c" the birthday is always queued. With
     * "u" it is queued only when the ex column exists, sync metadata is found, and the stored ex1
     * (null read as empty) differs from the current uri. Other ops queue nothing.
     */
    private void checkUpdatePhoto(String op, BirthDay birthDay) {
        String uri = birthDay.getPhotoUri();
        if (TextUtils.isEmpty(uri)) {
            return;
        }
        if (op.equals("c")) {
            uploadBirthPhotoList.put(birthDay.getId(), birthDay);
        } else if (op.equals("u")) {
            if (SyncMetadata.HasExColumn) {
                SyncMetadata syncMetadata = CalendarSupportDBHelper.getBirthdaySyncMetadata(currentUser, birthDay.getId());
                if (syncMetadata != null) {
                    String ex1 = CalendarSupportUtils.replaceNullStr(syncMetadata.getEx1());
                    if (!uri.equals(ex1)) {
                        uploadBirthPhotoList.put(birthDay.getId(), birthDay);
                        // Marks this birthday's upload as begun for the current user, next to
                        // queuing it.
                        CalendarSupportUtils.setBeginUploadFlag(currentUser, birthDay);
                    }
                }
            }
        }
    }

    /**
     * Unlike the birthday and schedule mappings, string fields go in unchanged, so a null value
     * makes org.json's put drop that key rather than write "".
     */
    private JSONObject reminder2Json(LeReminder entry) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", entry.getId());
        json.put("Title", entry.getTitle());
        json.put("StartDate", entry.getStartDate());
        json.put("DayOfMonth", entry.getDayOfMonth());
        json.put("HasAlarm", entry.getHasAlarm());
        json.put("Description", entry.getDescription());
        json.put("OtherDescription", entry.getOtherDescription());
        json.put("card_reminders", entry.getCardReminders());
        json.put("alarm_time", entry.getAlarmTime());
        json.put("alarm_type", entry.getAlarmtype());
        json.put("type", entry.getType());
        json.put("SkipCount", entry.getSkipCount());
        json.put("sms_id", entry.getSmsId());
        json.put("flight_id", entry.getFlightId());
        json.put("from_location", entry.getFromLocation());
        json.put("to_location", entry.getToLocation());
        json.put("state", entry.getState());
        json.put("next_alarm_time", entry.getNextAlarmTime());
        json.put("org", entry.getOrg());
        json.put("net_last_modified_time", entry.getLastModifyTime());
        return json;
    }

    /**
     * Text fields pass through clearNullString, so Name, note, photo_uri and PhoneNum are always
     * present, as "" when null.
     */
    private JSONObject birthday2Json(BirthDay entry) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", entry.getId());
        json.put("Name", clearNullString(entry.getName()));
        json.put("note", clearNullString(entry.getNote()));
        json.put("AlertTime", entry.getAlertTime());
        json.put("birthday_reminders", entry.getBirthdayReminders());
        json.put("IsLunar", entry.getIsLunar());
        json.put("ignoreYear", entry.getIgnoreYear());
        json.put("local_last_modified_time", entry.getLocalLastModifyTime());
        json.put("net_last_modified_time", entry.getNetLastModifyTime());
        json.put("HasAlarm", entry.getHasAlarm());
        json.put("sex", entry.getSex());
        json.put("photo_uri", clearNullString(entry.getPhotoUri()));
        json.put("next_alarm_time", entry.getNextAlarmTime());
        json.put("PhoneNum", clearNullString(entry.getPhoneNumber()));
        json.put("RawContactId", entry.getRawContactId());
        json.put("month", entry.getMonth());
        json.put("day", entry.getDay());
        json.put("year", entry.getYear());
        json.put("is_deleted", entry.getIsDeleted());
        json.put("is_imported", entry.getIs_impored());
        json.put("is_system_headicon", entry.getIsSystemHeadIcon());
        return json;
    }

    /**
     * Passes the same text fields through clearNullString as the birthday mapping does. sms_id and
     * org go in unchanged.
     */
    private JSONObject schedule2Json(Schedule entry) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("_id", entry.getId());
        json.put("priority", entry.getPriority());
        json.put("due", entry.getDue());
        json.put("summary", clearNullString(entry.getSummary()));
        json.put("completed", entry.getCompleted());
        json.put("has_alarm", entry.getHasAlarm());
        json.put("trigger", entry.getTrigger());
        json.put("category", clearNullString(entry.getCategory()));
        json.put("created", entry.getCreated());
        json.put("last_mod", entry.getLastMod());
        json.put("status", entry.getStatus());
        json.put("percent_complete", entry.getPercentComplete());
        json.put("geographic_position", entry.getGeographicPosition());
        json.put("location", clearNullString(entry.getLocation()));
        json.put("classification", clearNullString(entry.getClassfication()));
        json.put("description", clearNullString(entry.getDescription()));
        json.put("type", entry.getType());
        json.put("sms_id", entry.getSmsId());
        json.put("flight_id", clearNullString(entry.getFlightId()));
        json.put("from_location", clearNullString(entry.getFromLocation()));
        json.put("to_location", clearNullString(entry.getToLocation()));
        json.put("org", entry.getOrg());
        return json;
    }

    /**
     * optJSONArray returns null when "data" is missing or is not an array. Only then is a new
     * array stored, so repeated calls return the same array.
     */
    private JSONArray getDataNode() throws JSONException {
        JSONArray reqData = root.optJSONArray("data");
        if (reqData == null) {
            reqData = new JSONArray();
            root.put("data", reqData);
        }
        return reqData;
    }

    /**
     * Works like getDataNode, for the "get" key.
     */
    private JSONArray getGETNode() throws JSONException {
        JSONArray reqGET = root.optJSONArray("get");
        if (reqGET == null) {
            reqGET = new JSONArray();
            root.put("get", reqGET);
        }
        return reqGET;
    }

    /**
     * Returns the live root, so entries added after this call still appear in it.
     */
    @Override
    protected Object getProtocolRoot() {
        return root;
    }

    /**
     * Returns the live map, not a copy.
     */
    public Map<Long, BirthDay> getUploadBirthPhotoList() {
        return uploadBirthPhotoList;
    }

    /**
     * Maps null to an empty string and returns other strings unchanged.
     */
    private String clearNullString(String str) {
        return str == null ? "" : str;
    }

}
