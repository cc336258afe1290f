package com.lenovo.leos.cloud.sync.common.upgrade;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import androidx.core.content.FileProvider;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.File;

/**
 * Checks a downloaded update package and hands it to the system installer.
 */
public final class SelfUpdateInstaller {

    private static final String TAG = "SelfUpdateInstaller";
    private static final String APK_MIME_TYPE = "application/vnd.android.package-archive";

    private SelfUpdateInstaller() {
    }

    /** The package file is this app at the version offered (not a damaged or foreign file). */
    public static boolean validateApkPackageName(Context ctx, String apkPath, String packageName, int versionCode) {
        if (apkPath == null || packageName == null || !new File(apkPath).isFile()) {
            return false;
        }
        PackageInfo info = ctx.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        return info != null && packageName.equals(info.packageName) && info.versionCode == versionCode;
    }

    /** Opens the installer on the downloaded package of this update, if it is there. */
    public static void install(Context ctx, SelfUpgradeInfo upgradeInfo) {
        SelfUpdateDownloader.DownloadInfo downloaded = SelfUpdateDownloader.loadDownloadInfo();
        if (upgradeInfo == null || downloaded.filePath == null
                || downloaded.versionCode != upgradeInfo.getAppVersioncode()) {
            return;
        }
        File apk = new File(downloaded.filePath);
        if (!apk.isFile()) {
            return;
        }
        Uri uri = FileProvider.getUriForFile(ctx, ctx.getPackageName() + ".fileprovider", apk);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(uri, APK_MIME_TYPE);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        try {
            ctx.startActivity(intent);
        } catch (ActivityNotFoundException e) {
            LogUtil.w(TAG, "no installer", e);
        }
    }
}
