/*
 * Defines string keys and a few int codes for tracking events and their parameters, grouped into
 * nested interfaces by data type or screen: contacts, SMS, MMS, call log, photos, apps, app data,
 * calendar, Wi-Fi config, cloud disk, file and gallery stores, and the login and guide flows. It
 * holds no state and no methods, and callers read fields such as
 * TrackConstants.CONTACT.BACKUP_ONEKEY_CLICK. Most event values follow a prefix, module, action,
 * phase pattern, with a CLICK or START often paired to a FINISH of the same stem. COMMON, NETWORK
 * and ZuiGuide mostly supply parameter keys rather than event names. All fields are compile-time
 * constant strings or ints, so Java copies their literal values into the classes that use them,
 * and a changed value reaches those classes only when they are recompiled.
 */
package com.lenovo.leos.cloud.lcp.common.track;

/**
 * final keeps the class from being extended, and it declares no instance members, so it serves as
 * a namespace; nested interfaces are implicitly static and their fields implicitly public static
 * final, so none of them needs an instance.
 */
public final class TrackConstants {

    /**
     * None of the literals below is built from this constant, because values such as
     * V1_CALENDAR_SYNC_DEFAULT_FINISH spell DEFAULT out. Changing it therefore leaves all of those
     * values as they are.
     */
    public static final String DEFAULT_PLACEHOLDER = "DEFAULT";

    /**
     * The first four values share the SPECIAL_ prefix, which keeps them apart from COMMON keys
     * such as APP_CHANNEL, versionCode and versionName that name similar data.
     */
    public interface TOKEN {
        String APP_SPECIAL_CHANNEL = "SPECIAL_CHANNEL";
        String APP_VERSION_CODE = "SPECIAL_V_CODE";
        String APP_VERSION_NAME = "SPECIAL_V_NAME";
        String APP_TOKEN = "SPECIAL_TOKEN";
        String APP_TOKEN_VALUE = "YOUR_APP_TOKEN";
    }

    /**
     * Mixes camelCase parameter keys (errorMsg, userName, deviceId and the rest) with the fixed
     * CATEGORY string and the two V1_CLIENT_DAILY_ event names, so not every field here is a key.
     */
    public interface COMMON {
        /**
         * A single fixed category string, separate from the one-letter categories C, N and R
         * defined in ZuiGuide.
         */
        String CATEGORY = "SYNCit";
        String APP_CHANNEL = "APP_CHANNEL";
        String ERROR_INFO = "errorMsg";
        String USER_NAME = "userName";
        String DEVICE_ID = "deviceId";
        String DEVICE_MODEL = "deviceModel";
        String VERSION_CODE = "versionCode";
        String VERSION_NAME = "versionName";
        String UPLOAD_DOWNLOAD_FILE_SIZE = "uploadDownloadFileSize";
        String DATA_NUMBER = "dataNumber";
        /**
         * Unlike most events in this file, these two have no CLICK, START or FINISH suffix, so
         * each one stands alone and has no partner event.
         */
        String CLIENT_DAILY_USERRINFO_REPORT = "V1_CLIENT_DAILY_USERRINFO_REPORT";  //客户端上报功能
        String CLIENT_DAILY_ICON_CLICK = "V1_CLIENT_DAILY_ICON_CLICK";  //点击图标上报
        String LSF_APK_VERSION = "lsfApkVersion";
    }

    /**
     * Holds parameter keys only, with no event names; the values are camelCase like the COMMON
     * keys, so a key name cannot by itself tell which interface it came from.
     */
    public interface NETWORK {
        String NETWORK_STATUS = "networkStatus";  //当前网络情况
        String NETWORK_TYPE = "networkType";  //请求服务器时网络类型
        String FAILED_URL = "failedUrl";  //请求错误的url
    }

    /**
     * A single event without a module name. The per-module forms are the BACKUP_TIPSONEKEY_CLICK
     * and FINISH pairs in CONTACT, SMS, CALLLOG, PHOTO and APP, whose values insert the module,
     * e.g. V1_SMS_BACKUP_TIPSONEKEY_CLICK.
     */
    public interface TIPSONEKEY{
    	String TIPSONEKEY_CLICK = "V1_TIPSONEKEY_CLICK";
    }

    /**
     * Field names recur across the module interfaces (BOOT_WIZARD_START, BACKUP_ONEKEY_CLICK,
     * BACKUP_AUTO_FINISH and others) with different values. A field must therefore be qualified by
     * its interface, and a wildcard static import of two such interfaces makes a shared name
     * ambiguous wherever it is used.
     */
    public interface CONTACT {
        /**
         * Most values are V1_CONTACT_ plus the field name: BACKUP_MAINPAGE_CLICK gives
         * V1_CONTACT_BACKUP_MAINPAGE_CLICK. In this interface each CLICK value has a FINISH value
         * of the same stem.
         */
        String BACKUP_MAINPAGE_CLICK = "V1_CONTACT_BACKUP_MAINPAGE_CLICK";
        String BACKUP_MAINPAGE_FINISH = "V1_CONTACT_BACKUP_MAINPAGE_FINISH";
        /**
         * Has no CLICK or START partner, so it marks only an end. The same holds for
         * RESTORE_DEFAULT_FINISH, SYNC_DEFAULT_FINISH and BACKUP_PHOTO_FINISH.
         */
        String BACKUP_DEFAULT_FINISH = "V1_CONTACT_BACKUP_DEFAULT_FINISH";
        String RESTORE_MAINPAGE_CLICK = "V1_CONTACT_RESTORE_MAINPAGE_CLICK";
        String RESTORE_MAINPAGE_FINISH = "V1_CONTACT_RESTORE_MAINPAGE_FINISH";
        String RESTORE_DEFAULT_FINISH = "V1_CONTACT_RESTORE_DEFAULT_FINISH";

        /*
         * 一键备份
         */
        String BACKUP_ONEKEY_CLICK = "V1_CONTACT_BACKUP_ONEKEY_CLICK";
        String BACKUP_ONEKEY_FINISH = "V1_CONTACT_BACKUP_ONEKEY_FINISH";

