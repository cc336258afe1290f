package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.restoreentity;

// 备份类型枚举
public enum BackupInfoType {
	/** JSON方式备份 */
	JSON, 
	/** ZIP方式备份 */
	ZIP, 
	/** 标准文件格式 */
	STDFIlE,
	/** DB中的备份记录 */
	DB,
	/** for lcp sync */
	LCPSYNC
}
