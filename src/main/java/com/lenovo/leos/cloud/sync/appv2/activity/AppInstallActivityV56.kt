/*
 * Lists locally stored app packages that are not yet installed, lets the user install one or a
 * batch, launches apps that are already installed, and deletes a package file after a long-press
 * confirmation. Loading starts with `doLoadPageData`, which asks the view model for the list. The
 * result arrives through the `needInstall` observer and flows through `onDataResult`,
 * `onLoadSuccess` and `showAppListAdapter` into the `AppListAdapter`. An install request goes
 * through `installApk` to `batchInstallApk`. Its progress, errors and completion come back on
 * `installAction` to `onInstallResult`, which updates each row's task state and the title. Each
 * `onResume` reloads the list and rechecks every row's install status, dropping rows whose app now
 * runs.
 */
package com.lenovo.leos.cloud.sync.appv2.activity

import android.content.Context
import android.content.DialogInterface
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.AdapterView
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.permission.PermissionMRequestActivity
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.ShellUtils
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.InstallAppDataUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.FileUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.State
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.appv2.adapter.AppListAdapter
import com.lenovo.leos.cloud.sync.appv2.listener.AppInstallListener
import com.lenovo.leos.cloud.sync.appv2.model.AppTaskState
import com.lenovo.leos.cloud.sync.appv2.model.AppViewModel
import com.lenovo.leos.cloud.sync.appv2.util.Installer
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.getViewModel

class AppInstallActivityV56 : AppBaseActivityV52(), ISupportPageReport {

    /**
     * Obtained before `super.onCreate` runs, so any override reached from the base class during
     * that call already finds it initialized.
     */
    private lateinit var viewModel: AppViewModel
    /**
     * Created in `initListener` and handed to the adapter in `setupListView`; it routes a row's
     * install action to `doInstall`.
     */
    private var installListener: AppInstallListener? = null
    /**
     * Holds the `LOCAL_NOT_INSTALL` bucket from the last successful load.
     */
    private var appInfos: List<AppInfo>? = null
    private var listAdapter: AppListAdapter? = null
    private lateinit var installAppDataUtil: InstallAppDataUtil
    private var mContext: Context? = null
    private var longClickListener: AdapterView.OnItemLongClickListener? = null
    /**
     * Row picked by the last long press, or -1 when none; `onDeleteDialogClick` consumes it and
     * resets it.
     */
    private var listPosition = -1
    /**
     * Select-all choice; `initRightChecked` returns it, and it is applied to the adapter on a
     * fresh, non-restored load.
     */
    private var selectAllCache: Boolean = true
    /**
     * Kept only until `setDataToAdapter` applies it to the adapter once, then set to null.
     */
    private var savedInstanceState:Bundle? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        this.savedInstanceState = savedInstanceState
        // The `true` initializer is always overwritten here: with no bundle the value becomes
        // false, so a first launch starts with nothing selected.
        this.selectAllCache  = savedInstanceState?.getBoolean("SELECTED_ALL", false) ?: false
        viewModel = getViewModel()
        super.onCreate(savedInstanceState)
        setRightBtnColor(resources.getColor(R.color.ss_blue_color_v52))

        mContext = this
        initOperationStorage()
        // Must follow `initOperationStorage`, because this reads `operationStorage`.
        installAppDataUtil = InstallAppDataUtil(operationStorage)
        initListener()

        // Both observers are bound to this activity's lifecycle, so results are delivered only
        // while it is active.
        viewModel.needInstall.observe(this) {
            onDataResult(it)
        }