        /*
         * 恢复
         */
        String RESTORE_ONEKEY_CLICK = "V1_CONTACT_RESTORE_ONEKEY_CLICK";
        String RESTORE_ONEKEY_FINISH = "V1_CONTACT_RESTORE_ONEKEY_FINISH";
        /*
         * 备份到SD卡
         */
        String SDCARD_BACKUP_ONEKEY_CLICK = "V1_CONTACT_SDCARD_BACKUP_ONEKEY_CLICK";
        String SDCARD_BACKUP_ONEKEY_FINISH = "V1_CONTACT_SDCARD_BACKUP_ONEKEY_FINISH";
        /*
         * SD卡恢复
         */
        String SDCARD_RESTORE_ONEKEY_CLICK = "V1_CONTACT_SDCARD_RESTORE_ONEKEY_CLICK";
        String SDCARD_RESTORE_ONEKEY_FINISH = "V1_CONTACT_SDCARD_RESTORE_ONEKEY_FINISH";

        String SDCARD_BACKUP_DEFAULT_FINISH = "V1_CONTACT_SDCARD_BACKUP_DEFAULT_FINISH";
        String SDCARD_RESTORE_DEFAULT_FINISH = "V1_CONTACT_SDCARD_RESTORE_DEFAULT_FINISH";

        /**
         * BOOT_WIZARD_START and BOOT_WIZARD_FINISH also appear in SMS, CALLLOG, CALENDAR and
         * WIFICONF, and each carries its own module in the value.
         */
        String BOOT_WIZARD_START = "V1_CONTACT_BOOT_WIZARD_START";
        String BOOT_WIZARD_FINISH = "V1_CONTACT_BOOT_WIZARD_FINISH";

        // 用于在syncit中备份到云端
        String BACKUP_REMOTE_CLICK = "V1_CONTACT_BACKUP_REMOTE_CLICK";
        String BACKUP_REMOTE_FINISH = "V1_CONTACT_BACKUP_REMOTE_FINISH";
        
        //[contact]联系人-从云端自动同步到手机
        String SYNC_DEFAULT_FINISH = "V1_CONTACT_SYNC_DEFAULT_FINISH";
        //[contact]联系人-同步时，各种指令的自动结束
        String SYNC_AUTO_START = "V1_CONTACT_SYNC_AUTO_START";
        String SYNC_AUTO_FINISH = "V1_CONTACT_SYNC_AUTO_FINISH";
        //[contact]联系人-备份时，各种指令的自动结束(收集同步备份远程信息)
        String BACKUP_AUTO_START = "V1_CONTACT_BACKUP_AUTO_START";
        String BACKUP_AUTO_FINISH = "V1_CONTACT_BACKUP_AUTO_FINISH";
        //收集联系人图片成功
        String BACKUP_PHOTO_FINISH = "V1_CONTACT_BACKUP_PHOTO_FINISH";
        //收集一键备份信息
        String BACKUP_TIPSONEKEY_CLICK = "V1_CONTACT_BACKUP_TIPSONEKEY_CLICK";
        String BACKUP_TIPSONEKEY_FINISH = "V1_CONTACT_BACKUP_TIPSONEKEY_FINISH";
        
        /**
         * Uses the same MAINPAGE stem with a V5_ prefix instead of V1_, so the two versions of the
         * main-page backup stay distinct under one module.
         */
        String V5_BACKUP_MAINPAGE_CLICK = "V5_CONTACT_BACKUP_MAINPAGE_CLICK";
        String V5_BACKUP_MAINPAGE_FINISH = "V5_CONTACT_BACKUP_MAINPAGE_FINISH";
    }

    /**
     * Main-page events are split into CONTACT and CONTENT variants instead of a single MAINPAGE
     * pair. CONTACT here is a word inside the value, V1_SMS_..., and does not refer to the CONTACT
     * interface.
     */
    public interface SMS {
        String BOOT_WIZARD_START = "V1_SMS_BOOT_WIZARD_START";
        String BOOT_WIZARD_FINISH = "V1_SMS_BOOT_WIZARD_FINISH";
        String BACKUP_MAINPAGE_CONTACT_CLICK = "V1_SMS_BACKUP_MAINPAGE_CONTACT_CLICK";
        String BACKUP_MAINPAGE_CONTACT_FINISH = "V1_SMS_BACKUP_MAINPAGE_CONTACT_FINISH";
        String BACKUP_MAINPAGE_CONTENT_CLICK = "V1_SMS_BACKUP_MAINPAGE_CONTENT_CLICK";
        String BACKUP_MAINPAGE_CONTENT_FINISH = "V1_SMS_BACKUP_MAINPAGE_CONTENT_FINISH";
        String BACKUP_DEFAULT_FINISH = "V1_SMS_BACKUP_DEFAULT_FINISH";
        String RESTORE_MAINPAGE_CONTACT_CLICK = "V1_SMS_RESTORE_MAINPAGE_CONTACT_CLICK";
        String RESTORE_MAINPAGE_CONTACT_FINISH = "V1_SMS_RESTORE_MAINPAGE_CONTACT_FINISH";
        String RESTORE_MAINPAGE_CONTENT_CLICK = "V1_SMS_RESTORE_MAINPAGE_CONTENT_CLICK";
        String RESTORE_MAINPAGE_CONTENT_FINISH = "V1_SMS_RESTORE_MAINPAGE_CONTENT_FINISH";
        String RESTORE_DEFAULT_FINISH = "V1_SMS_RESTORE_DEFAULT_FINISH";
        String BACKUP_ONEKEY_CLICK = "V1_SMS_BACKUP_ONEKEY_CLICK";
        String BACKUP_ONEKEY_FINISH = "V1_SMS_BACKUP_ONEKEY_FINISH";
        String RESTORE_ONEKEY_CLICK = "V1_SMS_RESTORE_ONEKEY_CLICK";
        String RESTORE_ONEKEY_FINISH = "V1_SMS_RESTORE_ONEKEY_FINISH";
        String SDCARD_BACKUP_ONEKEY_CLICK = "V1_SMS_SDCARD_BACKUP_ONEKEY_CLICK";
        String SDCARD_BACKUP_ONEKEY_FINISH = "V1_SMS_SDCARD_BACKUP_ONEKEY_FINISH";
        String SDCARD_RESTORE_ONEKEY_CLICK = "V1_SMS_SDCARD_RESTORE_ONEKEY_CLICK";
        String SDCARD_RESTORE_ONEKEY_FINISH = "V1_SMS_SDCARD_RESTORE_ONEKEY_FINISH";
        String SDCARD_BACKUP_DEFAULT_FINISH = "V1_SMS_SDCARD_BACKUP_DEFAULT_FINISH";
        String SDCARD_RESTORE_DEFAULT_FINISH = "V1_SMS_SDCARD_RESTORE_DEFAULT_FINISH";

