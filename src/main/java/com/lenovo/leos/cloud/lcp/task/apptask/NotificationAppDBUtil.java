/*
 * Keeps one in-memory NotificationAppDB per process as a singleton and saves it for each group id
 * to a file whose bytes are a marshalled Parcel. Callers add entries and times to the in-memory
 * DB, merge in a group's file with updata or updataNotificationAppInfo, and then call save. save
 * writes the file and starts a new empty DB. getNotificationAppInfos reads a group's file back
 * without touching the in-memory state.
 */
package com.lenovo.leos.cloud.lcp.task.apptask;

import android.content.Context;
import android.os.Environment;
import android.os.Parcel;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class NotificationAppDBUtil 
{
    private static final String SUFFIX = ".notificationObj";
    public static final String PRIVATE_DATA_EXTERNAL_PATH = "/data/com.lenovo.leos.cloud.sync/";
	private static volatile NotificationAppDBUtil util;
	private String prefix = Environment.getDataDirectory().getAbsolutePath();
	private String username;
	private NotificationAppDB regainAppDB;
	/**
	 * Double-checked locking on the volatile field creates the instance once. The Context of the
	 * first call fixes username, and so every file path, for the life of the process.
	 */
	public static NotificationAppDBUtil getInstance(Context ctx){
		if(util == null){
			synchronized (NotificationAppDBUtil.class) {
				if(util == null){
					util = new NotificationAppDBUtil(ctx);
				}
			}
		}
		return util;
	}
	
	private NotificationAppDBUtil(Context ctx){
		username = LsfWrapper.getUserName(ctx);
		if(regainAppDB == null)
			regainAppDB = new NotificationAppDB();
	}
	
	public void addNotificationAppInfo(NotificationAppInfo appInfo){
		regainAppDB.addNotificationAppInfo(appInfo);
	}
	
	public void clearNotificationAppInfo(){
		regainAppDB.clearNotificationAppInfo();
	}
	
	/**
	 * Returns null when the file is missing, unreadable, or larger than 100000 bytes, in which
	 * case the file is also deleted.
	 */
	public List<NotificationAppInfo> getNotificationAppInfos(long groupId){
        List<NotificationAppInfo> appInfos = null;
		String path = getGroupPath(groupId);
		Parcel in = null;
        FileInputStream fs = null;
		try{
		    in = Parcel.obtain();
			File file = new File(path);
			if(!file.exists())
				return null;
            if (file.length() > 100000L) {
                LogUtil.d("NotificationAppDBUtil", "history is too large ,so delete");
                file.delete();
                return null;
            }
            byte[] data = new byte[1024];
			fs = new FileInputStream(file);
            // Allocates one spare byte beyond the file length. flip then sets position to 0 and
            // limit to the number of bytes read, and these become the offset and length passed to
            // unmarshall.
            ByteBuffer buffer = ByteBuffer.allocate((int) (file.length()+1));    
			int readLength = 0;
			while((readLength = fs.read(data)) != -1){
				buffer.put(data, 0, readLength);
			}
			buffer.flip();
			in.unmarshall(buffer.array(), buffer.position(), buffer.limit());
			// unmarshall leaves the data position at the end, so it is rewound before the creator
			// reads.
			in.setDataPosition(0);
			NotificationAppDB db =  NotificationAppDB.CREATOR.createFromParcel(in);
			if(db != null){
				appInfos = db.getNotificationAppInfos();
			}
		}catch (Exception e) {
			e.printStackTrace();
		}finally{
			IOUtil.close(fs);
			in.recycle();
		}
		return appInfos;
	}
	
	public int getCount(){
		return regainAppDB.getNotificationAppInfos().size();
	}
	
	public int getSuccessInstallCount(){
		return regainAppDB.getSuccessInstallCount();
	}
	
	/**
	 * The start time takes the given value and the end time takes the current time.
	 */
	public void setRestoredTime(long time){
		setRestoredStartTime(time);
		setRestoredEndTime();
	}
	public void setRestoredStartTime(){
		regainAppDB.setRestoreStartTime(new Date().getTime());
	}
	public void setRestoredEndTime(){
		regainAppDB.setRestoreEndTime(new Date().getTime());
	}
	
	public void setRestoredStartTime(long startTime){
		regainAppDB.setRestoreStartTime(startTime);
	}
	
	/**
	 * For example, username "u" and group 5 give <data
	 * directory>/data/com.lenovo.leos.cloud.sync/u5.notificationObj.
	 */
	private String getGroupPath(long groupid){
		return prefix + PRIVATE_DATA_EXTERNAL_PATH + username + groupid + SUFFIX;
	}
	
	
	/**
	 * Loads the file's entries as the base and then re-adds the in-memory entries, so for a shared
	 * package name the in-memory entry wins. Without a file, the in-memory list is left as it is.
	 */
	public void updataNotificationAppInfo(long groupId){
		// copy, since setnotificationAppInfos clears the live list
		List<NotificationAppInfo> tempAppInfos = new ArrayList<NotificationAppInfo>(regainAppDB.getNotificationAppInfos());

		List<NotificationAppInfo> appInfos = getNotificationAppInfos(groupId);
		if(appInfos == null){
			return;
		}
		regainAppDB.setnotificationAppInfos(appInfos);
		for (NotificationAppInfo notificationAppInfo : tempAppInfos) {

			regainAppDB.addNotificationAppInfo(notificationAppInfo);
		}
	}
	
	/**
	 * Adds the file entries over the in-memory ones, so for a shared package name the file entry
	 * wins and moves to the end.
	 */
	public void updata(long groupId){
		
		List<NotificationAppInfo> appInfos = getNotificationAppInfos(groupId);
		if(appInfos == null){
			return;
		}
		for (NotificationAppInfo notificationAppInfo : appInfos) {
			regainAppDB.addNotificationAppInfo(notificationAppInfo);
		}
	}
	/**
	 * Does nothing when the in-memory DB is empty, which leaves any old file in place. Otherwise
	 * it deletes and rewrites the file, and only when the write succeeds does it swap in a new
	 * empty DB, so getCount restarts from zero.
	 */
	public void save(long groupId){
		if(!regainAppDB.hasData()){
			return;
		}
		File file = new File(getGroupPath(groupId));
		file.delete();
		Parcel out = null;
        FileOutputStream fout = null;
		try {
			out = Parcel.obtain();
			regainAppDB.writeToParcel(out, 0);
			byte[] data = out.marshall();
			fout = new FileOutputStream(file);
			fout.write(data);
			fout.flush();
			regainAppDB = new NotificationAppDB();
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally{
			IOUtil.close(fout);
			out.recycle();
		}
	}
	
	public void deleteCurrentFile(long groupId){
		String path = getGroupPath(groupId);
		File file = new File(path);
		if(file.exists()){
			file.delete();
		}
	}
}
