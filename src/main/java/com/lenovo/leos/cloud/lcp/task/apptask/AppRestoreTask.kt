/*
 * Restores one cloud-backed app on the device. The task may download the APK, resuming from
 * breakpoint files, and downloads the zipped app data when its size is above zero. It then
 * uninstalls a newer local version if there is one, installs the APK silently (falling back to the
 * system installer), and restores the data. Each result is recorded as a notification entry.
 * notifyFileProgress turns the APK and data byte counts into one percentage capped at 98 during
 * download and set to 99 while installing. progressBundle holds the installing flag and install
 * details that getParams exposes. While the installing flag is set, a request to pause is ignored.
 * The companion rebuilds a task from its persisted form.
 */
package com.lenovo.leos.cloud.lcp.task.apptask

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import com.lenovo.leos.cloud.lcp.ResultCode
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRollerUtil
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil
import com.lenovo.leos.cloud.lcp.dao.PersistentTask
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotAPI
import com.lenovo.leos.cloud.lcp.file.pilot2.PilotFuture
import com.lenovo.leos.cloud.lcp.file.pilot2.mthread.FileBaseBreakpointSupport
import com.lenovo.leos.cloud.lcp.file.pilot2.pipe.FileOutputPipe
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.restore.AppDownloadFileOutputPipe
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.restore.AppRestoretaskUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.BreakpointFileUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.v5track.V5TraceEx
import java.io.File
import java.io.IOException
import java.util.Date

/**
 * Each instance handles exactly one CloudAppInfo, whose serialized form is stored as the task
 * extra and whose package name is the UUID.
 */
class AppRestoreTask(private val context: Context, private val appInfo: CloudAppInfo) : AppBaseTask() {
    /**
     * Holds the download currently running so that cancel and onPause can abort it; each APK or
     * data download replaces it.
     */
    private var pilotFuture: PilotFuture? = null
    private val installer: AppInstallerProxy
    private val pilot: PilotAPI
    /**
     * Shared state exposed through getParams: the installing flag, the silent installer's result
     * code and the ApplicationInfo of the downloaded APK.
     */
    private var progressBundle: Bundle? = null

    /**
     * Also the last byte count reported, so notifyFileProgress adds only the difference to
     * currentSize.
     */
    private var previousDownloadedSize: Long = 0 //此次下载前，已经存在的临时文件大小,在每次单个应用下载安装前必须初始化0

    private var downAppSize: Long = 0 //此变量只计算已下载apk的size
    /**
     * Compared by package name on each progress call; because it starts null, the first call
     * always resets the counters.
     */
    private var lastAppInfo: AppInfo? = null
    /**
     * Denominator of the progress percentage, covering both APK and data sizes.
     */
    private var appAndDataSize: Long = 0

    /**
     * Set just before a data download; the next progress call consumes it and moves the finished
     * APK byte count into downAppSize.
     */
    private var isDownloadData: Boolean = false

    init {
        setTaskType(TaskHolder.TaskType.RESTORE)
        // Breakpoint files for this task live in a "restore" subfolder of the app breakpoint path,
        // which is created if it is missing.
        breakFilePath = BreakpointFileUtil.getBreakFilePath("app") + "restore" + File.separator
        val serDir = File(breakFilePath)
        if (!serDir.exists()) {
            serDir.mkdirs()
        }
        installer = AppInstallerProxy()
        pilot = PilotAPI.getInstance(null)
        progressBundle = Bundle()
        appAndDataSize = AppRestoretaskUtil.getAppTotalSize(context, appInfo)
        if (appAndDataSize == 0L) {
            appAndDataSize = 1L //避免进度计算时除数为0
        }
        // totalSize takes the clamped value, so it is at least 1.
        totalSize = appAndDataSize
    }

    override fun onDisconnected() {
        LogUtil.d(TAG, "onDisconnected " + this)
    }