        //[sms]短信-同步时，各种指令的自动结束
        String BACKUP_AUTO_START = "V1_SMS_BACKUP_AUTO_START";
        String BACKUP_AUTO_FINISH = "V1_SMS_BACKUP_AUTO_FINISH";
        //收集一键备份信息
        String BACKUP_TIPSONEKEY_CLICK = "V1_SMS_BACKUP_TIPSONEKEY_CLICK";
        String BACKUP_TIPSONEKEY_FINISH = "V1_SMS_BACKUP_TIPSONEKEY_FINISH";
        
        /**
         * Only the CONTACT variant has a V5_ form, so there is no V5_ CONTENT pair for SMS.
         */
        String V5_BACKUP_MAINPAGE_CONTACT_CLICK = "V5_SMS_BACKUP_MAINPAGE_CONTACT_CLICK";
        String V5_BACKUP_MAINPAGE_CONTACT_FINISH = "V5_SMS_BACKUP_MAINPAGE_CONTACT_FINISH";
    }

    /**
     * Holds six SD-card events and nothing else: one-key backup and restore pairs plus two
     * DEFAULT_FINISH values.
     */
    public interface MMS {
        String SDCARD_BACKUP_ONEKEY_CLICK = "V1_MMS_SDCARD_BACKUP_ONEKEY_CLICK";
        String SDCARD_BACKUP_ONEKEY_FINISH = "V1_MMS_SDCARD_BACKUP_ONEKEY_FINISH";
        String SDCARD_RESTORE_ONEKEY_CLICK = "V1_MMS_SDCARD_RESTORE_ONEKEY_CLICK";
        String SDCARD_RESTORE_ONEKEY_FINISH = "V1_MMS_SDCARD_RESTORE_ONEKEY_FINISH";
        String SDCARD_BACKUP_DEFAULT_FINISH = "V1_MMS_SDCARD_BACKUP_DEFAULT_FINISH";
        String SDCARD_RESTORE_DEFAULT_FINISH = "V1_MMS_SDCARD_RESTORE_DEFAULT_FINISH";
    }

    /**
     * Follows the CONTACT set of names (boot wizard, main page, one-key, SD card, auto, tips and
     * V5_ pairs) but has no REMOTE, SYNC or PHOTO events.
     */
    public interface CALLLOG {
      String BOOT_WIZARD_START = "V1_CALLLOG_BOOT_WIZARD_START";
      String BOOT_WIZARD_FINISH = "V1_CALLLOG_BOOT_WIZARD_FINISH";
      String BACKUP_MAINPAGE_CLICK = "V1_CALLLOG_BACKUP_MAINPAGE_CLICK";
      String BACKUP_MAINPAGE_FINISH = "V1_CALLLOG_BACKUP_MAINPAGE_FINISH";
      String RESTORE_MAINPAGE_CLICK = "V1_CALLLOG_RESTORE_MAINPAGE_CLICK";
      String RESTORE_MAINPAGE_FINISH = "V1_CALLLOG_RESTORE_MAINPAGE_FINISH";
      String BACKUP_DEFAULT_FINISH = "V1_CALLLOG_BACKUP_DEFAULT_FINISH";
      String RESTORE_DEFAULT_FINISH = "V1_CALLLOG_RESTORE_DEFAULT_FINISH";
      String BACKUP_ONEKEY_CLICK = "V1_CALLLOG_BACKUP_ONEKEY_CLICK";
      String BACKUP_ONEKEY_FINISH = "V1_CALLLOG_BACKUP_ONEKEY_FINISH";
      String RESTORE_ONEKEY_CLICK = "V1_CALLLOG_RESTORE_ONEKEY_CLICK";
      String RESTORE_ONEKEY_FINISH = "V1_CALLLOG_RESTORE_ONEKEY_FINISH";
      String SDCARD_BACKUP_ONEKEY_CLICK="V1_CALLLOG_SDCARD_BACKUP_ONEKEY_CLICK";
      String SDCARD_BACKUP_ONEKEY_FINISH="V1_CALLLOG_SDCARD_BACKUP_ONEKEY_FINISH";
      String SDCARD_RESTORE_ONEKEY_CLICK="V1_CALLLOG_SDCARD_RESTORE_ONEKEY_CLICK";
      String SDCARD_RESTORE_ONEKEY_FINISH="V1_CALLLOG_SDCARD_RESTORE_ONEKEY_FINISH";
      String SDCARD_BACKUP_DEFAULT_FINISH = "V1_CALLLOG_SDCARD_BACKUP_DEFAULT_FINISH";
      String SDCARD_RESTORE_DEFAULT_FINISH = "V1_CALLLOG_SDCARD_RESTORE_DEFAULT_FINISH";

