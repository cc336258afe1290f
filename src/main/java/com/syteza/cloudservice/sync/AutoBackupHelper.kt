/*
 * Starts a cloud album backup sync through a new LPCSManager, using a volatile flag to skip
 * requests while a previous trySync has not yet reported a result.
 */
package com.syteza.cloudservice.sync

import android.content.Context

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.syteza.cloudservice.album.lcps.LPCSManager
import com.syteza.cloudservice.lpcs.ILPCSResultCallback
import com.syteza.cloudservice.lpcs.LPCSResult

object AutoBackupHelper{
    private val TAG = "AutoBackupHelper"

    @Volatile
    var isTaskRunning: Boolean = false
    fun notifyCloudAlbumAutoBackup(context: Context) {
        if (isTaskRunning) {
            LogUtil.d(TAG, "isTaskRunning")
            return
        }
        isTaskRunning = true
        LPCSManager(context).trySync(object : ILPCSResultCallback.Stub() {
            override fun onResult(result: LPCSResult?) {
                LogUtil.d(TAG, "result $result")
                // The flag is cleared only in the result callback, whatever the result.
                isTaskRunning = false
            }
        })
    }
}
