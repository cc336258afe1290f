/*
 * Gathers the client's compile-time constants: relative endpoint paths for SMS, contacts,
 * calendar, call logs, photos, apps, documents and directories, the SID and RID strings for each
 * service, preference and report keys, and fragments for headers and query strings. Every value is
 * a literal or a concatenation of literals, which Java folds into one constant at compile time.
 * Most paths have no leading or trailing slash, so they are appended with + to a base that ends in
 * a slash. A few start with a slash and name their own top-level API segment, and some end in a
 * key and '=' so a value follows directly.
 */
package com.lenovo.leos.cloud.lcp.common;

/**
 * Declared final and given only a private constructor, so it serves purely as a namespace for
 * static constants and can be neither subclassed nor instantiated from outside.
 */
public final class LcpConstants {

    /**
     * Private and empty so no instance can be created; every member is accessed statically through
     * the class name.
     */
    private LcpConstants() {
    }

    /**
     * 相对路径的地址开头和结尾部分没有/，像这样的
     * v3/removesms
     * 这样直接通过+就可以直接构造完整的路径了
     */
    /***********
     * 短信开始 *
     **********/
    // 短信 上传 备份 pcs/v4/backup
    public static final String SMS_BACKUP_URL = "pcs/v4/backup";
    // 短信 版本 获取 pcs/v3/version
    public static final String SMS_GET_VERSION_URL = "pcs/v3/version";
    // 短信 总数量 获取 pcs/v3/total
    public static final String SMS_ALL_URL = "pcs/v3/total";
    // 短信 下载 pcs/v3/revert
    public static final String SMS_RESTORE_URL = "pcs/v3/revert";

    // 短信 分页 下载 pcs/v3/paging/revert
    public static final String SMS_RESTORE_PAGE_URL = "pcs/v3/paging/revert";

    // 短信 校验码 获取 pcs/v3/checksum
    public static final String SMS_CHECKSUM_URL = "pcs/v3/checksum";
    // 短信 删除 pcs/v3/removesms
    public static final String SMS_REMOVESMS_URL = "pcs/v3/removesms";

    // 短信 联系人 获取 pcs/v3/phonelist
    public static final String SMS_RESTORE_PHONE_LIST = "pcs/v3/phonelist";

    // 短信 最近短信列表 获取 pcs/v3/nearsmslist
    public static final String SMS_RESTORE_NEARSMSLIST = "pcs/v3/nearsmslist";
    
    // 短信删除记录查询
    public static final String SMS_CHECKDELETE_URL = "pcs/v3/checkdelete?" + "update_time=";

    /* 短信 RID 和 SID */
    public static final String SMS_RID = "sms.cloud.lps.lenovo.com";
    /**
     * SMS_SID and SMS_RID hold the same strings as CALLLOG_SID and CALLLOG_RID, but they are
     * separate constants, so changing one pair does not change the other; edit both if they must
     * stay equal.
     */
    public static final String SMS_SID = "rpms001";

    /***********
     * 短信结束 *
     **********/
    /*************
     * 通讯录开始 *
     ************/
    // 通讯录查询变化 v4/querychange.action
    public static final String CONTACT_QUERY_CHANGE_URL_V4 = "v4/querychange.action";

    // 通讯录 总数量 获取 v4/count.action
    public static final String APP_CONTACT_ALL_URL = "v4/count.action";

    // 通讯录分组 上传 备份 v4/categorybackup.action
    public static final String CONTACT_GROUP_BACKUP_URL_V4 = "v4/categorybackup.action";

    // 通讯录分组_New 上传 备份
    public static final String CONTACT_GROUP_BACKUP_URL = "v5/categorybackup.action";

    // 通讯录分组 下载 v4/revert.action
    public static final String CONTACT_GROUP_RESTORE_URL_V4 = "v4/revert.action";

    // 通讯录分组_New 下载
    public static final String CONTACT_GROUP_RESTORE_URL = "v5/categoryrevert.action";

    // 通讯录 校验码 获取 v4/checksum.action
    public static final String CONTACT_CHECKSUM_URL_V4 = "v4/checksum.action";

    // 通讯录服务器版本 获取
    public static final String CONTACT_GET_VERSION_URL = "v4/version.action";

    // 通讯录 上传 备份 v4/contactbackup.action
    public static final String CONTACT_BACKUP_URL_V4 = "v4/contactbackup.action";

