/*
 * Base fragment for the cloud-disk file screens: it turns open, download, upload, new-folder,
 * rename, delete and paste actions into view-model pre-tasks, dialogs and background sync calls,
 * and it reports each step to tracking. Downloads and uploads first settle a network environment:
 * 0 shows the traffic dialog, 1 goes ahead, and any other value stops. The chosen value then
 * starts a view-model pre-task. That pre-task's LiveData result reaches onRestorePreTaskResult or
 * onBackupPreTaskResult, which launch the real sync on a background coroutine. Pending downloads,
 * the upload conflict queue and the task to retry after buying space are held in the view model
 * rather than in the fragment. Edit dialogs answer through fragment results and LcgFileOperations
 * callbacks.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.ResolveInfo
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View

import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentResultListener
import androidx.lifecycle.lifecycleScope

import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.IProgressEvent
import com.lenovo.leos.cloud.lcp.common.ProgressEvent
import com.lenovo.leos.cloud.lcp.common.ProgressEventHelper
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.PersistentCenter
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.task.filetasks.FilesBackupPreTask
import com.lenovo.leos.cloud.lcp.task.filetasks.FilesRestorePreTask
import com.lenovo.leos.cloud.lcp.task.filetasks.SyncData
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseFragment
import com.lenovo.leos.cloud.sync.clouddisk.base.IFragmentInteractionListener
import com.lenovo.leos.cloud.sync.clouddisk.controller.LcgFileOperations
import com.lenovo.leos.cloud.sync.clouddisk.controller.LcgFilesClipboard
import com.lenovo.leos.cloud.sync.clouddisk.controller.OpenFile
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper
import com.lenovo.leos.cloud.sync.common.activity.v6.TaskManagerActivity
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment
import com.lenovo.leos.cloud.sync.photo.video.view.VideoPlayActivity
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.filemanager.sync.LcgFS
import com.syteza.filemanager.sync.LcgFile
import com.syteza.filemanager.sync.inter.LcgFileType
import com.syteza.filemanager.sync.utils.ConflictStrategy
import com.syteza.filemanager.sync.utils.FileUtils

import java.io.File
import java.util.Locale

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Subclasses supply title and may override hooks such as updateUI, focus, closeActionMode and
 * trackPageStart/trackPageEnd. The implemented interfaces let the file-operations helper, the
 * progress event bus, the space purchase dialog and child dialog fragments call back into this one
 * class.
 */
