/*
 * Shows the apps backed up to the cloud as an expandable grouped list and drives the restore of
 * one app through a chain of checks and dialogs. Tapping an item installs a locally kept package,
 * resumes a paused restore, or starts a restore. A restore goes through the running-task check,
 * the storage permission, the network type, an optional mobile-data dialog, an optional version
 * dialog and a cloud-space check in the view model before the sync task starts. Dialog answers
 * come back through the DialogEvent methods, which read the AppInfo from the dialog arguments.
 * Packages waiting on a space check are kept in runningPackage and saved with the instance state,
 * so their observers are attached again after the activity is recreated.
 */
package com.lenovo.leos.cloud.sync.appv2.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.os.Parcel
import android.os.Parcelable
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.TextUtils
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.View
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import com.lenovo.base.lib.permission.PermissionMRequestActivity
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.Permissions
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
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
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.AuthDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.TipDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.view.ScrollView
import com.lenovo.leos.cloud.sync.UIv5.view.ScrollViewApp
import com.lenovo.leos.cloud.sync.UIv5.view.ScrollbarIndicator
import com.lenovo.leos.cloud.sync.appv2.adapter.AppBaseGroupAdapter
import com.lenovo.leos.cloud.sync.appv2.adapter.AppMainGroupAdapter
import com.lenovo.leos.cloud.sync.appv2.model.AppViewModel
import com.lenovo.leos.cloud.sync.appv2.view.AppMainComponent
import com.lenovo.leos.cloud.sync.appv2.view.NotifyHeaderView
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment
import com.lenovo.leos.cloud.sync.photo.view.CommonContainerView
import com.lenovo.leos.cloud.v5track.V5TraceEx
import org.koin.androidx.viewmodel.ext.android.getViewModel
import kotlin.math.ceil

/**
 * Besides the list screen, the class acts as the scroll listener that hides the backup button, the
 * payment callback that resumes a restore after buying space, and the receiver of storage
 * permission results.
 */
