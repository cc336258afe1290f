/*
 * Creates one SyncAdapter when the service is created and returns its binder to the sync framework
 * on every bind.
 */
package com.syteza.cloudservice.sync

import android.app.Service
import android.content.Intent
import android.os.IBinder

/**
 * Service that instantiates the [SyncAdapter] and returns its IBinder.
 *
 */
class SyncAdapterService : Service() {
    private lateinit var syncAdapter: SyncAdapter

    override fun onCreate() {
        super.onCreate()
        syncAdapter = SyncAdapter(this, true)
    }

    override fun onBind(intent: Intent?): IBinder? {
        return syncAdapter.syncAdapterBinder
    }
}
