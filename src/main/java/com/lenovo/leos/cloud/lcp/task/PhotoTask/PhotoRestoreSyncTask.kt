/*
 * Forwards each restore progress value from PhotoRestoreTask to the callback given at
 * construction.
 */
package com.lenovo.leos.cloud.lcp.task.PhotoTask

import android.content.Context

class PhotoRestoreSyncTask(context: Context, taskInfo: PhotoTaskInfo, private val action: (Int) -> Unit): PhotoRestoreTask(context, taskInfo) {

    override fun notifyProcess(process: Int) {
        action(process)
    }
}
