/*
 * Holds only constants, grouped into nested interfaces: strings that name user events, action
 * codes, categories, pages and parameter keys, and small ints for results, switches and operation
 * kinds. There are no methods and no instance state. Every field is a static final String or
 * primitive set from a literal, so the compiler copies each value into any class that reads it,
 * and a changed value reaches a caller only after that caller is recompiled. Several groups reuse
 * the same numbers or strings, so a value tells its meaning only together with the constant family
 * it came from. Members of the nested interfaces are implicitly public, static and final, so the
 * explicit modifiers change nothing.
 */
package com.lenovo.leos.cloud.sync.common.constants;

/**
 * 数据搜集常量
 *
 */
public class Reapers {

    /**
     * FLAG_FAIL, FLAG_SUCCESS and FLAG_CANCEL form a result code from 0 to 2. OPERATE_TYPE_START,
     * OPERATE_TYPE_FINISH and OPERATE_TYPE_CANCELLED below use the same three ints, so an int
     * alone does not say which set it belongs to.
     */
    public static final int FLAG_FAIL = 0;

    public static final int FLAG_SUCCESS = 1;

    public static final int FLAG_CANCEL = 2;

    /**
     * The two subtype codes are Strings, not ints, so they must be compared with equals.
     * OPERATE_SUBTYPE_ALL ("1") is equal to each String OPERATE_TYPE_* code near the end of the
     * class that also holds "1".
     */
    public static final String OPERATE_SUBTYPE_ALL = "1";

    public static final String OPERATE_SUBTYPE_INCREMENT = "2";

    /**
     * Switch state as an int, 0 for off and 1 for on; any other int matches neither constant.
     */
    public static final int SWITCHER_OFF = 0;

    public static final int SWITCHER_ON = 1;

    /**
     * Start, finish and cancelled run 0, 1, 2, the same numbers as FLAG_FAIL, FLAG_SUCCESS,
     * FLAG_CANCEL but with other meanings: 0 is a start here and a failure there.
     */
    public static final int OPERATE_TYPE_START = 0;

    public static final int OPERATE_TYPE_FINISH = 1;

    public static final int OPERATE_TYPE_CANCELLED = 2;
    /**
     * INSTALL and UPDATE reuse 1 and 2, the same ints as OPERATE_TYPE_FINISH and
     * OPERATE_TYPE_CANCELLED. Java rejects duplicate case labels, so a single switch over these
     * ints cannot list both pairs as separate cases.
     */
    public static final int OPERATE_TYPE_INSTALL = 1;

    public static final int OPERATE_TYPE_UPDATE = 2;

    /**
     * FAILED is -1, the only negative value among the int OPERATE_TYPE_* constants, so it never
     * equals the 0, 1 or 2 used above.
     */
    public static final int OPERATE_TYPE_FAILED = -1;

    /**
     * UserAction names user events as camelCase strings, grouped by screen under comments. A value
     * is not always its constant name in camelCase, so match logged events by value, not by name.
     */
    public interface UserAction {

        /**
         * "accountLogin" is unrelated to ACTION.LOGIN, whose value is "LOGIN". The two strings
         * differ in both content and case.
         */
        public static final String ACCOUNT_LOGIN = "accountLogin";
        public static final String ACCOUNT_LOGOUT = "accountLogout";

        // MAIN
        public static final String BOX_CHECK_UPDATE_BTN = "boxCheckUpdateBtn";
        /**
         * These paired events use a bare name for the start and a Finish suffix for the end. The
         * AUTO_BACKUP_SMS and AUTO_BACKUP_CALLLOG pairs under SMS follow the same pattern.
         */
        public static final String AUTO_SYNC_CONTACT = "autoSyncContact";
        public static final String AUTO_SYNC_CONTACT_FINISH = "autoSyncContactFinish";
        public static final String DAILY_LOTTERY_BTN = "dailyLotteryBtn";

