/*
 * Reports contact changes since the last backup by passing calls to the contact metadata manager's
 * checkBackup. The factory hands out this instance for both the contact check and the never check.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.sync.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactMetadataManagerImpl;

public final class ContactCheck implements ICheck<BackupResult> {

    private ContactMetadataManager manager = new ContactMetadataManagerImpl();

    private static ContactCheck check;

    private ContactCheck() {
    }

    /**
     * The instance is created on the first call and reused afterward, so every caller shares one
     * manager.
     */
    public static ContactCheck getInstance() {

        if (check == null) {

            check = new ContactCheck();
        }
        return check;
    }

    @Override
    public BackupResult check(Context context) {

        return manager.checkBackup(context);
    }
}
