/*
 * A backup file stored in the cloud, adding the address to download it from.
 */
package com.lenovo.leos.cloud.sync.lebackup.model;

public class BackupCloudFileInfo extends BackupFileInfo {
    public String downloadUrl;
}
