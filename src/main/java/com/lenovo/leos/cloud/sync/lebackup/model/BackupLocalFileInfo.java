/*
 * A backup file on the device, adding its filesystem path.
 */
package com.lenovo.leos.cloud.sync.lebackup.model;

public class BackupLocalFileInfo extends BackupFileInfo {
    public String filePath;
}
