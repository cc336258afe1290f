/*
 * Runs the checks that come before an app backup and then queues the apps for the sync center.
 * onTaskExecute needs setNetworkEnv to have been called first; otherwise it stops with
 * RESULT_NEED_SPECIFIED_NETWORK. It then checks cloud space unless told to ignore it, marks and
 * checksums the local apps, pads the run to one second, and hands the list to dispatchTask. The
 * outcome is written to result. When the space check fails, the measured sizes are kept for
 * getExtra.
 */
package com.lenovo.leos.cloud.lcp.task.apptask

import android.content.Context
import com.lenovo.leos.cloud.lcp.ResultCode
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.exception.AuthenticationException
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.PersistentCenter
import com.lenovo.leos.cloud.lcp.dao.TaskPersistentManager
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.task.backup.AppBackupTaskUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil
import com.lenovo.leos.cloud.lcp.task.PreTask
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import java.io.IOException

class AppBackupPreTask(private val context: Context, private val apps: Collection<AppInfo>?): AppBaseTask(), PreTask {

    private var uuid: String? = null

    /**
     * Set only through the secondary constructor; when true, checkSpace is skipped entirely.
     */
    private var ignoredSpace: Boolean = false

    private var isAutoTask: Boolean = false

    private var networkEnv: Int = 0

    /**
     * Written only when checkSpace fails; otherwise it stays 0.
     */
    private var possibleSize: Long = 0//要备份的应用大小

    /**
     * Written only when checkSpace fails, so a passing run leaves getExtra as "0&0".
     */
    private var availableCloudSpace: Long = 0//可用空间大小

    init {
        type(MessageCenter.HolderType.APP)
        setTaskType(TaskHolder.TaskType.BACK)
        // -1 means no network has been chosen yet; both onTaskExecute and dispatchTask check for
        // it.
        networkEnv = -1
    }

    constructor(context: Context, apps: Collection<AppInfo>?, ignoredSpace: Boolean) : this(context, apps) {
        this.ignoredSpace = ignoredSpace
    }

    /**
     * Joins the two sizes with '&'. For example, 6200 bytes needed and 5000 bytes free gives
     * "6200&5000".
     */
    override fun getExtra(): String {
        return "$possibleSize&$availableCloudSpace"
    }

    override fun onInterceptExecTask() {
        LogUtil.d(TAG, "onInterceptExecTask")
    }

    /**
     * The time-based fallback is not stored, so calls made before setUUID can return different
     * values.
     */
    override fun getUUID(): String {
        return uuid ?: ("" + System.currentTimeMillis())
    }

    override fun onDisconnected() {

    }

    override fun onNotify() {

    }

    override fun onWait() {

    }

    override fun onMobileConnected() {

    }

    override fun resolveTrackType(trackEvent: TrackEvent) {

    }

    override fun trackEventStart(trackEvent: TrackEvent) {

    }

    override fun trackEventEnd(trackEvent: TrackEvent) {

    }

    fun setUUID(uuid: String) {
        this.uuid = uuid
    }

    override fun alwaysWaiting(): Boolean {
        return false
    }

    override fun checkNet(): Boolean {
        return false
    }

    override fun setNetworkEnv(networkEnv: Int) {
        this.networkEnv = networkEnv
    }

    override fun setAutoTask(isAuto: Boolean) {
        this.isAutoTask = isAuto
    }

    override fun needPersisted(): Boolean {
        return false
    }

    override fun onPreExecute(): Boolean {
        return !checkListIsNull(apps)
    }

    @Throws(IOException::class, AuthenticationException::class)
    override fun onTaskExecute() {
        if (networkEnv == -1) {
            result = ResultCode.RESULT_NEED_SPECIFIED_NETWORK
            return
        }
        if (checkListIsNull(apps)) {
            // Timing starts before the space check, so the padding below covers both checkSpace
            // and checksum.
            val start = System.currentTimeMillis()
            if (ignoredSpace || checkSpace()) {
                val results = checksum()
                val end = System.currentTimeMillis()
                val limit = 1000
                // Pads the whole run to at least 1000 ms. If the checks took 300 ms, it sleeps for
                // 700 ms.
                if (end - start < limit) {
                    try {
                        val value = limit - (end - start)
                        LogUtil.d(TAG, "sleep for $value")
                        Thread.sleep(value)
                    } catch (e: InterruptedException) {
                        e.printStackTrace()
                        // Restores the interrupt flag that the catch cleared, then carries on to
                        // dispatch instead of aborting.
                        Thread.currentThread().interrupt()
                    }
                }
                result = if (checkListIsNull(results)) {
                    dispatchTask(results)
                } else {
                    LogUtil.d(TAG, "checksum return is empty")
                    -1
                }
            } else {
                result = ResultCode.RESULT_ERROR_NO_SPACE
            }
        } else {
            result = -1
        }
    }

