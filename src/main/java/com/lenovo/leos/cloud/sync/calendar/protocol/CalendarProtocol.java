/*
 * Defines the shared JSON key names and op values used by the requests and responses in this
 * package. Implementing classes use these constants as plain names.
 */
package com.lenovo.leos.cloud.sync.calendar.protocol;

import com.lenovo.leos.cloud.sync.common.task.Protocol;

/**
 * <br>类说明：Calendar与服务端交换数据的格式定义
 * <p>
 * Calendar协议包括日历，主日程，子日程，参与者，提醒，
 * 采用简单的key－value方式来标记字段的意义
 */
public interface CalendarProtocol extends Protocol{
    /**
     * Item keys: cid carries the local record id from get_id, and sid carries the id the caller
     * supplies for an existing record.
     */
    public static final String KEY_OP = "op";
    
    public static final String KEY_SID = "sid";    
    
    public static final String KEY_CID = "cid"; 
    
    /**
     * Used by EventChecksumRequest for event checksum text.
     */
    public static final String KEY_CHECKSUM="checksum";
    
    public static final String KEY_SRC_TIME="src_time";
        
    public static final String KEY_SRC_OP = "src_op";
    
    public static final String KEY_SRC_SID = "src_sid";
    
    /**
     * Event fields from tz through desc are written by MainEventBackupRequest.toJson and read back
     * by MainEventRestoreResponse.
     */
    public static final String KEY_TZ = "tz";
    
    public static final String KEY_ALL_DAY = "all_day";
    
    public static final String KEY_RRULE = "rrule";
    
    public static final String KEY_STATUS = "status";
    
    public static final String KEY_START = "start";
    
    public static final String KEY_END = "end";    
            
    public static final String KEY_TITLE = "title";
    
    public static final String KEY_LOCATION = "location";
    
    public static final String KEY_DESC = "desc";
    
    /**
     * Read by each response's getResult, which falls back to 2 when this key is absent.
     */
    public static final String KEY_RESULT = "result";
    
    public static final String KEY_SUCCESS = "success";
    
    public static final String KEY_ERROR = "error";
    
    /**
     * Holds the item array in event backup requests and in backup and restore responses.
     */
    public static final String KEY_DATA = "data";
    
    public static final String KEY_RELATIONSHIP = "relationship";
    
    public static final String KEY_TYPE = "type";
        
    public static final String KEY_ATTENDEE = "attendee";
    
    public static final String KEY_ALERT_AHEAD = "alert_ahead";
    
    /**
     * Names of the arrays in a checksum reply module. c_add holds plain cids; diff, s_add and
     * s_delete hold plain sids; dup holds objects with both cid and sid.
     */
    public static final String KEY_OP_C_ADD = "c_add"; 
    
    public static final String KEY_OP_DUP = "dup";
    
    public static final String KEY_OP_DIFF= "diff";
    
    public static final String KEY_OP_S_ADD = "s_add";
    
    public static final String KEY_OP_S_DELETE = "s_delete";
    
    /**
     * Op values for calendar backup items.
     */
    public static final String KEY_CALENDAR_OP_ADD = "add";
    
    public static final String KEY_CALENDAR_OP_UPDATE = "update";
    
    public static final String KEY_CALENDAR_OP_DELETE = "delete";
    
    /**
     * Calendar backup items use "n" for the name, while restore responses and checksum requests
     * use "name".
     */
    public static final String KEY_CALENDAR_NAME ="n";
    
    /**
     * Module keys. "calendar" also holds an event's calendar id in event items, and "event" and
     * "partevent" name the checksum sections.
     */
    public static final String KEY_MOD_CALENDAR = "calendar";
    
    public static final String KEY_MOD_EVENT = "event";
    
    public static final String KEY_MOD_SUB_EVENT = "partevent";
    
    public static final String KEY_NAME = "name";
    
    public static final String KEY_EMAIL = "email";
    
    public static final String KEY_DEVICE_ID = "device_id";
    
    /**
     * Op values for event backup items. They are the same strings as the calendar op values.
     */
    public static final String VAL_OP_ADD="add";
    
    public static final String VAL_OP_DELETE = "delete";
    
    public static final String VAL_OP_UPDATE = "update";
 }
