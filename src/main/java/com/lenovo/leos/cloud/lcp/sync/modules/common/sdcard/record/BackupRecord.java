package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.record;

import com.lenovo.leos.cloud.lcp.sync.modules.common.TaskID;

/**
 * 备份记录
 *
 */
public class BackupRecord {

	/**
	 * 备份数据数量
	 */
	public int backupNumber;
	
	/**
	 * 备份日期
	 */
	public long backupDatetime;
	
	/**
	 * 备份文件路径
	 */
	public String backupPackagePath;
    /**
     * 备份项id
     */
    public TaskID.BackupTaskID taskID;
	/**
	 * app备份时保存读取的应用列表
	 */
	public Object extensibleData;

}