      //[calllog]通话记录-备份时，各种指令的自动结束
      String BACKUP_AUTO_START = "V1_CALLLOG_BACKUP_AUTO_START";
      String BACKUP_AUTO_FINISH = "V1_CALLLOG_BACKUP_AUTO_FINISH";
      //收集一键备份信息
      String BACKUP_TIPSONEKEY_CLICK = "V1_CALLLOG_BACKUP_TIPSONEKEY_CLICK";
      String BACKUP_TIPSONEKEY_FINISH = "V1_CALLLOG_BACKUP_TIPSONEKEY_FINISH";
      
      String V5_BACKUP_MAINPAGE_CLICK = "V5_CALLLOG_BACKUP_MAINPAGE_CLICK";
      String V5_BACKUP_MAINPAGE_FINISH = "V5_CALLLOG_BACKUP_MAINPAGE_FINISH";
    }

    /**
     * Main-page backup is split into TIMELINE and ALBUM variants, while restore has a single
     * MAINPAGE pair. Unlike CONTACT, SMS and CALLLOG, there are no SD-card events here.
     */
    public interface PHOTO {
        String BACKUP_MAINPAGE_TIMELINE_CLICK = "V1_PHOTO_BACKUP_MAINPAGE_TIMELINE_CLICK";
        String BACKUP_MAINPAGE_TIMELINE_FINISH = "V1_PHOTO_BACKUP_MAINPAGE_TIMELINE_FINISH";
        String BACKUP_MAINPAGE_ALBUM_CLICK = "V1_PHOTO_BACKUP_MAINPAGE_ALBUM_CLICK";
        String BACKUP_MAINPAGE_ALBUM_FINISH = "V1_PHOTO_BACKUP_MAINPAGE_ALBUM_FINISH";
        String BACKUP_DEFAULT_FINISH = "V1_PHOTO_BACKUP_DEFAULT_FINISH";
        String RESTORE_MAINPAGE_CLICK = "V1_PHOTO_RESTORE_MAINPAGE_CLICK";
        String RESTORE_MAINPAGE_FINISH = "V1_PHOTO_RESTORE_MAINPAGE_FINISH";
        String RESTORE_DEFAULT_FINISH = "V1_PHOTO_RESTORE_DEFAULT_FINISH";

        String BACKUP_ONEKEY_CLICK = "V1_PHOTO_BACKUP_ONEKEY_CLICK";
        String BACKUP_ONEKEY_FINISH = "V1_PHOTO_BACKUP_ONEKEY_FINISH";
        String RESTORE_ONEKEY_CLICK = "V1_PHOTO_RESTORE_ONEKEY_CLICK";
        String RESTORE_ONEKEY_FINISH = "V1_PHOTO_RESTORE_ONEKEY_FINISH";

        //[photo]图片-同步时，各种指令的自动结束
        String BACKUP_AUTO_START = "V1_PHOTO_BACKUP_AUTO_START";
        String BACKUP_AUTO_FINISH = "V1_PHOTO_BACKUP_AUTO_FINISH";

        String BACKUP_TIPSONEKEY_CLICK = "V1_PHOTO_BACKUP_TIPSONEKEY_CLICK";
        String BACKUP_TIPSONEKEY_FINISH = "V1_PHOTO_BACKUP_TIPSONEKEY_FINISH";
        /**
         * CONTINUE events come as a CLICK and FINISH pair plus an AUTO_START and AUTO_FINISH pair,
         * for both backup and restore, eight names in all. APP and APP_DATA repeat the same eight
         * field names with their own value prefixes.
         */
        String BACKUP_CONTINUE_CLICK = "V1_PHOTO_BACKUP_CONTINUE_CLICK";
        String BACKUP_CONTINUE_FINISH = "V1_PHOTO_BACKUP_CONTINUE_FINISH";
        String BACKUP_CONTINUE_AUTO_START = "V1_PHOTO_BACKUP_CONTINUE_AUTO_START";
        String BACKUP_CONTINUE_AUTO_FINISH = "V1_PHOTO_BACKUP_CONTINUE_AUTO_FINISH";
        String RESTORE_CONTINUE_CLICK = "V1_PHOTO_RESTORE_CONTINUE_CLICK";
        String RESTORE_CONTINUE_FINISH = "V1_PHOTO_RESTORE_CONTINUE_FINISH";
        String RESTORE_CONTINUE_AUTO_START = "V1_PHOTO_RESTORE_CONTINUE_AUTO_START";
        String RESTORE_CONTINUE_AUTO_FINISH = "V1_PHOTO_RESTORE_CONTINUE_AUTO_FINISH";

    }

    /**
     * APP_DATA values start with V1_APP_DATA_, so they share the V1_APP_ prefix with this set, and
     * a prefix match on V1_APP_ picks up both interfaces.
     */
    public interface APP {
        String BACKUP_MAINPAGE_CLICK = "V1_APP_BACKUP_MAINPAGE_CLICK";
        String BACKUP_MAINPAGE_FINISH = "V1_APP_BACKUP_MAINPAGE_FINISH";
        String BACKUP_DEFAULT_FINISH = "V1_APP_BACKUP_DEFAULT_FINISH";
        String RESTORE_MAINPAGE_CLICK = "V1_APP_RESTORE_MAINPAGE_CLICK";
        String RESTORE_MAINPAGE_FINISH = "V1_APP_RESTORE_MAINPAGE_FINISH";
        String RESTORE_DEFAULT_FINISH = "V1_APP_RESTORE_DEFAULT_FINISH";
        String BACKUP_ONEKEY_CLICK = "V1_APP_BACKUP_ONEKEY_CLICK";

        String BACKUP_ONEKEY_FINISH = "V1_APP_BACKUP_ONEKEY_FINISH";
        String RESTORE_ONEKEY_CLICK = "V1_APP_RESTORE_ONEKEY_CLICK";
        String RESTORE_ONEKEY_FINISH = "V1_APP_RESTORE_ONEKEY_FINISH";
        String SDCARD_BACKUP_ONEKEY_CLICK = "V1_APP_SDCARD_BACKUP_ONEKEY_CLICK";
        String SDCARD_BACKUP_ONEKEY_FINISH = "V1_APP_SDCARD_BACKUP_ONEKEY_FINISH";
        String SDCARD_RESTORE_ONEKEY_CLICK = "V1_APP_SDCARD_RESTORE_ONEKEY_CLICK";
        String SDCARD_RESTORE_ONEKEY_FINISH = "V1_APP_SDCARD_RESTORE_ONEKEY_FINISH";
        String SDCARD_BACKUP_DEFAULT_FINISH = "V1_APP_SDCARD_BACKUP_DEFAULT_FINISH";
        String SDCARD_RESTORE_DEFAULT_FINISH = "V1_APP_SDCARD_RESTORE_DEFAULT_FINISH";

