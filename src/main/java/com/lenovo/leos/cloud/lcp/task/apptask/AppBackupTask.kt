/*
 * Backs up one installed app to the cloud, either as a link record or as its APK followed by a zip
 * of its app data. onTaskExecute resets the progress counters and then picks the link path or the
 * file path from the app's status. The file path uploads the APK through AppUploadAPI and, only if
 * that succeeds, zips the data and sends it through the pilot that onPreExecute created. Each step
 * writes the shared result field, and later steps read it to decide whether to go on. Upload
 * listeners report bytes to notifyFileProgress, which turns them into increments and a percentage.
 */
package com.lenovo.leos.cloud.lcp.task.apptask

import android.content.Context
import com.lenovo.leos.cloud.lcp.ResultCode
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil
import com.lenovo.leos.cloud.lcp.dao.PersistentTask
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.FileBaseBreakpointSupport
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileInputPipe
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup.AppBackupTaskUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup.AppUploadAPI
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.LeSyncPilotApi
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.BreakpointFileUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.v5track.V5TraceEx
import java.io.File
import java.io.IOException
import kotlin.text.Charsets
import org.json.JSONObject

class AppBackupTask(private val appInfo: LocalAppInfo) : AppBaseTask() {
    /**
     * Offset added to upload progress: zero during the APK upload, and set by calcAppSize before
     * the data upload so data progress continues after it.
     */
    private var appSize = 0L
    private var pilot: PilotAPI? = null
    private var pilotFuture: PilotFuture? = null
    /**
     * Last app reported by a progress callback; a different object resets previousUploadedSize.
     */
    private var lastAppInfo: AppInfo? = null
    /**
     * Cumulative bytes already counted, so each callback adds only the difference.
     */
    private var previousUploadedSize = 0L

    companion object {
        const val TAG = "AppBackupTask"
        private const val APP_DATA_BUCKET_NAME = "appdata"
        /**
         * Rebuilds a task from its persisted record; returns null when the extra does not
         * deserialize to a LocalAppInfo.
         */
        fun restore(context: Context, task: PersistentTask): AppBackupTask? {
            val obj = AppTaskUtils.deserializeAppInfo(task.extra)
            if (obj is LocalAppInfo) {
                val backupTask = AppBackupTask(obj)
                // Moves the new task from its default status to the stored one, then copies the
                // parent id, track event, task id and group.
                backupTask.changeStatus(backupTask.currentStatus, task.currentStatus)
                backupTask.setPuuid(task.parentUUID)
                backupTask.setEvent(TrackEvent(task.trackEvent))
                backupTask.taskId = task.taskId
                backupTask.group = task.group
                return backupTask
            } else {
                LogUtil.e(TAG, "${task.extra} deserializeAppInfo $obj")
                return null
            }
        }
    }

    init {
        setTaskType(TaskHolder.TaskType.BACK)
        // Per-app breakpoint files for resumable APK uploads live under this directory, which is
        // created if absent.
        breakFilePath = BreakpointFileUtil.getBreakFilePath("app") + "backup" + File.separator
        val breakFile = File(breakFilePath)
        if (!breakFile.exists()) {
            breakFile.mkdirs()
        }
        totalSize = AppBackupTaskUtil.getAppTotalSize(appInfo)
        // A floor of 1 keeps the percentage division in notifyFileProgress from dividing by zero.
        if (totalSize == 0L) {
            totalSize = 1
        }
    }

    override fun onTaskExecute() {
        LogUtil.d(TAG, "onTaskExecute on ${Thread.currentThread()}")
        // Counters are cleared after the running-state check, so a retried or resumed run restarts
        // its progress from zero.
        checkRunningState()
        realFlow = 0L
        fakeTotalFlow = 0L
        currentSize = 0L
        previousUploadedSize = 0L
        appSize = 0L
        // Apps whose status is EXISTS or BACKUPED only get a link record; any other status uploads
        // files.
        setResult(
            if (justLink()) {
                uploadAppLinks(arrayListOf(appInfo))
            } else {
                uploadAppAndData(arrayListOf(appInfo))
            }
        )
    }

