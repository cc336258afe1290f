/*
 * Hands off to a separately installed cloud service package when this build is not that package
 * and the installed package has version code 50200 or higher. In that case it starts the package's
 * sync settings action in a fresh task and returns true. Otherwise, or on any exception, it
 * returns false.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.content.Context
import android.content.Intent

object V52LaunchHelper {
    fun checkAndStartCloudService(context: Context): Boolean {
        try {
            if (!V5AppMeta.isCloudServicePkg()) {
                // getPackageInfo throws NameNotFoundException when the package is not installed,
                // and the empty catch turns that into a false result.
                val packageInfo = context.packageManager.getPackageInfo("com.syteza.cloudservice", 0)
                if (packageInfo != null) {
                    var pkgVer = packageInfo.versionCode
                    if (pkgVer >= 50200) {
                        val intent = Intent("com.syteza.cloudservice.intent.action.SYNC_SETTING")
                        intent.addCategory(Intent.CATEGORY_DEFAULT)
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                        // NEW_TASK allows starting from a non-activity context. CLEAR_TASK clears
                        // any existing task of the target before it opens.
                        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                        context.startActivity(intent)
                        return true
                    }
                }
            }
        } catch (e: Exception) {
        }
        return false
    }
}
