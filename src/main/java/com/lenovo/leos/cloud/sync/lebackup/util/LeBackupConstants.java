/*
 * Shared constants for the backup feature: relative server paths, package-name markers, settings
 * keys, default quotas and whitelist, error codes, and helpers that build broadcast action strings
 * from the app's package name. LeBackupHelper parses virtual and merged package names with the
 * marker constants and stores per-package toggles under SETTING_KEY_USER_ENABLE_STATUS, while
 * BackupFileInfo classifies files by KV_EXT.
 */
package com.lenovo.leos.cloud.sync.lebackup.util;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

public class LeBackupConstants {
    /**
     * Relative API paths with no host; the default host is UDHOST_DEFAULT.
     */
    public final static String BACKUP_CONFIG_URL = "/omsapi/v1/zuibak/whitelist"; //更新配置文件
    public final static String BACKUP_DELETE_DEVICE_URL = "/zuibakapi/v1/devices/delete/"; //删除设备
    public final static String BACKUP_UPLOAD_URL = "/zuibakapi/v1/config/upload/"; //获取上传地址
    public final static String BACKUP_DOWNLOADINFO_URL = "/zuibakapi/v1/config/download"; //获取下载地址
    public final static String BACKUP_DEVICE_DATA_CONTENT_URL = "/zuibakapi/v1/device/pkgLanguage"; //当前设备备份内容
    public final static String BACKUP_DEVICEINFO_URL = "/zuibakapi/v1/devices"; //设备列表页

    /**
     * Markers for composite package names: LeBackupHelper.getRealPackageName resolves
     * "virtual:x@pn" to pn and "merge:pn1&pn2" to pn1.
     */
    public final static String VIRTUAL_PACKAGE_START = "virtual:";
    public final static String MERGE_PACKAGE_START = "merge:";
    public final static String VIRTUAL_PACKAGE_MIDDLE= "@";
    public final static String MERGE_PACKAGE_MIDDLE = "&";

    //默认API host地址
    public final static String UDHOST_DEFAULT = "https://api.backup.example";

    /**
     * File-name suffixes; BackupFileInfo.getFileType treats names ending in KV_EXT as type 1.
     */
    public static final String KV_EXT = ".kv";
    public static final String FS_EXT = ".fs";

    /**
     * LeBackupHelper treats this name as always supported and always enabled, and it also heads
     * the default whitelist.
     */
    public static final String PACKAGE_MANAGER_SENTINEL = "@pm@"; //标示第一个包开始传输

    /**
     * Meta-data key an app declares to state whether it supports this backup;
     * LeBackupHelper.getAppSupportStatus reads it as a boolean.
     */
    public final static String META_KEY_A_LE_BACKUP = "A_Le_backup";
    /**
     * Keys under which values are kept in the app's settings store; LeBackupHelper reads and
     * writes SETTING_KEY_USER_ENABLE_STATUS.
     */
    public final static String SETTING_KEY_QUOTA = "lbs_quota";
    public final static String SETTING_KEY_BACKUP_SIZE = "lbs_backsize";
    public final static String SETTING_KEY_SENTINEL_INFO = "lbs_sentinelinfo";
    public final static String SETTING_KEY_PREVTRANSPORT = "lbs_prevtransport";
    public final static String SETTING_KEY_BG_BACKUP_ENABLED = "lbs_bgenabled";
    public final static String SETTING_KEY_LAST_BACKUP_TIME = "lbs_lastbacktime";
    public final static String SETTING_KEY_LAST_BACKUP_RESULT = "lbs_lastbackret";
    public final static String SETTING_KEY_LAST_RESTORE_TIME = "lbs_lastrestoretime";
    public final static String SETTING_KEY_LAST_RESTORE_RESULT = "lbs_lastrestoreret";
    public final static String SETTING_KEY_ERROR_CODE = "lbs_errorcode";
    public final static String SETTING_KEY_WHITELIST = "lbs_whitelist";
    public final static String SETTING_KEY_WHITELIST_DATA = "lbs_whitelist_data";
    public final static String SETTING_KEY_CONFIGTIME = "lbs_configtime";
    public final static String SETTING_KEY_TRANSPORT_TO_INTERNAL = "lbs_to_internal";
    public final static String SETTING_KEY_TRANSPORTDIR_SUFFIX = "lbs_transportdir_suffix";
    public final static String SETTING_KEY_USER_ENABLE_STATUS = "lbs_user_enable_status";
    public final static String SETTING_KEY_DEVICEID = "lbs_deviceid";
    public final static String SETTING_KEY_UPDOWNHOST = "lbs_udhost";

