/*
 * Builds a Handler bound to the main looper, so posted work runs on the UI thread.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.os.Handler
import android.os.Looper

internal fun NStorageDetailFragment.createMainHandler(): Handler {
    return Handler(Looper.getMainLooper())
}
