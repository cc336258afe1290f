/*
 * Holds what is known about one app after a restore: its name, package, version code, restore
 * time, install status and APK path, each set and read through plain accessors. The other AppInfo
 * methods carry no data here: getName, getVersionName, getChecksum and asJson return null,
 * getIndex and getSize return 0, and setIndex and loadIcon do nothing.
 */
package com.lenovo.leos.cloud.sync.app.content;

import android.widget.ImageView;

import org.json.JSONObject;

public class RestoredAppInfo implements AppInfo{

    private static final long serialVersionUID = 307004258860315413L;
    public static final int APP_INSTALLED = 1; // 已经安装
    public static final int APP_NOT_INSTALLED = 2; // 已经下载没有安装
    public static final int APP_NOT_EXIST = 3; //安装包不存在
    public static final int APP_INSTALLING = 4; // 正在安装
    public static final int APP_CAN_NOT_OPEN = 5;   // 安装包无法打开，需要重新下载
    private String appName;
    private String packageName;
    private int versionCode;
    private long restoredTime;
    /**
     * Meant to hold one of the APP_ constants above; until set it is 0, which matches none of
     * them.
     */
    private int installStatus;
    private String apkPath;
    
    public String getAppName() {
        return appName;
    }

    public void setAppName(String name) {
        this.appName = name;
    }
    
    public int getInstallStatus(){
        return installStatus;
    }
    
    public void setInstallStatus(int value){
        installStatus = value;
    }
    
    /**
     * Fills packageName, the value getPackageName returns.
     */
    public void setPacageName(String pacageName) {
        this.packageName = pacageName;
    }

    public void setVersionCode(int versionCode) {
        this.versionCode = versionCode;
    }
    
    public void setRestoredTime(long time) {
        this.restoredTime = time;
    }

    public long getRestoredTime() {
        return this.restoredTime;
    }
    
    public void setIndex(int newIndex) {
        
    }

    public int getIndex() {
        return 0;
    }

    /**
     * Returns null even after setAppName, so the stored name is only reachable through getAppName.
     */
    public String getName() {
        return null;
    }

    public String getPackageName() {
        return this.packageName;
    }

    public long getSize() {
        return 0;
    }


    public void loadIcon(final ImageView imageView) {
        
    }

    public int getVersionCode() {
        return this.versionCode;
    }

    public String getVersionName() {
        return null;
    }

    public String getChecksum() {
        return null;
    }
    
    public JSONObject asJson() {
        return null;
    }

    public String getApkPath() {
        return apkPath;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }
}