        // PHOTO
        public static final String PHOTO_BACKUP_BTN = "photoBackupBtn";
        public static final String PHOTO_RESTORE_BTN = "photoRestoreBtn";
        public static final String PHOTO_CLOUD_BTN = "photoCloudBtn";
        /**
         * Mixed-case names such as PHOTO_BACKUP_Start are legal Java identifiers and must be
         * spelled exactly like this. The value still ends in "Start", like the upper-case START
         * constants in other groups.
         */
        public static final String PHOTO_BACKUP_Start = "photoBackupStart";
        public static final String PHOTO_BACKUP_CANCEL = "photoBackupCancel";
        public static final String PHOTO_BACKUP_FINISH = "photoBackupFinish";
        public static final String PHOTO_RESTORE_Start = "photoRestoreStart";
        public static final String PHOTO_RESTORE_CANCEL = "photoRestoreCancel";
        public static final String PHOTO_RESTORE_FINISH = "photoRestoreFinish";

        // SDCARD photo
        public static final String SDCARD_BTN = "sdcardBtn";
        /**
         * The SD card group has the same shape as the photo group: backup and restore buttons,
         * each followed by start, cancel and finish events. The values use an sdcard prefix.
         */
        public static final String SDCARD_BACKUP_BTN = "sdcardBackupBtn";
        public static final String SDCARD_RESTORE_BTN = "sdcardRestoreBtn";
        public static final String SDCARD_BACKUP_Start = "sdcardBackupStart";
        public static final String SDCARD_BACKUP_CANCEL = "sdcardBackupCancel";
        public static final String SDCARD_BACKUP_FINISH = "sdcardBackupFinish";
        public static final String SDCARD_RESTORE_Start = "sdcardRestoreStart";
        public static final String SDCARD_RESTORE_CANCEL = "sdcardRestoreCancel";
        public static final String SDCARD_RESTORE_FINISH = "sdcardRestoreFinish";

        /**
         * Both events sit under the SD card comment but carry the photoCloud prefix of
         * PHOTO_CLOUD_BTN, not the sdcard prefix.
         */
        public static final String PHOTO_CLOUD_DOWNLOAD = "photoCloudDownload";
        public static final String PHOTO_CLOUD_DELETE = "photoCloudDelete";

        // CONTACT
        public static final String CONTACT_BACKUP_BTN = "contactBackupBtn";
        public static final String CONTACT_RESTORE_BTN = "contactRestoreBtn";
        public static final String CONTACT_SYNC_BTN = "contactSyncBtn";
        public static final String CONTACT_BACKUP_START = "contactBackupStart";
        public static final String CONTACT_BACKUP_CANCEL = "contactBackupCancel";
        public static final String CONTACT_BACKUP_FINISH = "contactBackupFinish";
        public static final String CONTACT_RESTORE_START = "contactRestoreStart";
        public static final String CONTACT_RESTORE_CANCEL = "contactRestoreCancel";
        public static final String CONTACT_RESTORE_FINISH = "contactRestoreFinish";
        public static final String CONTACT_SYNC_START = "contactSyncStart";
        /**
         * Unlike the other cancel events in this group, both name and value end in "Cancle". A
         * search for the literal "Cancel" does not find this constant.
         */
        public static final String CONTACT_SYNC_CANCLE = "contactSyncCancle";
        public static final String CONTACT_SYNC_FINISH = "contactSyncFinish";
        public static final String CONTACT_CLOUD_CHANGE_BTN = "contactCloudChangeBtn";
        public static final String CONTACT_LOCAL_CHANGE_BTN = "contactLocalChangeBtn";
        public static final String CONTACT_REVERT_BTN = "contactRevertBtn";

        // CALLLOG
        public static final String CALLLOG_BTN = "calllogBtn";
        public static final String CALLLOG_BACKUP_BTN = "calllogBackupBtn";
        public static final String CALLLOG_RESTORE_BTN = "calllogRestoreBtn";
        public static final String CALLLOG_BACKUP_CANCEL = "calllogBackupCancel";
        public static final String CALLLOG_BACKUP_FINISH = "calllogBackupFinish";
        public static final String CALLLOG_RESTORE_CANCEL = "calllogRestoreCancel";
        public static final String CALLLOG_RESTORE_FINISH = "calllogRestoreFinish";

        // SIM CARD
        public static final String SIM_CARD_BTN = "simCardBtn";
        /**
         * SIM import has only a button, a cancel event and a finish event; there is no restore
         * direction.
         */
        public static final String SIM_CARD_IMPORT_BTN = "simCardImportBtn";
        public static final String SIM_CARD_IMPORT_CANCEL = "simCardImportCancel";
        public static final String SIM_CARD_IMPORT_FINISH = "simCardImportFinish";

