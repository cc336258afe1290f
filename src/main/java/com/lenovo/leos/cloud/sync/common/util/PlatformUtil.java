/*
 * Answers platform questions and switches manifest components for the app. The MediaTek checks
 * probe a FeatureOption class by reflection. The auto-sync queries either read photo or switcher
 * settings or return a constant false. Package checks go through the PackageManager of the
 * application context. The component methods enable or disable entries with DONT_KILL_APP, and
 * changeLoginChannel and changeIconIfNeed act only when TheApp reports no running activities.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.text.TextUtils;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity;
import com.lenovo.leos.cloud.sync.common.activity.LoginPopWindow;
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.lsf.lenovoid.LenovoIDApi;

import java.lang.reflect.Field;

public final class PlatformUtil {
    
    private PlatformUtil(){}
    
    public static final String SUPER_CAMERA_PKG_NAME = "com.lenovo.scg";
    public static final String SUPER_CAMERA_PKG_NAME2= "com.lenovo.sg";
    public static final String SUPER_CAMERA_PKG_NAME3= "com.lenovo.scgqc";
    public static final String SUPER_CAMERA_PKG_NAME4= "com.lenovo.scgmtk";
    public static final String SUPER_CAMERA_PKG_NAME5= "com.lenovo.gallery";
    public static final int SUPER_CAMERA_VERSION_CODE = 0;
    public static final String LSF_PKG_NAME = "com.lenovo.lsf";
    
    private static final String SUPER_CAMERA_CLOUD_SUPPORT_PROFILE = "supergallery_cloud_support";
    private static final String SUPER_CAMERA_IS_SUPPORT_CLOUD_ALBUM = "isSupportCloudAlbum";
    private static Boolean bPhotoCanAutoSync = null;

    public static boolean getMTKPlatformSupport() {
        boolean bResult;
        try {
            Class<?> cls = Class.forName("com.mediatek.common.featureoption.FeatureOption");
            // Class.forName either returns the class or throws, so reaching this line means the
            // class exists and the result is true; any failure returns false.
            bResult = (cls != null);
            LogUtil.d("PlatformUtil", "getMTKPlatformSupport result:" + bResult);
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
            return false;
        }
        return bResult;
    }

    public static boolean getMTKGeminiSupport() {
        boolean bResult;
        try {
            Class<?> cls = Class.forName("com.mediatek.common.featureoption.FeatureOption");
            Field field = cls.getField("MTK_GEMINI_SUPPORT");
            // The field is static, so the object passed to getBoolean is ignored; a missing class
            // or field, or a non-boolean field, lands in the catch and returns false.
            bResult = field.getBoolean(cls);
            LogUtil.d("PlatformUtil", "getMTKGeminiSupport result:" + bResult);
        } catch (Exception e) {
            LogUtil.d(e.getMessage());
            return false;
        }
        return bResult;
    }

    /**
     * Synchronized on the PlatformUtil class; the answer comes from
     * PhotoAutoBackupUtils.getBackupTotalFlag.
     */
    public static synchronized boolean isPhotoCanAutoSync() {
        return PhotoAutoBackupUtils.getBackupTotalFlag();
    }

    public static boolean isWifiCanAutoSync() {
        return false;
    }

    public static boolean isCalendarCanAutoSync() {
        return false;
    }

    public static boolean isSystemCanAutoSync() {
        return false;
    }

    public static boolean isAppCanAutoSync() {
        return false;
    }

    public static boolean isSetupApp(String pkgName) {
        boolean setup = false;
        PackageManager pmInfo = ApplicationUtil.getAppContext().getPackageManager();
        try {
            // getPackageInfo throws NameNotFoundException for a package that is not installed,
            // which leaves setup false.
            PackageInfo info = pmInfo.getPackageInfo(pkgName, PackageManager.GET_ACTIVITIES);
            if(info != null) {
                setup = true;
            }
        } catch (NameNotFoundException e) {
        }
        return setup;
    }
    
    private static boolean checkCameraSupportAutoSync(final String pkgName){
        boolean supportCloudAlbum = false;
        try {
        // CONTEXT_IGNORE_SECURITY lets the code create a context for another package so that
        // package's shared preferences file can be read; any exception, such as the package being
        // absent, yields false.
        Context  context = ApplicationUtil.getAppContext().createPackageContext(pkgName, Context.CONTEXT_IGNORE_SECURITY);
        if(null != context) {
            SharedPreferences pref = context.getSharedPreferences(
                    SUPER_CAMERA_CLOUD_SUPPORT_PROFILE, Context.MODE_PRIVATE);
            if (pref != null) {
                supportCloudAlbum = pref.getBoolean(SUPER_CAMERA_IS_SUPPORT_CLOUD_ALBUM, false);
            }
        }
        }catch (Exception e) {
            e.printStackTrace();
         }
        return supportCloudAlbum;

    }
    
    public static boolean isDesktopCanAutoSync() {
        // Reads the DESKTOP_IS_CAN_SHOW switch, which defaults to false when it was never written.
        return SyncSwitcherManager.readBoolean("DESKTOP_IS_CAN_SHOW", false);
    }
    

    public static void changeLoginChannel(Context context){
        // Only acts when no activity is running.
        if (TheApp.runningActivityCount() <= 0) {
            LogUtil.d("changeLoginChannel", "quit app " + context);
            // Unless LoginPopWindow.isWeixinLogin is set, is_contect_apk becomes the opposite of
            // the stored V54_WE_CHAT_AUTHENTICATE setting, so it is true when that setting is off
            // or missing.
            if (!LoginPopWindow.isWeixinLogin ){
                LenovoIDApi.getCustomBean(context, "realm.example").is_contect_apk =
                        !SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false);
            }
        }
    }

    public static void changeIconIfNeed(Context context) {
        if (TheApp.runningActivityCount() > 0) {
            LogUtil.d("changeIconIfNeed", "ACTION_TIME_CHANGED foreground " + context);
            return;
        }
        boolean isV5 = CommonHelper.isIn1111();
        final PackageManager packageManager = context.getPackageManager();
        ComponentName componentName = new ComponentName(context, context.getPackageName() + ".AliasV5SplashActivity");
        // The alias and V5SplashActivity are set to opposite states, so only one of the two
        // components is enabled: the alias when CommonHelper.isIn1111 is true, and
        // V5SplashActivity otherwise.
        packageManager.setComponentEnabledSetting(componentName, (isV5 ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED), PackageManager.DONT_KILL_APP);
        ComponentName v5SplashComponentName = new ComponentName(context, V5SplashActivity.class);
        packageManager.setComponentEnabledSetting(v5SplashComponentName, (isV5 ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED), PackageManager.DONT_KILL_APP);
    }

    public static void disableShareIfNeed(Context context) {
        try {
            final PackageManager packageManager = context.getPackageManager();
            // The cloud_share_entry meta-data holds comma-separated flattened component names; if
            // it is absent, getString gives null, split throws and the catch only logs.
            String appList = packageManager.getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA).metaData.getString("cloud_share_entry");
            String[] apps = appList.split(",");
            if (apps.length > 0) {
                LogUtil.d("disableShareIfNeed", TextUtils.join(",", apps));
                boolean isFile = CommonHelper.isFileManagerEnable(context);
                for (String app : apps) {
                    LogUtil.d("disableShareIfNeed","isFileManagerEnable " + isFile + " app " + app);
                    // Every listed component is disabled when CommonHelper.isFileManagerEnable is
                    // true and enabled otherwise; an exception part-way leaves the components set
                    // before it in their new state.
                    packageManager.setComponentEnabledSetting(ComponentName.unflattenFromString(app), (isFile ? PackageManager.COMPONENT_ENABLED_STATE_DISABLED : PackageManager.COMPONENT_ENABLED_STATE_ENABLED), PackageManager.DONT_KILL_APP);
                }
            } else {
                LogUtil.w("disableShareIfNeed", "metaData cloud_share_entry is null");
            }
        } catch (Exception e) {
            LogUtil.e("disableShareIfNeed", "exception " + e);
        }
    }
}
