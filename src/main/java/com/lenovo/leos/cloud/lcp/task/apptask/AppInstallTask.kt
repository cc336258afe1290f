/*
 * Installs an APK file at a given path that must declare an expected package. onPreExecute builds
 * an InstallAppDataUtil over the operation storage. onTaskExecute then reads the archive's package
 * info, checks that its package and version code match, that the file exists and that there is
 * room, and tries a silent install. After that attempt, whatever its outcome, the system installer
 * is launched unless the package is installed at the archive's version code. getExtra and restore
 * turn the task into a JSON pair of path and package name and back, and start and end tracking
 * events share one per-instance proid.
 */
package com.lenovo.leos.cloud.lcp.task.apptask

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.text.TextUtils
import com.lenovo.leos.cloud.lcp.ResultCode
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.PersistentTask
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.ShellUtils
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppDataUtil
import com.lenovo.leos.cloud.lcp.task.BaseTask
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.v5track.V5TraceEx
import java.io.File

/**
 * appInfo holds the APK file path, not an AppInfo object; packageName is the package the archive
 * must declare, and it also serves as the task UUID.
 */
class AppInstallTask (private val context: Context, private val appInfo : String, private val packageName: String, private var operationStorage: String? = null) : BaseTask(){
    companion object{
        const val TAG = "AppInstallTask"
        /**
         * deserializeInstallInfo yields [path, packageName]; anything else is logged and gives
         * null. operationStorage is not restored, so onPreExecute falls back to the shell output
         * path.
         */
        fun restore(context: Context, task: PersistentTask): AppInstallTask?{
            val info = AppTaskUtils.deserializeInstallInfo(task.extra)
            return if (info == null || info.size != 2 || info[0] == null || info[1] == null){
                LogUtil.e(TAG, task.extra +" deserializeAppInfo "+info)
                null
            } else{
                AppInstallTask(context, info[0]!!, info[1]!!).apply {
                    // Moves the freshly built task from its initial status to the persisted one,
                    // then copies identity, tracking and grouping from the record.
                    this.changeStatus(this.currentStatus, task.currentStatus)
                    this.setPuuid(task.parentUUID)
                    this.setEvent(TrackEvent(task.trackEvent))
                    this.taskId = task.taskId
                    this.group = task.group
                }
            }
        }
    }

    /**
     * Creation time in milliseconds, sent with both start and end events so they can be paired; a
     * restored task gets a new value.
     */
    private val proid: String = System.currentTimeMillis().toString()

    init {
        this.setTaskType(TaskHolder.TaskType.AUTO)
    }

    override fun onMobileConnected() {

    }

    override fun onNotify() {

    }

    override fun getExtra(): String? {
        return AppTaskUtils.serializeInstallInfo(appInfo, packageName)
    }

    override fun resolveTrackType(event: TrackEvent?) {

    }

    override fun getUUID(): String = packageName

    override fun onDisconnected() {

    }

    override fun trackEventEnd(event: TrackEvent?) {
        // The end event marks success as "1" only when result is 0, and it also carries the raw
        // result code.
        V5TraceEx.performanceEventC("__APPPRO__", event?.paramSourcePN,
            "End_install",  null, null, null,
            if (result == 0) "1" else "0", packageName,  result.toString(), null, null, proid,
            null, event?.paramForm)
    }

    override fun onWait() {

    }

    override fun trackEventStart(event: TrackEvent?) {
        V5TraceEx.performanceEventC("__APPPRO__", event?.paramSourcePN,
            "Start_install",  null, null, null,
            null, packageName,  null, null, null, proid,
            null, event?.paramForm)
    }

    override fun onInterceptExecTask() {

    }

