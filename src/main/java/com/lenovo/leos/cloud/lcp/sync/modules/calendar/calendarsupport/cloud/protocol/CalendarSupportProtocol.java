/*
 * Holds the JSON key names and fixed values shared by the calendar protocol messages, so requests,
 * responses and the query API read and write the same fields. Keys cover the result code and
 * times, the server-side and client-side modify lists, per-item fields, the operation codes, the
 * record types, and the counts that getCloudInfo reads. Nothing here is computed; changing a
 * string changes the wire format for every class that uses it.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.calendar.calendarsupport.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

public interface CalendarSupportProtocol extends Protocol {
    
    /**
     * Result code for success; ContentCheckSumResponse.getResult returns 2 when the key is absent,
     * so a missing result never counts as this value.
     */
    static final int VALUE_RESULT_OK = 0;
    
    static final String KEY_RESULT = "result";
    static final String KEY_CURRENTTIME = "currenttime";
    static final String KEY_LASTMODIFYTIME = "lastmodifytime";


    static final String KEY_SERVER_MODIFY = "server_modify";
    static final String KEY_CLIENT_MODIFY = "client_modify";
    static final String KEY_ERROR = "error";
    static final String KEY_OP = "op";
    static final String KEY_SID = "sid";
    static final String KEY_CID = "cid";
    static final String KEY_DATA = "data";
    static final String KEY_ROW = "row";
    static final String KEY_TIME = "time";

    
    static final String KEY_GET = "get";
    static final String KEY_FAILED = "failed";
    static final String KEY_SIZE = "size";
    static final String KEY_URL = "url";
    
    static final String KEY_OP_C = "c";
    static final String KEY_OP_U = "u";
    static final String KEY_OP_D = "d";

    static final String KEY_TYPE = "type";
    static final String KEY_TYPE_SCHEDULE = "schedule";
    static final String KEY_TYPE_BIRTHDAY = "birthday";
    static final String KEY_TYPE_REMINDER = "reminder";
    
    /**
     * Read by CalendarSupportQueryAPI.getCloudInfo to fill the version and the three counts.
     */
    static final String KEY_EVENT_VERSION = "event_version";
    static final String KEY_EVENT_COUNT = "event_count";
    static final String KEY_REMINDER_COUNT = "reminder_count";
    static final String KEY_BIRTHDAY_COUNT = "birthday_count";
    static final String KEY_DATA_UPDATE_TIME = "data_update_time";
}
