package com.lenovo.leos.cloud.sync.app.installer;

import android.content.Context;

/**
 * Installs through the system install screen (the user confirms it); no result comes back, so
 * installApp answers "no result" (-999). The screen is opened by the app module's
 * normal installer.
 */
public class LeSyncNormalAppInstaller implements AppInstaller {
    private final com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.LeSyncNormalAppInstaller installer;

    public LeSyncNormalAppInstaller(Context context) {
        installer = new com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.LeSyncNormalAppInstaller(context);
    }

    @Override
    public int installApp(String packageFilePath, String packageName, String versionCode) {
        return installer.installApp(packageFilePath, packageName, versionCode);
    }
}