        String BACKUP_TIPSONEKEY_CLICK = "V1_APP_BACKUP_TIPSONEKEY_CLICK";
        String BACKUP_TIPSONEKEY_FINISH = "V1_APP_BACKUP_TIPSONEKEY_FINISH";
        String BACKUP_CONTINUE_CLICK = "V1_APP_BACKUP_CONTINUE_CLICK";
        String BACKUP_CONTINUE_FINISH = "V1_APP_BACKUP_CONTINUE_FINISH";
        String BACKUP_CONTINUE_AUTO_START = "V1_APP_BACKUP_CONTINUE_AUTO_START";
        String BACKUP_CONTINUE_AUTO_FINISH = "V1_APP_BACKUP_CONTINUE_AUTO_FINISH";
        String RESTORE_CONTINUE_CLICK = "V1_APP_RESTORE_CONTINUE_CLICK";
        String RESTORE_CONTINUE_FINISH = "V1_APP_RESTORE_CONTINUE_FINISH";
        String RESTORE_CONTINUE_AUTO_START = "V1_APP_RESTORE_CONTINUE_AUTO_START";
        String RESTORE_CONTINUE_AUTO_FINISH = "V1_APP_RESTORE_CONTINUE_AUTO_FINISH";
    }

    /**
     * Unlike APP, it has no BACKUP_ONEKEY, non-SD DEFAULT_FINISH or TIPSONEKEY events. It keeps
     * the main-page, SD-card and CONTINUE groups.
     */
    public interface APP_DATA {
        String BACKUP_MAINPAGE_CLICK = "V1_APP_DATA_BACKUP_MAINPAGE_CLICK";
        String BACKUP_MAINPAGE_FINISH = "V1_APP_DATA_BACKUP_MAINPAGE_FINISH";
        String RESTORE_MAINPAGE_CLICK = "V1_APP_DATA_RESTORE_MAINPAGE_CLICK";
        String RESTORE_MAINPAGE_FINISH = "V1_APP_DATA_RESTORE_MAINPAGE_FINISH";
        String SDCARD_BACKUP_ONEKEY_CLICK = "V1_APP_DATA_SDCARD_BACKUP_ONEKEY_CLICK";
        String SDCARD_BACKUP_ONEKEY_FINISH = "V1_APP_DATA_SDCARD_BACKUP_ONEKEY_FINISH";
        String SDCARD_RESTORE_ONEKEY_CLICK = "V1_APP_DATA_SDCARD_RESTORE_ONEKEY_CLICK";
        String SDCARD_RESTORE_ONEKEY_FINISH = "V1_APP_DATA_SDCARD_RESTORE_ONEKEY_FINISH";
        String SDCARD_BACKUP_DEFAULT_FINISH = "V1_APP_DATA_SDCARD_BACKUP_DEFAULT_FINISH";
        String SDCARD_RESTORE_DEFAULT_FINISH = "V1_APP_DATA_SDCARD_RESTORE_DEFAULT_FINISH";

        String BACKUP_CONTINUE_CLICK = "V1_APP_DATA_BACKUP_CONTINUE_CLICK";
        String BACKUP_CONTINUE_FINISH = "V1_APP_DATA_BACKUP_CONTINUE_FINISH";
        String BACKUP_CONTINUE_AUTO_START = "V1_APP_DATA_BACKUP_CONTINUE_AUTO_START";
        String BACKUP_CONTINUE_AUTO_FINISH = "V1_APP_DATA_BACKUP_CONTINUE_AUTO_FINISH";
        String RESTORE_CONTINUE_CLICK = "V1_APP_DATA_RESTORE_CONTINUE_CLICK";
        String RESTORE_CONTINUE_FINISH = "V1_APP_DATA_RESTORE_CONTINUE_FINISH";
        String RESTORE_CONTINUE_AUTO_START = "V1_APP_DATA_RESTORE_CONTINUE_AUTO_START";
        String RESTORE_CONTINUE_AUTO_FINISH = "V1_APP_DATA_RESTORE_CONTINUE_AUTO_FINISH";
    }

    /**
     * Has no MAINPAGE or non-SD ONEKEY events. Sync appears in three forms: DEFAULT_FINISH values,
     * SDK shortcut events, and an AUTO_START and AUTO_FINISH pair.
     */
    public interface CALENDAR {
        String BOOT_WIZARD_START = "V1_CALENDAR_BOOT_WIZARD_START";
        String BOOT_WIZARD_FINISH = "V1_CALENDAR_BOOT_WIZARD_FINISH";
        String BACKUP_DEFAULT_FINISH = "V1_CALENDAR_BACKUP_DEFAULT_FINISH";
        String RESTORE_DEFAULT_FINISH = "V1_CALENDAR_RESTORE_DEFAULT_FINISH";

        String SDCARD_BACKUP_ONEKEY_CLICK = "V1_CALENDAR_SDCARD_BACKUP_ONEKEY_CLICK";
        String SDCARD_BACKUP_ONEKEY_FINISH = "V1_CALENDAR_SDCARD_BACKUP_ONEKEY_FINISH";
        String SDCARD_RESTORE_ONEKEY_CLICK = "V1_CALENDAR_SDCARD_RESTORE_ONEKEY_CLICK";
        String SDCARD_RESTORE_ONEKEY_FINISH = "V1_CALENDAR_SDCARD_RESTORE_ONEKEY_FINISH";
        String SDCARD_BACKUP_DEFAULT_FINISH = "V1_CALENDAR_SDCARD_BACKUP_DEFAULT_FINISH";
        String SDCARD_RESTORE_DEFAULT_FINISH = "V1_CALENDAR_SDCARD_RESTORE_DEFAULT_FINISH";

