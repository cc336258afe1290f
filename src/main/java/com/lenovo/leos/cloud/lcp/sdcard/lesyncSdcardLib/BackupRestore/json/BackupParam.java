/*
 * Holds the options chosen for one backup run: a module selection value, a contact source, and a
 * list of app package names to leave out.
 */
package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json;

import java.util.List;

public class BackupParam {
	// 备份时全选等操作保存在此变量中
	private int backupModules = 0;

	public void setBackupModules(int backupModules) {
		this.backupModules = backupModules;
	}
	
    public int getBackupModules() {
		return backupModules;
	}
   
    /*
	* 当前联系人选择了，(手机或SIM卡)
	*/
	private int contactFrom = -1;

	
	public int getContactFrom() {
		return contactFrom;
	}
	public void setContactFrom(int contactFrom) {
		this.contactFrom = contactFrom;
	}

	/*
	* 当前不备份的程序列表
	*/

	private List<String> dontBackupApps;

	public List<String> getDontBackupApps() {
		return dontBackupApps;
	}

	/**
	 * Stores a reference to the caller's list, so later changes to that list are seen here.
	 */
	public void setExceptApps(List<String> dontBackupApps) {
		this.dontBackupApps = dontBackupApps;
	}
   
    /**
     * Compares package names without regard to case. A null list means no app is excluded.
     */
    public boolean isInExceptAppList(String packageName){
  	   
  	   if(dontBackupApps != null){
  		   for (String string : dontBackupApps) {
  			if(string.equalsIgnoreCase(packageName)){
  				return true;
  			}
  			
  		   }
  	   }
  	   
  	   return false;
  	   
    }
    
    
    
}