    override fun trackEventEnd(event: TrackEvent?) {
        // The auto flag is sent as "0" for automatic and "1" otherwise, and success as "1" only
        // when result is 0. Network errors get a prefixed message, while other results are sent as
        // the bare code. The id is parentUUID joined with taskId, and the origin is "1" for store
        // apps and "2" otherwise.
        V5TraceEx.performanceEventC(
            "__APPPRO__", event?.paramSourcePN,
            "End_recover", null, "App",
            if (isAuto()) "0" else "1", if (result == 0) "1" else "0",
            appInfo.packageName, if (ResultCodeUtil.isResultNetErr(result)) "Network error:result=$result" else "" + result, "" + taskCost,
            "" + appInfo.size, parentUUID + taskId, null,
            if (appInfo.isStoreapp) "1" else "2"
        )
    }

    override fun getExtra(): String? {
        // restore() in the companion reads this string back through
        // AppTaskUtils.deserializeAppInfo.
        return AppTaskUtils.serializeAppInfo(appInfo)
    }

    override fun onInterceptExecTask() {
        LogUtil.d(TAG, "onDisconnected " + this)
    }

    override fun getUUID(): String {
        // Tasks are keyed by package name, so two tasks for the same package share a UUID;
        // getParams also publishes it as key_task_uuid.
        return appInfo.packageName
    }

    override fun trackEventStart(event: TrackEvent?) {
        V5TraceEx.performanceEventC(
            "__APPPRO__", event?.paramSourcePN,
            "Start_recover", null, "App",
            if (isAuto()) "0" else "1", null,
            appInfo.packageName, null, null,
            "" + appInfo.size, parentUUID + taskId, null,
            if (appInfo.isStoreapp) "1" else "2"
        )
    }

    override fun onNotify() {
        LogUtil.d(TAG, "onDisconnected " + this)
    }

    override fun onMobileConnected() {
        LogUtil.d(TAG, "onMobileConnected $this")
    }

    override fun onWait() {
        LogUtil.d(TAG, "onWait " + this)
    }

    override fun isNeedPolicy(): Boolean {
        // True only while the task is neither canceled nor paused; checkNet uses the same test.
        return !isCanceled() && !isPause()
    }

    override fun checkNet(): Boolean {
        return !isCanceled() && !isPause()
    }

    override fun alwaysWaiting(): Boolean {
        // Keeps waiting only when the last result qualifies for retry, for example 650 or 6, and
        // the task is still active.
        return !isCanceled() && !isPause() && isNeedRetry()
    }

    // network error range 601..699, or result code 6
    override fun isNeedRetry() =
        (601 <= result && result <= 699)
                || result == 6

    override fun cancel() {
        // The base class updates state first, and then any running download is aborted.
        super.cancel()
        pilotFuture?.cancel(true)
    }

    override fun onPause() {
        LogUtil.d(TAG, "onPause on Thread " + Thread.currentThread())
        // Pausing also aborts the running download; a later run resumes through the breakpoint
        // files.
        super.onPause()
        pilotFuture?.cancel(true)
    }

    /**
     * Annotation: when application for installation or installation, the pause
     * state directly shielded
     */
    override fun changeStatus(current: Int, target: Int): Boolean {
        // 3: pause
        if (target == 3 && progressBundle?.getBoolean("KEY_IS_INSTALLING", false) == true) {
            // The pause is not passed to the base class while KEY_IS_INSTALLING is true, which
            // updateProgressBundle sets once downloads report -1.
            LogUtil.d(TAG, "is installing ,ignored pause")
            return true
        }
        return super.changeStatus(current, target)
    }

    /**
     * Annotation: Internal data preparation
     *
     * @return boolean
     */
    protected override fun onPreExecute(): Boolean {
        // True when the base preparation returns true or when backupUtil is still null.
        return super.onPreExecute() || backupUtil == null
    }

    override fun onTaskExecute() {
        // Resets the byte counters and bundle entries before any check, so stale progress from an
        // earlier run is not reused.
        initItemRestoreParams(appInfo)
        checkRunningState()
        //预先检测剩余内存
        if (!AppRestoretaskUtil.checkHasEnoughMemory(operationStorage, appInfo)) {
            // Fails before any download starts; installAppAndData repeats this check just before
            // installing.
            result = ResultCode.RESULT_ERROR_DISK_FULL
            return
        }

        singleDownAndInstallAppData(appInfo)
    }


