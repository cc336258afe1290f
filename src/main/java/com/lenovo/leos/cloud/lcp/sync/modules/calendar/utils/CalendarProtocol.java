/*
 * Defines the string keys and values used in calendar sync protocol JSON, plus two integer result
 * codes, as constants that implementing classes inherit along with those of Protocol. Several
 * names hold the same string, so a received field or value compared with equals against one of
 * them also matches the others.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.utils;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

public interface CalendarProtocol extends Protocol {
	public static final String KEY_CALENDER_VERSION = "version";
	public static final String KEY_CHECKSUM = "checksum";
	/**
	 * Values carried in the op field: an s_ and a c_ family, each with a delete, add and diff
	 * variant, plus dup.
	 */
	public static final String KEY_OP = "op";
	public static final String KEY_OP_DUP = "dup";
	public static final String KEY_OP_S_DELETE = "s_delete";
	public static final String KEY_OP_S_ADD = "s_add";
	public static final String KEY_OP_S_DIFF = "s_diff";
	public static final String KEY_OP_C_DELETE = "c_delete";
	public static final String KEY_OP_C_ADD = "c_add";
	public static final String KEY_OP_C_DIFF = "c_diff";
	public static final String KEY_SRC_SID = "src_sid"; // 源sid(上传/恢复端合并后的id)
	public static final String KEY_SRC_TIME = "src_time"; // 修改时间
	public static final String KEY_SRC_OP = "src_op"; // 若上传合并操作，该字段表示源数据的状态操作。
	public final static String KEY_DATA = "data";
	public final static String KEY_CID = "cid";
	public static final String KEY_SID = "sid";
	public static final String KEY_STATUS = "status";
	
	public final static String KEY_NAME = "name";
	public final static String KEY_TYPE = "type";
	public final static String KEY_ATTENDEE = "attendee";
	public final static String KEY_DESC = "desc";
	/**
	 * Calendar name and account type use the one-letter keys n and t, unlike the spelled-out keys
	 * around them, so uses must be found by constant name rather than by the key text.
	 */
	public final static String KEY_CALENDAR_NAME = "n";
	public final static String KEY_CALENDAR_ACCOUNT_TYPE = "t";
	/**
	 * local_version is a separate key from version, which KEY_CALENDER_VERSION holds.
	 */
	public final static String KEY_CALENDAR_LOCAL_VERSION= "local_version";
	/**
	 * The strings add, update and delete recur as KEY_STATE_UPDATE, KEY_STATE_DELETE and the
	 * VAL_OP_ constants; all these sets are equal by value, so swapping one for another changes
	 * nothing on the wire.
	 */
	public final static String KEY_CALENDAR_OP_ADD = "add";
	public final static String KEY_CALENDAR_OP_UPDATE = "update";
	public final static String KEY_CALENDAR_OP_DELETE = "delete";
	public final static String KEY_TITLE = "title";
	public final static String KEY_LOCATION = "location";
	public final static String KEY_ORGANIZER = "organizer";
	public static final String KEY_START = "start";
	public static final String KEY_END = "end";
	/**
	 * state is a different key from status (KEY_STATUS), though its update and delete values match
	 * the op values above.
	 */
	public final static String KEY_STATE = "state";
	public final static String KEY_STATE_UPDATE = "update";
	public final static String KEY_STATE_DELETE ="delete";
	
	
	public final static String KEY_ACCOUNT_NAME = "account_name";
	public final static String KEY_ACCOUNT_TYPE = "account_type";
	public final static String KEY_ALL_DAY = "all_day";
	public final static String KEY_AVAILABILITY = "availability";
	public final static String KEY_DURATION = "duration";
	public final static String KEY_EVENT_STATUS = "event_status";
	public final static String KEY_DEVICE_ID = "device_id";
	public final static String KEY_RRULE = "rrule";
	public final static String KEY_ACCESSlEVEL = "access_level";
	public final static String KEY_ERROR = "error";
	public final static String KEY_SUCCESS = "success";
	public final static String KEY_TZ = "tz";

	/**
	 * Integer result codes: 0 for success and -1 for failure, distinct from the success and error
	 * string keys above.
	 */
	public final static int RESULT_OK = 0;
	public final static int RESULT_ERROR = -1;

	// for conflict analyser used
	public final static String KEY_MOD_EVENT = "event";
	/**
	 * partevent and calendar join event as module names; KEY_MOD_VERSION holds the same string,
	 * version, as KEY_CALENDER_VERSION.
	 */
	public final static String KEY_MOD_SUB_EVENT = "partevent";
	public final static String KEY_MOD_CALENDAR = "calendar";
	public final static String KEY_MOD_VERSION = "version";
	public final static String KEY_RELATIONSHIP="relationship";
	public final static String KEY_ALERT_AHEAD="alert_ahead";
	public final static String KEY_EMAIL="email";	
	public final static String KEY_SELF_ATTENDEE_STATUS="self_attendee_status";	
	public final static String KEY_HAS_ATTENDEE_DATA="has_attendee_data";
	/**
	 * VAL_OP_ADD, VAL_OP_UPDATE and VAL_OP_DELETE repeat the add, update and delete values;
	 * KEY_RESULT between them is a field name, not an op value.
	 */
	public static final String VAL_OP_ADD = "add";
	public static final String VAL_OP_UPDATE = "update";
	public static final String KEY_RESULT = "result";
	public static final String VAL_OP_DELETE="delete";														

}