        // SMS
        public static final String SMS_BTN = "smsBtn";
        public static final String AUTO_BACKUP_SMS = "autoBackupSms";
        public static final String AUTO_BACKUP_SMS_FINISH = "autoBackupSmsFinish";
        /**
         * Declared under the SMS comment although its value names call logs. It pairs with
         * AUTO_BACKUP_CALLLOG_FINISH on the next line.
         */
        public static final String AUTO_BACKUP_CALLLOG = "autoBackupCalllog";
        public static final String AUTO_BACKUP_CALLLOG_FINISH = "autoBackupCalllogFinish";
        public static final String SMS_BACKUP_BTN = "smsBackupBtn";
        public static final String SMS_RESTORE_BTN = "smsRestoreBtn";
        public static final String SMS_BACKUP_START = "smsBackupStart";
        public static final String SMS_BACKUP_CANCEL = "smsBackupCancel";
        public static final String SMS_BACKUP_FINISH = "smsBackupFinish";
        public static final String SMS_RESTORE_START = "smsRestoreStart";
        public static final String SMS_RESTORE_CANCEL = "smsRestoreCancel";
        public static final String SMS_RESTORE_FINISH = "smsRestoreFinish";
        public static final String SMS_OPERATE_BTN = "smsOperateBtn";

        // ONE_KEY
        public static final String ONEKEY_BTN = "onekeyBtn";
        public static final String ONEKEY_BACKUP_BTN = "onekeyBackupBtn";
        public static final String ONEKEY_RESTORE_BTN = "onekeyRestoreBtn";
        public static final String ONEKEY_BACKUP_Start = "onekeyBackupStart";
        public static final String ONEKEY_BACKUP_CANCEL = "onekeyBackupCancel";
        public static final String ONEKEY_BACKUP_FINISH = "onekeyBackupFinish";
        public static final String ONEKEY_RESTORE_Start = "onekeyRestoreStart";
        public static final String ONEKEY_RESTORE_CANCEL = "onekeyRestoreCancel";
        public static final String ONEKEY_RESTORE_FINISH = "onekeyRestoreFinish";

        // APP
        public static final String APP_BACKUP_BTN = "appBackupButton";
        public static final String APP_RESTORE_BTN = "appRestoreButton";
        public static final String APP_RECOMMEND_BTN = "appRecommendButton";
        public static final String APP_BACKUP_START = "appBackupStart";
        public static final String APP_BACKUP_CANCEL = "appBackupCancel";
        public static final String APP_BACKUP_FINISH = "appBackupFinish";
        public static final String APP_RESTORE_START = "appRestoreStart";
        public static final String APP_RESTORE_CANCEL = "appRestoreCancel";
        public static final String APP_RESTORE_FINISH = "appRestoreFinish";
        public static final String APP_OPERATE_BTN = "appOperateBtn";

        // DOC
        public static final String DOC_BTN = "docBtn";
        public static final String DOC_BACKUP_BTN = "docBackupBtn";
        public static final String DOC_RESTORE_BTN = "docRestoreBtn";
        public static final String DOC_BACKUP_START = "docBackupStart";
        public static final String DOC_BACKUP_CANCEL = "docBackupCancel";
        public static final String DOC_BACKUP_FINISH = "docBackupFinish";
        public static final String DOC_RESTORE_START = "docRestoreStart";
        public static final String DOC_RESTORE_CANCEL = "docRestoreCancel";
        public static final String DOC_RESTORE_FINISH = "docRestoreFinish";
        public static final String DOC_OPERATE_BTN = "docOperateBtn";

        // CALENDAR
        public static final String CALENDAR_BACKUP_BTN = "calendarBackupBtn";
        public static final String CALENDAR_RESTORE_BTN = "calendarRestoreBtn";
        public static final String CALENDAR_BACKUP_FINISH = "calendarBackupFinish";
        public static final String CALENDAR_BACKUP_CANCEL = "calendarBackupCancel";
        public static final String CALENDAR_RESTORE_FINISH = "calendarRestoreFinish";
        public static final String CALENDAR_RESTORE_CANCEL = "calendarRestoreCancel";

