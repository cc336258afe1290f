/*
 * Tracks one full backup run across several backup sources and reports its progress, pauses and
 * results to a screen listener, the settings status store and a final notification. Progress and
 * finish events come in from task-center callbacks (album), old task holders (SMS, contacts, call
 * log, apps), a desktop callback and system and local broadcasts. Each event is routed to the
 * synchronized update, onPause, onResume, onSubFinish and onFinish methods, which change the
 * matching entries in sCategoryEntries. The caller must call registerTaskListener first; it copies
 * the selection and subscribes every source. When all checked entries finish, or cancel is called,
 * the result is saved and notified, the shared state is reset and every source is unsubscribed.
 */
package com.lenovo.leos.cloud.sync.common.activity.v6

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.os.Bundle
import android.text.TextUtils
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.ProcessListener
import com.lenovo.leos.cloud.lcp.common.ProgressListener
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry
import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry.EntryType
import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry.State
import com.lenovo.leos.cloud.sync.common.provider.OptionProvider
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil
import com.lenovo.leos.cloud.sync.common.util.StringUtils
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.common.util.Utility
import com.lenovo.leos.cloud.sync.common.view.ExBackContent
import com.lenovo.leos.cloud.sync.lebackup.manager.LeBackupManager
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupConstants
import com.lenovo.leos.cloud.sync.settings.util.GlobalBroadcastHelper
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.lenovo.leos.cloud.v5track.V5TraceEx
import java.lang.ref.SoftReference

/**
 * All state sits in the companion object, so there is one shared backup run per process, no matter
 * how many times this class is created.
 */
class ExBackupTaskManager {

