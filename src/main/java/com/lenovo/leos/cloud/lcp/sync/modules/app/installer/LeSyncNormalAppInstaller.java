package com.lenovo.leos.cloud.lcp.sync.modules.app.installer;

import android.content.Context;

/**
 * Installs through the system install screen (the user confirms it); no result comes back, so
 * installApp answers INSTALL_RESULT_NONE. The screen is opened by the appv2 normal installer.
 */
public class LeSyncNormalAppInstaller implements AppInstaller {
    private final com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.LeSyncNormalAppInstaller installer;

    public LeSyncNormalAppInstaller(Context context) {
        installer = new com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.LeSyncNormalAppInstaller(context);
    }

    @Override
    public int installApp(String filePath, String packageName, String versionCode) {
        return installer.installApp(filePath, packageName, versionCode);
    }
}
