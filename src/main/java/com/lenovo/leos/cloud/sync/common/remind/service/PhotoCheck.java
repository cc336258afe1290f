/*
 * Reports photo changes since the last backup by passing calls to the image metadata manager's
 * checkBackup. BackupRemindManager counts any add, update or delete as grounds for a reminder.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.sync.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.photo.manager.ImageMetadataManager;
import com.lenovo.leos.cloud.sync.photo.manager.impl.ImageMetadataManagerImpl;

public final class PhotoCheck implements ICheck<BackupResult> {

    private ImageMetadataManager manager = new ImageMetadataManagerImpl();

    private static PhotoCheck check;

    private PhotoCheck() {
    }

    /**
     * The instance is created on the first call and reused afterward, so every caller shares one
     * manager.
     */
    public static PhotoCheck getInstance() {

        if (check == null) {

            check = new PhotoCheck();
        }
        return check;
    }

    @Override
    public BackupResult check(Context context) {

        return manager.checkBackup(context);
    }
}