class AppMainActivityV56 : AppBaseActivityV56(), ScrollView.ListScrollListener, PayFinishCallBack,
    Permissions.PermissionCallbacks {
    /**
     * Floating backup button. It is shown only while the list is idle and is also the view the
     * first-run guide overlay is laid over.
     */
    private var backupView: ImageView? = null
    /**
     * Package names whose space-check action was started by refreshCloudSpace and not yet handled
     * by onActionResult. It is a set, so starting the same package twice keeps one entry.
     */
    private val runningPackage: MutableSet<String> = HashSet()
    private var notifyView: NotifyHeaderView? = null
    private var scrollView: ScrollViewApp? = null
    private lateinit var viewModel: AppViewModel
    override fun onCreateBody(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_app_main_v56)
        // The saved set must be filled before the observer loop further down, or pending actions
        // from before recreation would never reach onActionResult.
        savedInstanceState?.getStringArrayList(RUNNING_PACKAGE)?.forEach {
            runningPackage.add(it)
        }
        window.setBackgroundDrawable(null)
        super.onCreateBody(savedInstanceState)
        viewModel = getViewModel()
        // Each permission check result goes to onPermissionResult, which re-registers this same
        // observer itself.
        viewModel.permission.observe(this, { result ->
            onPermissionResult(result)
        })
        viewModel.cloudAppGroup.observe(this, { result ->
            onQueryAppGroupResult(result)
        })
        // Restore task updates from the view model drive the progress and finish handling in
        // onNotifyEvent.
        val taskStatusLiveData = viewModel.restoreLiveData
        taskStatusLiveData.observe(this, { result ->
            onNotifyEvent(result)
        })
        // Re-attaches an observer for every package whose restore action was still pending when
        // the state was saved.
        for (s in runningPackage) {
            viewModel.getAction(s).observe(this, { result ->
                onActionResult(result)
            })
        }
        initTopBar()
        initView()
        // Runs after initView, so backupView is already found when the overlay is laid over it.
        tryPermission()
        addOverlayView(backupView)
    }

    /**
     * Only Progress and Success are handled. Any other Result kind is ignored here.
     */
    private fun onNotifyEvent(result: Result<TaskInfo>) {
        if (result is Result.Progress) {
            onProgress(result)
        } else if (result is Result.Success) {
            onFinish()
        }
    }

    private fun addOverlayView(coveredView: View?) {
        // The guide overlay appears once: the stored flag must still be true, a user must be
        // logged in, and the activity must not be restored from a bundle. The flag is then saved
        // as false, so it never shows again.
        if (SettingTools.readBoolean("FIRST_IN_APP", true) && LsfWrapper.isUserLogin() && !mRestoredFromBundle) {
            addOver(coveredView)
            SettingTools.saveBoolean(
                "FIRST_IN_APP",
                false
            )
        }
    }

    /**
     * Reuses the photo guide cover layout and swaps in the app-specific picture.
     */
    override fun createOverlayView(): View {
        val overlayView = layoutInflater.inflate(
            R.layout.photo_guide_cover,
            null
        )
        val desc = overlayView.findViewById<ImageView>(R.id.desc)
        desc.setImageResource(R.drawable.app_overlay)
        return overlayView
    }

    override fun getTopOffset(): Int {
        return dpTodx(17)
    }

    override fun getLeftOffset(): Int {
        return dpTodx(46)
    }

    private fun initTopBar() {
        initZuiStyle()
        showV52RightBtn(true)
        this.title = getString(R.string.app_manage_title)
    }

    /**
     * The right top-bar button always opens the backup management screen and returns false
     * whatever isChecked is.
     */
    override fun onV52RightCheckChange(isChecked: Boolean): Boolean {
        goBackupManage()
        return false
    }

    /**
     * The label is the same string for both checked states.
     */
    override fun getV52RightText(isChecked: Boolean): String {
        val resources = this.resources
        return resources.getString(R.string.v56_app_main_manager)
    }

    private fun initView() {
        appComponent = findViewById(R.id.app_component)
        appComponent?.disableListExpandable()
        // Two actions for the error view: open the system network settings, or retry loading.
        appComponent?.setOnNetErrorBtnClickListener(object :
            CommonContainerView.OnNetErrorClickListener {
            override fun onNetSet() {
                NetworksUtil.opentNetworkSettingActivity(this@AppMainActivityV56)
            }

            override fun onNetRefresh() {
                // Retry works only when BackgroundDataTools.isNeedConfirm() is false. Otherwise
                // the tap does nothing.
                if (!BackgroundDataTools.isNeedConfirm()) {
                    notifyView?.show()
                    display()
                }
            }
        })
        backupView = findViewById(R.id.app_backup_button)
        backupView!!.setOnClickListener { doBackup(true) }

        // Needs appComponent, which was looked up above, since setupListView uses it with a
        // non-null assertion.
        setupListView()
        scrollView = findViewById(R.id.photo_scroll_view)
        scrollView!!.setListener(this)
    }

    /**
     * Builds the notify header and the grid adapter. The adapter's item button picks one of three
     * actions by the app's status.
     */
    private fun setupListView() {
        initNotifyView(appComponent!!)
        listAdapter = AppMainGroupAdapter(this).apply {
            setOnItemBtnClickListener(object : AppBaseGroupAdapter.OnItemBtnClickListener {
                override fun onClick(appInfo: CloudAppInfo) {
                    val appStatus = appInfo.appStatus
                    // Not installed: the package is installed from the locally stored file through
                    // an AUTO task rather than restored from the cloud.
                    if (appStatus == AppStatus.NOT_INSTALL || appStatus == AppStatus.LOCAL_NOT_INSTALL) {
                        V5TraceEx.clickEvent(
                            "__Page__",
                            pageNameReport(),
                            "Install",
                            null,
                            appInfo.packageName,
                            "2"
                        )
                        // With no local package info there is nothing to install. The user is told
                        // the file was deleted, the item's status is cleared and the list is
                        // redrawn.
                        if (appInfo.appInfo == null) {
                            LogUtil.e(
                                TAG, "install " + appInfo.packageName + " path is null."
                            )
                            ToastUtil.showMessage(
                                this@AppMainActivityV56,
                                R.string.apk_zip_deleted
                            )
                            appInfo.setAppStatus(null)
                            listAdapter?.notifyDataSetChanged()
                            return
                        }
                        val param = TaskParams.App(
                            this@AppMainActivityV56,
                            TrackEvent().setParamSourcePN(pageNameReport())
                                .setParamForm(if (appInfo.isStoreapp) "1" else "2")
                        )
                        param.setTaskType(TaskHolder.TaskType.AUTO)
                        TaskCenterManager.startSync(
                            param, AppTaskUtils.serializeInstallInfo(
                                appInfo.appInfo.publicSourceDir, appInfo.appInfo.packageName
                            )
                        )
                    } else if (appStatus == AppStatus.PAUSING) {
                        // A paused restore resumes directly only on Wi-Fi. Otherwise the
                        // DataTrafficResume dialog asks first, and onDataTrafficDialogClick2
                        // handles the answer.
                        if (Networks.isWIFI(this@AppMainActivityV56)) {
                            val param = TaskParams.App(this@AppMainActivityV56)
                            param.setTaskType(TaskHolder.TaskType.RESTORE)
                            TaskCenterManager.resume(param)
                        } else {
                            this@AppMainActivityV56.showDialog(
                                TipDialogFragment(),
                                DialogHelper.ArgsBuilder()
                                    .title(this@AppMainActivityV56.getString(R.string.dialog_reminder))
                                    .message(this@AppMainActivityV56.getString(R.string.app_restore_dialog_wifi_model))
                                    .positiveBtn(this@AppMainActivityV56.getString(R.string.app_restore_dialog_wifi_model_continue))
                                    .negativeBtn(this@AppMainActivityV56.getString(R.string.app_restore_dialog_wifi_model_cancel))
                                    .gravity(Gravity.BOTTOM)
                                    .anchor("DataTrafficResume").build()
                            )
                        }
                    } else {
                        V5TraceEx.clickEvent(
                            "__Page__",
                            pageNameReport(),
                            "Recover",
                            null,
                            appInfo.packageName,
                            "2"
                        )
                        // Every other status, including already installed apps, goes through the
                        // restore chain starting at tryRestore.
                        tryRestore(appInfo)
                    }
                }
            })
        }
        appComponent?.setListAdapter(listAdapter!!)
    }

    /**
     * The header is added as a lifecycle observer, so it follows the activity's lifecycle once
     * attached to the container.
     */
    private fun initNotifyView(appContainerView: AppMainComponent) {
        notifyView = NotifyHeaderView.generateView(this)
        notifyView?.assignParent(appContainerView, this, this)
        lifecycle.addObserver(notifyView!!)
        notifyView?.show()
    }

    override fun pageNameReport(): String {
        return "App"
    }

    /**
     * Called from onResume and from the retry button. A restored activity keeps its current
     * content instead of flashing the loading view. The answer arrives through the cloudAppGroup
     * observer in onQueryAppGroupResult.
     */
    private fun display() {
        if (!mRestoredFromBundle) {
            appComponent?.displayLoadingView()
        }
        viewModel.queryCloudAppGroup()
    }

    private fun onQueryAppGroupResult(result: Result<List<CloudAppGroupInfo>>) {
        if (result is Result.Success) {
            onLoadSuccess(result.data)
        } else {
            // Any result that is not Success is treated as Result.Error and its resultCode picks
            // the failure text.
            showErrorView((result as Result.Error).resultCode)
        }
    }

    private fun onLoadSuccess(result: List<CloudAppGroupInfo>?) {
        // The online count is reported before the empty check. A null list reports 0.
        V5TraceEx.contentShowEvent("App", "Num", "App_online", countApps(result).toString())
        if (result.isNullOrEmpty()) {
            showEmptyView()
        } else {
            showAppsView(result)
        }
    }

    /**
     * Adds each group's num field rather than the size of its appList. Null input gives 0.
     */
    private fun countApps(result: List<CloudAppGroupInfo>?): Int {
        var count = 0
        if (result != null) {
            for (appInfos in result) {
                count += appInfos.num
            }
        }
        return count
    }

    private fun showEmptyView() {
        V5TraceEx.contentShowEventApp(
            "__CONTENT_APP6.5__", "App", "App",
            "App_online", "null"
        )
        // Clearing the adapter data keeps old items from showing behind the empty view.
        listAdapter?.setData(null)
        appComponent?.displayEmptyView(true)
    }

    private fun showErrorView(errorCode: Int) {
        // 7: local disk full, 4: authorization failure
        val content: String = when (errorCode) {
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
        // The refresh flag is false only for codes 7 and 4. For example, code 4 shows
        // authorization_failure with the flag false, while code 5 shows the network error text
        // with the flag true.
        val isNoClickRefresh = !(errorCode == 7 || errorCode == 4)
        appComponent?.displayForFailureView(isNoClickRefresh, content)
    }

    /**
     * Shows the content, fills the adapter, expands every group and decides whether the list needs
     * the custom scroll indicator.
     */
    private fun showAppsView(cloudAppGroupInfoList: List<CloudAppGroupInfo>) {
        appComponent?.displayContentView()
        // After recreation the adapter takes the new data and then its saved state.
        // savedInstanceState is cleared right after, so later reloads from onResume use setData
        // and do not apply the old state again.
        if (mRestoredFromBundle) {
            listAdapter?.updateData(cloudAppGroupInfoList)
            listAdapter?.onRestoreSavedState(savedInstanceState)
            savedInstanceState = null
        } else {
            listAdapter?.setData(cloudAppGroupInfoList)
        }
        var sum = 0
        for (i in cloudAppGroupInfoList.indices) {
            appComponent?.expandGroup(i)
            // Counts grid rows: each group needs ceil(apps / columns) rows. With 4 columns, groups
            // of 5 and 2 apps give 2 + 1 = 3 rows and no indicator. Groups of 9 and 2 give 3 + 1 =
            // 4 rows, so the scroll view is attached.
            sum += ceil(cloudAppGroupInfoList[i].appList.size / listAdapter!!.getColumnNum().toDouble()).toInt()
        }
        if (sum >= 4) {
            scrollView?.setListView(appComponent?.mListView, listAdapter, 3)
            scrollView?.setIndicator(ScrollbarIndicator(this))
        }
        listAdapter?.notifyDataSetChanged()
        // Runs after the data is set, so status checks see the new items.
        checkAppStatus()
    }

    private fun goBackupManage() {
        V5TraceEx.clickEvent(
            "__Page__", "App",
            "SeeOnline", null, null, null
        )
        startActivity(Intent(this, AppManageActivityV52::class.java))
    }

    /**
     * The clickBackup argument does not change what happens. The button always opens the backup
     * screen.
     */
    private fun doBackup(clickBackup: Boolean) {
        V5TraceEx.clickEvent(
            "__Page__",
            "App",
            "up_icon",
            null,
            null,
            null
        )
        startActivity(Intent(this, AppBackupActivityV52::class.java))
    }

    override fun onScroll(
        view: AbsListView,
        firstVisibleItem: Int,
        visibleItemCount: Int,
        totalItemCount: Int
    ) {
    }

    /**
     * The backup button shows only when scrolling stops, so it does not cover items during a
     * scroll.
     */
    override fun scrollStateChange(view: AbsListView, scrollState: Int) {
        if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
            this.backupView!!.visibility = View.VISIBLE
        } else {
            this.backupView!!.visibility = View.GONE
        }
    }

    /**
     * Reloads the cloud list every time the activity comes to the foreground, so backups or
     * installs done on other screens show up.
     */
    override fun onResume() {
        super.onResume()
        display()
    }

    override fun onStop() {
        super.onStop()
        listAdapter?.clearReportCache()
    }

    /**
     * Handles the storage permission dialog. The AppInfo comes from the dialog arguments set in
     * showStoragePermissionDialog. The dialog is dismissed for every button.
     */
    @DialogEvent(anchor = "StoragePermissionDialog")
    fun onStoragePermissionDialogClick(dialogFragment: DialogFragment, which: Int) {
        val args = dialogFragment.arguments
        val appInfo = args?.getParcelable<AppInfo>(EXTRA)
        LogUtil.d(TAG, "onStoragePermissionDialogClick $appInfo ")
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                V5TraceEx.clickEventWindow(
                    pageNameReport(), "To_Authorize", "storage",
                    "NO_Authority"
                )
                // The system permission request cannot carry the app, so it is parked in the view
                // model. onPermissionsGranted reads it back to continue the restore.
                viewModel.extra = appInfo
                ExternalStorageHelper.requestStoragePermissionsIfNeed(this)
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                V5TraceEx.clickEventWindow(
                    pageNameReport(), "Give_Up",
                    "storage", "NO_Authority"
                )
            }
        }
        dialogFragment.dismiss()
    }

    /**
     * First step of a restore, in this order: a null app does nothing; another running task of
     * taskMode shows a toast and stops; missing storage permission shows the permission dialog;
     * otherwise the network check follows.
     */
    fun tryRestore(appInfo: AppInfo?) {
        if (appInfo == null) {
            return
        }
        if (TaskStatusManager.getTaskStatus(taskMode)) {
            ToastUtil.showMessage(
                this,
                R.string.v54_task_is_running__by_others_tips,
                Toast.LENGTH_LONG
            )
            return
        }
        if (!ExternalStorageHelper.hasStoragePermissions(this)) {
            showStoragePermissionDialog(appInfo)
        } else {
            doRestore(appInfo)
        }
    }

    /**
     * The app is stored under EXTRA in the dialog arguments so the StoragePermissionDialog handler
     * can resume with it.
     */
    private fun showStoragePermissionDialog(appInfo: AppInfo) {
        val title = resources.getString(R.string.v55_read_storage_permission_title)
        val message = resources.getString(R.string.v56_app_permission_storage_content)
        val fragment = AuthDialogFragment()
        val builder = DialogHelper.ArgsBuilder()
            .title(title).message(message).anchor("StoragePermissionDialog").build()
        builder.putParcelable(EXTRA, appInfo)
        showDialog(fragment, builder)
        V5TraceEx.contentShowEvent(
            "__WINDOW__", pageNameReport(),
            "NO_Authority", "storage", null
        )
    }

    /**
     * Only turns network availability into the flag for checkNetworkResult, which does the rest.
     */
    private fun doRestore(appInfo: AppInfo) {
        if (NetworksUtil.isNetworkAvailable(this)) {
            checkNetworkResult(appInfo, true)
        } else {
            checkNetworkResult(appInfo, false)
        }
    }

    /**
     * Answer to the app-list permission dialog shown by onPermissionResult. The positive button
     * opens this package's page in the system app settings.
     */
    @DialogEvent(anchor = "PermissionDialog")
    fun onPermissionDialogClick(dialogFragment: DialogFragment, which: Int) {
        LogUtil.d(TAG, "onPermissionDialogClick")
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                V5TraceEx.clickEventWindow(
                    pageNameReport(), "To_Authorize", "applist",
                    "NO_Authority"
                )
                PermissionMRequestActivity.openSystemAppManage(this, packageName)
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                V5TraceEx.clickEventWindow(
                    pageNameReport(), "Give_Up", "applist",
                    "NO_Authority"
                )
            }
        }
        dialogFragment.dismiss()
    }

    /**
     * Last step of the restore chain, reached from onActionResult after the space check. Only a
     * CloudAppInfo can start a task; anything else returns silently.
     */
    private fun startTask(appInfo: AppInfo?, networkEnv: Int, newVersion: Boolean) {
        if (appInfo == null || appInfo !is CloudAppInfo) return
        if (newVersion) {
            val urlUp = appInfo.version.urlUp
            val vcUp = appInfo.version.versionCodeUp
            val sizeUp = appInfo.version.sizeUp
            LogUtil.i(TAG, "doStartTask-urlUp=$urlUp,vcUp=$vcUp,sizeUp=$sizeUp")
            // The newer store version replaces the stored one only if all three upgrade fields are
            // usable. For example, newVersion true with versionCodeUp 0 keeps the old version and
            // does not mark the app as a store app. This changes the AppInfo object itself.
            if (!TextUtils.isEmpty(urlUp) && vcUp > 0 && sizeUp > 0) {
                appInfo.version.url = urlUp
                appInfo.version.versionCode = vcUp
                appInfo.version.size = sizeUp
                appInfo.setIsstoreapp(true)
            }
        }
        val param = TaskParams.App(this, TrackEvent().setParamSourcePN(pageNameReport()))
        param.setTaskType(TaskHolder.TaskType.RESTORE)
        param.setNetworkEnv(networkEnv)
        TaskCenterManagerDecorator.startSync(param, appInfo)
    }

    /**
     * Mobile-data warning before a new restore. Continue goes on to the version step with
     * networkEnv 0. Cancel only records the event.
     */
    @DialogEvent(anchor = "DataTraffic")
    fun onDataTrafficDialogClick(dialogFragment: DialogFragment, which: Int) {
        val args = dialogFragment.arguments
        val appInfo = args?.getParcelable<AppInfo>(EXTRA)
        LogUtil.d(TAG, "onDataTrafficDialogClick $appInfo ")
        if (DialogInterface.BUTTON_POSITIVE == which) {
            V5TraceEx.clickEvent(
                "__WINDOW__", "App",
                "Continue", "Recover",
                "Remind_flow", null
            )
            // 0: mobile network
            showRestoreVersionTips(appInfo, 0)
        } else if (DialogInterface.BUTTON_NEGATIVE == which) {
            V5TraceEx.clickEvent(
                "__WINDOW__", "App",
                "Cancel", "Recover",
                "Remind_flow", null
            )
        }
        dialogFragment.dismiss()
    }

    /**
     * The network type travels in the dialog arguments and defaults to 1 (Wi-Fi) if missing. The
     * positive button restores the newer version and the negative one restores the backed-up
     * version.
     */
    @DialogEvent(anchor = "VersionTips")
    fun onVersionTipsDialogClick(dialogFragment: DialogFragment, which: Int) {
        val args = dialogFragment.arguments
        val appInfo = args?.getParcelable<AppInfo>(EXTRA)
        val network = args?.getInt(NETWORK, 1) ?: 1
        LogUtil.d(TAG, "onVersionTipsDialogClick $appInfo $network")
        if (DialogInterface.BUTTON_POSITIVE == which) {
            V5TraceEx.clickEventWindow(
                "AppRecovery", "Go_New", null,
                "Remind_Oldversion"
            )
            refreshCloudSpace(appInfo, network, true)
        } else if (DialogInterface.BUTTON_NEGATIVE == which) {
            V5TraceEx.clickEventWindow(
                "AppRecovery", "Go_Old", null,
                "Remind_Oldversion"
            )
            refreshCloudSpace(appInfo, network, false)
        }
        dialogFragment.dismiss()
    }

    /**
     * Asks whether to restore the newest version or the backed-up one, or skips the question and
     * continues with the old version.
     */
    private fun showRestoreVersionTips(appInfo: AppInfo?, networkEnv: Int) {
        val cloudAppInfo = appInfo as? CloudAppInfo
        // Each check passes when the value is true or null, so the dialog shows unless isStoreapp
        // or isNeedNewVersion is explicitly false. For example, a plain AppInfo that is not a
        // CloudAppInfo makes the first check null and passes it.
        if (cloudAppInfo?.isStoreapp != false && appInfo?.isNeedNewVersion != false) {
            val content =
                resources.getString(R.string.app_restore_dialog_version_new)
            val msg = SpannableStringBuilder(content)
            // The whole positive button text is colored with the app's button color.
            msg.setSpan(
                ForegroundColorSpan(
                    resources
                        .getColor(R.color.v5_btn_color)
                ), 0, content.length,
                Spanned.SPAN_EXCLUSIVE_INCLUSIVE
            )
            val builder = DialogHelper.ArgsBuilder()
                .title(getString(R.string.dialog_version_reminder))
                .message(getString(R.string.app_restore_dialog_version_model))
                .negativeBtn(getString(R.string.app_restore_dialog_version_old))
                .positiveBtn(msg)
                .anchor("VersionTips").build()
            builder.putInt(NETWORK, networkEnv)
            builder.putParcelable(EXTRA, appInfo)
            showDialog(TipDialogFragment(), builder)
            V5TraceEx.contentShowEvent(
                "__WINDOW__", "AppRecovery",
                "Remind_Oldversion", null, null
            )
            return
        }
        LogUtil.d(TAG, "showRestoreVersionTips isStoreapp is false")
        // No dialog is needed here, so the space check starts right away with newVersion false.
        refreshCloudSpace(appInfo, networkEnv, false)
    }

    /**
     * With no network only a toast appears. On Wi-Fi the version step follows with networkEnv 1.
     * On any other connection the DataTraffic dialog asks first, carrying the app in its
     * arguments.
     */
    private fun checkNetworkResult(appInfo: AppInfo?, result: Boolean) {
        if (result) {
            if (Networks.isWIFI(this)) {
                // 1: wifi network
                showRestoreVersionTips(appInfo, 1)
            } else {
                val fragment = TipDialogFragment()
                val builder = DialogHelper.ArgsBuilder()
                    .title(
                        getString(R.string.dialog_reminder)
                    )
                    .message(
                        getString(R.string.app_restore_dialog_wifi_model)
                    )
                    .negativeBtn(
                        getString(
                            R.string.app_restore_dialog_wifi_model_cancel
                        )
                    )
                    .positiveBtn(
                        getString(
                            R.string.app_restore_dialog_wifi_model_continue
                        )
                    )
                    .gravity(Gravity.BOTTOM)
                    .anchor("DataTraffic").build()
                builder.putParcelable(EXTRA, appInfo)
                showDialog(fragment, builder)
                V5TraceEx.contentShowEvent(
                    "__WINDOW__", "AppRecovery",
                    "Remind_flow", "Recover", null
                )
            }
        } else {
            ToastUtil.showMessage(this, R.string.net_work_unconnected)
        }
    }

    /**
     * Answer to the resume-on-mobile-data dialog from the PAUSING branch. Only the positive button
     * forces the paused restore task to continue.
     */
    @DialogEvent(anchor = "DataTrafficResume")
    fun onDataTrafficDialogClick2(dialogFragment: DialogFragment, which: Int) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            TaskCenterManager.forceContinue(
                TaskParams.App(this).apply {
                    setTaskType(TaskHolder.TaskType.RESTORE)
                }
            )
        }
        dialogFragment.dismiss()
    }

    /**
     * Continues the restore parked in viewModel.extra by onStoragePermissionDialogClick. Other
     * request codes are ignored.
     */
    override fun onPermissionsGranted(requestCode: Int, perms: List<String>) {
        // 273: external storage permission request
        if (requestCode == 273) {
            val appInfo = viewModel.extra
            // The extra is type-checked because the view model field is not limited to AppInfo. A
            // missing value is only logged.
            if (appInfo != null && appInfo is AppInfo) {
                doRestore(appInfo)
            } else {
                LogUtil.w(
                    TAG, "onPermissionsGranted external storage permission granted with $appInfo"
                )
            }
        }
    }

    override fun onPermissionsDenied(requestCode: Int, perms: List<String>) {
        if (requestCode == 273) {
            LogUtil.w(TAG, "onPermissionsDenied external storage permission denied")
        }
    }

    /**
     * Shown when the permission check fails. Its answer goes to onPermissionDialogClick through
     * the PermissionDialog anchor.
     */
    private fun showPermissionDialog() {
        val title = resources.getString(R.string.v55_read_storage_permission_title)
        val message = resources.getString(R.string.v56_app_permission_content)
        showDialog(
            AuthDialogFragment(),
            DialogHelper.ArgsBuilder().title(title).message(message).anchor("PermissionDialog").build()
        )
        V5TraceEx.contentShowEvent(
            "__WINDOW__", pageNameReport(),
            "NO_Authority", "applist", null
        )
    }

    private fun tryPermission() {
        viewModel.checkPermission()
    }

    /**
     * The dialog shows only for a false result. The observer is then removed, resetVersion is
     * applied to the permission LiveData, and the observer is attached again.
     */
    private fun onPermissionResult(result: Boolean) {
        if (!result) {
            showPermissionDialog()
        }
        viewModel.permission.removeObservers(this)
        viewModel.resetVersion(viewModel.permission)
        viewModel.permission.observe(this, { result ->
            onPermissionResult(result)
        })
    }

    // 3: app restore task
    private val taskMode: Int
        get() = 3

    /**
     * Saves the pending packages for onCreateBody and the adapter state, which showAppsView
     * applies once after recreation.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putStringArrayList(RUNNING_PACKAGE, ArrayList(runningPackage))
        listAdapter?.onSaveState(outState)
    }

    /**
     * Carries one restore choice (app, network type, new or old version) through the view model
     * action and the space dialog. The parcel constructor must read the fields in the same order
     * writeToParcel writes them.
     */
    class RestoreParams(val appInfo: AppInfo?, val networkEnv: Int, val newVersion: Boolean) : Parcelable {
        constructor(parcel: Parcel) : this(
            parcel.readParcelable(AppInfo::class.java.classLoader),
            parcel.readInt(),
            parcel.readByte() != 0.toByte()
        )

        override fun writeToParcel(dest: Parcel, flags: Int) {
            dest.writeParcelable(appInfo, flags)
            dest.writeInt(networkEnv)
            // The boolean is stored as a byte, 1 or 0, and read back as true for any nonzero byte.
            dest.writeByte(if(newVersion) 1 else 0)
        }

        override fun describeContents(): Int {
                return 0
            }

        /**
         * The companion is named CREATOR so Android finds the static CREATOR field it needs to
         * rebuild the object from a parcel.
         */
        companion object CREATOR : Parcelable.Creator<RestoreParams> {
            override fun createFromParcel(parcel: Parcel): RestoreParams {
                return RestoreParams(parcel)
            }

            override fun newArray(size: Int): Array<RestoreParams?> {
                return arrayOfNulls(size)
            }
        }
    }

    /**
     * Handles the result of the space check started in refreshCloudSpace. Results without
     * RestoreParams or without an app are dropped.
     */
    private fun onActionResult(result: BaseEntryViewModel.ActionResult) {
        val params = result.extra as? RestoreParams ?: return
        if (params.appInfo == null) {
            LogUtil.e(TAG, "onActionResult appinfo null")
            return
        }
        when (result.action) {
            // Not enough cloud space: the item's status is cleared and the space dialog is shown
            // with type 3, carrying the params so the restore can continue after payment.
            BaseEntryViewModel.Action.USERSPACE -> {
                listAdapter?.updateState(params.appInfo, null)
                showSpaceFullTipDialog(
                    result.possibleSize, result.availableCloudSpace, pageNameReport(),
                    3, params
                )
            }
            BaseEntryViewModel.Action.NETWORK -> {
                // This screen only starts USERSPACE actions, so a NETWORK result throws before the
                // cleanup below runs.
                throw IllegalArgumentException("App main action start with USERSPACE")
            }
            else -> {
                startTask(
                    params.appInfo, params.networkEnv, params.newVersion
                )
            }
        }
        // Clears the action's LiveData and forgets the package, so it is not observed again after
        // recreation.
        viewModel.getAction(params.appInfo.packageName).clear(this)
        runningPackage.remove(params.appInfo.packageName)
    }

    /**
     * After a payment with code 0, the restore is tried again once the activity is resumed, using
     * the saved RestoreParams. Any other outcome is only logged.
     */
    override fun onPayFinish(
        code: Int,
        info: String?,
        extra: Any?
    ) {
        LogUtil.d(TAG, "onPayFinish " + lifecycle.currentState)
        lifecycleScope.launchWhenResumed {
            if (code == 0 && extra is RestoreParams) {
                refreshCloudSpace(
                    extra.appInfo, extra.networkEnv, extra.newVersion
                )
            } else {
                LogUtil.w(TAG, "onPayFinish $code  $extra")
            }
        }
    }

    /**
     * Opens the space dialog with the needed and available sizes. The extra goes into its
     * arguments under the key "extra".
     */
    fun showSpaceFullTipDialog(
        possibleSize: Long,
        availableCloudSpace: Long,
        pageFrom: String,
        type: Int,
        extra: Parcelable?
    ) {
        val dialog = SpaceWebViewDialogFragment()
            .setSpaceInfo(possibleSize, availableCloudSpace).setEventType(type).setPageFrom(
                pageFrom
            )
        val extras = Bundle()
        extras.putParcelable("extra", extra)
        dialog.arguments = extras
        dialog.show(supportFragmentManager, SpaceWebViewDialogFragment::class.java.simpleName)
    }

    /**
     * Marks the item as waiting to download, records the package as pending, and asks the view
     * model for a USERSPACE check sized by appInfo.size. The result comes back through the
     * observer attached at the end, in onActionResult.
     */
    internal fun refreshCloudSpace(appInfo: AppInfo?, networkEnv: Int, newVersion: Boolean) {
        if (appInfo == null) {
            LogUtil.e(TAG, "refreshCloudSpace appinfo is Null")
            return
        }
        listAdapter?.updateState(appInfo, AppStatus.WAIT_DOWNLOAD)
        runningPackage.add(appInfo.packageName)
        viewModel.startAction(
            appInfo.size, BaseEntryViewModel.Action.USERSPACE, networkEnv, appInfo.packageName,
            RestoreParams(appInfo, networkEnv, newVersion)
        )
        viewModel.getAction(appInfo.packageName).observe(this, { result ->
            onActionResult(result)
        })
    }

    /**
     * Keys for dialog arguments and saved state. EXTRA and NETWORK must match the keys the
     * DialogEvent handlers read.
     */
    companion object {
        private const val EXTRA = "Extra"
        private const val NETWORK = "Network"
        const val TAG = "AppMainActivityV56"
        private const val RUNNING_PACKAGE = "RUNNING_PACKAGE"
    }
}