    /**
     * annotation: 下载并安装单个应用及其数据
     *
     * @param appItem
     */
    private fun singleDownAndInstallAppData(appItem: CloudAppInfo) {
        // Cleared so that APK progress is not mistaken for the start of a data download.
        isDownloadData = false
        var haveDownloadedAppApkFile: File? = null    // 标识应用是否已经下载
        var appDataFile: File? = null    // 应用数据

        // When the APK is not needed, only the data is fetched.
        val needDownlaodApp = AppRestoretaskUtil.needDownlaodApp(context, appItem)
        if (needDownlaodApp) {
            checkRunningState()
            haveDownloadedAppApkFile = appDownload(appItem)
            checkRunningState()
            // Data is fetched only after the APK download produced a file; a failed APK download
            // leaves a non-zero result, which ends the task below.
            if (haveDownloadedAppApkFile != null) {
                appDataFile = appDataDownload(appItem)
            }
        } else {
            checkRunningState()
            appDataFile = appDataDownload(appItem)
        }

        //annotation:不需要下载apk且没有应用数据的应用作为成功状态返回
        if (haveDownloadedAppApkFile == null && appDataFile == null && !AppRestoretaskUtil.needDownlaodApp(context, appItem)) {
            // Counts as done only when the cloud reports a zipped data size of exactly 0; a null
            // size does not qualify. The progress call with -1 also sets the installing flag.
            if (appItem.zipedAppDataSize != null && appItem.zipedAppDataSize == 0L) {
                LogUtil.i("app_restore_task: not need restore")
                notifyFileProgress(appItem, -1L)
                result = ResultCode.RESULT_OK
                notifyProcess(99)
                returnInstallState(result, appItem)
                return
            }
        }

        // result holds the code of the last download attempted, because the data download
        // overwrites the APK result.
        if (result != 0) {
            LogUtil.i("app_restore_task: download failed")
            return
        }
        // Publishes the downloaded APK's ApplicationInfo, or null, before install starts.
        updateApplicationInfo(haveDownloadedAppApkFile)
        // Passing -1 shows 99 percent and marks the task as installing, so pause is ignored from
        // this point.
        notifyFileProgress(appItem, -1L)
        installAppAndData(appItem, haveDownloadedAppApkFile, appDataFile)
        returnInstallState(result, appItem)
    }

    private fun returnInstallState(resultCode: Int, appItem: CloudAppInfo) {
        val appinfo = NotificationAppInfo()
        // Starts as failed. It turns true only when resultCode is 0 and LocalAppUtils reports the
        // package as installed at the cloud version code.
        appinfo.isInstallSuccess = false
        appinfo.packageName = appItem.packageName
        appinfo.appName = appItem.name
        appinfo.versionName = appItem.versionName
        appinfo.versionCode = appItem.versionCode
        if (resultCode == 0) {
            if (LocalAppUtils.isAppInstalled(
                    context, appItem.packageName,
                    "" + appItem.getVersionCode()
                )
            )
                appinfo.isInstallSuccess = true
        }
        appinfo.restoredTime = Date().time
        // Adds one notification record for each call, stamped with the current time in
        // milliseconds.
        NotificationAppDBUtil.getInstance(context).addNotificationAppInfo(appinfo)
    }


    /**
     * annotation: apk文件下载
     *
     * @param appItem
     * @return
     */
    private fun appDownload(appItem: CloudAppInfo): File? {
        var app: File?
        app = LocalAppUtils.tryLoadDownloadedApp(appItem)
        if (app != null) {    //apk 文件存在 需要验证
            // A cached APK is reused only if the package manager can parse it; otherwise it is
            // deleted and downloaded again.
            val packageInfo = context.packageManager.getPackageArchiveInfo(app.absolutePath, PackageManager.GET_ACTIVITIES)
            if (packageInfo != null) {
                return app    //标识应用apk已经下载
            } else {
                LogUtil.w(TAG, appItem.packageName + " need download again")
                app.delete()
            }
        }
        app = null
        var startTime: Long = 0
        startTime = System.currentTimeMillis()
        LogUtil.i(TAG, "app_restore_task:app down")
        // buildDownAppFile deletes any existing target file, while the resume state stays in the
        // separate breakpoint file.
        val fileName = buildDownAppFile(appItem).absolutePath
        // The task result is overwritten here, and a File is returned only when it is 0.
        result = appDownloadExecutor(appItem, fileName)
        if (result == 0) {
            app = File(fileName)
        }
        var completeTime: Long = 0
        completeTime = System.currentTimeMillis()
        LogUtil.i(TAG, "app_restore_task:app down, time=" + (completeTime - startTime) + ",result=" + result)
        return app
    }


