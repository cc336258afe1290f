/*
 * Opens the task progress dialog for contact backup or restore checks and leaves finish handling
 * to TaskProgressDialogAssist. The class is open, so it can be extended.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.os.Bundle

import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.task.assist.TaskProgressDialogAssist
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.util.RUtil

open class V5ProgressDialogAssist : TaskProgressDialogAssist(){
    override fun onUIStart(taskParams: Bundle?) {
        if (taskDelegate == null)
            return
        // Without a task delegate no dialog appears. Otherwise isBackupTask picks the backup or
        // restore title, which is shown with no tips.
        val title = RUtil.getString(
            if (taskDelegate.isBackupTask)
                R.string.progress_contact_backup_check
            else
                R.string.progress_contact_restore_check
        )
        val tips: String? = null

        DialogUtil.showProgressBarDialog(mActivity, null, title, tips, null, null, null, false, 0)
    }

    override fun showFinishDialog(progressDialogState: Int, featureName: String?, title: String?) {
        super.showFinishDialog(progressDialogState, featureName, title)
    }
}
