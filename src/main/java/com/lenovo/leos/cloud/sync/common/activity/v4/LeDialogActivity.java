/*
 * Shows a tip dialog from string resources in a window with no title, and finishes the activity
 * when the dialog's confirm button is pressed. Pressing back first closes any dialog that
 * DialogUtil reports as showing, then runs the default back handling.
 */
package com.lenovo.leos.cloud.sync.common.activity.v4;

import android.content.DialogInterface;
import android.os.Bundle;
import android.view.Window;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;

public class LeDialogActivity extends SyncReaperActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        
        DialogUtil.showTipDialog(LeDialogActivity.this,
                getString(R.string.dialog_coutesy_reminder),
                getString(R.string.after_call_check_merge_contact_tips),
                getString(R.string.exit_dialog_confirm),
                null, false, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                
                // The activity exists only to host the dialog, so it closes together with the
                // dialog.
                LeDialogActivity.this.finish();
            }
        });
        
    }
    
    @Override
    public void onBackPressed() {
        // The dialog is closed before super.onBackPressed finishes the activity, so no dialog
        // stays attached to a finishing window.
        if(DialogUtil.isDialogShowing()){
            DialogUtil.dismissDialog();
        }
        super.onBackPressed();
    }
}