    /**
     * annotation: 对于下载的文件创建相应的临时文件
     *
     * @param appItem
     * @return
     */
    private fun buildDownAppFile(appItem: CloudAppInfo): File {
        // Requires backupUtil to be set; the !! throws if it is null.
        val app = backupUtil!!.getApkFile(appItem.packageName)
        FileUtil.deleteFile(app)
        return app
    }

    private fun appDownloadExecutor(appItem: CloudAppInfo, fileName: String): Int {
        var downloadResult = 0
        val downloadUrl = appItem.version.url
        LogUtil.i(
            TAG,
            "app_restore_task:appDownloadExecutor-pk=" + appItem.packageName
                    + ",vs=" + appItem.getVersionCode() + ",downloadUrl=" + downloadUrl
                    + ",getSize=" + appItem.getSize()
        )
        checkRunningState()
        // Passes false here, while the data download passes true for the same item.
        val appBreakpointFile = AppRestoretaskUtil.getAppBreakpointFile(breakFilePath, appItem, false)
        URIRollerUtil.setCurrentRolledUri(downloadUrl)
        pilotFuture = pilot.download(
            AppDownloadFileOutputPipe(
                downloadUrl, appItem.getSize(), fileName, FileBaseBreakpointSupport(appBreakpointFile),
                getProgressListener(appItem as AppInfo)
            )
        )
        // Blocks until the download ends. On success, realFlow grows by the APK size; failures are
        // mapped to a result code by resolveFailedResult.
        val pilotResult = pilotFuture!!.get()
        if (pilotResult.isOK) {
            realFlow += appItem.getSize()
        } else {
            downloadResult = resolveFailedResult(pilotResult)
        }
        return downloadResult
    }


    /**
     * annotation: 应用数据下载
     *
     * @param appItem
     * @return
     */
    private fun appDataDownload(appItem: CloudAppInfo): File? {
        var data: File? = null
        // Throws if zipedAppDataSize is null. Data is fetched only when the size is above zero,
        // and in that case isDownloadData is set first for progress accounting.
        if (appItem.getZipedAppDataSize()!! > 0) {
            isDownloadData = true
            var startTime: Long = 0
            var completeTime: Long = 0
            startTime = System.currentTimeMillis()
            LogUtil.i(TAG, "app_restore_task:data down")
            val fileName = buildDownAppDataTempFile(appItem).absolutePath
            result = appDataDownloadExecute(appItem, fileName)
            if (result == 0) {
                data = File(fileName)
            }
            completeTime = System.currentTimeMillis()
            LogUtil.i(TAG, "app_restore_task:data down,time=" + (completeTime - startTime) + ",result" + result)
        }
        return data
    }

    /**
     * annotation: 创建下载应用数据的临时文件
     *
     * @param appItem
     * @return
     */
    private fun buildDownAppDataTempFile(appItem: CloudAppInfo): File {
        // Like buildDownAppFile, clears any previous data file for the package before downloading.
        val data = backupUtil!!.getDataFile(appItem.packageName)
        FileUtil.deleteFile(data)
        return data
    }

    private fun appDataDownloadExecute(appItem: CloudAppInfo, fileName: String): Int {
        checkRunningState()
        val dataUrl = appItem.dataurl
        checkRunningState()
        val appBreakpointFile = AppRestoretaskUtil.getAppBreakpointFile(breakFilePath, appItem, true)
        URIRollerUtil.setCurrentRolledUri(dataUrl)
        pilotFuture = pilot.download(
            FileOutputPipe(
                dataUrl, appItem.zipedAppDataSize!!, fileName, FileBaseBreakpointSupport(appBreakpointFile),
                getProgressListener(appItem as AppInfo)
            )
        )
        val pilotResult = pilotFuture!!.get()
        // Adds the zipped data size to realFlow and returns 0; any other outcome goes through
        // resolveFailedResult.
        if (pilotResult.isOK) {
            realFlow += appItem.zipedAppDataSize!!
            return 0
        }
        return resolveFailedResult(pilotResult)
    }


