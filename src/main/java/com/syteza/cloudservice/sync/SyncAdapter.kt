/*
 * Runs the album sync steps chosen by a bit mask, whether invoked by the platform sync framework
 * through the adapter or directly by JobSyncService. Both paths meet in the companion
 * onPerformSync, which holds the SyncAdapter class lock so at most one run of these steps proceeds
 * at a time in the process. The inner method checks login, reads the sync_operation bits and runs
 * each matching AlbumUtils step, timing and logging it.
 */
package com.syteza.cloudservice.sync

import android.accounts.Account
import android.content.AbstractThreadedSyncAdapter
import android.content.ContentProviderClient
import android.content.Context
import android.content.SyncResult
import android.os.Bundle

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.syteza.cloudservice.sync.album.AlbumUtils

/**
 * Define a sync adapter for the app.
 *
 *
 * This class is instantiated in [SyncAdapterService], which also binds SyncAdapter to the system.
 *
 *
 * The system calls onPerformSync() via an RPC call through the IBinder object supplied by
 * SyncAdapterService.
 */
class SyncAdapter
/**
 * Creates a [SyncAdapter].
 *
 * @param context The [Context] in which to operate.
 * @param autoInitialize Passed on to [AbstractThreadedSyncAdapter].
 */
constructor(context: Context, autoInitialize: Boolean) : AbstractThreadedSyncAdapter(
    context, autoInitialize
) {
    override fun onPerformSync(
        account: Account?,
        extras: Bundle?,
        authority: String?,
        provider: ContentProviderClient?,
        syncResult: SyncResult?
    ) {
        // Authority, provider and syncResult are ignored; outcomes are not reported back through
        // syncResult.
        onPerformSync(context, account, extras)
    }

    companion object {
        private val TAG = "SyncAdapter"
        fun onPerformSync(
            context: Context,
            account: Account?,
            extras: Bundle?
        ) {
            // A second caller blocks here until the running sync finishes, so the steps of two
            // runs never interleave.
            synchronized(SyncAdapter::class.java) {
                onPerformSyncInner(context, account, extras)
            }
        }

        private fun onPerformSyncInner(
            context: Context, account: Account?,
            extras: Bundle?
        ) {
            LogUtil.d(
                TAG, "onPerformSync account ${account?.type} "
                        + "extras " + extras
            )
            if(!LsfWrapper.isUserLogin()){
                LogUtil.e(TAG, "logout")
                return
            }
            // Null extras ends the run; a bundle without the key gives 0, which matches no bit, so
            // nothing runs.
            val operation = extras?.getInt("sync_operation") ?: return
            var inittime: Long = System.currentTimeMillis()
            // Infix and binds tighter than ==, so this reads (operation and 1) == 1.
            if (operation and 1 == 1) {
                AlbumUtils.syncMediaDeletedStat(context, account)
                LogUtil.d(TAG, "syncMediaDeletedStat cost " + (System.currentTimeMillis() - inittime))
            }
            if (operation and 2 == 2) {
                inittime = System.currentTimeMillis()
                AlbumUtils.syncRecycleMediaDeletedStat(context, account)
                LogUtil.d(TAG, "syncRecycleMediaDeletedStat cost " + (System.currentTimeMillis() - inittime))
            }
            // Bits are tested in the fixed order 1, 2, 16, 4, 8, 32, so for op 20 (16+4) syncAlbum
            // runs before syncMedia, and with op 63 the backup notification comes last.
            if (operation and 16 == 16) {
                inittime = System.currentTimeMillis()
                val albums = AlbumUtils.syncAlbum(context, account)
                LogUtil.d(
                    TAG, "syncAlbum " + (albums?.size ?: null) + ") cost "
                            + (System.currentTimeMillis() - inittime)
                )
            }
            if (operation and 4 == 4) {
                inittime = System.currentTimeMillis()
                AlbumUtils.syncMedia(context, account)
                LogUtil.d(TAG, "syncMedia cost " + (System.currentTimeMillis() - inittime))
            }
            if (operation and 8 == 8) {
                inittime = System.currentTimeMillis()
                AlbumUtils.syncRecycleMedia(context, account)
                LogUtil.d(TAG, "syncRecycleMedia cost " + (System.currentTimeMillis() - inittime))
            }
            if (operation and 32 == 32) {
                LogUtil.d(TAG, "SYNC_NOTIFY")
                // notifyCloudAlbumAutoBackup returns at once while a backup is already running, so
                // repeated requests do not stack.
                AutoBackupHelper.notifyCloudAlbumAutoBackup(context)
            }
        }
    }
}
