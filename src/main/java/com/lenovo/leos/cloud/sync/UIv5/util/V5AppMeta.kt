/*
 * Supplies fixed build metadata and the distribution channel read from the manifest meta-data.
 * channel falls back to "0" on failure, and isZuiTransferVersion compares the channel against one
 * fixed name.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.content.pm.PackageManager
import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.TheApp

object V5AppMeta {
    fun buildVer():String{
        return "277604"
    }

    fun isCloudServicePkg():Boolean{
        return false
    }

    fun isZuiTransferVersion():Boolean{
        return channel().equals("zuitransfer")
    }

    fun channel():String{
        try {
            val context = TheApp.getApp()
            val appInfo = context.packageManager.getApplicationInfo(context.packageName, PackageManager.GET_META_DATA)
            // The string template turns a missing key into "null" instead of failing. A null
            // metaData bundle throws here and ends in the "0" fallback.
            return "${appInfo.metaData.get("lenovo:channel")}"
        } catch (e: Exception) {
            LogHelper.w("can't get lenovo:channel", e)
        }
        return "0"
    }
}