    companion object {
        private val TAG = ExBackupTaskManager::class.java.simpleName
        /**
         * The context is taken once, when the companion is first loaded, and is used by every
         * registration and resource lookup below.
         */
        private val sContext: Context = ContextUtil.getContext()
        /**
         * A soft reference lets the garbage collector drop the screen listener, so screen
         * callbacks may be skipped, while the entry state below still updates.
         */
        private var sExBackAllListenerSR: SoftReference<ExBackAllListener>? = null
        /**
         * Set to true by any start, progress, pause, resume or sub-finish event. It goes back to
         * false only in cancel and at the end of onFinish once all entries finish. While it is
         * true, registerTaskListener and updateSelection leave the selection alone.
         */
        private var isTaskRunning: Boolean = false
        /**
         * Each entry is a copy of the caller's selection and holds that type's status and
         * progress. It is null between runs, and every helper below treats null as "nothing
         * selected".
         */
        private var sCategoryEntries: ArrayList<CategoryEntry>? = null
        /**
         * The set is filled by addUuidSet and drained by onTaskEvent; once it is empty,
         * photoTaskListener is unregistered for default-type tasks.
         */
        private val mUuidSet = HashSet<String>() //记录提交photo 备份任务相互唯一标识。
        //网络仍不可用时取消备份
        private val pendingCancel: Runnable = Runnable {
            LogUtil.d(TAG, "pendingCancel cancel isTaskRunning $isTaskRunning")
            if (!NetworksUtil.isNetworkAvailable(sContext) && (isTaskRunning || !isAllFinish())) {
                doCancel()
            }
        }

        private val netChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                if (intent == null) {
                    return
                }
                val action = intent.action
                if (ConnectivityManager.CONNECTIVITY_ACTION == action) {
                    if (NetworksUtil.isNetworkAvailable(context)) {
                        HandlerHelper.getMainHandler().removeCallbacks(pendingCancel)
                        LogUtil.i(TAG, "removeCallbacks pendingCancel")
                    }
                }
            }
        }

        /**
         * One listener object is registered for holder ids 1, 11, 2 and 3. It tells the sources
         * apart by the "taskModIntKey" extra, with 1 for SMS, 11 for contacts, 2 for call log and
         * 3 for apps.
         */
        private val oldTaskManagerProgressListener: ProgressListener = object : ProgressListener {
            override fun onStart(bundle: Bundle?) {
                isTaskRunning = true
            }

            override fun onFinish(bundle: Bundle?) {
                if (bundle == null) {
                    return
                }
                val result = bundle.getInt("result")
                // The default Int.MAX_VALUE matches no branch, so a bundle without the key is
                // ignored.
                val taskMod = bundle.getInt("taskModIntKey", Int.MAX_VALUE)
                when (taskMod) {
                    1 ->
                        onFinish(EntryType.SMS, when (result) {
                            0 -> State.SUCCESS
                            1 -> State.CANCEL
                            else -> State.FAILED
                        })
                    11 ->
                        onFinish(EntryType.CONTACT, when (result) {
                            0 -> State.SUCCESS
                            1 -> State.CANCEL
                            else -> State.FAILED
                        })
                    2 ->
                        onFinish(EntryType.CALLLOG, when (result) {
                            0, 110 -> State.SUCCESS //110 按成功处理
                            1 -> State.CANCEL
                            else -> State.FAILED
                        })
                    3 ->
                        onFinish(EntryType.APP, when (result) {
                            0 -> State.SUCCESS
                            1 -> State.CANCEL
                            else -> State.FAILED
                        })
                }
            }

            // For SMS, contacts and call log, the progress is narrowed to Int and passed on as
            // parent progress with no child name.
            override fun onProgress(progress: Long, total: Long, bundle: Bundle?) {
                if (bundle == null) {
                    return
                }
                val taskMod = bundle.getInt("taskModIntKey", Int.MAX_VALUE)
                when (taskMod) {
                    1 ->
                        update(EntryType.SMS, progress.toInt(), "", 0)
                    11 ->
                        update(EntryType.CONTACT, progress.toInt(), "", 0)
                    2 ->
                        update(EntryType.CALLLOG, progress.toInt(), "", 0)
                    3 -> {
                        val pause = bundle.getBoolean("paused", false)
                        val reason: Int = bundle.getInt("pausedReason")
                        val networkAvailable = NetworksUtil.isNetworkAvailable(sContext)
                        val notify = bundle.getBoolean("notify", false)
                        LogUtil.d(TAG, "App pause " + pause + " reason " + reason + " networkAvailable " + networkAvailable + " notify " + notify)
                        if (pause) {
                            pendingCancel()
                        }
                        // A pause with reason 1 is shown as paused only while the network is up;
                        // otherwise a "notify" flag resumes the entry, and any other bundle is
                        // treated as plain progress.
                        if (pause && reason == 1 && networkAvailable) {
                            onPause(EntryType.APP, reason)
                        } else if (notify) {
                            onResume(EntryType.APP)
                        } else {
                            update(EntryType.APP, progress.toInt(), "", 0)
                        }
                    }
                }
            }

            override fun onSubProgress(subProgress: Long, subTotal: Long, bundle: Bundle?) {

            }
        }

        /**
         * Only backup progress and backup finish matter here; the time and restore callbacks do
         * nothing.
         */
        private val deskCallBack: GlobalBroadcastHelper.IDesktopCallBack = object : GlobalBroadcastHelper.IDesktopCallBack {
            override fun onGetBackUpTimeFinish(isSuccess: Boolean, errMsg: String?) {
            }

            // The total string is parsed with toInt and used as the desktop entry's parent
            // progress.
            override fun onBackUpProgress(status: Boolean, total: String, isAuto: Boolean) {
                update(EntryType.DESKTOP, total.toInt(), "", 0)
            }

            override fun onRestoreFinish(isSuccess: Boolean, errMsg: String?, isAuto: Boolean) {
            }

            override fun onBackUpFinish(isSuccess: Boolean, errMsg: String?, isAuto: Boolean) {
                // A desktop backup has no cancel state, so anything but success counts as FAILED.
                onFinish(EntryType.DESKTOP, if (isSuccess) State.SUCCESS else State.FAILED)
            }
        }

        /**
         * One receiver handles both the two permission-guarded system actions and the four
         * local-broadcast actions registered in registerTaskListener.
         */
        private val broadcast = object : BroadcastReceiver() {
            override fun onReceive(context: Context?, intent: Intent?) {
                when (intent?.action) {
                    "com.syteza.cloudservice.AUTO_BACKUP_PROGRESS" -> {
                        val bundle = intent?.extras
                        // Package names that getTypeByPackageName cannot map return null and are
                        // dropped.
                        bundle?.also {
                            val progress = it.getInt("progress")
                            val pkgName = it.getString("pkgname")
                            LogUtil.d(TAG, "INTENT_ACTION_BROADCAST_APP_AUTO_BACKUP_PROGRESS pkgName $pkgName  progress $progress")
                            val entry: EntryType? = EntryType.getTypeByPackageName(pkgName)
                            entry?.also {
                                update(it, progress, "", 0)
                            }
                        }
                    }
                    "com.syteza.cloudservice.AUTO_BACKUP_DONE" -> {
                        val bundle = intent?.extras
                        bundle?.also {
                            val pkgName = it.getString("pkgname")
                            val status = it.getString("status")
                            LogUtil.d(TAG, "INTENT_ACTION_BROADCAST_APP_AUTO_BACKUP_FINISH pkgName $pkgName  status $status")
                            val entry: EntryType? = EntryType.getTypeByPackageName(pkgName)
                            entry?.also {
                                // Only the status string "1" counts as success; a missing or other
                                // status is FAILED.
                                onFinish(it, if ("1" == status) State.SUCCESS else State.FAILED)
                            }
                        }
                    }
                    LeBackupConstants.getExBackupFinishAction(context) -> { //全备结束广播，其它模块备份状态监听
                        // Only status 2 is success; a missing extra defaults to 0 and becomes
                        // FAILED.
                        val state = if (intent?.getIntExtra("status", 0) == 2) State.SUCCESS else State.FAILED
                        onFinish(EntryType.OTHER, state)
                    }
                    LeBackupConstants.getLeBackupProgressAction(context) -> { //备份模块备份中广播
                        val pkgName = intent?.getStringExtra("package") ?: ""
                        val progress = intent?.getIntExtra("progress", 0) ?: 0
                        LogUtil.d(TAG, "backupProgress progress $progress")
                        // For these events the package's progress goes in as child progress, and
                        // the parent progress is passed as 0.
                        update(EntryType.OTHER, 0, pkgName, progress)
                    }
                    LeBackupConstants.getLeBackupItemFinishAction(context) -> { //备份模块备份进行状态广播，当子项成功或失败时都回调该接口
                        val pkgName = intent?.getStringExtra("package") ?: ""
                        // A missing status extra defaults to true, so the item is counted as
                        // SUCCESS.
                        val state = if (intent?.getBooleanExtra("status", true) == true) State.SUCCESS else State.FAILED
                        onSubFinish(EntryType.OTHER, pkgName, state)
                    }
                    LeBackupConstants.getExBackupStartAction(context) -> { //备份模块启动备份广播
                        LogUtil.d(TAG, EntryType.OTHER.toString() + " start")
                        // A start event sets the OTHER entry to DOING at 0 and marks the run as
                        // running.
                        update(EntryType.OTHER, 0, null, 0)
                    }
                }
            }
        }

        //taskcenter提供的监听
        private val photoTaskListener: ProcessListener = object : ProcessListener {
            // Status 2 is a pause: with network it pauses the album entry, without network it only
            // refreshes the progress. Status 1 also resumes the entry before the progress update.
            override fun onProcess(process: Int, bundle: Bundle?) {
                bundle?.also {
                    when (it.getInt("key_task_status")) {
                        2 -> {
                            LogUtil.d(TAG, "taskcenter pause")
                            pendingCancel()
                            if (NetworksUtil.isNetworkAvailable(sContext)) {
                                onPause(EntryType.ALBUM, 0)
                            } else {
                                update(EntryType.ALBUM, process, "", 0)
                            }
                        }
                        else -> {
                            val status = it.getInt("key_task_status")
                            if (status == 1) {
                                onResume(EntryType.ALBUM)
                            }
                            update(EntryType.ALBUM, process, "", 0)
                        }
                    }
                }
            }

            // Status 4 is a cancel; otherwise the album succeeds only when every task succeeded
            // and there was at least one. For example, 5 of 5 gives SUCCESS, 4 of 5 gives FAILED,
            // and 0 of 0 also gives FAILED.
            override fun onFinish(bundle: Bundle?) {
                bundle?.also {
                    val status = it.getInt("key_task_status")
                    val successTask = it.getInt("key_success_task", 0)
                    val totalTask = it.getInt("key_total_task", 0)
                    val state = when (status) {
                        4 -> State.CANCEL
                        else -> if (successTask == totalTask && totalTask > 0) State.SUCCESS else State.FAILED
                    }
                    onFinish(EntryType.ALBUM, state)
                }
            }

            override fun onSubProcess(sub: Int, subProcess: Int, bundle: Bundle?) {

            }

            override fun onStart(bundle: Bundle?) {

            }

            // Default-type events finish the album when a tracked uuid ends. Photo-type back-up
            // events report sub-results, pauses and resumes for the album entry.
            override fun onTaskEvent(info: TaskInfo?) {
                info?.also { ti ->
                    when (ti.holderType) {
                        MessageCenter.HolderType.DEFAULT -> { //默认重置任务
                            LogUtil.i("ExBackAllActivity", "onTaskEvent holderType ${ti.holderType} status ${ti.status}")
                            // Only status 4 or 6 ends a tracked task; the rest of the work is
                            // posted to the UI thread.
                            if (ti.status == 4 || ti.status == 6) {
                                ThreadUtil.runOnUiThread {
                                    // An event whose extra is not in mUuidSet is not tracked, so
                                    // it never finishes the album. Result -2 maps to CANCEL, -2000
                                    // to SUCCESS and any other non-zero result to FAILED. Result 0
                                    // with status 4 only keeps the run marked as running.
                                    if (mUuidSet.remove(ti.extra)) {
                                        if (ti.status == 4 && ti.result != 0) { //失败或者取消
                                            val state = when (ti.result) {
                                                -2 -> State.CANCEL
                                                -2000 -> State.SUCCESS
                                                else -> State.FAILED
                                            }
                                            onFinish(EntryType.ALBUM, state)
                                        } else if (ti.status == 4) { //成功或者合并时中间status
                                            isTaskRunning = true
                                        }
                                    }
                                    // This check runs even when the remove above found nothing.
                                    // The listener is removed for default-type back tasks as soon
                                    // as no tracked uuid is left.
                                    if (mUuidSet.isEmpty()) { //全部完成
                                        val params = TaskParams.Default(sContext).apply {
                                            setTaskType(TaskHolder.TaskType.BACK)
                                        }
                                        controlListener(params, false)
                                    }
                                }

                            }
                        }
                        MessageCenter.HolderType.PHOTO -> { //新增相册备份任务
                            // Task types are compared by ordinal, so only back tasks are handled
                            // here.
                            if (ti.taskType.ordinal == TaskHolder.TaskType.BACK.ordinal) {
                                if (ti.status == 4 || ti.status == 6) {
                                    when (ti.result) {
                                        // Result 0 is a sub success, -2 is a sub cancel, and
                                        // anything else is a sub failure. The name is always
                                        // empty.
                                        0 ->
                                            onSubFinish(EntryType.ALBUM, "", State.SUCCESS)
                                        -2 ->
                                            onSubFinish(EntryType.ALBUM, "", State.CANCEL)
                                        else ->
                                            onSubFinish(EntryType.ALBUM, "", State.FAILED)
                                    }
                                } else if (ti.status == 3) {
                                    pendingCancel()
                                    if (NetworksUtil.isNetworkAvailable(sContext)) {
                                        onPause(EntryType.ALBUM, 0)
                                    }
                                } else if (ti.status == 2) {
                                    onResume(EntryType.ALBUM)
                                }
                            }
                        }
                        else -> {}
                    }
                }
            }
        }


        /**
         * The listener is replaced on every call. The selection is rebuilt from fresh copies made
         * by createByType plus copy, unless a run is already in progress with a non-empty
         * selection. Types for which createByType returns null are left out. All sources are
         * subscribed again after the lock is released.
         */
        fun registerTaskListener(categoryEntries: ArrayList<CategoryEntry>?, exBackAllListener: ExBackAllListener) {
            synchronized(TAG) {
                sExBackAllListenerSR = SoftReference(exBackAllListener)
                if (!(isTaskRunning && sCategoryEntries != null && sCategoryEntries!!.size != 0)) { //正在备份时不允许修改选项
                    sCategoryEntries = ArrayList<CategoryEntry>()
                    categoryEntries?.forEach {
                        CategoryEntry.createByType(sContext, it.entryType)?.also { entry ->
                            entry.copy(it)
                            sCategoryEntries?.add(entry)
                        }
                    }
                }
            }
            registerTaskListener()
        }

        /**
         * Merges the caller's entries by entryType into the current selection: a matching entry
         * gets the new values copied in, and an unknown type is added as a new copy. Nothing
         * happens while a run is in progress or when the argument is null.
         */
        @Synchronized
        fun updateSelection(categoryEntries: ArrayList<CategoryEntry>?) {
            if (!isTaskRunning && categoryEntries != null) { //正在备份时不允许修改选项
                categoryEntries.forEach {
                    if (sCategoryEntries == null) {
                        sCategoryEntries = ArrayList<CategoryEntry>()
                    }
                    var update: Boolean = false
                    sCategoryEntries?.forEach { sel ->
                        if (sel.entryType == it.entryType) {
                            sel.copy(it)
                            update = true
                        }
                    }
                    if (!update) {
                        val entry = CategoryEntry.createByType(sContext, it.entryType)
                        entry?.copy(it)
                        if (entry != null) {
                            sCategoryEntries?.add(entry)
                        }
                    }
                }
            }
        }

        /**
         * Calls forceContinue on every entry in the selection, whether or not it is checked.
         */
        @Synchronized
        fun forceContinue() {
            LogUtil.d(TAG, "forceContinue")
            sCategoryEntries?.forEach {
                it.forceContinue()
            }
        }

        /**
         * Stops work in all three task systems: the photo back tasks, the old task holders and the
         * other-module backup. It does not reset sCategoryEntries, mUuidSet or the listeners; that
         * happens in cancel, or in onFinish once every entry is finished.
         */
        fun doCancel() {
            val params = TaskParams.Photo(sContext).apply {
                setTaskType(TaskHolder.TaskType.BACK)
            }
            TaskCenterManager.clearTasks(params)
            TaskHoldersManager.cancelAllTask()
            LeBackupManager.getInstance().cancelBackup()
        }

        /**
         * Saves and notifies the current result as a cancelled run, then clears all run state and
         * unsubscribes from every source.
         */
        fun cancel() {
            LogUtil.d(TAG, " cancel--------->")
            synchronized(TAG) {
                // The components come out in DoneInfo's order: progress, success, size, failed.
                // The progress value is skipped.
                val (_, success, size, failed) = getDoneInfo()
                // show ex-back-all notification
                sendNotification(failed, success, true)
                //save backup status
                recordFinishStatus(failed, success, size)
                // The reset comes after sendNotification and recordFinishStatus, because both read
                // sCategoryEntries; clearing it first would report zero entries.
                isTaskRunning = false
                sCategoryEntries?.clear()
                sCategoryEntries = null
                mUuidSet.clear()
                sIsRecordedBackupStatus = false
            }
            unRegisterListener() //解注册监听
        }

        /**
         * Only the screen listener is dropped; the task and broadcast listeners stay registered,
         * so the entries keep tracking the run.
         */
        @Synchronized
        fun unRegisterTaskListener() {
            sExBackAllListenerSR = null
        }

        fun getOldTaskManagerProgressListener(): ProgressListener {
            return oldTaskManagerProgressListener
        }

        /**
         * Each uuid added here must be removed by a matching status 4 or 6 default-type event, or
         * it will hold off the unregister in onTaskEvent.
         */
        fun addUuidSet(uuid: String) {
            mUuidSet.add(uuid)
        }

        fun getCategoryEntries(): ArrayList<CategoryEntry>? {
            return sCategoryEntries
        }


        fun isTaskRunning(): Boolean {
            return isTaskRunning
        }

        /**
         * Set to true by update and reset to false by cancel and onFinish.
         */
        private var sIsRecordedBackupStatus = false

        // 空实现
        private fun pendingCancel() {
        }

        /**
         * Subscribes photo back tasks in the task center, the four old task holder ids, the
         * desktop callback, and the broadcast receiver for both system and local actions.
         */
        private fun registerTaskListener() {
            LogUtil.d(TAG, " registerTaskListener start")
            val params = TaskParams.Photo(sContext).apply {
                setTaskType(TaskHolder.TaskType.BACK)
            }
            TaskCenterManager.registerListener(params, photoTaskListener)

            TaskHoldersManager.registerListener(1, oldTaskManagerProgressListener)
            TaskHoldersManager.registerListener(11, oldTaskManagerProgressListener)
            TaskHoldersManager.registerListener(2, oldTaskManagerProgressListener)
            TaskHoldersManager.registerListener(3, oldTaskManagerProgressListener)
            GlobalBroadcastHelper.registerListener(deskCallBack)


            //带权限注册
            val filter = IntentFilter("com.syteza.cloudservice.AUTO_BACKUP_PROGRESS").apply {
                addAction("com.syteza.cloudservice.AUTO_BACKUP_DONE")
            }
            // With a broadcast permission argument, only senders that hold that permission can
            // reach this receiver.
            sContext.registerReceiver(broadcast, filter, "com.syteza.cloudservice.AUTO_BACKUP_REQUEST", null)

            val localFilter = IntentFilter().apply {
                addAction(LeBackupConstants.getExBackupFinishAction(sContext))
                addAction(LeBackupConstants.getLeBackupItemFinishAction(sContext))
                addAction(LeBackupConstants.getLeBackupProgressAction(sContext))
                addAction(LeBackupConstants.getExBackupStartAction(sContext))
            }
            // The same receiver object is registered a second time with the local broadcast
            // manager, so unRegisterListener must remove it from both.
            LocalBroadcastManager.getInstance(sContext).registerReceiver(broadcast, localFilter)
            LogUtil.d(TAG, " registerTaskListener end")
        }


        /**
         * Undoes registerTaskListener. Any exception, such as unregistering a receiver that is not
         * registered, is logged and swallowed, so the rest of onFinish and cancel still runs.
         */
        private fun unRegisterListener() {
            LogUtil.d(TAG, " unRegisterListener start")
            try {
                val params = TaskParams.Photo(sContext).apply {
                    setTaskType(TaskHolder.TaskType.BACK)
                }
                TaskCenterManager.unRegisterListener(params, photoTaskListener)
                TaskHoldersManager.unRegisterListener(1)
                TaskHoldersManager.unRegisterListener(11)
                TaskHoldersManager.unRegisterListener(2)
                TaskHoldersManager.unRegisterListener(3)
                // Null is passed in place of deskCallBack.
                GlobalBroadcastHelper.registerListener(null)
                sContext.unregisterReceiver(broadcast)
                LocalBroadcastManager.getInstance(sContext).unregisterReceiver(broadcast)
            } catch (e: Exception) {
                e.printStackTrace()
                LogUtil.e(TAG, "unRegisterListener $e")
            }
        }

        //true 注册监听，反之 解注册监听。
        fun controlListener(params: TaskParams, isRegister: Boolean) {
            // Here params may name a different task type than the photo back params used in
            // registerTaskListener; onTaskEvent uses it with default params.
            if (isRegister) {
                TaskCenterManager.registerListener(params, photoTaskListener)
            } else {
                TaskCenterManager.unRegisterListener(params, photoTaskListener)
            }
        }

        /**
         * 更新进度条
         *
         * @param type 更新类型
         * @param parentProgress 父进度
         * @param name 子模块名称
         * @param childProcess 子进度
         */
        @Synchronized
        public fun update(type: EntryType, parentProgress: Int, name: String?, childProcess: Int) {
            // The screen is told first. Then the run is marked as running and the matching entries
            // are set to DOING.
            var listener: ExBackAllListener? = sExBackAllListenerSR?.get()
            listener?.also {
                it.update(type, parentProgress, name, childProcess)
            }
            isTaskRunning = true
            updateEntry(type, parentProgress, name, childProcess)
            val progress = getProgress()
            LogUtil.d(TAG, " update--type : $type, parentProgress : $parentProgress, name : $name, childProgress : $childProcess, progress : $progress")
            // The average progress decides the status: 0 reports status 0, and anything above
            // reports status 1 with the average. For example, checked entries at 40 and 70 give
            // 55.
            if (progress == 0) {
                GlobalBroadcastHelper.notifyBackupStatus(null, 0)
            } else {
                GlobalBroadcastHelper.notifyBackupStatus(null, 1, getProgress())
            }

            LogUtil.d(TAG, " update--sIsRecordedBackupStatus : $sIsRecordedBackupStatus")
            // Every progress event writes the ongoing status 1 and signals a settings refresh;
            // recordFinishStatus later writes it back to 0.
            SyncSwitcherManager.saveLocal("last_reset_backup_status", 1)
            OptionProvider.notifyBackupInfoOfResetChange()
            //刷新setting 界面onGoing status 不影响其它选项
            sIsRecordedBackupStatus = true
        }

        /**
         * 回调完成
         *
         * @param type 更新类型
         * @param status 状态
         */
        @Synchronized
        public fun onFinish(type: EntryType, status: State) {
            // When sCategoryEntries is null or nothing is checked, for example because an earlier
            // run has already been reset, a late finish event is ignored.
            if (!hasChecked()) {
                LogUtil.d(TAG, "onFinish--checked nothing")
                return
            }
            var listener: ExBackAllListener? = sExBackAllListenerSR?.get();
            listener?.run {
                onFinish(type, status)
            }
            finishEntry(type, status)
            // Only when every checked entry is finished is the result written, the notification
            // sent, the state cleared and the sources unsubscribed.
            if (!isAllFinish()) {
                LogUtil.d(TAG, " onFinish--type : $type, status : $status  Not All Finish")
                return
            }
            val (progress, success, size, failed) = getDoneInfo()
            LogUtil.d(TAG, " onFinish-all finish-type : $type, status : $status")
            LogUtil.d(TAG, " onFinish-all finish-successEntries : $success, failedEntries : $failed, progress : $progress, size : $size")
            //save backup status
            recordFinishStatus(failed, success, size)
            //show ex-back-all notification
            sendNotification(failed, success, false)
            sIsRecordedBackupStatus = false
            isTaskRunning = false
            // sendNotification has already copied the checked entries it needs, so setting this to
            // null does not affect the notification that is posted later.
            sCategoryEntries = null;
            mUuidSet.clear()
            unRegisterListener();//解注册监听
        }

        private fun recordFinishStatus(failed: Int, success: Int, size: Long) { //save backup status
            // The status is 2 when nothing failed, and -1 otherwise.
            GlobalBroadcastHelper.notifyBackupStatus(null, if (failed <= 0) 2 else -1) //通知状态
            if (success > 0) { //有数据
                SyncSwitcherManager.saveLocal("last_reset_backup_time", System.currentTimeMillis())
                LogUtil.d(TAG, " onFinish-all finish-BackupTime == " + SyncSwitcherManager.getLongValue("last_reset_backup_time", 0L))
            }

            // 备份结果
            val backupRes = if (failed <= 0) {
                1
            } else if (success <= 0) {
                3
            } else {
                2
            }
            // The stored result is 1 when nothing failed, 3 when nothing succeeded, and 2 when
            // both happened. For example, 2 successes and 1 failure store 2.
            SyncSwitcherManager.saveLocal("last_reset_backup_result", backupRes)

            SyncSwitcherManager.saveLocal("last_reset_backup_status", 0)

            SyncSwitcherManager.saveLocal("last_reset_backup_desc", getResultDesc(success, size, failed)) //设置desc
            OptionProvider.notifyBackupInfoOfResetChange()
        }

        /**
         * A trace is sent first, with each entry as type:success:cancelled, joined by ";". The
         * flag is 3 for a cancel, 0 when any entry failed and 1 otherwise. The user notification
         * is skipped while ExBackAllActivity is on top.
         */
        private fun sendNotification(failed: Int, success: Int, cancel: Boolean) { //embed trace code
            LogUtil.d(TAG, "  sendNotification ready-failedEntries:$failed-successEntries:$success-isCancel:$cancel");
            try {
                val sel = StringBuilder()
                sCategoryEntries?.forEach { item ->
                    if (sel.isNotEmpty()) sel.append(";")
                    sel.append(item.entryType).append(":").append(if (item.isSuccess) "T" else "F").append(":").append(if (item.isCanceled) "T" else "F")
                }
                val msg = HashMap<String, String>()
                msg["flag"] = if (cancel) "3" else if (failed > 0) "0" else "1"
                msg["info"] = sel.toString()
                V5TraceEx.submit("A", "__FullBackup__", msg)
            } catch (e: Exception) {
                e.printStackTrace()
            }
            if (Utility.isTopActivity(ExBackAllActivity::class.java.name)) {
                LogUtil.d(TAG, " ExBackAllActivity is top Activity, do not have to send the notification!")
                return
            }
            //创建副本作为通知内容
            val entries = ArrayList<CategoryEntry>()
            // Copies of the checked entries are made now, on the calling thread, so the
            // notification posted later does not depend on sCategoryEntries, which the caller then
            // clears.
            getCategoryEntries()?.forEach {
                if (it.isChecked) {
                    val entry = CategoryEntry.createByType(sContext, it.entryType)
                    if (entry != null) {
                        entry.copy(it)
                        entries.add(entry)
                    }
                }
            }
            if (entries.isEmpty()) {
                LogUtil.d(TAG, " categoryEntries is empty, interrupt sending notification!")
                return;
            }
            ThreadUtil.runOnUiThread(Runnable {
                LogUtil.d(TAG, "  sendNotification-entries:$entries");
                val bundle = Bundle().apply {
                    putBoolean("key_notification_entrance_flag", true)
                    putParcelableArrayList("key_notification_entrance", entries)
                }
                // The text is the success text when nothing failed, the done text with the failure
                // count when some entries succeeded, and the failed text otherwise.
                NotificationUtil.showBackupNotificationV61(sContext,
                        if (failed <= 0) sContext.resources.getString(R.string.v61_ex_back_notification_success)
                        else if (success > 0) sContext.resources.getString(R.string.v61_ex_back_notification_done, failed)
                        else sContext.resources.getString(R.string.v61_ex_back_notification_failed),
                        bundle)
            })
        }

        /**
         * Unlike the other entry updates, a sub finish is applied to every entry of the type,
         * including cancelled ones, and always sets sub progress to 100.
         */
        @Synchronized
        public fun onSubFinish(type: EntryType, name: String, status: State) {
            var listener: ExBackAllListener? = sExBackAllListenerSR?.get();
            listener?.also {
                it.onSubFinish(type, name, status)
            }
            isTaskRunning = true
            LogUtil.d(TAG, " onSubFinish--type : $type, name : $name status : $status")
            subFinishEntry(type, name, status)
        }

        //暂停。
        @Synchronized
        public fun onPause(type: EntryType, reason: Int) {
            // A pause is passed on to the screen and marked on the matching entries; a pause still
            // counts as running.
            var listener: ExBackAllListener? = sExBackAllListenerSR?.get();
            listener?.also {
                it.onPause(type, reason)
            }
            isTaskRunning = true
            LogUtil.d(TAG, " onPause--type : $type, reason : $reason")
            pauseEntry(type, reason)
        }

        /**
         * A null type matches no entry here, but it is still passed to the screen listener.
         */
        @Synchronized
        public fun onResume(type: EntryType?) {
            var listener: ExBackAllListener? = sExBackAllListenerSR?.get();
            listener?.also {
                it.onResume(type)
            }
            isTaskRunning = true
            LogUtil.d(TAG, " onResume--type : $type")
            resumeEntry(type)
        }

        /**
         * Builds the completed part, with the count and formatted size, and the failed part. When
         * both are present they are joined with "; "; when both counts are 0 the result is empty.
         */
        private fun getResultDesc(success: Int, size: Long, failed: Int): String {
            val sb = StringBuilder();
            if (success > 0) { //有数据
                sb.append(sContext.getString(R.string.v61_ex_back_all_selection_desc_completed_item, success, StringUtils.formatFileSize(size)));
            }
            if (failed > 0) {
                if (!TextUtils.isEmpty(sb.toString())) {
                    sb.append("; ");
                }
                sb.append(sContext.getResources().getString(R.string.v61_ex_back_all_selection_desc_done_failed_sub, failed));
            }
            return sb.toString()
        }

        /**
         * Cancelled entries are skipped, so a late progress event cannot bring a cancelled entry
         * back to DOING.
         */
        private fun updateEntry(type: EntryType, parentProgress: Int, name: String?, childProcess: Int) {
            sCategoryEntries?.forEach {
                if (it.entryType == type && !it.isCanceled) {
                    it.switchStatusTo(State.DOING, parentProgress, name, childProcess)
                }
            }
        }

        private fun pauseEntry(type: EntryType, reason: Int) {
            sCategoryEntries?.forEach {
                if (it.entryType == type && !it.isCanceled) {
                    // The progress is set to -1 so that a paused entry shows no progress.
                    it.switchStatusTo(State.PAUSE, -1) //暂停不显示进度
                }
            }
        }

        private fun resumeEntry(type: EntryType?) {
            sCategoryEntries?.forEach {
                if (it.entryType == type && !it.isCanceled) {
                    it.resume()
                }
            }
        }

        private fun finishEntry(type: EntryType, status: State) {
            sCategoryEntries?.forEach {
                if (it.entryType == type && !it.isCanceled) {
                    LogUtil.d(TAG, " finishEntry type $type  status $status")
                    // A success sets the progress to 100; any other final state sets it to -1.
                    it.switchStatusTo(status, if (status == State.SUCCESS) 100 else -1)
                }
            }
        }

        private fun subFinishEntry(type: EntryType, name: String, status: State) {
            sCategoryEntries?.forEach {
                if (it.entryType == type) {
                    it.switchSubStatusTo(name, status, 100)
                }
            }
        }

        /**
         * Returns false both when the selection is null and when no entry is checked.
         */
        private fun hasChecked(): Boolean {
            sCategoryEntries?.forEach {
                if (it.isChecked) {
                    return true;
                }
            }
            return false;
        }

        /**
         * Unchecked entries are ignored, and a null or empty selection counts as all finished.
         */
        private fun isAllFinish(): Boolean {
            sCategoryEntries?.forEach {
                if (it.isChecked && !it.isFinish) {
                    LogUtil.d(TAG, " isAllFinish() type == ${it.entryType}, status == ${it.status}")
                    return false
                }
            }
            return true
        }

        private fun getProgress(): Int {
            var progressTotal = 0;
            var checkedEntryCount = 0;
            sCategoryEntries?.forEach {
                if (it.isChecked) {
                    ++checkedEntryCount;
                    progressTotal += it.getProgress()
                }
            }
            // Integer division of the summed progress of checked entries; the divisor is 1 when no
            // entry is checked, which avoids a division by zero.
            return progressTotal / if (checkedEntryCount == 0) 1 else checkedEntryCount
        }

        /**
         * Every checked entry that is not a success, cancelled ones included, counts as failed.
         * For example, with three checked entries of which one succeeded, one was cancelled and
         * one failed, success is 1 and failed is 2. The size adds up spaceRequired over all
         * checked entries.
         */
        private fun getDoneInfo(): ExBackContent.DoneInfo {
            var progress = 0;
            var checkedCount: Int = 0;
            var sizeTotal: Long = 0;
            var successCount: Int = 0;
            var failedCount: Int = 0;
            sCategoryEntries?.forEach {
                if (it.isChecked) {
                    ++checkedCount;
                    progress += it.getProgress();
                    sizeTotal += it.spaceRequired;
                    if (it.isSuccess) {
                        ++successCount;
                    } else {
                        ++failedCount;
                    }
                }
            }
            // The average uses integer division, with 1 as the divisor when nothing is checked.
            progress /= if (checkedCount == 0) 1 else checkedCount;
            return ExBackContent.DoneInfo(progress, successCount, sizeTotal, failedCount)
        }
    }

}
