/*
 * Shared string keys and values for the calendar sync JSON: module names, event and calendar field
 * names, checksum comparison ops, response fields and backup/restore operation values. Several
 * constants share a value, so keys are told apart by where they are used, not by their text.
 * KEY_MOD_VERSION and KEY_CALENDER_VERSION are both "version". KEY_CALENDAR_OP_ADD and VAL_OP_ADD
 * are both "add", and the same holds for delete and update. KEY_STATE_DELETE is also "delete", and
 * KEY_STATE_UPDATE is also "update".
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

public interface CalendarProtocol extends Protocol {
   
	public static final String KEY_MOD_CALENDAR = "calendar";
	public static final String KEY_MOD_EVENT = "event";
	public static final String KEY_MOD_SUB_EVENT = "partevent";
	
	public static final String KEY_MOD_VERSION = "version";
	
	//key
	public static final String KEY_CALENDER_VERSION = "version";
	
	//EVENT
	public static final String KEY_STATUS = "status";
	public static final String KEY_SID = "sid";
	public static final String KEY_CID = "cid";
	public static final String KEY_TZ = "tz";
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_TITLE = "title";
	public static final String KEY_DESC = "desc";
	public static final String KEY_EMAIL = "email";
	public static final String KEY_START = "start";
	public static final String KEY_END = "end";
	public static final String KEY_DURATION = "duration";
	public static final String KEY_RRULE = "rrule";
	public static final String KEY_LOCATION = "location";
	public static final String KEY_ORGANIZER = "organizer";
	public static final String KEY_ALL_DAY = "all_day";
	public static final String KEY_ACCESSlEVEL = "access_level";
	public static final String KEY_AVAILABILITY = "availability";
	public static final String KEY_EVENT_STATUS = "event_status";
	
	public static final String KEY_ACCOUNT_NAME = "account_name";
	public static final String KEY_ACCOUNT_TYPE = "account_type";
	public static final String KEY_HAS_ATTENDEE_DATA = "has_attendee_data";
	public static final String KEY_CALENDAR_LOCAL_VERSION = "local_version";
	public static final String KEY_SELF_ATTENDEE_STATUS = "self_attendee_status";
	public static final String KEY_ALERT_AHEAD = "alert_ahead";
	
	public static final String KEY_CHECKSUM = "checksum";
	
	//用于校验值比较的响应中
	public static final String KEY_OP= "op";
	/**
	 * CalendarSyncRequestBuilder turns c_add, c_diff and c_delete entries into backup operations
	 * and s_add, s_diff and s_delete entries into restore operations. For dup entries it only
	 * stores the server id against the local id in the private DB.
	 */
	public static final String KEY_OP_C_ADD = "c_add";
	public static final String KEY_OP_S_ADD = "s_add";
	public static final String KEY_OP_DUP = "dup";
	public static final String KEY_OP_C_DIFF = "c_diff";
	public static final String KEY_OP_S_DIFF = "s_diff";
	public static final String KEY_OP_C_DELETE = "c_delete";
	public static final String KEY_OP_S_DELETE = "s_delete";
	
	public static final String KEY_STATE= "state";
	public static final String KEY_STATE_DELETE = "delete";
	public static final String KEY_STATE_UPDATE = "update";
	
	
	//响应
	public static final String KEY_DATA = "data";
	public static final String KEY_ERROR = "error";
	public static final String KEY_RESULT = "result";
	/**
	 * These are the values expected under KEY_RESULT. CalendarRestoreResponse.getResult falls back
	 * to 2 when that field is missing, which matches neither of them.
	 */
	public static final int RESULT_OK = 0;
	public static final int RESULT_ERROR = -1;
	public static final String KEY_SUCCESS = "success";
	/**
	 * CalendarRestoreResponse reads a restored calendar's name and type from these two keys, and
	 * the one name fills the account name, the name and the display name alike.
	 */
	public static final String KEY_NAME = "name";
	public static final String KEY_TYPE = "type";
	
	/**
	 * 校验值中的键名
	 */
	public static final String KEY_SRC_OP = "src_op";
	public static final String KEY_SRC_SID = "src_sid";
	public static final String KEY_SRC_TIME = "src_time";
	
	//##attendee +++++++++++++++++++++++++++++
	public static final String KEY_ATTENDEE = "attendee";
	public static final String KEY_RELATIONSHIP = "relationship";
	//##attendee -------------------------------
	
	//++备份/恢复请求 +
	public static final String KEY_CALENDAR_NAME = "n";
	public static final String KEY_CALENDAR_ACCOUNT_TYPE = "t";
	public static final String KEY_CALENDAR_OP_ADD = "add";
	public static final String KEY_CALENDAR_OP_UPDATE = "update";
	public static final String KEY_CALENDAR_OP_DELETE = "delete";
	
	public static final String VAL_OP_ADD = "add";
	public static final String VAL_OP_DELETE = "delete";
	public static final String VAL_OP_UPDATE = "update";
}