    // 通讯录 上传 备份 v6/contactbackup.action
    public static final String CONTACT_BACKUP_URL = "v6/contactbackup.action";
    
    //上传到云端覆盖接口
    public static final String CONTACT_COVER_CLOUD_URL = "v6/contactReplaceBackup";

    // 通讯录 下载 v4/revert.action
    public static final String CONTACT_RESTORE_URL_V4 = "v4/revert.action";

    // 通讯录 下载_New v5/contactrevert.action
    public static final String CONTACT_RESTORE_URL = "v5/contactrevert.action";

    // -1 上传联系人头像 v4/stream/photobackup.action
    public static final String CONTACT_PHOTO_STREAM_BACKUP_URL_V4 = "v4/stream/photobackup.action";

    // -2 上传联系人头像 v5/stream/photobackup.action
    public static final String CONTACT_PHOTO_STREAM_BACKUP_URL_V5 = "v5/stream/photobackup.action";

    // -3 下载联系人头像 v4/stream/photorevert.action
    public static final String CONTACT_PHOTO_STREAM_RESTORE_URL_V4 = "v4/stream/photorevert.action";

    // -4 下载联系人头像 v5/stream/photorevert.action
    public static final String CONTACT_PHOTO_STREAM_RESTORE_URL_V5 = "v5/stream/photorevert.action";

    // -5 获取联系人头像信息 v4/photorevert.action
    public static final String CONTACT_PHOTO_RESTORE_URL_V4 = "v4/photorevert.action";

    // -6 上传联系人头像信息 v4/photobackup.action
    public static final String CONTACT_PHOTO_BACKUP_URL_V4 = "v4/photobackup.action";

    // -7 获取联系人头像信息 v5/photorevert.action
    public static final String CONTACT_PHOTO_GET_INFO_URL = "v5/photorevert.action";

    // -8 上传联系人头像信息到云端保存
    public static final String CONTACT_PHOTO_INFO_BACKUP_URL = "v5/photobackup.action";

    // -9 获取联系人头像的校验码
    public static final String CONTACT_PHOTO_CHECKSUM_URL = "v5/photo/checksum.action";

    // -10 联系人头像快速备份
    public static final String CONTACT_PHOTO_FAST_BACKUP_URL = "v5/fast/photoback.action";

    /**
     * 批量获取联系人头像信息
     */
    public static final String CONTACT_PHOTO_BATCH_GET_INFO_URL = "v5/batch/photorevert.action";

    /****新版通讯录****/
    /**
     * 通讯录备份时候获取服务器端通讯录checksum信息 v5/checksum.action
     */
    public static final String CONTACT_NEW_CHECKSUM_URL = "v5/checksum.action";
    /*------替换用的默认url--------*/
    public static final String REPLACEMENT_BACKUP_URL = "";
    public static final String REPLACEMENT_RESTORE_URL = "";

    // 通讯录 SID
    public static final String CONTACT_SID = "rpim001";
    // 通讯录 RID
    public static final String CONTACT_RID = "contact.cloud.lps.lenovo.com";
    // 上次同步账号
    public static final String CONTACT_LAST_SYNC_USER = "CONTACT_LAST_SYNC_USER";
    // 服务器端通讯录版本存入SharedPreferences中的key
    public static final String CONTACT_LAST_SYNC_SERVER_VERSION = "CONTACT_LAST_SYNC_SERVER_VERSION2";
    /**
     * 极速同步下是否提示用户选择
     */
    public static final String CONTACT_SYNC_NOTIFY_USER_CHOOSE = "CONTACT_SYNC_NOTIFY_USER_CHOOSE";