        // 设置
        public static final String SET_SMS_BACKUP_BTN = "setSMSBackupBtn";
        public static final String SET_CALLLOG_BACKUP_BTN = "setCalllogBackupBtn";
        public static final String SET_PHOTO_QUALITY_BTN = "setPhotoQualityBtn";
        public static final String SET_PHOTO_QUALITY_FINISH = "setPhotoQualityFinish";
        public static final String SET_CONTACT_PHOTO_BTN = "setContactPhotoBtn";
        public static final String SET_CONTACT_PHOTO_FINISH = "setContactPhotoFinish";
        public static final String SET_DOC_BTN = "setDocBtn";
        public static final String SET_SMS_BACKUP_FINISH = "setSMSBackupFinish";
        public static final String SET_CONTACT_SYNC_BTN = "setContactSyncBtn";
        public static final String SET_CONTACT_SYNC_FINISH = "setContactSyncFinish";
        public static final String SET_CLOUD_DATA_BTN = "setCloudDataBtn";
        public static final String SET_SHARE_BTN = "setShareBtn";
        public static final String SET_FEEDBACK_FINISH = "setFeedbackFinish";
        public static final String SET_FEEDBACK_RETURN = "setFeedbackReturn";
        public static final String SET_FEEDBACK_SUBMIT = "setFeedbackSubmit";
        public static final String SET_OPERATE_LOG_CLEAR = "setOperateLogClear";
        public static final String SET_OPERATE_LOG_RETURN = "setOperateLogReturn";

        /**
         * Each share target gets its own event under the setShare prefix, separate from
         * SET_SHARE_RETURN and SET_SHARE_SUBMIT that follow.
         */
        public static final String SET_SHARE_WEIBO = "setShareWeibo";
        public static final String SET_SHARE_WEIXIN = "setShareWeixin";
        public static final String SET_SHARE_SMS = "setShareSms";
        public static final String SET_SHARE_QZONE = "setShareQzone";

        public static final String SET_SHARE_RETURN = "setShareReturn";
        public static final String SET_SHARE_SUBMIT = "setShareSubmit";

        // 联系人合并
        public static final String COMBINE_CONTACT_BATCH = "combineContactbatch";
        public static final String COMBINE_CONTACT_BATCH_FINISH = "combineContactbatchFinish";
        public static final String COMBINE_CONTACT_COMBINE = "combineContactCombine";
        public static final String COMBINE_CONTACT_COMBINE_RETURN = "combineContactCombineReturn";
        public static final String COMBINE_CONTACT_COMBINE_FINISH = "combineContactCombineFinish";
        public static final String COMBINE_CONTACT_SELECTE_COMBINE = "combineContactSelecteCombine";
        public static final String COMBINE_CONTACT_SELECTE_IGNORE = "combineContactSelecteIgnore";
        /**
         * COMBINE_CONTACT_RTN holds "combineContactBtn", while COMBINE_CONTACT_RETURN below holds
         * "combineContactReturn", so the two are distinct events.
         */
        public static final String COMBINE_CONTACT_RTN = "combineContactBtn";
        /**
         * These two recommend-download events are declared among the combine events but use the
         * appRecommend prefix of APP_RECOMMEND_BTN.
         */
        public static final String APP_RECOMMEND_DOWNLOAD_BTN = "appRecommendDownloadBtn";
        public static final String APP_RECOMMEND_DOWNLOAD_CANCEL = "appRecommendDownloadCancel";

        public static final String COMBINE_CONTACT_RETURN = "combineContactReturn";

        // 设置->自动备份用户登陆后，是否备份数据
        public static final String AUTO_LOGIN_BACKUP_PAGE = "autoLoginBackupPage";
        public static final String AUTO_LOGIN_BACKUP_OK = "autoLoginBackupOk";
        public static final String AUTO_LOGIN_BACKUP_CANCEL = "autoLoginBackupCancel";

        // app 备份
        public static final String APP_DATA_BACKUP_RETURN = "appDataBackupReturn";
        public static final String APP_DATA_BACKUP_START = "appDataBackupStart";
        public static final String APP_DATA_BACKUP_CANCEL = "appDataBackupCancel";
        /**
         * Holds "appBackupFinish", the same string as APP_BACKUP_FINISH and not an appDataBackup
         * value like its neighbours. Once sent as a string, the two events cannot be told apart.
         */
        public static final String APP_DATA_BACKUP_FINISH = "appBackupFinish";
        public static final String APP_BACKUP_RETURN = "appBackupReturn";

