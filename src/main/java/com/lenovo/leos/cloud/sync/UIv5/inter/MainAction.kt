/*
 * Keeps state for sign-in and backup prompts and fills caller format strings with its day and
 * sign-in counters.
 */
package com.lenovo.leos.cloud.sync.UIv5.inter

import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager

class MainAction {

    val isSignInEnable:Boolean
        get() = false
    var needShow = false
    
    var activityID :String? = null
    var signInIndex = 0
    var signInCount = 2
    var days = 7

    val isBackupEnable:Boolean
        get() = !(SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false))
                && !backuped

    var backuped = false


    fun formatSignIn(formater:String):String {
        // Arguments go in the order days, signInCount, signInIndex, signInCount; with the defaults
        // that is 7, 2, 0, 2.
        return String.format(formater, days, signInCount, signInIndex, signInCount)
    }

    fun formatBackup(formater: String):String {
        return String.format(formater, days)
    }
}
