/*
 * Defines the string keys and operation values used in calendar sync JSON, on top of those
 * inherited from Protocol. Since this is an interface, every field is implicitly public static
 * final, so these are compile-time constants.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.category.calendar.protocal;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

/**
 * JSON keys and values used by the calendar sync protocol.
 */
public interface CalendarProtocol extends Protocol {
  
  String KEY_OP = "op";
  String KEY_OP_S_ADD = "s_add";
  String KEY_OP_C_ADD = "c_add";
  String KEY_OP_DIFF = "diff";
  String KEY_OP_DUP = "dup";
  String KEY_OP_S_DELETE = "s_delete";
  String VAL_OP_ADD = "add"; 
  String VAL_OP_UPDATE = "update";
  String VAL_OP_DELETE = "delete";  
  
  String KEY_CALENDAR_NAME = "n";
  String KEY_TITLE = "title";  
  String KEY_LOCATION = "location"; 
  String KEY_DESC = "desc";
  String KEY_START = "start"; 
  String KEY_END = "end";
  String KEY_TZ = "tz";
  /**
   * These hold the same strings as VAL_OP_ADD, VAL_OP_UPDATE and VAL_OP_DELETE, so comparing by
   * value cannot tell the two sets apart.
   */
  String KEY_CALENDAR_OP_ADD = "add";
  String KEY_CALENDAR_OP_UPDATE = "update";
  String KEY_CALENDAR_OP_DELETE = "delete";    
  
  String KEY_ATTENDEE = "attendee";
  
  String KEY_MOD_EVENT = "event";
  String KEY_MOD_SUB_EVENT = "partevent";
  String KEY_MOD_CALENDAR = "calendar";
  
  String KEY_RESULT = "result";

  /**
   * Attendee.parse reads an attendee's status with this key and its type with KEY_TYPE.
   */
  String KEY_STATUS = "status";
  String KEY_ERROR = "error";
  String KEY_SUCCESS = "success";
  String KEY_DATA = "data";
  String KEY_CHECKSUM = "checksum";
  String KEY_DEVICE_ID = "device_id";
  
  String KEY_NAME = "name";
  String KEY_EMAIL = "email";
  String KEY_RELATIONSHIP = "relationship";

  
  String KEY_ALERT_AHEAD = "alert_ahead";
  
  String KEY_TYPE = "type";
  /**
   * Attendee.parse reads the attendee's _id from this key with optLong, giving 0 when it is
   * absent.
   */
  String KEY_CID = "cid";
  
  String KEY_SID = "sid";  
  String KEY_SRC_OP = "src_op";
  String KEY_SRC_SID = "src_sid";  
  String KEY_SRC_TIME = "src_time";  
  
  String KEY_ALL_DAY = "all_day";
  String KEY_RRULE = "rrule";
  
}
