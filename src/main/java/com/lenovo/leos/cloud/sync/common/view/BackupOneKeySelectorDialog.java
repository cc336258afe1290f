/*
 * Backup variant of OnekeySelectorDialog that only supplies the backup title text and operation
 * type 1 to the parent class.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;

public class BackupOneKeySelectorDialog extends OnekeySelectorDialog {
    
    /**
     * Value returned by getOperationType to mark this dialog as the backup operation.
     */
    public final static int OPERATION_TYPE_BACKUP = 1;
    
    public BackupOneKeySelectorDialog(Context context) {
        super(context);
    }

    public BackupOneKeySelectorDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected String getTitleText() {
        return getContext().getResources().getString(R.string.backup_onekey);
    }
    
    @Override
    protected int getOperationType() {
        return OPERATION_TYPE_BACKUP;
    }
    
}
