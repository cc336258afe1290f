/*
 * Shows the user's cloud photos as a grouped, expandable list and handles selecting, sharing,
 * deleting and restoring them. Loading runs display() → PhotoViewModel.queryCloudMediaGroup() →
 * the mediaGroup LiveData → displayContent() → loadAdapter(), and the loading flag blocks
 * overlapping loads. Selection mode lives in selectionState and changes only through
 * updatePhotosStatus(), which keeps the adapter checkboxes, the bottom bar and the host's title
 * bar in step. Restore is a chain: restore() checks permissions, doRestore() hands the estimated
 * byte size to the view model, onActionResult() shows a network, traffic or space dialog or starts
 * a PhotoRestorePreTask, and onTaskEvent() tracks those tasks by uuid. Dialog buttons come back to
 * the @DialogEvent method whose anchor matches the one set on the dialog.
 */
package com.lenovo.leos.cloud.sync.photo.fragment

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lenovo.base.lib.LogHelper
import com.lenovo.leos.cloud.lcp.LcpConfigHub
import com.lenovo.leos.cloud.lcp.ResultCode
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.ProcessListener
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UserSpaceUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.PhotoListCacheHelper
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageGroup
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ShortImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoRestorePreTask
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.ItemProgressBarDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.view.ScrollView
import com.lenovo.leos.cloud.sync.UIv5.view.ScrollViewPhoto
import com.lenovo.leos.cloud.sync.UIv5.view.ScrollbarIndicator
import com.lenovo.leos.cloud.sync.common.DialogHelper.ArgsBuilder
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.activity.LoginPopWindow
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask
import com.lenovo.leos.cloud.sync.common.constants.AppConstants
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment
import com.lenovo.leos.cloud.sync.photo.activity.AllCloudPhotoSingleActivity
import com.lenovo.leos.cloud.sync.photo.activity.HotPhotoAlbumActivity
import com.lenovo.leos.cloud.sync.photo.activity.PhotoMainActivityV6
import com.lenovo.leos.cloud.sync.photo.activity.PhotosBackupActivity
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory
import com.lenovo.leos.cloud.sync.photo.util.ThumbnailPreCache
import com.lenovo.leos.cloud.sync.photo.view.CloudPhotoAdapter
import com.lenovo.leos.cloud.sync.photo.view.CommonContainerView
import com.lenovo.leos.cloud.sync.photo.view.NotifyHeaderView
import com.lenovo.leos.cloud.sync.photo.view.PhotoAllCloudComponent
import com.lenovo.leos.cloud.v5track.V5TraceEx

import java.util.HashSet
import java.util.LinkedList
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Implements ProcessListener to get restore task events in onTaskEvent(); its progress callbacks
 * at the end of the class do nothing. ListScrollListener receives scroll callbacks from the
 * ScrollViewPhoto, and PayFinishCallBack resumes a restore after a purchase.
 */