    /**
     * annotation:apk安装
     *
     * @param appItem
     * @param appFile
     * @param data
     */
    private fun installAppAndData(
        appItem: CloudAppInfo,
        appFile: File?, data: File?
    ) {
        if (appFile == null && data == null) {
            // Nothing was downloaded, so result is left as it is.
            return
        }
        var resultAppSilentInstall: Int = 0
        //在安装前再检测一次空间
        if (!AppRestoretaskUtil.checkHasEnoughMemory(operationStorage, appItem)) {
            resultAppSilentInstall = ResultCode.RESULT_ERROR_DISK_FULL
            // Both the local code and the task result become disk full, so the data is moved to
            // the failed-data file below instead of being restored.
            result = ResultCode.RESULT_ERROR_DISK_FULL
        } else if (appFile != null) {
            //annotation: 如果机器上已经安装应用并且将版本降级的话要先卸载机器上的应用
            val app = LocalAppUtils.tryToLoad(context, appItem.packageName)
            // Uninstalls first only when the local versionCode is strictly greater than the cloud
            // one, for example local 20 against cloud 15.
            if (app != null && app.versionCode > appItem.versionCode) {
                val flag = unInstallApp(appItem, appItem.packageName, app)
                if (!flag) {
                    LogUtil.i(TAG, "app_restore_task:unInstallApp error")
                    // A failed uninstall skips the install; any non-zero code keeps the data from
                    // being restored.
                    resultAppSilentInstall = 2
                } else {
                    resultAppSilentInstall = installAppApkFile(appItem, appFile)
                }
            } else {
                resultAppSilentInstall = installAppApkFile(appItem, appFile)
            }
        }
        // Data is restored only after a silent install (installAppApkFile returns 0) or when there
        // was no APK. Any other code, including a hand-off to the system installer, moves the data
        // file to the failed-data location.
        if (resultAppSilentInstall == 0) {
            restoreAppData2SDCard(appItem, data)
        } else if (null != data && data.exists()) {
            data.renameTo(backupUtil!!.getFailedDataFile(appItem as AppInfo))
        }
    }

    /**
     * annotation: 应用数据安装
     *
     * @param appItem
     * @param data
     */
    private fun restoreAppData2SDCard(appItem: CloudAppInfo, data: File?) {
        // Needs an existing data file, a positive zipped size and the app now installed; otherwise
        // nothing is restored.
        if (null != data && data.exists()) {
            if (appItem.zipedAppDataSize!! > 0) {
                val app = LocalAppUtils.tryToLoad(context, appItem.packageName)
                if (app == null) {
                    return
                }
                var startTime: Long = 0
                var completeTime: Long = 0
                startTime = System.currentTimeMillis()
                LogUtil.i("app_restore_task:restore data")
                val info = app.appInfo
                if (!restoreDataFromSD(appItem, info, data)) {
                    // A failed data restore sets result to 16 but keeps the installed app.
                    result = 16
                }
                completeTime = System.currentTimeMillis()
                LogUtil.i("app_restore_task::restore data,time=" + (completeTime - startTime) + ",result=" + result)
            }
            // Runs whenever the data file exists, so the data outcome is also recorded as a
            // notification.
            returnInstallState(result, appItem)
        }
    }

    /**
     * annotation: 从临时文件恢复应用数据
     *
     * @param appItem
     * @param app
     * @param temp
     * @return
     */
    private fun restoreDataFromSD(appItem: CloudAppInfo, app: ApplicationInfo, temp: File?): Boolean {
        // A missing or zero-length temp file fails right away without touching the backup files.
        if (temp == null || !temp.exists() || temp.length() == 0L) {
            return false
        }
        try {
            if (!backupUtil!!.restoreDataFromSD(appItem.packageName, app.uid)) {
                if (temp.exists()) {
                    // Keeps the downloaded data under the failed-data name when the restore is
                    // refused.
                    temp.renameTo(backupUtil!!.getFailedDataFile(appItem as AppInfo))
                }
                return false
            }
            // On success the temp file is recycled, and any failed-data file left by an earlier
            // attempt is deleted.
            backupUtil!!.recycleDataFile(appItem as AppInfo, temp)
            val failedFile = backupUtil!!.getFailedDataFile(appItem as AppInfo)
            FileUtil.deleteFile(failedFile)
        } catch (e: IOException) {
            LogUtil.w(e)
            // An IOException sets -1 if the task was canceled, otherwise 699, which falls in the
            // retry range. The method still returns true in both cases.
            result = if (isCanceled()) -1 else 699
        }
        return true
    }

