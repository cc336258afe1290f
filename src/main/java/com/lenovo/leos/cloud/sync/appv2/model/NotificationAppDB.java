/*
 * Serializable record of restore start and end times and a synchronized list of per-app restore
 * entries. New entries go through addNotificationAppInfo, which first removes any entry with the
 * same package name, so entries added only that way stay one per package. setnotificationAppInfos
 * refills the existing list instead of swapping it, so a list obtained earlier from either getter
 * sees the new contents. getSuccessInstallCount and hasData only read that list.
 */
package com.lenovo.leos.cloud.sync.appv2.model;

import com.lenovo.leos.cloud.lcp.task.apptask.NotificationAppInfo;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationAppDB implements Serializable{

	private static final long serialVersionUID = -3489107004928271197L;

	private long lastRestoreStartTime;
	private long lastRestoreEndTime;
	//主要是用来更新恢复成功的应用状态的
	private List<NotificationAppInfo> notificationAppInfos = Collections.synchronizedList(new ArrayList<NotificationAppInfo>());
	
	public NotificationAppDB() {
		this.notificationAppInfos = Collections.synchronizedList(new ArrayList<NotificationAppInfo>());
	}
	
	/**
	 * Stores the caller's list itself, not a copy, and that list need not be synchronized.
	 */
	public NotificationAppDB(long lastRestoreStartTime,long lastRestoreEndTime,List<NotificationAppInfo> notificationAppInfos) {
		this.lastRestoreStartTime = lastRestoreStartTime;
		this.lastRestoreEndTime = lastRestoreEndTime;
		this.notificationAppInfos = notificationAppInfos;
	}

	/**
	 * Keeps the same list object and replaces only its contents.
	 */
	public void setnotificationAppInfos(List<NotificationAppInfo> notificationAppInfos) {
		this.notificationAppInfos.clear();
		this.notificationAppInfos.addAll(notificationAppInfos);
	}
	
	public void setRestoreStartTime(long lastRestoreStartTime){
		this.lastRestoreStartTime = lastRestoreStartTime;
	}
	
	public long getLastResotreStartTime(){
		return lastRestoreStartTime;
	}
	
	public void setRestoreEndTime(long lastRestoreEndTime){
		this.lastRestoreEndTime = lastRestoreEndTime;
	}
	public List<NotificationAppInfo> getNotificationAppInfos() {
		return this.notificationAppInfos;
	}
	
	public  void addNotificationAppInfo(NotificationAppInfo notificationAppInfo){
		// Locking the list covers the search, removal and add as one step, so no other thread can
		// interleave. The break right after remove stops the for-each before it advances over the
		// changed list, which would throw ConcurrentModificationException.
		synchronized (this.notificationAppInfos) {
			for (NotificationAppInfo appInfo : this.notificationAppInfos) {
				if(appInfo.getPackageName().equals(notificationAppInfo.getPackageName())){
					this.notificationAppInfos.remove(appInfo);
					break;
				}
			}
			this.notificationAppInfos.add(notificationAppInfo);
		}
	}
	
	public  void clearNotificationAppInfo(){
		this.notificationAppInfos.clear();
	}
	
	public int getSuccessInstallCount(){
	    int count = 0;
	    if(notificationAppInfos == null ||notificationAppInfos.size() == 0){
            return 0;
        }
        for (NotificationAppInfo appInfo : notificationAppInfos) {
            if(appInfo.isInstallSuccess()){
                count++;
            }
        }
	    return count;
	}

    public boolean hasData() {
        if(notificationAppInfos == null){
            return false;
        }
        return notificationAppInfos.size()>0;
    }

    /**
     * Returns the same live list as getNotificationAppInfos.
     */
    public List<NotificationAppInfo> getLastestNotificationAppInfos() {
        return notificationAppInfos;
    }
}