        // app 恢复
        public static final String APP_DATA_RESTORE_RETURN = "appDataRestoreReturn";
        public static final String APP_DATA_RESTORE_START = "appDataRestoreStart";
        public static final String APP_DATA_RESTORE_CANCEL = "appDataRestoreCancel";
        /**
         * Holds "appRestoreFinish", equal to APP_RESTORE_FINISH, so this event and that one
         * produce the same string.
         */
        public static final String APP_DATA_RESTORE_FINISH = "appRestoreFinish";
        public static final String APP_RESTORE_RETURN = "appRestoreReturn";

        // 短信
        public static final String SMS_BACKUP_RETURN = "smsBackupReturn";
        public static final String SMS_RESTORE_RETURN = "smsRestoreReturn";
        public static final String SMS_OPERATE_RETURN = "smsOperateReturn";

        // 文档
        public static final String DOC_BACKUP_RETURN = "docBackupReturn";
        public static final String DOC_RESTORE_RETURN = "docRestoreReturn";

        // 信息
        public static final String MMS_BTN = "mmsBtn";
        public static final String MMS_BACKUP_BTN = "mmsBackupBtn";
        public static final String MMS_RESTORE_BTN = "mmsRestoreBtn";
        public static final String MMS_BACKUP_START = "mmsBackupStart";
        public static final String MMS_BACKUP_CANCEL = "mmsBackupCancel";
        public static final String MMS_BACKUP_FINISH = "mmsBackupFinish";
        public static final String MMS_RESTORE_START = "mmsRestoreStart";
        public static final String MMS_RESTORE_CANCEL = "mmsRestoreCancel";
        public static final String MMS_RESTORE_FINISH = "mmsRestoreFinish";
        public static final String MMS_BACKUP_RETURN = "mmsBackupReturn";
        public static final String MMS_RESTORE_RETURN = "mmsRestoreReturn";

    }

    /**
     * ACTION holds upper-case code strings of two to four characters, except LOGIN, whose
     * five-character value is its own name. Each backup and restore pair in ACTION ends in B and R
     * respectively.
     */
    public interface ACTION {
        public static final String LOGIN = "LOGIN";

        public static final String DAILY = "G03"; // 每日抽奖

        public static final String FIRST_BOOT = "G02"; // 备份箱首次启动

        public static final String PHOTO_BACKUP = "PTB"; // 相册备份

        public static final String PHOTO_RESTORE = "PTR"; // 相册恢复

        public static final String PHOTO_DELETE = "PTD"; // 相册删除

        public static final String PHOTO_ALBUM = "PTA"; // 相册管理

        public static final String CONTACT_BACKUP = "CTB"; // 联系人备份

        public static final String CONTACT_RESTORE = "CTR"; // 联系人恢复

        public static final String SMS_BACKUP = "SMB"; // 短信备份

        public static final String SMS_RESTORE = "SMR"; // 短信恢复

        public static final String ONEKEY_BACKUP = "OKB"; // 一键备份

        public static final String ONEKEY_RESTORE = "OKR"; // 一键恢复

        public static final String APP_BACKUP = "APB"; // 应用备份

        public static final String APP_RESTORE = "APR"; // 应用恢复

        public static final String ACTIVITIES = "AT"; // 活动跳转

        public static final String APP_RECOMMEND_INSTALL = "API"; // 推送应用安装

        public static final String APP_RECOMMEND_DOWNLOAD = "APD"; // 推送应用下载

        public static final String DOC_BACKUP = "DOCB"; // 文档备份

        public static final String DOC_RESTORE = "DOCR"; // 文档恢复

        /**
         * Call-log codes follow that B and R ending: "CAB" for backup, "CAR" for restore.
         */
        public static final String CALLLOG_BACKUP = "CAB";

        public static final String CALLLOG_RESTORE = "CAR";

        public static final String SET = "SET";

        public static final String FEED_BACK = "FK";

        public static final String MMS_BACKUP = "MMB"; // 信息备份

        public static final String MMS_RESTORE = "MMR"; // 信息恢复

