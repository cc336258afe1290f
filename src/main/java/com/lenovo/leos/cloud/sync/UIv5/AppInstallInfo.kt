package com.lenovo.leos.cloud.sync.UIv5

import android.graphics.drawable.Drawable

/**
 * A downloaded APK whose app is not installed, shown on the "apps to install" card. Two entries
 * are equal when they name the same package, version and label; the icon is loaded anew on each
 * scan and takes no part in it.
 */
data class AppInstallInfo(
    var appname: String? = null,
    var pkgname: String? = null,
    var vername: String? = null,
    var vercode: Int = 0
) {
    var icon: Drawable? = null
}
