/*
 * Names the JSON keys shared by the app backup request and reply classes, plus the success result
 * value.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;

public interface AppProtocol extends Protocol {
	static final String KEY_ERROR = "error";
	
	static final String KEY_COUNT = "count";
	
	static final String KEY_APPLIST = "applist";

	/**
	 * Not a key: this is the int value of result that means success, compared with getResult.
	 */
	static final int KEY_SUCCESS = 0;

	static final String KEY_RESULT = "result";
	
	static final String KEY_RECOMMEND = "recommendlist";
	
	static final String KEY_DATA_LIST = "datalist";

	static final String KEY_NOT_EXIST = "not_exist";
	
	static final String KEY_EXIST = "exist";
	
	static final String KEY_BACKUPED = "backuped";

	static final String KEY_DEVICE_ID = "device_id";

	/**
	 * pn and dbt are the fields of each object in the backuped list.
	 */
	static final String KEY_PN = "pn";

	static final String KEY_DBT = "dbt";

	static final String KEY_LAST_BACK_TIME = "lastbackuptime";
	
	/**
	 * V4中使用
	 */
	static final String KEY_ERRORCODE = "errcode";
	
	static final String KEY_ERRORMSG = "errmsg";
	
	static final String KEY_DATA="data";
	static final String KEY_APPGROUPLIST = "appgrouplist"; //应用组列表
	static final String KEY_GROUP_TITLE = "gptitle";       //应用组标题
	static final String KEY_GROUP_ORDER = "gporder";       //应用组序号
	static final String KEY_GROUP_APPNUM = "appnum";	   //应用组内应用个数
	static final String KEY_GROUP_ISSELECT = "isSelect";   //应用组内应用是否选中
	/**
	 * Same text as KEY_APPLIST; this one is looked up inside each group object of appgrouplist,
	 * not at the top level.
	 */
	static final String KEY_GROUP_APPLIST = "applist";     //应用组内应用列表
	
	static final String KEY_PID = "pid";
	static final String KEY_VC = "vc";
	static final String KEY_PK = "pk";
	static final String KEY_DATA_COUNT = "data_count";
	/**
	 * Each datadir entry carries pn, vc, pk, dir and exclude.
	 */
	static final String KEY_DATA_DIR = "datadir";
	static final String KEY_DIR = "dir";
	static final String KEY_EXCLUDE = "exclude";


}