    /**
     * 通讯录快速同步，本地更新状态是否允许也主动备份
     */
    public static final String CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED = "CONTACT_SYNC_FAST_CHECK_LOCAL_ALLOWED";
    /**
     * Key stored alongside the two int task types declared right after it.
     */
    public static final String CONTACT_SYNC_TASK_TYPE = "CONTACT_SYNC_TASK_TYPE";
    /**
     * The foreground and background task types are the plain ints 1 and 2; a stored value outside
     * these matches neither.
     */
    public static final int CONTACT_SYNC_TASK_TYPE_FORGROUND = 1;// 前台极速同步
    public static final int CONTACT_SYNC_TASK_TYPE_BACKGROUND = 2;// 后台极速同步
    // 自动合并时间差
    public static final String CONTACT_AUTO_MERGE_TIME_KEY = "CONTACT_AUTO_MERGE_TIME_KEY";
    /**
     * Must remain a different string from CONTACT_AUTO_MERGE_TIME_KEY, or the last-merge time and
     * the merge interval would overwrite each other under one key.
     */
    public static final String CONTACT_AUTO_MERGE_LAST_TIME_KEY = "CONTACT_AUTO_MERGE_LAST_TIME_KEY";
    /**
     * Worked value: 1 minute × 60 seconds × 1000 ms gives 60,000 ms. The final 1000L factor makes
     * the last multiplication long, so the result is a long even if the minute count is raised.
     */
    public static final long CONTACT_AUTO_MERGE_DEFAULT_TIME = 1 * 60 * 1000L;// 1分钟

    // sim卡账户类型标识
    public static final String CONTACT_ACCOUNT_TYPE_SIM = "sim";

    // 默认同步的第三方账号
    public static final String CONTACT_SYNC_DEFAULT_THIRD_ACCOUNTS =
            "com.android.exchange,com.tencent.mm.account,com.tencent.mobileqq.account,com.lenovo";

    // 默认不需要备份的账号
    public static final String CONTACT_SYNC_DEFAULT_EXCLUDABLE_ACCOUNTS =
            "sim,com.whatsapp,com.whatsapp.w4b,com.android.exchange,com.tencent.mm.account,com.tencent.mobileqq.account,com.lenovo";

    // 不备份的账号 key
    public static final String CONTACT_SYNC_EXCLUDABLE_ACCOUNTS = "CONTACT_SYNC_EXCLUDABLE_ACCOUNTS2";

    // 联系人有头像标识
    public static final int CONTACT_HAS_PHOTO_TRUE = 1;
    // 联系人收藏标识
    public static final int CONTACT_STARRED_TRUE = 1;

    /*************
     * 通讯录结束 *
     ************/
    /*************
     * 日历开始 *
     ************/
    // 日历备份 上传
    public static final String CALENDAR_EVENTBACKUP_URL = "v3/eventbackup.action";
    
    // 日历服务器备份校验码
    public static final String CALENDAR_CHECKSUM_URL = "v3/checksum.action";

    // 日历 版本 获取 v1/version.action
    public static final String CALENDAR_VERSION_URL = "v1/version.action";

    // 日历 下载 v1/eventrevert.action
    public static final String CALENDAR_EVENTREVERT_URL = "v1/eventrevert.action";

    // 日历 分页 上传 v1/partbackup.action
    public static final String CALENDAR_PARTBACKUP_URL = "v1/partbackup.action";

    // 日历 分页 下载 v1/partrevert.action
    public static final String CALENDAR_PARTREVERT_URL = "v1/partrevert.action";

    // 日历 上传 v1/calendarbackup.action
    public static final String CALENDAR_CALENDARBACKUP_URL = "v1/calendarbackup.action";

    // 日历 下载 v1/calendarrevert.action
    public static final String CALENDAR_CALENDARREVERT_URL = "v1/calendarrevert.action";

    // 日历 数量信息 v2/countinfo
    public static final String CALENDAR_COUNTINFO_URL = "v2/countinfo";

    // 日历 生日照片备份
    public static final String CALENDAR_SUPPORT_BACKBIRTHPHOTO = "v3/backbirthphoto";

    // 日历 查询生日照片
    public static final String CALENDAR_SUPPORT_PHOTO = "v2/querybirthphoto";

    // 日历 支持校验码
    public static final String CALENDAR_SUPPORT_CHECKSUM = "v3/synchecksum";

    // 日历 支持查询修改时间
    public static final String CALENDAR_SUPPORT_TIME = "v2/querymodifytime";

    // 日历 支持同步
    public static final String CALENDAR_SUPPORT_SYNC = "v3/syncmodify";

    // 日历 RID
    public static final String CALENDAR_RID = "contact.cloud.lps.lenovo.com";

    // 日历 SID
    public static final String CALENDAR_SID = "rpcd002";

    // 上次日历同步的时间
    public static final String LAST_CALENDAR_SYNC_TIME = "LAST_CALENDAR_SYNC_TIME";

