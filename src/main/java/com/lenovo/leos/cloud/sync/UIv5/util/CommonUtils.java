/*
 * Looks up the cloud service package among the installed apps and maps common photo album folder
 * names to localized display names. decorateAlbumName tries camera first, then the weixin, QQ and
 * screenshot matchers in that order, and falls back to the raw name.
 */
package com.lenovo.leos.cloud.sync.UIv5.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.lenovo.leos.cloud.sync.R;

import java.util.List;

public class CommonUtils {

    /**
     * Scans every installed package, fetched with flags 0, and compares names ignoring case; a
     * null list gives false.
     */
    public static boolean isCloudServiceAppInstalled(Context context){
        List<PackageInfo> packageInfoList = context.getPackageManager().getInstalledPackages(0);
        if(packageInfoList == null){
            return false;
        }
        for(int i=0;i<packageInfoList.size();i++){
            if(packageInfoList.get(i).packageName.equalsIgnoreCase("com.syteza.cloudservice")){
                return true;
            }
        }
        return false;
    }

    /**
     * Uses the same scan but returns the matching package's versionCode, or -1 when the list is
     * null or no package matches.
     */
    public static int getCloudServiceAppVersionCode(Context context){
        PackageManager packageManager = context.getPackageManager();
        List<PackageInfo> packageInfoList = packageManager.getInstalledPackages(0);
        if(packageInfoList == null){
            return -1;
        }
        for(int i=0;i<packageInfoList.size();i++){
            if(packageInfoList.get(i).packageName.equalsIgnoreCase("com.syteza.cloudservice")){
                return packageInfoList.get(i).versionCode;
            }
        }
        return -1;
    }

    public static boolean isNeedJumpToCloudService(Context context) {
        return false;
    }

    /**
     * albumName must be non-null, since equalsIgnoreCase is called on it. For example, "camera"
     * and "QQ_IMAGES" map to string resources, while "Travel" is returned unchanged.
     */
    public static String decorateAlbumName(Context context, String albumName) {
        String result;
        if (albumName.equalsIgnoreCase("Camera")) {
            //若为相机默认名称，则显示拍摄，否则为用户自定义相册
            result = context.getResources().getString(R.string.v53_photo_camera_photo_name);
        } else if (isWeiXin(albumName)) {
            //若是微信
            result = context.getResources().getString(R.string.v55_album_name_weixin);
        } else if (isQQ(albumName)) {
            //若是qq
            result = context.getResources().getString(R.string.v55_album_name_qq);
        } else if (isScreenShots(albumName)) {
            //若是截屏
            result =  context.getResources().getString(R.string.v55_album_name_screenshots);
        } else {
            //其他则为用户自定义
            result = albumName;
        }
        return result;
    }

    private static boolean isQQ(String albumName) {
        return albumName.equalsIgnoreCase("QQ") || albumName.equalsIgnoreCase("QQ_Images");
    }

    private static boolean isWeiXin(String albumName) {
        return albumName.equals("微信") || albumName.equalsIgnoreCase("weixin");
    }

    private static boolean isScreenShots(String albumName) {
        // The two Chinese names must match exactly, while "screenshots" matches in any case.
        return albumName.equals("截图") || albumName.equals("截屏") || albumName.equalsIgnoreCase("screenshots");
    }

}
