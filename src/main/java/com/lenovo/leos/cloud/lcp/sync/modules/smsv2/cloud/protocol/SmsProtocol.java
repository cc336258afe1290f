/*
 * Collects the JSON field names and fixed values shared by the message request and response
 * classes, so both sides of each exchange use the same keys.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.smsv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

public interface SmsProtocol extends Protocol {
	
	/**
	 * Sent as the type of every blacklist request.
	 */
	String SMS_BLACKLIST_TYPE = "sms";

	/**
	 * The response classes' getResult reads this field and returns -1 when it is missing, so that
	 * case never equals the success value 0 below.
	 */
	String KEY_RESULT = "result";
	// 请求结果成功的状态值
	int KEY_SUCCESS = 0;
	// 请求结果错误提示
	String KEY_ERROR = "error";
	// 请求中的设备ID
	String KEY_DEVICE_ID = "device_id";
	// 请求中的设备型号
	String KEY_PID = "pid";
	String KEY_SID = "sid";
	String KEY_STIME = "stime";
	String KEY_ETIME = "etime";
	/**
	 * Used both as the root data array and, in checksum requests, as each month's array of phone
	 * summaries.
	 */
	String KEY_DATA = "data";
	String KEY_TYPE = "type";
	
	/**
	 * In checksum requests this holds a list of timestamps; in backup requests it holds the
	 * message's own locked value.
	 */
	String KEY_LOCKED = "locked";

	String KEY_S_ADD = "s_add";
	String KEY_C_ADD = "c_add";
	String KEY_DIFF = "diff";
	String KEY_MONTH = "month";
	String KEY_PHONE = "phone";
	String KEY_CONTINUE = "continue";
	String KEY_NUMS = "nums";
	String KEY_TIMESUM = "timesum";
	String KEY_PHONES = "phones";

	String KEY_PHONELIST = "phonelist";
	String KEY_OFFSET = "offset";
	String KEY_LIMIT = "limit";
	String KEY_REJECT_PHONE = "reject_phone";
	String KEY_REJECT_SID = "reject_sid";
	String KEY_SORTBY_IMPORTANT = "sortby_important";
	String KEY_ADDRESS = "address";
	String KEY_DATE = "date";
	String KEY_STATUS = "status";
	String KEY_SUBJECT = "subject";
	String KEY_BODY = "body";
	String KEY_COUNT = "count";
	
	// SmsBackup
	String KEY_CLIENT_ID = "client_id";
	String KEY_SERVICE_CENTER = "service_center";
	String KEY_ADD_NUM = "add_num";
	String KEY_UPDATE_NUM = "update_num";
	String KEY_UPDATE_TIME = "update_time";
	

	/**
	 * Keys of the add and del arrays in a blacklist request.
	 */
	String KEY_BLACKLIST_ADD = "add";
	String KEY_BLACKLIST_DEL = "del";
	
	String KEY_READ = "read";
	String KEY_KEYWORD = "keyword";
	
	// Sms Restore
	String LOCAL_NUMBER = "local_number";
	/**
	 * Root fields that SmsBackupRequest's put methods write.
	 */
	String LOCAL_TIME = "local_time";
	String LOCAL_CATOGARY = "local_catogary";
	
}
