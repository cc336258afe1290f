/*
 * Shows the user's recently used cloud apps in grouped, always-expanded lists, and lets each app
 * be installed from its local package, resumed when paused, or restored from the cloud.
 * onCreateBody gets the AppViewModel, starts the permission check and the group query, and
 * observes three LiveData streams that send results to onPermissionResult, onGetRecentGroupResult
 * and onNotifyEvent. Dialog clicks come back through @DialogEvent methods whose anchor matches the
 * string put in the dialog's arguments. A restore passes through tryRestore, doRestore,
 * checkNetworkResult and startTask, and may pause at a dialog that carries the AppInfo under
 * "Extra". hasLoadData is saved in the bundle so display() skips querying again.
 */
package com.lenovo.leos.cloud.sync.appv2.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppStatus
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppGroupInfo
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.CloudAppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager
import com.lenovo.leos.cloud.lcp.task.apptask.AppTaskUtils
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.AuthDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.TipDialogFragment
import com.lenovo.leos.cloud.sync.appv2.adapter.AppBaseGroupAdapter
import com.lenovo.leos.cloud.sync.appv2.adapter.AppRecentUseAdapter
import com.lenovo.leos.cloud.sync.appv2.model.AppViewModel
import com.lenovo.leos.cloud.sync.appv2.view.AppMainComponent
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter
import com.lenovo.leos.cloud.sync.photo.view.CommonContainerView
import com.lenovo.leos.cloud.v5track.V5TraceEx
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * 历史页面
 */
class AppRecentUseActivityV56 :AppBaseActivityV56(), ISupportPageReport {
    /**
     * Assigned in onCreateBody before initView and tryPermission run, because both use it at once
     * through display() and checkPermission().
     */
    private lateinit var appViewModel: AppViewModel
    /**
     * Becomes true only after a non-empty group list has been shown. It is restored from
     * "LOADED_DATA", and while it is true display() does not call queryRecentAppGroup.
     */
    private var hasLoadData = false

    /**
     * Set at the end of onCreateBody. onDestroy reports the time elapsed since then as the page
     * duration.
     */
    private var startT:Long = 0

    override fun pageNameReport(): String {
        return "App_add"
    }