    /**
     * annotation: apk安装
     *
     * @param appItem
     * @param downloadFilePath
     * @return
     */
    private fun installAppApkFile(appItem: CloudAppInfo?, downloadFilePath: File?): Int {
        var intCode = 0
        // A non-null path whose file is missing returns 8, while a null path skips install and
        // returns 0.
        if (downloadFilePath != null && !downloadFilePath.exists()) {
            return 8
        }
        var start: Long = 0
        var end: Long = 0
        start = System.currentTimeMillis()
        LogUtil.i("AppRestoreTask", "app_restore_task:apk install")
        checkRunningState()
        if (downloadFilePath != null) {
            // The raw installer code is kept in the bundle so that getParams callers can read it.
            val installCode = installer.slientInstallApk(context, downloadFilePath)
            progressBundle?.putInt("KEY_APP_INSTALLER_RESULT_CODE", installCode)
            // 1: silent install succeeded
            if (installCode == 1) {
                // Code 1 frees the APK's storage and leaves intCode at 0, which the caller treats
                // as success.
                LocalAppUtils.recycleAppFileSpace(downloadFilePath)
            } else {
                // 4: invalid apk file
                if (installCode == 4) {
                    LogUtil.e(TAG, "INSTALL_RESULT_FAILED_FILE_INVALIDE")
                    downloadFilePath.delete()
                } else if (appItem != null) {
                    startInstallEvent(appItem.packageName, if (appItem.isStoreapp) "1" else "2")
                    installer.systemInstallApk(context, downloadFilePath)
                }
                intCode = installCode
            }
        }
        end = System.currentTimeMillis()
        LogUtil.i("AppRestoreTask", "app_restore_task:apk install,time=" + (end - start) + ",result=" + intCode)
        return intCode
    }


    /**
     * annotation:卸载
     *
     * @param appItem
     * @param localapp
     * @return
     */
    private fun unInstallApp(appItem: AppInfo, pn: String, localapp: LocalAppInfo): Boolean {
        var unInstallFlag = true
        try {
            // An IOException from the installer counts as a failed uninstall.
            unInstallFlag = installer.tryUnInstall(context, pn)
            if (unInstallFlag) {
                uninstallDifferentVersionCode(appItem, localapp)
            }
        } catch (e: IOException) {
            LogUtil.w(TAG, e)
            unInstallFlag = false
        }

        return unInstallFlag
    }

    private fun uninstallDifferentVersionCode(appItem: AppInfo, localapp: LocalAppInfo) {
        // Only logs the two version codes; nothing else is done here.
        LogUtil.d(
            TAG, "uninstallDifferentVersionCode " + appItem.packageName + " "
                    + appItem.versionCode + "  old " + localapp.versionCode
        )
    }

    /**
     * Sends the current time as an event parameter and returns it; the caller at the install
     * fallback ignores the return value.
     */
    private fun startInstallEvent(packageName: String, origin: String): Long {
        val start = System.currentTimeMillis()
        V5TraceEx.performanceEventC(
            "__APPPRO__",
            TrackEvent(trackEvent).paramSourcePN,
            "Start_install", null, null, null, null,
            packageName, null, null, null,
            start.toString(), null, origin
        )
        return start
    }