    override fun onWait() {
        LogUtil.d(TAG, "onWait ${this}")
    }

    override fun getExtra(): String? {
        return AppTaskUtils.serializeAppInfo(appInfo)
    }

    override fun getUUID(): String {
        return appInfo.packageName
    }

    override fun trackEventStart(event: TrackEvent?) {
        // Positional tracking arguments: "0" for automatic and "1" for manual runs, size "1" for
        // links or the app size, and a type flag of "1" for a link and "2" for a full backup.
        V5TraceEx.performanceEventC(
            "__APPPRO__",
            event?.paramSourcePN,
            "Start_Back",
            null,
            "App",
            if (isAuto()) {
                "0"
            } else {
                "1"
            },
            null,
            appInfo.packageName,
            null,
            null,
            if (justLink()) "1" else "${appInfo.size}",

            "${getParentUUID()}$taskId",
            null,
            if (justLink()) "1" else "2"
        )
    }

    override fun trackEventEnd(event: TrackEvent?) {
        // Same layout as the start event, plus a success flag ("1" when result is 0), the result,
        // with a prefix for network errors, and the elapsed cost.
        V5TraceEx.performanceEventC(
            "__APPPRO__",
            event?.getParamSourcePN(), "End_Back", null,
            "App",
            if (isAuto()) "0" else "1",
            if (result == 0) "1" else "0",
            appInfo.packageName,
            if (ResultCodeUtil.isResultNetErr(result)) "Network error:result=$result" else "$result",
            "$taskCost", if (justLink()) "1" else "${appInfo.size}",
            "${getParentUUID()}$taskId",
            null, if (justLink()) "1" else "2"
        )
    }

    override fun onNotify() {
        LogUtil.d(TAG, "onNotify ${this}")
    }

    override fun isNeedPolicy(): Boolean {
        // True only while the task is neither canceled nor paused; checkNet uses the same rule.
        return !isCanceled && !isPause
    }

    override fun onMobileConnected() {
        LogUtil.d(TAG, "onMobileConnected ${this}")
    }

    override fun onDisconnected() {
    }

    override fun checkNet(): Boolean {
        return !isCanceled && !isPause
    }

    override fun alwaysWaiting(): Boolean {
        // A canceled or paused task never waits; otherwise it waits only when the result counts as
        // retryable.
        return if (!isCanceled && !isPause) {
            isNeedRetry()
        } else {
            false
        }
    }

    override fun onInterceptExecTask() {
        LogUtil.d(TAG, "onWait")
    }

    override fun isNeedRetry(): Boolean {
        // Retryable results are 6 and anything from 601 to 699 inclusive.
        return result in 601..699 || result == 6
    }

    private fun initPilot(): Boolean {
        return try {
            LogUtil.d(TAG, "initPilot")
            // Returns true when the pilot could not be created, either null or thrown, and false
            // when it is ready.
            pilot = LeSyncPilotApi.getIntance().createPilotApi(APP_DATA_BUCKET_NAME)
            pilot == null
        } catch (e: Exception) {
            LogUtil.d(TAG, "initPilot $e")
            true
        }
    }

    override fun cancel() {
        super.cancel()
        // Interrupting the pending upload unblocks the get() call waiting on it.
        pilotFuture?.cancel(true)
    }

    override fun onPause() {
        LogUtil.d(TAG, "onPause on Thread ${Thread.currentThread()}")
        super.onPause()
        pilotFuture?.cancel(true)
    }

    override fun onPreExecute(): Boolean {
        val preExecuted = super.onPreExecute()
        // The parent pre-execute step always runs first; the combined value is true if pilot
        // creation failed or the parent returned true.
        return initPilot() || preExecuted
    }

    private fun justLink(): Boolean {
        return appInfo.appStatus == AppStatus.EXISTS
                || appInfo.appStatus == AppStatus.BACKUPED
    }

