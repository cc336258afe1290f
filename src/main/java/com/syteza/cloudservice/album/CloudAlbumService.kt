/*
 * Relays progress of photo tasks from TaskCenterManager to an LPCSManager, which is also the
 * binder handed to clients. onBind registers this service as the ProcessListener, registers a
 * receiver for account status and connectivity broadcasts, and creates the manager; onDestroy
 * undoes all three. Each listener callback copies the values it needs from the incoming bundle
 * into a new bundle and forwards it as a progress, end or state-change dispatch. mLPCSManager
 * stays null until onBind, so every dispatch uses a safe call and events that arrive earlier are
 * dropped.
 */
package com.syteza.cloudservice.album

import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.os.IBinder

import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.ProcessListener
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.cloudservice.album.lcps.LPCSManager

class CloudAlbumService : Service(), ProcessListener {
    private var mLPCSManager: LPCSManager? = null

    override fun onStart(bundle: Bundle?) {
        mLPCSManager?.dispatchStatChange()
    }

    override fun onProcess(process: Int, bundle: Bundle?) {
        if (null == bundle) return
        // Bundle.getInt yields 0 for a missing key, so absent counts are forwarded as zero rather
        // than failing.
        val successCount = bundle.getInt("key_success_task")
        val failedCount = bundle.getInt("key_failed_task")
        val totalCount = bundle.getInt("key_total_task")
        val taskType = bundle.getInt("key_task_task_type")
        // A fresh bundle is built so only these four keys reach the manager; other entries of the
        // incoming bundle are not forwarded.
        val valueBundle = Bundle()
        valueBundle.putInt("key_success_task", successCount)
        valueBundle.putInt("key_failed_task", failedCount)
        valueBundle.putInt("key_total_task", totalCount)
        valueBundle.putInt("key_task_task_type", taskType)

        mLPCSManager?.dispatchSyncProgress(100, process, valueBundle)
    }

    override fun onSubProcess(childProcess: Int, process: Int, bundle: Bundle?) {
        if (null == bundle) return
        val childtaskUUID = bundle.getString("key_child_uuid")
        val successCount = bundle.getInt("key_success_task")
        val failedCount = bundle.getInt("key_failed_task")
        val totalCount = bundle.getInt("key_total_task")
        val taskType = bundle.getInt("key_task_task_type")
        val valueBundle = Bundle()
        // The child task's own progress travels under key_task_progress, while the overall process
        // goes as the second dispatch argument.
        valueBundle.putInt("key_task_progress", childProcess)
        valueBundle.putInt("key_success_task", successCount)
        valueBundle.putInt("key_failed_task", failedCount)
        valueBundle.putInt("key_total_task", totalCount)
        valueBundle.putString("key_uuid", childtaskUUID)
        valueBundle.putInt("key_task_task_type", taskType)

        mLPCSManager?.dispatchSyncProgress(100, process, valueBundle)
    }

    override fun onFinish(bundle: Bundle?) {
        if (null == bundle) return
        val successCount = bundle.getInt("key_success_task")
        val failedCount = bundle.getInt("key_failed_task")
        val totalCount = bundle.getInt("key_total_task")
        val taskType = bundle.getInt("key_task_task_type")
        // Success needs a non-negative total and either every task succeeded or none failed: total
        // 10, success 8, failed 0 gives true; total 10, success 8, failed 2 gives false; total -1
        // gives false whatever the other counts.
        val resultCode = totalCount >= 0 && (totalCount == successCount || failedCount == 0)
        val valueBundle = Bundle()
        valueBundle.putInt("key_success_task", successCount)
        valueBundle.putInt("key_failed_task", failedCount)
        valueBundle.putInt("key_total_task", totalCount)
        valueBundle.putInt("key_task_task_type", taskType)

        mLPCSManager?.dispatchSyncEnd(resultCode, null, valueBundle)
        mLPCSManager?.dispatchStatChange()
    }

    override fun onTaskEvent(taskInfo: TaskInfo?) {
        if (null == taskInfo) return
        // task status 6 or 4
        if (taskInfo.status == 6 || taskInfo.status == 4) {
            // Only these two statuses are forwarded; the progress argument is -1 here instead of a
            // count, and the task type is sent as its enum ordinal.
            val valueBundle = Bundle()
            valueBundle.putString("key_uuid", taskInfo.uuid)
            valueBundle.putInt("key_task_task_type", taskInfo.taskType.ordinal)
            valueBundle.putString("key_task_result", taskInfo.result.toString())

            mLPCSManager?.dispatchSyncProgress(100, -1, valueBundle)
        }
    }

    override fun onBind(intent: Intent): IBinder {
        V5TraceEx.traceExternalEvent("Photoapp_St", null, null, "ZUIS_Photoapp")

        val applicationContext: Context = applicationContext
        // The listener is registered before mLPCSManager exists, so a callback in that window
        // finds a null manager and is ignored.
        TaskCenterManager.registerListener(TaskParams.Photo(applicationContext), this)
        broadcastListener()
        mLPCSManager = LPCSManager(
            applicationContext
        )
        // The manager itself is the IBinder returned to the client.
        return mLPCSManager!!
    }

    override fun onDestroy() {
        super.onDestroy()
        if (null != mLPCSManager) {
            mLPCSManager!!.onDestroy()
        }
        clearLoginStateListener()
        // Removes every listener registered for photo task params, not only this service.
        TaskCenterManager.unRegisterAllListener(TaskParams.Photo(applicationContext))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // START_NOT_STICKY: if the process is killed, the system does not recreate the service
        // unless new start intents are pending.
        return Service.START_NOT_STICKY
    }

    private val stateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Both registered actions lead to the same state-change dispatch; the action is only
        // logged.
        override fun onReceive(context: Context?, intent: Intent?) {
            LogUtil.d(TAG, "stateReceiver onReceive action ${intent?.action}")
            mLPCSManager?.dispatchStatChange()
        }
    }

    private fun broadcastListener() {
        // Registration failures are logged and swallowed, so onBind still returns the manager.
        try {
            val filter = IntentFilter("com.lenovo.lsf.action.LENOVOUSER_STATUS")
            filter.addAction("android.net.conn.CONNECTIVITY_CHANGE")
            applicationContext.registerReceiver(stateReceiver, filter)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.e(TAG, "loginStateListen login $e")
        }
    }

    private fun clearLoginStateListener() {
        try {
            // unregisterReceiver throws when the receiver is not registered, as after a failed
            // registration; that exception is caught and logged.
            applicationContext.unregisterReceiver(stateReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
            LogUtil.e(TAG, "clearLoginStateListener $e")
        }
    }

    companion object {
        const val TAG = "CloudAlbumService"
    }
}
