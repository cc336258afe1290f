/*
 * Shows a tip screen about moving data between the phone and a computer, with a boolean extra
 * picking either the backup or the restore title and text.
 */
package com.lenovo.leos.cloud.sync.common.activity.v4;

import android.os.Bundle;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

/**
 * 同步到电脑
 */
public class SyncToPcActivity extends BaseActivity{

    public static final String INTENT_BACKUP_TO_PC = "intent_backup_to_pc";

    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v4_sync_to_pc);

        // If the extra is missing, the default true selects the backup wording.
        boolean isBackup = getIntent().getBooleanExtra(INTENT_BACKUP_TO_PC, true);

        TextView textView = (TextView)findViewById(R.id.sync_to_pc_tip);

        if (isBackup) {
            setTitle(R.string.setting_backup_pc);
            textView.setText(R.string.sync_pc_backup_tip);
        } else {
            setTitle(R.string.setting_restore_pc);
            textView.setText(R.string.sync_pc_restore_tip);
        }
    }
}
