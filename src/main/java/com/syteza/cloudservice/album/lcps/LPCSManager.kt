/*
 * Serves cloud album operations to other processes as an ILPCSManager binder: sign-in, space
 * usage, auto-sync switches, album, media and trash queries and edits, downloads, copy and cut,
 * and manual backup. Many entry points check the signed-in user, hand the work to a ThreadPool
 * thread, and answer through an ILPCSResultCallback only while that callback's binder is alive.
 * The answer is a result object picked by generateResultByType. Local rows are read and written
 * through CloudAlbumProvider URIs under MEDIA_URI, and changes are pushed by requesting a sync
 * from both ContentResolver and JobSyncService. Registered state observers live in one
 * binder-keyed map guarded by the manager's own monitor.
 */
package com.syteza.cloudservice.album.lcps

import android.accounts.Account
import android.content.ComponentName
import android.content.ContentResolver
import android.content.ContentUris
import android.content.ContentValues
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.NetworkInfo
import android.net.Uri
import android.os.Bundle
import android.os.IBinder
import android.os.Looper
import android.os.RemoteException
import android.text.TextUtils

import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.dao.impl.RecycleImageDaoImpl
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils
import com.lenovo.leos.cloud.lcp.task.BaseTask
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoBackupPreTask
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoCopyTask
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoCutTask
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.cloudservice.album.CloudAlbumProvider
import com.syteza.cloudservice.lpcs.ILPCSManager
import com.syteza.cloudservice.lpcs.ILPCSResultCallback
import com.syteza.cloudservice.lpcs.ILPCSStatObserver
import com.syteza.cloudservice.lpcs.LPCSCloudAlbums
import com.syteza.cloudservice.lpcs.LPCSMediaStore
import com.syteza.cloudservice.lpcs.LPCSPhotoDetail
import com.syteza.cloudservice.lpcs.LPCSResult
import com.syteza.cloudservice.lpcs.LPCSTrashBin
import com.syteza.cloudservice.lpcs.LPCSUsage
import com.syteza.cloudservice.sync.JobSyncService
import com.syteza.cloudservice.sync.SyncAdapter
import com.syteza.cloudservice.sync.album.AlbumUtils
import com.syteza.cloudservice.sync.album.ThumbnailType
import com.syteza.cloudservice.sync.common.IntentUtil
import com.syteza.cloudservice.sync.common.LPCSStat
import com.syteza.cloudservice.sync.common.LPCSSyncType
import com.syteza.cloudservice.sync.common.ThreadPool
import com.syteza.cloudservice.sync.dao.LeSyncStat
import com.syteza.cloudservice.sync.dao.LeSyncStatDao

import java.io.File
import java.io.IOException
import java.util.UUID

import org.json.JSONException

/**
 * One instance owns the observer registry. Incoming binder calls arrive on binder threads, so each
 * method below either does its work inline on the calling thread or posts it to ThreadPool.
 */
class LPCSManager(private val context: Context) : ILPCSManager.Stub() {

    private val mILPCSStatObservers = HashMap<IBinder, LPCSStatObserver>()

    /**
     * Fetches the account's cloud space as a two-element array. Callers treat index 0 as the total
     * and index 1 as what is still free; fetchSpaceUsage reports used as total minus free, so 100
     * and 30 give 70. Any exception from UserSpaceUtil is logged and replaced by the -1 pair.
     */
    private fun queryCloudSize(): LongArray {
        try {
            return UserSpaceUtil.getCloudSize()
        } catch (e: Exception) {
            LogUtil.e(TAG, "queryCloudSize $e")
        }
        // Callers detect this failure by a negative total: downloadPhoto, pickTrash, paste and
        // trySync report an error when index 0 is below zero. queryState reads only index 1, so it
        // reports STATE_NO_SPACE for this pair.
        return longArrayOf(-1, -1)
    }

    /**
     * Unlinks the death recipient of every registered observer and empties the registry, so no
     * wrapper stays linked to a client binder after teardown. linkedToDeath is cleared in finally,
     * so a failing unlink still leaves the wrapper marked as unlinked.
     */
    @Synchronized
    fun onDestroy() {
        for (observer in mILPCSStatObservers.values) {
            LogUtil.d(TAG, "onDestroy remove ${observer.observer.asBinder()}")
            if (observer.linkedToDeath) {
                try {
                    observer.observer.asBinder().unlinkToDeath(observer, 0)
                } catch (e: Exception) {
                    LogUtil.e(TAG, "onDestroy  unlinkToDeath error $e")
                } finally {
                    observer.linkedToDeath = false
                }
            } else {
                LogUtil.d(TAG, "onDestroy linkedToDeath false")
            }
        }
        // The map is cleared once after the loop rather than entry by entry while iterating
        // values, which would throw ConcurrentModificationException on a HashMap.
        mILPCSStatObservers.clear()
    }

    /**
     * Reduces the current conditions to a single LPCSStat. The checks run in priority order and
     * the first failing one wins. For example, a signed-in user with storage permission but no
     * connected network gets STATE_NET_BROKEN even if auto sync is also off. STATE_LOGINED is
     * returned only when every check passes and free space is above zero.
     */
    fun queryState(): LPCSStat {
        if (!ExternalStorageHelper.hasStoragePermissions(context)) {
            return LPCSStat.STATE_SECURITY
        }
        if (!LsfWrapper.isUserLogin(context)) {
            return LPCSStat.STATE_INIT
        }
        // isNetworkBroken returns true when some network is connected, so the negation selects
        // STATE_NET_BROKEN only when none is.
        if (!isNetworkBroken()) {
            return LPCSStat.STATE_NET_BROKEN
        }
        // A running photo task outranks the auto-sync switch, so any running photo task reports
        // STATE_SYNCING even when auto sync is closed.
        if (TaskCenterManager.isTaskRunning(TaskParams.Photo(context))) {
            return LPCSStat.STATE_SYNCING
        }
        if (!LeSyncStatDao.getInstance().isSyncEnable()) {
            return LPCSStat.STATE_AUTO_SYNC_CLOSE
        }
        // The space query runs on the calling thread and is reached only after every other check
        // has passed. Free space of zero or below, including the -1 failure value, gives
        // STATE_NO_SPACE.
        val ls = queryCloudSize()
        return if (ls.size == 2 && ls[1] <= 0) LPCSStat.STATE_NO_SPACE else LPCSStat.STATE_LOGINED
    }

    /**
     * Sends the current state ordinal, with a null bundle, to each observer. queryState runs
     * before the monitor is taken, so its space query does not block registration; only the loop
     * holds the lock. An exception from one observer is logged and the loop moves on to the next.
     */
    private fun dispatchObserver() {
        val stat = queryState()
        LogUtil.d(TAG, "dispatchObserver current stat $stat")
        @Suppress("SYNCHRONIZATION_ON_LOCAL_VARIABLE_OR_PARAMETER")
        synchronized(this) {
            for (observer in mILPCSStatObservers.values) {
                // Skips observers whose process has already died while their wrapper is still in
                // the map.
                if (observer.observer.asBinder().isBinderAlive) try {
                    observer.observer.onObserve(stat.ordinal, null)
                } catch (e: Exception) {
                    LogUtil.e(TAG, "dispatchObserver ${observer.observer} $e")
                }
            }
        }
    }

    /**
     * Asynchronous form of dispatchObserver: the caller returns at once, and the state query and
     * the callbacks happen on a new ThreadPool thread.
     */
    fun dispatchStatChange() {
        LogUtil.d(TAG, "dispatchStatChange")
        ThreadPool.runOnNewThread {
            dispatchObserver()
        }
    }

    /**
     * Forwards a sync progress report to live observers. Unlike dispatchStatChange, the calls run
     * on the caller's thread while the monitor is held, so registrations wait until every observer
     * has been called.
     */
    fun dispatchSyncProgress(total: Int, progress: Int, ex: Bundle?) {
        LogUtil.d(TAG, "dispatchSyncProgress $total  $progress $ex")
        @Suppress("SYNCHRONIZATION_ON_LOCAL_VARIABLE_OR_PARAMETER")
        synchronized(this) {
            for (observer in mILPCSStatObservers.values) {
                if (observer.observer.asBinder().isBinderAlive) try {
                    observer.observer.onSyncProgress(total, progress, ex)
                } catch (e: Exception) {
                    LogUtil.e(TAG, "dispatchSyncProgress ${observer.observer} $e")
                }
            }
        }
    }

    /**
     * Forwards the end of a sync, with its success flag, message and bundle. Liveness check,
     * per-observer error logging and locking are the same as in dispatchSyncProgress.
     */
    fun dispatchSyncEnd(success: Boolean, msg: String?, bundle: Bundle?) {
        LogUtil.d(TAG, "dispatchSyncEnd $success  $msg $bundle")
        @Suppress("SYNCHRONIZATION_ON_LOCAL_VARIABLE_OR_PARAMETER")
        synchronized(this) {
            for (observer in mILPCSStatObservers.values) {
                if (observer.observer.asBinder().isBinderAlive) try {
                    observer.observer.onSyncEnd(success, msg, bundle)
                } catch (e: Exception) {
                    LogUtil.e(TAG, "dispatchSyncEnd ${observer.observer} $e")
                }
            }
        }
    }

