/*
 * Maps one row of the app_select_item table through ActiveAndroid column annotations. The columns
 * cover both a local app's backup data (status, data directories, backup time) and a cloud app's
 * download data (icon, URLs, sizes, version). The converters in AppSelectIemDBUtil fill only the
 * side they need. clone copies every column into a fresh instance.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.appv2.persist;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.lenovo.leos.cloud.lcp.sync.modules.common.persist.DBModel;

@Table(name="app_select_item")
public class AppSelectItem extends DBModel<AppSelectItem> {

	@Column(name="package_name")
	public String packageName;
	
	/**
	 * Integer code of an AppStatus; AppSelectIemDBUtil maps -1 through 9 back to constants.
	 */
	@Column(name="app_status")
	public int appStatus;
	
	@Column(name="data_backup_time")
	public String dataBackupTime;
	
	/**
	 * The data size for a local app; the zipped data size for a cloud app, whose unzipped size
	 * goes in realsize.
	 */
	@Column(name="data_size")
	public long dataSize;
	
	@Column(name="exclude_data_dir")
	public String excludeDataDir;
	
	@Column(name="data_dir")
	public String dataDir;

	@Column(name="icon_url")
	public String iconUrl;
	
	@Column(name="app_name")
	public String appName;
	
	@Column(name="data_url")
	public String dataUrl;
	
	@Column(name="real_size")
	public long realsize;
	
	@Column(name="version_code")
	public int versionCode;
	
	@Column(name="version_name")
	public String versionName;
	
	@Column(name="backup")
	public boolean backup;
	
	@Column(name="url")
	public String url;

	@Column(name="check_sum")
	public String checkSum;
	
	@Column(name="size")
	public long size;
	
	@Column(name="time")
	public long time;
	
	@Column(name="match")
	public int match;
	
	@Column(name="remarks")
	public String remarks;
	
	@Override
	public AppSelectItem clone() {
		AppSelectItem taskInfo = new AppSelectItem();
		taskInfo.packageName = this.packageName;
		taskInfo.appStatus = this.appStatus;
		taskInfo.dataBackupTime = this.dataBackupTime;
		taskInfo.dataSize = this.dataSize;
		taskInfo.excludeDataDir = this.excludeDataDir;
		taskInfo.dataDir = this.dataDir;
		
		taskInfo.iconUrl = this.iconUrl;
		taskInfo.appName = this.appName;
		taskInfo.dataUrl = this.dataUrl;

		taskInfo.realsize = this.realsize;
		taskInfo.backup = this.backup;
		taskInfo.checkSum = this.checkSum;
		
		taskInfo.size = this.size;
		taskInfo.time = this.time;
		
		taskInfo.url = this.url;
		taskInfo.match = this.match;
		taskInfo.versionCode = this.versionCode;
		taskInfo.versionName = this.versionName;
		taskInfo.remarks = this.remarks;

		return taskInfo;
	}
}