    /*************
     * 日历结束 *
     ************/
    /*************
     * 通话记录开始 *
     ************/

    // 通话记录 备份
    public static final String CALLLOG_BACKUP_URL = "callhistory/api/v2/backup";

    // 通话记录 恢复
    public static final String CALLLOG_RESTORE_URL = "callhistory/api/v2/revert";

    // 通话记录 总数量 获取 callhistory/api/total
    public static final String CALLLOG_ALL_URL = "callhistory/api/total";

    // 通话记录 删除
    public static final String CALLLOG_REMOVESMS_URL = "callhistory/api/v2/removech";

    // 通话记录 校验码
    public static final String CALLLOG_CHECKSUM_URL = "callhistory/api/v2/checksum";

    // 手机号码列表 获取
    public static final String CALLLOG_RESTORE_PHONE_LIST = "callhistory/api/v2/phonelist";

    /* 通话记录 RID 和 SID */
    public static final String CALLLOG_RID = "sms.cloud.lps.lenovo.com";
    /**
     * Same values as the SMS RID and SID; the call-log endpoints above differ from the SMS ones
     * only by their callhistory/api/ path prefix.
     */
    public static final String CALLLOG_SID = "rpms001";

    /**
     * 上次自动备份时间
     */
    public static final String CALLLOG_AUTO_BACKUP_LAST_TIME = "CALLLOG_AUTO_BACKUP_LAST_TIME";

    /*************
     * 通话记录结束 *
     ************/

    /**
     * 文档
     */
    public static final String DOC_SID = "rpdo001";
    /**
     * Documents reuse the same RID string as the calendar, MMS, app and activities constants.
     */
    public static final String DOC_RID = "contact.cloud.lps.lenovo.com";
    /**
     * Holds exactly the same text as POLIT_CALLBACK_KEY, but as a separate constant, so the two
     * can drift apart if only one is edited.
     */
    public static final String DOC_CALLBACK_KEY = "callback_";
    // 版本升级 SID
    public static final String UPGRADE_SID = "lesyncupd001";

    /**
     * 安全锁
     */
    public static final String SAFE_LOCK_URL = "v1/pwdconfig";

    /**
     * 应用配置
     */
    public static final String PILOT_BUCKET_APP_CONFIG = "appconfig";
    public static final String APP_CONFIG_SID = "rpco001";
    /**
     * The app-config routes are relative v1 paths appended to a base URL; of this group, only the
     * default-config list carries an .action suffix.
     */
    public static final String APP_CONFIG_GET_DATA = "v1/getdata";
    public static final String APP_CONFIG_BACKUP_URL = "v1/backup";
    public static final String APP_CONFIG_QUERYBYNAME = "v1/queryByName";
    public static final String APP_CONFIG_QUERY_LIST = "v1/querylist";
    public static final String APP_CONFIG_UPDATEBYID_URL = "v1/updateById";
    public static final String APP_CONFIG_QUERY_DEF_CONFIG_LIST = "v1/defconfig/get.action";

    /**
     * Uses v2 while the app-config routes just above it use v1, so the version segment is part of
     * each constant and not added by callers.
     */
    public static final String APP_RECOMMEND_TERMINAL_CONFIG = "v2/terminalconfig";
    public static final String APP_RID = "contact.cloud.lps.lenovo.com";
    public static final String APP_SID = "rpca001";
    /* 活动 rid 和 sid */
    public static final String ACTIVITIES_RID = "contact.cloud.lps.lenovo.com";
    /**
     * Activities have their own SID but share the RID string used by the app constants just above.
     */
    public static final String ACTIVITIES_SID = "rpat001";
    /* 应用 cdn */
    public static final String APP_CDN_SID = "racdn001";

    // 应用数据链接删除
    public static final String APP_DATA_V3_DELETE_URL = "v3/removedatalink";

