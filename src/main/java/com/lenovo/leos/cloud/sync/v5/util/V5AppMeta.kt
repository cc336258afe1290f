/*
 * Reads the lenovo:channel value from the app's manifest meta-data, falls back to "0" on any
 * exception, and compares it with the zuitransfer channel.
 */
package com.lenovo.leos.cloud.sync.v5.util

import android.content.Context
import android.content.pm.PackageManager

import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.TheApp

object V5AppMeta {

    fun channel(): String {
        try {
            val context: Context = TheApp.getApp()
            val appInfo = context.packageManager
                    .getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // An absent key gives the string "null" here, not "0".
            return appInfo.metaData["lenovo:channel"].toString()
        } catch (e: Exception) {
            LogHelper.w("can't get lenovo:channel", e)
        }
        return "0"
    }

    fun isZuiTransferVersion(): Boolean {
        return "zuitransfer" == channel()
    }
}
