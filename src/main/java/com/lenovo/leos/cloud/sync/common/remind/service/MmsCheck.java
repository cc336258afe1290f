/*
 * Gives out one shared checker that hands MMS backup checks to a single MmsMetadataManagerImpl and
 * returns its BackupResult.
 */
package com.lenovo.leos.cloud.sync.common.remind.service;

import android.content.Context;

import com.lenovo.leos.cloud.sync.common.remind.ICheck;
import com.lenovo.leos.cloud.sync.common.task.vo.BackupResult;
import com.lenovo.leos.cloud.sync.mms.manager.MmsMetadataManager;
import com.lenovo.leos.cloud.sync.mms.manager.MmsMetadataManagerImpl;

public class MmsCheck implements ICheck<BackupResult> {

    private static MmsCheck check = null;
    private MmsMetadataManager manager;

    private MmsCheck(){
        manager = new MmsMetadataManagerImpl();
    }

    /**
     * The instance is built on the first call and reused afterwards, so all callers share one
     * manager.
     */
    public static MmsCheck getMmsCheckInstance() {
        if (check == null)
            check = new MmsCheck();
        return check;
    }

    @Override
    public BackupResult check(Context ctx) {
        return this.manager.checkBackup(ctx);
    }
}