abstract class NStorageDetailFragment : BaseFragment(),
    LcgFileOperations.OperationCallback,
    IProgressEvent,
    PayFinishCallBack,
    FragmentResultListener {

    /**
     * Set in onCreate: true when the fragment is being rebuilt from saved state, false on a fresh
     * start.
     */
    protected var mRestoreFromBundle = false

    /**
     * Keeps the bundle given to onCreate so subclasses can read it later; it is null on a fresh
     * start.
     */
    protected var savedInstanceState: Bundle? = null

    /**
     * Main-thread handler, created on first use, that delays and debounces the traffic dialog
     * runnable.
     */
    protected val mHandler: Handler by lazy {
        Handler(Looper.getMainLooper())
    }

    /**
     * Records which operation the space-tips flow must redo once onPayFinish reports success.
     */
    enum class TaskType {
        BACKUP,
        DOWNLOAD,
        DOWNLOAD_OPEN
    }

    /**
     * Snapshot of the arguments needed to retry a task. BACKUP uses dest and source, while
     * DOWNLOAD and DOWNLOAD_OPEN use lcgFiles. A networkEnv of -1 makes the retried call resolve
     * the environment again.
     */
    class TaskInstance(
        val taskType: TaskType,
        val lcgFiles: Collection<LcgFile>? = null,
        val dest: LcgFile? = null,
        val source: Collection<Uri>? = null,
        val networkEnv: Int = -1
    )

    /**
     * Pairs every trackPageStart with a single trackPageEnd, whether the page becomes visible or
     * hidden through resume/stop or through setUserVisibleHint.
     */
    private var reportStart: Boolean = false

    /**
     * Hook called at the end of onError for every action, with the action code and error string;
     * the default only logs.
     */
    open fun parseResult(action: Int, errCode: String?) {
        LogUtil.d(TAG, "parseResult errCode")
    }

    /**
     * A single reusable runnable, so removeCallbacks can cancel an earlier post of the same
     * dialog.
     */
    private val pendingTrafficDialog = TrafficDialogPending()

    protected var mIFragmentInteractionListener: IFragmentInteractionListener? = null

    /**
     * Looks up the file task center for the event's task type. When that center is paused but not
     * by the user, and this page is resumed and visible on a mobile-only connection, the traffic
     * dialog is scheduled 500 ms later. Restore events can also trigger a media scan afterwards.
     */
    override fun onEvent(event: ProgressEvent) {
        LogUtil.d(TAG, "onEvent : $event, context : $this")
        val files = TaskParams.Files(activity)
        files.setTaskType(event.taskType)
        val centerInstance = TaskCenterManager.getCenterInstance(files)
        // The cast assumes the center is a TaskHolder; isUserPause separates a user pause, which
        // needs no prompt, from any other pause.
        if (centerInstance != null && (centerInstance as TaskHolder).isPaused() && !centerInstance.isUserPause()) {
            LogUtil.d(TAG, "onEvent task paused $this")
            if (checkActivity() && isResumed && userVisibleHint && isVisible && Networks.justMobileConnection()) {
                LogUtil.d(TAG, "onEvent task paused show traffic $this")
                pendingTrafficDialog.taskType = event.taskType
                // Cancelling before reposting collapses a burst of progress events into one
                // dialog, shown 500 ms after the last qualifying event.
                mHandler.removeCallbacks(pendingTrafficDialog)
                mHandler.postDelayed(pendingTrafficDialog, 500)
            }
        }
        // Only a restore that has stopped running, has positive progress and carries a uuid is
        // scanned. needNotifySystemMedia returns false here, so only subclasses that override it
        // get scans.
        if (needNotifySystemMedia() &&
            event.taskType == TaskHolder.TaskType.RESTORE
            && !event.isRunning
            && event.progress > 0
            && event.uuid != null
        ) {
            mediaScanFiles(event.uuid)
        }
    }

    /**
     * Resumes a paused file task center of the given type through forceContinue. It is reached
     * from onNetworkEnvConfirm when the extras are "traffic_tag" plus a task type; a null type is
     * logged and ignored.
     */
    private fun continueTasks(taskType: TaskHolder.TaskType?) {
        if (null == taskType) {
            LogUtil.e(TAG, "continueTasks required taskType")
            return
        }
        LogUtil.d(TAG, "continueTasks $taskType");

        val files = TaskParams.Files(activity)
        files.setTaskType(taskType)
        // takeIf returns null for a center that is not a TaskHolder, and the nullable cast inside
        // run then skips forceContinue.
        TaskCenterManager.getCenterInstance(files)?.takeIf { it is TaskHolder }
            .run {
                (this as TaskHolder?)?.forceContinue()
            }
    }

    /**
     * The traffic dialog callbacks only send tracking events: BACK is labelled "Upload" and every
     * other task type "Download".
     */
    override fun onTrafficDialogShowing(taskType: TaskHolder.TaskType) {
        V5TraceEx.windowShowEvent(
            pageInfo ?: "",
            "Remind_flow",
            "LeDrive",
            if (taskType == TaskHolder.TaskType.BACK) "Upload" else "Download"
        )
    }

    override fun onNetworkCancel(taskType: TaskHolder.TaskType) {
        V5TraceEx.clickEventWindow(
            pageInfo ?: "",
            "Cancel",
            "LeDrive",
            "Remind_flow",
            if (taskType == TaskHolder.TaskType.BACK) "Upload" else "Download",
        )
    }

    override fun onNetworkConfirm(taskType: TaskHolder.TaskType) {
        V5TraceEx.clickEventWindow(
            pageInfo ?: "",
            "Continue",
            "LeDrive",
            "Remind_flow",
            if (taskType == TaskHolder.TaskType.BACK) "Upload" else "Download",
        )
    }

    /**
     * Hook for subclasses that show a selection mode; the default does nothing. It is called after
     * every completed or handed-off action.
     */
    open fun closeActionMode() {
    }

    open fun showNetError(show: Boolean) {
        mIFragmentInteractionListener?.showNetError(show)
    }

    /**
     * Called once a task has been handed to the background sync. Only an upload (BACK) shows a
     * success toast, but every call closes action mode.
     */
    open fun onActionDone(taskType: TaskHolder.TaskType) {
        if (checkActivity()
            && taskType == TaskHolder.TaskType.BACK
        ) {
            ToastUtil.showMessage(activity, R.string.v6_photo_manager_pre_backup_success)
        }
        closeActionMode()
    }

    /**
     * Asks the package manager whether any activity answers ACTION_VIEW for the URL, so
     * goSpacePage does not start an intent that nothing can handle.
     */
    private fun isUrlValid(urlString: String): Boolean {
        val packageManager = activity?.packageManager
        val urlToVisit = Uri.parse(urlString)
        val intent = Intent(Intent.ACTION_VIEW, urlToVisit)
        val list: List<ResolveInfo>? = packageManager?.queryIntentActivities(
            intent, 0
        )
        return list!!.isNotEmpty()
    }

    /**
     * Opens the space-usage page through the app's deep link. It launches in a new task that
     * clears the old one, and only when an activity resolves the link; otherwise it just logs.
     */
    protected fun goSpacePage() {
        val pnUrl = "lesync://ptn/web.do?targetUrl=https%3A%2F%2Fpim.example%2Fh5%2Fspace-use%3Ffrom%3D5&get_lpsust=true&sid=contact.cloud.example"
        if (isUrlValid(pnUrl)) {
            val intent = Intent()
            intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TASK
            intent.data = Uri.parse(pnUrl)
            activity?.startActivity(intent)
        } else {
            LogUtil.d(TAG, "CLOUD_SERVICE_STORAGE_DETAILS_URL is invalid")
        }
    }

    open fun showLoading(show: Boolean) {
        TODO("showLoading")
    }

    /**
     * taskType is set by onEvent just before posting. When it was never set, the dialog defaults
     * to BACK.
     */
    private inner class TrafficDialogPending : Runnable {
        var taskType: TaskHolder.TaskType? = null

        override fun run() {
            showTrafficDialog(taskType ?: TaskHolder.TaskType.BACK)
        }
    }

    /**
     * Resumes an action after the user picks a network environment, dispatching on how many extras
     * come back. One extra is a collection: LcgFiles go to startDownLoad and SyncData to
     * downloadOrOpenIt. Two extras, "traffic_tag" and a task type, continue a paused task. Three
     * or more are dest, Uri sources and a checkSpace flag for startBackup.
     */
    override fun onNetworkEnvConfirm(networkEnv: Int, vararg extra: Any?) {
        // 0 and 1 are the only accepted network environments
        if (networkEnv != 1 && networkEnv != 0) {
            throw RuntimeException("NStorageDetailFragment networkEnv type error")
        }
        if (extra.size == 1) {
            val sources = extra.getOrNull(0) as? Collection<*>
            // The type of the first element decides the branch. For example, a list of LcgFile
            // reruns startDownLoad with a confirmed env of 0 or 1, so it skips the network check
            // and starts the pre-task.
            if (!sources.isNullOrEmpty() && sources.first() is LcgFile) {
                @Suppress("UNCHECKED_CAST")
                startDownLoad(sources as Collection<LcgFile>, networkEnv)
            } else if (!sources.isNullOrEmpty() && sources.first() is SyncData<*, *>) {
                @Suppress("UNCHECKED_CAST")
                downloadOrOpenIt(
                    sources as Collection<SyncData<LcgFile, String>>,
                    networkEnv
                )
            } else {
                LogUtil.d(TAG, "download extra empty ${sources.isNullOrEmpty()}")
                LogUtil.e(TAG, "NStorageDetailFragment extra type error")
            }
        } else if (extra.size == 2) {
            if (extra[0] == "traffic_tag") {
                // A second extra that is not a TaskHolder.TaskType is passed on as null, which
                // continueTasks logs and ignores.
                continueTasks(if (extra[1] is TaskHolder.TaskType) extra[1] as TaskHolder.TaskType else null)
            } else {
                LogUtil.e(TAG, "NStorageDetailFragment extra type error3 ${extra[0]} ${extra[1]}")
            }
        } else if (extra.size >= 3) {
            // A missing or wrongly typed dest or source throws here instead of being logged like
            // the other mismatches.
            val dest = extra.getOrNull(0) as? LcgFile
                ?: throw RuntimeException("NStorageDetailFragment networkEnv type error1")
            val source = extra.getOrNull(1) as? Collection<*>
                ?: throw RuntimeException("NStorageDetailFragment networkEnv type error2")

            // extra[2] is the checkSpace flag passed straight to startBackup; a non-Boolean value
            // is only logged.
            if (!source.isNullOrEmpty() && source.first() is Uri && extra[2] is Boolean) {
                @Suppress("UNCHECKED_CAST")
                startBackup(dest, source as Collection<Uri>, networkEnv, extra[2] as Boolean)
            } else {
                LogUtil.e(TAG,
                    "NStorageDetailFragment extra type error34 ${extra[0]} ${extra[1]} ${extra[2]}"
                )
            }
        }
    }

    /**
     * First step of opening a cloud file: it returns silently when the network environment is -1.
     * Otherwise it shows the loading dialog and starts restore pre-task action 1, whose result
     * arrives in onRestorePreTaskResult.
     */
    private fun openCloudFile(lcgFiles: Collection<LcgFile>) {
        if (currentNetworkEnv() == -1) {
            return
        }
        showLoadingDialog(true)
        // action 1: download then open
        viewModel.startRestorePreTask(
            1,
            lcgFiles,
            getRootDirectory(),
        )
    }

    /**
     * Handles restore pre-task results. On success, action 1 (open) tracks the first item and
     * hands the data to downloadOrOpenIt, while action 2 starts the real download and shows a
     * toast. Error code 11 opens the space tips page with a retry snapshot; other errors are
     * parsed only for action 2.
     */
    private fun onRestorePreTaskResult(taskEntry: LeDiskViewModel.PreTaskEntry<LcgFile, String>) {
        showLoadingDialog(false)
        try {
            @Suppress("UNCHECKED_CAST")
            when (val result = taskEntry.result) {
                is Result.Success<*> -> {
                    val data: Collection<SyncData<LcgFile, String>> =
                        result.data as Collection<SyncData<LcgFile, String>>
                    if (taskEntry.action == 1) {
                        if (data.isNotEmpty()) {
                            val syncData = data.first()
                            val from = pageInfo ?: ""
                            // Items flagged isConflict are the ones downloadOrOpenIt opens from
                            // their local dest, so they are tracked as "Open"; all others are
                            // tracked as "Download".
                            val action: String = if (!syncData.isConflict) {
                                "Download"
                            } else {
                                "Open"
                            }
                            V5TraceEx.clickEventPage(from, action, null, getFileType(syncData.source), null)
                        }
                        if (checkActivity()) {
                            downloadOrOpenIt(data)
                        }
                    } else if (taskEntry.action == 2) {
                        realStartDownLoad(data, taskEntry.networkEnv)
                        ToastUtil.showMessage(activity, R.string.download_toast)
                    }
                }
                is Result.Error -> {
                    val code = result.resultCode

                    // 11: not enough cloud space
                    if (code == 11) {
                        // The retry snapshot keeps the original LcgFiles from taskEntry.source and
                        // no dest. onPayFinish can then rerun startDownLoad for action 2 or
                        // openCloudFile for action 1.
                        goSpaceTipsPage(false, TaskInstance(
                            if (taskEntry.action == 2) TaskType.DOWNLOAD else TaskType.DOWNLOAD_OPEN,
                            taskEntry.source, null, null, taskEntry.networkEnv))
                    } else {
                        if (taskEntry.action == 2) {
                            parseDownLoadErrorCode(code.toString())
                        }
                    }
                }
                else -> {}
            }
        } finally {
            // The finally block runs even when the unchecked cast above throws, so this handler is
            // always cleared and then observed again on the view lifecycle.
            viewModel.preTaskResult.clear(viewLifecycleOwner)
            viewModel.preTaskResult
                .observe(viewLifecycleOwner) { onRestorePreTaskResult(it) }
        }
    }

    /**
     * The first item flagged isConflict is opened from its local dest, and the method returns.
     * Videos go to VideoPlayActivity and every other type goes through OpenFile. If no item is
     * flagged, the method asks before downloading (when networkEnv is -1) or downloads at once.
     */
    private fun downloadOrOpenIt(
        syncData: Collection<SyncData<LcgFile, String>>,
        networkEnv: Int = -1,
    ) {
        // Every path through the loop body returns, so at most one file is opened per call even if
        // several items are flagged.
        for (data in syncData) {
            if (!data.isConflict) {
                continue
            }
            val lcgFile = data.source
            val type: String = FileUtils.getMIMEType(File(data.dest))
            // Videos go to the player with their local path and no play URL, so it plays the
            // local copy.
            if (type.contains("video")) {
                val intent = Intent(activity, VideoPlayActivity::class.java)
                val info = ImageInfo()
                info.title = (lcgFile.name)
                info.dataPath = data.dest
                intent.putExtra("imageinfo", info as java.io.Serializable)
                startActivity(intent)
                return
            }
            // OpenFile gets a cancel callback that only logs; the returned value is only logged
            // too.
            val ret = OpenFile.getInstance().start(activity, data.dest) {
                LogUtil.d(TAG, "open ${data.dest} cancel")
            }
            LogUtil.d(TAG, "open ${data.dest} ret $ret")
            return
        }
        // -1 means no environment has been confirmed yet. The items go to viewModel.startDownload
        // while the "OpenWarning" dialog is shown, and needDownloadWhenOpen reads them back
        // through pendingDownloadOrOpen.
        if (networkEnv == -1) {
            LogUtil.d(TAG, "downloadOrOpenIt networkEnv $networkEnv")
            showTipDialog(
                DialogHelper.ArgsBuilder()
                    .title(resources.getString(R.string.download_warning_tip_title))
                    .message(getString(R.string.download_warning_tip_content))
                    .positiveBtn(getString(R.string.download_text))
                    .negativeBtn(getString(android.R.string.cancel))
                    .btnStyle(2)
                    .anchor("OpenWarning")
                    .build()
            )
            viewModel.startDownload(syncData, networkEnv)
            V5TraceEx.windowShowEvent(pageInfo ?: "", "Remind_download", "LeDrive")
        } else {
            realStartDownLoad(syncData, networkEnv)
        }
    }

    /**
     * Handles the "OpenWarning" dialog, which is matched to this method by its anchor. A positive
     * answer with items waiting ends the pending state, then either shows the traffic dialog (env
     * 0) or calls downloadOrOpenIt with env 1. Those items had no conflict flag, so that call goes
     * straight to realStartDownLoad.
     */
    @DialogEvent(anchor = "OpenWarning")
    fun needDownloadWhenOpen(dialog: DialogFragment, which: Int) {
        dialog.dismiss()
        V5TraceEx.clickEventWindow(
            pageInfo ?: "",
            if (which == DialogInterface.BUTTON_POSITIVE) "Y_Download" else "Cancel",
            "LeDrive",
            "Remind_download",
        )
        // The stash is cleared by finishDownload before the items are handed on, or on cancel; the
        // traffic dialog receives the items directly, so it does not depend on the stash.
        if (which == DialogInterface.BUTTON_POSITIVE && viewModel.pendingDownloadOrOpen != null) {
            // The items are copied out before finishDownload runs, because the local copy is what
            // the later calls use.
            val sync = viewModel.pendingDownloadOrOpen
            viewModel.finishDownload()
            when (currentNetworkEnv()) {
                0 -> {
                    showTrafficDialog(sync!!)
                }
                1 -> {
                    downloadOrOpenIt(sync!!, 1)
                }
                else -> {
                }
            }
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            LogUtil.w(TAG, "needDownloadWhenOpen syncData is null")
        } else {
            viewModel.finishDownload()
        }
    }

    /**
     * Called when the space purchase dialog finishes. Only code 0 retries the stored task and then
     * clears it; any other code leaves spaceTipsData in place. A retried backup always runs with
     * checkSpace set to true.
     */
    override fun onPayFinish(code: Int, cmd: String?, data: Any?) {
        if (code == 0) {
            // retry the task that was waiting for more space
            viewModel.spaceTipsData?.let {
                when (it.taskType) {
                    TaskType.BACKUP -> {
                        startBackup(it.dest!!, it.source!!, it.networkEnv, true)
                    }
                    TaskType.DOWNLOAD -> {
                        startDownLoad(it.lcgFiles!!, it.networkEnv)
                    }
                    TaskType.DOWNLOAD_OPEN -> {
                        openCloudFile(it.lcgFiles!!)
                    }
                    else -> {
                    }
                }
            }

            // Clearing the snapshot after the retry keeps a second success callback from starting
            // the same task again.
            viewModel.spaceTipsData = null
        }
    }

    /**
     * Shows the space purchase dialog with the disk's needed and available sizes, using event type
     * 1 for backup and 3 otherwise. It then stores the task for onPayFinish. Without a live
     * activity it returns before storing anything.
     */
    private fun goSpaceTipsPage(isBackup: Boolean, taskInstance: TaskInstance) {
        if (!checkActivity()) {
            return
        }

        val dialog = SpaceWebViewDialogFragment()
            .setSpaceInfo(LcgFS.diskInstance.needSize, LcgFS.diskInstance.available())
            .setEventType(
                if (isBackup) 1 else 3
            )
        dialog.setPageFrom(pageInfo ?: "")
            .show(childFragmentManager, SpaceWebViewDialogFragment::class.java.simpleName)
        viewModel.spaceTipsData = taskInstance
    }

    /**
     * Handles the "SpaceLimit" dialog from showSpaceWarningDialog. The positive button tracks the
     * choice and opens the space page; any other button only tracks. The dialog is dismissed in
     * both cases.
     */
    @DialogEvent(anchor = "SpaceLimit")
    fun spaceLimitDialogClick(dialog: DialogFragment, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.clickEventWindow(
                pageInfo ?: "",
                "Space_Lack",
                "Up_space",
                null
            )
            goSpacePage()
        } else {
            V5TraceEx.clickEventWindow(
                pageInfo ?: "",
                "Space_Lack",
                "Cancel",
                null
            )
        }
        dialog.dismiss()
    }

    /**
     * Shown when a paste fails with USERSPACE_NOT_ENOUGH. The button press comes back through the
     * "SpaceLimit" anchor to spaceLimitDialogClick.
     */
    private fun showSpaceWarningDialog() {
        V5TraceEx.contentShowEvent(
            "__WINDOW__",
            pageInfo ?: "",
            "Space_Lack", null
        )
        showTipDialog(
            DialogHelper.ArgsBuilder()
                .title(getString(R.string.space_limit_title))
                .message(getString(R.string.space_limit_content))
                .positiveBtn(getString(R.string.space_limit_action_name))
                .negativeBtn(getString(android.R.string.cancel))
                .anchor("SpaceLimit")
                .build()
        )
    }

    /**
     * Needs at least one file, otherwise it throws. With networkEnv -1 it resolves the
     * environment: 0 shows the traffic dialog, 1 calls itself again with 1, and anything else does
     * nothing. With a confirmed env it starts restore pre-task action 2 behind the loading dialog.
     */
    protected fun startDownLoad(lcgFiles: Collection<LcgFile>, networkEnv: Int = -1) {
        if (lcgFiles.isEmpty()) {
            throw RuntimeException("startDownLoad must has source files")
        }
        if (networkEnv == -1) {
            LogUtil.d(TAG, "startDownLoad networkEnv $networkEnv")
            when (currentNetworkEnv()) {
                0 -> {
                    showTrafficDialog(lcgFiles)
                }
                1 -> {
                    startDownLoad(lcgFiles, 1)
                }
                else -> {
                }
            }
        } else {
            showLoadingDialog(true)
            // action 2: plain download
            viewModel.startRestorePreTask(
                2,
                lcgFiles,
                getRootDirectory(),
                networkEnv
            )
        }
    }

    /**
     * Cancelling a storage permission request drops the stashed download and tracks "Give_Up";
     * cancels for other permissions are ignored.
     */
    override fun onPermissionCancel(permissions: Array<String>) {
        if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            || permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
        ) {
            viewModel.finishDownload()
            V5TraceEx.clickEventWindow(pageInfo ?: "",
                "Give_Up",
                "LeDrive",
                "NO_Authority",
                null)
        }
    }

    /**
     * Handles storage permission results. Any denial is tracked as "Give_Up". When all are granted
     * and a download is stashed, the stashed items and env are synced in the background and
     * onActionDone runs. With nothing stashed it returns early, before finishDownload.
     */
    override fun onPermissionResult(
        permissions: Array<String>,
        grantResults: Array<Boolean>
    ) {
        if (permissions.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)
            || permissions.contains(Manifest.permission.READ_EXTERNAL_STORAGE)
        ) {
            // grantResults holds nullable Booleans, so each entry is unwrapped before the check.
            if (grantResults.any { !it!! }) {
                V5TraceEx.clickEventWindow(pageInfo ?: "",
                    "Give_Up",
                    "LeDrive",
                    "NO_Authority",
                    null)
            } else {
                V5TraceEx.clickEventWindow(pageInfo ?: "",
                    "To_Authorize",
                    "LeDrive",
                    "NO_Authority",
                    null)
                if (viewModel.pendingDownloadOrOpen == null) {
                    LogUtil.d(TAG, "onPermissionResult granted when not pendingDownloadOrOpen")
                    return
                }
                // The stash and its env are copied to locals before the coroutine, because
                // finishDownload below runs right away and may clear the view model before the
                // coroutine reads it.
                val pending = viewModel.pendingDownloadOrOpen!!
                val pendingEnv = viewModel.networkEnv
                GlobalScope.launch(Dispatchers.Default) {
                    FilesRestorePreTask.startSync(
                        activity,
                        pending,
                        pendingEnv,
                        TrackEvent().apply {
                            setParamSourcePN(pageInfo)
                            val fromTmp = pending
                            setParamForm(generateInfo(fromTmp.map { it.source }))
                        }
                    )
                }
                onActionDone(TaskHolder.TaskType.RESTORE)
            }
            viewModel.finishDownload()
        }
    }

    /**
     * Without storage permission, it shows the permission dialog (Type 6), stashes the items for
     * onPayFinish's counterpart onPermissionResult, and tracks the prompt. With permission, it
     * starts the restore sync on the Default dispatcher and calls onActionDone at once, without
     * waiting for the sync.
     */
    private fun realStartDownLoad(
        syncData: Collection<SyncData<LcgFile, String>>,
        networkEnv: Int
    ) {
        if (!ExternalStorageHelper.hasStoragePermissions(activity)) {
            val args = DialogHelper.ArgsBuilder()
                .title(resources.getString(R.string.cloud_disk_file_permission_dialog_title))
                .message(resources.getString(R.string.cloud_disk_file_download))
                .build()
            args.putInt("Type", 6)
            showDialog(PermissionDialogFragment(), args)
            viewModel.startDownload(syncData, networkEnv)
            V5TraceEx.contentShowEvent("__WINDOW__",
                pageInfo ?: "",
                "NO_Authority",
                "LeDrive", null)
        } else {
            GlobalScope.launch(Dispatchers.Default) {
                FilesRestorePreTask.startSync(
                    activity,
                    syncData,
                    networkEnv,
                    TrackEvent().apply {
                        setParamSourcePN(pageInfo)
                        setParamForm(generateInfo(syncData.map { it.source }))
                    }
                )
            }
            onActionDone(TaskHolder.TaskType.RESTORE)
        }
    }

    /**
     * Only the string "12019" is acted on, by opening the operations helper's space confirmation
     * dialog. Any other code, and any call without a live activity, does nothing.
     */
    private fun parseDownLoadErrorCode(code: String) {
        if (!checkActivity()) {
            return
        }
        if ("12019" == code) {
            LogUtil.w(TAG, "startDownLoad show space limited")
            mLcgFileOperations.spaceConfirmDialog()
        }
    }

    /**
     * Works like startDownLoad for uploads. It needs a live activity and at least one source,
     * otherwise it throws on an empty source. networkEnv -1 is resolved first, with checkSpace
     * carried through, and a confirmed env starts the backup pre-task whose result reaches
     * onBackupPreTaskResult.
     */
    private fun startBackup(
        dest: LcgFile,
        source: Collection<Uri>,
        networkEnv: Int = -1,
        checkSpace: Boolean = false
    ) {
        if (!checkActivity()) {
            return
        }
        if (source.isEmpty()) {
            throw RuntimeException("startBackup must must has source files")
        }
        if (networkEnv == -1) {
            LogUtil.d(TAG, "startBackup networkEnv $networkEnv")
            when (currentNetworkEnv()) {
                0 -> {
                    showTrafficDialog(dest, source, checkSpace)
                }
                1 -> {
                    startBackup(dest, source, 1, checkSpace)
                }
                else -> {
                }
            }
            return
        }

        showLoadingDialog(true)

        viewModel.startBackupPreTask(dest, source, networkEnv, checkSpace)
    }

    /**
     * On success, the pre-task's SyncData goes to the conflict-resolution walk. Error code 11
     * opens the space tips page with a BACKUP snapshot of dest and source, so a purchase can retry
     * it; other errors are dropped.
     */
    private fun onBackupPreTaskResult(taskEntry: LeDiskViewModel.PreTaskEntry<Uri, LcgFile>) {
        showLoadingDialog(false)
        try {
            @Suppress("UNCHECKED_CAST")
            when (val result = taskEntry.result) {
                is Result.Success<*> -> {
                    val data = result.data as Collection<SyncData<Uri, LcgFile>>
                    // here we check conflict strategy
                    realStartBackup(data, taskEntry.networkEnv)
                }
                is Result.Error -> {
                    val code = result.resultCode
                    // 11: not enough cloud space
                    if (code == 11) {
                        goSpaceTipsPage(true, TaskInstance(TaskType.BACKUP, null, taskEntry.dest,
                        taskEntry.source, taskEntry.networkEnv))
                    }
                }
                else -> {}
            }
        } finally {
            // As in onRestorePreTaskResult, the finally block clears and observes again, even
            // after a failed cast.
            viewModel.backPreTaskResult.clear(viewLifecycleOwner)
            viewModel.backPreTaskResult
                .observe(viewLifecycleOwner) { onBackupPreTaskResult(it) }
        }
    }

    /**
     * Loads the items into the view model's conflict session (its return value is only logged),
     * then starts walking them one at a time.
     */
    private fun realStartBackup(
        syncData: Collection<SyncData<Uri, LcgFile>>,
        networkEnv: Int
    ) {
        LogUtil.d(TAG, "realStartBackup " + viewModel.startConflictStrategy(syncData, networkEnv))
        conflictStrategy()
    }

    /**
     * Receives the user's choice from the name-conflict dialog and tracks it. When not stopping,
     * it stores the strategy: with all set, it finishes the session with success, otherwise it
     * moves to the next item. Stopping finishes the session without uploading.
     */
    override fun conflictStrategyAction(
        stop: Boolean,
        all: Boolean,
        strategy: ConflictStrategy,
    ) {
        LogUtil.d(TAG, "stop $stop all $all strategy $strategy")
        V5TraceEx.clickEventWindow(
            pageInfo ?: "",
            when (strategy) {
                ConflictStrategy.COVER -> "Replace"
                ConflictStrategy.RENAME -> "Retain"
                else -> "Stop"
            },
            "LeDrive",
            "Dup_Name",
            "Upload"
        )
        if (!stop) {
            viewModel.setStrategy(strategy, all)
            if (all) {
                conflictStrategyAction(true)
            } else {
                conflictStrategy()
            }
        } else {
            conflictStrategyAction(false)
        }
    }

    /**
     * Ends the conflict session. finishConflictStrategy returns the items to upload, or null. The
     * env is read before the session ends. Nothing is uploaded and onActionDone is skipped when
     * success is false or the result is null.
     */
    protected open fun conflictStrategyAction(success: Boolean) {
        val networkEnv = viewModel.networkEnv
        val stop = viewModel.finishConflictStrategy()
        if (!success || stop == null) {
            LogUtil.d(TAG, "realStartBackup stop $stop")
            return
        }
        LogUtil.d(TAG, "realStartBackup")
        if (checkActivity()) {
            // The upload starts on the Default dispatcher only while the activity is live, but
            // onActionDone(BACK) runs either way once the items exist.
            GlobalScope.launch(Dispatchers.Default) {
                FilesBackupPreTask.startSync(
                    activity!!,
                    stop,
                    networkEnv,
                    TrackEvent().apply {
                        setParamSourcePN(pageInfo)
                        setParamForm(generateLocalInfo(activity!!, stop.map { it.source }))
                    }
                )
            }
        }
        onActionDone(TaskHolder.TaskType.BACK)
    }

    /**
     * Walks the conflict queue, skipping items that are not flagged with a recursive call. The
     * first flagged item opens the dialog, with hasNext telling it whether more items remain. For
     * example, with [a clear, b flagged, c]: a is skipped, b shows the dialog, and an answer
     * without "all" resumes at c.
     */
    private fun conflictStrategy() {
        if (viewModel.hasNext()) {
            val nextData = viewModel.findNext()!!
            if (!nextData.isConflict) {
                LogUtil.d(TAG, "nextData ${nextData.source} is not conflict")
                conflictStrategy()
                return
            }
            LogUtil.d(TAG, "nextData ${nextData.source}")
            val msg = getString(
                R.string.name_conflict_dialog_content,
                FileUtils.getFileNameFromUri(activity, nextData.source),
                getString(R.string.upload)
            )
            showConflictStrategyDialog(msg, viewModel.hasNext())
            V5TraceEx.windowShowEvent(pageInfo ?: "",
                "Dup_Name",
                "LeDrive",
                "Upload")
        } else {
            conflictStrategyAction(true)
        }
    }

    /**
     * Upload entry point for subclasses that always runs the pre-task with checkSpace set to true.
     */
    protected fun startBackupWithSpaceCheck(
        dest: LcgFile,
        source: Collection<Uri>,
        networkEnv: Int = -1
    ) {
        startBackup(dest, source, networkEnv, true)
    }

    /**
     * Runs the block once the fragment's lifecycle reaches STARTED, and cancels it along with
     * lifecycleScope.
     */
    protected fun addCommonHeader(
        action: () -> Unit
    ) {
        lifecycleScope.launchWhenStarted {
            action()
        }
    }

    /**
     * Only directories open anything: a single-top NStorageDetailActivity starting at that folder,
     * plus the optional extra. Files are ignored.
     */
    private fun scanFile(lcgFile: LcgFile, extra: String? = null) {
        if (lcgFile.isDirectory) {
            val intent = Intent(activity, NStorageDetailActivity::class.java)
            intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            intent.putExtra(BEGIN_PATH, lcgFile)
            if (extra != null) {
                intent.putExtra("KEY_EXTRA", extra)
            }
            startActivity(intent)
        }
    }

    /**
     * Sends each item to its handler by type. Folders open a browse screen. Images open the cloud
     * photo viewer for a result, but only when the network env is not -1. Videos ask for a play
     * URL. Everything else goes through openDoc.
     */
    protected fun openFile(lcgFile: LcgFile, extra: String? = null) {
        if (lcgFile.isDirectory) {
            scanFile(lcgFile, extra)
        } else if (lcgFile.fileType == LcgFileType.IMAGE) {
            V5TraceEx.clickEventPage(pageInfo ?: "", "Open", null, "Picture", null)
            LogUtil.w(TAG, "openFile file is image")
            if (currentNetworkEnv() != -1) {
                val intent = Intent(activity, CloudPhotoViewActivity::class.java)
                intent.putExtra("com.syteza.filemanager.photoview.cloud", lcgFile)
                intent.putExtra("KEY_EXTRA", getCloudExtra())
                // The image viewer's RESULT_OK comes back in onActivityResult under
                // REQUEST_SHOW_IMAGE and refreshes the list.
                startActivityForResult(intent, REQUEST_SHOW_IMAGE)

                activity?.overridePendingTransition(R.anim.activity_zoom_enter, 0)
            }
        } else if (lcgFile.fileType == LcgFileType.VIDEO) {
            V5TraceEx.clickEventPage(pageInfo ?: "", "Open", null, "Video", null)
            disPlayVideo(lcgFile)
        } else {
            openDoc(lcgFile, extra)
        }
    }

    /**
     * Empty when the fragment is detached, so callers may read it at any time in the lifecycle.
     */
    open val titleString: String
        get() = if (checkActivity() && isAdded) activity!!.getString(title) else ""

    /**
     * True when the file restore task center reports a running sub-task for this file's id.
     */
    protected fun isDownloading(lcgFile: LcgFile): Boolean {
        val files = TaskParams.Files(activity, lcgFile.fileId)
        files.setTaskType(TaskHolder.TaskType.RESTORE)
        return TaskCenterManager.isTaskSubRunning(files)
    }

    /**
     * Refuses a second download of a file that is already downloading; otherwise it starts the
     * download-then-open flow for that one file.
     */
    protected open fun openDoc(lcgFile: LcgFile, extra: String? = null) {
        if (isDownloading(lcgFile)) {
            ToastUtil.showMessage(activity, R.string.duplicate_download_warning)
        } else {
            openCloudFile(ArrayList<LcgFile>().apply { add(lcgFile) })
        }
    }

    /**
     * The play URL arrives asynchronously through viewModel.videoSource, which is handled by
     * onVideoSourceResult.
     */
    fun disPlayVideo(lcgFile: LcgFile) {
        viewModel.queryVideoSource(lcgFile)
    }

    /**
     * Success plays the remote playUrl, unlike downloadOrOpenIt, which plays a local path. Any
     * result other than success shows a failure toast. The finally block observes again in the
     * same way as the pre-task handlers.
     */
    private fun onVideoSourceResult(result: Result<LcgFile>) {
        try {
            when (result) {
                is Result.Success -> {
                    val intent = Intent(activity, VideoPlayActivity::class.java)
                    val info = ImageInfo()
                    info.playUrl = (result.data.playUrl)
                    info.title = (result.data.name)
                    intent.putExtra("imageinfo", info as java.io.Serializable)
                    startActivity(intent)
                }
                else -> {
                    LogUtil.e(
                        "NStorageDetailActivity",
                        "disPlayVideo error ${(result as? Result.Error)?.exception}"
                    )
                    ToastUtil.showMessage(activity, getString(R.string.cloud_disk_get_video_url_fail))
                }
            }
        } finally {
            viewModel.videoSource.clear(viewLifecycleOwner)
            viewModel.videoSource.observe(viewLifecycleOwner) { onVideoSourceResult(it) }
        }
    }

    /**
     * Page name sent with every tracking event here; the empty-string fallback used elsewhere only
     * matters if a subclass returns null.
     */
    open val pageInfo: String? get() = "Cloud_Contents"
    /**
     * Picks the viewer's extra label from this fragment's concrete subclass, with "Search" for any
     * other subclass.
     */
    open fun getCloudExtra(): String? {
        return when (this) {
            is CloudMainFragment -> "LeDrive"
            is CloudScanFragment -> "Cloud_Contents"
            else -> "Search"
        }
    }

    interface NotifyFileTransferProgress {
        fun callBack()
    }

    open fun focus(lcgFile: LcgFile) {
    }

    /**
     * String resource id of the activity title; 0 means the title is never set by this class.
     */
    abstract val title: Int

    /**
     * Registers one listener for each request key, all sending results to onFragmentResult. They
     * are tied to this fragment's lifecycle, so they are removed when it is destroyed.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        this.savedInstanceState = savedInstanceState
        mRestoreFromBundle = (savedInstanceState != null)

        // new folder
        childFragmentManager.setFragmentResultListener("15", this) { key, result ->
            onFragmentResult(key, result);
        }
        // show details
        childFragmentManager.setFragmentResultListener("18", this) { key, result ->
            onFragmentResult(key, result)
        }
        // rename
        childFragmentManager.setFragmentResultListener("16", this) { key, result ->
            onFragmentResult(key, result)
        }
        // rename confirm
        childFragmentManager.setFragmentResultListener("17", this) { key, result ->
            onFragmentResult(key, result)
        }
        // delete confirm
        childFragmentManager.setFragmentResultListener("10", this) { key, result ->
            onFragmentResult(key, result)
        }
    }

    open fun disPlay() {
    }

    open fun updateUI(action: Int, invalidateListView: Boolean, lcgFile: Collection<LcgFile>? = null) {
    }

    /**
     * The three observers are tied to the view lifecycle. Each handler observes again at the end
     * of its own run.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.preTaskResult
            .observe(viewLifecycleOwner) { onRestorePreTaskResult(it) }
        viewModel.backPreTaskResult
            .observe(viewLifecycleOwner) { onBackupPreTaskResult(it) }
        viewModel.videoSource
            .observe(viewLifecycleOwner) { onVideoSourceResult(it) }
    }

    /**
     * A host activity that is not an IFragmentInteractionListener only logs; showNetError then
     * does nothing.
     */
    override fun onAttach(context: Context) {
        super.onAttach(context)
        if (context is IFragmentInteractionListener) {
            mIFragmentInteractionListener = context
        } else {
            LogUtil.w(
                TAG,
                context.toString() + " must implement IFragmentInteractionListener"
            )
        }
    }

    /**
     * Registers for progress events here and unregisters in onDestroyView. A recreated view
     * registers again through this path.
     */
    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        // The title is set only when this page is the visible one, so hidden pager pages do not
        // overwrite it.
        if (title != 0 && userVisibleHint) {
            activity?.setTitle(titleString)
        }
        ProgressEventHelper.registerProgressEvent(this)
    }

    open fun trackPageStart() {
    }

    /**
     * Starts page tracking unless setUserVisibleHint has already started it.
     */
    override fun onResume() {
        super.onResume()
        if (!reportStart) {
            trackPageStart()
            reportStart = true
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        ProgressEventHelper.unRegisterProgressEvent(this)
    }

    open fun trackPageEnd() {
    }

    /**
     * Ends page tracking if it was started, so the next resume reports a new start.
     */
    override fun onStop() {
        super.onStop()
        if (reportStart) {
            trackPageEnd()
            reportStart = false
        }
    }

    /**
     * Pager pages report start and end as they become visible or hidden. The checks use isAdded,
     * so calls made before attachment are ignored; super is called last.
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        if (title != 0 && isVisibleToUser && isAdded) {
            activity?.setTitle(titleString)
            if (!reportStart) {
                trackPageStart()
                reportStart = true
            }
        } else if (!isVisibleToUser && isAdded && reportStart) {
            trackPageEnd()
            reportStart = false
        }
        super.setUserVisibleHint(isVisibleToUser)
    }

    /**
     * Only updates the title when the page is shown again; page tracking is left to the other
     * callbacks.
     */
    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (title != 0 && !hidden && isAdded) {
            activity?.setTitle(titleString)
        }
    }

