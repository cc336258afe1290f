/*
 * Boolean checks for server reachability, a usable value from LsfWrapper.getST_Contact, and
 * contact read and write permission.
 */
package com.lenovo.leos.cloud.sync.common

import android.content.Context
import android.text.TextUtils
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper

object V52ErrorPreAvoid {
    fun isServiceAvailable(): Boolean {
        return NetWorkUtil.isServerReachable()
    }

    fun isLpustAvailable(): Boolean {
        try{
            if(LsfWrapper.isUserLogin()) {
                // Tries the lookup twice and succeeds only on a value longer than 10 characters; a
                // logged-out user or any exception yields false.
                for(i in 1..2) {
                    val lpust = LsfWrapper.getST_Contact()
                    if (!TextUtils.isEmpty(lpust) && lpust.length > 10) {
                        return true
                    }
                }
            }
        }catch (e: Exception){
            e.printStackTrace()
        }
        return false
    }

    fun checkPermission(context: Context): Boolean {
        return PermissionHelper.isContactCanReadAndWrite(context)
    }

}