        /**
         * Where a non-SD code exists, the SD card code puts an S in front of it. For example, APB
         * becomes SAPB, CTB becomes SCTB, CAB becomes SCAB and SMB becomes SSMB; SDB and SDR have
         * no such base.
         */
        public static final String SDCARD_BACKUP = "SDB"; // SD卡备份

        public static final String SDCARD_RESTORE = "SDR"; // SD卡恢复

        public static final String SDCARD_APP_BACKUP = "SAPB"; // SD卡应用备份

        public static final String SDCARD_APP_RESTORE = "SAPR"; // SD卡应用恢复

        public static final String SDCARD_CALLLOG_BACKUP = "SCAB"; // SD卡通话记录备份

        public static final String SDCARD_CALLLOG_RESTORE = "SCAR"; // SD卡通话记录恢复

        public static final String SDCARD_CONTACT_BACKUP = "SCTB"; // SD卡联系人备份

        public static final String SDCARD_CONTACT_RESTORE = "SCTR"; // SD卡联系人恢复

        public static final String SDCARD_SMS_BACKUP = "SSMB"; // SD卡短信备份

        public static final String SDCARD_SMS_RESTORE = "SSMR"; // SD卡短信恢复

    }

    /**
     * Every CATEGORY value begins with "PCM". CATEGORY.CONTACT, SMS, CALLLOG, PHOTO, DOC, MMS, APP
     * and COMMON are String fields that share simple names with nested interfaces of Reapers, so
     * qualify them with CATEGORY to reach the field.
     */
    public interface CATEGORY {
        // PCMContact
        public static final String CONTACT = "PCMContact";

        // PCMCalllog
        public static final String CALLLOG = "PCMCalllog";

        // PCMSms
        public static final String SMS = "PCMSms";

        // PCMPhoto
        public static final String PHOTO = "PCMPhoto";

        // PCMDoc
        public static final String DOC = "PCMDoc";

        // PCMSDcard
        public static final String SDCARD = "PCMSDcard";

        // PCMSDcardSMS
        public static final String SDCARDSMS = "PCMSDcardSMS";

        // PCMSDcardCalllog
        public static final String SDCARDCALLLOG = "PCMSDcardCalllog";

        // PCMSDcardContact
        public static final String SDCARDCONTACT = "PCMSDcardContact";

        // PCMSDcardApp
        public static final String SDCARDAPP = "PCMSDcardApp";

        // PCMActivities
        public static final String ACTIVITIES = "PCMActivities";

        // PCMGen
        public static final String COMMON = "PCMGen";

        // PCMOnekey
        public static final String PCMONEKEY = "PCMOnekey";
        // PCMMms
        public static final String MMS = "PCMMms";
        // App
        public static final String APP = "PCMApp";
    }

    /**
     * Page names are camelCase strings, and selection pages end in "Select". For example,
     * ONEKEY_BACKUP_PAGE holds "onekeyBackupSelect", even though the constant name ends in PAGE.
     */
    public interface UIPage {
        // 备份恢复首页 BOX_MAIN_PAGE
        public static final String BOX_MAIN_PAGE = "boxMain";

        // 联系人
        public static final String CONTACT_MAIN_PAGE = "contactMain";
        public static final String CONTACT_SIM_PAGE = "contactSim";
        /**
         * Holds "contactChangeMain". Because it ends in "Main", a filter on a Main suffix groups
         * it with the main pages.
         */
        public static final String CONTACT_CHANGE_PAGE = "contactChangeMain";

        public static final String MATERIAL_MAIN_PAGE = "materialMain";

        // 短信
        public static final String SMS_MAIN_PAGE = "smsMain";
        public static final String SMS_BACKUP_SELECT_PAGE = "smsBackupSelect";
        public static final String SMS_RESTORE_SELECT_PAGE = "smsRestoreSelect";
        public static final String SMS_OPERATE_SELECT_PAGE = "smsOperateSelect";

        // 通话记录
        public static final String CALLLOG_MAIN_PAGE = "calllogMain";

        // 一键备份
        public static final String ONEKEY_MAIN_PAGE = "onekeyMain";
        public static final String ONEKEY_BACKUP_PAGE = "onekeyBackupSelect";
        public static final String ONEKEY_RESTORE_PAGE = "onekeyRestoreSelect";