    /**检查应用是否已存在*/
    private fun isInstallApp(): Boolean{
        try {
            val packageManager = context.packageManager
            if (packageManager != null){
                val packageInfo = packageManager.getPackageInfo(packageName, 0)
                if (packageInfo != null){
                    // True only when the installed package has exactly the version code read from
                    // the archive; a different installed version counts as not installed.
                    // Exceptions other than NameNotFoundException propagate.
                    if (packageInfo.versionCode.toString() == versionCode) {
                        return true
                    }
                }
            }
        } catch (e: PackageManager.NameNotFoundException) {
            LogUtil.d(TAG, "APP not installed")
        }
        return false
    }

    // 10 means there is enough space
    private fun checkSpace(dataSize: Long): Boolean {
        // Relies on onPreExecute having created installAppDataUtil.
        return installAppDataUtil!!.checkSpaceByDataFile(dataSize) == 10
    }

    /**
     * Both are filled by onTaskExecute from the archive; installInfo stays null until then, or if
     * parsing fails, and is what getParams publishes.
     */
    private var versionCode: String? = null
    private var installInfo: ApplicationInfo? = null

    override fun onPreExecute(): Boolean {
        operationStorage = if (TextUtils.isEmpty(operationStorage))ShellUtils.getShellOutputPath() else operationStorage
        installAppDataUtil = InstallAppDataUtil(operationStorage)
        return super.onPreExecute()
    }

    private var installAppDataUtil: InstallAppDataUtil? = null

    override fun checkNet(): Boolean = false

    override fun needPersisted(): Boolean = false

    override fun needWaiting(): Boolean = false

    override fun onTaskExecute() {
        try {
            // A null archive info leaves the local packageName empty, so the check below fails
            // with file not found.
            val packageArchiveInfo = context.packageManager.getPackageArchiveInfo(appInfo, PackageManager.GET_ACTIVITIES)
            installInfo = packageArchiveInfo?.applicationInfo
            // Points the parsed ApplicationInfo at the archive path so that it refers to this
            // file.
            installInfo?.publicSourceDir = appInfo
            installInfo?.sourceDir = appInfo
            val packageName = packageArchiveInfo?.packageName ?: ""
            versionCode = packageArchiveInfo?.versionCode?.toString()
            LogUtil.d(TAG, "onPreExecute packageName $packageName versionCode $versionCode  origin packageName ${this.packageName}")
            // The local packageName shadows the field; this.packageName is the expected value.
            if (packageName != this.packageName || TextUtils.isEmpty(versionCode)){
                LogUtil.e(TAG, "getPackageArchiveInfo failed")
                result = RESULT_ERROR_FILE_NOT_FOUND
                return
            }
            val file = File(appInfo)
            if (!file.exists()) {
                LogUtil.e(TAG, "RESULT_ERROR_FILE_NOT_FOUND")
                result = RESULT_ERROR_FILE_NOT_FOUND
                return
            }
            if (!checkSpace(file.length())) {
                LogUtil.e(TAG, "RESULT_ERROR_NO_SPACE")
                result = RESULT_ERROR_NO_SPACE
                return
            }
        } catch (e: Exception) {
            LogUtil.e(TAG, "RESULT_ERROR_FILE_NOT_FOUND $e")
            result = RESULT_ERROR_FILE_NOT_FOUND
            return
        }
        try {
            // Only a return of 1 counts as success. The finally block also runs if
            // slientInstallApk throws, so the system installer can still be shown before the
            // exception propagates.
            if (1 != installAppDataUtil!!.slientInstallApk(File(appInfo), packageName, versionCode)) {
                LogUtil.e(TAG, "静默安装失败")
                result = ResultCode.RESULT_ERROR_APP_SLIENT_INSTALL_FAIL
            }else{
                result = ResultCode.RESULT_OK
            }
        } finally {
            if (!isInstallApp()) {
                LogUtil.e(TAG, "弹出安装器")
                installAppDataUtil!!.systemInstallApk(File(appInfo))
            }
        }
    }

    override fun getParams(): Bundle {
        return super.getParams().apply {
            // The UUID here is the package name.
            putString("key_task_uuid", getUUID())
            this.putParcelable("KEY_APP_INSTALL_INFO", installInfo)
        }
    }
}
