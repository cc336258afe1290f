/*
 * Names the kinds of data that PreloadTask caches, one string key per kind. Each value equals its
 * constant's name, so the keys stay unique and are readable in logs. Keys are grouped by photos,
 * call log, messages and apps, with local and cloud variants. The private constructor prevents
 * instantiation.
 */
package com.lenovo.leos.cloud.sync.common.compnent.preload;

public final class PreloadConstant {

    private PreloadConstant() {
    }

    public static final String PRELOAD_TYPE_LOCAL_PHOTO = "PRELOAD_TYPE_LOCAL_PHOTO";
    public static final String PRELOAD_TYPE_CLOUD_PHOTO = "PRELOAD_TYPE_CLOUD_PHOTO";
    /**
     * These two photo keys are not among those that clearCachedData resets.
     */
    public static final String PRELOAD_TYPE_RECYCLE_PHOTO = "PRELOAD_TYPE_RECYCLE_PHOTO";
    public static final String PRELOAD_TYPE_CLOUD_ALBUMPHOTO = "PRELOAD_TYPE_CLOUD_ALBUMPHOTO";


    /**
     * Not reset by clearCachedData, so a cached call log survives that call.
     */
    public static final String PRELOAD_TYPE_CLOUD_CALLLOG = "PRELOAD_TYPE_CLOUD_CALLLOG";

    public static final String PRELOAD_TYPE_LOCAL_SMS = "PRELOAD_TYPE_LOCAL_SMS";
    public static final String PRELOAD_TYPE_CLOUD_SMS = "PRELOAD_TYPE_CLOUD_SMS";
    public static final String PRELOAD_TYPE_CLOUD_SMS_CONTENT = "PRELOAD_TYPE_CLOUD_SMS_CONTENT";
    public static final String PRELOAD_TYPE_LOCAL_SMS_CONTENT = "PRELOAD_TYPE_LOCAL_SMS_CONTENT";

    public static final String PRELOAD_TYPE_CLOUD_APP = "PRELOAD_TYPE_CLOUD_APP";
    public static final String PRELOAD_TYPE_CLOUD_APP_DATA = "PRELOAD_TYPE_CLOUD_APP_DATA";
    public static final String PRELOAD_TYPE_LOCAL_APP = "PRELOAD_TYPE_LOCAL_APP";
    public static final String PRELOAD_TYPE_LOCAL_APP_DATA = "PRELOAD_TYPE_LOCAL_APP_DATA";

    public static final String PRELOAD_TYPE_CLOUD_APP_V5 = "PRELOAD_TYPE_CLOUD_APP_V5";
    /**
     * Unlike PRELOAD_TYPE_CLOUD_APP_V5, this key is not reset by clearCachedData.
     */
    public static final String PRELOAD_TYPE_RECENT_APP_V5 = "PRELOAD_TYPE_RECENT_APP_V5";

    /**
     * Neither install key is reset by clearCachedData.
     */
    public static final String PRELOAD_TYPE_APP_INSTALL = "PRELOAD_TYPE_APP_INSTALL";
    public static final String PRELOAD_TYPE_APP_DATA_INSTALL = "PRELOAD_TYPE_APP_DATA_INSTALL";

    public static final String PRELOAD_TYPE_BACKUP_TIP = "PRELOAD_TYPE_BACKUP_TIP";

    public static final String PRELOAD_TYPE_RECOMMEND_APP = "PRELOAD_TYPE_RECOMMEND_APP";
}
