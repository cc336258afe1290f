/*
 * Reads the getST_Contact value off the main thread, or fetches one through getST when it is
 * empty. It installs NetworkHelper's headers on the shared OkHttpFacade client, then runs block
 * back in the caller's context.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.text.TextUtils
import androidx.fragment.app.Fragment
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.syteza.net.OkHttpFacade
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun Fragment.addCommonHeaderThen(block: () -> Unit) {
    withContext(Dispatchers.IO) {
        val st = LsfWrapper.getST_Contact()
        val st2 = if (TextUtils.isEmpty(st)) LsfWrapper.getST("contact.cloud.lps.lenovo.com", true) else st
        val map = NetworkHelper.getHeader(st2)
        OkHttpFacade.getInstance().addCommonHeaders(map)
    }
    block()
}
