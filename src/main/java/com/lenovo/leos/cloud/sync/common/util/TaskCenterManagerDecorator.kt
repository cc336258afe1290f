/*
 * Forwards a sync request to TaskCenterManager.startSync unchanged and returns its result, but
 * first cancels one notification if any of the given tasks is a PhotoBackupPreTask.
 */
package com.lenovo.leos.cloud.sync.common.util

import android.content.Context
import com.lenovo.base.lib.TheApp
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoBackupPreTask
import com.lenovo.leos.cloud.sync.common.auto.NotifyUtils

object TaskCenterManagerDecorator {
    fun startSync(params: TaskParams, vararg task: Any?): Int {
        // The loop stops at the first match, so the notification is cancelled at most once per
        // call.
        for (item in task) {
            if (item is PhotoBackupPreTask) {
                NotificationUtil.cancelNotification(TheApp.getApp() as Context, NotifyUtils.getNotificationId(9))
                break
            }
        }
        return TaskCenterManager.startSync(params, *task)
    }
}
