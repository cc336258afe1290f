/*
 * Keeps process-wide flags for one-time prompts, backed by persistent settings. Each first-time
 * check reads a stored flag that defaults to true, clears it in storage, and marks in a field that
 * it was read, so later calls in the same process skip storage. A guide prompt is shown only when
 * all four auto-sync switches are off and at least 30 days have passed since a stored timestamp.
 * It also records the last operation time, clears a new-version flag, and starts a preload of
 * recent app groups whose callback sets hasAppRestoreData.
 */
package com.lenovo.leos.cloud.sync.UIv5

import android.content.Context
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager

object V5Conf {

    private val FIRST_LOGIN = "lesync.V5.CFG.FIRST.LOGIN"
    val FIRST_MAIN = "lesync.V5.CFG.FIRST.MAIN"
    val FIRST_CHECK_PHOTO_BACKUP = "lesync.V5.CFG.FIRST.CHECK.PHOTO,BACKUP"
    /**
     * This is 30 days in milliseconds, 2,592,000,000. The L literal keeps the product a Long,
     * since the value exceeds the Int range.
     */
    private val TIME_INTERAL = 1000L * 60 * 60 * 24 * 30
    var firstLogin = false
    var firstPhotoBackupSetting = false
    var readFirstLoginSetting = false
    var readFirstMainSetting = false
    var hasAppRestoreData = false

    /**
     * Returns true at most once per process, and only while the stored flag is still true. The
     * second call returns false even if the first returned true.
     */
    fun isFirstCheckPhotoBackup(): Boolean {
        return if (!firstPhotoBackupSetting) {
            firstPhotoBackupSetting = true
            val firstCheck = SettingTools.readBoolean(FIRST_CHECK_PHOTO_BACKUP, true)
            if (firstCheck) {
                SettingTools.saveBoolean(FIRST_CHECK_PHOTO_BACKUP, false)
            }
            firstCheck
        } else {
            false
        }
    }
//联系人 短信 通话记录，照片都没有开启自动备份时展现，间隔至少30天
    fun needShowGuideAutoBackUpActivity(context: Context): Boolean {
        var isShow: Boolean
            val autoContact = SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false)
            val autoSms = SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC", false)
            val autoCall = SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC", false)
            val autoPhoto = SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false)
            isShow = !(autoContact || autoSms|| autoPhoto || autoCall)
            if (!isShow) {
                return false
            }

        val lastTime = SettingTools.readLong("show_guide_auto_back_up_time", 0L)
        val now = System.currentTimeMillis()
        // Example: with nothing stored, lastTime is 0, so the gap passes the 30-day mark, now is
        // saved and the result is true. A call 29 days later then returns false.
        return if (now - lastTime >= TIME_INTERAL) {
            SettingTools.saveLong("show_guide_auto_back_up_time", now)
            true
        } else {
            false
        }
    }

    private fun isZuiDesktop(context: Context): Boolean {
        var result: Boolean
        try {
            context.packageManager.getPackageInfo("com.syteza.launcher", 0)
            result = true
        } catch (e: Exception) {
            e.printStackTrace()
            result = false
        }

        return result
    }

    /**
     * Unlike the other first-time checks, later calls return the cached first answer rather than
     * false. The check is repeated under the lock so that a thread that waited does not read the
     * flag after the first thread cleared it, which would set firstLogin to false.
     */
    fun isFirstLogin(): Boolean {
        return if (!readFirstLoginSetting) {
            synchronized(this) {
                if (!readFirstLoginSetting) {
                    firstLogin = SettingTools.readBoolean(FIRST_LOGIN, true)
                    SettingTools.saveBoolean(FIRST_LOGIN, false)
                    readFirstLoginSetting = true
                }
            }
            firstLogin
        } else {
            firstLogin
        }
    }

    /**
     * Returns true while isFirstLogin has not yet cleared the stored flag, or when that call found
     * this to be the first login.
     */
    fun isFirstIn(): Boolean = firstLogin || SettingTools.readBoolean(FIRST_LOGIN, true)

    fun isFirstMain(): Boolean {
        return if (!readFirstMainSetting) {
            readFirstMainSetting = true
            val firstMain = SettingTools.readBoolean(FIRST_MAIN, true)
            if (firstMain) {
                SettingTools.saveBoolean(FIRST_MAIN, false)
            }
            firstMain
        } else {
            false
        }
    }

    fun recordOpTime() {
        SettingTools.saveLong("lastOperationTime", System.currentTimeMillis())
    }

    fun clearHasNewVersionFlag() {
        SettingTools.saveBoolean("hasNewVersion", false)
    }

    fun loadFirstRestoreData() {
        PreloadTask.getInstance().startLoad("PRELOAD_TYPE_RECENT_APP_V5", {
            CloudAppManagerImpl(HttpRequestMachine()).queryRecentAppGroup()
        }, { data ->
            if (data.result == 0) {
                // A null or non-list payload counts as empty. hasAppRestoreData is only ever set
                // to true here and is never reset.
                val isEmpty = (data.data as? List<*>)?.isEmpty() ?: true
                if (!isEmpty) {

                    hasAppRestoreData = true
                }
            }
        })
    }
}
