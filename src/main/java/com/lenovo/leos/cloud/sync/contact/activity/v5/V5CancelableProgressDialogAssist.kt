/*
 * Shows a cancelable progress dialog on UI start, with a check message picked by whether the task
 * delegate runs a backup or a restore; cancelling the dialog calls onUICancel.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v5

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle

import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.V5ProgressDialogAssist
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.util.RUtil

class V5CancelableProgressDialogAssist : V5ProgressDialogAssist() {
    override fun onUIStart(bundle: Bundle?) {
        // Without a task delegate, no dialog is shown.
        val taskDelegate = this.taskDelegate ?: return
        val string = RUtil.getString(if (taskDelegate.isBackupTask()) R.string.progress_contact_backup_check else R.string.progress_contact_restore_check)
        // The true argument makes the dialog cancelable, so the OnCancelListener can fire.
        DialogUtil.showProgressBarDialog(mActivity as Context?, null, string, null, null, null, DialogInterface.OnCancelListener { onUICancel() }, true, 0)
    }
}