class PhotoCloudFragment : BaseFragment(), View.OnClickListener, ProcessListener,
    ScrollView.ListScrollListener, PayFinishCallBack {

    private var rightBtnWrap: View? = null
    private var leftBtnWrap: View? = null
    private var bottomMiddleLine: View? = null
    private var goBackButton: ImageView? = null

    /**
     * Groups from the latest successful load. getChooseImageSize() scans them to total the bytes
     * of the selection, and it dereferences this with !!, so that method needs at least one
     * completed load.
     */
    private var groupList: List<ImageGroup>? = null
    /**
     * Sum of ImageGroup.count over groupList, recomputed from zero in each loadAdapter(). It
     * chooses the scroll mode and supplies both album totals in generalAlbum().
     */
    private var allPhotoNumber: Int = 0
    /**
     * Time of the previous go-back icon tap, read and overwritten by isDoubleClick().
     */
    private var lastClickTime: Long = 0
    /**
     * top and firstPosition hold the list's scroll spot as captured in scrollStateChange().
     * loadAdapter() passes them to setSelectionFromTop so a reload keeps the user's place.
     */
    private var top: Int = 0
    private var firstPosition: Int = 0
    /**
     * True while checkboxes are shown. Change it only through updatePhotosStatus(), because that
     * method acts only when the requested state differs from this value.
     */
    private var selectionState: Boolean = false

    private var cloudMediaQueryTask: MediaQueryTask? = null
    private var cloudImageQueryTask: ImageQueryTask? = null
    private var cloudImageLoadTask: ImageLoadTask? = null
    private var cloudAdapter: CloudPhotoAdapter? = null
    private var photoComponent: PhotoAllCloudComponent? = null
    private var scrollView: ScrollViewPhoto? = null
    private var photoNotifyView: NotifyHeaderView? = null

    /**
     * Set by display() and cleared when displayContent() gets the view model's answer. While it is
     * set, further display() calls return at once, so a reload cannot start twice.
     */
    @Volatile
    private var loading = false
    private var viewModel: PhotoViewModel? = null
    private var mTab: String? = null

    /**
     * Marks a permission request that share() started, so onPermissionResult() knows to go on to
     * the download. It is saved in the instance-state bundle so the flag survives recreation
     * during the system permission prompt.
     */
    private var isShareAction = false
    /**
     * Ids of restore tasks started by doRestorePhotos() that have not yet been reported at status
     * 4 or 6. onTaskEvent() unregisters this listener and resets selection once the set is empty.
     */
    private val uuidSet: HashSet<String> = HashSet()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Restores the pending-share flag written by onSaveInstanceState() when the fragment is
        // recreated mid-request.
        if (savedInstanceState != null) {
            isShareAction = savedInstanceState.getBoolean("IS_SHARE", false)
        }
        // The three tasks are created once per fragment instance; loadAdapter() hands the load and
        // media query tasks to CloudPhotoAdapter.
        cloudImageLoadTask = TaskFactory.getCloudImageLoadTask(context)
        cloudImageQueryTask = TaskFactory.getCloudImageQueryTask(context)
        cloudMediaQueryTask = TaskFactory.getCloudMediaQueryTask(context)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("IS_SHARE", isShareAction)
    }

    override fun onDestroy() {
        // Clears pending thumbnail pre-cache work before the base class tears down.
        ThumbnailPreCache.clearTasks()
        super.onDestroy()
    }


    override fun createBodyView(
        inflater: LayoutInflater,
        container: ViewGroup,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.v6_photo_cloud_fragment, container, false)
    }

    override fun initView(mRootView: View) {
        // Retaining the instance keeps fields such as viewModel and cloudAdapter across activity
        // recreation, so initView() can run again with them already set.
        retainInstance = true

        // Reused if already present. Otherwise it is fetched from the activity, so every caller
        // that asks the same activity gets the same PhotoViewModel.
        viewModel = (viewModel ?: requireActivity().getViewModel<PhotoViewModel>())
        LogUtil.d(TAG, "viewModel $viewModel")
        // mediaGroup is tied to the view lifecycle. deleteResult and the action LiveData are tied
        // to the fragment itself, and onDeleted() and onActionResult() register them again after
        // each delivery.
        viewModel!!.mediaGroup.observe(viewLifecycleOwner) { result ->
            displayContent(result)
        }
        viewModel!!.deleteResult.observe(this) { result ->
            onDeleted(result)
        }
        viewModel!!.getAction().observe(this) { result ->
            onActionResult(result)
        }
        operationLayout = mRootView.findViewById(R.id.bottom_btn_layout)
        // The bottom operation bar stays hidden until selection mode turns it on.
        operationLayout!!.visibility = View.GONE
        rightBtnWrap = mRootView.findViewById(R.id.bottom_right_btn_wrap)
        rightBtnWrap!!.setOnClickListener(this)
        leftBtnWrap = mRootView.findViewById(R.id.bottom_left_btn_wrap)
        leftBtnWrap!!.setOnClickListener(this)
        mRootView.findViewById<View>(R.id.bottom_share_btn_wrap).setOnClickListener(this)
        bottomMiddleLine = mRootView.findViewById(R.id.middle_line)
        goBackButton = mRootView.findViewById(R.id.photo_backup_button)
        goBackButton!!.setOnClickListener(this)
        showBottomLayout(false)
        photoComponent = mRootView.findViewById(R.id.photo_component)
        // Groups cannot be collapsed by the user; loadAdapter() expands every group after setting
        // the adapter.
        photoComponent!!.disableListExpandable()
        photoComponent!!.setOnNetErrorBtnClickListener(object :
            CommonContainerView.OnNetErrorClickListener {

            override fun onNetSet() {
                NetworksUtil.opentNetworkSettingActivity(activity)
            }

            // Uses the same guard as the first load in initView(), but reloads even when an
            // adapter already exists.
            override fun onNetRefresh() {
                val hasGetSystemParam: Boolean =
                    SettingTools.readBoolean("system_paramter_get", false)
                if (!BackgroundDataTools.isNeedConfirm() && hasGetSystemParam) {
                    display(true)
                }
            }
        })
        initNotifyView()
        scrollView = mRootView.findViewById(R.id.photo_scroll_view)
        scrollView!!.setListener(this)
        // The go-back button is handed to the host as an overlay only when the host is
        // PhotoMainActivityV6.
        if (activity is PhotoMainActivityV6) {
            ((activity as PhotoMainActivityV6?)!!).addOverlayView(goBackButton)
        }

        val hasGetSystemParam: Boolean = SettingTools.readBoolean("system_paramter_get", false)
        LsfWrapper.isUserLogin()

        // The first load runs only when no background-data confirmation is pending and the
        // "system_paramter_get" flag is true. It also needs cloudAdapter to be null, so a retained
        // instance that already shows photos does not reload.
        if (!BackgroundDataTools.isNeedConfirm() && hasGetSystemParam) {
            if (cloudAdapter == null) {
                display(true)
            }
        }
    }

    /**
     * Shows the empty view. Its button opens the login popup when no user is logged in, and the
     * backup screen otherwise.
     */
    private fun displayDefaultEmptyView() {
        photoComponent!!.displayEmptyView(true)
            .setOnEmptyBtnClickListener {
                if (!LsfWrapper.isUserLogin()) {
                    val intent = Intent(context, LoginPopWindow::class.java)
                    intent.putExtra("type", 11)
                    startActivity(intent)
                } else {
                    startActivity(Intent(context, PhotosBackupActivity::class.java))
                }
            }
    }

    private fun initNotifyView() {
        // Creates the header with this fragment and attaches it to photoComponent. It needs a
        // non-null context, so it runs only from initView().
        photoNotifyView = NotifyHeaderView.generateView(getContext()!!, this)
            .also { v -> v.assignParent(photoComponent!!) }.also { it.show() }
    }

    /**
     * Refreshes the notify header; refresh() calls it after a delete that removed at least one
     * photo.
     */
    fun getHotAlbum() {
        photoNotifyView?.freshView()
    }

    override fun onClick(v: View) {
        when (v.id) {
            R.id.bottom_left_btn_wrap -> {
                restore()
            }
            R.id.bottom_right_btn_wrap -> {
                delete()
            }

            R.id.bottom_share_btn_wrap -> {
                share()
            }
            R.id.go_to_backup2, R.id.high_frequenery_backup_relayout -> goBackUp()
            R.id.photo_backup_button -> goBackUp1()
        }
    }

    /**
     * Needs at least one and at most 10 selected photos. For example, 11 selected shows the limit
     * toast, and 0 shows the selection tip. Without storage permission it asks first and remembers
     * the share in isShareAction.
     */
    private fun share() {
        val act = this.activity ?: return
        val cloudAdapter = this.cloudAdapter
        if (cloudAdapter != null && cloudAdapter.selectedCount > 0) {
            if (cloudAdapter.selectedCount > 10) {
                Toast.makeText(
                    activity,
                    resources.getString(R.string.share_limit_exceed_msg, 10),
                    Toast.LENGTH_SHORT
                ).show()
            } else if (!ExternalStorageHelper.hasStoragePermissions(act)) {
                // Set before the request so onPermissionResult() can continue the share once
                // permission is granted.
                isShareAction = true
                requestPermissions(
                    arrayOf(
                        Manifest.permission.WRITE_EXTERNAL_STORAGE,
                        Manifest.permission.READ_EXTERNAL_STORAGE
                    ), false
                )
            } else {
                startDownloadBeforeShare()
            }
        } else {
            ToastUtil.showMessage(act, getString(R.string.photo_backup_select_tip))
        }
    }

    /**
     * The download for sharing is delegated to the host. Any host other than SyncReaperActivity
     * makes this a no-op, and cloudAdapter must be non-null.
     */
    private fun startDownloadBeforeShare() {
        val choosers: CloudImageChoose = cloudAdapter!!.choosers
        val activity = this.activity
        if (activity is SyncReaperActivity) {
            activity.downloadPhoto(null, choosers, null)
        }
    }

    @DialogEvent(anchor = "PermissionRequest")
    fun onPermissionRequestDialogConfirmed(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            isShareAction = false
            requestPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), false
            )
        }
    }

    override fun onPermissionResult(array: Array<String>, granted: Array<Boolean>) {
        super.onPermissionResult(array, granted)
        // Returns on the first denied entry, so any denial (for example [true, false]) skips the
        // share. An empty array counts as all granted.
        granted.forEach { permissionResult ->
            if (!permissionResult) {
                return
            }
        }
        if (isShareAction) {
            isShareAction = false
            startDownloadBeforeShare()
        }
    }

    /**
     * With no selection it shows the tip toast. Without storage permission it shows the
     * "PermissionRequest" dialog handled by onPermissionRequestDialogConfirmed(). With permission
     * it logs the click and starts the size and network checks in doRestore().
     */
    private fun restore() {
        if (activity == null) return
        val cloudAdapter = this.cloudAdapter
        if (cloudAdapter != null && cloudAdapter.selectedCount > 0) {
            if (!ExternalStorageHelper.hasStoragePermissions(requireContext())) {
                showTipDialog(
                    ArgsBuilder()
                        .title(resources.getString(R.string.v55_tips_permission_lost_title))
                        .message(resources.getString(R.string.v68_photo_recover_permission_warning))
                        .positiveBtn(getString(R.string.v52_contact_permission_dialog_confirm))
                        .negativeBtn(resources.getString(R.string.text_cancel))
                        .btnStyle(1).anchor("PermissionRequest").build()
                )
            } else {
                V5TraceEx.clickEventPage(
                    "PhotoAlbum_N", "Down", "1",
                    cloudAdapter.selectedCount.toString(), 5.toString()
                )
                doRestore()
            }
        } else {
            ToastUtil.showMessage(activity, getString(R.string.photo_backup_select_tip))
        }
    }

    @DialogEvent(anchor = "DELETE")
    fun onDeleteConfirmed(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.clickEventWindow(
                "PhotoAlbum_N", "Confirm", "1",
                "P_Contact", 5.toString(),
                cloudAdapter!!.selectedCount.toString()
            );
            doDelete();
        } else {
            V5TraceEx.clickEventWindow(
                "PhotoAlbum_N", "Cancel", "1",
                "P_Contact", 5.toString(),
                cloudAdapter!!.selectedCount.toString()
            );
        }
    }

    /**
     * Requires cloudAdapter to be non-null. A zero selection only shows a toast; otherwise the
     * confirmation dialog is shown and the outcome arrives in onDeleteConfirmed().
     */
    private fun delete() {
        val cloudAdapter = this.cloudAdapter!!
        if (cloudAdapter.selectedCount == 0) {
            ToastUtil.showMessage(activity, R.string.photo_backup_select_tip)
            return
        }
        V5TraceEx.clickEvent(
            "__Page__", "PhotoAlbum_N", "Delete", "1",
            cloudAdapter.selectedCount.toString(), 5.toString()
        )
        showDialog(
            StandardDialogFragment(),
            ArgsBuilder()
                .title(getString(R.string.v55_delete_photo_dialog_title))
                .message(getString(R.string.v55_delete_photo_dialog_content))
                .negativeBtn(resources.getString(R.string.exit_dialog_cancel))
                .positiveBtn(resources.getString(R.string.photo_album_operate_delete))
                .anchor("DELETE").build()
        )
        V5TraceEx.contentShowEvent(
            "__WINDOW__", "PhotoAlbum_N",
            "P_Contact", "1", 5.toString()
        )
    }

    /**
     * Receives the deleteResult posted after viewModel.batchDeletePhotos(). On success it reloads
     * without the loading view, leaves selection mode with the deleted count and broadcasts the
     * photo-cloud-changed action. Any other result reports a network failure and calls refresh(0).
     */
    private fun onDeleted(result: Result<Int>) {
        var fail = true
        var descResId: String
        try {
            when (result) {
                is Result.Success -> {
                    fail = false
                    descResId = getString(R.string.batch_deleted_success)
                    display(false)
                    // The success data is the deleted count and must be non-null here; it decides
                    // whether refresh() reloads the dependent caches.
                    refresh(result.data!!)
                    LocalBroadcastManager.getInstance(activity!!).sendBroadcast(
                        Intent(
                            AppConstants.getPhotoCloudChangedAction(
                                activity
                            )
                        )
                    )
                }
                else -> {
                    descResId = getString(R.string.batch_deleted_fail_network)
                    refresh(0)
                }
            }
            ToastUtil.showMessage(activity, descResId)
            // The status field is "1" on success and "0" otherwise, followed by the same message
            // that was shown to the user.
            V5TraceEx.performanceEvent(
                "PhotoAlbum_N", "End_de", "", "0", null,
                if (fail) "0" else "1", null, descResId, null, null, null,
                5.toString()
            )
        } finally {
            // Runs even if the handling above throws. It closes the progress dialog from
            // doDelete(), then clears deleteResult and observes it again, in that order.
            dismissProgressDialog()
            viewModel!!.deleteResult.clear(this)
            viewModel!!.deleteResult.observe(this) { result -> onDeleted(result) }
        }
    }

    /**
     * Always leaves selection mode and hides the bottom bar. Only a positive count, such as 3
     * deleted, refreshes the header, marks both cloud and recycle preloads dirty and asks the host
     * to reload its photo manager data.
     */
    private fun refresh(deleteCount: Int) {
        updatePhotosStatus(false)
        showBottomLayout(false)
        if (deleteCount > 0) {
            getHotAlbum()
            PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO")
            PreloadTask.getInstance().setDirty("PRELOAD_TYPE_RECYCLE_PHOTO")
            // Assumes that any attached host is PhotoMainActivityV6.
            if (activity != null) {
                (activity as PhotoMainActivityV6?)!!.reloadPhotoManagerData()
            }
        }
    }

    /**
     * Shows a non-cancelable progress dialog sized to the selection, logs the start, then asks the
     * view model to delete. The dialog stays until onDeleted() dismisses it.
     */
    private fun doDelete() {
        showDialog(
            ItemProgressBarDialogFragment(),
            ArgsBuilder()
                .title(getString(R.string.app_install_deleting))
                .itemCount(cloudAdapter!!.selectedCount)
                .cancelable(false).build()
        )

        V5TraceEx.performanceEvent(
            "PhotoAlbum_N", "Start_de", "", "0", null,
            null, null, null, null, cloudAdapter!!.selectedCount.toString(),
            null, 5.toString()
        )

        viewModel!!.batchDeletePhotos(cloudAdapter!!.choosers)
    }

    @DialogEvent(anchor = "NetWorkWarning")
    private fun onNetWorkWarningDialogConfirmed(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            NetworksUtil.opentNetworkSettingActivity(context)
        }
    }

    /**
     * Computes the selection size on Dispatchers.Default, so the group scan in
     * getChooseImageSize() stays off the main thread.
     */
    private suspend fun getPossibleSize(): Long {
        return withContext(Dispatchers.Default) {
            getChooseImageSize()
        }
    }

    /**
     * Receives the view model's verdict after startAction(). NETWORK with a false result offers
     * network settings. NETWORK with a true result asks whether to continue on mobile data.
     * USERSPACE opens the space dialog with both sizes. Any other action starts the restore with
     * the reported network environment.
     */
    private fun onActionResult(result: BaseEntryViewModel.ActionResult) {
        // Closes the progress dialog that doRestore() or restoreWithScope() opened before any
        // follow-up dialog appears.
        dismissProgressDialog()
        try {
            if (result.action === BaseEntryViewModel.Action.NETWORK) {
                if (!result.result) {
                    showTipDialog(
                        ArgsBuilder()
                            .title(getString(R.string.net_title))
                            .message(getString(R.string.net_not_connect))
                            .negativeBtn(getString(R.string.cancel))
                            .positiveBtn(getString(R.string.netsetting))
                            .anchor("NetWorkWarning").build()
                    )
                    LcpConfigHub.init().trackService
                        .trackClickEvent(
                            "V1_PHOTO_RESTORE_MAINPAGE_CLICK",
                            5
                        )
                } else {
                    showTipDialog(
                        ArgsBuilder()
                            .title(getString(R.string.v6_data_flow_consumption_tips_title))
                            .message(getString(R.string.v6_data_flow_consumption_tips_content))
                            .negativeBtn(getString(R.string.exit_dialog_cancel))
                            .positiveBtn(getString(R.string.exit_dialog_continue))
                            .anchor("DataTrafficWarning").build()
                    )
                }
            } else if (result.action === BaseEntryViewModel.Action.USERSPACE) {
                showSpaceFullTipDialog(
                    result.possibleSize,
                    result.availableCloudSpace
                )
            } else {
                doRestorePhotos(result.networkEnv)
            }
        } finally {
            // Clears the action LiveData and observes it again after every delivery, the same
            // pattern as onDeleted().
            viewModel!!.getAction().clear(this)
            viewModel!!.getAction().observe(this) { result -> onActionResult(result) }
        }
    }

    /**
     * launchWhenStarted holds the coroutine until the lifecycle is at least STARTED. The size is
     * computed in the background and then passed to startAction() with no explicit action or
     * network environment.
     */
    private fun doRestore() {
        lifecycleScope.launchWhenStarted {
            showProgressDialog()
            viewModel!!.startAction(getPossibleSize())
        }
    }

    @DialogEvent(anchor = "DataTrafficWarning")
    fun onDataTrafficWarningDialogConfirmed(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // Turns off the Wi-Fi-only rule for photos before retrying. The negative button only
            // records a click.
            UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false)
            restoreWithScope()
        } else {
            LcpConfigHub.init().trackService
                .trackClickEvent(
                    "V1_PHOTO_RESTORE_MAINPAGE_CLICK",
                    1
                )
        }
    }

    /**
     * Restarts the check with USERSPACE passed explicitly, unlike doRestore(). The network
     * environment is 1 on Wi-Fi and 0 otherwise.
     */
    private fun restoreWithScope() {
        lifecycleScope.launchWhenStarted {
            showProgressDialog()
            viewModel!!.startAction(
                getPossibleSize(),
                BaseEntryViewModel.Action.USERSPACE,
                if (Networks.isWIFI(activity)) 1 else 0
            )
        }
    }

    /**
     * 购买会员回调
     */
    override fun onPayFinish(payResult: Int, productID: String?, backInfo: Any?) {
        LogUtil.d(TAG, "onPayFinish " + lifecycle.currentState)
        // Only payResult 0 acts. It restarts the restore check, then on a new thread stores the
        // queried VIP level and reloads the view model's data.
        if (payResult == 0) {
            restoreWithScope()
            ThreadUtil.runOnNewThread {
                SettingTools.saveInt(
                    "preference_name_vip_level",
                    UserSpaceUtil.queryUserVipLevel(),
                )

                viewModel!!.loadData();
            }
        }
    }

    private fun showSpaceFullTipDialog(
        possibleSize: Long,
        availableCloudSpace: Long
    ) {
        // The dialog is shown through childFragmentManager, and only while an activity is
        // attached; otherwise it is silently skipped.
        dismissProgressDialog()
        val fragment: SpaceWebViewDialogFragment =
            SpaceWebViewDialogFragment()
                .setSpaceInfo(possibleSize, availableCloudSpace)
                .setEventType(3)
                .setPageFrom("PhotoAlbum_N")
        if (activity != null) {
            fragment.show(
                childFragmentManager,
                SpaceWebViewDialogFragment::class.java.simpleName
            )
        }
    }

    /**
     * Sums cached byte sizes of the ids listed by the chooser. Mode 0 reads choiceImageIds, mode 1
     * reads unchoiceImageIds, and any other mode or a null list gives 0. For example, ids a and b
     * matched with cached sizes 100 and 200 give 300. An id with no cache entry adds 0. The break
     * only ends the scan of the current group.
     */
    private fun getChooseImageSize(): Long {
        var size: Long = 0
        val imageChoose = cloudAdapter!!.choosers
        var imageIds: List<Long?>? = null
        when (imageChoose.choiceMode) {
            0 -> imageIds = imageChoose.choiceImageIds
            1 -> imageIds = imageChoose.unchoiceImageIds
        }

        if (imageIds == null) return size
        for (choose in imageIds) {
            groupList!!.forEach { group: ImageGroup ->
                // 遍历
                for (info in group.shortImageInfos) {
                    if (info._id == choose) {
                        val imageInfo =
                            PhotoListCacheHelper.getInstance(activity).getImageInfo(
                                info._id.toString()
                            )
                        size += imageInfo?.size ?: 0L
                        break
                    }
                }
            }
        }
        return size
    }

    private fun showProgressDialog() {
        showLoadingDialog(getString(R.string.guide_login_loading))
    }

    /**
     * Runs on the UI path from onActionResult(). If TaskStatusManager reports status 4 as true, it
     * shows the "running by others" toast and stops. Otherwise it registers for task events,
     * records a new uuid and starts a batch PhotoRestorePreTask over the adapter's choosers.
     */
    private fun doRestorePhotos(networkEnv: Int) {
        if (TaskStatusManager.getTaskStatus(
                4
            )
        ) {
            ToastUtil.showMessage(
                context,
                getString(R.string.v54_task_is_running__by_others_tips)
            )
            dismissProgressDialog()
            return
        }
        val event = TrackEvent()
            .setParamSourcePN("PhotoAlbum_N")
            .setParamTab(5.toString())
            .setParamStatus("0")
            .setParamForm(if (cloudAdapter!!.isCheckAll) "0" else "1")
        val params: TaskParams = TaskParams.Default(activity, event)
        params.setTaskType(TaskHolder.TaskType.RESTORE)
        params.setNetworkEnv(networkEnv)
        // The listener is registered before the task starts, so onTaskEvent() cannot miss the
        // task's first events.
        TaskCenterManager.registerListener(params, this)

        val uuid = UUID.randomUUID().toString()
        // The uuid is passed into the task and later compared with TaskInfo.extra to retire it
        // from uuidSet.
        uuidSet.add(uuid)
        val task = PhotoRestorePreTask(
            activity, "", null, null, cloudAdapter!!.choosers, null,
            uuid, PhotoRestorePreTask.RESTORE_ALL_PHOTOS_BATCH
        )
        TaskCenterManagerDecorator.startSync(params, task)
    }

    private fun goBackUp() {
        V5TraceEx.clickEventPage("PhotoAlbum_N", "Go_Backup", null,null,mTab);
        activity!!.startActivity(Intent(activity, HotPhotoAlbumActivity::class.java))
    }

    private fun goBackUp1() {
        // A second tap within 500 ms of the previous one is ignored.
        if (!isDoubleClick()) {
            V5TraceEx.clickEventPage("PhotoAlbum_N", "up_icon", null, null, null);
            activity!!.startActivity(Intent(activity, PhotosBackupActivity::class.java))
        }
    }

    /**
     * Records every tap, including ignored ones. Taps at 1000 and 1400 ms give 400 ≤ 500, so the
     * second is a double click; a later tap at 2000 ms gives 600 and passes.
     */
    private fun isDoubleClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        val isFastClick = currentTime - lastClickTime <= 500
        lastClickTime = currentTime
        return isFastClick
    }

    /**
     * Handles only DEFAULT-holder events. A status 4 or 6 event whose extra matches a pending uuid
     * removes it. The empty check runs on every such event, so an event that arrives with no uuid
     * pending also unregisters and resets.
     */
    override fun onTaskEvent(taskinfo: TaskInfo) {
        LogUtil.d(TAG, "onTaskEvent $taskinfo")
        val result = taskinfo.params["key_task_result"] as ResultCode?
        if (taskinfo.holderType === MessageCenter.HolderType.DEFAULT) {
            if (taskinfo.status == 4 || taskinfo.status == 6) {
                uuidSet.find { it == taskinfo.extra }?.apply {
                    uuidSet.remove(this)
                }
            }
            if (uuidSet.size <= 0) {
                val params: TaskParams =
                    TaskParams.Default(activity)
                params.setTaskType(TaskHolder.TaskType.RESTORE)
                TaskCenterManager.unRegisterListener(params, this)

                // UI work is posted to the activity's UI thread and is skipped when no activity is
                // attached.
                activity?.runOnUiThread {
                    reset()
                    dismissProgressDialog()
                }


            }
            // The success toast needs status 4, a non-null result with isSuccess, and an activity
            // that is not finishing.
            if (taskinfo.status == 4 && result != null && result.isSuccess) {
                activity?.runOnUiThread {
                    if (activity != null && !activity!!.isFinishing) {
                        ToastUtil.showMessage(
                            activity,
                            R.string.v6_photo_manager_pre_restore_success,
                            Toast.LENGTH_SHORT
                        )
                    }

                }

            }
        }
    }

    private fun dismissProgressDialog() {
        dismissDialog()
    }

    /**
     * Returns true only when selection mode is off and show is false. With selection on it toggles
     * check-all and updates the title. With selection off and show true it enters selection mode
     * and returns false.
     */
    fun setCheckChange(show: Boolean): Boolean {
        if (cloudAdapter == null) return false
        var result = false
        if (selectionState) {
            val checkState =
                cloudAdapter!!.isCheckAll
            cloudAdapter!!.setCheckAll(!checkState)
            setCheckCount()
        } else {
            if (show) {
                updatePhotosStatus(true)
            } else {
                result = true
            }
        }
        return result
    }

    /**
     * Leaves selection mode and returns true if it was on; otherwise it changes nothing and
     * returns false.
     */
    private fun reset(): Boolean {
        if (selectionState) {
            updatePhotosStatus(false)
            setCheckCount()
            return true
        }
        return false
    }

    /**
     * Returns false when the press only closed selection mode. Otherwise it marks the cloud photo
     * preload dirty and returns true, leaving the back press to the caller.
     */
    fun onBackPressed(): Boolean {
        if (selectionState) {
            updatePhotosStatus(false)
        } else {
            PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO")
            return true
        }
        return false
    }

    /**
     * The body under the guard runs only on a real change, so repeat calls with the same state do
     * nothing there. Entering shows the checkboxes, the bottom delete and restore buttons and the
     * right top button, and hides go-back. Leaving also clears every check.
     */
    private fun updatePhotosStatus(state: Boolean) {
        if (selectionState != state) {
            selectionState = state
            if (cloudAdapter != null) {
                cloudAdapter!!.showCheck(state)
                cloudAdapter!!.notifyDataSetChanged()
            }
            if (state) {
                showBottomLayout(true)
                showTopButton(false)
                showBottomRightBtn(true)
                showBottomLeftBtn(true)
                this.context?.showV6RightBtn(true)
                setCheckCount()
                goBackButton!!.visibility = View.GONE
            } else {
                showBottomLayout(false)
                showTopButton(true)
                this.context?.showV6RightBtn(false)
                goBackButton!!.visibility = View.VISIBLE
                if (cloudAdapter != null) {
                    cloudAdapter!!.clearAllCheck()
                    setCheckCount()
                }
            }
        }
        // Runs on every call, even without a state change, but only while the fragment is visible.
        if (isVisible)
            this.context?.showTopRightImageBtn(state)
    }

    private fun showTopButton(isShow: Boolean) {
        this.context?.let {
            it.showTopV6TaskAndMoreButton(isShow)
        }
    }

    /**
     * Resets selection and the bottom bar, optionally shows the loading view, then asks the view
     * model to query. The answer comes back asynchronously through displayContent().
     */
    fun display(showLoading: Boolean) {
        LogUtil.d(TAG, "display $showLoading")
        if (loading) return
        loading = true
        updatePhotosStatus(false)
        showBottomLayout(false)
        if (showLoading) photoComponent!!.displayLoadingView()
        loadImage()
    }

    /**
     * Clears loading first so a later display() can run. A non-empty success fills the adapter and
     * shows go-back. An empty success shows the default empty view. Any failure shows the empty
     * view when logged out, otherwise the exception view. Go-back is hidden in both of those
     * cases.
     */
    private fun displayContent(result: Result<List<ImageGroup>>) {
        val start = System.currentTimeMillis()
        try {
            loading = false
            when (result) {
                is Result.Success -> {
                    if (result.data.isNullOrEmpty())
                        run {
                            goBackButton!!.visibility = View.GONE
                            displayDefaultEmptyView()
                        }
                    else {
                        loadAdapter(result.data)
                        goBackButton!!.visibility = View.VISIBLE
                    }
                }
                else -> {
                    if (!LsfWrapper.isUserLogin()) displayDefaultEmptyView()
                    else photoComponent!!.displayForException(true)
                    goBackButton!!.visibility = View.GONE
                }
            }
        } finally {
            val end = System.currentTimeMillis()
            LogUtil.d(TAG, "displayContent cost " + (end - start))
        }
    }

    private fun loadImage() {
        viewModel!!.queryCloudMediaGroup()
    }

    /**
     * A 613 result with RESULT_OK only redraws the list. A 1107 result with RESULT_OK reloads
     * without the loading view.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            613 -> {
                LogUtil.d(TAG, "会员免广告 result $resultCode")
                if (resultCode == Activity.RESULT_OK) {
                    cloudAdapter?.notifyDataSetChanged()
                }
            }
            // 1107 is the request code used when opening the single-photo viewer from
            // loadAdapter()'s click listener.
            1107 -> {
                if (resultCode == Activity.RESULT_OK) {
                    display(false)
                }
            }

        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Stores the groups, resets the photo total and builds the adapter once per fragment, since
     * the retained instance keeps it. It then rewires the listeners, totals the counts, binds and
     * expands every group, picks a scroll mode and restores the saved scroll position.
     */
    private fun loadAdapter(Groups: List<ImageGroup>) {
        groupList = Groups
        allPhotoNumber = 0
        if (this.cloudAdapter == null &&  activity != null) {
            this.cloudAdapter = CloudPhotoAdapter(
                activity, cloudImageLoadTask,
                cloudMediaQueryTask, "", photoComponent!!.mListView
            )
        }
        // With no activity on the first load there is no adapter, so the method only logs and
        // returns.
        val adapter = cloudAdapter ?: return LogUtil.d(TAG, "loadAdapter ignored")

        adapter.setDefaultRowImage(
            resources.getInteger(R.integer.photo_main_columns)
        )
        adapter.clearStatus()
        adapter.setOnCheckNumberChangeListener {
            setCheckCount()
        }

        adapter.setImageLongClicklistener {
            if (!selectionState) {
                updatePhotosStatus(true)
                V5TraceEx.clickEventPage("PhotoAlbum_N", "Batch_Process", null, null, null)
            }
        }

        // If selection was on before the reload, it is forced off and then back on. This gets past
        // updatePhotosStatus()'s change guard so the fresh adapter shows checkboxes again.
        if (selectionState) {
            selectionState = false
            updatePhotosStatus(true)
        }

        // Flattens the clicked groups into one Album and parks it in CloudAlbumHolder before
        // starting the viewer with request code 1107. The viewer gets the tapped position and the
        // cloud flag.
        adapter.setImageClicklistener { imageGroups, imageInfo, position ->
            V5TraceEx.clickEvent(
                "__PHOTO__", "PhotoAlbum_N", "Click_Photo",
                "1", imageInfo._id.toString(), null
            )
            val intent = Intent(activity, AllCloudPhotoSingleActivity::class.java)
            intent.putExtra("touch_photo_position", position)
            intent.putExtra("is_cloud", true)
            intent.putExtra("type_photo", 4)
            val pickAlbum = generalAlbum(imageGroups)

            LogHelper.d("devTest","album size ${pickAlbum.shortImageInfos.size}")
            CloudAlbumHolder.setCurrentAlbum(pickAlbum)
            startActivityForResult(
                intent,
                1107
            )
        }
        // For example, counts 12 and 20 give allPhotoNumber 32, which is at least 30, so the
        // fast-scroll view with an indicator is attached. Counts totalling 29 use a plain scroll
        // listener that only forwards onScroll to the adapter.
        groupList?.let {
            if (it.isNotEmpty()) {
                for (i in it.indices) {
                    allPhotoNumber += it[i].count
                    LogHelper.d(TAG, " i is:$i" + "number is " + it[i].count)
                }
                LogHelper.d(TAG, "allphotonumber：$allPhotoNumber")
                adapter.setAllcount(allPhotoNumber)
                adapter.setGroupData(it)
                photoComponent!!.setListAdapter(adapter)
                for (i in it.indices) {
                    photoComponent!!.expandGroup(i)
                }
                photoComponent!!.displayContentView()
                if (allPhotoNumber >= 30) {
                    if (activity != null) {
                        scrollView!!.setListView(
                            photoComponent!!.mListView, adapter, 1
                        )
                        scrollView!!.setIndicator(ScrollbarIndicator(activity))
                    }
                } else {
                    photoComponent!!.mListView.setOnScrollListener(object : AbsListView.OnScrollListener {
                        override fun onScrollStateChanged(view: AbsListView, scrollState: Int) {
                            // do nothing

                        }

                        override fun onScroll(
                            view: AbsListView,
                            firstVisibleItem: Int,
                            visibleItemCount: Int,
                            totalItemCount: Int
                        ) {
                            cloudAdapter!!.onScroll(
                                view, firstVisibleItem, visibleItemCount,
                                totalItemCount
                            )
                        }
                    })
                }
                // Restores the position saved by scrollStateChange(), so a reload after deleting
                // or returning from the viewer keeps the user's place.
                photoComponent!!.mListView.setSelectionFromTop(firstPosition, top)
                return
            }
        }
        // Reached when groupList is empty.
        displayDefaultEmptyView()

    }


    /**
     * Flips check-all on the adapter and updates the title and check indicator; without an adapter
     * it does nothing.
     */
    override fun toggleChecked() {
        cloudAdapter?.apply {
            setCheckAll(!isCheckAll)
            setCheckCount()
        }
    }

    override fun showCheckAllButton() {
        showStatus()
    }

    /**
     * In selection mode the left button becomes cancel and the title shows the selected count, and
     * the check-all indicator follows isCheckAll. With 0 selected the title falls back to the
     * select prompt. Outside selection it restores the album title and the back arrow. It needs a
     * non-null context.
     */
    private fun setCheckCount() {
        if (selectionState) {
            context!!.topV6LeftButton
                .setImageDrawable(
                    context!!.resources.getDrawable(
                        R.drawable.pt_left_arrow_selector_cancle
                    )
                )
            if (cloudAdapter!!.selectedCount > 0) {
                context!!.title = getString(
                    R.string.v53_photo_choose, cloudAdapter!!.selectedCount
                )
                if (cloudAdapter!!.isCheckAll) {
                    context!!.setChecked(true)
                } else {
                    context!!.setChecked(false)
                }
            } else {
                context!!.title = getString(R.string.v6_select_photo)
                (context!!.setChecked(false))
            }
        } else {
            context!!.setChecked(false)
            context!!.title = getString(R.string.v6_photo_album)
            context!!.topV6LeftButton
                .setImageDrawable(
                    resources.getDrawable(
                        R.drawable.pt_left_arrow_selector
                    )
                )
        }
    }

    /**
     * Updates the title first. When visible it reapplies the bar and button layout for the current
     * selectionState without going through updatePhotosStatus(). Outside selection it also clears
     * every check.
     */
    private fun showStatus() {
        setCheckCount()
        if (isVisible) {
            if (selectionState) {
                showBottomLayout(true)
                showTopButton(false)
                showBottomRightBtn(true)
                showBottomLeftBtn(true)
                context!!.showV6RightBtn(true)
                setCheckCount()
            } else {
                showBottomLayout(false)
                showTopButton(true)
                context!!.showV6RightBtn(false)
                if (cloudAdapter != null) {
                    cloudAdapter!!.clearAllCheck()

                    setCheckCount()
                }
            }
        }

    }

    private fun showBottomLayout(isShow: Boolean) {
        if (isShow) {
            operationLayout?.visibility = View.VISIBLE
        } else {
            operationLayout?.visibility = View.GONE
        }
    }

    /**
     * The middle line is shared with the right button, so whichever of these two runs last decides
     * its visibility.
     */
    private fun showBottomLeftBtn(isShow: Boolean) {
        leftBtnWrap!!.visibility = if (isShow) View.VISIBLE else View.GONE
        bottomMiddleLine!!.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    private fun showBottomRightBtn(isShow: Boolean) {
        rightBtnWrap!!.visibility = if (isShow) View.VISIBLE else View.GONE
        bottomMiddleLine!!.visibility = if (isShow) View.VISIBLE else View.GONE
    }

    /**
     * Copies every group's infos, skipping null lists, into one list in order. Both totals are set
     * from allPhotoNumber as summed in loadAdapter(), not from the size of the copied list.
     */
    private fun generalAlbum(groups: List<ImageGroup>): Album {
        val album = Album()
        val shortImageInfos = LinkedList<ShortImageInfo>()
        for (group in groups) {
            if (group.shortImageInfos != null) {
                for (info in group.shortImageInfos) {
                    shortImageInfos.add(info)
                }
            }
        }
        album.totalImageCount = allPhotoNumber
        album.imagesCount = allPhotoNumber
        album.shortImageInfos = shortImageInfos
        return album
    }

    /**
     * Hides go-back while touch scrolling or flinging and shows it again at idle outside selection
     * mode. At idle it saves the first visible position. On every state change it records the
     * first child's top offset, and it always forwards the event to the adapter.
     */
    override fun scrollStateChange(view: AbsListView, scrollState: Int) {
        when (scrollState) {
            AbsListView.OnScrollListener.SCROLL_STATE_IDLE -> {
                if (photoComponent != null) {
                    firstPosition = photoComponent!!.mListView.firstVisiblePosition
                }
                if (!selectionState) {
                    goBackButton?.visibility = View.VISIBLE
                }
            }
            AbsListView.OnScrollListener.SCROLL_STATE_FLING -> {
                goBackButton?.visibility = View.GONE
            }
            AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL -> {
                goBackButton?.visibility = View.GONE
            }
        }
        if (photoComponent != null) {
            val firstChild = photoComponent!!.mListView.getChildAt(0)
            if (firstChild != null) {
                top = firstChild.top
            }
        }
        if (cloudAdapter != null) {
            cloudAdapter!!.onScrollStateChanged(view, scrollState)
        }
    }

    /**
     * Forwards every scroll to the adapter when one exists.
     */
    override fun onScroll(
        view: AbsListView, firstVisibleItem: Int,
        visibleItemCount: Int, totalItemCount: Int
    ) {
        if (cloudAdapter != null) {
            cloudAdapter!!.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount)
        }
    }

    /**
     * These ProcessListener callbacks are left empty; only onTaskEvent() reacts to restore tasks.
     */
    override fun onStart(bundle: Bundle) {}
    override fun onFinish(bundle: Bundle) {}
    override fun onProcess(process: Int, bundle: Bundle) {}
    override fun onSubProcess(childProcess: Int, process: Int, bundle: Bundle) {}
    companion object {
        private const val TAG = "PhotoCloudFragemnt"
    }
}
