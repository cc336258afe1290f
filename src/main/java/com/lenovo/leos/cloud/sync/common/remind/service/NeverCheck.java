/*
 * Wraps the contact metadata manager's checkBackup in the same way ContactCheck does, and returns
 * the same kind of result, including its backuped flag.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.lcp.sync.modules.common.BackupResult;
import com.lenovo.leos.cloud.sync.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.contact.manager.ContactMetadataManager;
import com.lenovo.leos.cloud.sync.contact.manager.impl.ContactMetadataManagerImpl;

public final class NeverCheck implements ICheck<BackupResult> {

    private ContactMetadataManager manager = new ContactMetadataManagerImpl();

    private static NeverCheck check;

    private NeverCheck() {
    }

    /**
     * The instance is created on the first call and reused afterward, so every caller shares one
     * manager.
     */
    public static NeverCheck getInstance() {

        if (check == null) {

            check = new NeverCheck();
        }
        return check;
    }

    @Override
    public BackupResult check(Context context) {

        return manager.checkBackup(context);
    }
}
