/*
 * Runs the automatic backup on the IntentService worker thread. startActionFoo sends an intent
 * carrying ACTION_FOO and, on Android 8.0 and later, starts the service in the foreground.
 * onStartCommand then posts an ongoing low-importance notification before passing the intent to
 * the IntentService queue. onHandleIntent sends ACTION_FOO to handleActionFoo, which starts
 * AutoBackupTask and waits until TaskHoldersManager stops reporting task mode 11. It then drops
 * the notification.
 */
package com.lenovo.leos.cloud.sync.common.service

import android.app.IntentService
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.os.Build

import androidx.core.app.NotificationCompat

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask

/**
 * This is the only action onHandleIntent acts on, and startActionFoo is the only place shown that
 * sets it.
 */
private const val ACTION_FOO = "com.lenovo.leos.cloud.sync.common.service.action.FOO"


/**
 * 自动备份执行入口
 */
class SyncBackgroundService : IntentService("SyncBackgroundService") {
    override fun onHandleIntent(intent: Intent?) {
        // A null intent or any other action does nothing.
        when (intent?.action) {
            ACTION_FOO -> {
                handleActionFoo()
            }
        }
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // This uses the same version check as startActionFoo, so a service launched with
        // startForegroundService always reaches startForeground.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtil.d("SyncBackgroundService", "startForeground")
            // 在Android8.0中为应用进程提供了一个思路,就是可以使用startForegroundService去启动服务,
            // 但是必须在启动后5s内为该服务显示一个通知（Notification）,否则会发ANR.
            val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
            val name = resources.getString(R.string.notification_channel_name)
            val mNotificationChannelId = "lesync_notification"
            val channel = NotificationChannel(mNotificationChannelId, name, NotificationManager.IMPORTANCE_LOW)
            nm.createNotificationChannel(channel)
            val content = this@SyncBackgroundService.getString(R.string.v56_sync_task_running)
            val notification = NotificationCompat.Builder(applicationContext, mNotificationChannelId)
                    .setContentTitle(content)
                    .setSmallIcon(R.drawable.noti_logo)
                    .setOngoing(true)
                    .build()

            // Each start reuses notification id 111, so repeated starts update one notification
            // instead of adding more.
            startForeground(TASK_ID, notification)
        }
        // The super call queues the intent for onHandleIntent on the worker thread; without it no
        // backup would run.
        return super.onStartCommand(intent, flags, startId)
    }

    /**
     * Handle action Foo in the provided background thread.
     */
    private fun handleActionFoo() {
        // The loop below waits on TaskHoldersManager, not on execute returning. If mode 11 is not
        // marked running, it exits after one 100 ms sleep.
        AutoBackupTask.getIntance(this).execute()
        do {
            try {
                // An interrupt is only logged, and polling goes on.
                Thread.sleep(100)
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }

        } while (TaskHoldersManager.isTaskRunning(11))
        // 后台自动备份完成
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            LogUtil.d("SyncBackgroundService", "stopForeground")
            // Passing true also removes the notification posted in onStartCommand.
            stopForeground(true)
        }
    }

    companion object {
        const val TASK_ID = 111

        /**
         * Starts this service to perform action Foo. If
         * the service is already performing a task this action will be queued.
         *
         * @see IntentService
         */
        @JvmStatic
        fun startActionFoo(context: Context) {
            val intent = Intent(context, SyncBackgroundService::class.java).apply {
                action = ACTION_FOO
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                context.startForegroundService(intent)
            } else {
                context.startService(intent)
            }
        }
    }
}