    private fun uploadAppLinks(list: List<LocalAppInfo>?): Int {
        if (!checkListIsNull(list)) {
            // -5 when checkListIsNull reports false; a null body means nothing to link and counts
            // as success.
            return -5
        }
        val sTime = System.currentTimeMillis()
        val body = AppBackupTaskUtil.buildAppLinkBody(list)
        val num = AppBackupTaskUtil.linkNum
        if (body == null) {
            LogUtil.d(TAG, "uploadAppLinks cost ${System.currentTimeMillis() - sTime} linkNum $num")
            return 0
        }
        // The body is sent as UTF-8 JSON to the v3/applink endpoint; a reply that is not valid
        // JSON makes JSONObject throw.
        val roller = AppUtil.getAppURIRoller("v3/applink")
        val resp = postForText(roller, body.toString().toByteArray(Charsets.UTF_8), false)
        val result = JSONObject(resp)
        LogUtil.d(TAG, "uploadAppLinks cost ${System.currentTimeMillis() - sTime} linkNum $num")
        // Only a "result" field of 0 is success; a missing field also reads as 0.
        return if (result.optInt("result") == 0) {
            0
        } else {
            -5
        }
    }

    private fun uploadAppAndData(list: List<LocalAppInfo>?): Int {

        if (!checkListIsNull(list)) {
            LogUtil.w(TAG, "uploadAppAndData no appInfo attach")
            return 0
        }
        // Data is uploaded only for apps whose APK step returned true.
        for (appInfo in list!!) {
            if (singleUploadApp(appInfo)) {
                singleUploadData(appInfo)
            }
        }
        // Returns the task's result field as the last step left it, not a per-app value.
        return result
    }

    /**
     * 上传一个app 允许失败
     * @param appItem
     * @return 若成功 继续备份app 反之则继续备份下一个应用
     */
    private fun singleUploadApp(appItem: LocalAppInfo): Boolean {
        // Already-present apps skip the APK upload and return true so their data is still backed
        // up.
        if (appItem.appStatus == AppStatus.EXISTS || appItem.appStatus == AppStatus.BACKUPED) {
            return true
        }
        val apk = appItem.asFile()
        if (apk == null || !apk.exists()) {
            LogUtil.e("app_backup_task: apk is null or not exists !")
            setResult(ResultCode.RESULT_ERROR_FILE_NOT_FOUND)
            return false
        }
        checkRunningState()
        // The breakpoint file lets FileInputPipe resume a partly sent APK.
        val breakpointFile = AppBackupTaskUtil.getAppBreakpointFile(breakFilePath, appItem)
        val inputPipe =
            FileInputPipe(apk, null, FileBaseBreakpointSupport(breakpointFile))
        inputPipe.setProgressListener(getProgressListener(appItem))
        pilotFuture = AppUploadAPI.getInstance().upload(
            inputPipe, AppBackupTaskUtil.buildUploadHeaders(appItem)
        )
        // Blocks until the upload ends; cancel or onPause interrupts it through this future.
        val res = pilotFuture!!.get()
        setResult(
            if (res.isOK) {
                0
            } else {
                resolveFailedResult(res)
            }
        )
        if (result != 0) {
            //False 跳出 不备份该应用的AppData
            return false
        }
        return true
    }


    /*上传单个应用数据，允许失败
    * */
    //  单个对应用进行:压缩、上传
    private fun singleUploadData(appItem: LocalAppInfo): Boolean {
        checkRunningState()
        var zipFile: File?
        if (appItem.appDataSize > 0) {
            appSize = AppBackupTaskUtil.calcAppSize(appItem)
            checkRunningState()
            zipFile = doZipData(appItem)
            // A failed zip leaves a non-zero result, so any partial archive is deleted instead of
            // uploaded.
            if (result == 0) {
                doUploadData(appItem, zipFile!!)
            } else {
                zipFile?.let { FileUtil.deleteFile(it.absolutePath) }
            }
        }
        return true
    }

