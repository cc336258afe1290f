/*
 * Base screen for listing cloud apps that installs or launches them and turns task-center progress
 * events into row updates. Subclasses supply appComponent, listAdapter and pageNameReport. Every
 * helper here skips its work when appComponent or listAdapter is null. onCreateBody creates the
 * install helpers that installApp and checkSpace use, so those calls only work after it has run.
 * installApp changes a row's status and redraws on the UI thread while the file work runs on a new
 * thread. onProgress and onFinish then move rows on to their later states.
 */
package com.lenovo.leos.cloud.sync.appv2.activity

import android.content.pm.ApplicationInfo
import android.os.Bundle
import android.widget.ExpandableListView
import android.widget.ListView

import androidx.lifecycle.lifecycleScope

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.AppInstallerProxy
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.ShellUtils
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppDataUtil
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.State
import com.lenovo.leos.cloud.sync.appv2.adapter.AppBaseGroupAdapter
import com.lenovo.leos.cloud.sync.appv2.util.Installer
import com.lenovo.leos.cloud.sync.appv2.view.AppMainComponent
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil

/**
 * pageNameReport is also used as the log tag in onProgress.
 */
abstract class AppBaseActivityV56 : BaseActivity(), ISupportPageReport {

    protected var appComponent: AppMainComponent? = null

    protected var listAdapter: AppBaseGroupAdapter? = null

    protected var savedInstanceState: Bundle? = null

    /**
     * True when the activity is being recreated from saved state, false on a fresh start.
     */
    protected var mRestoredFromBundle = false
    /**
     * 安装器代理
     */
    protected var installer: AppInstallerProxy? = null