    /**
     * Both bookmark routes sit under v1/bookmark/ with no leading slash, in the same relative form
     * as the other v1 paths.
     */
    public static final String BOOKMARK_CHECKSUM_URL = "v1/bookmark/checksum";
    public static final String BOOKMARK_SYNC_URL = "v1/bookmark/sync";
    /*************
     * 应用开始 *
     ************/
    // 应用数据目录
    public static final String APP_V3_APPDATADIR_URL = "v3/appdatadir";
    // 应用链接
    public static final String APP_V3_APPLINK_URL = "v3/applink";
    // 应用删除
    public static final String APP_V3_DELETE_URL = "v3/removelink";
    // 应用备份检查
    public static final String APP_V3_BACKUPCHECK_URL = "v3/backupcheck";
    // 应用恢复检查
    public static final String APP_V3_RESTORECHECK_URL = "v3/appquery";
    // 查询用户所有应用数量
    public static final String APP_V3_COUNT_APP_URL = "v3/appcount";
    // 应用恢复
    public static final String APP_V4_APPREVERT_URL = "v4/apprevert";
    // 应用恢复
    public static final String APP_V5_APPREVERT_URL = "v5/apprevert";
    // 用户已安装应用上报
    public static final String APP_V5_APP_REPORT = "v5/installedAppReport";
    // 常用应用获取
    public static final String APP_V5_RECENT = "v5/oftenUseAppList";
    // 常用应用分组
    public static final String APP_V5_RECENT_GROUP = "v5/oftenUseAppGroup";
    // 账号校对
    public static final String APP_V1_ACCOUNT_CHECK_URL = "/pimapi/v6/accountcheck";
    // 应用推荐列表获取
    public static final String APP_V5_RECOMMEND_APP_URL = "/appapi/v4/recommendapplist";
    /*************
     * 应用结束 *
     ************/

    /*************
     * Lcp Desktop *
     ************/
    public static final String DESKTOP_APP_CONFIG_KEY = "desktopAppConfig";
    /**
     * The phone and pad category names are separate literals; code that picks one has to match
     * these exact strings.
     */
    public static final String DESKTOP_APP_CATEGORY_PHONE = "categoryPhone";
    public static final String DESKTOP_APP_CATEGORY_PAD = "categoryPad";

    public static final String SETTING_APP_CONFIG_KEY = "settingAppConfig";

    // 查询可用空间
    public static final String QUERY_AVAILABLE_SPACE_URL = "/userspaceapi/storage/getavailablespace";

    /**********
     * 检查升级
     **********/

    // 版本升级检查URL
    public static final String UPGRADE_CHECK_URL = "v1/upgradecheck";

    // VIP 套餐卡查询
        public static final String VIP_EXPIRED_URL = "/omsapi/v2/card/packages";
    // 查询用户 VIP 状态
    public static final String QUERY_USER_VIP_STATUS_URL = "/userspaceapi/storage/getuservipstatus";

    // 授权头前缀
    public static final String LSF_AUTHORIZATION_HEADER_VALUE_PREFIX = "LenovoAuth LPSUST=\"";

    // 多终端传输 PROTOCOL
    public static final String PROTOCOL_HTTP = "http:";

    // 多终端传输 PROTOCOL
    public static final String PROTOCOL_HTTPS = "https:";

    // 多终端传输 gzipEqualTrue
    public static final String GZIP_EQUAL_TRUE = "ys=true";

    // 多终端传输 urlGzipTrue
    public static final String URL_GZIP_TRUE = "?" + GZIP_EQUAL_TRUE;

    // 多终端传输 POLIT_CALLBACK_KEY
    public static final String POLIT_CALLBACK_KEY = "callback_";

    // 多终端传输 TRANSFER_GETCONFIG_URL_RVT_PARAM
    public static final String TRANSFER_GETCONFIG_URL_RVT_PARAM = "role=reverter&cver=";

    // 多终端传输 带着事件id查询 key
    public static final String TRANSFER_QUERYSTATUS_KEY_TRANSFERID = "transferid=";

    // 请求查询状态拼接的设备id
    public static final String TRANSFER_QUERYSTATUS_KEY_DEVICEID = "&deviceid=";

    // 多终端传输 TRANSFER_QUERYSTATUS_KEY_CVER
    public static final String TRANSFER_QUERYSTATUS_KEY_CVER = "&cver=";

    // 多终端传输 TRANSFER_QUERYSTATUS_KEY_EVENT
    public static final String TRANSFER_QUERYSTATUS_KEY_EVENT = "&event=";

    // 多终端传输 URL_MC_TRUE
    public static final String URL_MC_TRUE = "?mc=true";

    // 网盘 SID
    public static final String NET_DISK_SID = "rpng001";