    // Returns true when any network is connected.
    override fun isNetworkBroken(): Boolean {
        // getSystemService can return null or another type, in which case the result stays false.
        // The loop has no break, so it inspects every NetworkInfo, and a single CONNECTED entry is
        // enough to return true.
        val mCM = context.getSystemService(Context.CONNECTIVITY_SERVICE)
        var networkBroken = false
        if (mCM is ConnectivityManager) {
            val allNetworkInfo = mCM.allNetworkInfo
            if (allNetworkInfo != null) {
                for (networkInfo in allNetworkInfo) {
                    if (networkInfo.state == NetworkInfo.State.CONNECTED) {
                        networkBroken = true
                    }
                }
            }
        }
        LogUtil.d(TAG, "isNetworkBroken value $networkBroken")
        return networkBroken
    }

    /**
     * A false first reading gets one more chance after a 10 ms pause. The returned value is always
     * the second reading, so even a true first reading is checked again. An interrupted sleep is
     * logged and the second check still runs.
     */
    override fun hasLogin(): Boolean {
        var isUserlogin = LsfWrapper.isUserLogin(context)
        if (!isUserlogin) {
            LogUtil.d(TAG, "hasLogin pre value $isUserlogin")
            try {
                Thread.sleep(10)
            } catch (e: Exception) {
                LogUtil.w(TAG, "hasLogin exception $e")
            }
        }
        isUserlogin = LsfWrapper.isUserLogin(context)
        LogUtil.d(TAG, "hasLogin value $isUserlogin")
        return isUserlogin
    }

    /**
     * If a user is already signed in, a plain successful LPCSResult goes back at once on the
     * calling thread. Otherwise the login activity of another package is started from the main
     * thread. The callback is not invoked on that path; its binder travels in the intent instead.
     */
    @Throws(RemoteException::class)
    override fun login(callback: ILPCSResultCallback?) {
        LogUtil.d(TAG, "login start ")
        if (LsfWrapper.isUserLogin(context)) {
            LogUtil.d(TAG, "login when isUserlogin = true")
            val result = generateResultByType()
            result.setSuccess(true)
            // A null callback yields alive == false, so nothing is sent.
            val alive = callback?.asBinder()?.isBinderAlive == true
            if (alive && callback != null) callback.onResult(result)
            return
        }
        ThreadPool.runOnMainThread {
            val loginIntent = Intent()
            val componentName = ComponentName(
                "com.lenovo.leos.cloud.sync", "com.lenovo.leos.cloud.sync.common.activity.LoginHelperActivity"
            )
            loginIntent.component = componentName
            // The bundle is stored under this package's name plus ".binder", and the binder inside
            // it under "binder"; the receiving activity has to read the same keys. A null callback
            // puts a null binder in the bundle.
            val key = "${context.packageName}.binder"
            val b = Bundle()
            b.putBinder("binder", callback?.asBinder())
            loginIntent.putExtra(key, b)
            // Calling startActivity from a context that is not an Activity requires
            // FLAG_ACTIVITY_NEW_TASK.
            loginIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            context.startActivity(loginIntent)
        }
    }

    /**
     * The login check runs on the binder thread and throws to the caller. The space query then
     * runs on a new thread and answers with an LPCSUsage, which is what generateResultByType(1)
     * builds.
     */
    override fun fetchSpaceUsage(callback: ILPCSResultCallback?) {
        LogUtil.d(TAG, "fetchSpaceUsage start check account")
        if (!LsfWrapper.isUserLogin()) {
            throw UnsupportedOperationException("未登录")
        }
        LogUtil.d(TAG, "fetchSpaceUsage start check")
        ThreadPool.runOnNewThread {
            val ls = queryCloudSize()
            LogUtil.d(TAG, "fetchSpaceUsage end $ls ")
            if (callback != null) {
                val result = generateResultByType(1)
                // Success requires the two-element shape and a total above zero, so the -1 failure
                // pair is reported as failure. The error code and message are filled in before the
                // outcome is known and stay on the result either way.
                result.setSuccess(ls.size == 2 && ls[0] > 0)
                result.setErrCode("-1")
                result.setErrMsg("network error")
                if (result.isSuccess) {
                    val usage = result as? LPCSUsage
                    if (usage != null) {
                        usage.setTotalSize(ls[0])
                        // Used is total minus free. A negative free value counts the whole total
                        // as used and also records a space_lack event. For example, total 100 and
                        // free 30 give used 70; total 100 and free -5 give used 100.
                        usage.setUsedSize(if (ls[1] < 0) ls[0] else ls[0] - ls[1])
                        if (ls[1] < 0) {
                            V5TraceEx.traceExternalEvent(
                                "Photoapp_Return",
                                "space_lack",
                                "0",
                                "ZUIS_Photoapp"
                            )
                        }
                    }
                }
                if (callback.asBinder().isBinderAlive) callback.onResult(result)
            }
        }
    }

    /**
     * Registers the observer under the monitor and links its death recipient. A duplicate throws
     * IllegalArgumentException. A failed linkToDeath, for example on a binder that is already
     * dead, is logged and the method returns without registering and without any dispatch. In
     * every other case, including a null observer, the current state is then pushed to all
     * observers from a new thread, which gives the new observer its first reading.
     */
    override fun observeSyncStat(observer: ILPCSStatObserver?) {
        LogUtil.w(TAG, "observeSyncStat")
        if (observer != null) {
            @Suppress("SYNCHRONIZATION_ON_LOCAL_VARIABLE_OR_PARAMETER")
            synchronized(this) {
                if (mILPCSStatObservers[observer.asBinder()] != null) {
                    throw IllegalArgumentException("Observer requested to register has been registered")
                }
                // The wrapper receives this manager and serves as the death recipient for the
                // client binder.
                val lpcsStatObserver = LPCSStatObserver(this, observer)
                try {
                    observer.asBinder().linkToDeath(lpcsStatObserver, 0)
                } catch (e: Exception) {
                    LogUtil.e(TAG, "observeSyncStat linkToDeath $e")
                    return
                }
                // Set only after linkToDeath succeeded, so onDestroy and forgetSyncStat attempt
                // unlinkToDeath only for links that exist.
                lpcsStatObserver.linkedToDeath = true
                mILPCSStatObservers[observer.asBinder()] = lpcsStatObserver
                LogUtil.d(TAG, "observeSyncStat add ${observer.asBinder()}")
            }
        }
        ThreadPool.runOnNewThread {
            dispatchObserver()
        }
    }

    /**
     * Reverse of observeSyncStat: removes the wrapper and unlinks its death recipient under the
     * monitor. The return inside the lock skips the warning below, which is logged only when the
     * binder had no entry. No state dispatch follows.
     */
    override fun forgetSyncStat(observer: ILPCSStatObserver?) {
        LogUtil.w(TAG, "forgetSyncStat")
        if (observer != null) {
            @Suppress("SYNCHRONIZATION_ON_LOCAL_VARIABLE_OR_PARAMETER")
            synchronized(this) {
                val service = mILPCSStatObservers[observer.asBinder()]
                if (service != null) {
                    mILPCSStatObservers.remove(observer.asBinder())
                    LogUtil.d(TAG, "forgetSyncStat remove ${observer.asBinder()}")
                    if (service.linkedToDeath) {
                        try {
                            service.observer.asBinder().unlinkToDeath(service, 0)
                        } catch (e: Exception) {
                            LogUtil.e(TAG, "forgetSyncStat  unlinkToDeath error $e")
                        } finally {
                            service.linkedToDeath = false
                        }
                    } else {
                        LogUtil.d(TAG, "forgetSyncStat linkedToDeath false")
                    }
                    return
                }
            }
            LogUtil.w(TAG, "forgetSyncStat observer that did not registered or had been clear")
        }
    }

    /**
     * Opens the space purchasing page through IntentUtil on the main thread. It is called directly
     * when already on the main thread and posted with ThreadPool.runOnMainThread otherwise. Throws
     * when no user is signed in.
     */
    override fun showPurchasingPage() {
        if (!LsfWrapper.isUserLogin()) {
            throw UnsupportedOperationException("未登录")
        }
        LogUtil.d(TAG, "showPurchasingPage ${Thread.currentThread()}")
        if (Thread.currentThread() === Looper.getMainLooper().thread) {
            IntentUtil.onClickGoTarget(context, "https://cloud.example/cloudspace/space-use?from=5")
        } else {
            ThreadPool.runOnMainThread {
                IntentUtil.onClickGoTarget(context, "https://cloud.example/cloudspace/space-use?from=5")
            }
        }
    }

    /**
     * When PermissionM reports account support, auto sync counts as on only if three things hold:
     * the device-wide master sync switch is on, the album authority is syncable for the signed-in
     * account, and the stored flag in LeSyncStatDao is set. Without account support, only the
     * stored flag decides.
     */
    override fun getToggleAutoSync(): Boolean {
        if (!LsfWrapper.isUserLogin()) {
            throw UnsupportedOperationException("未登录")
        }

        return if (PermissionM.isAccountSupport(context)) {
            val name = LsfWrapper.getUserName()
            val masterSyncable = ContentResolver.getMasterSyncAutomatically()
            // getIsSyncable returns a positive value for syncable, zero for not syncable and a
            // negative value when unknown, so only a positive value counts as syncable.
            val syncAble = ContentResolver.getIsSyncable(
                Account(name, "com.lenovo.lsf.account"),
                "com.lenovo.leos.cloud.sync.CloudAlbum"
            ) > 0
            val value = (masterSyncable && syncAble) && LeSyncStatDao.getInstance().isSyncEnable()
            LogUtil.d(TAG, "getToggleAutoSync masterSyncable $masterSyncable syncAble $syncAble")
            value
        } else {
            LeSyncStatDao.getInstance().isSyncEnable()
        }
    }

