/*
 * Runs cloud and local app queries, cloud deletion, app backup and a gallery query as suspend
 * functions off the caller's thread. It uses Dispatchers.IO for the cloud manager, backup and
 * gallery calls, and Dispatchers.Default for local package scans. Most queries wrap their call in
 * runCatching and fold it into Result.Success or Result.Error. In that fold,
 * STAuthorizationException maps to 4, BusinessException to a code parsed by ResultCodeUtil, and
 * anything else to 699. Every cloud call goes through one shared CloudAppManagerImpl, and the
 * functions need no particular call order.
 */
package com.lenovo.leos.cloud.sync.appv2.model

import android.app.Application

import com.lenovo.leos.cloud.lcp.ResultCode
import com.lenovo.leos.cloud.lcp.common.exception.BusinessException
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppLoader
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl
import com.lenovo.leos.cloud.lcp.task.apptask.AppBackupPreTask
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException
import com.lenovo.leos.cloud.sync.common.model.BaseRepository

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class AppRepository(private val appContext: Application) : BaseRepository() {

    /**
     * One manager with its own HttpRequestMachine is created per repository and reused by every
     * cloud call below.
     */
    private val cloudAppManager = CloudAppManagerImpl(HttpRequestMachine())

    /**
     * 检测是否有应用权限
     */
    suspend fun permissionCheck(): Boolean = withContext(Dispatchers.Default) {
        val appList = LocalAppUtils.localAppList(appContext, true, false)
        // Access counts as granted only when more than three local apps are listed: a list of 3
        // gives false and a list of 4 gives true.
        appList.isNotEmpty() && appList.size > 3
    }

    /**
     * 查询云端应用列表
     */
    suspend fun queryCloudApp(): Result<List<CloudAppGroupInfo>> {
        return withContext(Dispatchers.IO) {
            runCatching {
                // Sorting runs inside runCatching, so a failure in sortAppGroup also becomes a
                // Result.Error. The also block returns the list it was given and ignores anything
                // sortAppGroup returns.
                cloudAppManager.queryRestoreAppListV4(false).also {
                    AppUtil.sortAppGroup(it)
                }
            }.fold(
                onSuccess = { Result.Success(it) },
                onFailure = {
                    Result.Error(it, resultCode = when (it) {
                        is STAuthorizationException -> 4
                        is BusinessException -> ResultCodeUtil.parseResultCode(it)
                        else -> 699
                    })
                }
            )
        }
    }

    /**
     * 获取最近备份的应用列表
     */
    suspend fun getRecentAppList(): List<AppInfo> = withContext(Dispatchers.IO) {
        // Unlike the grouped queries, exceptions here are not caught and reach the caller's
        // coroutine directly.
        cloudAppManager.queryRecentAppList()
    }

    /**
     * 获取最近备份的应用 按分类
     */
    suspend fun getRecentAppGroup(): Result<List<CloudAppGroupInfo>> {
        return withContext(Dispatchers.IO) {
            runCatching {
                cloudAppManager.queryRecentAppGroup().also {
                    AppUtil.sortAppGroup(it)
                }
            }.fold(
                onSuccess = { Result.Success(it) },
                onFailure = {
                    Result.Error(it, resultCode = when (it) {
                        is STAuthorizationException -> 4
                        is BusinessException -> ResultCodeUtil.parseResultCode(it)
                        else -> 699
                    })
                }
            )
        }
    }

    /**
     * 本地已安装的应用列表
     */
    suspend fun getLocalInstalledPackages(): Result<Map<AppStatus, List<AppInfo>>> = withContext(Dispatchers.Default) {
        runCatching {
            // The installed list only serves as a guard and is then dropped. Three or fewer
            // entries raise BusinessException with code 20, which the fold passes to
            // ResultCodeUtil like any other business error.
            appContext.packageManager.getInstalledApplications(0).also {
                if (it.size <= 3) {
                    throw BusinessException("permission", 20)
                }
            }
            // Only the checksum query's map reaches Result.Success, and it runs only after the
            // guard above has passed.
            cloudAppManager.queryCheksumAppList(false)
        }.fold(
            onSuccess = { Result.Success(it) },
            onFailure = {
                Result.Error(it, resultCode = when (it) {
                    is STAuthorizationException -> 4
                    is BusinessException -> ResultCodeUtil.parseResultCode(it)
                    else -> 699
                })
            }
        )
    }

    /**
     * 还原 -> 查询云端列表
     */
    suspend fun queryRestoreAppList(isAppData: Boolean): Result<Map<AppStatus, List<AppInfo>>> =
        withContext(Dispatchers.IO) {
            runCatching {
                cloudAppManager.queryRestoreAppList(isAppData)
            }.fold(
                onSuccess = { Result.Success(it) },
                onFailure = {
                    Result.Error(it, resultCode = when (it) {
                        is STAuthorizationException -> 4
                        is BusinessException -> ResultCodeUtil.parseResultCode(it)
                        else -> 699
                    })
                }
            )
        }

    /**
     * 备份 -> 查询手机列表
     */
    suspend fun getInstallAppList(isAppData: Boolean): Result<HashMap<AppStatus, List<AppInfo>>> =
        withContext(Dispatchers.Default) {
            runCatching {
                // Every installed app is stored under the single key LOCAL_NOT_INSTALL, so a
                // lookup of any other AppStatus key returns null.
                val installedAppLists = HashMap<AppStatus, List<AppInfo>>()
                val installedList = InstallAppLoader.getInstallAppList(appContext, isAppData)
                AppUtil.sort(installedList)
                installedAppLists[AppStatus.LOCAL_NOT_INSTALL] = installedList
                installedAppLists
            }.fold(
                onSuccess = { Result.Success(it) },
                onFailure = {
                    Result.Error(it, resultCode = when (it) {
                        is BusinessException -> ResultCodeUtil.parseResultCode(it)
                        else -> 2
                    })
                }
            )
        }

    /**
     * 云端删除应用
     */
    suspend fun deleteCloudApps(list: ArrayList<AppInfo>, isAppData: Boolean): Int {
        return withContext(Dispatchers.IO) {
            runCatching {
                // isAppData chooses between deleting the backed-up app data and deleting the apps
                // themselves.
                val result = if (isAppData) cloudAppManager.deleteAppDataList(list)
                else cloudAppManager.deleteAppList(list)
                // A server result of 0 stays 0 and any other value becomes -5. A thrown exception
                // gives 699 through getOrDefault, so callers see only these three values.
                when (result.result) {
                    0 -> 0
                    else -> -5
                }
            }.getOrDefault(699)
        }
    }

    /**
     * 应用备份
     * @param apps 需要备份的应用
     * @param rootDir 备份路径
     * @param networkEnv 网络环境
     * @param source 埋点的PN
     */
    suspend fun startBackupApp(
        apps: List<AppInfo>,
        rootDir: String,
        networkEnv: Int,
        source: String? = null
    ): ResultCode = withContext(Dispatchers.IO) {
        // The network environment, the storage root and a tracking event carrying the source PN
        // are set before execute. The task's result then becomes the ResultCode, with its extra
        // attached as obj, and exceptions are not caught.
        AppBackupPreTask(appContext, apps).let {
            it.setNetworkEnv(networkEnv)
            it.setOpStorage(rootDir)
            it.setEvent(TrackEvent().setParamSourcePN(source))
            it.execute()
            ResultCode(it.result, null).also { resultCode ->
                resultCode.obj = it.extra
            }
        }
    }

    /**
     * 查询照片列表
     */
    suspend fun queryGallery(): List<ImageInfo> = withContext(Dispatchers.IO) {
        // Passes null, 0 and 100 to getImageInfosV6 and returns its list unchanged. Failures are
        // not caught here.
        LocalMediaManagerImpl.getInstance().getImageInfosV6(null, 0, 100)
    }

}
