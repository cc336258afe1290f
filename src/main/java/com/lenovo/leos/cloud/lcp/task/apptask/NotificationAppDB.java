/*
 * Holds the list of apps handled in a restore together with the restore start and end times, and
 * flattens them into an Android Parcel so they can be stored as bytes. The Parcel constructor
 * reads the list and then the two times in the same order writeToParcel writes them, so the two
 * must change together. If every insert goes through addNotificationAppInfo, the list keeps at
 * most one entry per package name.
 */
package com.lenovo.leos.cloud.lcp.task.apptask;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class NotificationAppDB implements Parcelable {

    /**
     * Wrapped by Collections.synchronizedList so that single calls are thread-safe. The
     * three-argument constructor replaces it with the caller's list as given.
     */
    private List<NotificationAppInfo> notificationAppInfos = Collections.synchronizedList(new ArrayList<NotificationAppInfo>());
    private long lastRestoreStartTime;
    private long lastRestoreEndTime;
    
    public NotificationAppDB() {
	}
    
    public NotificationAppDB(long startTime,long endTime,List<NotificationAppInfo> appInfos) {
    	this.lastRestoreStartTime = startTime;
    	this.lastRestoreEndTime = endTime;
    	this.notificationAppInfos = appInfos;
	}
    

    /**
     * Fills the existing synchronized list instead of replacing it; a null list from the parcel
     * leaves it empty.
     */
    protected NotificationAppDB(Parcel in) {
        List<NotificationAppInfo> tempList = in.createTypedArrayList(NotificationAppInfo.CREATOR);
        if(tempList != null) {
            notificationAppInfos.addAll(tempList);
        }
        lastRestoreStartTime = in.readLong();
        lastRestoreEndTime = in.readLong();
    }

    public static final Creator<NotificationAppDB> CREATOR = new Creator<NotificationAppDB>() {
        @Override
        public NotificationAppDB createFromParcel(Parcel in) {
            return new NotificationAppDB(in);
        }

        @Override
        public NotificationAppDB[] newArray(int size) {
            return new NotificationAppDB[size];
        }
    };

    /**
     * Clears and refills the existing list in place, so references returned earlier by
     * getNotificationAppInfos see the new contents.
     */
    public void setnotificationAppInfos(List<NotificationAppInfo> notificationAppInfos) {
    	this.notificationAppInfos.clear();
        this.notificationAppInfos.addAll(notificationAppInfos);
    }
    
    
    public void setRestoreStartTime(long startTime){
    	this.lastRestoreStartTime = startTime;
    }
    
    public long getLastResotreStartTime(){
    	return lastRestoreStartTime;
    }

    public void setRestoreEndTime(long endTime){
    	this.lastRestoreEndTime = endTime;
    }
    public List<NotificationAppInfo> getNotificationAppInfos() {
        return notificationAppInfos;
    }

    /**
     * Holds the list lock so that the look-up and the replace happen as one step. It removes the
     * first entry with the same package name and breaks at once, because continuing the for-each
     * after remove would throw ConcurrentModificationException. The new entry is then appended at
     * the end.
     */
    public void addNotificationAppInfo(NotificationAppInfo appInfo) {
    	synchronized (notificationAppInfos) {
    	for (NotificationAppInfo notificationAppInfo : notificationAppInfos) {
			
    		if(notificationAppInfo.getPackageName().equals(appInfo.getPackageName())){
    			notificationAppInfos.remove(notificationAppInfo);
    			break;
    		}
		}
        notificationAppInfos.add(appInfo);
    	}
    }

    public void clearNotificationAppInfo() {
    	notificationAppInfos.clear();
    }
    
    public int getSuccessInstallCount(){
    	if(notificationAppInfos == null || notificationAppInfos.size() == 0) return 0;
    	int count = 0;
    	for (NotificationAppInfo appInfo : notificationAppInfos) {

			if(appInfo.isInstallSuccess()){
				count = count + 1;
			}
		}
    	return count;
    }
    
    public boolean hasData(){
    	if(notificationAppInfos == null) return false;
    	return (notificationAppInfos.size() > 0)?true:false;
    }

    public List<NotificationAppInfo> getLastestNotificationAppInfos(){
    	return notificationAppInfos;
    }
    
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // This write order is the contract that the Parcel constructor reads back.
        dest.writeTypedList(notificationAppInfos);
        dest.writeLong(lastRestoreStartTime);
        dest.writeLong(lastRestoreEndTime);
    }
}