    /**
     * Registers a repeating framework sync with sync_operation 63 every 43200 seconds;
     * addPeriodicSync takes seconds, so this is every 12 hours. It also schedules the same
     * operation in JobSyncService for the account.
     */
    private fun configurePeriodicSync(account: Account, authority: String) {
        val b = Bundle()
        b.putInt("sync_operation", 63)
        ContentResolver.addPeriodicSync(
            account,
            authority,
            b,
            43200L
        )

        val accountName = account.name
        val accountType = account.type
        JobSyncService.scheduleWork(
            context,
            63,
            accountName,
            accountType
        )
    }

    private fun removePeriodicSync(account: Account, authority: String) {
        // removePeriodicSync only matches a periodic sync whose extras equal the ones used when it
        // was added, so this bundle must stay identical to the one in configurePeriodicSync.
        val b = Bundle()
        b.putInt("sync_operation", 63)
        ContentResolver.removePeriodicSync(
            account,
            authority,
            b
        )

        // Also cancels the job-based schedule made in configurePeriodicSync.
        JobSyncService.cancelScheduleWork(context)
    }

    /**
     * Asks for an immediate sync by two routes with the same extras: the framework sync for the
     * album authority and a JobSyncService work item. "force" and "expedited" are the string
     * values of ContentResolver's force and expedited extras. The intent carries no Account of its
     * own, so the bundle also holds the account name and type.
     */
    private fun requestSync(accountName: String, accountType: String) {
        val bundle = Bundle()
        bundle.putBoolean("force", true)
        bundle.putBoolean("expedited", true)
        bundle.putInt("sync_operation", 63)
        bundle.putString("accountName", accountName)
        bundle.putString("accountType", accountType)
        ContentResolver.requestSync(
            Account(accountName, accountType),
            "com.lenovo.leos.cloud.sync.CloudAlbum", bundle
        )

        val intent = Intent().apply { putExtras(bundle) }
        JobSyncService.enqueueWork(context, intent)
    }

    /**
     * Cancels framework syncs for the album authority on that account.
     */
    private fun cancelSync(accountName: String, accountType: String) {
        ContentResolver.cancelSync(Account(accountName, accountType), "com.lenovo.leos.cloud.sync.CloudAlbum")
    }

    /**
     * Applies the master switch in a fixed order. The stored flag is saved first, and if saving
     * fails nothing else changes. Then the framework settings and periodic schedule are set up or
     * removed. Next, turning on requests a sync, while turning off cancels backup tasks and
     * framework syncs. Finally, observers are told about the new state on a background thread.
     */
    private fun innerSetToggleAutoSync(value: Boolean, initAlbums: Boolean) {
        if (!LsfWrapper.isUserLogin()) {
            throw UnsupportedOperationException("未登录")
        }
        val s = System.currentTimeMillis()
        val accountName = LsfWrapper.getUserName()
        val result = LeSyncStatDao.getInstance().setSyncEnable(value)
        LogUtil.d(TAG, "setToggleAutoSync value result  $result  desire $value")
        if (!result) {
            LogUtil.e(TAG, "setSyncEnable failed")
            return
        }
        // Turning on also forces the device-wide master sync on. Turning off leaves master sync
        // untouched and only clears this account's syncable and automatic flags.
        if (value) {
            if (PermissionM.isAccountSupport(context)) {
                ContentResolver.setIsSyncable(
                    Account(accountName, "com.lenovo.lsf.account"),
                    "com.lenovo.leos.cloud.sync.CloudAlbum", 1
                )
                ContentResolver.setSyncAutomatically(
                    Account(accountName, "com.lenovo.lsf.account"),
                    "com.lenovo.leos.cloud.sync.CloudAlbum", true
                )
                ContentResolver.setMasterSyncAutomatically(true)
            }
            configurePeriodicSync(Account(accountName, "com.lenovo.lsf.account"), "com.lenovo.leos.cloud.sync.CloudAlbum")
        } else {
            if (PermissionM.isAccountSupport(context)) {
                ContentResolver.setIsSyncable(
                    Account(accountName, "com.lenovo.lsf.account"),
                    "com.lenovo.leos.cloud.sync.CloudAlbum", 0
                )
                ContentResolver.setSyncAutomatically(
                    Account(accountName, "com.lenovo.lsf.account"),
                    "com.lenovo.leos.cloud.sync.CloudAlbum", false
                )
            }
            removePeriodicSync(Account(accountName, "com.lenovo.lsf.account"), "com.lenovo.leos.cloud.sync.CloudAlbum")
        }
        if (value) {
            // This must come after the steps above. setToggleWlanOnly throws unless
            // getToggleAutoSync is true, and with account support that reads the master sync and
            // syncable settings just written. As a result, enabling auto sync always resets
            // wlan-only to true.
            setToggleWlanOnly(true)
            requestSync(accountName, "com.lenovo.lsf.account")
            if (initAlbums) {
                // Skipped when setToggleAlbumAutoSync turns the master switch on, because that
                // path passes false.
                LeSyncStatDao.init(context)
            }
        } else {
            // The params passed for clearing select BACK-type photo tasks.
            val params = TaskParams.Photo(context).apply { setTaskType(TaskHolder.TaskType.BACK) }
            TaskCenterManager.clearTasks(params)
            cancelSync(accountName, "com.lenovo.lsf.account")
        }
        dispatchStatChange()
        LogUtil.w(TAG, "setToggleAutoSync cost ${System.currentTimeMillis() - s}")
    }

    /**
     * The public form always runs LeSyncStatDao.init after enabling; the album-level path passes
     * false instead.
     */
    override fun setToggleAutoSync(turnOn: Boolean) {
        innerSetToggleAutoSync(turnOn, true)
    }

    /**
     * Reports false whenever auto sync is off, whatever the stored Wi-Fi flag says.
     */
    override fun getToggleWlanOnly(): Boolean {
        if (!LsfWrapper.isUserLogin()) {
            throw UnsupportedOperationException("未登录")
        }
        return getToggleAutoSync() && LeSyncStatDao.getInstance().isWIFIEnable()
    }

    /**
     * Allowed only while auto sync is on; otherwise it throws UnsupportedOperationException. The
     * value goes to both LeSyncStatDao and the SyncSwitcherManager key, so the two stores stay in
     * step.
     */
    override fun setToggleWlanOnly(wlanOnly: Boolean) {
        if (!LsfWrapper.isUserLogin()) {
            throw UnsupportedOperationException("未登录")
        }
        LogUtil.d(TAG, "setToggleWlanOnly value $wlanOnly")
        if (!getToggleAutoSync()) {
            throw UnsupportedOperationException("setToggleWlanOnly fail because toggleAutoSync unable")
        }
        LeSyncStatDao.getInstance().setWIFIEnable(wlanOnly)
        setValue("PHOTO_IS_AUTO_SYNC_WLAN", wlanOnly)
    }

    private fun setValue(key: String, value: Boolean) {
        SyncSwitcherManager.saveBoolean(key, value)
    }

    /**
     * Returns false when the master switch is off, or when no LeSyncStat row exists for the name
     * after LeSyncStatDao.formatAlbumName. Otherwise it returns the first matching row's
     * syncToggle. Also throws when no user is signed in.
     */
    override fun getToggleAlbumAutoSync(albumName: String?): Boolean {
        if (!LsfWrapper.isUserLogin()) {
            throw UnsupportedOperationException("未登录")
        }
        LogUtil.d(TAG, "getToggleAlbumAutoSync albumName $albumName")
        if (!getToggleAutoSync()) {
            LogUtil.d(TAG, "getToggleAlbumAutoSync album $albumName  toggle is disabled")
            return false
        }
        val dao = LeSyncStatDao.getInstance()
        val syncStatList = dao.queryBy("album_name=?", arrayOf(LeSyncStatDao.formatAlbumName(albumName)))
        if (syncStatList.isNullOrEmpty()) {
            LogUtil.d(TAG, "getToggleAlbumAutoSync album $albumName do not init")
            return false
        }
        val stat = syncStatList[0]
        return stat.syncToggle
    }

    /**
     * Saves one album's switch and then reconciles the master switch. Turning an album on while
     * the master is off turns the master on, without running LeSyncStatDao.init. Turning an album
     * off while the master is on turns the master off once no row with sync_toggle 1 remains. For
     * example, with album A on and B off, switching A off leaves the query empty, so auto sync is
     * disabled. An empty path or name returns quietly; a failed save throws IllegalStateException.
     */
    override fun setToggleAlbumAutoSync(albumName: String?, path: String?, autoSync: Boolean) {
        if (!LsfWrapper.isUserLogin()) {
            throw UnsupportedOperationException("未登录")
        }
        if (TextUtils.isEmpty(path) || TextUtils.isEmpty(albumName)) {
            LogUtil.w(TAG, "setToggleAlbumAutoSync path or albumName is empty")
            return
        }

        LogUtil.d(TAG, "setToggleAlbumAutoSync $albumName $path $autoSync")
        val dao = LeSyncStatDao.getInstance()
        val syncStat = LeSyncStat()
        syncStat.albumName = albumName
        syncStat.path = path
        syncStat.syncToggle = autoSync
        // Rows written here are typed as LPCSSyncType.ALBUM.
        syncStat.type = LPCSSyncType.ALBUM.ordinal
        val result = dao.save(syncStat)
        if (!result) {
            throw IllegalStateException("setToggleAlbumAutoSync database error")
        }

        LogUtil.d(TAG, "setToggleAlbumAutoSync albumName $albumName success")
        if (!getToggleAutoSync() && syncStat.syncToggle) {
            // 打开子相册的自动备份，自动开启总的这个自动备份
            LogUtil.e(TAG, "setToggleAlbumAutoSync when auto sync unable")
            innerSetToggleAutoSync(true, false)
        } else if (getToggleAutoSync() && !syncStat.syncToggle) {
            // 将所有相册的自动备份设为false，自动关闭总的自动备份
            val query = dao.queryBy("sync_toggle=?", arrayOf("1"))
            if (query.isEmpty()) {
                LogUtil.e(TAG, "setToggleAlbumAutoSync close when auto sync enable")
                setToggleAutoSync(false)
            }
        }
    }

