/*
 * Backup variant of OnekeyProgressDialog; its only change is the title string returned by
 * getTitleText.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;

import com.lenovo.leos.cloud.sync.R;

public class BackupOnekeyProgressDialog extends OnekeyProgressDialog {
    
    public BackupOnekeyProgressDialog(Context context, int theme) {
        super(context, theme);
    }

    @Override
    protected String getTitleText() {
        return getContext().getResources().getString(R.string.backup_onekey); 
    }
    
}