        /*
         * 同步日历
         */
        String SYNC_DEFAULT_FINISH = "V1_CALENDAR_SYNC_DEFAULT_FINISH";
        String SYNC_SUPPORT_DEFAULT_FINISH = "V1_CALENDAR_SYNC_SUPPORT_DEFAULT_FINISH";

        //直接从缓存文件中产生同步快捷方式
        String SDK_SYNC_CLICK = "V1_CALENDAR_SYNC_SDK_DEFAULT_CLICK";
        //直接从缓存文件中自动产生同步快捷方式
        String SDK_SYNC_AUTO_START = "V1_CALENDAR_SYNC_SDK_DEFAULT_AUTO_START";
        //[calendar]日历-同步时，各种指令的自动结束
        String SYNC_AUTO_START = "V1_CALENDAR_SYNC_AUTO_START";
        String SYNC_AUTO_FINISH = "V1_CALENDAR_SYNC_AUTO_FINISH";
    }

    /**
     * Reuses the CALENDAR names for boot wizard, SDK shortcut and AUTO sync with WIFICONF_ in the
     * value; there are no backup or restore events.
     */
    public interface WIFICONF {
        String BOOT_WIZARD_START = "V1_WIFICONF_BOOT_WIZARD_START";
        String BOOT_WIZARD_FINISH = "V1_WIFICONF_BOOT_WIZARD_FINISH";
        //直接从缓存文件中产生同步快捷方式
        String SDK_SYNC_CLICK = "V1_WIFICONF_SYNC_SDK_DEFAULT_CLICK";
        //直接从缓存文件中自动产生同步快捷方式
        String SDK_SYNC_AUTO_START = "V1_WIFICONF_SYNC_SDK_DEFAULT_AUTO_START";
        //从系统账号拉取自动配置
        String SYNC_AUTO_START = "V1_WIFICONF_SYNC_AUTO_START";
        String SYNC_AUTO_FINISH = "V1_WIFICONF_SYNC_AUTO_FINISH";
    }

    /**
     * Field names begin with FILE_ while the values begin with V1_PROFILES_, and each of the three
     * is a single DEFAULT_FINISH event with no start.
     */
    public interface PROFILES {
        //云盘-文件上传（断点续传）
        String FILE_UPLOAD_BREAKPOINT = "V1_PROFILES_UPLOAD_BREAKPOINT_DEFAULT_FINISH";
        //云盘-下载文件（断点续传）
        String FILE_DOWNLOAD_BREAKPOINT = "V1_PROFILES_DOWNLOAD_BREAKPOINT_DEFAULT_FINISH";
        //云盘-重命名
        String FILE_UPDATE_BY_ID = "V1_PROFILES_UPDATEBYID_DEFAULT_FINISH";
    }

    /**
     * Field names start with DIRECTORY_ but every value starts with V1_FILEMANAGE_. The two batch
     * values end in DEFAULT_START and have no FINISH partner here, while the other eleven end in
     * DEFAULT_FINISH.
     */
    public interface DIRECTORY_FILE {

        //DirectoryFileStore
        String DIRECTORY_FILE_ADD_DIR          = "V1_FILEMANAGE_ADD_DIR_DEFAULT_FINISH";//文件夹操作-添加文件夹（结束）
        String DIRECTORY_FILE_SAVE             = "V1_FILEMANAGE_SAVE_DEFAULT_FINISH";//文件夹操作-保存文件（结束）
        String DIRECTORY_FILE_DELETE_BY_ID     = "V1_FILEMANAGE_DELETE_BY_ID_DEFAULT_FINISH";//文件夹操作-删除文件或文件夹（结束）
        String DIRECTORY_FILE_MOVE             = "V1_FILEMANAGE_MOVE_DEFAULT_FINISH";//文件夹操作-从一个文件夹移动到另一文件夹（结束）
        String DIRECTORY_FILE_RENAME           = "V1_FILEMANAGE_RENAME_DEFAULT_FINISH";//文件夹操作-重命名文件或文件夹（结束）
        String DIRECTORY_FILE_GET_OUTSIDE_URL  = "V1_FILEMANAGE_GET_OUTSIDE_URL_DEFAULT_FINISH";//文件夹操作-获取外链分享地址（结束）
        String DIRECTORY_FILE_GET_DATA         = "V1_FILEMANAGE_GET_DATA_DEFAULT_FINISH";//文件夹操作-拉取这个id的所有元素（不含子目录）（结束）
        String DIRECTORY_FILE_UPLOAD_FILE      = "V1_FILEMANAGE_UPLOAD_FILE_DEFAULT_FINISH";//文件夹操作-上传文件（结束）

        //DirectoryFileStore
        String DIRECTORY_STORE_BATCH_UPLOAD_FILE   = "V1_FILEMANAGE_BATCH_UPLOAD_FILE_DEFAULT_START";//client目标文件列表批量上传此文件名的文件(Start)
        String DIRECTORY_STORE_BATCH_DOWNLOAD_FILE = "V1_FILEMANAGE_BATCH_DOWNLOAD_FILE_DEFAULT_START";//client目标文件列表批量下载此文件名的文件(Start)
        String DIRECTORY_STORE_ADD_DIR_BY_ID       = "V1_FILEMANAGE_ADD_DIR_BY_ID_DEFAULT_FINISH";//client目标文件夹 增加文件夹(结束)
        String DIRECTORY_STORE_ADD_DIR_BY_PATH     = "V1_FILEMANAGE_ADD_DIR_BY_PATH_DEFAULT_FINISH";//client目标文件夹增加文件夹嵌套(结束)
        String DIRECTORY_STORE_DELETE_LIST         = "V1_FILEMANAGE_DELETE_LIST_DEFAULT_FINISH";//client目标文件夹删除文件(结束)

