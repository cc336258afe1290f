/*
 * Base fields of a backup file, shared by its cloud and local subclasses.
 */
package com.lenovo.leos.cloud.sync.lebackup.model;

import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupConstants;

import java.io.Serializable;

public class BackupFileInfo implements Serializable {
    public String fileName;
    public String md5;
    public long fileSize;

    public String packageName;

    /**
     * Returns 1 for names ending in .kv and 2 otherwise, including when fileName is null; "a.kv"
     * gives 1 and "a.fs" gives 2.
     */
    public int getFileType() {
        if (fileName != null && fileName.endsWith(LeBackupConstants.KV_EXT)) {
            return 1;
        }
        return 2;
    }
}