    /**
     * 照片相关
     */
    // 照片 SID
    public static final String PHOTO_SID = "rpcp001";

    // 照片 RID
    public static final String PHOTO_RID = "photo.cloud.lps.lenovo.com";
    // 照片 照片查询(获取云端所有照片) photoquery
    public static final String PHOTO_QUERY_PHOTO_URL = "v4/photoquery";
    // 照片 相册查询(获取云端所有相册)
    public static final String PHOTO_ALBUM_QUERY_URL = "v3/albumquery";
    // 照片 通过ID 获取相册
    public static final String PHOTO_ALBUM_QUERY_BY_ID = "v4/albumQueryById";
    // 照片 相册 批量新增
    public static final String PHOTO_ADD_ALBUM_URL = "v3/albumadd";
    // 照片 移动 批量移动
    public static final String PHOTO_MOVE_URL = "v3/photomove";
    // 照片 旋转
    public static final String PHOTO_ROTATE_URL = "v3/rotate";
    // 照片 相册 批量修改
    public static final String PHOTO_UPDATE_ALBUM_URL = "v3/albumupdate";
    // 照片 相册 批量删除
    public static final String PHOTO_DELETE_ALBUM_URL = "v3/albumdel";
    // 照片 相册分享 v4/share/albumexternal
    public static final String PHOTO_GET_ALBUM_SHARE_URL = "v4/share/albumexternal";
    // 照片 查询照片和相册数量 v2/countall
    public static final String PHOTO_QUERY_COUNT_URL = "v2/countall";
    // 照片 配置
    public static final String PHOTO_CONFIG_URL = "v2/netdisk/config";
    // 查询用户空间信息
    public static final String PHOTO_QUERY_SPACE_URL = "/userspaceapi/storage/userinfo";

    // 照片 删除 photodel
    public static final String PHOTO_DELETE_URL = "v4/photodel";
    // 照片 查询 用户套餐信息
    public static final String PHOTO_QUERY_USER_PACKAGE_URL = "/userspaceapi/storage/userpackageinfo";

    //	照片 查询 当前用户分配空间和使用情况
    public static final String PHOTO_QUERY_SPACE_info_URL = "/userspaceapi/storage/info";

    // 原图链接转换
    public static final String PHOTO_QUERY_ORIGINTO_LINK = "v4/origintolink";
    // 缩略图链接转化
    public static final String PHOTO_QUERY_THUMB_LINK_SPAWN = "v4/thumblinkspawn";
    // 查询备份相册的校验码以及数量
    public static final String PHOTO_BACKUP_CHECK_URL = "v4/backupcheck";
    // 备份照片前对比是否已备份
    public static final String PHOTO_BAKCUPED_COMPARE_URL = "v4/backupedcompare";

    /**
     * Relative like its neighbours, unlike PHOTO_SHARE_SHAREEXTERNAL below, which starts with a
     * slash and so cannot be joined the same way without doubling the separator.
     */
    public static final String PHOTO_QUERY_BY_ID = "v4/photoQueryById";
    // 照片分享
    public static final String PHOTO_SHARE_SHAREEXTERNAL = "/v4/share/shareexternal";
    // 按 adler 校验码查询
    public static final String PHOTO_QUERY_BY_ADLER_URL = "v4/queryByAdler";
    /**
     * 用户空间
     */
    public static final String USER_SPACE = "user_space";
    /**
     * 彩信相关
     */
    // 彩信 SID
    public static final String MMS_SID = "rmms001";
    // 彩信 RID
    public static final String MMS_RID = "contact.cloud.lps.lenovo.com";
    // 彩信 请求URL地址
    public static final String MMS_PRODUCT_URL = "https://pimapi.example/mmsapi/";
    /**
     * The test base uses plain http while the production base above uses https, and both end in a
     * slash.
     */
    public static final String MMS_TEST_URL = "http://pimapi.test.example/mmsapi/";
    /**
     * Both MMS bases end with a slash, so these bare names are appended directly, giving
     * .../mmsapi/count and .../mmsapi/phonelist.
     */
    public static final String MMS_URL_COUNT = "count";
    public static final String MMS_PHONE_LIST = "phonelist";
    /**
     * Wrapped in slashes on both sides, so it can sit between a parent path and a file name with
     * no extra separators. The leading dot marks the folder as hidden on Unix-like file systems.
     */
    public static final String DOC_ARG_SYSTEM_LENOVO_DEFAULT_DIR = "/.system_lenovo_default/";

