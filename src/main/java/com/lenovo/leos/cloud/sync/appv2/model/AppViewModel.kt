/*
 * Connects the app backup, restore and install screens to a repository and a task center. Each
 * query method launches a coroutine in viewModelScope and posts the repository's result to one
 * LiveData that the UI observes. From construction until onCleared, the view model is registered
 * as a ProcessListener for the app TaskParams. During that time, task-center callbacks are turned
 * into Progress or Success results on backupLiveData and restoreLiveData. Local APKs are installed
 * off the main thread: a silent install is tried first, the system installer is the fallback, and
 * every step is reported on installAction.
 */
package com.lenovo.leos.cloud.sync.appv2.model

import android.app.Application
import android.content.pm.ApplicationInfo
import android.os.Bundle

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.viewModelScope

import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.ProcessListener
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter.HolderType
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppDataUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder.TaskType
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.State
import com.lenovo.leos.cloud.sync.appv2.util.Installer
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseRepository

import kotlinx.coroutines.Deferred
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.async
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class AppViewModel(app:Application, private val repository: AppRepository): BaseEntryViewModel(app),
    ProcessListener {
    /**
     * The same instance is passed to registerListener and unRegisterListener, so it must not be
     * replaced while the view model lives.
     */
    private val taskParams = TaskParams.App(getApplication())
    /**
     * The task is nullable because startBackupApp posts a Progress with no TaskInfo, carrying only
     * the repository's result code in extra.
     */
    val backupLiveData: MutableLiveData<Result<TaskInfo?>> = MutableLiveData<Result<TaskInfo?>>()
    val restoreLiveData: MutableLiveData<Result<TaskInfo>> = MutableLiveData<Result<TaskInfo>>()
    val permission = MutableLiveData<Boolean>()
    val cloudAppGroup: MutableLiveData<Result<List<CloudAppGroupInfo>>> =
        MutableLiveData<Result<List<CloudAppGroupInfo>>>()
    val cloudRecentAppGroup: MutableLiveData<Result<List<CloudAppGroupInfo>>> =
        MutableLiveData<Result<List<CloudAppGroupInfo>>>()
    // 最近使用列表数据
    val recentAppList: MutableLiveData<List<AppInfo>> by lazy {
        MutableLiveData<List<AppInfo>>()
    }

    /**
     * Results are grouped by AppStatus, so observers read each status bucket separately.
     */
    val localPackages: MutableLiveData<Result<Map<AppStatus, List<AppInfo>>>> =
        MutableLiveData<Result<Map<AppStatus, List<AppInfo>>>>()
    val backupedApps: MutableLiveData<Result<Map<AppStatus, List<AppInfo>>>> =
        MutableLiveData<Result<Map<AppStatus, List<AppInfo>>>>()
    /**
     * Fetched only until a Success value is held; later calls leave it unchanged.
     */
    val  needInstall: MutableLiveData<Result<Map<AppStatus, List<AppInfo>>>> =
        MutableLiveData<Result<Map<AppStatus, List<AppInfo>>>>()

    /**
     * Holds whatever Int repository.deleteCloudApps returns for the last delete request.
     */
    val deleteAction:MutableLiveData<Int> = MutableLiveData<Int>()
    /**
     * Carries per-app install progress, then Result.Success(null) once a batch has finished.
     */
    val installAction:MutableLiveData<Result<AppInfo?>> = MutableLiveData<Result<AppInfo?>>()
    val localGallery = MutableLiveData<List<ImageInfo>>()
    /**
     * Reset to null in onCleared.
     */
    var extra:Any? = null
    init {
        // Registering in init means callbacks can arrive as soon as the object exists, before any
        // observer is attached; postValue keeps only the latest value for late observers.
        TaskCenterManager.registerListener(taskParams, this)
    }

    override fun getRepository(): BaseRepository {
        return repository
    }


    override fun onCleared() {
        super.onCleared()
        // Without this, the task center would keep calling into a cleared view model.
        TaskCenterManager.unRegisterListener(taskParams, this)
        extra = null
    }

    fun checkPermission(){
        viewModelScope.launch {
            permission.postValue(repository.permissionCheck())
        }
    }

    fun queryCloudAppGroup(){
        viewModelScope.launch {
            cloudAppGroup.postValue(repository.queryCloudApp())
        }
    }

    fun queryRecentAppList() {
        // A null or empty list both count as not loaded, so either case triggers a repository
        // fetch instead of a status refresh.
        if ((recentAppList.value?.size ?: 0) <= 0) {
            viewModelScope.launch {
                recentAppList.postValue(repository.getRecentAppList())
            }
        } else {
            viewModelScope.launch {
                // 列表已加载时（如横竖屏切换后）刷新其中应用的安装状态
                (recentAppList.value as List<AppInfo>).forEach {
                    if (isInstallApp(it)) {
                        it.appStatus = AppStatus.INSTALLED
                    }
                    LogUtil.d(
                        "AppViewModel",
                        "after changing orientation ${it.packageName} appStatus ${it.appStatus}"
                    )
                }
                // Reposting the same list instance makes observers redraw with the updated
                // statuses.
                recentAppList.postValue(recentAppList.value)
            }
        }
    }

    fun queryRecentAppGroup(){
        viewModelScope.launch {
            cloudRecentAppGroup.postValue(repository.getRecentAppGroup())
        }
    }

    fun queryLocalInstalledPackages(){
        viewModelScope.launch {
            localPackages.postValue(repository.getLocalInstalledPackages())
        }
    }

    fun queryRestoreAppList(isAppData: Boolean){
        viewModelScope.launch {
            backupedApps.postValue(repository.queryRestoreAppList(isAppData))
        }
    }

    fun deleteCloudApps(list: ArrayList<AppInfo>, isAppData: Boolean){
        viewModelScope.launch {
            deleteAction.postValue(repository.deleteCloudApps(list, isAppData))
        }
    }

    fun loadGallery(){
        viewModelScope.launch {
            localGallery.postValue(repository.queryGallery())
        }
    }

    fun queryNeedInstallAppList(isAppData: Boolean){
        //尚未成功加载时才查询可安装列表
        if (needInstall.value !is Result.Success) {
           
            // A null, Progress or Error value all lead to a fetch; only a Success is kept.
            viewModelScope.launch {
                needInstall.postValue(repository.getInstallAppList(isAppData))
            }
        }else{
            LogUtil.d("AppViewModel","already loaded")
        }
    }

    /**
     * Asks LocalAppUtils against the application context, so the answer reflects the device at
     * call time.
     */
    internal fun isInstallApp(info: AppInfo): Boolean {
        return LocalAppUtils.isAppInstalled(getApplication(), info)
    }

    /**
     * 获取Akp安装状态
     * return [0,1,7]
     **/
    internal fun getAkpInstallStatus(info: AppInfo):Int{
        // Example: an app that is not installed returns 0 at once. An installed app that
        // Installer.isAppCanRun accepts returns 1, otherwise 7. For a LocalAppInfo, its file space
        // is recycled before that check.
        var installStatus = 0
        if (isInstallApp(info)) {
            if (info is LocalAppInfo) {
                LocalAppUtils.recycleAppFileSpace(info.asFile())
            }
            installStatus = if (Installer.isAppCanRun(getApplication(), info.packageName))
                1
            else   7
        }
        return installStatus
    }


    /**
     * 普通应用安装
     */
    internal suspend fun installApk(apk: LocalAppInfo, installAppDataUtil: InstallAppDataUtil): Boolean {
        // Returns false only when an exception is thrown. A handoff to the system installer still
        // counts as success, and the installed state is then read by getAkpInstallStatus.
        return withContext(Dispatchers.Default){
            runCatching {
                // Marks the app as entering the install state before the install call, so the UI
                // updates even if the install blocks.
                installAction.postValue(Result.Progress(apk,progress = 6,state = State.INSTALL))
                // Only a return value of 1 is taken as a completed silent install; any other value
                // falls through to the system installer.
                if (1 == installAppDataUtil.slientInstallApk(apk)) {
                    LogUtil.d("AppViewModel", "${apk.toString()} install success")
                } else withContext(Dispatchers.Main){
                    // The system installer call is made on the main dispatcher, then control
                    // returns to Default.
                    installAppDataUtil.systemInstallApk(apk.asFile())
                }
            }.onSuccess {
                // The status posted here is recomputed from the device, so it can be 0 if the
                // fallback installer has not finished yet.
                installAction.postValue(Result.Progress(apk,getAkpInstallStatus(apk),State.FINISH))
            }.onFailure {
                // The error carries the apk so observers can tell which item failed.
                installAction.postValue(Result.Error(it,apk))
            }.isSuccess
        }
    }

    /**
     * 安装应用包
     */
    fun batchInstallApk(apps: List<AppInfo>, installAppDataUtil: InstallAppDataUtil) {
        // Apps already installed report their status at once. Each other LocalAppInfo gets its own
        // async child, so those installs run at the same time. Items that are not LocalAppInfo are
        // skipped without any post.
        viewModelScope.launch(Dispatchers.Default) {
            val works = ArrayList<Deferred<Boolean>>()
            apps.forEach { app ->
                if(!isActive)return@launch
                if (app is LocalAppInfo) {
                    if (isInstallApp(app)) {
                        //已安装不需要安装
                        val appStatus = getAkpInstallStatus(app)
                        installAction.postValue(Result.Progress(app, appStatus,State.FINISH,null))
                    } else {
                        //启动安装操作
                        works.add(async {
                            installApk(app,installAppDataUtil)
                        })
                    }
                }
            }

            // Waits for the installs in the order they were started; once the scope is cancelled,
            // the remaining awaits are skipped.
            works.forEach {
                if (isActive)
                    it.await()
            }
            // Posted as the end-of-batch marker even when the list was empty or every app was
            // already installed.
            installAction.postValue(Result.Success(null))
        }
    }

    fun startBackupApp(
        apps: List<AppInfo>,
        rootDir: String,
        networkEnv: Int,
        source: String? = null,
    ) {
        viewModelScope.launch {
            // Only the start request is awaited here; progress and completion come later through
            // onTaskEvent and onFinish.
            val resultCode = repository.startBackupApp(apps, rootDir, networkEnv, source)
            // State IDE with progress -1 tells observers the request was submitted, and extra
            // holds the repository's result code.
            backupLiveData.postValue(Result.Progress(null, progress = -1,state = State.IDE,extra = resultCode))
        }
    }

    override fun loadData() {
        //NO IMPLEMENTATION
    }

    override fun onStart(bundle: Bundle?) {
        //NO IMPLEMENTATION
    }

    override fun onFinish(bundle: Bundle?) {
        // Bundles whose holder type is not APP are only logged. For APP, the task-type ordinal
        // sends the whole bundle, wrapped as TaskInfo params, either to backupLiveData or to
        // restoreLiveData.
        bundle?.let {
            val holderType = it.getInt("key_task_holder_type")
            if (HolderType.APP.ordinal == holderType) {
                val type = it.getInt("key_task_task_type")
                if (TaskType.BACK.ordinal == type) {
                    backupLiveData.postValue(
                        Result.Success(
                            TaskInfo().apply {
                                params = bundle
                            }
                        )
                    )
                } else if (TaskType.RESTORE.ordinal == type || TaskType.AUTO.ordinal == type) {
                    val packageName = it.getString("key_task_uuid")
                    // The -1 defaults only mark keys absent from the bundle in the log line below;
                    // none of these values is posted.
                    val taskStatus = it.getInt("key_task_status", -1)
                    val successTaskCount = it.getInt("key_success_task", -1)
                    val failedTaskCount = it.getInt("key_failed_task", -1)
                    val totalCount = it.getInt("key_total_task", -1)
                    LogUtil.d(
                        "AppViewModel", " processListener onFinish packageName : $packageName" +
                                ", taskStatus : $taskStatus" +
                                ", totalCount : $totalCount" +
                                ", successCount : $successTaskCount" +
                                ", failedCount : $failedTaskCount")
                    restoreLiveData.postValue(
                        Result.Success(
                            TaskInfo().apply {
                                params = bundle
                            }
                        )
                    )
                } else {
                    LogUtil.d("AppViewModel", "onFinish without ${TaskType.BACK} and ${TaskType.RESTORE}")
                }
            } else {
                LogUtil.d("AppViewModel", "onFinish default")
            }
        }
    }

    override fun onProcess(process: Int, bundle: Bundle?) {
        //NO IMPLEMENTATION
    }

    override fun onTaskEvent(taskInfo: TaskInfo?) {
        // Events for other holder types are ignored.
        taskInfo?.let { taskInfo ->
            if (taskInfo.holderType == HolderType.APP) {
                when (taskInfo.taskType) {
                    TaskType.BACK -> {
                        // Only statuses 1, 4 and 6 produce a backup post, as progress 0 or 100;
                        // any other status posts nothing.
                        when (taskInfo.status) {
                            1 -> backupLiveData.postValue(Result.Progress(taskInfo,0,State.RUNNING))
                            4,6 -> backupLiveData.postValue(Result.Progress(taskInfo,100,State.RUNNING))
                        }
                    }
                    TaskType.AUTO,TaskType.RESTORE ->{
                        // Restore progress is posted as -1 because this callback carries no
                        // percentage; real per-app progress arrives through onSubProcess.
                        restoreLiveData.postValue(Result.Progress(taskInfo,-1,State.RUNNING))
                    }
                    else ->  LogUtil.d("AppViewModel", "onFinish without ${TaskType.BACK} and ${TaskType.RESTORE}")
                }
            }
        }
    }

    override fun onSubProcess(current: Int, total: Int, bundle: Bundle?) {
        bundle?.let {
            // A missing task-type key reads as -1, which differs from AUTO.ordinal, so such
            // bundles still reach the progress branch.
            val taskType = it.getInt("key_task_task_type", -1)
            val packageName = it.getString("key_task_uuid")
            val isInstalling: Boolean = it.getBoolean("KEY_IS_INSTALLING", false)
            val taskStatus = it.getInt("key_task_status", -1)
            // May be null; it is passed through as the Progress extra unchanged.
            val installInfo:ApplicationInfo? = it.getParcelable("KEY_APP_INSTALL_INFO")

            //AUTO 以外的任务才传递进度
            if(taskType != TaskType.AUTO.ordinal){
                // A fresh TaskInfo is built from the bundle on every call, so observers should
                // match items by uuid rather than by instance.
                val taskInfo = TaskInfo().apply{
                this.uuid = packageName
                this.status = taskStatus
                this.holderType = HolderType.APP
                this.taskType = TaskType.valueOf(taskType)
            }
              // The current child count is used as the progress value, and the installing flag
              // switches the state from RUNNING to INSTALL.
              restoreLiveData.postValue(
                  Result.Progress(taskInfo,
                      current,
                      if(isInstalling) State.INSTALL else State.RUNNING,
                      installInfo)
              )
            }

            // Logged for every bundle, including the AUTO ones that post nothing.
            LogUtil.d("AppViewModel", " processListener onSubProcess " +
                    "packageName : $packageName, " +
                    "isInstalling : $isInstalling, " +
                    "childProcess : $current, " +
                    "taskStatus : $taskStatus, " +
                    "taskType : $taskType"
            )
        }

    }
}