        String DIRECTORY_GET_INSTANCE = "V1_FILEMANAGE_GET_INSTANCE_DEFAULT_FINISH";//文件夹操作-创建实例(结束)
    }

    /**
     * Each value is V1_ plus the field name plus _DEFAULT_FINISH, e.g. GALLERY_MOVE_PHOTO gives
     * V1_GALLERY_MOVE_PHOTO_DEFAULT_FINISH. A new entry that keeps this rule stays searchable from
     * either the name or the value.
     */
    public interface GALLERY {
        //GalleryStore
        String GALLERY_GET_INSTANCE               = "V1_GALLERY_GET_INSTANCE_DEFAULT_FINISH";//相册-创建实例(结束）
        String GALLERY_ROTATE_PHOTO               = "V1_GALLERY_ROTATE_PHOTO_DEFAULT_FINISH";//相册-旋转图片（结束）

        //AbstractPhotoStore
        String GALLERY_ADD_ALBUM                  = "V1_GALLERY_ADD_ALBUM_DEFAULT_FINISH";//相册-新增相册（结束）
        String GALLERY_RENAME_ALBUM               = "V1_GALLERY_RENAME_ALBUM_DEFAULT_FINISH";//相册-相册重命名（结束）
        String GALLERY_DELETE_ALBUM               = "V1_GALLERY_DELETE_ALBUM_DEFAULT_FINISH";//相册-删除相册（结束）
        String GALLERY_ADD_NEW_PHOTO              = "V1_GALLERY_ADD_NEW_PHOTO_DEFAULT_FINISH";//相册-新增照片
        String GALLERY_DOWNLOAD_PHOTO_FROM_URL    = "V1_GALLERY_DOWNLOAD_PHOTO_FROM_URL_DEFAULT_FINISH";//相册-根据URL下载照片（结束）
        String GALLERY_SAVE_PHOTO_FROM_URL        = "V1_GALLERY_SAVE_PHOTO_FROM_URL_DEFAULT_FINISH";//相册-根据URL保存照片（结束）
        String GALLERY_DOWNLOAD_PHOTO             = "V1_GALLERY_DOWNLOAD_PHOTO_DEFAULT_FINISH";//相册-下载照片（结束）
        String GALLERY_SAVE_PHOTO                 = "V1_GALLERY_SAVE_PHOTO_DEFAULT_FINISH";//相册-保存照片（结束）
        String GALLERY_DELETE_PHOTO               = "V1_GALLERY_DELETE_PHOTO_DEFAULT_FINISH";//相册-删除照片（结束）
        String GALLERY_MOVE_PHOTO                 = "V1_GALLERY_MOVE_PHOTO_DEFAULT_FINISH";//相册-移动照片（结束）
        String GALLERY_SHARE_PHOTOS_AS_ALBUM      = "V1_GALLERY_SHARE_PHOTOS_AS_ALBUM_DEFAULT_FINISH";//相册-以相册形式分享照片（结束）
        String GALLERY_SHARE_EXTERNAL             = "V1_GALLERY_SHARE_EXTERNAL_DEFAULT_FINISH";//相册-图片外链分享（结束）
        String GALLERY_SHARE_A_PHOTO              = "V1_GALLERY_SHARE_A_PHOTO_DEFAULT_FINISH";//相册-分享一张图片（结束）
    }

    /**
     * Mixes event names, one parameter key and two groups of int codes. The int groups overlap,
     * since 1 is both UPLOAD_FROM_PICTURE and DOWNLOAD_FROM_MAIN, so a bare number does not say
     * which group it belongs to.
     */
    public interface DISK {
        String EVNET_ENTER_FROM_MENU = "V1_DISK_ENTER_DISK_FROM_MENU";//通过菜单进入云盘界面
        String EVNET_ENTER_FROM_SHORTCUT = "V1_DISK_ENTER_DISK_FROM_SHORTCUT";//通过快捷方式进入云盘界面
        String EVNET_ENTER_UPLOAD_SELECTION = "V1_DISK_ENTER_UPLOAD_SELECTION";//进入上传文件选择界面
        String EVNET_UPLOAD_FILE = "V1_DISK_UPLOAD_FILE";//表示上传了一个文件
        /**
         * The key string is from. The codes listed below it run from 1 to 5 for upload sources and
         * from 1 to 2 for download sources.
         */
        String EVNET_UPLOAD_FILE_KEY_FROM = "from";//含有参数,值见以下:
        String EVNET_DOWNLOAD_FILE = "V1_DISK_DOWNLOAD_FILE";//用户选择预览或下载文件,此时下载起始,下载任务暂未完成
        String EVNET_LOGIN_IS_DISK_ACCOUNT = "V1_DISK_LOGIN_IS_DISK_ACCOUNT";//登陆进入云盘时,于登陆账户无关
        /**
         * Upload sources are numbered 1 to 5 with no zero entry. UPLOAD_FROM_ALL is the plain
         * value 5, not a bit mask of the others, which would give 1|2|3|4 = 7.
         */
        int UPLOAD_FROM_PICTURE = 1;
        int UPLOAD_FROM_DOCUMENT = 2;
        int UPLOAD_FROM_MUSIC = 3;
        int UPLOAD_FROM_VIDEO = 4;
        int UPLOAD_FROM_ALL = 5;
        /**
         * Download sources restart at 1, so DOWNLOAD_FROM_MAIN equals UPLOAD_FROM_PICTURE and
         * DOWNLOAD_FROM_PREVIEW equals UPLOAD_FROM_DOCUMENT as ints.
         */
        int DOWNLOAD_FROM_MAIN = 1;
        int DOWNLOAD_FROM_PREVIEW = 2;
    }