    // 账号验证
    public static final String VERIFY_V1_ACCOUNT_NEED_VERIFY = "/verificationapi/v1/longTermUnused/needVerifyCheck";
    /**
     * The three verification routes share the /verificationapi/v1/longTermUnused/ prefix and start
     * with a slash, unlike the relative service paths.
     */
    public static final String VERIFY_V1_ACCOUNT_AUTO_VERIFY = "/verificationapi/v1/longTermUnused/autoVerify";
    public static final String VERIFY_V1_ACCOUNT_MANUAL_VERIFY = "/verificationapi/v1/longTermUnused/getManualVerifyInfo";
    /**
     * Already carries a query string, so any further parameter must be joined with & and not with
     * a second ?.
     */
    public static final String CREATE_ORDER_URL = "/userspaceapi/order/create?type=1";
    /**
     * Ends with the pn= parameter, so its value is appended straight after this constant with
     * nothing in between.
     */
    public static final String LESTORE_AMS_APPINFO_URL = "/ams/api/appinfo4thirdparty?pn=";


    /**
     * 商店下载类型：立即下载
     */
    public static final int LESTORE_DOWNLOAD_TYPE_NOW = 1;

    /**
     * 商店下载类型：WLAN 下载
     */
    public static final int LESTORE_DOWNLOAD_TYPE_WIFI = 0;

    /**
     * Relative v1 path in the same form as the other v1 routes, with no leading slash or suffix.
     */
    public static final String MSISDN_URL = "v1/msisdn";

    // 短信同步网络策略
    public static final String SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG =
            "SMS_AUTO_SYNC_NETWORK_STRATEGY_CONFIG";
    // 短信同步间隔
    public static final String SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG =
            "SMS_AUTO_SYNC_INTERNAL_SERVER_CONFIG";
    // 短信自动同步开关的服务器配置
    public static final String SMS_IS_AUTO_SYNC_SERVER_CONFIG = "SMS_IS_AUTO_SYNC_SERVER_CONFIG";
    /**
     * Each SMS key string equals its field name, so renaming a field while keeping its string
     * preserves the values already saved under it.
     */
    public static final String SMS_IS_AUTO_SYNC = "SMS_IS_AUTO_SYNC";
    public static final String SMS_BACKUP_LAST_TIME = "SMS_BACKUP_LAST_TIME";
    public static final String SMS_AUTO_BACKUP_LAST_TIME = "SMS_AUTO_BACKUP_LAST_TIME";
    public static final String SMS_VERSION_UPDATED = "SMS_VERSION_UPDATED";
    public static final String SMS_BACKUP_SERVER_TIME = "SMS_BACKUP_SERVER_TIME";

    // 调试日志标签
    public static final String DEBUG_TAG = "DEBUG_TAG";

    public static final String FILE_RID = "file.cloud.lps.lenovo.com";
    public static final String FILE_SID = "rpcf001";

    /**
     * Holds only the header name; the value is built separately from the parts declared elsewhere
     * in this class.
     */
    public static final String LENOVO_AUTHORIZATION_HEADER_NAME = "X-Lenovows-Authorization";

    /**
     * The standard HTTP Authorization header. LSF_AUTHORIZATION_HEADER_VALUE_PREFIX ends with an
     * opening double quote, so the ticket appended to it needs a closing quote.
     */
    public static final String LSF_AUTHORIZATION_HEADER_NAME = "Authorization";
    // 请求头 Host
    public static final String HTTP_HEADER_HOST = "Host";
    // 字符编码
    public static final String DEFAULT_ENCODEING = "UTF-8";

    /**
     * Worked join: this base ends in a slash and SMS_BACKUP_URL has none at its start, so base +
     * SMS_BACKUP_URL yields .../smsapi/pcs/v4/backup.
     */
    public static final String SMS_PRODUCT_URL = "https://pimapi.example/smsapi/";
    /**
     * Like the MMS pair, the test base is plain http while the production base is https.
     */
    public static final String SMS_TEST_URL = "http://smstest.example/smsapi/";