    /**
     * Stays null until onCreateBody runs, and while it is null checkSpace rejects every size.
     */
    private var installAppDataUtil: InstallAppDataUtil? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        // Both values are recorded before super.onCreate, so any code that super.onCreate runs
        // already sees them.
        mRestoredFromBundle = savedInstanceState != null
        this.savedInstanceState = savedInstanceState
        super.onCreate(savedInstanceState)
    }

    override fun onCreateBody(savedInstanceState: Bundle?) {
        // The space checker is built on the shell output path, and a new installer proxy is made
        // on each body creation.
        installAppDataUtil = InstallAppDataUtil(ShellUtils.getShellOutputPath())
        installer = AppInstallerProxy()
    }

    abstract override fun pageNameReport(): String


    /**
     * Builds restore-type task params for this activity and asks the task center to send its event
     * now rather than later.
     */
    private fun notifyTaskEventImmediately() {
        val app: com.lenovo.leos.cloud.lcp.common.TaskParams.App =
            com.lenovo.leos.cloud.lcp.common.TaskParams.App(this)
        app.taskType = com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder.TaskType.RESTORE
        com.lenovo.leos.cloud.lcp.TaskCenterManager.notifyTaskEventImmediately(app)
    }

    private fun isInstallApp(appInfo: com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo): Boolean {
        return com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils.isAppInstalled(
            ApplicationUtil.getAppContext(),
            appInfo
        )
    }

    /**
     * 检查sd卡空间是否足够
     *
     * @param apkSize 应用占用空间大小
     * @return 是否足够
     */
    private fun checkSpace(apkSize: Long): Boolean {
        // The result is null when installAppDataUtil does not exist yet.
        val status: Int? = installAppDataUtil?.checkSpaceByDataFile(apkSize)

        // Status codes 8, 9 and 11 each show their own message and reject. Only 10 accepts. Null
        // or any other code rejects without a message: for example 10 gives true and 12 gives
        // false silently.
        if (status != null && status == 8) {
            ToastUtil.showMessage(this, R.string.no_sdcard)
            return false

        } else if (status != null && status == 9) {
            ToastUtil.showMessage(this, R.string.app_restore_diskfull_msg)
            return false

        } else if (status != null && status == 11) {
            ToastUtil.showMessage(this, R.string.file_noexist)
            return false

        }

        return status != null && status == 10
    }

    /**
     * 安装或者启动云应用. 针对未安装云应用, 加载已下载的安装包并静默安装, 静默安装未成功时调用系统安装.
     * 针对已安装的应用做一次启动应用
     *
     * @param info 云应用信息
     */
    protected fun installApp(info: com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo) {
        // An app that is already installed is simply launched. Otherwise its row is switched to
        // installing and redrawn before any file work starts.
        if (isInstallApp(info)) {
            Installer.runApp(this, info.getPackageName())
        } else {
            info.setInstallStatus(6)
            info.setAppStatus(com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus.INSTALLING)
            listAdapter?.notifyDataSetChanged()
            // Loading the file, checking space and installing all happen off the UI thread, and
            // every row change is posted back to it.
            ThreadUtil.runOnNewThread {
                val apkFile = com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils.tryLoadDownloadedApp(info)
                // A missing, absent or zero-length package shows a message and clears the row
                // status. It returns before the try block, so the system-installer fallback is not
                // reached.
                if (apkFile == null || !apkFile.exists() || apkFile.length() == 0L) {
                    ThreadUtil.runOnUiThread {
                        com.lenovo.leos.cloud.sync.common.util.ToastUtil.showMessage(applicationContext, resources.getString(R.string.file_noexist))
                        info.setAppStatus(null)
                        listAdapter?.notifyDataSetChanged()
                    }
                    return@runOnNewThread
                }

                try {
                    // Silent install is tried only when the space check passes, and only a return
                    // of 1 marks the row INSTALLED.
                    if (checkSpace(apkFile.length())) {
                        if (installer?.slientInstallApk(applicationContext, apkFile) == 1) {
                            ThreadUtil.runOnUiThread {
                                info.setAppStatus(AppStatus.INSTALLED)
                                listAdapter?.notifyDataSetChanged()
                            }
                        }
                    }
                } finally {
                    // 静默安装未完成时交给系统安装器
                    if (!isInstallApp(info)) {
                        // This runs after a failed space check, a result other than 1, or an
                        // exception. If the package is still not installed, the package file goes
                        // to the system installer, and an exception still propagates afterwards.
                        installer?.systemInstallApk(applicationContext, apkFile)
                    }
                }
            }
        }
    }

    /**
     * 检查App 安装状态
     */
    protected fun checkAppStatus() {
        // The block waits until the lifecycle is at least STARTED. With an empty list it skips the
        // status check, the redraw and the task event.
        lifecycleScope.launchWhenStarted {

            listAdapter?.apply {
                if (data.isNotEmpty()) {
                    CloudAppManagerImpl().checkAppInstallStatus(data)
                    notifyDataSetChanged()
                    notifyTaskEventImmediately()
                }
            }
        }

    }

    protected fun onProgress(notifyEntry: Result.Progress<out com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo>) {
        val task = notifyEntry.item
        if (task != null) {
            // A progress of -1 marks a status event handled below. Any other value is live
            // progress, which is forwarded only while task.status is 2, with the install flag
            // taken from the state.
            if (notifyEntry.progress != -1) {
                runOnUiThread {
                    appComponent?.run {
                        val listView: ExpandableListView? = listView
                        // Without a list view in the component there is nothing to update, so the
                        // event is dropped.
                        if (listView == null) return@runOnUiThread
                        if (task.status == 2) {
                            listAdapter?.updateProgress(
                                task.uuid,
                                notifyEntry.state == State.INSTALL,
                                notifyEntry.progress,
                                listView as ListView?,
                                0,
                                false,
                                notifyEntry.extra as? ApplicationInfo
                            )
                        }
                    }
                }
                return
            }
            val params = task.params
            // The row is identified by the uuid stored in the task params, not by task.uuid as in
            // the live-progress branch.
            val uuid = params?.getString("key_task_uuid")
            LogUtil.d(
                pageNameReport(),
                " processListener onTaskEvent status : " + task.status + ", packageName : " + uuid
            )
            // For AUTO tasks, status 4 or 6 sends a final update carrying task.result, and any
            // other status resets progress to 0.
            if (task.taskType === TaskHolder.TaskType.AUTO) {
                runOnUiThread {
                    appComponent?.run {
                        val listView: ExpandableListView? = listView
                        if (listView == null) return@runOnUiThread
                        if (task.status != 4 && task.status != 6) {
                            listAdapter?.updateProgress(
                                uuid,
                                true,
                                0,
                                listView as ListView?
                            )
                        } else {
                            listAdapter?.updateProgress(
                                uuid,
                                true,
                                0,
                                listView as ListView?,
                                task.result,
                                true
                            )
                        }
                    }

                }
            } else {
                // Other task types react only to statuses 1, 3, 4 and 6, and every other status is
                // ignored.
                if (task.status == 4 || task.status == 6 || task.status == 1 || task.status == 3) {
                    val isInstall: Boolean =
                        task.params?.getBoolean("KEY_IS_INSTALLING", false) ?: false
                    // The installer result code falls back to task.result when the params lack it
                    // or are null.
                    val result: Int = task.params?.getInt(
                        "KEY_APP_INSTALLER_RESULT_CODE",
                        task.result
                    ) ?: task.result
                    runOnUiThread {
                        appComponent?.run {
                            val listView: ExpandableListView? = listView
                            if (listView == null) return@runOnUiThread
                            // Status 1 resets the row to 0. Status 3 ends it with result -3.
                            // Statuses 4 and 6 end it at 100 with the chosen result.
                            when (task.status) {
                                1 -> listAdapter?.updateProgress(
                                    uuid, isInstall, 0, listView as ListView?
                                )
                                3 -> listAdapter?.updateProgress(
                                    uuid, isInstall, 0,
                                    listView as ListView?, -3, true
                                )
                                else -> listAdapter?.updateProgress(
                                    uuid,
                                    isInstall,
                                    100,
                                    listView as ListView?,
                                    if (task.result == 0) {
                                        // Example: task.result 0 with stored code 1 passes 0, and
                                        // task.result 0 with code 5 passes 5. A non-zero
                                        // task.result such as 2 always passes 2.
                                        if (result == 1) {
                                            task.result
                                        } else {
                                            result
                                        }
                                    } else {
                                        task.result
                                    },
                                    true
                                )
                            }
                        }
                    }
                }
            }
        }
    }

    protected fun onFinish() {
        listAdapter?.let { adapter ->
            for (category in adapter.data) {
                for (appInfo in category.appList) {
                    // Only NOT_INSTALL, LOCAL_NOT_INSTALL, INSTALLING and INSTALLED survive, and
                    // every other status is cleared to null.
                    if (appInfo.appStatus !== AppStatus.NOT_INSTALL && appInfo.appStatus !== AppStatus.LOCAL_NOT_INSTALL && appInfo.appStatus !== AppStatus.INSTALLING && appInfo.appStatus !== AppStatus.INSTALLED) {
                        appInfo.appStatus = null
                    }
                }
            }
            // The statuses change on the calling thread, while the redraw is posted to the UI
            // thread.
            runOnUiThread { adapter.notifyDataSetChanged() }
        }
    }


}
