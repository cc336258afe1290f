/*
 * Bound service that hands out a LeBackupTransport binder; a VerifyError while building the
 * transport is logged instead of crashing.
 */
package com.lenovo.leos.cloud.sync.lebackup

import android.app.Service
import android.content.Intent
import android.os.IBinder
import com.lenovo.leos.cloud.lcp.common.util.LogUtil

class LeBackupService : Service() {
    private var sTransport: LeBackupTransport? = null

    override fun onCreate() {
        if (sTransport == null) {
            try {
                sTransport = LeBackupTransport(this)
            } catch (e: VerifyError) {
                LogUtil.e(e)
            }
        }
    }

    /**
     * Yields a null binder when the transport could not be built.
     */
    override fun onBind(intent: Intent): IBinder? = sTransport?.let { it.asBinder() }
}