        viewModel.installAction.observe(this) {
            onInstallResult(it)
        }
    }

    /**
     * The choice is cached even when no list is shown; the method returns true only when the
     * adapter's selection was actually changed.
     */
    override fun onRightCheckChange(isChecked: Boolean): Boolean {
        selectAllCache = isChecked
        if (isDataView() && appInfos.isNullOrEmpty().not()) {
            listAdapter!!.selectAll(isChecked)
            return true
        }
        return false
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        listAdapter?.onSaveState(outState)
        // Saves the adapter's real select-all state rather than `selectAllCache`, and false when
        // there is no adapter.
        outState.putBoolean("SELECTED_ALL", listAdapter?.isSelectedAll ?:false)
    }

    override fun getBlankTextRes(mCurrentState: Int): Int {
        return if (mCurrentState == STATE_PERMISSION) {
            R.string.v56_app_local_empty_hint
        } else {
            R.string.app_not_have_installed_message
        }
    }

    override fun getBlankImgRes(state: Int): Int {
        return if (state == STATE_PERMISSION) {
            R.drawable.app_no_permission
        } else {
            R.drawable.app_cloud_empty
        }
    }

    override fun getBlankBtnRes(): Int {
        return R.string.v55_btn_text_reauth
    }

    override fun onBlankBtnClick() {
        // Marks this page's preload data stale before leaving for the system app-management
        // screen.
        PreloadTask.getInstance().setDirty(preloadTaskId)
        PermissionMRequestActivity.openSystemAppManage(
            this,
            packageName
        )
    }

    /**
     * Walks the adapter's own `allAppsList`. Entries with status 1 are removed in place, and the
     * adapter is reset with the shortened list. Every entry, removed or not, then gets its status
     * pushed to the UI.
     */
    private fun onCheckApkInstallStatus() {
        if (listAdapter != null) {
            val allAppsList = listAdapter!!.allAppsList
            if (allAppsList.isNullOrEmpty()) {
                return
            }
            val iterator = allAppsList!!.iterator()
            while (iterator.hasNext()) {
                val info = iterator.next()
                val status = getAkpInstallStatus(info)
                LogHelper.d("Appinstallact", "Appinstallact-onResume-status=$status,pkname=${info.packageName}")
                if (status == 1) {
                    // Removing through the iterator keeps the ongoing iteration valid, which a
                    // direct list removal inside this loop would not.
                    iterator.remove()//remove from allAppsList
                    listAdapter!!.setApps(allAppsList)
                }
                changeListApkInstallStatus(info, status)
            }
        }

        if (listAdapter != null && listAdapter!!.isEmpty){
            showEmptyView()
        }
    }

    private fun changeListApkInstallStatus(info: AppInfo, status: Int) {
        // Posted to the UI thread, because changing the row model and notifying the adapter must
        // happen there.
        ThreadUtil.runOnUiThread {
            info.installStatus = status
            listAdapter!!.notifyDataSetChanged()
        }
    }

    // 0: not installed, 1: installed and runnable, 7: installed but not runnable
    private fun getAkpInstallStatus(info: AppInfo):Int {
        // Stays 0 when the app is not installed. For an installed `LocalAppInfo`, the package
        // file's space is recycled before choosing between 1 and 7.
        var status = 0
        if (isInstallApp(info)) {
            if (info is LocalAppInfo) {
                LocalAppUtils.recycleAppFileSpace(info.asFile())
            }
            status = if (Installer.isAppCanRun(this, info.packageName)) {
                1
            } else {
                7
            }
        }
        return status
    }

    private fun isInstallApp(info: AppInfo): Boolean {
        return LocalAppUtils.isAppInstalled(ApplicationUtil.getAppContext(), info)
    }

    override fun setupListView(savedInstanceState: Bundle?) {
        listAdapter = AppListAdapter(this, this.appInfos, selectCountChangeListener)
        listAdapter!!.setAppInstallListener(installListener)
        listView.adapter = listAdapter
        // Clicks only toggle selection while the adapter state is 0; `installApk` sets it to 1, so
        // taps are ignored during an install.
        listView.onItemClickListener =
            AdapterView.OnItemClickListener { _, view, position, _ ->
                if (view != null && listAdapter!!.state == 0) {
                    listAdapter!!.changeSelection(position)
                }
            }
    }

    @DialogEvent(anchor = "DeleteWarning")
    fun onDeleteDialogClick(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss()
        // Acts only on confirmation, with a pending row and at least one valid item. The item is
        // read before the row is removed, and `listPosition` is reset so the same row cannot be
        // deleted twice.
        if (which == DialogInterface.BUTTON_POSITIVE && listPosition >= 0 && listAdapter != null && listAdapter!!.validCount != 0) {
            val info = listAdapter!!.getItem(listPosition) as LocalAppInfo
            listAdapter!!.removeItem(listPosition)
            listPosition = -1
            if (listAdapter!!.validCount == 0){
                showEmptyView()
            }
            // The row is already gone before the file is deleted, so a failed deletion is reported
            // only by the toast.
            deleteApp(info)
        }
    }


    private fun initListener() {
        this.installListener = AppInstallListener {
                info: AppInfo -> doInstall(info)
        }

        longClickListener = AdapterView.OnItemLongClickListener { _, _, position, _ ->
            if (OperationEnableTimer.isEnable()) {
                listPosition = position
                showTipDialog(
                    getString(R.string.delete_note),
                    getString(R.string.app_install_delete),
                    getString(R.string.exit_dialog_cancel),
                    getString(R.string.exit_dialog_confirm),
                    "DeleteWarning"
                )
                OperationEnableTimer.disableOperation(200)
            }
            true
        }
        listView.setOnItemLongClickListener(longClickListener)
    }

    override fun onResume() {
        super.onResume()
        LogHelper.d("Appinstallact", "Appinstallact-onResume")
        opBtn?.let {
            listAdapter?.run {
                // The operation button is enabled only while at least one row is selected.
                it.isEnabled = selectCount > 0
            }
        }
        // Reloading and then rechecking catches apps the user installed or removed while this
        // screen was in the background.
        loadPageData()
        this.onCheckApkInstallStatus()
    }

    private fun changeState() {
        // With a busy count above 0, the op and right buttons are hidden and the title shows the
        // count. For example, 3 busy rows put 3 into `v56_app_install_title`. At 0, the normal
        // title returns and the right button shows if the list is non-empty.
        val count = listAdapter!!.busyCount
        LogUtil.d(TAG," changeState, busyCount : $count")
        setOpBtnVisible(count <= 0)
        super.showRightBtn(
            listAdapter?.isEmpty == false && count <= 0
        )
        setStartTitle(if (count <= 0) getString(titleRes) else getString(R.string.v56_app_install_title, if (listAdapter == null) 0 else count))
    }

    override fun showRightBtn(show: Boolean) {
        // The right button is shown only when there is no op button or it is visible, so it stays
        // hidden while installs are busy.
        if (opBtn == null || opBtn.visibility == View.VISIBLE)
            super.showRightBtn(show)
    }

    private fun doInstall(info: AppInfo) {
        if (isInstallApp(info)) {
            Installer.runApp(this, info.packageName)
        } else {
            V5TraceEx.clickEvent("__Page__", "AppList", "Install", null, info.packageName, "2")
            installApk(arrayListOf(info))
        }
    }

    private fun installApk(apps: List<AppInfo>) {
        // State 1 blocks row-click selection until a `Success` result sets it back to 0.
        listAdapter!!.state = 1
        viewModel?.batchInstallApk(apps, installAppDataUtil)
    }

    /**
     * `installStatus` receives both status codes (0, 1, 2, 7) and raw `result.progress` values. On
     * `Success`, leftover busy rows are cleared before the recheck. On `Error`, the failed
     * `AppInfo` comes in `extra` and gets status 2. On `Progress`, only `State.FINISH` returns a
     * row to `IDE`.
     */
    private fun onInstallResult(result: Result<AppInfo?>) {
        when (result) {
            is Result.Success -> {
                if (listAdapter!!.busyCount > 0) {
                    LogUtil.w(TAG, "installApk lost some apk ?")
                    listAdapter!!.clearState(false)
                }
                onCheckApkInstallStatus()
                changeState()
                listAdapter!!.state = 0
                listAdapter!!.notifyDataSetChanged()
            }

            is Result.Error -> {
                val failInfo = result.extra as AppInfo
                listAdapter!!.updateState(failInfo.packageName, AppTaskState.TaskState.IDE)
                changeListApkInstallStatus(failInfo, 2)
                changeState()
            }
            
            is Result.Progress -> {
               val item = result.item!!
                if (result.state == State.FINISH) {
                    listAdapter!!.updateState(item.packageName, AppTaskState.TaskState.IDE)
                } else {
                    listAdapter!!.updateState(
                        item.packageName,
                        AppTaskState.TaskState.INSTALLING
                    )
                }
                changeListApkInstallStatus(item, result.progress)
                changeState()
            } 
            else -> {}
        }
        
        // Runs after every branch, including unmatched result types.
        listAdapter?.notifyDataSetChanged()
    }

    //==========主动按钮被点击的操作

    private fun doOneKeyInstall() {
        // Does nothing when no row is selected. The trace carries comma-joined package names and
        // "on" when every row is selected; for example, rows a and b, both selected out of 2, give
        // "a,b" and "on".
        LogUtil.i("AppInstallActivityV56:doOneKeyInstall start")
        if (listAdapter != null) {
            val selectedApps: List<AppInfo> = listAdapter!!.selectedApps
            LogUtil.i("AppInstallActivityV56:doOneKeyInstall selectedApps.size() : " +  selectedApps.size)
            if (selectedApps.isEmpty()) {
                return
            }
            installApk(selectedApps)

            val sb = StringBuilder()
            for (i in selectedApps.indices) {
                sb.append(selectedApps[i].packageName)
                if (i < selectedApps.size - 1) {
                    sb.append(",")
                }
            }

            V5TraceEx.clickEvent(
                "__Page__", "AppList", "Install",
                if (selectedApps.size == listAdapter!!.count) "on" else "off", sb.toString(), "1"
            )
        }else {
            ToastUtil.showMessage(mContext, R.string.muti_choose_tip)
        }
    }

    override fun onClickOpBtn() {
        doOneKeyInstall()
    }

    override fun doLoadPageData() {
        // `isAppData` is always false here, so this always requests the install list.
        viewModel.queryNeedInstallAppList(isAppData)
    }

    private fun onDataResult(result: Result<Map<AppStatus, List<AppInfo>>?>) {
        if (result is Result.Success) {
            onLoadSuccess(result.data!!)
        }else {
            // Any non-`Success` result is cast to `Error`.
            val resultCode = (result as Result.Error).resultCode
            // 20: no permission to read the installed app list
            if (resultCode == 20) {
                showPermissionView()
            }else {
                showErrorView(resultCode)
            }
        }
    }

    private fun initOperationStorage() {
        // Fills `operationStorage` with the shell output path only when it is empty, keeping any
        // value already set.
        if (TextUtils.isEmpty(operationStorage)) {
            operationStorage = ShellUtils.getShellOutputPath()
        }
    }

    override fun onLoadSuccess(data: Any) {
        // Only the `LOCAL_NOT_INSTALL` bucket is used; a map without that key throws here.
        val tempAppInfos = (data as Map<AppStatus, List<AppInfo>>)[AppStatus.LOCAL_NOT_INSTALL]!!
        showAppListAdapter(tempAppInfos)
        if (listAdapter != null){
            changeState()
        }
        // Rechecks right away, because listed packages may already be installed.
        onCheckApkInstallStatus()
    }

    //显示app list
    private fun showAppListAdapter(tempAppInfos: List<AppInfo>?) {
        this.appInfos = tempAppInfos

        //adapter 仅当 状态 == show data 才设置
        if (appInfos.isNullOrEmpty().not()) {
            setDataToAdapter(appInfos!!)
            showDataView()
            V5TraceEx.contentShowEvent(pageNameReport(), "Num", "needinstall", appInfos!!.size.toString())
        } else {
            showEmptyView()
        }
    }

    private fun setDataToAdapter(infos: List<AppInfo>) {
        // On restore, the data is updated and the saved adapter state is applied once. Otherwise
        // the list is replaced, operating status is cleared, and selection follows
        // `selectAllCache`.
        if (mRestoredFromBundle) {
            listAdapter!!.updateData(infos)
            listAdapter!!.onRestoreSavedState(this.savedInstanceState)
            this.savedInstanceState = null
        } else {
            listAdapter!!.setApps(infos)
            listAdapter!!.clearOperatingStatus()
            listAdapter!!.selectAll(initRightChecked())
        }
    }

    override fun initRightChecked():Boolean{
        return selectAllCache
    }
    //===========删除相关操作

    private fun deleteApp(info: LocalAppInfo) {
        // Launched in `lifecycleScope` once the activity is at least created; a loading dialog is
        // shown before the file is deleted and the outcome is toasted.
        lifecycleScope.launchWhenCreated {
            showLoadingDialog(getString(R.string.app_install_deleting))
            val deleteStatus = deleteAppFile(info)
            if (deleteStatus){
                ToastUtil.showMessage(this@AppInstallActivityV56, R.string.batch_deleted_success)
            }else
                ToastUtil.showMessage(this@AppInstallActivityV56, R.string.batch_deleted_fail)
        }
    }

    private fun hideLoadingDialogOnUiThread() {
    }

    /**
     * Deletes on `Dispatchers.Default`, off the main thread, and returns `FileUtil`'s success
     * flag.
     */
    private suspend fun deleteAppFile(info: LocalAppInfo): Boolean = withContext(Dispatchers.Default) {
            FileUtil.deleteFile(info.asFile())
    }

    override fun getBottomBtnTextRes(): Int {
        return R.string.onekey_app_install_btn
    }

    override fun isAppData(): Boolean {
        return false
    }

    override fun getTitleRes(): Int {
        return R.string.app_install_title
    }

    override fun pageNameReport(): String {
        return "AppList"
    }


    /**
     * The same id is marked dirty in `onBlankBtnClick`.
     */
    override fun getPreloadTaskId():String {
        return "PRELOAD_TYPE_APP_INSTALL"
    }

    private fun onClearCachedData() {
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_APP")
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_APP")
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_APP_INSTALL")
    }

    companion object {
        private const val TAG = "AppInstallActivityV56"
    }

}
