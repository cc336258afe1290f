/*
 * Callback type whose one method receives the AppInfo of an app to install.
 */
package com.lenovo.leos.cloud.sync.appv2.listener;

import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;

public interface AppInstallListener {

    public void installApp(AppInfo appInfo);
}