////////////////////////////////////////////////////////////////////////////////////////////////////
///////////////////////////////////Editor Actions///////////////////////////////////////////////////////

    open val isEmpty: Boolean
        get() = false

    /**
     * Subclasses return true to have finished restores scanned into the media store through
     * onEvent.
     */
    open fun needNotifySystemMedia(): Boolean {
        return false
    }

    /**
     * Created on first use with this fragment as its callback; the helper's outcomes return
     * through onComplete and onError.
     */
    private val mLcgFileOperations: LcgFileOperations by lazy {
        LcgFileOperations(this)
    }

    /**
     * Tracks the window only when the helper actually opened the editor. initPrompt carries the
     * error text when onError reopens the editor.
     */
    open fun newFolder(lcgFile: LcgFile, initPrompt: String? = null) {
        if (mLcgFileOperations.newFolderEdit(lcgFile, initPrompt)) {
            V5TraceEx.windowShowEvent(
                pageInfo ?: "",
                "New_Folder",
                "LeDrive"
            )
        }
    }

    open fun rename(lcgFile: LcgFile, initPrompt: String? = null) {
        if (mLcgFileOperations.renameEdit(lcgFile, initPrompt)) {
            V5TraceEx.windowShowEvent(
                pageInfo ?: "",
                "Rename",
                "LeDrive"
            )
        }

    }

    /**
     * Tracks "RD_Contact" when the first file is already marked deleted, and "if_delete"
     * otherwise, but only when the helper opened a confirmation.
     */
    open fun delete(
        lcgFiles: Collection<LcgFile>?,
        titleSpec: String? = null,
        contentSpec: String? = null,
    ) {
        if (mLcgFileOperations.delete(lcgFiles, titleSpec, contentSpec)) {
            V5TraceEx.windowShowEvent(
                pageInfo ?: "",
                if (lcgFiles?.first()?.isDeleted() == true) "RD_Contact" else "if_delete",
                "LeDrive"
            )
        }

    }

    open fun copy(lcgFiles: Collection<LcgFile>?) {
        mLcgFileOperations.copy(lcgFiles)

    }

    open fun cut(lcgFiles: Collection<LcgFile>?) {
        mLcgFileOperations.cut(lcgFiles)

    }

    open fun clearClipboard() {
        mLcgFileOperations.clearClipboard()
    }

    open fun paste(lcgFile: LcgFile?) {
        mLcgFileOperations.tryPaste(lcgFile)
    }

    /**
     * Reached after a try-paste completes. Every file is set to RENAME, the clipboard gets the
     * updated strategies, and the real paste runs.
     */
    private fun userConfirmConflictStrategy(lcgFiles: Collection<LcgFile>?) {
        lcgFiles?.forEach {
            //we set just one strategy
            it.strategy = (ConflictStrategy.RENAME)
            LogUtil.d(TAG, "userConfirmConflictStrategy ${it.absolutePath}")
        }
        LcgFilesClipboard.getClipboard()?.updateConflictStrategy(lcgFiles)
        mLcgFileOperations.paste()
    }

    /**
     * Loads the details on the IO dispatcher, then shows them on the main thread. Any exception is
     * only logged, and no dialog appears then.
     */
    open fun showDetails(lcgFile: LcgFile?) {
        lcgFile?.let {
            lifecycleScope.launchWhenCreated {
                try {
                    withContext(Dispatchers.IO) {
                        loadDetails(lcgFile)
                    }
                    mLcgFileOperations.showDetails(lcgFile)
                } catch (e: Exception) {
                    LogUtil.d(TAG, "showDetails onError $e")
                }
            }
        }
    }

    /**
     * Skips scanning when detached or given an empty or null uuid; the scan itself is done by the
     * view model.
     */
    private fun mediaScanFiles(uuid: String?) {
        LogUtil.d(TAG, "mediaScanFiles $uuid")
        if (!checkActivity() || !isAdded) {
            return
        }
        if (!uuid.isNullOrEmpty()) {
            viewModel.mediaScanFiles(uuid)
        }
    }

    /**
     * Handles the dialog results: "15" new folder, "16" rename, "17" rename confirm, "10" delete
     * confirm and "18" details closed. Each branch tracks its choice where shown, and an unknown
     * key is ignored.
     */
    override fun onFragmentResult(requestKey: String, result: Bundle) {
        // -1 means confirmed, 0 is the default (cancelled)
        val resultCode = result.getInt("RESULT_CODE", 0)
        if (requestKey == "15") {
            // new folder
            V5TraceEx.clickEventWindow(
                pageInfo ?: "",
                if (resultCode == -1) "Finish" else "Cancel",
                "LeDrive",
                "New_Folder",
            )
            if (resultCode == -1) {
                val arrayList =
                    result.getParcelableArrayList<LcgFile>("file_paths")
                if (!arrayList.isNullOrEmpty()) {
                    val lcgFile = arrayList.first()
                    mLcgFileOperations.tryNewFolder(lcgFile)
                } else {
                    LogUtil.e(TAG, "REQUEST_NEW_FOLDER no file attached")
                }
            } else {
                LogUtil.e(TAG, "REQUEST_NEW_FOLDER canceled")
            }
        } else if (requestKey == "16") {
            // rename
            if (resultCode == -1) {
                val arrayList =
                    result.getParcelableArrayList<LcgFile>("file_paths")
                // Rename results must hold exactly two files: [0] is the original and [1] carries
                // the new name.
                if (!arrayList.isNullOrEmpty() && arrayList.size == 2) {
                    val source = arrayList[0]
                    val dest = arrayList[1]
                    // For files, the extensions are compared in lowercase. "a.TXT" to "a.txt"
                    // keeps the extension and renames directly, while "a.txt" to "a.pdf" asks for
                    // confirmation first. Folders skip the extension check.
                    if (!dest.isDirectory) {
                        val suffixSource = FileUtils.getFileExtension(dest.name).lowercase(Locale.ENGLISH)
                        val dirtySource = FileUtils.getFileExtension(source.name).lowercase(Locale.ENGLISH)
                        if (suffixSource != dirtySource) {
                            // 忽略大小写。
                            mLcgFileOperations.renameConfirm(source, dest)
                        } else {
                            // An identical name, case included, means there is nothing to do, so
                            // it is only logged.
                            if (source.name != dest.name) {
                                mLcgFileOperations.rename(source)
                            } else {
                                LogUtil.d(TAG, "rename no change1")
                            }
                        }
                    } else {
                        if (source.name != dest.name) {
                            mLcgFileOperations.rename(source)
                        } else {
                            LogUtil.d(TAG, "rename no change2")
                        }
                    }
                } else {
                    LogUtil.e(TAG, "REQUEST_RENAME must has two files attached")
                }
            } else {
                LogUtil.e(TAG, "REQUEST_RENAME canceled")
            }
            V5TraceEx.clickEventWindow(
                pageInfo ?: "",
                if (resultCode == -1) "Finish" else "Cancel",
                "LeDrive",
                "Rename",
            )
        } else if (requestKey == "17") {
            // rename confirm
            val arrayList =
                result.getParcelableArrayList<LcgFile>("file_paths")
            if (!arrayList.isNullOrEmpty() && arrayList.size == 2) {
                val source = arrayList[0]
                val dest = arrayList[1]
                // Confirming runs the rename. Cancelling reopens the rename editor on the proposed
                // file, so the user can pick another name.
                if (resultCode == -1) {
                    if (source.name != dest.name) {
                        mLcgFileOperations.rename(source)
                    } else {
                        LogUtil.d(TAG, "REQUEST_RENAME_CONFIRM no change")
                    }
                } else {
                    LogUtil.w(TAG, "REQUEST_RENAME_CONFIRM canceled")
                    rename(dest)
                }
            } else {
                LogUtil.e(TAG, "REQUEST_RENAME_CONFIRM must has two files attached")
            }
        } else if (requestKey == "10") {
            // delete confirm
            val arrayList =
                result.getParcelableArrayList<LcgFile>("file_paths")
            // The tracking page and label switch to the recycle-bin values when the first file is
            // already deleted.
            V5TraceEx.clickEventWindow(
                pageInfo ?: "",
                if (resultCode == -1) "Confirm" else "Cancel",
                if (arrayList?.first()
                        ?.isDeleted() == true
                ) "LeD_Recyclebin" else "LeDrive",
                if (arrayList?.first()
                        ?.isDeleted() == true
                ) "RD_Contact" else "if_delete"
            )
            if (resultCode == -1) {
                if (!arrayList.isNullOrEmpty()) {
                    mLcgFileOperations.deleteAnyway(arrayList)
                } else {
                    LogUtil.e(TAG, "REQUEST_DELETE_CONFIRM no file attached")
                }
            } else {
                LogUtil.e(TAG, "REQUEST_DELETE_CONFIRM canceled")
            }
        } else if (requestKey == "18") {
            // show details
            LogUtil.e(TAG, "REQUEST_SHOW_DETAILS closed")
        }
    }

    /**
     * The image viewer's result is handled here and never passed to super; RESULT_OK refreshes the
     * list as a delete.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LogUtil.d(TAG,
            " onActivityResult requestCode : $requestCode, resultCode : $resultCode"
        )
        //just img
        if (requestCode == REQUEST_SHOW_IMAGE) {
            LogUtil.d(TAG, "REQUEST_SHOW_IMAGE $resultCode")
            if (resultCode == Activity.RESULT_OK) {
                // 11: delete operation
                updateUI(11, true)
            }
            return
        }

        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Closes action mode first, then acts per action code. 22 and 23 focus the new or renamed file
     * and need a non-empty list, otherwise they throw. 11 refreshes with the deleted files, and 14
     * refreshes and clears the clipboard. 21 resolves conflicts and pastes, and any other code
     * only closes action mode.
     */
    override fun onComplete(
        action: Int,
        lcgFile: Collection<LcgFile>?,
        invalidateListView: Boolean
    ) {
        closeActionMode()

        when (action) {
            22 -> {
                LogUtil.d(TAG, "OPERATION_NEWFOLDER")
                if (lcgFile.isNullOrEmpty()) {
                    throw RuntimeException("OPERATION_NEWFOLDER do not create")
                }
                focus(lcgFile.first())
                updateUI(action, invalidateListView)
            }
            11 -> {
                updateUI(action, invalidateListView, lcgFile)
                LogUtil.d(
                    TAG,
                    "OPERATION_DELETE ${lcgFile?.size ?: 0} first ${lcgFile?.first()?.name}"
                )
            }
            23 -> {
                LogUtil.d(TAG, "OPERATION_RENAME_CONFIRM")
                if (lcgFile.isNullOrEmpty()) {
                    throw RuntimeException("OPERATION_RENAME_CONFIRM do not rename")
                }
                focus(lcgFile.first())
                updateUI(action, invalidateListView)
            }
            14 -> {
                updateUI(action, invalidateListView)
                LogUtil.d(TAG, "OPERATION_PASTE ")
                clearClipboard()
            }
            21 -> {
                LogUtil.d(TAG, "OPERATION_TRY_PASTE ")
                userConfirmConflictStrategy(lcgFile)
            }
        }
    }

    /**
     * For new-folder or rename errors, NAME_INVALID and NAME_CONFLICT reopen the editor with a
     * message so the user can correct the name; any other error closes action mode. Paste errors
     * clear the clipboard. parseResult runs for every action.
     */
    override fun onError(
        action: Int,
        lcgFile: Collection<LcgFile>?,
        error: String?,
        invalidateListView: Boolean
    ) {
        LogUtil.d(
            TAG,
            "onError action $action error $error"
        )
        // 22: new folder, 23: rename confirm
        if (action == 22 || action == 23) {
            if (!lcgFile.isNullOrEmpty()) {
                val file = lcgFile.first()
                if (error == "NAME_INVALID") {
                    val exist = activity?.getString(R.string.cannot_contains)
                    if (action == 22) {
                        newFolder(file, exist)
                    } else {
                        rename(file, exist)
                    }
                } else if (error == "NAME_CONFLICT") {
                    val exist = activity?.getString(R.string.file_exists)
                    if (action == 22) {
                        newFolder(file, exist)
                    } else {
                        rename(file, exist)
                    }
                } else {
                    closeActionMode()
                }
            } else {
                closeActionMode()
            }

        } else if (action == 14 || action == 21) {
            // 14: paste, 21: try paste
            clearClipboard()
            // Only a failed real paste offers more space; a failed try-paste just clears the
            // clipboard.
            if (action == 14 && "USERSPACE_NOT_ENOUGH" == error) {
                LogUtil.w(TAG, "USERSPACE_NOT_ENOUGH when paste")
                if (checkActivity()) {
                    showSpaceWarningDialog()
                }
            }
            closeActionMode()
        }
        parseResult(action, error)
    }

    /**
     * Asks for both storage permissions; the answer returns through onPermissionResult or
     * onPermissionCancel.
     */
    protected fun showPermissionView() {
        if (!checkActivity()) {
            return
        }
        requestPermissions(
            arrayOf(
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.READ_EXTERNAL_STORAGE
            ), false
        )
    }

    /**
     * Opens the task manager for a holder type, but only when at least one of its backup or
     * restore centers has a uuid. When restore is requested while that holder's backup is running,
     * the backup tab is chosen instead.
     */
    protected fun goManagerPage(holderType: MessageCenter.HolderType, taskType: TaskHolder.TaskType) {
        if (checkActivity()) {
            val backUUID = getBackUUID(holderType.Index())
            val restoreUUID = getRestoreUUID(holderType.Index())
            if (backUUID.isNullOrEmpty() && restoreUUID.isNullOrEmpty()) {
                LogUtil.e(TAG, "goManagerPage uuid empty")
                return
            }
            val intent = Intent(activity, TaskManagerActivity::class.java)
            intent.putExtra("rootActivity", true)
            intent.putExtra("holdType", holderType.Index())
            val type =
                if (taskType.ordinal == TaskHolder.TaskType.RESTORE.ordinal) {
                    (getTaskCenter(
                        holderType,
                        TaskHolder.TaskType.BACK
                    ) as? TaskHolder)
                        ?.let { if (it.isRunning()) TaskHolder.TaskType.BACK.ordinal else taskType.ordinal }
                        ?: taskType.ordinal
                } else {
                    taskType.ordinal
                }
            intent.putExtra("taskType", type)
            intent.putExtra("backUUID", backUUID)
            intent.putExtra("restoreUUID", restoreUUID)
            startActivity(intent)
        }
    }

    private fun getBackUUID(holdType: Int): String? {
        return getTaskCenter(
            MessageCenter.HolderType.getValue(holdType),
            TaskHolder.TaskType.BACK
        )?.buildCenterUUID()
    }

    private fun getRestoreUUID(holdType: Int): String? {
        return getTaskCenter(
            MessageCenter.HolderType.getValue(holdType),
            TaskHolder.TaskType.RESTORE
        )?.buildCenterUUID()
    }

    /**
     * Builds task parameters for photo, app and file holders with the given task type and looks up
     * the center; any other holder type passes null params.
     */
    private fun getTaskCenter(
        holdType: MessageCenter.HolderType,
        taskType: TaskHolder.TaskType
    ): PersistentCenter? {
        val centerParam = when (holdType) {
            MessageCenter.HolderType.PHOTO -> {
                TaskParams.Photo(activity)
            }
            MessageCenter.HolderType.APP -> {
                TaskParams.App(activity)
            }
            MessageCenter.HolderType.FILE -> {
                TaskParams.Files(activity)
            }
            else -> {
                null
            }
        }.also { it?.setTaskType(taskType) }

        return TaskCenterManager.getCenterInstance(centerParam)
    }

    companion object{
        /**
         * Request code used when opening the cloud image viewer and when matching its result.
         */
        const val REQUEST_SHOW_IMAGE = 1077

        private const val TAG = "NStorageDetailFragment"

        const val BEGIN_PATH = "com.syteza.filemanager.begin_path"

        const val FOCUS_ITEM = "com.syteza.filemanager.focus_item"

        const val SELECTED_MODE = "com.syteza.filemanager.select_mode"

        const val UPLOAD_IMMEDIATELY = "com.syteza.filemanager.upload_immediately"

        var sDataChanged = false

        /**
         * Counts files by type label into "label:count" pairs joined by commas, for example
         * "Word:2,Picture:1". HashMap order decides the pair order, and null or empty input gives
         * "".
         */
        fun generateInfo(lcgFiles: Collection<LcgFile>?): String {
            var builder: StringBuilder = StringBuilder()
            var stack: HashMap<String, Int> = HashMap()
            lcgFiles?.forEach {
                val type = getFileType(it)
                stack.put(type, (stack.get(type) ?: 0).plus(1))
            }
            stack.entries.forEach {
                if (builder.isNotEmpty()) builder.append(",")
                builder.append(it.key).append(":").append(it.value)
            }
            return builder.toString()
        }

        /**
         * Same counting as generateInfo, but for local Uris through the context-based getFileType.
         */
        fun generateLocalInfo(context: Context, localFiles: Collection<Uri>?): String {
            var builder: StringBuilder = StringBuilder()
            var stack: HashMap<String, Int> = HashMap()
            localFiles?.forEach {
                val type = getFileType(context, it)
                stack.put(type, (stack.get(type) ?: 0).plus(1))
            }
            stack.entries.forEach {
                if (builder.isNotEmpty()) builder.append(",")
                builder.append(it.key).append(":").append(it.value)
            }
            return builder.toString()
        }

        /**
         * For file: Uris, an existing directory is "Folder", and a missing file has no name, so it
         * is "File". Other schemes get their name from FileUtils. Extensions are matched ignoring
         * case, for example "Report.DOCX" gives "Word", before falling back to FileUtils' media
         * type.
         */
        fun getFileType(context: Context, lcgFile: Uri): String {
            val name = if (lcgFile.scheme == android.content.ContentResolver.SCHEME_FILE) {
                val path = lcgFile.path!!
                val file = File(path)
                if (file.exists() && file.isDirectory) return "Folder"
                if (file.exists()) file.name else null
            } else {
                FileUtils.getFileNameFromUri(context, lcgFile)
            }
            if (name.isNullOrEmpty()) {
                return "File"
            } else {
                val fileSuffix = FileUtils.getFileExtension(name)
                if ("doc".equals(
                        fileSuffix,
                        true
                    ) || "docx".equals(fileSuffix, true)
                ) {
                    return "Word"
                }
                if ("xls".equals(fileSuffix, true)
                    || "xlsx".equals(fileSuffix, true)
                ) {
                    return "Excel"
                }
                if ("ppt".equals(fileSuffix, true)
                    || "pptx".equals(fileSuffix, true)
                ) {
                    return "PPT"
                }
                if ("pdf".equals(fileSuffix, true)) {
                    return "PDF"
                }
                if ("txt".equals(fileSuffix, true)) {
                    return "TXT"
                }
                if ("7z".equals(fileSuffix, true) || "rar".equals(
                        fileSuffix,
                        true
                    ) || "zip".equals(fileSuffix, true)
                ) {
                    return "Zip"
                }
                if (FileUtils.getTypeFromPath(name) == LcgFileType.IMAGE) {
                    return "Picture"
                } else if (FileUtils.getTypeFromPath(name) == LcgFileType.APK) {
                    return "APK"
                } else if (FileUtils.getTypeFromPath(name) == LcgFileType.VIDEO) {
                    return "Video"
                } else if (FileUtils.getTypeFromPath(name) == LcgFileType.AUDIO) {
                    return "Audio"
                }
                return "File"
            }
        }

        /**
         * Same labels as the Uri version, but it works on the cloud file's name only, without
         * checking a local file, and uses getFileExtensionByFileName.
         */
        fun getFileType(lcgFile: LcgFile): String {
            if (lcgFile.isDirectory) return "Folder"
            val name = lcgFile.name
            val fileSuffix = FileUtils.getFileExtensionByFileName(name)
            if ("doc".equals(fileSuffix, true) || "docx".equals(
                    fileSuffix,
                    true
                )
            ) {
                return "Word"
            }
            if ("xls".equals(fileSuffix, true) || "xlsx".equals(
                    fileSuffix,
                    true
                )
            ) {
                return "Excel"
            }
            if ("ppt".equals(fileSuffix, true) || "pptx".equals(fileSuffix, true)) {
                return "PPT"
            }
            if ("pdf".equals(fileSuffix, true)) {
                return "PDF"
            }
            if ("txt".equals(fileSuffix, true)) {
                return "TXT"
            }
            if ("7z".equals(fileSuffix, true) || "rar".equals(
                    fileSuffix,
                    true
                ) || "zip".equals(fileSuffix, true)
            ) {
                return "Zip"
            }
            if (FileUtils.getTypeFromPath(name) == LcgFileType.IMAGE) {
                return "Picture"
            } else if (FileUtils.getTypeFromPath(name) == LcgFileType.APK) {
                return "APK"
            } else if (FileUtils.getTypeFromPath(name) == LcgFileType.VIDEO) {
                return "Video"
            } else if (FileUtils.getTypeFromPath(name) == LcgFileType.AUDIO) {
                return "Audio"
            }
            return "File"
        }

        /**
         * JvmOverloads adds the shorter signatures for Java callers. Whatever is passed, it builds
         * a CloudScanFragment. Intent.EXTRA_STREAM is added only when there are Uris.
         */
        @JvmOverloads
        fun newInstance(
            begin: LcgFile,
            focus: LcgFile?,
            selectedMode: Boolean = false,
            uploadImm: Boolean = true,
            uris: ArrayList<Uri>? = null,
            extra: String? = null,
        ): NStorageDetailFragment {
            val bundle = Bundle().apply {
                putParcelable(BEGIN_PATH, begin)
                putParcelable(FOCUS_ITEM, focus)
                putBoolean(SELECTED_MODE, selectedMode)
                putBoolean(UPLOAD_IMMEDIATELY, uploadImm)
                putString("KEY_EXTRA", extra)
                if (!uris.isNullOrEmpty()) {
                    putParcelableArrayList(Intent.EXTRA_STREAM, uris)
                }
            }
            LogUtil.d(
                TAG,
                "newInstance begin ${begin.name} focus ${focus?.name}"
            )
            return CloudScanFragment().also { it.arguments = bundle }
        }
    }
}
