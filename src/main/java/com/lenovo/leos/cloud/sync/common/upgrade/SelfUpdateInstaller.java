package com.lenovo.leos.cloud.sync.common.upgrade;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.text.TextUtils;

import androidx.core.content.FileProvider;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;

import java.io.File;

/**
 * Checks a downloaded update package and hands it to the system installer.
 */
public class SelfUpdateInstaller {
    private static final String TAG = "SelfUpdateInstaller";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";
    private static final String KEY_UPGRADE_FILE_INFO = "selfUpgradeFileInfo";
    private static final String DOWNLOADINFO_SPLITTER = "::";

    /**
     * @return true when the file is a package of the expected name and version code
     */
    public static boolean validateApkPackageName(Context ctx, String apkPath, String packageName, int versionCode) {
        if (TextUtils.isEmpty(apkPath) || !new File(apkPath).isFile()) {
            return false;
        }
        PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            LogUtil.w(TAG, "not a package: " + apkPath);
            return false;
        }
        boolean nameOk = TextUtils.isEmpty(packageName) || packageName.equals(info.packageName);
        boolean versionOk = versionCode <= 0 || info.versionCode == versionCode;
        return nameOk && versionOk;
    }

    /**
     * Opens the system installer on the package downloaded for this update.
     *
     * @return false when no valid package of this version was downloaded
     */
    public static boolean install(Context ctx, SelfUpgradeInfo upgradeInfo) {
        // The downloader records "<version code>::<total size>::<file path>" under this key.
        String[] downloaded = SettingTools.readString(KEY_UPGRADE_FILE_INFO, "").split(DOWNLOADINFO_SPLITTER);
        if (upgradeInfo == null || downloaded.length != 3
                || !String.valueOf(upgradeInfo.getAppVersioncode()).equals(downloaded[0])
                || !validateApkPackageName(ctx, downloaded[2], upgradeInfo.getPackageName(), upgradeInfo.getAppVersioncode())) {
            return false;
        }
        File apk = new File(downloaded[2]);
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            ctx.startActivity(intent);
            return true;
        } catch (ActivityNotFoundException e) {
            LogUtil.e(TAG, "no installer", e);
            return false;
        } catch (RuntimeException e) {
            LogUtil.e(TAG, "install failed", e);
            return false;
        }
    }
}
