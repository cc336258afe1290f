/*
 * Shared key names for the v2 SMS JSON messages. Each request and response class here implements
 * this interface, so they build and read the same field names. It extends the common task
 * Protocol, whose toBytes those classes implement.
 */
package com.lenovo.leos.cloud.sync.sms.protocol.v2;

public interface Protocol extends com.lenovo.leos.cloud.sync.common.task.Protocol {
    String KEY_DEVICE_ID = "device_id";
    String KEY_PID = "pid";
    String KEY_CLIENT_ID = "client_id";
    String KEY_TYPE = "type";
    String KEY_DATA = "data";
    String KEY_MONTH = "month";
    String KEY_PHONE = "phone";
    String KEY_NUMS = "nums";
    String KEY_TIMESUM = "timesum";
    String KEY_LOCKED = "locked";
    String KEY_SERVICE_CENTER = "service_center";
    String KEY_ADDRESS = "address";
    String KEY_BODY = "body";
    String KEY_DATE = "date";
    String KEY_STATUS = "status";
    String KEY_READ = "read";
    String KEY_SUBJECT = "subject";

    /**
     * s_add: initial sync新增数据
     * c_add: client-added content to sync
     * diff: differences between local data and server data.
     */
    String KEY_S_ADD = "s_add";
    /**
     * ChecksumResponse reads this key and diff the same way as s_add, with a month and a "phone"
     * array in each entry.
     */
    String KEY_C_ADD = "c_add";
    String KEY_DIFF = "diff";

    String KEY_RESULT = "result";
    String KEY_ERROR = "error";
    String KEY_ADD_NUM = "add_num";
    String KEY_UPDATE_NUM = "update_num";
}