    /**
     * Runs SyncAdapter.onPerformSync directly on the current thread with sync_operation 16, not
     * through the framework, so the caller waits for it. Returns true once that call comes back.
     */
    private fun requestAlbumSync(accountName: String, accountType: String): Boolean {
        val bundle = Bundle()
        bundle.putBoolean("force", true)
        bundle.putBoolean("expedited", true)
        bundle.putInt("sync_operation", 16)
        SyncAdapter.onPerformSync(context, Account(accountName, accountType), bundle)
        return true
    }

    /**
     * Counts album rows for the signed-in account. With at least one row, the answer is an
     * LPCSCloudAlbums holding the count and the provider URI that the client can query. With none,
     * or with a null cursor, an album sync runs inline and its return value becomes the result,
     * with no count or URI.
     */
    override fun fetchCloudAlbums(callback: ILPCSResultCallback?) {
        LogUtil.d(TAG, "fetchCloudAlbums")
        ThreadPool.runOnNewThread {
            val result = generateResultByType(5)
            val isLogin = LsfWrapper.isUserLogin(context)
            if (!isLogin) {
                result.setSuccess(false)
                result.setErrMsg("need login")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThread
            }
            val accountName = LsfWrapper.getUserName()
            val uri = Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "album")
            // use closes the cursor after the block, even when it returns early or throws. A null
            // cursor is treated as zero rows.
            context.contentResolver.query(
                uri, arrayOf("_id"),
                "account_name=? and account_type=?",
                arrayOf(accountName, "com.lenovo.lsf.account"), null
            ).use { c ->
                val count = c?.count ?: 0
                LogUtil.d(TAG, "fetchCloudAlbums album count $count")
                result.setSuccess(count > 0)
                if (result.isSuccess) {
                    val lpcsCloudAlbums = result as? LPCSCloudAlbums
                    if (lpcsCloudAlbums != null) {
                        lpcsCloudAlbums.setCount(count)
                        lpcsCloudAlbums.setUri(uri.toString())
                    }
                    val alive = callback?.asBinder()?.isBinderAlive == true
                    if (alive && callback != null) callback.onResult(result)
                } else {
                    LogUtil.d(TAG, "fetchCloudAlbums no data start sync")
                    result.setSuccess(requestAlbumSync(accountName, "com.lenovo.lsf.account"))
                    if (!result.isSuccess) {
                        result.setErrCode("1")
                        result.setErrMsg("sync waiting timeout")
                    }
                    val alive = callback?.asBinder()?.isBinderAlive == true
                    if (alive && callback != null) callback.onResult(result)
                }
            }
        }
    }

    /**
     * Name and login are checked on the binder thread. On the worker, the album is created in the
     * cloud first, and only a non-null cloud id leads to a local row. The outcome depends on that
     * id alone; the provider insert result is only logged.
     */
    override fun addCloudAlbum(name: String?, desc: String?, callback: ILPCSResultCallback?) {
        if (TextUtils.isEmpty(name)) {
            throw IllegalArgumentException("name can not be null")
        }
        if (!LsfWrapper.isUserLogin(context)) {
            throw UnsupportedOperationException("未登录")
        }
        LogUtil.d(TAG, "addCloudAlbum $name $desc")
        ThreadPool.runOnNewThread {
            val albumId = AlbumUtils.createAlbum(name)
            val result = generateResultByType()
            result.setSuccess(albumId != null)
            if (albumId != null) {
                val uri = Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "album")
                val values = ContentValues()
                values.put("cloud_id", albumId)
                values.put("album_name", name)
                values.put("account_name", LsfWrapper.getUserName())
                values.put("account_type", "com.lenovo.lsf.account")
                LogUtil.d(TAG, "addCloudAlbum ${context.contentResolver.insert(uri, values)}")
            }
            val alive = callback?.asBinder()?.isBinderAlive == true
            if (alive && callback != null) callback.onResult(result)
        }
    }

    /**
     * Renames in a fixed order, so the local row changes only after the cloud accepts. The steps
     * are: look up the row's cloud_id and current name, require the album's sync switch, rename in
     * the cloud, update the name through AlbumUtils.updateAlbumName, then write the new name to
     * the local row. The id is parsed before the thread starts, so a non-numeric id throws
     * NumberFormatException to the caller.
     */
    override fun renameCloudAlbum(id: String?, newName: String?, desc: String?, callback: ILPCSResultCallback?) {
        if (TextUtils.isEmpty(id) || TextUtils.isEmpty(newName)) {
            throw IllegalArgumentException("renameCloudAlbum  id or newName cannot be null")
        }
        if (!LsfWrapper.isUserLogin(context)) {
            throw UnsupportedOperationException("未登录")
        }
        val albumId = id!!.toLong()
        LogUtil.d(TAG, "renameCloudAlbum $id")
        ThreadPool.runOnNewThread {
            val result = generateResultByType()
            val uri = Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "album")
            val singleAlbumUri = ContentUris.withAppendedId(uri, albumId)
            var albumCloudId: String? = null
            var albumName: String? = null
            context.contentResolver.query(
                singleAlbumUri,
                arrayOf("cloud_id", "album_name"),
                null, null, null
            ).use { c ->
                if (c != null && c.moveToNext()) {
                    albumCloudId = c.getString(0)
                    albumName = c.getString(1)
                }
            }
            // A missing row leaves both values null and fails the request.
            if (TextUtils.isEmpty(albumCloudId) || TextUtils.isEmpty(albumName)) {
                LogUtil.d(TAG, "renameCloudAlbum bad album id $albumId")
                result.setSuccess(false)
                result.setErrMsg("cannot find album by id $id")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThread
            }
            if (!getToggleAlbumAutoSync(albumName)) {
                LogUtil.d(TAG, "renameCloudAlbum when AlbumAutoSync is disable")
                result.setSuccess(false)
                result.setErrMsg("renameCloudAlbum when AlbumAutoSync is disable")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThread
            }
            if (!AlbumUtils.renameCloudAlbumName(context, albumCloudId, newName)) {
                LogUtil.d(TAG, "renameCloudAlbum network error")
                result.setSuccess(false)
                result.setErrMsg("renameCloudAlbum network error")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThread
            }
            // One retry follows; its result is only logged, and the rename proceeds regardless.
            if (!AlbumUtils.updateAlbumName(albumName, newName)) {
                LogUtil.w(TAG, "renameCloudAlbum when updateDefaultRoot retry")
                LogUtil.w(TAG, "renameCloudAlbum when updateDefaultRoot retry "
                        + AlbumUtils.updateAlbumName(albumName, newName))
            }
            val values = ContentValues()
            values.put("album_name", newName)
            LogUtil.d(TAG, "renameCloudAlbum update local ${context.contentResolver.update(singleAlbumUri, values, null, null)}")
            result.setSuccess(true)
            val alive = callback?.asBinder()?.isBinderAlive == true
            if (alive && callback != null) callback.onResult(result)
        }
    }

    /**
     * Deleting needs the master auto sync switch on; with it off, the callback gets a failed plain
     * result. A provider delete that removes more than zero rows is followed by a media change
     * request with sync_operation 9.
     */
    override fun removeCloudAlbum(id: String?, callback: ILPCSResultCallback?) {
        if (TextUtils.isEmpty(id)) {
            throw IllegalArgumentException("removeCloudAlbum id cannot be null")
        }
        if (!LsfWrapper.isUserLogin(context)) {
            throw UnsupportedOperationException("未登录")
        }
        val albumId = id!!.toLong()
        LogUtil.d(TAG, "removeCloudAlbum $id")
        ThreadPool.runOnNewThread {
            val switchOn = getToggleAutoSync()
            if (!switchOn) {
                LogUtil.d(TAG, "removeCloudAlbum when sync switch is closed")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) {
                    val result = generateResultByType()
                    result.setSuccess(false)
                    callback.onResult(result)
                }
                return@runOnNewThread
            }
            val uri = Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "album")
            val singleAlbumUri = ContentUris.withAppendedId(uri, albumId)
            val result = context.contentResolver.delete(singleAlbumUri, null, null)
            val resultBean = generateResultByType()
            resultBean.setSuccess(result > 0)
            if (resultBean.isSuccess) {
                val name = LsfWrapper.getUserName()
                requestMediaChange(name, "com.lenovo.lsf.account", 9)
            }
            val alive = callback?.asBinder()?.isBinderAlive == true
            if (alive && callback != null) callback.onResult(resultBean)
        }
    }

    /**
     * Same inline SyncAdapter call as requestAlbumSync, with sync_operation 4.
     */
    private fun requestMediaSync(accountName: String, accountType: String): Boolean {
        val bundle = Bundle()
        bundle.putBoolean("force", true)
        bundle.putBoolean("expedited", true)
        bundle.putInt("sync_operation", 4)
        SyncAdapter.onPerformSync(context, Account(accountName, accountType), bundle)
        return true
    }

    /**
     * Same shape as fetchCloudAlbums, over the media table. A non-empty media list yields an
     * LPCSMediaStore with URI and count. An empty one runs requestMediaSync inline and reports
     * only its outcome.
     */
    override fun fetchMediaStore(callback: ILPCSResultCallback?) {
        LogUtil.d(TAG, "fetchMediaStore")
        ThreadPool.runOnNewThread {
            val result = generateResultByType(2)
            val isLogin = LsfWrapper.isUserLogin()
            if (!isLogin) {
                result.setSuccess(false)
                result.setErrMsg("need login")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThread
            }
            val accountName = LsfWrapper.getUserName()
            val uri = Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "media")
            context.contentResolver.query(
                uri, arrayOf("_id"),
                "account_name=? and account_type=?",
                arrayOf(accountName, "com.lenovo.lsf.account"), null
            ).use { c ->
                val count = c?.count ?: 0
                LogUtil.d(TAG, "fetchMediaStore media count $count")
                result.setSuccess(count > 0)
                if (result.isSuccess) {
                    val lpcsMediaStore = result as? LPCSMediaStore
                    if (lpcsMediaStore != null) {
                        lpcsMediaStore.setContentProviderAddress(uri.toString())
                        lpcsMediaStore.setCount(count)
                    }
                    val alive = callback?.asBinder()?.isBinderAlive == true
                    if (alive && callback != null) callback.onResult(result)
                } else {
                    LogUtil.d(TAG, "fetchMediaStore no data start sync")
                    result.setSuccess(requestMediaSync(accountName, "com.lenovo.lsf.account"))
                    if (!result.isSuccess) {
                        result.setErrCode("1")
                        result.setErrMsg("sync waiting timeout")
                    }
                    val alive = callback?.asBinder()?.isBinderAlive == true
                    if (alive && callback != null) callback.onResult(result)
                }
            }
        }
    }

    /**
     * Login is checked on the binder thread and the rest runs on a worker. The local _id is mapped
     * to its cloud_id, and AlbumUtils.queryImageDetail fetches the details for that id and
     * language. Each field is then copied into an LPCSPhotoDetail, with width and height narrowed
     * to Int.
     */
    override fun fetchPhotoDetails(photoId: String?, language: String?, callback: ILPCSResultCallback?) {
        LogUtil.d(TAG, "fetchPhotoDetails photoId $photoId language $language")
        if (!LsfWrapper.isUserLogin(context)) {
            throw UnsupportedOperationException("未登录")
        }
        ThreadPool.runOnNewThread {
            if (TextUtils.isEmpty(photoId)) {
                throw IllegalArgumentException("fetchPhotoDetails photoId or language cannot be null")
            }
            LogUtil.d(TAG, "fetchPhotoDetails start")
            val result = generateResultByType(3)
            // photoId must be numeric; toLong runs here on the worker thread.
            val uri = ContentUris.withAppendedId(
                Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "media"), photoId!!.toLong()
            )
            var cloudId: String? = null
            context.contentResolver.query(
                uri, arrayOf("cloud_id"), null, null, null,
                null
            ).use { c ->
                if (c != null && c.moveToNext()) {
                    cloudId = c.getString(0)
                } else {
                    result.setSuccess(false)
                    result.setErrMsg("can not find media info with photoId $photoId")
                    val alive = callback?.asBinder()?.isBinderAlive == true
                    if (alive && callback != null) callback.onResult(result)
                    // The labelled return passes out of the inline use block and ends the worker
                    // lambda; use still closes the cursor.
                    return@runOnNewThread
                }
            }
            val imageDetail = AlbumUtils.queryImageDetail(cloudId, language)
            result.setSuccess(imageDetail != null)
            if (result.isSuccess) {
                val detail = result as? LPCSPhotoDetail
                if (detail != null) {
                    detail.setPhotoTime(imageDetail.photoTime)
                    detail.setMake(imageDetail.make)
                    detail.setModel(imageDetail.model)
                    detail.setWidth(imageDetail.width.toInt())
                    detail.setHeight(imageDetail.height.toInt())
                    detail.setSize(imageDetail.size)
                    detail.setDetectedFileTypeName(imageDetail.detectedFileTypeName)
                    detail.setFocalLength(imageDetail.focalLength)
                    detail.setShutterSpeedValue(imageDetail.shutterSpeedValue)
                    detail.setFNumber(imageDetail.fNumber)
                    detail.setIsoSpeedRatings(imageDetail.isoSpeedRatings)
                    detail.setLocation(imageDetail.location)
                }
            }
            val alive = callback?.asBinder()?.isBinderAlive == true
            if (alive && callback != null) callback.onResult(result)
        }
    }

    /**
     * Runs entirely on the calling thread and signals problems by throwing. The space check comes
     * first: a negative free value with a positive total means the quota is exceeded, and a
     * negative total means the query failed. For example, (100, -5) throws "space unavailable".
     * (-1, -1) fails the first test because the total is not positive, and then throws "network
     * error".
     */
    override fun downloadPhoto(photoId: Long) {
        LogUtil.d(TAG, "downloadPhoto $photoId")
        if (!LsfWrapper.isUserLogin(context)) {
            throw UnsupportedOperationException("未登录")
        }
        val ls = queryCloudSize()
        if (ls[1] < 0 && ls[0] > 0) {
            V5TraceEx.traceExternalEvent("Photoapp_Return", "space_lack", "2", "ZUIS_Photoapp")
            LogUtil.w(TAG, "downloadPhoto 空间爆仓")
            throw UnsupportedOperationException("space unavailable")
        }
        if (ls[0] < 0) {
            LogUtil.e(TAG, "downloadPhoto query space error")
            throw UnsupportedOperationException("network error")
        }

        // The projection order fixes the indexes read below, from 0 for cloud_id through 14 for
        // mime_type.
        val uri = ContentUris.withAppendedId(Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "media"), photoId)
        context.contentResolver.query(
            uri,
            arrayOf(
                "cloud_id", "title",
                "width", "height", "origin",
                "_size",
                "compressd", "downurl",
                "supportRange", "cache_key",
                "original_time",
                "backup_time", "source",
                "album_name", "mime_type"
            ), null, null, null
        ).use { cursor ->
            if (cursor != null && cursor.moveToNext()) {
                LogUtil.d(TAG, "downloadPhoto count ${cursor.count}")
                // mime_type is read as an int: 0 builds an ImageInfo, anything else a
                // VideoImageInfo.
                val imageInfo = if (cursor.getInt(14) == 0)  ImageInfo() else VideoImageInfo()
                // The _id of the ImageInfo receives the cloud_id column.
                imageInfo._id = cursor.getLong(0)
                imageInfo.title = cursor.getString(1)
                imageInfo.width = cursor.getLong(2)
                imageInfo.height = cursor.getLong(3)
                imageInfo.originalAdlerKey = cursor.getString(4)
                imageInfo.size = cursor.getLong(5)
                imageInfo.realAdlerKey = cursor.getString(6)
                imageInfo.downUrl = cursor.getString(7)
                imageInfo.supportRange = cursor.getInt(8) != 0
                imageInfo.cacheKey = cursor.getString(9)
                imageInfo.originalTime = cursor.getLong(10)
                // original_time feeds both originalTime and orderTime.
                imageInfo.orderTime = cursor.getLong(10)
                imageInfo.updateTime = cursor.getLong(11)
                imageInfo.storageType = cursor.getString(12)
                imageInfo.bucketDisplayName = cursor.getString(13)

                // Downloads are refused unless the album's sync switch is on and AlbumUtils has a
                // default root for it.
                if (!getToggleAlbumAutoSync(imageInfo.bucketDisplayName)) {
                    LogUtil.e(TAG, "${imageInfo.bucketDisplayName} did not open sync switch")
                    throw IllegalArgumentException(
                        "must enable sync by method setToggleAlbumAutoSync with param "
                                + "${imageInfo.bucketDisplayName} before download"
                    )
                }
                val rootPath = AlbumUtils.getAlbumDefaultRoot(imageInfo.bucketDisplayName)
                if (TextUtils.isEmpty(rootPath)) {
                    LogUtil.e(TAG, "no rootPath with album ${imageInfo.bucketDisplayName}")
                    throw IllegalArgumentException("must set rootPath by method setToggleAlbumAutoSync before download")
                }
                val taskInfos = ArrayList<PhotoTaskInfo>()
                // Builds one task with the value 4 and the album root as destination, flagged
                // through setSdk(true). The task type is RESTORE, and the network env is 1 on
                // Wi-Fi, else 0.
                val photoTaskInfo = PhotoTaskInfo(imageInfo, imageInfo.bucketDisplayName, 4, rootPath)
                photoTaskInfo.setSdk(true)
                taskInfos.add(photoTaskInfo)
                val params: TaskParams.Photo = TaskParams.Photo(context, TrackEvent())
                params.setTaskType(TaskHolder.TaskType.RESTORE)
                params.setNetworkEnv(if (Networks.isWIFI(context)) 1 else 0)
                TaskCenterManager.startSync(params, 4, taskInfos)
            } else {
                LogUtil.d(TAG, "downloadPhoto do not start download task")
                throw IllegalArgumentException("Can't find media with param $photoId")
            }
        }
    }

    /**
     * One ? placeholder per id keeps the ids out of the SQL text. Success requires every id to be
     * deleted; for example, three ids with two deletions report failure and request no sync. On
     * success, a media change with sync_operation 9 is requested.
     */
    override fun removePhoto(photoIds: List<String>?, callback: ILPCSResultCallback?) {
        LogUtil.d(TAG, "removePhoto $photoIds")
        if (photoIds.isNullOrEmpty()) {
            throw IllegalArgumentException("removePhoto photoIds cannot be null")
        }
        if (!LsfWrapper.isUserLogin(context)) {
            throw UnsupportedOperationException("未登录")
        }
        ThreadPool.runOnNewThread {
            val uri = Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "media")
            val ids = TextUtils.join(",", photoIds.map { "?" })
            val delete = context.contentResolver.delete(
                uri, "_id in (${ids})", photoIds.map { "$it" }.toTypedArray()
            )
            val result = generateResultByType()
            result.setSuccess(delete == photoIds.size)
            LogUtil.d(TAG, "removePhoto desire ${photoIds.size} delete $delete")
            if (result.isSuccess) {
                val name = LsfWrapper.getUserName()
                requestMediaChange(name, "com.lenovo.lsf.account", 9)
            }
            val alive = callback?.asBinder()?.isBinderAlive == true
            if (alive && callback != null) callback.onResult(result)
        }
    }

    /**
     * Same dual route as requestSync, using the caller's sync_operation value.
     */
    private fun requestMediaChange(accountName: String, accountType: String, action: Int) {
        val bundle = Bundle()
        bundle.putBoolean("force", true)
        bundle.putBoolean("expedited", true)
        bundle.putInt("sync_operation", action)
        bundle.putString("accountName", accountName)
        bundle.putString("accountType", accountType)
        ContentResolver.requestSync(
            Account(accountName, accountType), "com.lenovo.leos.cloud.sync.CloudAlbum", bundle
        )
        val intent = Intent()
        intent.putExtras(bundle)
        JobSyncService.enqueueWork(context, intent)
    }

    /**
     * Inline SyncAdapter call with sync_operation 8, as in requestAlbumSync.
     */
    private fun requestTrashBinSync(accountName: String, accountType: String): Boolean {
        val bundle = Bundle()
        bundle.putBoolean("force", true)
        bundle.putBoolean("expedited", true)
        bundle.putInt("sync_operation", 8)
        SyncAdapter.onPerformSync(context, Account(accountName, accountType), bundle)
        return true
    }

    /**
     * Reads the count, total size and smallest remain_days for the account's trash in one
     * aggregate query. With a non-zero count, the answer is an LPCSTrashBin with those values and
     * the provider URI. With zero, no row or a null cursor, a trash sync runs inline and its
     * return value is the whole answer.
     */
    override fun fetchTrashBin(callback: ILPCSResultCallback?) {
        LogUtil.d(TAG, "fetchTrashBin")
        ThreadPool.runOnNewThread {
            LogUtil.d(TAG, "fetchTrashBin start")
            val result = generateResultByType(4)
            val isLogin = LsfWrapper.isUserLogin()
            if (isLogin) {
                val accountName = LsfWrapper.getUserName()
                val uri = Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "recycle/media")
                context.contentResolver.query(
                    uri, arrayOf("count(*)", "SUM(_size),min(remain_days)"),
                    "account_name=? and account_type=?",
                    arrayOf(accountName, "com.lenovo.lsf.account"), null
                ).use { c ->
                    if (c != null && c.moveToNext()) {
                        val count = c.getInt(0)
                        val size = c.getLong(1)
                        val remainDays = c.getInt(2)
                        LogUtil.d(TAG, "fetchTrashBin count $count size $size remainDays $remainDays")
                        if (count.toLong() == 0L) {
                            LogUtil.d(TAG, "fetchTrashBin start sync recycle1")
                            val startSync = requestTrashBinSync(accountName, "com.lenovo.lsf.account")
                            result.setSuccess(startSync)
                            if (!startSync) {
                                result.setErrCode("1")
                                result.setErrMsg("sync waiting timeout")
                            }
                            val alive = callback?.asBinder()?.isBinderAlive == true
                            if (alive && callback != null) callback.onResult(result)
                            // return@use leaves only the cursor block. Nothing follows it in the
                            // worker, so the thread then ends.
                            return@use
                        }
                        result.setSuccess(true)
                        val lpcsTrashBin = result as? LPCSTrashBin
                        if (lpcsTrashBin != null) {
                            lpcsTrashBin.setCount(count.toLong())
                            lpcsTrashBin.setSize(size)
                            lpcsTrashBin.setOutdate(remainDays)
                            lpcsTrashBin.setContentProviderAddress(uri.toString())
                        }
                        val alive = callback?.asBinder()?.isBinderAlive == true
                        if (alive && callback != null) callback.onResult(result)
                        return@use
                    } else {
                        LogUtil.d(TAG, "fetchTrashBin start sync recycle")
                        val startSync = requestTrashBinSync(accountName, "com.lenovo.lsf.account")
                        result.setSuccess(startSync)
                        if (!startSync) {
                            result.setErrCode("1")
                            result.setErrMsg("sync waiting timeout")
                        }
                        val alive = callback?.asBinder()?.isBinderAlive == true
                        if (alive && callback != null) callback.onResult(result)
                        return@use
                    }
                }
            } else {
                result.setSuccess(false)
                result.setErrMsg("need login")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
            }
        }
    }

    /**
     * Deletes the given trash rows of the signed-in account. Login is checked on the worker, so a
     * signed-out caller gets a callback rather than an exception. The account's provider _id is
     * looked up first, and without it the request fails. Success requires every id to be deleted,
     * after which a media change with sync_operation 2 is requested.
     */
    override fun dumpTrash(photoIds: List<String>?, callback: ILPCSResultCallback?) {
        LogUtil.d(TAG, "dumpTrash $photoIds")
        if (photoIds.isNullOrEmpty()) {
            throw IllegalArgumentException("dumpTrash photoIds cannot be null or empty")
        }
        ThreadPool.runOnNewThread {
            LogUtil.d(TAG, "dumpTrash start $photoIds")
            val result = generateResultByType()
            val isLogin = LsfWrapper.isUserLogin()
            if (!isLogin) {
                result.setSuccess(false)
                result.setErrMsg("need login")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThread
            }

            val accountName = LsfWrapper.getUserName()
            val accountUri = Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "account")
            // Query account
            var accountId: Long = -1
            context.contentResolver.query(
                accountUri, arrayOf("_id"),
                "account_name=? AND account_type=?",
                arrayOf(accountName, "com.lenovo.lsf.account"), null
            ).use { cursor ->
                if (cursor?.moveToNext() == true) {
                    accountId = cursor.getLong(0)
                }
            }

            if (accountId < 0) {
                result.setSuccess(false)
                result.setErrMsg("no account info")
            } else {
                val uri = Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "recycle/media")
                // Arguments follow placeholder order: the account id first, then one per photo id.
                val delete = context.contentResolver.delete(
                    uri, "account=? AND _id in (${TextUtils.join(",", photoIds.map { "?" })})",
                    arrayOf(accountId.toString()) + photoIds.map { "$it" }
                )
                LogUtil.d(TAG, "dumpTrash delete $delete desire ${photoIds.size}")
                result.setSuccess(delete == photoIds.size)
                if (result.isSuccess) {
                    requestMediaChange(accountName, "com.lenovo.lsf.account", 2)
                }
            }
            val alive = callback?.asBinder()?.isBinderAlive == true
            if (alive && callback != null) callback.onResult(result)
        }
    }

    /**
     * Hands restored ids to AlbumUtils.syncMediaByIds. It reports 0 both for an empty or null list
     * and after the call. Exceptions raised by AlbumUtils reach pickTrash, which maps them to
     * codes.
     */
    @Throws(Exception::class)
    private fun syncMediaByIds(photoIds: List<String>?): Int {
        LogUtil.d(TAG, "syncMediaByIds $photoIds")
        if (photoIds.isNullOrEmpty()) {
            return 0
        }
        AlbumUtils.syncMediaByIds(context, photoIds)
        return 0
    }

    /**
     * Restores trash rows in steps. It collects their cloud ids and summed size, checks cloud
     * space, requires at least one match, then asks RecycleImageDaoImpl to restore and syncs the
     * restored ids. For example, free 10, total 100 and size 30 fails with code 11 and message 30;
     * a total of -1 fails with 699.
     */
    override fun pickTrash(photoIds: List<String>?, callback: ILPCSResultCallback?) {
        LogUtil.d(TAG, "pickTrash $photoIds")
        if (photoIds.isNullOrEmpty()) {
            throw IllegalArgumentException("pickTrash photoIds cannot be null or empty")
        }
        ThreadPool.runOnNewThread {
            LogUtil.d(TAG, "pickTrash start $photoIds")
            val result = generateResultByType()
            val isLogin = LsfWrapper.isUserLogin()
            if (!isLogin) {
                result.setSuccess(false)
                result.setErrMsg("need login")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThread
            }

            val uri = Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "recycle/media")
            val ids = TextUtils.join(",", photoIds.map { "?" })
            // cloudIds
            val cloudIds = ArrayList<Long>()
            var totalSize: Long = 0
            context.contentResolver.query(
                uri, arrayOf("cloud_id", "_size"),
                "_id in ($ids)", photoIds.map { "$it" }.toTypedArray(), null, null
            ).use { cursor ->
                while (cursor?.moveToNext() == true) {
                    cloudIds.add(cursor.getLong(0))
                    totalSize += cursor.getLong(1)
                }
            }
            // 查询空间足否足够
            val space = queryCloudSize()
            if (space[1] < totalSize && space[0] > 0) {
                V5TraceEx.traceExternalEvent("Photoapp_Return", "space_lack", "3", "ZUIS_Photoapp")
                LogUtil.w(TAG, "pickTrash spaceAvailable ${space[0]} but need $totalSize")
                result.setSuccess(false)
                result.setErrCode("11")
                result.setErrMsg(totalSize.toString())
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThread
            } else if (space[0] < 0) {
                LogUtil.e(TAG, "space query err")
                result.setSuccess(false)
                result.setErrCode("699")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThread
            }
            // The space check runs before this one, so ids that match nothing are checked against
            // zero bytes and then fail here.
            if (cloudIds.isNullOrEmpty()) {
                result.setSuccess(false)
                result.setErrMsg("do not find photo")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThread
            }
            var revert = 0
            try {
                val restoreSingleRecycle = RecycleImageDaoImpl.getInstance(context)
                    .restoreSingleRecycle(cloudIds, emptyList())
                // revert is 0 after a batch that was restored and synced, and -2 when the map's
                // result is not true. The map's errmsg and errcode are copied onto the result
                // either way.
                revert = if (restoreSingleRecycle["result"] == true) {
                    val restoredIds = restoreSingleRecycle["ids"] as? MutableList<*>
                    syncMediaByIds(restoredIds?.map { it.toString() })
                } else -2
                result.setErrMsg(restoreSingleRecycle["errmsg"]?.toString())
                result.setErrCode(restoreSingleRecycle["errcode"]?.toString())
            } catch (e: JSONException) {
                LogUtil.w(TAG, "pickTrash $e")
                revert = 699
            } catch (e: IOException) {
                LogUtil.w(TAG, "pickTrash $e")
                revert = 699
            } catch (e: Exception) {
                LogUtil.w(TAG, "pickTrash $e")
                revert = 2
            } finally {
                result.setSuccess(revert == 0)
                // A missing or empty code from the map falls back to revert. For example, a result
                // of false with no errcode yields code -2.
                if (TextUtils.isEmpty(result.getErrCode())) {
                    result.setErrCode(revert.toString())
                }
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
            }
        }
    }

    /**
     * Move variant; calls paste with cut = true.
     */
    override fun cut(photoIds: List<String>?, targetAlbumId: String?, callback: ILPCSResultCallback?) {
        paste(photoIds, targetAlbumId, true, callback)
    }

    /**
     * Copy variant; calls paste with cut = false.
     */
    override fun copy(photoIds: List<String>?, targetAlbumId: String?, callback: ILPCSResultCallback?) {
        paste(photoIds, targetAlbumId, false, callback)
    }

    /**
     * Moves or copies media rows into the album whose provider _id is targetAlbumId. Only ids
     * owned by the signed-in account count, and only copy is checked against free space. The task
     * runs inline on the worker. On success, cut rewrites album_id for rows whose cloud_id is in
     * the cut result, and copy inserts the returned items through AlbumUtils.applayInsertImages.
     * The answer carries the task's result code, with the summed size as message.
     */
    @Suppress("ConvertToStringTemplate")
    private fun paste(photoIds: List<String>?, targetAlbumId: String?, cut: Boolean, callback: ILPCSResultCallback?) {
        LogUtil.d(TAG, "paste $cut")
        if (photoIds.isNullOrEmpty() || TextUtils.isEmpty(targetAlbumId)) {
            throw IllegalArgumentException("operate cloudPhoto photoIds or targetAlbumId cannot be null or empty")
        }
        ThreadPool.runOnNewThread {
            LogUtil.d(TAG, "paste $cut start $photoIds")
            val result = generateResultByType()
            val isLogin = LsfWrapper.isUserLogin()
            if (!isLogin) {
                result.setSuccess(false)
                result.setErrMsg("need login")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThread
            }

            val accountName = LsfWrapper.getUserName()
            val uri = Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "media")
            val cloudIds = ArrayList<String>()
            var allSize: Long = 0
            context.contentResolver.query(
                uri, arrayOf("cloud_id", "_size"),
                "_id in (${TextUtils.join(",", photoIds.map { "?" })})" + " and " + "account_name" + "=? and "
                        + "account_type" + "=?",
                photoIds.map { "$it" }.toTypedArray() + arrayOf(accountName, "com.lenovo.lsf.account"), null, null
            ).use { c ->
                while (c?.moveToNext() == true) {
                    cloudIds.add(c.getString(0))
                    allSize += c.getLong(1)
                }
            }
            // 查询空间足否足够
            if (!cut) {
                val space = queryCloudSize()
                // For example, free 10, total 100 and a selection of 30 fails with code 11 and
                // message 30. A negative total fails with 699.
                if (space[1] < allSize && space[0] > 0) {
                    LogUtil.w(TAG, "paste need $allSize but available ${space[1]} ")
                    result.setSuccess(false)
                    result.setErrMsg(allSize.toString())
                    result.setErrCode("11")
                    val alive = callback?.asBinder()?.isBinderAlive == true
                    if (alive && callback != null) callback.onResult(result)
                    return@runOnNewThread
                } else if (space[0] < 0) {
                    LogUtil.e(TAG, "paste space query err")
                    result.setSuccess(false)
                    result.setErrCode("699")
                    val alive = callback?.asBinder()?.isBinderAlive == true
                    if (alive && callback != null) callback.onResult(result)
                    return@runOnNewThread
                }
            }

            if (cloudIds.isNullOrEmpty()) {
                result.setSuccess(false)
                result.setErrMsg("do not find photo")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThread
            }
            // The log shows how many requested ids matched; the task proceeds with whatever
            // matched.
            LogUtil.d(TAG, "paste $cut   desire ${photoIds.size} real ${cloudIds.size}")

            val albumUri = Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "album")
            var albumCloudId: String? = null
            context.contentResolver.query(
                albumUri, arrayOf("cloud_id"),
                "_id=?", arrayOf(targetAlbumId), null, null
            ).use { c ->
                if (c?.moveToNext() == true) {
                    albumCloudId = c.getString(0)
                }
            }

            if (TextUtils.isEmpty(albumCloudId)) {
                result.setSuccess(false)
                result.setErrMsg("do not find album")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThread
            }
            // execute is called on this worker thread, and its isSuccess and result are read right
            // after to fill the answer.
            val imageTask: BaseTask = if (cut) {
                PhotoCutTask(albumCloudId, cloudIds)
            } else {
                PhotoCopyTask(albumCloudId, cloudIds)
            }
            imageTask.execute()
            if (imageTask.isSuccess) {
                if (cut) {
                    val cutResult = (imageTask as PhotoCutTask).getCutResult()
                    val values = ContentValues()
                    values.put("account_name", accountName)
                    values.put("account_type", "com.lenovo.lsf.account")
                    values.put("album_id", targetAlbumId)
                    LogUtil.d(
                        TAG, "paste cut success " +
                                "${
                                    context.contentResolver.update(
                                        uri, values,
                                        "cloud_id in (${TextUtils.join(",", cutResult)})",
                                        null
                                    )
                                }"
                    )
                } else {
                    val copyResult = (imageTask as PhotoCopyTask).getCopyResult()
                    val account = Account(accountName, "com.lenovo.lsf.account")
                    AlbumUtils.applayInsertImages(context, copyResult, account, targetAlbumId, null)
                    LogUtil.d(TAG, "paste copy success")
                }
            }
            result.setSuccess(imageTask.isSuccess)
            result.setErrCode(imageTask.result.toString())
            result.setErrMsg(allSize.toString())
            val alive = callback?.asBinder()?.isBinderAlive == true
            if (alive && callback != null) callback.onResult(result)
        }
    }

    /**
     * For the signed-in account, counts media in albums whose sync switch is on, minus thumbnails
     * of the given type already present on disk. Runs on the calling thread. For example, 50 media
     * and 30 thumbnail rows, of which 28 files exist, give 22. When no album is switched on it
     * returns 0 without querying, and a media count of 0 or less is returned as is.
     */
    @Suppress("ConvertToStringTemplate")
    override fun getNeedDownLoadThumbnailFileCount(type: Int): Int {
        if (!LsfWrapper.isUserLogin()) {
            throw UnsupportedOperationException("need login")
        }
        val stats = LeSyncStatDao.getInstance().queryBy("sync_toggle" + "=?", arrayOf("1"))
        val accountName = LsfWrapper.getUserName()
        if (stats.isNullOrEmpty()) {
            LogUtil.d(TAG, "getNeedDownLoadThumbnailFileCount no album can sync")
            return 0
        }
        // 子查询、联查、关联查询、内嵌查询，都行，但是联查更难跟踪，用子查询较好
        val albumNames = stats.map { "${it.albumName}" }
        // This subquery restricts album_id to the account's albums named in the switched-on rows,
        // with one placeholder per name. It is appended to both queries.
        val sql = " and album_id in (select _id from albums where account in (select _id from accounts where " +
                "account_name=? and account_type=?) and album_name in (" +
                TextUtils.join(",", albumNames.map { "?" }) + "))"
        // sqlArgs fills the subquery's placeholders, and each query prepends its own arguments.
        // For example, with albums A and B the media query arguments become name, type, name,
        // type, A, B.
        val sqlArgs = arrayOf(accountName, "com.lenovo.lsf.account") + albumNames
        LogUtil.d(TAG, "sql $sql")
        val downloadFileCount = context.contentResolver.query(
            Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "media"),
            arrayOf("count(*)"),
            "account_name=? and account_type=?" + sql,
            arrayOf(accountName, "com.lenovo.lsf.account") + sqlArgs,
            null
        ).use { cursor ->
            if (cursor?.moveToNext() == true) {
                cursor.getInt(0)
            } else 0
        }
        LogUtil.d(TAG, "getNeedDownLoadThumbnailFileCount files Count $downloadFileCount")
        if (downloadFileCount <= 0) {
            return downloadFileCount
        }
        // ThumbnailType.value maps the caller's int to the type whose json_key filters the
        // thumbnail rows.
        val thumbnailType = ThumbnailType.value(type)
        val thumbnailUri = Uri.withAppendedPath(CloudAlbumProvider.MEDIA_URI, "thumbnails/count")
        // A thumbnail row counts only if its _data path is non-null and the file exists, so rows
        // whose file is gone still count as needing download.
        val downloadThumbnailCount = context.contentResolver.query(
            thumbnailUri, arrayOf("_data"), "json_key=? and account_name=? and account_type=?" + sql,
            arrayOf(thumbnailType.json_key, accountName, "com.lenovo.lsf.account") + sqlArgs,
            null
        ).use {
            LogUtil.d(TAG, "getNeedDownLoadThumbnailFileCount thumbnail ${it?.count}")
            var thumbnailCount = 0
            while (it?.moveToNext() == true) {
                val localPath = it.getString(0)
                if (localPath != null) {
                    val exist = File(localPath).exists()
                    if (exist) thumbnailCount++
                }
            }
            thumbnailCount
        }
        LogUtil.d(TAG, "getNeedDownLoadThumbnailFileCount thumbnail Count $downloadThumbnailCount")
        return downloadFileCount - downloadThumbnailCount
    }

    /**
     * Starts one automatic backup if every precondition holds and answers with a failure message
     * otherwise. The preconditions are: signed in, auto sync on, no photo task running, network
     * allowed by the wlan-only switch, something to back up, and enough cloud space. The result
     * object is made on the calling thread and filled on the worker.
     */
    override fun trySync(callback: ILPCSResultCallback?) {
        val result = generateResultByType()
        ThreadPool.runOnNewThreadSafety {
            val isLogin = LsfWrapper.isUserLogin()
            if (!isLogin) {
                LogUtil.w(TAG, "trySync when logout")
                result.setSuccess(false)
                result.setErrMsg("need login")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThreadSafety
            }
            val syncable = getToggleAutoSync()
            if (!syncable) {
                LogUtil.w(TAG, "trySync when photo autoSync is false")
                result.setSuccess(false)
                result.setErrMsg("sync task when autoSync is false")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThreadSafety
            }
            @Suppress("DEPRECATION")
            if (TaskCenterManager.isTaskRunning(TaskParams.Photo(context))) {
                LogUtil.w(TAG, "trySync when photo task is running")
                result.setSuccess(false)
                result.setErrMsg("sync task is running")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThreadSafety
            }

            val networkEnv: Int
            // On Wi-Fi the network env is 1 when wlan-only is on, else 0. Off Wi-Fi, wlan-only
            // stops the backup; otherwise the env is 0.
            if (Networks.isWIFI(context)) {
                networkEnv = if (getToggleWlanOnly()) 1 else 0
            } else {
                val toggleWlanOnly = getToggleWlanOnly()
                if (toggleWlanOnly) {
                    LogUtil.d(TAG, "run相册 WiFi未连接:$toggleWlanOnly")
                    result.setSuccess(false)
                    result.setErrMsg("network is not wifi but toggleWlanOnly is true")
                    val alive = callback?.asBinder()?.isBinderAlive == true
                    if (alive && callback != null) callback.onResult(result)
                    return@runOnNewThreadSafety
                }
                networkEnv = 0
            }
            val autoBackupChoosers = AlbumUtils.getAutoBackupChoosers()
            // No choosers means nothing to back up, which is reported as failure.
            if (autoBackupChoosers.size <= 0) {
                LogUtil.w(TAG, "相册 没有需要备份的相册")
                result.setSuccess(false)
                result.setErrMsg("no media need backup")
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThreadSafety
            }
            val needSpace = AlbumUtils.checkAutoBackupSize(autoBackupChoosers)
            val space = queryCloudSize()
            val availableCloudSpace = space[1]
            // Proceeds when free space is positive and above the need, or when the total is not
            // positive. A negative total is then split off as error 699, so a total of exactly 0
            // still starts the backup. For example, (100, 40) with need 30 starts; need 50 falls
            // through to error 11 with the needed size as message.
            if (availableCloudSpace > 0 && needSpace < availableCloudSpace || space[0] <= 0) {
                if (space[0] < 0) {
                    LogUtil.e(TAG, "trySync space query err")
                    result.setSuccess(false)
                    result.setErrCode("699")
                    val alive = callback?.asBinder()?.isBinderAlive == true
                    if (alive && callback != null) callback.onResult(result)
                    return@runOnNewThreadSafety
                }
                // The choosers are stored through ChooserUtils before the task is built and
                // started.
                ChooserUtils.setChoosers(autoBackupChoosers)
                val trackEvent = TrackEvent()
                @Suppress("DEPRECATION")
                val d = TaskParams.Default(context, trackEvent)
                // Backs up the chosen items into the auto album, with a fresh UUID plus the value
                // 2 and true as further arguments. It is started as an automatic BACK task with
                // the network env computed above.
                @Suppress("DEPRECATION", "LocalVariableName")
                val _backupTask = PhotoBackupPreTask(
                    context,
                    com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils.getAutoAlbum().albumId,
                    autoBackupChoosers,
                    null, UUID.randomUUID().toString(), 2, true
                )
                d.setTaskType(TaskHolder.TaskType.BACK)
                d.setAuto(true)
                d.setNetworkEnv(networkEnv)
                TaskCenterManager.startSync(d, _backupTask)
                result.setSuccess(true)
                val alive = callback?.asBinder()?.isBinderAlive == true
                if (alive && callback != null) callback.onResult(result)
                return@runOnNewThreadSafety
            }

            V5TraceEx.traceExternalEvent("Photoapp_Return", "space_lack", "1", "ZUIS_Photoapp")
            LogUtil.w(TAG, "空间不足 needSpace $needSpace availableCloudSpace $availableCloudSpace")
            result.setSuccess(false)
            result.setErrCode("11")
            result.setErrMsg(needSpace.toString())
            val alive = callback?.asBinder()?.isBinderAlive == true
            if (alive && callback != null) callback.onResult(result)
        }
    }

    companion object {
        const val TAG = "LPCSManager"

        /**
         * Maps a type code to the result class callers expect: 1 LPCSUsage, 2 LPCSMediaStore, 3
         * LPCSPhotoDetail, 4 LPCSTrashBin, 5 LPCSCloudAlbums, and anything else a plain
         * LPCSResult. Callers cast with as?, so a wrong code only leaves the extra fields unset.
         */
        private fun generateResultByType(type: Int = 0): LPCSResult {
            return when (type) {
                1 -> LPCSUsage()
                5 -> LPCSCloudAlbums()
                2 -> LPCSMediaStore()
                3 -> LPCSPhotoDetail()
                4 -> LPCSTrashBin()
                else -> LPCSResult()
            }
        }

        /**
         * Static entry points for code without an instance; each passes a fixed sync_operation
         * value to the private overload.
         */
        fun requestSync(context: Context) {
            requestSync(context, 28)
        }

        fun requestSyncAlbum(context: Context) {
            requestSync(context, 16)
        }

        fun requestSyncRecycle(context: Context) {
            requestSync(context, 8)
        }

        fun requestSyncMedia(context: Context) {
            requestSync(context, 12)
        }

        /**
         * Does nothing when no user is signed in. Otherwise it makes the same framework request
         * and JobSyncService work item as the instance requestSync, for the fixed account type.
         */
        private fun requestSync(context: Context, which: Int) {
            if (LsfWrapper.isUserLogin(context)) {
                val accountName = LsfWrapper.getUserName()
                val bundle = Bundle()
                bundle.putBoolean("force", true)
                bundle.putBoolean("expedited", true)
                bundle.putInt("sync_operation", which)
                bundle.putString("accountName", accountName)
                bundle.putString("accountType", "com.lenovo.lsf.account")
                ContentResolver.requestSync(
                    Account(accountName, "com.lenovo.lsf.account"),
                    "com.lenovo.leos.cloud.sync.CloudAlbum", bundle
                )
                val intent = Intent().apply { putExtras(bundle) }
                JobSyncService.enqueueWork(context, intent)
            }
        }

    }
}
