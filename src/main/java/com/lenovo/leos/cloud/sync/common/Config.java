/*
 * Process-wide settings: four static on/off flags for SMS, call log, app and MMS data, three
 * swappable activity class references, and getters that each return one fixed web address. Nothing
 * here is read from storage, so flags changed through the setters last only while the process
 * lives and start again at true after a restart.
 */
package com.lenovo.leos.cloud.sync.common;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.sync.UIv5.MainV5Activity;
import com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity;
import com.lenovo.leos.cloud.sync.common.activity.TaskStatusListActivity;

public class Config {
    
    /**
     * Public and non-final, so other code can reassign these to change which activity class
     * callers launch; the new value applies to every later read in the process.
     */
    public static Class<?> sMAIN_ACTIVITY = MainV5Activity.class;
    public static Class<?> sSPLASH_ACTIVITY = V5SplashActivity.class;
    public static Class<?> sTaskList_ACTIVITY = TaskStatusListActivity.class;
    
    private static boolean sSmsEnabled = true;

    private static boolean sCalllogEnabled = true;
    
    private static boolean sAppEnabled = true;
    
    /**
     * Nothing in this class writes this field, so isMmsEnabled reports its initial true.
     */
    private static boolean sMmsEnabled = true;
    
    public static boolean isAppEnabled() {
        return sAppEnabled;
    }

    public static void setAppEnabled(boolean enabled) {
        Config.sAppEnabled = enabled;
    }

    public static boolean isMmsEnabled() {
        return sMmsEnabled;
    }
    
    public static boolean isCalllogEnabled() {
        return sCalllogEnabled;
    }
    
    public static boolean isSmsEnabled() {
        return sSmsEnabled;
    }
    
    public static void setCalllogEnabled(boolean enabled) {
        Config.sCalllogEnabled = enabled;
    }
    
    public static void setSmsEnabled(boolean enabled) {
        Config.sSmsEnabled = enabled;
    }
    
    /**
     * Each address getter returns a constant string and takes no parameter, so any per-user data
     * has to be appended by the caller.
     */
    public static String getSpaceUseUrl() {
        // Writes a debug log entry with an empty tag every time this address is requested.
        LogHelper.d("", "TEST-space-use-nopreload");
        return "https://pim.cloudsync.example/lesynch5/space-use";
    }
    
    public static String getAdUrl() {
        return "https://pim.cloudsync.example/lesynch5/bevip";
    }
   
    public static String getInActivityUseUrl() {
        return "https://portal.cloudsync.example/activity/1111";
    }
    
    public static String getRenewUrl() {
        return "https://pim.cloudsync.example/lesynch5/renew";
    }
    
    public static String getSignUrl() {
        return "https://pim.cloudsync.example/lesynch5/clock";
    }
    
    public static String getSpaceBuyUrl() {
        return "https://pim.cloudsync.example/webspace/space-buy";
    }
    
    public static String getSpaceCautionUrl() {
        return "https://pim.cloudsync.example/lesynch5/simplebuy";
    }
    
    public static String getSpaceCautionVideoUrl() {
        return "https://pim.cloudsync.example/lesynch5/simplebuyvideo";
    }
    
    public static String getTimeAlbumUrl() {
        // This address ends with a slash, unlike the photo-set one, so text a caller appends
        // becomes a further path segment.
        return "https://pim.cloudsync.example/cloudphoto/photolist/";
    }
    
    public static String getTimeAllAlbumUrl() {
        return "https://pim.cloudsync.example/cloudphoto/photoset";
    }
    
    public static String getTryoutLoginAddr() {
        return "https://pim.cloudsync.example/webspace/home";
    }
    
    public static String getVipChangeUrl() {
        return "https://pim.cloudsync.example/lesynch5/vipexchange";
    }
    
    public static String unLoginContactAddr() {
        return "https://pim.cloudsync.example/webspace/contact";
    }

    public static String unLoginPhotoAddr() {
        return "https://pim.cloudsync.example/webspace/photo";
    }

}
