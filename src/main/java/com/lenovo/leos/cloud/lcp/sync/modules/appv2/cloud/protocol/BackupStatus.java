package com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.protocol;

import com.lenovo.leos.cloud.lcp.sync.modules.app.Status;

/**
 * 备份检查应答中一个应用的状态；已备份的应用还带有备份时间。
 */
public class BackupStatus {
    private final String packageName;
    private final Status status;
    private final String backupTime;

    public BackupStatus(String packageName, Status status) {
        this(packageName, status, null);
    }

    public BackupStatus(String packageName, Status status, String backupTime) {
        this.packageName = packageName;
        this.status = status;
        this.backupTime = backupTime;
    }

    public String getPackageName() {
        return packageName;
    }

    public Status getStatus() {
        return status;
    }

    public String getBackupTime() {
        return backupTime;
    }
}
