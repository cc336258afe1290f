/*
 * Posts a privacy-agreement notification only when the app is in the background, the
 * "PRIVACY_DIALOG" flag is not set, the user has not clicked an earlier notice, and the timing
 * checks in checkCondition pass. Both flags and the last check time are read from SettingTools.
 * Only checkCondition writes that time, and it does so under a lock. Callers get one shared
 * instance from getInstance and call doNotify.
 */
package com.lenovo.leos.cloud.sync.common.auto

import android.content.Context
import com.lenovo.base.lib.TheApp
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.sync.common.util.Devices

/**
 * 乐云隐私协议通知帮助类
 */
class PrivacyNotifyHeleper private constructor(private val context: Context) {
    companion object {
        const val LAST_PRIVACY_NOTIFY_CHECK_TIME = "last_privacy_notify_time"
        const val DO_CLICK_PRIVACY_NOTIFY = "do_click_privacy_notify"

        private const val TAG = "PrivacyNotifyHeleper"

        /**
         * 每次检查间隔5天
         */
        private const val CHECK_PRIVACY_NOTIFY_INTERVAL = 5 * 24 * 60 * 60 * 1000L

        @Volatile
        private var instance: PrivacyNotifyHeleper? = null

        /**
         * Double-checked locking on the volatile field means at most one instance is built. Later
         * calls ignore arg and return the instance made with the first context.
         */
        fun getInstance(arg: Context): PrivacyNotifyHeleper {
            return instance ?: synchronized(this) {
                instance ?: PrivacyNotifyHeleper(arg).apply {
                    instance = this
                }
            }
        }
    }

    /**
     * The checks run cheapest first, and checkCondition comes last because it is the only one that
     * writes state. So a foreground app or an already accepted agreement never moves the stored
     * check time.
     */
    fun doNotify() {
        if (TheApp.isRunningForeground()) {
            LogUtil.d(TAG, "乐云在前台运行")
            return
        }
        // 判断是否同意过协议
        if (SettingTools.readBoolean("PRIVACY_DIALOG",
                false)
        ) {
            LogUtil.d(TAG, "已同意乐云的协议弹窗")
            return
        }
        // 判断用户是否已经点击过协议通知
        if (SettingTools.readBoolean(DO_CLICK_PRIVACY_NOTIFY,
                false)
        ) {
            LogUtil.d(TAG, "用户已经点击过协议弹窗")
            return
        }

        if (!checkCondition()) {
            return
        }

        NotifyUtils.showPrivacyNotification(context)
    }

    private fun checkCondition(): Boolean {
        // The lock keeps the read, compare and save of the check time together, so two threads
        // cannot both pass the five-day check.
        synchronized(TAG) {
            val currentTime = System.currentTimeMillis()
            val lastCheckTime = SettingTools.readLong(LAST_PRIVACY_NOTIFY_CHECK_TIME,
                0L)
            val gapTime = currentTime - lastCheckTime
            // Example: last check at 1,000 and now at 432,001,000 gives a gap of exactly
            // 432,000,000, which is not below the interval, so the check passes. If the time
            // window check then fails, nothing is saved and the next call tries again.
            if (gapTime >= 0) {
                if (gapTime < CHECK_PRIVACY_NOTIFY_INTERVAL) {
                    LogUtil.d(TAG, "2次协议通知检查时间小于5天，退出发出通知")
                    return false
                }

                val isInTimeValue = Devices.isInTime()
                if (!isInTimeValue) {
                    LogUtil.d(TAG, "当前时间段不允许发送通知")
                    return false
                }
                LogUtil.d(TAG, "当前时间段在08：-22之间")
                // 保存检查时间 用于下次统计2次检查时间
                SettingTools.saveLong(LAST_PRIVACY_NOTIFY_CHECK_TIME,
                    currentTime)
                return true
            } else {
                LogUtil.d(TAG, "当前时间小于上次检查时间，说明系统时间有修改，退出检查")
                SettingTools.saveLong(LAST_PRIVACY_NOTIFY_CHECK_TIME,
                    currentTime)
                return false
            }
        }
    }
}