    override fun onCreateBody(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_app_main_v56)
        // A fresh start or a bundle without the key gives false; a bundle saved after a successful
        // load gives true.
        hasLoadData = (savedInstanceState != null
                && savedInstanceState.getBoolean("LOADED_DATA"))
        window.setBackgroundDrawable(null)
        appViewModel = getViewModel()
        super.onCreateBody(savedInstanceState)
        initTopBar()
        initView()
        tryPermission()
        startT = System.currentTimeMillis()
        V5TraceEx.pageViewEvent("App_add", "2", null)
        // Each observer is registered after initView and tryPermission have already started their
        // requests. LiveData passes the latest value once the activity is active, so a result that
        // arrives earlier is still delivered.
        appViewModel.permission.observe(this, Observer { it -> onPermissionResult(it) })
        appViewModel.cloudRecentAppGroup.observe(this, { it -> onGetRecentGroupResult(it) })
        appViewModel.restoreLiveData.observe(this, { it -> onNotifyEvent(it) })
    }

    /**
     * A Progress result goes to onProgress, a Success to onFinish, and every other result is
     * ignored.
     */
    private fun onNotifyEvent(it: Result<TaskInfo>) {
        when (it) {
            is Result.Progress -> {
                onProgress(it)
            }
            is Result.Success -> {
                onFinish()
            }
            else -> {
                //do nothing
            }
        }
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("LOADED_DATA", hasLoadData)
        // Adapter state is saved next to the flag. showAppsView restores it through
        // onRestoreSavedState when the activity comes back from a bundle.
        listAdapter?.onSaveState(outState)
    }

    private fun initTopBar() {
        initZuiStyle()
        // The right button carries no text (getV52RightText returns ""), and tapping it opens the
        // app management page.
        showV52RightBtn(true)

        setTitle(getString(R.string.app_recently_use_title))
    }

    /**
     * Always opens the management page and returns false to the base class, whatever isChecked is.
     */
    override fun onV52RightCheckChange(isChecked: Boolean): Boolean {
        goBackupManage()
        return false
    }

    override fun getV52RightText(isChecked: Boolean): String {
        return ""
    }

    private fun initView() {
        appComponent = findViewById(R.id.app_component)
        // Groups cannot be collapsed, so the expandGroup calls in showAppsView keep every group
        // open.
        appComponent?.disableListExpandable()
        appComponent?.setOnNetErrorBtnClickListener(object : CommonContainerView.OnNetErrorClickListener{
            override fun onNetSet() {
                NetworksUtil.opentNetworkSettingActivity(this@AppRecentUseActivityV56)
            }

            override fun onNetRefresh() {
                // Refresh reloads only when BackgroundDataTools.isNeedConfirm() is false.
                // Otherwise the tap does nothing.
                if (!BackgroundDataTools.isNeedConfirm()) {
                    display()
                }
            }
        })
        val backup = findViewById<View>(R.id.app_backup_button)
        // This page has no backup entry, so the shared layout's backup button is hidden.
        backup.visibility = View.GONE

        setupListView()
        display()
    }

    private fun setupListView() {
        listAdapter = AppRecentUseAdapter(this)
        listAdapter?.setOnItemBtnClickListener(object : AppBaseGroupAdapter.OnItemBtnClickListener {
            override fun onClick(appInfo: CloudAppInfo) {
                // The action depends on status: either not-installed state installs from the local
                // package, PAUSING resumes the restore task, and any other status starts a cloud
                // restore.
                if (appInfo.getAppStatus() == AppStatus.NOT_INSTALL || appInfo.getAppStatus() == AppStatus.LOCAL_NOT_INSTALL) {
                    V5TraceEx.clickEvent("__Page__", pageNameReport(), "Install", null, appInfo.getPackageName(), null)
                    // Without local package info there is nothing to install. The status is
                    // cleared, the list is redrawn and a toast is shown.
                    if (appInfo.getAppInfo() == null) {
                        LogUtil.e(TAG, "install " + appInfo.getPackageName() + " path is null.")
                        ToastUtil.showMessage(this@AppRecentUseActivityV56, R.string.apk_zip_deleted)
                        appInfo.setAppStatus(null)
                        listAdapter?.notifyDataSetChanged()
                        return
                    }
                    // The tracking form parameter is "1" for a store app and "2" otherwise.
                    val app = TaskParams.App(
                        this@AppRecentUseActivityV56,
                        TrackEvent().setParamSourcePN(pageNameReport()).setParamForm(
                            if (appInfo.isStoreapp()) "1" else "2"
                        )
                    )
                    // The install runs as an AUTO task whose payload is the serialized source path
                    // and package name from the local package info.
                    app.setTaskType(TaskHolder.TaskType.AUTO)
                    TaskCenterManager.startSync(
                        app,
                        AppTaskUtils.serializeInstallInfo(
                            appInfo.getAppInfo().publicSourceDir,
                            appInfo.getAppInfo().packageName
                        )
                    )
                } else if (appInfo.getAppStatus() == AppStatus.PAUSING) {
                    // On WiFi the paused RESTORE task resumes right away. On other networks a
                    // bottom dialog anchored "DataTrafficResume" asks first, and
                    // onDataTrafficDialogClick2 handles the answer.
                    if (Networks.isWIFI(this@AppRecentUseActivityV56)) {
                        val app = TaskParams.App(this@AppRecentUseActivityV56)
                        app.setTaskType(TaskHolder.TaskType.RESTORE)
                        TaskCenterManager.resume(app)
                    } else {
                        showDialog(
                            TipDialogFragment(),
                            DialogHelper.ArgsBuilder()
                                .title(getString(R.string.dialog_reminder))
                                .message(getString(R.string.app_restore_dialog_wifi_model))
                                .positiveBtn(getString(R.string.app_restore_dialog_wifi_model_continue))
                                .negativeBtn(getString(R.string.app_restore_dialog_wifi_model_cancel))
                                .gravity(Gravity.BOTTOM)
                                .anchor("DataTrafficResume")
                                .build()
                        )
                    }

                } else {
                    V5TraceEx.clickEvent(
                        "__Page__",
                        pageNameReport(),
                        "Recover",
                        null,
                        appInfo.getPackageName(),
                        null
                    )
                    // Restore clicks report "Recover" and then go through tryRestore's checks.
                    tryRestore(appInfo as AppInfo)
                }
            }
        })
        // The click listener is attached before the adapter is handed to the component.
        appComponent?.setListAdapter(listAdapter!! as LenovoExpandableListAdapter)
    }

    /**
     * ATTENTION 流量重试.
     */
    @DialogEvent(
        anchor = "DataTrafficResume"
    )
    /**
     * Only the positive button force-continues the RESTORE task. Every button dismisses the
     * dialog.
     */
    fun onDataTrafficDialogClick2(dialogFragment: DialogFragment, which: Int) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            val app = TaskParams.App(this)
            app.setTaskType(TaskHolder.TaskType.RESTORE)
            TaskCenterManager.forceContinue(app)
        }
        dialogFragment.dismiss()
    }


    private fun display() {
        // mRestoredFromBundle comes from the base class. A restored activity skips the loading
        // view.
        if (!mRestoredFromBundle) {
            appComponent?.displayLoadingView()
        }
        // When data was already loaded, no query is made and the view is left as it is.
        if(!hasLoadData){
            appViewModel.queryRecentAppGroup()
        }
    }

    /**
     * Any result other than Success is handled as an Error, and its resultCode chooses the failure
     * text.
     */
    private fun onGetRecentGroupResult(result: Result<List<CloudAppGroupInfo>>){
        when (result) {
            is Result.Success<List<CloudAppGroupInfo>> -> {
                onLoadSuccess(result.data)
            }
            else -> {
                val resultCode = (result as Result.Error).resultCode
                showErrorView(resultCode)
            }
        }
    }

    private fun showPageApp(data:List<CloudAppGroupInfo>){
        var showAppNum = 0
        // Adds num over all groups. For example, groups with num 3 and 5 report "8". An empty list
        // skips the loop and reports "0".
        for (i in 0..(data.size-1)) {
            val cloudAppGroupInfo = data[i]
            showAppNum += cloudAppGroupInfo.num
        }
        V5TraceEx.contentShowEvent("App_add", "Num", "App_add", showAppNum.toString())
    }

    private fun onLoadSuccess(data: List<CloudAppGroupInfo>?){
        data?.let {
            showPageApp(it)
        }

        // An empty list reports "0" from showPageApp and then "null" from showEmptyView. A null
        // list reports only "null". hasLoadData stays false in both cases, so a later display()
        // queries again.
        if(data.isNullOrEmpty()){
            showEmptyView()
        }else{
            hasLoadData = true
            showAppsView(data)
        }
    }

    private fun showEmptyView(){
        V5TraceEx.contentShowEvent("App_add", "Num", "App_add", "null")
        appComponent?.displayEmptyView(true)
    }

    private fun showErrorView(result: Int){
        // Code 7 shows the no_sdcard text, code 4 shows authorization_failure, and every other
        // code shows the network error text.
        val listText = when (result) {
            7 -> {
                resources.getString(R.string.no_sdcard)
            }
            4 -> {
                resources.getString(R.string.authorization_failure)
            }
            else -> {
                resources.getString(R.string.recommend_network_error1)
            }
        }

        // The back flag stays true for every code except 7 and 4.
        var isNeedBack = true
        if(result == 7
            || result == 4){
            isNeedBack = false
        }

        appComponent?.displayForFailureView(isNeedBack, listText)
    }

    private fun showAppsView(cloudAppGroupInfoList: List<CloudAppGroupInfo>){
        appComponent?.displayContentView()
        // After restoring from a bundle, the adapter is given the data and then its saved state.
        // savedInstanceState is cleared so that later loads use the setData branch.
        if (mRestoredFromBundle) {
            listAdapter?.updateData(cloudAppGroupInfoList)
            listAdapter?.onRestoreSavedState(savedInstanceState)
            savedInstanceState = null
        } else {
            listAdapter?.setData(cloudAppGroupInfoList)
        }
        // Expands group indices 0 to size-1, one per group. An empty list would not reach here.
        for (i in 0..(cloudAppGroupInfoList.size-1)) {
            appComponent?.expandGroup(i)
        }
        listAdapter?.notifyDataSetChanged()
        // App status is checked again after new data is bound, as well as in onResume.
        checkAppStatus()
    }

    private fun goBackupManage(){
        V5TraceEx.clickEvent("__Page__", "App", "SeeOnline", null, null, null)
        startActivity(Intent(this, AppManageActivityV52::class.java))
    }

    private fun doBackup(clickBackup: Boolean){
        V5TraceEx.clickEvent("__Page__", "App", if(clickBackup) "Up" else "SeeLocal", null, null, null)
        startActivity(Intent(this, AppBackupActivityV52::class.java))
    }

    override fun onResume() {
        super.onResume()
        checkAppStatus()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Sends the page-exit event with the milliseconds since startT as a string.
        V5TraceEx.pageViewEvent("App_add", "3", (System.currentTimeMillis() - startT).toString())
    }

    private fun getTaskMode(): Int {
        // TaskStatusManager.getTaskStatus receives this task mode, and tryRestore stops with a
        // toast when it returns true.
        return 3
    }

    /**
     * The checks run in order: null app, a task of this mode already running, storage permission,
     * then network. The first check that fails ends the attempt.
     */
    private fun tryRestore(appInfo: AppInfo?) {
        if (appInfo == null) {
            return
        }
        if (TaskStatusManager.getTaskStatus(getTaskMode())) {
            ToastUtil.showMessage(this@AppRecentUseActivityV56, R.string.v54_task_is_running__by_others_tips, Toast.LENGTH_LONG)
            return
        }
        if (!ExternalStorageHelper.hasStoragePermissions(this)) {
            // The AppInfo travels in the dialog so it can be stored in appViewModel.extra if the
            // user agrees to authorize.
            showStoragePermissionDialog(appInfo)
        } else {
            doRestore(appInfo)
        }
    }

    private fun doRestore(appInfo: AppInfo) {
        // Passes whether any network is available. checkNetworkResult decides between WiFi, the
        // metered-network dialog and an offline toast.
        if (NetworksUtil.isNetworkAvailable(this)) {
            checkNetworkResult(appInfo, true)
        } else {
            checkNetworkResult(appInfo, false)
        }
    }

    private fun startTask(appInfo: AppInfo?, networkEnv: Int, newVersion: Boolean) {
        // Only a CloudAppInfo can start a task. Anything else returns without action.
        if (appInfo == null || (appInfo !is CloudAppInfo)) {
            return
        }
        if (newVersion) {
            val urlUp = appInfo.getVersion().getUrlUp()
            val versionCodeUp = appInfo.getVersion().getVersionCodeUp()
            val sizeUp = appInfo.getVersion().getSizeUp()
            LogUtil.i(TAG, "doStartTask-urlUp=$urlUp,vcUp=$versionCodeUp,sizeUp=$sizeUp")
            // The "up" version replaces url, versionCode and size only when all three are valid.
            // For example, urlUp set, versionCodeUp 12 and sizeUp 0 leaves the original version
            // untouched. When it is applied, the app is also marked as a store app.
            if (!TextUtils.isEmpty(urlUp) && versionCodeUp > 0 && sizeUp > 0L) {
                appInfo.getVersion().setUrl(urlUp)
                appInfo.getVersion().setVersionCode(versionCodeUp)
                appInfo.getVersion().setSize(sizeUp)
                appInfo.setIsstoreapp(true)
            }
        }
        val app = TaskParams.App(
                this@AppRecentUseActivityV56,
                TrackEvent().setParamSourcePN(pageNameReport())
        )
        app.setTaskType(TaskHolder.TaskType.RESTORE)
        // The WiFi path passes 1 here, and the confirmed dialog path passes 0.
        app.setNetworkEnv(networkEnv)
        TaskCenterManagerDecorator.startSync(app, appInfo)
    }

    private fun checkNetworkResult(appInfo: AppInfo?, result: Boolean) {
        if (result) {
            // On WiFi the restore starts at once. On any other connection the AppInfo is parcelled
            // into a bottom dialog, and the restore waits for the user to confirm.
            if (Networks.isWIFI(this)) {
                startTask(appInfo, 1, true)
            } else {
                val bundle = Bundle()
                // Puts "DataTraffic" under the DialogEvent key, which pairs this dialog with
                // onDataTrafficDialogClick.
                bundle.putString(DialogEvent::class.java.simpleName, "DataTraffic")
                bundle.putString("title", getString(R.string.dialog_reminder))
                bundle.putCharSequence("message", getString(R.string.app_restore_dialog_wifi_model))
                bundle.putString("negativeBtn", getString(R.string.app_restore_dialog_wifi_model_cancel))
                bundle.putString("positiveBtn", getString(R.string.app_restore_dialog_wifi_model_continue))
                bundle.putInt("gravity", Gravity.BOTTOM)
                bundle.putParcelable("Extra", appInfo)
                showDialog(
                    TipDialogFragment(), bundle
                )
                V5TraceEx.contentShowEvent("__WINDOW__", "AppRecovery", "Remind_flow", "Recover", null)
            }
        } else {
            // With no network the restore is dropped and only a toast is shown.
            ToastUtil.showMessage(this, R.string.net_work_unconnected)
        }
    }

    /**
     * 流量恢复确认
     */
    @DialogEvent(anchor = "DataTraffic")
    fun onDataTrafficDialogClick(dialogFragment: DialogFragment, which: Int) {
        // The AppInfo comes back from the dialog's arguments. If it is missing, startTask returns
        // without action.
        val arguments = dialogFragment.arguments
        val appInfo = arguments?.getParcelable<AppInfo?>("Extra")
        LogUtil.d("AppMainActivityV56", "onDataTrafficDialogClick $appInfo ")
        if (DialogInterface.BUTTON_POSITIVE == which) {
            V5TraceEx.clickEvent("__WINDOW__", "App", "Continue", "Recover", "Remind_flow", null)
            // A confirmed restore starts on the new-version path with network environment 0.
            startTask(appInfo, 0, true)
        } else if (DialogInterface.BUTTON_NEGATIVE == which) {
            V5TraceEx.clickEvent("__WINDOW__", "App", "Cancel", "Recover", "Remind_flow", null)
        }
        dialogFragment.dismiss()
    }

    /**
     * 存储权限弹窗
     */
    @DialogEvent(anchor = "StoragePermissionDialog")
    fun onStoragePermissionDialogClick(dialogFragment: DialogFragment, which: Int) {
        // Reads back the AppInfo that showStoragePermissionDialog put under "Extra".
        val arguments = dialogFragment.arguments
        val appInfo = arguments?.getParcelable<AppInfo?>("Extra")
        LogUtil.d("AppMainActivityV56", "onStoragePermissionDialogClick $appInfo ")
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                V5TraceEx.clickEventWindow(pageNameReport(), "Give_Up", "storage", "NO_Authority")
            }
            DialogInterface.BUTTON_POSITIVE -> {
                V5TraceEx.clickEventWindow(pageNameReport(), "To_Authorize", "storage", "NO_Authority")
                // The pending app is kept in the view model before the system permission request,
                // so it is still there when the request ends.
                appViewModel.extra = appInfo
                ExternalStorageHelper.requestStoragePermissionsIfNeed(this)
            }
        }
        dialogFragment.dismiss()
    }

    private fun showStoragePermissionDialog(appInfo: AppInfo?) {
        val title = resources.getString(R.string.v55_read_storage_permission_title)
        val message = resources.getString(R.string.v56_app_permission_storage_content)

        val dialog: DialogFragment = AuthDialogFragment()
        val bundle = Bundle()
        bundle.putString("title", title)
        bundle.putCharSequence("message", message)
        bundle.putParcelable("Extra", appInfo)
        bundle.putString(DialogEvent::class.java.simpleName, "StoragePermissionDialog")
        // Routed by the "StoragePermissionDialog" anchor to onStoragePermissionDialogClick.
        showDialog(dialog, bundle)

        V5TraceEx.contentShowEvent("__WINDOW__", pageNameReport(), "NO_Authority", "storage", null)
    }


    @DialogEvent(anchor = "PermissionDialog")
    fun onPermissionDialogClick(dialogFragment: DialogFragment, which: Int) {
        // Declining closes the whole page. Agreeing opens the network settings screen.
        LogUtil.d("AppMainActivityV56", "onPermissionDialogClick")
        when (which) {
            DialogInterface.BUTTON_NEGATIVE -> {
                V5TraceEx.clickEventWindow(pageNameReport(), "Give_Up", "applist", "NO_Authority")
                finish()
            }
            DialogInterface.BUTTON_POSITIVE -> {
                V5TraceEx.clickEventWindow(pageNameReport(), "To_Authorize", "applist", "NO_Authority")
                NetworksUtil.opentNetworkSettingActivity(this)
            }
        }
        dialogFragment.dismiss()
    }

    /**
     * Shown when the view model reports the permission check as false. It carries no AppInfo.
     */
    private fun showPermissionDialog() {
        val title = resources.getString(R.string.v55_read_storage_permission_title)
        val message = resources.getString(R.string.v56_app_permission_content)

        val dialog: DialogFragment = AuthDialogFragment()
        val bundle = Bundle()
        bundle.putString("title", title)
        bundle.putCharSequence("message", message)
        bundle.putString(DialogEvent::class.java.simpleName, "PermissionDialog")
        showDialog(dialog, bundle)

        V5TraceEx.contentShowEvent("__WINDOW__", pageNameReport(), "NO_Authority", "applist", null)
    }

    private fun tryPermission(){
        // The answer arrives asynchronously through appViewModel.permission and
        // onPermissionResult.
        appViewModel.checkPermission()
    }

    /**
     * After each result the observer is removed, appViewModel.resetVersion is called on the
     * permission LiveData, and the same handler is registered again. A false result first opens
     * the permission dialog.
     */
    private fun onPermissionResult(it : Boolean){
        if(!it){
            showPermissionDialog()
        }
        appViewModel.permission.removeObservers(this)
        appViewModel.resetVersion(appViewModel.permission)
        appViewModel.permission.observe(this, Observer { b -> this.onPermissionResult(b) })
    }

    companion object {
        /**
         * Log tag for the install and startTask log lines.
         */
        const val TAG = "AppRecentUseActivityV56"
    }
}