    private fun dispatchTask(results: List<LocalAppInfo>?): Int {
        return when {
            !checkListIsNull(results) -> {
                -5
            }
            networkEnv == -1 -> {
                -4
            }
            else -> {
                // The params carry this task's auto flag, network setting, storage dir and
                // app-data flag, and the same params are used to look up the center.
                val params = TaskParams.App(context, TrackEvent(getTrackEvent())).apply {
                    isAuto = isAutoTask
                    setNetworkEnv(this@AppBackupPreTask.networkEnv)
                    setStorageDir(operationStorage)
                    taskType = TaskHolder.TaskType.BACK
                    isAppData = this@AppBackupPreTask.isAppData
                }
                val center = TaskCenterManager.getCenterInstance(params)
                // When the center is running and isNeedFilter reports a match, apps whose package
                // is already persisted under the center's UUID are dropped. Otherwise every app is
                // sent. The method returns 0 even when all apps were filtered out.
                if (isNeedFilter(center, results!!)) {
                    val needs = results.filter {
                        !TaskPersistentManager.getInstance().isExist(MessageCenter.HolderType.APP, center?.buildCenterUUID(), it.packageName)
                    }
                    if (checkListIsNull(needs)) {
                        TaskCenterManager.startSync(params, *needs.toTypedArray())
                    } else {
                        LogUtil.w(TAG, "all will add is in task queue")
                    }
                } else {
                    TaskCenterManager.startSync(params, *results.toTypedArray())
                }
                0
            }
        }
    }

    /**
     * Returns false when the center is null or not running. The cast assumes every center returned
     * here is a TaskHolder.
     */
    private fun isNeedFilter(center: PersistentCenter?, results: List<LocalAppInfo>): Boolean {
        center?.let {
            if ((it as TaskHolder).isRunning) {
                TaskPersistentManager.getInstance().let { manager ->
                    return manager.isExist(MessageCenter.HolderType.APP, it.buildCenterUUID(), results.map {
                        it.packageName
                    }.toTypedArray())
                }
            }
        }
        return false
    }

    /*
   * 核查本地应用列表
   * 存在新安装应用时才做核查动作
   * */
    @Throws(IOException::class)
    private fun checksum(): List<LocalAppInfo>? {
        // Keeps only LocalAppInfo entries and drops the others. An app with a null status is
        // marked LOCAL_NEW_APP, so it counts as new below.
        val apps = apps?.mapNotNull {
            (it as? LocalAppInfo)?.let {
                if (null == it.appStatus) {
                    it.appStatus = AppStatus.LOCAL_NEW_APP
                }
                it
            }
        }
        // AppBackupTaskUtil is called only when at least one app is new; otherwise the marked list
        // is returned unchanged.
        if (apps?.firstOrNull { it.appStatus == AppStatus.LOCAL_NEW_APP } == null) {
            LogUtil.d(TAG, "checksum no need")
            return apps
        }

        return AppBackupTaskUtil.doCheckSumByLocalNewApp(apps)
    }


    /**
     * 检查空间是否足够
     * 1、计算需备份应用大小
     * 2、查询可用空间
     */
    @Throws(AuthenticationException::class, IOException::class)
    private fun checkSpace(): Boolean {
        // An app that is already backed up counts as 1000 bytes plus its data. For example, a
        // backed-up app with 200 bytes of data plus an app of size 5000 with no data gives 1200 +
        // 5000 = 6200.
        var possibleSize = apps?.map {
            //如果是已经备份过的，则按预估1000字节计算大小
            (if (it.appStatus == AppStatus.BACKUPED) {
                1000L
            } else it.size) + it.appDataSize
        }?.sum() ?: 0L//需要备份的应用大小
        val userSpaceSize: LongArray? = UserSpaceUtil.getCloudSize()
        // Index 0 holds the total and index 1 the available space. A missing or non-positive value
        // becomes 0, which makes the check fail.
        val totalCloudSpace = if (userSpaceSize != null && userSpaceSize.isNotEmpty() && userSpaceSize[0] > 0) userSpaceSize[0] else 0L

        //云端磁盘可用空间
        val availableCloudSpace = if (userSpaceSize != null && userSpaceSize.size > 1 && userSpaceSize[1] > 0) userSpaceSize[1] else 0L

        LogUtil.i(TAG, "BACKUP--totalCloudSpace=$totalCloudSpace,availableCloudSpace=$availableCloudSpace,possibleSize=$possibleSize")
        // The comparison is strict, so a need exactly equal to the available space also fails and
        // records both sizes.
        return if (totalCloudSpace > 0 && availableCloudSpace > 0 && possibleSize < availableCloudSpace) {
            true
        } else {
            this.possibleSize = possibleSize
            this.availableCloudSpace = availableCloudSpace
            false
        }
    }

    companion object {
        const val TAG = "AppBackupPreTask"
    }
}
