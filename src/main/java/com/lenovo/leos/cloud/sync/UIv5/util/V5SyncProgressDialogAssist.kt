/*
 * Opens the task progress dialog under a contact sync title and leaves finish handling unchanged
 * from TaskProgressDialogAssist.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.os.Bundle

import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.task.assist.TaskProgressDialogAssist
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.util.RUtil

class V5SyncProgressDialogAssist : TaskProgressDialogAssist(){
    override fun onUIStart(taskParams: Bundle?) {
        // Returns without showing anything when no task delegate is set. Otherwise the title is
        // fixed and no tips are shown.
        if (taskDelegate == null)
            return
        val title = RUtil.getString(
                R.string.v52_contact_sync_ongoing
        )
        val tips: String? = null

        DialogUtil.showProgressBarDialog(mActivity, null, title, tips, null, null, null, false, 0)
    }

    override fun showFinishDialog(progressDialogState: Int, featureName: String?, title: String?) {
        super.showFinishDialog(progressDialogState, featureName, title)
    }
}
