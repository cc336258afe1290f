/*
 * Lazily built, process-wide holder of one in-memory NotificationAppDB that is stored to and
 * loaded from per-task files with Java serialization. Callers add entries in memory, then
 * save(taskId) writes the record to a file and starts a fresh empty record. updata and
 * updataNotificationAppInfo read a task's file back and merge it into memory. The user name that
 * forms part of each file name is fixed when the singleton is first built.
 */
package com.lenovo.leos.cloud.sync.appv2.model;

import com.lenovo.leos.cloud.lcp.task.apptask.NotificationAppInfo;
import android.content.Context;
import android.os.Environment;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public final class NotificationAppDBUtil {
    /**
     * volatile makes the double-checked creation in getInstance publish a fully built object to
     * other threads.
     */
    private static volatile NotificationAppDBUtil util;
    private NotificationAppDB regainAppDB;
    private static final String SUFFIX = ".notificationObj";
    private String prefix = Environment.getDataDirectory().getAbsolutePath();
    private String username;
    
    /**
     * Only the context passed on the first call is used. Later calls ignore their argument.
     */
    public static  NotificationAppDBUtil getInstance(Context context){
        if(util == null){
            synchronized (NotificationAppDBUtil.class) {
                if(util == null){
                    util = new NotificationAppDBUtil(context);
                }
            }
        }
        return util;
    }
    
    private NotificationAppDBUtil(Context context){
        username = LsfWrapper.getUserName(context);
        if(regainAppDB == null){
            regainAppDB = new NotificationAppDB();
        }
    }

    public  void addNotificationAppInfo(NotificationAppInfo notificationAppInfo){
        regainAppDB.addNotificationAppInfo(notificationAppInfo);
    }
    
    public  void clearNotificationAppInfo(){
        regainAppDB.clearNotificationAppInfo();
    }
    
    /**
     * Reads the task's file and returns its entry list without touching the in-memory record,
     * because the local variable shadows the field. Returns null if the file is missing, or if
     * reading or casting fails.
     */
    public List<NotificationAppInfo> getNotificationAppInfos(long syncTaskId){
        String groupPath  = getGroupPath(syncTaskId);
        ObjectInputStream in = null;
        try {
            File groupFile = new File(groupPath);
            if (!groupFile.exists()) {
                return null;
            }
            in = new ObjectInputStream(new FileInputStream(groupFile));
            NotificationAppDB regainAppDB = (NotificationAppDB) in.readObject();
            in.close();
            return regainAppDB.getLastestNotificationAppInfos();
        } catch (Exception e) {
            e.printStackTrace();
        }finally{
            IOUtil.close(in);
        }
        return null;
    }
    
    public int getCount(){
        return regainAppDB.getNotificationAppInfos().size();
    }
    
    public int getSuccessInstallCount(){
        return regainAppDB.getSuccessInstallCount();
    }
    
    /**
     * Sets the start time to the given value and the end time to now.
     */
    public void setRestoredTime(long start){
        setRestoredStartTime(start);
        setRestoredEndTime();
    }
    
    public void setRestoredStartTime(){
        regainAppDB.setRestoreStartTime(new Date().getTime());
    }
    
    public void setRestoredEndTime(){
        regainAppDB.setRestoreEndTime(new Date().getTime());
    }
    
    public void setRestoredStartTime(long start){
        regainAppDB.setRestoreStartTime(start);
    }
    
    /**
     * With user name "u" and task id 7, this yields the data directory path +
     * "/data/com.lenovo.leos.cloud.sync/u7.notificationObj".
     */
    private String getGroupPath(long syncTaskId) {
        return prefix + "/data/com.lenovo.leos.cloud.sync/" + username
                + syncTaskId + SUFFIX;
    }

    public void updataNotificationAppInfo(long taskId) {
        // copy, because setnotificationAppInfos clears the list returned here
        List<NotificationAppInfo> updataNotifcationAppInfos = new ArrayList<NotificationAppInfo>(regainAppDB.getNotificationAppInfos());
        // File entries are loaded first. The earlier in-memory entries are then re-added,
        // replacing any file entry with the same package name. Memory is left untouched if there
        // is no file.
        List<NotificationAppInfo> unlockRegainAppInfos = getNotificationAppInfos(taskId);
        if(unlockRegainAppInfos == null){
            return;
        }
        regainAppDB.setnotificationAppInfos(unlockRegainAppInfos);
        for (NotificationAppInfo info : updataNotifcationAppInfos) {
            regainAppDB.addNotificationAppInfo(info);
        }
    }
    
    public void updata(long taskId){
        List<NotificationAppInfo> unlockRegainAppInfos = getNotificationAppInfos(taskId);
        if(unlockRegainAppInfos == null){
            return;
        }
        // File entries are added on top of memory, so for a shared package name the file's entry
        // wins.
        for (NotificationAppInfo info : unlockRegainAppInfos) {
            regainAppDB.addNotificationAppInfo(info);
        }
    }
    /**
     * Does nothing on an empty record, so any earlier file stays. Otherwise it overwrites the file
     * and swaps in an empty record only after writeObject and flush succeed. On an IOException the
     * data therefore remains in memory.
     */
    public void save(long taskId) {
        if(!regainAppDB.hasData()){
            return;
        }
        File file = new File(getGroupPath(taskId));
        file.delete();
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new FileOutputStream(file, false));
            out.writeObject(regainAppDB);
            out.flush();
            regainAppDB = new NotificationAppDB();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(out);
        }
    }

    public void deleteCurrentFile(long taskId) {
        String groupPath  = getGroupPath(taskId);
        File groupFile = new File(groupPath);
        if (groupFile.exists()) {
            groupFile.delete();
        }
    }
    
}