    private fun doZipData(appItem: LocalAppInfo): File? {//check space is or not enough
        // Not enough space for the archive sets DISK_FULL and returns null before zipping starts.
        val checkZipSpace = AppBackupTaskUtil.checkZipSpace(operationStorage, appItem)
        if (!checkZipSpace) {
            result = ResultCode.RESULT_ERROR_DISK_FULL
            return null
        }
        var zipFile: File? = null
        val startTime = System.currentTimeMillis()
        LogUtil.i(TAG, "app_backup_task:zip start")
        try {//start zip app data
            zipFile = AppBackupTaskUtil.zipAppdata(
                backupUtil!!, appItem, System.currentTimeMillis()
            )
        } catch (e: IOException) {
            // An IOException during a cancel becomes -1; any other is mapped to a result code.
            result = if (isCanceled) {
                -1
            } else {
                ResultCodeUtil.parseResultCode(e)
            }
            LogUtil.w(e)
        }
        LogUtil.i(
            TAG,
            "app_backup_task:zip end=${System.currentTimeMillis() - startTime},result=$result"
        )
        return zipFile
    }

    private fun doUploadData(appItem: LocalAppInfo, zipFile: File) {
        // Skips the upload when an earlier step already failed.
        if (result != 0) return
        val startTime = System.currentTimeMillis()
        LogUtil.i(TAG, "app_backup_task:up zip start")
        checkRunningState()
        try {
            result = uploadData2PilotExecutor(zipFile, appItem)
        } finally {
            FileUtil.deleteFile(zipFile)
        }

        LogUtil.i(
            TAG,
            "app_backup_task:up zip=${System.currentTimeMillis() - startTime},result=$result"
        )
    }

    private fun uploadData2PilotExecutor(zipFile: File, appItem: LocalAppInfo): Int {
        val startTime2 = System.currentTimeMillis()
        checkRunningState()
        var result = 0
        val inputPipe = FileInputPipe(zipFile)
        inputPipe.setProgressListener(getProgressListener(appItem))
        val now = System.currentTimeMillis()
        LogUtil.devDebug(TAG, "prepare pilot time :${now - startTime2}")
        // Uses the pilot that onPreExecute created, so that step must have succeeded first.
        pilotFuture = pilot!!.upload(inputPipe, AppBackupTaskUtil.buildCallbackArgs(appItem))
        val res = pilotFuture!!.get()
        LogUtil.devDebug(
            TAG,
            "finish upload pilot time :${System.currentTimeMillis() - now}, ${appItem.packageName}"
        )
        result = if (res.isOK) {
            0
        } else {
            resolveFailedResult(res)
        }
        return result
    }

    override fun notifyFileProgress(appInfo: AppInfo, current: Long) {
        LogUtil.d(TAG, "notifyFileProgress current $current on thread ${Thread.currentThread()}")
        checkRunningState()
        // When a different app object reports, the baseline resets so its first callback is
        // counted in full.
        if (appInfo != lastAppInfo) {
            previousUploadedSize = 0
            lastAppInfo = appInfo
        }
        // Example: APK callbacks of 100 then 300 bytes add 100 then 200. If the APK ends at 1000
        // and appSize is then 1000, a data callback of 50 adds 1000+50-1000 = 50.
        val increaseSize = appSize + current - previousUploadedSize
        currentSize += increaseSize
        realFlow += increaseSize
        fakeTotalFlow += increaseSize
        previousUploadedSize = appSize + current
        // With totalSize 2000, appSize 1000 and current 50, the progress is 1050*100/2000 = 52.
        val process = (appSize + current) * 100 / totalSize
        notifyProcess(process.toInt())
    }

    override fun resolveTrackType(event: TrackEvent?) {
    }

    /**
     * Always persisted; getExtra supplies the serialized app that restore reads back.
     */
    override fun needPersisted(): Boolean {
        return true
    }
}
