/*
 * Schedules and runs background album sync work, handing each run to SyncAdapter.onPerformSync.
 * scheduleWork stores the operation bits, account name and account type under the keys that
 * onHandleWork and SyncAdapter read back; on Lollipop and later it goes through
 * JobIntentService.schedule with job id 1004, on older releases through enqueueWork with job id
 * 1003. Every entry point except cancelScheduleWork returns without doing anything when
 * PermissionM.isAccountSupport reports true.
 */
package com.syteza.cloudservice.sync

import android.accounts.Account
import android.annotation.SuppressLint
import android.app.job.JobScheduler
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.PersistableBundle

import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.syteza.cloudservice.sync.common.JobIntentService
import com.syteza.cloudservice.sync.dao.LeSyncStatDao

/**
 * A [JobIntentService] subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 *
 */
@SuppressLint("NewApi")
class JobSyncService : JobIntentService() {

    override fun onHandleWork(work: Intent) {
        // The Account is rebuilt from the two string extras, and the whole extras bundle,
        // including sync_operation, is passed on as the sync extras.
        SyncAdapter.onPerformSync(
            applicationContext,
            Account(work.getStringExtra("accountName"), work.getStringExtra("accountType")),
            work.extras
        )
    }

    companion object {
        private const val JOB_ID = 1003

        fun enqueueWork(context: Context, work: Intent) {
            if (PermissionM.isAccountSupport(context)) {
                LogUtil.w("enqueueWork", "isAccountSupport")
                return
            }
            JobIntentService.enqueueWork(context, JobSyncService::class.java, JOB_ID, work)
        }


        fun scheduleWork(context: Context) {
            if (PermissionM.isAccountSupport(context)) {
                LogUtil.w("JobSyncService", "isAccountSupport")
                return
            }
            if (LsfWrapper.isUserLogin()) {
                val userName =  LsfWrapper.getUserName()
                if(userName == null){
                    LogUtil.e("scheduleWork userName is null")
                }else{
                    // Op 63 is 1+2+4+8+16+32, every bit SyncAdapter handles; force is false, so
                    // the sync-enabled setting is honoured.
                    scheduleWork(context, 63, userName, "com.lenovo.lsf.account", false)
                }
            } else {
                LogUtil.e("scheduleWork logout")
            }
        }

        fun scheduleWork(
            context: Context,
            op: Int,
            accountName: String,
            accountType: String,
            force: Boolean = true
        ) {
            if (PermissionM.isAccountSupport(context)) {
                LogUtil.w("scheduleWork", "isAccountSupport")
                return
            }
            // Unless forced, nothing is scheduled while LeSyncStatDao reports sync disabled; the
            // default force of true skips this check.
            if (!force) {
                if (!LeSyncStatDao.getInstance().isSyncEnable()) {
                    return
                }
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                JobIntentService.schedule(
                    context,
                    ComponentName(context, JobSyncService::class.java),
                    1004,
                    PersistableBundle().apply {
                        putInt("sync_operation", op)
                        putString("accountName", accountName)
                        putString("accountType", accountType)
                    })
            } else {
                enqueueWork(context, Intent().apply {
                    putExtra("sync_operation", op)
                    putExtra("accountName", accountName)
                    putExtra("accountType", accountType)
                })
            }
        }

        fun cancelScheduleWork(context: Context){
            // Cancels only job id 1004, used by scheduleWork's Lollipop branch; work queued under
            // 1003 through enqueueWork is not cancelled here.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                (context.getSystemService(Context.JOB_SCHEDULER_SERVICE) as? JobScheduler)?.cancel(
                    1004
                )
            }
        }

    }
}