        // 应用
        public static final String APP_MAIN_PAGE = "appMain";
        public static final String APP_BACKUP_SELECT_PAGE = "appBackupSelect";
        public static final String APP_RESTORE_SELECT_PAGE = "appRestoreSelect";
        public static final String APP_OPERATE_SELECT_PAGE = "appOperateSelect";
        public static final String APP_RECOMMEND_LIST_PAGE = "appRecommendList";
        public static final String APP_RECOMMEND_DETAIL_PAGE = "appRecommendDetail";

        // 照片
        public static final String PHOTO_MAIN_PAGE = "photoMain";
        public static final String PHOTO_BACKUP_PAGE = "photoBackupSelect";
        public static final String PHOTO_RESTORE_PAGE = "photoRestoreSelect";

        // 相册
        public static final String PHOTO_CLOUD_MAIN_PAGE = "photoCloudMain";
        public static final String PHOTO_CLOUD_ALBUM_PAGE = "photoCloudAlbum";
        public static final String PHOTO_CLOUD_SLIDE_PAGE = "photoCloudSlide";

        // SD卡
        public static final String SDCARD_MAIN_PAGE = "sdcardMain";
        public static final String SDCARD_BACKUP_PAGE = "sdcardBackupSelect";
        public static final String SDCARD_RESTORE_PAGE = "sdcardRestoreSelect";

        // 文档
        public static final String DOC_MAIN_PAGE = "docMain";
        public static final String DOC_BACKUP_SELECT_PAGE = "docBackupSelect";
        public static final String DOC_RESTORE_SELECT_PAGE = "docRestoreSelect";

        // 日历
        public static final String CALENDAR_MAIN_PAGE = "calendarMain";

        // 自动备份
        public static final String AUTO_BACKUP_PAGE = "autobackup";

        // 设置
        public static final String SET_MAIN_PAGE = "setMain";
        // 设置(about)
        public static final String SET_ABOUT_PAGE = "setAbout";
        // 设置(合并)
        public static final String COMBINE_PAGE = "combine";
        // 设置（操作记录）
        public static final String SET_OPERATE_LOG_PAGE = "setOperateLog";
        // 设置（反馈）
        public static final String SET_FEEDBACK_PAGE = "setFeedback";
        // 设置（分享）
        public static final String SET_SHARE_PAGE = "setShare";
        // 设置合并选择页
        public static final String COMBINE_SELECT_PAGE = "combineSelect";

        // 信息
        public static final String MMS_MAIN_PAGE = "mmsMain";
        /**
         * The MMS select pages follow the same Select suffix as the SMS select pages, with an mms
         * prefix.
         */
        public static final String MMS_BACKUP_SELECT_PAGE = "mmsBackupSelect";
        public static final String MMS_RESTORE_SELECT_PAGE = "mmsRestoreSelect";

    }

    /**
     * COMMON gathers camelCase parameter-key strings plus one int. NETWORK_TYPE here is
     * "networkType" while PHOTO.NETWORKTYPE is "NetworkType"; String.equals is case-sensitive, so
     * they are different keys.
     */
    public interface COMMON {
        public static final String DEVICE_ID = "deviceId";

        public static final String DEVICE_MODEL = "deviceModel";

        public static final String INSTALL_TIME = "installTime";

        public static final String VERSION_CODE = "versionCode";

        public static final String VERSION_NAME = "versionName";

        public static final String NETWORK_TYPE = "networkType";

        public static final String OPERATION = "operation";

        public static final String REAL_FLOW = "realFlow";

        public static final String PACKAGE_NAME = "packageName";

        /**
         * USER_NAME holds "userName", the same key as PHOTO.USER_NAME.
         */
        public static final String USER_NAME = "userName";

        /**
         * NO_TIME_COST is the only int in COMMON. Apart from OPERATE_TYPE_FAILED, it is the only
         * negative number in the class.
         */
        public static final int NO_TIME_COST = -1;
    }

    /**
     * CONTACT, SMS, CALLLOG, PHOTO and APP each carry an int ID, numbered 1 to 5 in declaration
     * order. SWITCH, DOC, MMS and ONEKEY have no ID.
     */
    public interface CONTACT {
        public static final int ID = 1;

        public static final String CONTACT_NUMBER = "contactNum";

