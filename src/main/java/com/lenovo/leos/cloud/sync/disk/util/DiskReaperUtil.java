/*
 * Sends cloud-disk usage events through the track service obtained from LcpConfigHub.init(). Each
 * public method fixes an event id, or a "from" code passed as the numeric value, and delegates to
 * a private sender. Entry events carry a parameter map of app version, device id, model, user name
 * and channel. Download and upload events carry only the code. The account event runs inside a Job
 * because it first calls DiskAccountUtil.checkDiskAccountExistSync.
 */
package com.lenovo.leos.cloud.sync.disk.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

public class DiskReaperUtil {

    /**
     * A private constructor keeps this static-only helper from being instantiated.
     */
    private DiskReaperUtil() {};

    public static void reaperDiskEnterFromShorcut(Context context) {
        reaperDiskEntry(context, "V1_DISK_ENTER_DISK_FROM_SHORTCUT");
    }

    public static void reaperDiskEnterFromMenu(Context context) {
        reaperDiskEntry(context, "V1_DISK_ENTER_DISK_FROM_MENU");
    }

    /**
     * The version fields sit in their own try, so a missing package still lets the event go out
     * without them. The outer catch prints and drops any other exception, such as one from a null
     * TelephonyManager, so tracking failures do not reach the caller.
     */
    private static void reaperDiskEntry(Context context, String eventId) {
        try {
            String channel = ApplicationUtil.getMetaData(context, "lenovo:channel");
            TrackParamMap trackParamMap = new TrackParamMap();
            try {
                PackageInfo packageInfo = ApplicationUtil.getCurPackageInfo(context);
                trackParamMap.put(1, "versionCode", String.valueOf(packageInfo.versionCode));
                trackParamMap.put(2, "versionName", String.valueOf(packageInfo.versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
            TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            String imei = tm.getDeviceId();
            // put takes an index, a name and a value, with indexes running 1 to 5 here. The
            // channel goes in through putExtra instead of an index.
            trackParamMap.put(3, "deviceId", imei);
            trackParamMap.put(4, "deviceModel", Build.MODEL);
            trackParamMap.put(5, "userName", LsfWrapper.getUserName(context));
            trackParamMap.putExtra("APP_CHANNEL", channel);
            LcpConfigHub.init().getTrackService().trackEvent(eventId, null, 0, trackParamMap);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The event is sent only when the account check returns true; the step returns null and
     * nothing reads it.
     */
    public static void reaperIfAccountExitsAsync() {
        new Job().addFirstSetp(new IoJobStep<Object, Object>() {
            @Override
            public Object execute(Object param) {
                if(DiskAccountUtil.checkDiskAccountExistSync()) {
                    LcpConfigHub.init().getTrackService().trackEvent("V1_DISK_LOGIN_IS_DISK_ACCOUNT", null, 0, null);
                }
                return null;
            }
        }, null )
        .beginJob();
    }

    public static void reaperDownloadFromMain() {
        reaperDownload(1);
    }

    public static void reaperDownloadFromPreview() {
        reaperDownload(2);
    }

    /**
     * from is 1 when called via reaperDownloadFromMain and 2 via reaperDownloadFromPreview.
     */
    private static void reaperDownload(int from) {
        LcpConfigHub.init().getTrackService().trackEvent("V1_DISK_DOWNLOAD_FILE", "from", from, null);
    }

    public static void reaperUploadFileFromPicture() {
        reaperUploadFile(1);
    }

    public static void reaperUploadFileFromDocument() {
        reaperUploadFile(2);
    }

    public static void reaperUploadFileFromMusic() {
        reaperUploadFile(3);
    }

    public static void reaperUploadFileFromVideo() {
        reaperUploadFile(4);
    }

    public static void reaperUploadFileFromAll() {
        reaperUploadFile(5);
    }

    /**
     * from runs 1 to 5 for picture, document, music, video and all, as chosen by the wrappers
     * above.
     */
    private static void reaperUploadFile(int from) {
        LcpConfigHub.init().getTrackService().trackEvent("V1_DISK_UPLOAD_FILE", "from", from, null);
    }

    public static void reaperUploadSelection() {
        LcpConfigHub.init().getTrackService().trackEvent("V1_DISK_ENTER_UPLOAD_SELECTION", null, 0, null);
    }

}