    /**
     * Values use a Z1_ prefix instead of V1_. BootWizard below declares the same eight field names
     * with Z1_BOOT_WIZARD_ in place of Z1_GUIDE_ACTIVITY_, so code that handles both must qualify
     * each name by its interface.
     */
    public interface GuideLoginActivity {
        /** GuideLoginActivity UI_ACTION **/
        //点击快速登录
        String QUICK_LOGIN = "Z1_GUIDE_ACTIVITY_QUICK_LOGIN";
        //点击其它登录
        String LOGIN_OTHER = "Z1_GUIDE_ACTIVITY_LOGIN_OTHER";
        //点击注册
        String REGISTER = "Z1_GUIDE_ACTIVITY_REGISTER";
        //快速登录成功
        String QUICK_LOGIN_SUCCESS = "Z1_GUIDE_ACTIVITY_QUICK_LOGIN_SUCCESS";
        //快速登录失败
        String QUICK_LOGIN_FAIL = "Z1_GUIDE_ACTIVITY_QUICK_LOGIN_FAIL";
        //快速登录请求超时
        String QUICK_LOGIN_SERVER_UNREACHABLE = "Z1_GUIDE_ACTIVITY_QUICK_LOGIN_SERVER_UNREACHABLE";
        /** GuideLoginActivity UI_ACTION **/

        /** GuideLoginActivity UI_RESULT **/
        //[注册]点击注册结果
        String REGISTER_RESULT = "Z1_GUIDE_ACTIVITY_REGISTER_RESULT";
        //LOGIN_ACTIVITY 中 用户帐号登入
        String LOGIN_OTHER_RESULT = "Z1_GUIDE_ACTIVITY_LOGIN_OTHER_RESULT";
        /** GuideLoginActivity UI_RESULT **/
    }

    /**
     * Adds CLOUD_SKIP to the eight names shared with GuideLoginActivity. Its value,
     * Z1_BOOT_WIZARD_SKIP, drops the word CLOUD, so a search for the field name will not find the
     * value.
     */
    public interface BootWizard {
        /** BootWizardStartActivity UI_ACTION **/
        //点击快速登录
        String QUICK_LOGIN = "Z1_BOOT_WIZARD_QUICK_LOGIN";
        //点击其它登录
        String LOGIN_OTHER = "Z1_BOOT_WIZARD_LOGIN_OTHER";
        //点击注册
        String REGISTER = "Z1_BOOT_WIZARD_REGISTER";
        //快速登录成功
        String QUICK_LOGIN_SUCCESS = "Z1_BOOT_WIZARD_QUICK_LOGIN_SUCCESS";
        //快速登录失败
        String QUICK_LOGIN_FAIL = "Z1_BOOT_WIZARD_QUICK_LOGIN_FAIL";
        //快速登录请求超时
        String QUICK_LOGIN_SERVER_UNREACHABLE = "Z1_BOOT_WIZARD_QUICK_LOGIN_SERVER_UNREACHABLE";
        //点击云端略过
        String CLOUD_SKIP  = "Z1_BOOT_WIZARD_SKIP";
        /** BootWizardStartActivity UI_ACTION **/

        /** BootWizardStartActivity UI_RESULT **/
        //[注册]点击注册结果
        String REGISTER_RESULT = "Z1_BOOT_WIZARD_REGISTER_RESULT";
        //LOGIN_ACTIVITY 中 用户帐号登入
        String LOGIN_OTHER_RESULT = "Z1_BOOT_WIZARD_LOGIN_OTHER_RESULT";
        /** BootWizardStartActivity UI_RESULT **/
    }
    
  //Zuiguide 相关常量
    public interface ZuiGuide {
        //常用参数
        String PARAM_KEY_RC = "rc";
        /**
         * PARAM_KEY_ values are short parameter names, several abbreviated (nc for NOTIFY_CODE, pc
         * for PAGECODE). The field name, not the value, shows what each key carries.
         */
        String PARAM_KEY_LOOP = "loop";
        String PARAM_KEY_NOTIFY_CODE = "nc";
        String PARAM_KEY_ORIGIN = "origin";
        String PARAM_KEY_TIME = "time";
        String PARAM_KEY_SIZE = "size";
        String PARAM_KEY_RM = "rm";
        String PARAM_KEY_USERID = "userid";
        String PARAM_KEY_LENOVOID = "lenovoid";
        String PARAM_KEY_ISLOGIN = "isLogin";
        String PARAM_KEY_RETRY = "retry";
        String PARAM_KEY_SESSIONID = "chphsid";
        String PARAM_KEY_PAGECODE = "pc";
      //Zuiguide 副顶部栏，按钮响应(点击左上角某个按钮)
        String CLICK_TOP_LEFT_BTN = "Z1_BASE_ACT_CLICK_LEFT_BTN";
      //Zuiguide 用户触发Notification
        String ACTION_CLICK_NOTIFY = "cN";//点击Notification的次数
        /**
         * Both action values end in N, the same letter as CATEGORY_NOTIFY, so only the lower-case
         * first letter tells a click from a show. String comparison is case-sensitive, so cN and
         * CN are different values.
         */
        String ACTION_SHOW_NOTIFY = "sN";//showNotification的次数
        
        /**
         * Category values are single upper-case letters, much shorter than COMMON.CATEGORY.
         * CATEGORY_R takes its name from the letter itself, and only its trailing comment gives
         * its meaning.
         */
        String CATEGORY_CLICK="C";//点击事件
        String CATEGORY_NOTIFY="N";//Notification事件
        String CATEGORY_R="R";//同步报错
        //Zuiguide 实验组的定义
        String NOTIFY_OPENSYNC="openSync";//开通同步提示
        /**
         * Experiment-group values are camelCase words, unlike the upper-case event names elsewhere
         * in this file. Four of the five concern resuming, and they differ by when it happens: a
         * second try, finished, in progress, or later.
         */
        String NOTIFY_SECONDRESUME="secondResume";//断网时第二次续传
        String NOTIFY_FINISHRESUME="finishResume";//完成续传
        String NOTIFY_PROGRESSRESUME="progressResume";//进度续传
        String NOTIFY_RESUMELATER="resumeLater";//断网时稍后续传
    }
}