    /**
     * For example, take appAndDataSize 1000 and an APK of 600. APK progress current=300 gives
     * 300*98/1000 = 29. When the data starts, the flag moves the 600 into downAppSize, so data
     * current=200 gives (200+600)*98/1000 = 78. Division is integer.
     */
    override fun notifyFileProgress(appInfo: AppInfo, current: Long) {
        checkRunningState()
        val packageName = appInfo.packageName
        // A different package resets all counters before this call's bytes are counted.
        if (packageName != lastAppInfo?.packageName) {
            LogUtil.d(TAG, "notifyFileProgress reset downAppSize")
            previousDownloadedSize = 0
            downAppSize = 0
            lastAppInfo = appInfo
        }
        if (isDownloadData) {
            isDownloadData = false
            // The final APK byte count becomes the fixed base for data progress, and byte counting
            // restarts from 0 for the data.
            downAppSize = previousDownloadedSize
            previousDownloadedSize = 0
        }
        LogUtil.d(TAG, "notifyFileProgress current $current previousDownloadedSize $previousDownloadedSize  currentSize $currentSize")
        // -1: download finished, installing
        val totalDownLoadRate: Long = if (current == -1L) {
            updateProgressBundle(true)
            // -1 means the downloads are finished: the installing flag is set and the percentage
            // is fixed at 99.
            99
        } else {
            updateProgressBundle(false)
            // Only the bytes added since the previous callback are added, so repeated reports of
            // the same count add nothing.
            currentSize = currentSize + (current - previousDownloadedSize)
            previousDownloadedSize = current
            (current + downAppSize) * PROGRESS_AMEND / appAndDataSize
        }
        notifyProcess(totalDownLoadRate.toInt())
    }

    private fun initItemRestoreParams(appItem: AppInfo) {
        // Called once at the start of execution. It clears the counters, the installing flag and
        // the install info, but not lastAppInfo.
        LogUtil.i(TAG, "initItemRestoreParams " + appItem.packageName)
        currentSize = 0
        downAppSize = 0
        previousDownloadedSize = 0
        updateProgressBundle(false)
        updateApplicationInfo(null)
    }

    private fun updateProgressBundle(currentInstall: Boolean) {
        progressBundle?.putBoolean("KEY_IS_INSTALLING", currentInstall)
    }

    private fun updateApplicationInfo(haveDownloadedAppApkFile: File?) {
        if (haveDownloadedAppApkFile != null && haveDownloadedAppApkFile.exists()) {
            // The APK is parsed again, and its ApplicationInfo is pointed at the archive path
            // before it is stored. If the archive cannot be parsed or is missing, null is stored.
            val pi = context.packageManager.getPackageArchiveInfo(haveDownloadedAppApkFile.path, PackageManager.GET_ACTIVITIES)
            if (pi != null) {
                pi.applicationInfo.sourceDir = haveDownloadedAppApkFile.path
                pi.applicationInfo.publicSourceDir = haveDownloadedAppApkFile.path
                progressBundle?.putParcelable("KEY_APP_INSTALL_INFO", pi.applicationInfo)
            } else {
                progressBundle?.putParcelable("KEY_APP_INSTALL_INFO", null)
            }
        } else {
            progressBundle?.putParcelable("KEY_APP_INSTALL_INFO", null)
        }
    }

    override fun getParams(): Bundle {
        // Base parameters are merged with every progressBundle entry and the package-name UUID.
        val bundle = super.getParams()
        progressBundle?.let { bundle.putAll(it) }
        bundle.putString("key_task_uuid", getUUID())
        return bundle
    }

    /**
     * Persisted, so the companion restore() can rebuild the task from its stored extra and status.
     */
    override fun needPersisted() = true

    companion object {
        /**
         * Download progress tops out at 98 when all bytes are in, leaving 99 for the install
         * stage.
         */
        private const val PROGRESS_AMEND: Long = 98 // app还原进度条修正
        const val TAG = "AppRestoreTask"

        fun restore(context: Context, task: PersistentTask): AppRestoreTask? {
            // Parses the extra written by getExtra. Anything other than a CloudAppInfo is logged,
            // and null is returned.
            val taskInfo = AppTaskUtils.deserializeAppInfo(task.extra)
            if (taskInfo is CloudAppInfo) {
                val restoreTask = AppRestoreTask(context, taskInfo)
                // Moves the new task to the persisted status; a fresh bundle has no installing
                // flag, so a persisted pause is passed on to the base class.
                restoreTask.changeStatus(restoreTask.getCurrentStatus(), task.getCurrentStatus())
                restoreTask.setPuuid(task.parentUUID)
                restoreTask.setEvent(TrackEvent(task.trackEvent))
                restoreTask.taskId = task.taskId
                restoreTask.group = task.group
                return restoreTask
            } else {
                LogUtil.e(TAG, task.extra + " deserializeAppInfo " + taskInfo)
            }
            return null
        }
    }

    override fun resolveTrackType(event: TrackEvent?) {
    }
}