        /**
         * DESCRIPTION here holds "detail", whereas PHOTO.DESCRIPTION and APP.DESCRIPTION hold
         * "description". The three constants are not interchangeable.
         */
        public static final String DESCRIPTION = "detail";

        /**
         * Holds "photoNum", the same key string as PHOTO.PHOTO_NUMBER.
         */
        public static final String PHOTO_NUMBER = "photoNum";

        /**
         * Holds "checkItems", the same key string as ONEKEY.CHECK_ITEMS.
         */
        public static final String CHECK_ITEMS = "checkItems";
    }

    public interface SMS {
        public static final int ID = 2;
        public static final String SMS_NUM = "smsNum";
        /**
         * Holds "isAauto", which differs from MMS.IS_AUTO ("isAuto"). The two IS_AUTO keys are not
         * interchangeable.
         */
        public static final String IS_AUTO = "isAauto";
    }

    public interface CALLLOG {
        public static final int ID = 3;
        public static final String CALLLOG_NUM = "calllogNum";
    }

    public interface PHOTO {
        public static final int ID = 4;

        public static final String PHOTO_NUMBER = "photoNum";

        public static final String DESCRIPTION = "description";

        public static final String USER_NAME = "userName";

        public static final String FAIL_NUMBER = "failNum";

        /**
         * "timeCost" is a key string; the COMMON.NO_TIME_COST int is separate from it.
         */
        public static final String TIMECOST = "timeCost";

        public static final String NETWORKTYPE = "NetworkType";

        /**
         * The key string is "status", not a form of the constant name.
         */
        public static final String OPERATE_STATUS = "status";

        public static final String PHOTO_ID = "photoid";
        public static final String QUALITY = "quality";
        public static final String REASON = "reason";

    }

    public interface APP {
        public static final int ID = 5;

        public static final String APP_NUM = "appNum";

        public static final String DESCRIPTION = "description";
    }

    public interface SWITCH {
        /**
         * Both keys share the switcher prefix of the outer int SWITCHER_* constants, but they are
         * Strings.
         */
        public static final String SWITCHERTYPE = "switcherType";
        public static final String SWITCHERVALUE = "switcherValue";
    }

    public interface DOC {
        public static final String DOC_NUM = "docNum";
    }

    public interface MMS {
        public static final String MMS_NUM = "mmsNum";
        /**
         * Holds the correctly cased "isAuto", unlike SMS.IS_AUTO.
         */
        public static final String IS_AUTO = "isAuto";
    }

    public interface ONEKEY {
        /**
         * Same string as CONTACT.CHECK_ITEMS, so either constant produces the key "checkItems".
         */
        public static final String CHECK_ITEMS = "checkItems";
    }

    /**
     * 操作类型，自动、手动
     */
    public static final int OPERATION_TYPE_MANUAL = 0;
    /**
     * Manual 0 and auto 1 are the same numbers as SWITCHER_OFF and SWITCHER_ON, and as FLAG_FAIL
     * and FLAG_SUCCESS.
     */
    public static final int OPERATION_TYPE_AUTO = 1;

    /**
     * These String codes reuse "1" for lottery, backup, batch delete and add, "2" for edit and
     * recovery, and "3" for delete alone. A received "1" therefore maps back to four constants.
     * They are Strings, so OPERATE_TYPE_BACKUP.equals(Integer.valueOf(OPERATE_TYPE_FINISH)) is
     * false even though both read as 1.
     */
    public static final String OPERATE_TYPE_LOTTERY = "1";
    public static final String OPERATE_TYPE_BACKUP = "1";
    public static final String OPERATE_TYPE_BATCH_DELETE = "1";
    public static final String OPERATE_TYPE_ADD = "1";
    public static final String OPERATE_TYPE_EDIT = "2";
    public static final String OPERATE_TYPE_RECOVERY = "2";
    public static final String OPERATE_TYPE_DELETE = "3";

    /**
     * Numbered 1 to 3 with no 0, so an int field left at its default of 0 matches none of them.
     */
    public static final int SWITCHER_TYPE_UPLOAD_PHOTO = 1;
    public static final int SWITCHER_TYPE_BACKUP_SMS = 2;
    public static final int SWITCHER_TYPE_BACKUP_CALLLOG = 3;

}
