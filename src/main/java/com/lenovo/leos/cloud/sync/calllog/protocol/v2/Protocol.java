/*
 * Defines the JSON key names shared by the call-log requests and responses in this package. It
 * extends the common task Protocol, which supplies the toBytes method every class here implements.
 */
package com.lenovo.leos.cloud.sync.calllog.protocol.v2;

public  interface Protocol extends com.lenovo.leos.cloud.sync.common.task.Protocol {
    /**
     * Interface fields are implicitly public, static and final, so these keys are constants even
     * without the final modifier.
     */
    public static String KEY_ADD_NUM = "add_num";
    public static String KEY_UPDATE_NUM = "update_num";
    public static String KEY_RESULT = "result";
    public static String KEY_ERROR = "error";
    /**
     * Used both for the top-level array and for the per-phone array inside each ChecksumRequest
     * month holder.
     */
    public static String KEY_DATA = "data";
    public static String KEY_NUMBER = "number";
    public static String KEY_DEVICE_ID = "device_id";
    public static String KEY_PID = "pid";
    public static String KEY_CLIENT_ID = "client_id";
    public static String KEY_DATE = "date";
    public static String KEY_CACHED_NAME = "cached_name";
    public static String KEY_CACHED_NUMBER_LABEL = "cached_number_label";
    public static String KEY_CACHED_NUMBER_TYPE = "cached_number_type";
    public static String KEY_TYPE = "type";
    public static String KEY_CONTENT_TYPE = "content_type";
    public static String KEY_DEFAULT_SORT_ORDER = "default_sort_order";
    public static String KEY_DURATION = "duration";
    public static String KEY_IS_READ = "is_read";
    public static String KEY_NEW = "new";
    public static String KEY_SID = "sid";
    public static String KEY_STIME = "stime";
    public static String KEY_ETIME = "etime";
    public static String KEY_MSISDN = "msisdn";
    public static String KEY_PHONES = "phones";
    /**
     * A single string inside checksum request entries, but an array of phones inside
     * ChecksumResponse month groups.
     */
    public static String KEY_PHONE = "phone";
    
    public static String KEY_CITY = "city";
    public static String KEY_PROVINCE = "province";
    public static String KEY_REJECT_SID = "reject_sid";
    public static String KEY_REJECT_PHONE = "reject_phone";
    /**
     * The three month-group arrays that ChecksumResponse reads and traverses.
     */
    public static  String KEY_S_ADD = "s_add";
    public static  String KEY_C_ADD = "c_add";
    public static  String KEY_DIFF = "diff";
    public static  String KEY_MONTH = "month";
    /**
     * nums counts messages per phone and month, and timesum is the sum of their dates, as built by
     * ChecksumRequest.
     */
    public static  String KEY_NUMS = "nums";
    public static  String KEY_TIMESUM = "timesum";
    public static  String KEY_LOCKED = "locked";
    
    /**
     * Read per entry by CalllogConversationResponse.
     */
    public static String KEY_ADDRESS = "address";
    public static String KEY_COUNT = "count";
    /**
     * Root array filled by ChecksumRequest.addPhotoList.
     */
    public static  String KEY_PHONELIST = "phonelist";
    
    /**
     * Written at the backup request root by CalllogBackupRequest; local_number is also read back
     * by CalllogRestoreResponse.
     */
    public static final String LOCAL_NUMBER = "local_number";
    public static final String LOCAL_TIME = "local_time";
    public static final String LOCAL_CATOGARY = "local_catogary";

}
