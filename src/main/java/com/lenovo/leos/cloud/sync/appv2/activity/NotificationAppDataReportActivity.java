/*
 * Report screen for restored app data that reuses NotificationAppReportActivity with its own
 * notification id, title and adapter. initResotredAppInfo takes the list from getList and marks
 * each entry that installed successfully as status 1 if Installer says the app can run, or 5 if it
 * cannot. It then publishes the list through restoredAppInfos. Entries that failed to install keep
 * their existing status.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import com.lenovo.leos.cloud.lcp.task.apptask.NotificationAppInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.adapter.NotificationAppDataReportAdapter;
import com.lenovo.leos.cloud.sync.appv2.adapter.NotificationAppReportAdapter;
import com.lenovo.leos.cloud.sync.appv2.util.Installer;

import java.util.List;

public class NotificationAppDataReportActivity extends NotificationAppReportActivity {
    @Override
    protected int getNotificationId() {
        return 101;
    }

    @Override
    protected int getTitleRes() {
        return R.string.restore_app_data;
    }

    @Override
    protected NotificationAppReportAdapter getAdapter() {
        return new NotificationAppDataReportAdapter(this);
    }

    @Override
    protected void initResotredAppInfo() {
        List<NotificationAppInfo> notificationAppInfos = getList();
        // With no list, restoredAppInfos is left as it was.
        if (notificationAppInfos == null)
            return;
        for (NotificationAppInfo appInfo : notificationAppInfos) {
            // Only successful installs are checked again. Any other entry keeps its current
            // status.
            if (appInfo.isInstallSuccess()) {
                if (Installer.isAppCanRun(this, appInfo.getPackageName())) {
                    appInfo.setInstallStatus(1);
                } else {
                    appInfo.setInstallStatus(5);
                }
            }
        }
        restoredAppInfos = notificationAppInfos;
    }
}