    /**
     * Component-style name: the package, a slash, then the class relative to that package.
     */
    public final static String TRANSPORT_NAME = "com.lenovo.leos.cloud.sync/.lebackup.LeBackupTransport";
    /**
     * Comma-separated package list that starts with the package-manager sentinel.
     */
    public final static String WHILELIST_DEFAULT = PACKAGE_MANAGER_SENTINEL + ",android,com.syteza.zhealthy,com.syteza.launcher,com.android.vending";

    public final static String LANGUAGE_DEFAULT = "zh-CN";
    public final static String LANGUAGE_ZH_TW = "zh-TW";
    public final static String LANGUAGE_ZH_HK = "zh-HK";

    /**
     * Byte limits: 5 * 1024 * 1024 = 5,242,880 and 25 * 1024 * 1024 = 26,214,400; both products
     * fit in int before widening to long.
     */
    public static final long KEY_VALUE_BACKUP_SIZE_QUOTA_DEFAULT = 5 * 1024 * 1024; // 5MB
    public static final long FULL_BACKUP_SIZE_QUOTA_DEFAULT = 25 * 1024 * 1024; // 25MB

    public static final String LOCAL_RES_PREFIX = "local_res_drawable//";

    /**
     * Compile-time constant, so any branch that tests it is fixed at build time.
     */
    public final static boolean BACKUP_REQUIRE_WIFI = false;

    /**
     * Numeric codes in one contiguous range, 20010 to 20022, each distinct.
     */
    public static class ErrorCode {
        public final static int USERNOTLOGIN = 20011;
        public final static int REFRESHCONFIG = 20010;
        public final static int NETWORKNOTWIFI = 20012;
        public final static int PARSEBACKUPSTREAM = 20013;
        public final static int UPDATEKEYFILE = 20014;
        public final static int TEARDOWNFULLBACKUP = 20015;
        public final static int FULLBACKSOCKETNOTNULL = 20016;
        public final static int FULLBACKSOCKETINIT = 20017;
        public final static int FULLBACKSOCKETISNULL = 20018;
        public final static int FULLBACKTRANSPORT_QUOTA_EXCEEDED = 20019;
        public final static int FULLBACK_OPENOUTSTREAM = 20020;
        public final static int FULLBACK_UNEXPECTED_EOD = 20021;
        public final static int FULLBACK_ERROR_HANDLING_BACKUP_DATA = 20022;
    }

    /**
     * Mutable shared set, filled once in the static initializer below.
     */
    public static final Set<String> BLOCK_PN_SET = new HashSet<>();

    static {
        BLOCK_PN_SET.add("com.android.providers.settings");
    }

    /**
     * Each action string is prefixed with the running app's package name, so a package "a.b" gives
     * "a.b.lebackup.backupFinish"; the sibling methods differ only in the suffix.
     */
    public static String getLeBackupFinishAction(Context context) {
        return context.getPackageName() + ".lebackup.backupFinish";
    }

    public static String getLeBackupProgressAction(Context context) {
        return context.getPackageName() + ".lebackup.backupProgress";
    }

    public static String getLeBackupItemFinishAction(Context context) {
        return context.getPackageName() + ".lebackup.backupItemFinish";
    }

    public static String getExBackupFinishAction(Context context) {
        return context.getPackageName() + ".exbackup.backupFinish";
    }

    public static String getExBackupStartAction(Context context) {
        return context.getPackageName() + ".exbackup.backupStart";
    }
}
