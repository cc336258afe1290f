/*
 * Shared JSON key names for every MMS request and response class, inheriting from the common task
 * Protocol the toBytes contract those classes override. Request classes write these keys into
 * their roots, and response classes read them with opt* defaults.
 */
package com.lenovo.leos.cloud.sync.mms.protocol;

public interface Protocol extends com.lenovo.leos.cloud.sync.common.task.Protocol {
	/**
	 * Responses read "result" with -1 as the missing-key value and "error" as plain text.
	 */
	public static final String KEY_RESULT = "result";
	public static final String KEY_ERROR = "error";
	public static final String KEY_DATA = "data";
	public static final String KEY_ADD_NUM = "add_num";
	public static final String KEY_UPDATE_NUM = "update_num";
	public static final String KEY_DEVICE_ID = "device_id";
	public static final String KEY_PID = "pid";
	/**
	 * ChecksumResponse reads these three keys as arrays of address/date/type objects and treats
	 * absence as empty.
	 */
	public static final String KEY_S_ADD = "s_add";
	public static final String KEY_C_ADD = "c_add";
	public static final String KEY_DIFF = "diff";

	public static final String KEY_ADDRESS = "address";
	public static final String KEY_DATE = "date";
	public static final String KEY_TYPE = "type";
	public static final String KEY_LOCKED = "locked";
	public static final String KEY_BODY = "body";
	public static final String KEY_READ = "read";
	public static final String KEY_STATUS = "status";
	public static final String KEY_SUBJECT = "subject";
	public static final String KEY_SERVICE_CENTER = "service_center";
	public static final String KEY_ABST="abst";

	/**
	 * MmsBackupRequest puts the local message id under this key on each backup row.
	 */
	public static final String KEY_CLIENT_ID = "client_id";
	public static final String KEY_NUMS = "nums";
	public static final String KEY_TIMESUM = "timesum";
	public static final String KEY_COUNT = "count";
	public static final String KEY_RELATED="related";
	public static final String KEY_MESSAGE_CLASS="message_class";
	public static final String KEY_MESSAGE_TYPE="message_type";
	
	public static final String KEY_PHONE = "phone";
	public static final String KEY_PHONELIST = "phonelist";
	public static final String KEY_MONTH = "month";
	//local status
	public static final String LOCAL_TIME="local_time";
	/**
	 * These keys sit in the backup request root beside "data", are serialized with it and are
	 * removed by clearData.
	 */
	public static final String LOCAL_NUMBER="local_number";
	public static final String LOCAL_CATOGARY="local_catogary";
	

}
