package com.lenovo.leos.cloud.lcp.common.util;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LcpConstants;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;

/**
 * The server addresses of each module, looked up by the module's service id (SID) through the
 * sign-in service's address directory (LDS). When the directory gives nothing the module's
 * standard address is used.
 */
public final class LDSUtil {
    private static final String TAG = "LDSUtil";

    static final String DEFAULT_CONTACT_SERVER = "https://api.sync.example/pimapi/";
    static final String DEFAULT_SMS_SERVER = LcpConstants.SMS_PRODUCT_URL;
    static final String DEFAULT_MMS_SERVER = LcpConstants.MMS_PRODUCT_URL;
    static final String DEFAULT_CALENDAR_SERVER = "https://api.sync.example/calendarapi/";
    static final String DEFAULT_APP_SERVER = "https://api.sync.example/appapi/";
    static final String DEFAULT_APP_CONFIG_SERVER = "https://api.sync.example/appconfigapi/";
    static final String DEFAULT_PHOTO_SERVER = "https://api.sync.example/photoapi/";
    static final String DEFAULT_ACTIVITIES_SERVER = "https://api.sync.example/active/";
    static final String DEFAULT_NETDISK_SERVER1 = "https://storage.example";
    static final String DEFAULT_NETDISK_SERVER2 = "https://auth.example";
    static final String DEFAULT_NETDISK_SERVER3 = "https://storage.example";

    private LDSUtil() {
    }

    /**
     * The addresses the directory gives for the SID, or the default alone when it gives none.
     */
    static String[] lookup(String sid, String defaultServer) {
        String[] servers = null;
        try {
            LenovoPsService service = LcpConfigHub.init().getLenovoPsService();
            if (service != null) {
                servers = service.getServerAddresses(sid);
            }
        } catch (RuntimeException e) {
            LogUtil.w(TAG, "address lookup of " + sid + " failed", e);
        }
        if (servers == null || servers.length == 0) {
            return new String[]{defaultServer};
        }
        return servers;
    }

    public static String[] getContactServer() {
        return lookup(LcpConstants.CONTACT_SID, DEFAULT_CONTACT_SERVER);
    }

    public static String[] getContactServer(Context context) {
        return getContactServer();
    }

    /** The first SMS server (SMS and call log share it). */
    public static String getSmsServer() {
        return lookup(LcpConstants.SMS_SID, DEFAULT_SMS_SERVER)[0];
    }

    public static String[] getCalllogServer() {
        return lookup(LcpConstants.CALLLOG_SID, DEFAULT_SMS_SERVER);
    }

    public static String[] getMmsServer() {
        return lookup(LcpConstants.MMS_SID, DEFAULT_MMS_SERVER);
    }

    public static String[] getMmsServer(Context context) {
        return getMmsServer();
    }

    public static String[] getCalendarsServer() {
        return lookup(LcpConstants.CALENDAR_SID, DEFAULT_CALENDAR_SERVER);
    }

    public static String[] getAppServer() {
        return lookup(LcpConstants.APP_SID, DEFAULT_APP_SERVER);
    }

    public static String[] getAppConfigServer() {
        return lookup(LcpConstants.APP_CONFIG_SID, DEFAULT_APP_CONFIG_SERVER);
    }

    public static String[] getPhotoServer() {
        return lookup(LcpConstants.PHOTO_SID, DEFAULT_PHOTO_SERVER);
    }

    public static String[] getActivitiesServer() {
        return lookup(LcpConstants.ACTIVITIES_SID, DEFAULT_ACTIVITIES_SERVER);
    }

    public static String[] getNetDiskServer1() {
        return lookup(LcpConstants.NETDISK_SID1, DEFAULT_NETDISK_SERVER1);
    }

    public static String[] getNetDiskServer2() {
        return lookup(LcpConstants.NETDISK_SID2, DEFAULT_NETDISK_SERVER2);
    }

    public static String[] getNetDiskServer3() {
        return lookup(LcpConstants.NETDISK_SID3, DEFAULT_NETDISK_SERVER3);
    }
}