    /**
     * The values 1 and 2 are the same numbers as the contact sync task types, so an int alone does
     * not show which set it came from.
     */
    public static final int VIRTUAL_TASK_TYPE_CONTACT = 1;
    public static final int VIRTUAL_TASK_TYPE_PHOTO = 2;

    /**
     * 上报相关参数
     */
    public static final String TASK_COST_TIME = "costTime";
    /**
     * Unlike the preference keys, the report keys are camelCase strings that differ from their
     * field names.
     */
    public static final String LAST_OPERATION_TIME = "lastOperationTime";

    // 网盘 SID
    public static final String NETDISK_SID1 = "rdisk001";
    /**
     * NETDISK_SID1 to NETDISK_SID3 are separate from NET_DISK_SID declared earlier; the names
     * differ only by an underscore, so check which one a request needs.
     */
    public static final String NETDISK_SID2 = "rdisk002";
    public static final String NETDISK_SID3 = "rdisk003";

    /**
     * Has slashes at both ends, so it joins a storage root and a file name without any extra
     * separators.
     */
    public static final String PRIVATE_DATA_EXTERNAL_PATH = "/data/com.lenovo.leos.cloud.sync/";

    /**
     * Also wrapped in slashes, so a file name is appended directly after it.
     */
    public static final String FILE_DOC_DOWNLOAD_PATH = "/Document/";

    /**
     * Includes the dot, so it is appended to a full name as it is: photo.jpg + FILE_TMP_SUFFIX
     * gives photo.jpg.tmp.
     */
    public static final String FILE_TMP_SUFFIX = ".tmp";


    /**
     * Starts with a slash and already carries its query string, so it is not joined like the
     * relative paths.
     */
    public static final String V54_GET_TRYOUT_LOGIN_BANNER_INFO = "/omsapi/v1/uniconfig/client-h5?path=card";

    /** *******************目录相关*************************************/
    public static final String DIRECTORY_CREATE_URL = "directory/create" + ".action";
    /**
     * The literal split around + is a constant expression folded at compile time, so each of these
     * is one string, for example directory/delete.action.
     */
    public static final String DIRECTORY_DELETE_URL = "directory/delete" + ".action";
    public static final String DIRECTORY_MOVE_URL = "directory/move" + ".action";
    public static final String DIRECTORY_RENAME_URL = "directory/rename" + ".action";
    public static final String DIRECTORY_LIST_AND_COUNT_URL = "directory/list" + ".action";
    /**
     * The path/ routes have no .action suffix, unlike the directory/ and file/ routes around them.
     */
    public static final String DIRECTORY_PATH_CREATE_URL = "path/create";
    public static final String DIRECTORY_PATH_LIST_URL = "path/list";

    /**
     * The file/ routes keep the directory group's form: relative, no leading slash, .action
     * suffix.
     */
    public static final String DIRECTORY_FILE_GET_SPACE_URL = "file/getspace" + ".action";
    public static final String DIRECTORY_FILE_LIST_RANDOM_URL = "file/listrandom" + ".action";
    public static final String DIRECTORY_FILE_SHARE_URL = "file/share" + ".action";
    public static final String DIRECTORY_FILE_DELETE_URL = "file/delete" + ".action";
    public static final String DIRECTORY_FILE_MOVE_URL = "file/move" + ".action";
    /**
     * Written as one literal instead of a + split, but the result has the same form as the file
     * routes above.
     */
    public static final String DIRECTORY_FILE_RENAME_URL = "file/rename.action";
    public static final String DIRECTORY_GET_INFO_BY_ID_URL = "file/getinfo.action";
    public static final String DIRECTORY_FILE_NAME_BY_ID_URL = "file/getFileNameById.action";
    /**
     * The user config route follows the same relative .action form as the directory and file
     * routes.
     */
    public static final String DIRECTORY_USER_CONFIG_URL = "user/config.action";
    /**
     * Its string does not match its field name, so look for the value itself when tracing where it
     * is stored.
     */
    public static final String AUTO_CLEARUP_MERGE_NAMEEQUAL_IGNORE_EMAIL = "auto_merge_nameEqual_noPhone_hasEmail";

    /********************文档相关************************************/
    public static final String DOC_URL_QUERYALL = "v1/query";
    /**
     * Plain relative routes with no suffix, appended to a base URL in the same way as the other v1
     * paths.
     */
    public static final String DOC_URL_DELETE = "v1/delete";

}
