package com.lenovo.leos.cloud.sync.app.installer;

import android.content.Context;

/**
 * Installs silently through the app store (LeStore): the request goes to the store by broadcast
 * and the store's reply is awaited; the work is done by the app module's store installer.
 */
public class LeStoreAppInstaller implements AppInstaller {
    private final com.lenovo.leos.cloud.lcp.sync.modules.app.installer.LeStoreAppInstaller installer;

    public LeStoreAppInstaller(Context context) {
        installer = new com.lenovo.leos.cloud.lcp.sync.modules.app.installer.LeStoreAppInstaller(context);
    }

    @Override
    public int installApp(String packageFilePath, String packageName, String versionCode) {
        return installer.installApp(packageFilePath, packageName, versionCode);
    }
}
