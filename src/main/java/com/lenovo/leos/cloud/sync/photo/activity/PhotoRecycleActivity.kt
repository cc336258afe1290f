/*
 * Shows the cloud photos in a recycle bin as a grouped, always-expanded grid and lets the user
 * restore or permanently delete a selection of them. onCreateBody registers observers on
 * PhotoViewModel's LiveData, and display() asks it for the recycle albums, which
 * onGetRecycleAlbumsResult turns into an AllRecyclePhotosListAdapter. Restore runs startRestore,
 * then onActionResult, then realRestore and onRestoreResult, with login, network and space checks
 * in between. Delete runs delete, the login check, the confirm dialog, doDelete and
 * onDeleteResult. The isDoRestore field tells onLoginSuccess which of the two flows to continue,
 * and both flows end in refresh(), which queries the albums again.
 */
package com.lenovo.leos.cloud.sync.photo.activity

import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.graphics.drawable.Drawable
import android.os.Bundle
import android.text.Html
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.view.LenovoExpandableListAdapter
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment
import com.lenovo.leos.cloud.sync.photo.model.PhotoRepository
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper
import com.lenovo.leos.cloud.sync.photo.view.AllRecyclePhotosListAdapter
import com.lenovo.leos.cloud.sync.photo.view.PhotoBackupCompnent
import com.lenovo.leos.cloud.v5track.V5TraceEx

import java.util.ArrayList
import java.util.LinkedList

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.androidx.viewmodel.koin.getViewModel
import org.koin.core.context.KoinContextHandler

/**
 * Listens to its own bottom buttons, to adapter loading failures through
 * PagedPhotoHelper.LoadingListener, and to the outcome of the space purchase dialog through
 * PayFinishCallBack.
 */
class PhotoRecycleActivity : BaseActivity(),
    View.OnClickListener,
    PagedPhotoHelper.LoadingListener,
    PayFinishCallBack {

    private lateinit var photoComponent: PhotoBackupCompnent
    private lateinit var bottomLeftImgBtn: ImageView
    private lateinit var bottomRightImgBtn: ImageView
    private var operationLayout: ViewGroup? = null
    private var imagesAdapter: AllRecyclePhotosListAdapter? = null
    /**
     * Starts as true, so the updatePhotosStatus(false) made by the first display() really runs the
     * leave-selection branch and sets up the top bar and bottom layout.
     */
    private var selectionState = true
    /**
     * Held from onCreateBody until the first album result hands it to the adapter, after which it
     * is set to null.
     */
    private var savedInstanceState: Bundle? = null
    private var timeStamp: Long = 0

    private var viewModel: PhotoViewModel? = null
    private var imageLoadTask: ImageLoadTask? = null
    private var mediaQueryTask: MediaQueryTask? = null
    /**
     * True while a restore is being prepared and false for a delete, because both flows go through
     * the same login check and meet again in onLoginSuccess.
     */
    private var isDoRestore:Boolean = false

    /**
     * Totals from the last album result; select-all mode derives the selected count and size from
     * them by subtracting the unselected photos.
     */
    private var allPhotoCount: Long = 0
    private var allPhotoSize: Long = 0

    private var availableCloudSpace: Long = 0

    /**
     * Selection mode saved before a recreation; it is applied once, when albums arrive, and then
     * reset to false.
     */
    private var lastSelectionState: Boolean = false

    override fun onCreateBody(savedInstanceState: Bundle?) {
        setContentView(R.layout.v53_photo_recycle_view)
        this.savedInstanceState = savedInstanceState
        // Reads the same keys that onSaveInstanceState writes, so a pending restore or delete and
        // the selection mode survive a recreation.
        isDoRestore = savedInstanceState?.getBoolean("IS_RESTORE", false) ?: false
        lastSelectionState = savedInstanceState?.getBoolean(
            "lastSelectionState",
            false
        ) ?: false
        // Both tasks are passed into the adapter that onGetRecycleAlbumsResult creates later.
        imageLoadTask = TaskFactory.getCloudImageLoadTask(baseContext)
        mediaQueryTask = TaskFactory.getCloudMediaQueryTask(baseContext)

        photoComponent = findViewById(R.id.photo_recycle_compnent)
        // Groups are never collapsed by the user; the code expands every group itself each time
        // data arrives.
        photoComponent.disableListExpandable()
        photoComponent.setNullPhotoViewString(
            resources.getString(R.string.v53_recycle_empty_photo)
        )


        initTopBar()
        initView()

        // initBottomBtn shows the bottom layout, and the next line hides it again until selection
        // mode is entered.
        initBottomBtn(resources.getDrawable(R.drawable.recover), resources.getDrawable(R.drawable.delete))
        showBottomLayout(false)

        // The retry button in the network error view runs display() again, which re-queries the
        // albums.
        photoComponent.networkErrorLayout.run {
            findViewById<TextView>(R.id.network_set).setOnClickListener {
                NetworksUtil.opentNetworkSettingActivity(this@PhotoRecycleActivity)
            }
            findViewById<TextView>(R.id.network_refresh).setOnClickListener {
                display()
            }
        }

        // Stores the start time that tranceExEnd uses in onDestroy to report how long the page was
        // shown.
        tranceExStart()

        // Observers must be attached before display(), because display() triggers the album query
        // whose result arrives through recycleAlbums.
        viewModel = KoinContextHandler.get().getViewModel(this, PhotoViewModel::class)
        viewModel?.loginState?.observe(this) { onCheckAccountResult(it) }
        viewModel?.recycleAlbums?.observe(this) { onGetRecycleAlbumsResult(it) }
        viewModel?.recycleDeleteResult?.observe(this) { onDeleteResult(it) }
        viewModel?.recycleRecoverResult?.observe(this) { onRestoreResult(it) }
        viewModel!!.getAction().observe(this) { onActionResult(it) }
        display()
    }

    /**
     * Saves the adapter's selection together with the flow flag and the current selection mode,
     * which onCreateBody reads back.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        this.imagesAdapter?.saveState(outState)
        outState.putBoolean("IS_RESTORE", isDoRestore)
        outState.putBoolean("lastSelectionState",selectionState)
    }

    private fun initView() {
        operationLayout = findViewById<ViewGroup>(R.id.bottom_btn_layout)
        operationLayout!!.visibility = View.GONE
        bottomLeftImgBtn = findViewById<ImageView>(R.id.bottom_left_btn_img)
        bottomRightImgBtn = findViewById<ImageView>(R.id.bottom_right_btn_img)
        val bottomRightBtnWrap =
            findViewById<RelativeLayout>(R.id.bottom_right_btn_wrap)
        val bottomLeftBtnWrap =
            findViewById<RelativeLayout>(R.id.bottom_left_btn_wrap)
        bottomLeftBtnWrap.setOnClickListener(this)
        bottomRightBtnWrap.setOnClickListener(this)
    }

    private fun initTopBar() {
        initZuiStyle()
        // Leaving through the top-left button marks the recycle preload as dirty, so it is loaded
        // again next time.
        setOnClickTopLeftlistener(View.OnClickListener {
            PreloadTask.getInstance().setDirty("PRELOAD_TYPE_RECYCLE_PHOTO")
            finish()
        })

        // Toggles select-all and then updates the title and check box to match.
        setOnClickTopRightImagelistener(View.OnClickListener {
            this.imagesAdapter!!.setCheckAll(!imagesAdapter!!.isCheckAll())
            setCheckCount()
        })
    }

    /**
     * In selection mode, Back only leaves selection mode and consumes the event; otherwise the
     * preload is marked dirty and normal handling, which may finish the activity, continues.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        if (keyCode == KeyEvent.KEYCODE_BACK && selectionState) {
            updatePhotosStatus(false)
            setCheckCount()
            return true
        } else {
            PreloadTask.getInstance().setDirty("PRELOAD_TYPE_RECYCLE_PHOTO")
            return super.onKeyDown(keyCode, event)
        }
    }

    /**
     * Both the image and its wrapper count as the same button; nothing starts unless the adapter
     * has at least one selected photo, otherwise a hint toast is shown.
     */
    override fun onClick(v: View) {
        super.onClick(v)
        if ((v.id == R.id.bottom_left_btn_img) || v.id == R.id.bottom_left_btn_wrap) {
            if (imagesAdapter != null && imagesAdapter!!.selectedCount > 0) {

                V5TraceEx.clickEventPage("PhotoRecybin","Restore", "1", imagesAdapter!!.selectedCount.toString(),null)

                startRestore()
            } else {
                ToastUtil.showMessage(
                    this,
                    getString(R.string.photo_backup_select_tip)
                )
            }
        } else if ((v.id == R.id.bottom_right_btn_img) || v.id == R.id.bottom_right_btn_wrap) {
            if (imagesAdapter != null && imagesAdapter!!.selectedCount > 0) {

                V5TraceEx.clickEventPage("PhotoRecybin","Delete", "1", imagesAdapter!!.selectedCount.toString(),null)

                delete()
            } else {
                ToastUtil.showMessage(
                    this,
                    getString(R.string.v55_recycle_no_choose_photo)
                )
            }
        }
    }

    /**
     * RESULT_OK tells the calling screen that recycle bin contents changed.
     */
    private fun markChanged(){
        setResult(Activity.RESULT_OK)
    }

    override fun onDestroy() {
        super.onDestroy()
        tranceExEnd()
    }

    /**
     * Falls back to the generic loading text when no message is given.
     */
    private fun showProgressDialog(text:String ?= null) {
        showLoadingDialog(text ?: getString(R.string.guide_login_loading))
    }

    private fun dismissProgressDialog() {
        dismissDialog()
    }

    /**
     * Handles the dialog shown by onActionResult under the anchor "spaceWarning": the positive
     * button turns off the Wi-Fi-only rule for photos and restarts the restore through the login
     * check, and the negative button opens network settings.
     */
    @DialogEvent(anchor = "spaceWarning")
    fun spaceWarningClick(dialogFragment: DialogFragment, which: Int) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false)
            restore()
        } else if (DialogInterface.BUTTON_NEGATIVE == which) {
            NetworksUtil.opentNetworkSettingActivity(this)
        }
        dialogFragment.dismiss()
    }

    /**
     * Only the positive button acts; it opens network settings, and every button dismisses the
     * dialog.
     */
    @DialogEvent(anchor = "networkWarning")
    fun networkWarningClick(dialogFragment: DialogFragment, which: Int) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            NetworksUtil.opentNetworkSettingActivity(this)
        }
        dialogFragment.dismiss()
    }

    /**
     * Receives the result of viewModel.startAction. A NETWORK result opens the Wi-Fi warning when
     * result is true or the no-network dialog when it is false, USERSPACE opens the space dialog,
     * and any other action proceeds to realRestore.
     */
    private fun onActionResult(result: BaseEntryViewModel.ActionResult?) {
        dismissProgressDialog()
        // A null value shows nothing, but the observer is still cleared and attached again, as the
        // finally block does for real results.
        if (result == null){
            viewModel!!.getAction().clear(this)
            viewModel!!.getAction().observe(this) { onActionResult(it) }
            return
        }
        try {
            if (result.action == BaseEntryViewModel.Action.NETWORK) {
                if (result.result) {
                    showTipDialog(
                        getString(R.string.cloud_space_not_enough),
                        getString(R.string.photo_recycle_restore_dialog_wifi_model),
                        getString(R.string.photo_dialog_setting_net),
                        getString(R.string.exit_dialog_continue),
                        "spaceWarning",
                        Gravity.BOTTOM
                    )
                } else {
                    showTipDialog(
                        getString(R.string.net_title),
                        getString(R.string.net_not_connect),
                        getString(R.string.cancel),
                        getString(R.string.netsetting),
                        "networkWarning"
                    )
                }
            } else if (result.action == BaseEntryViewModel.Action.USERSPACE) {
                // possibleSize is the byte total computed by getChooseImageSize and handed to
                // startAction.
                showSpaceFullTipDialog(result.possibleSize, result.availableCloudSpace)
            } else {
                realRestore()
            }
        } finally {
            // Runs even if a dialog call throws, so the observer is always cleared and registered
            // again for the next action.
            viewModel!!.getAction().clear(this)
            viewModel!!.getAction().observe(this) { onActionResult(it) }
        }
    }

    /**
     * Runs once the activity is at least started, because getChooseImageSize is a suspend function
     * that scans the loaded albums off the main thread.
     */
    private fun startRestore() {
        lifecycleScope.launchWhenStarted {
            showProgressDialog()
            viewModel!!.startAction(getChooseImageSize())
        }
    }

    /**
     * Used after login succeeds or after a successful purchase; it asks startAction for the
     * USERSPACE check directly, so a result other than USERSPACE or NETWORK leads on to
     * realRestore.
     */
    private fun startRestoreWhenServerReachable(){
        lifecycleScope.launchWhenStarted{
            showProgressDialog()
            viewModel!!.startAction(getChooseImageSize(), BaseEntryViewModel.Action.USERSPACE)
        }
    }

    /**
     * Restoring always goes through the account check first; the actual restore continues in
     * onLoginSuccess.
     */
    private fun restore() {
        countRestoreChooserSize()
    }

    /**
     * The finally block clears the login LiveData and observes it again even when the base
     * handling throws.
     */
    override fun onCheckAccountResult(state: BaseEntryViewModel.LoginState?) {
        try {
            super.onCheckAccountResult(state)
        } finally {
            if (viewModel?.loginState != null) {
                viewModel!!.loginState.clear(this)
            }
            viewModel?.loginState?.observe(this) { onCheckAccountResult(it) }
        }
    }

    /**
     * Continues whichever flow set isDoRestore: restore goes on to the space check, and delete
     * goes on to realDelete.
     */
    override fun onLoginSuccess(lpsust: String?, realmId: String?) {
        super.onLoginSuccess(lpsust, realmId)
        if(isDoRestore){
            startRestoreWhenServerReachable()
        }else {
            realDelete()
        }
    }

    /**
     * Sets the flag before the login check so that onLoginSuccess picks the restore branch.
     */
    private fun countRestoreChooserSize() {
        isDoRestore = true
        viewModel!!.checkAccountLoginState("photo.cloud.example")
    }

    /**
     * Code 0 means the purchase finished, so the restore is checked again against the new space;
     * other codes leave the screen unchanged.
     */
    override fun onPayFinish(code: Int, info: String?, extra: Any?) {
        if (code == 0){
            startRestoreWhenServerReachable()
        }
    }

    override fun onSuccess() {

    }

    /**
     * Event type 2 and the page name are passed into the purchase dialog; its outcome returns
     * through onPayFinish.
     */
    private fun showSpaceFullTipDialog(possibleSize : Long, availableCloudSpace : Long) {
        dismissProgressDialog()
        SpaceWebViewDialogFragment()
            .setSpaceInfo(possibleSize, availableCloudSpace)
            .setEventType(2)
            .setPageFrom("PhotoRecybin").show(supportFragmentManager, SpaceWebViewDialogFragment::class.java.simpleName)
    }

    /**
     * The selection is checked again here because it may have changed while the dialogs and checks
     * were running.
     */
    private fun realRestore() {
        dismissProgressDialog()

        if (imagesAdapter!!.selectedCount == 0) {
            ToastUtil.showMessage(this, R.string.photo_backup_select_tip)
            return
        }
        // Choice mode 0 sends the chosen IDs with their ImageInfo objects; mode 1 is select-all
        // and sends only the IDs the user excluded.
        if (imagesAdapter!!.chooser.choiceMode == 0) {
            val choiceImageIds = this.imagesAdapter!!.chooser.choiceImageIds
            val imageInfos = getImageInfos(choiceImageIds)
            restoreRecyclePhotoSingle(choiceImageIds, imageInfos)

        } else if (imagesAdapter!!.chooser.choiceMode == 1) {
            val unchoiceImageIds = imagesAdapter!!.chooser.unchoiceImageIds
            restoreRecyclePhotoAll(unchoiceImageIds)
        }
    }

    /**
     * The flag is cleared so that onLoginSuccess continues with realDelete and not with the
     * restore.
     */
    private fun delete(){
        isDoRestore = false
        viewModel!!.checkAccountLoginState("photo.cloud.example")
    }

    /**
     * Only shows the confirm dialog; nothing is deleted until the positive button reaches
     * doDelete.
     */
    private fun realDelete() {

        if (imagesAdapter!!.selectedCount == 0) {
            ToastUtil.showMessage(this, R.string.photo_backup_select_tip)
            return
        }

        V5TraceEx.clickEvent("__Page__", "PhotoAlbum_N", "Delete", "1",imagesAdapter!!.selectedCount.toString(),null)

        showDeleteConfirmedDialog()
        V5TraceEx.contentShowEvent("__WINDOW__","PhotoRecybin","PD_Contact",null,null)
    }

    /**
     * Handles the dialog shown by showDeleteConfirmedDialog under the same anchor; the dialog is
     * dismissed before the chosen action runs.
     */
    @DialogEvent(anchor = "DeleteConfirmedDialog")
    fun onDeleteDialogClick(fragment: DialogFragment, which: Int) {
        fragment.dismiss()
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                doDelete()
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                V5TraceEx.clickEventWindow(
                    "PhotoRecybin",
                    "Cancel",
                    null,
                    "PD_Contact",
                    null
                )
            }
            else -> {

            }
        }
    }

    /**
     * The anchor string links this dialog to onDeleteDialogClick through the DialogEvent
     * annotation.
     */
    private fun showDeleteConfirmedDialog() {
        val builder = DialogHelper.ArgsBuilder()
            .title(resources.getString(R.string.action_operate))
            .message(Html.fromHtml(getString(R.string.v53_photo_recycle_delete_title)))
            .negativeBtn(resources.getString(R.string.exit_dialog_cancel))
            .positiveBtn(resources.getString(R.string.exit_dialog_confirm))
            .btnStyle(2)
            .anchor("DeleteConfirmedDialog")
        showDialog(StandardDialogFragment(), builder.build())
    }

    /**
     * Splits on choice mode as realRestore does; mode 1 hands the view model the excluded IDs
     * instead of the selected ones.
     */
    private fun doDelete() {

        V5TraceEx.clickEventWindow(
            "PhotoRecybin",
            "Confirm",
            null,
            "PD_Contact",
            null
        )

        // A choice mode other than 0 or 1 sends no request.
        if (imagesAdapter!!.chooser.choiceMode == 0) {
            val choiceImageIds =this.imagesAdapter!!.chooser.choiceImageIds
            deleteRecyclePhotoSingle(choiceImageIds, getImageInfos(choiceImageIds))
        } else if (imagesAdapter!!.chooser.choiceMode == 1) {
            val unchoiceImageIds =
                this.imagesAdapter!!.chooser.unchoiceImageIds
            deleteRecyclePhotoAll(unchoiceImageIds)
        }
    }

    /**
     * Leaves selection mode, shows the loading view and asks the view model for the albums again;
     * the answer returns through onGetRecycleAlbumsResult.
     */
    private fun display() {
        updatePhotosStatus(false)
        showBottomLayout(false)
        setTitle(resources.getString(R.string.v53_photo_recycle))
        this.photoComponent.displayLoadingView()
        viewModel!!.queryRecycleAlbums()
    }

    /**
     * Keeps the top bar in step with selectionState: in selection mode the title shows the
     * selected count and the top-left button cancels selection, otherwise it shows the plain title
     * and acts as Back.
     */
    private fun setCheckCount() {
        if (selectionState) {
            // With 3 photos selected the title uses v53_photo_choose filled with 3; with 0 it
            // shows the generic check_item text.
            val size = this.imagesAdapter!!.selectedCount
            setTitle(if (size > 0) getString(R.string.v53_photo_choose,size) else getString(R.string.check_item))

            if (this.imagesAdapter!!.isCheckAll())
                setChecked(true)
            else
                setChecked(false)

            topLeftButton.setImageDrawable(resources.getDrawable(R.drawable.pt_left_arrow_selector_cancle))
            topLeftButton.setOnClickListener(View.OnClickListener {
                if (selectionState) {
                    updatePhotosStatus(false)
                }
            })
        } else {
            setTitle(resources.getString(R.string.v53_photo_recycle))
            setChecked(false)
            topLeftButton.setImageDrawable(resources.getDrawable(R.drawable.pt_left_arrow_selector))
            topLeftButton.setOnClickListener(View.OnClickListener { onBackPressed() })
        }
    }

    /**
     * Any child returning RESULT_OK, such as the single photo screen started with code 1107, marks
     * this screen as changed and reloads it, whatever the request code.
     */
    override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        if (resultCode == Activity.RESULT_OK) {
            markChanged()
            refresh(false)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A Success result fills the adapter and list; an Error result picks an error view from its
     * numeric code.
     */
    private fun onGetRecycleAlbumsResult(recycleDataResult: Result<PhotoRepository.RecycleData>) {
        if (recycleDataResult is Result.Success) {
            val photoRecycleData = recycleDataResult.data
            // A successful result with no data is shown like an exception.
            if (photoRecycleData == null) {
                photoComponent.displayForException()
                showBottomLayout(false)
                return
            }
            val recycleAlbums = photoRecycleData.albums
            allPhotoCount = photoRecycleData.count.toLong()
            allPhotoSize = photoRecycleData.size
            // The adapter is created once and reused; later results only replace its data and
            // listeners.
            if (imagesAdapter == null) {
                imagesAdapter =
                    AllRecyclePhotosListAdapter(
                        this@PhotoRecycleActivity,
                        mediaQueryTask,
                        imageLoadTask,
                        false,
                        true
                    )
                imagesAdapter!!.setDefaultColumns(
                    resources.getInteger(R.integer.photo_recycle_columns)
                )
                imagesAdapter!!.setLoadingListener(this)
                imagesAdapter!!.setInitInfo("PhotoRecybin",-1)
                imagesAdapter!!.setPageResumed(true)
            }
            // savedInstanceState is kept from onCreate and applied on the first album result only.
            imagesAdapter!!.restoreState(savedInstanceState)
            savedInstanceState = null
            // Each selection change refreshes the title and keeps the select-all check box in step
            // with the adapter.
            imagesAdapter!!.setOnCheckNumberChangeListener {
                setCheckCount()
                setChecked(imagesAdapter!!.isCheckAll())
            }
            // Every group of the new data is expanded, so the list never shows a collapsed album.
            imagesAdapter!!.setOnDataChangeListener { allAlbums ->
                if (allAlbums == null || allAlbums.isEmpty()) return@setOnDataChangeListener
                for (i in allAlbums.indices) {
                    photoComponent.expandGroup(i)
                }
            }
            // A long press on a photo enters selection mode only when it is not already active.
            imagesAdapter!!.setImageLongClicklistener {

                if(!selectionState) {
                    V5TraceEx.clickEventPage("PhotoRecybin", "Batch_Process",null,null,null)
                    updatePhotosStatus(true)
                }
            }

            // Opening a photo flattens every album into one Album for CloudAlbumHolder, and i is
            // the position the viewer starts at.
            imagesAdapter!!.setImageClicklistener { albumList :List<Album>, image :ImageInfo, i : Int ->
                V5TraceEx.clickEvent("__PHOTO__","PhotoRecybin","Click_Photo", "1",image._id.toString(),null)

                val intent = Intent(
                    this,
                    RecyclePhotoSingleActivity::class.java
                )
                // type_photo 3 and is_cloud are read by RecyclePhotoSingleActivity.
                intent.putExtra("touch_photo_position", i)
                intent.putExtra("is_cloud", true)
                intent.putExtra("type_photo", 3)

                CloudAlbumHolder.setCurrentAlbum(generalAlbum(albumList))
                startActivityForResult(intent, 1107)
            }
            imagesAdapter!!.setGroupData(recycleAlbums)
            imagesAdapter!!.setAllcount(allPhotoCount.toInt())
            photoComponent.displayForHasPhotos()
            photoComponent.setListAdapter(imagesAdapter as LenovoExpandableListAdapter?)
            imagesAdapter!!.setGroupData(recycleAlbums)
            photoComponent.setOnScrollListener(imagesAdapter as AbsListView.OnScrollListener?)
            // Null or empty albums show the empty view, in which case the saved selection mode
            // stays in lastSelectionState.
            if (recycleAlbums == null || recycleAlbums.isEmpty()) {
                photoComponent.displayForNullPhotos()
            } else {
                for (i in recycleAlbums.indices) {
                    photoComponent.expandGroup(i)
                }
                photoComponent.displayForHasPhotos()
                // init forces the update even when selectionState already equals
                // lastSelectionState, so the adapter's check boxes and the bottom layout match the
                // restored mode.
                updatePhotosStatus(lastSelectionState,true)
                lastSelectionState = false
            }
        } else if (recycleDataResult is Result.Error) {
            // A missing extra counts as 4; codes 2, 6 and any other value show the empty view, the
            // unauthorized view and the exception view, and each hides the bottom layout.
            val i = recycleDataResult.extra?.result ?: 4
            when (i) {
                2 -> {
                    photoComponent.displayForNullPhotos()
                    showBottomLayout(false)
                }
                4 -> {
                    photoComponent.displayForException()
                    showBottomLayout(false)
                }
                6 -> {
                    photoComponent.displayForUnauthorized()
                    showBottomLayout(false)
                }
                else -> {
                    photoComponent.displayForException()
                    showBottomLayout(false)
                }
            }
        }
    }

    // Switches between selection mode and normal mode
    private fun updatePhotosStatus(choose: Boolean,init:Boolean = false) {
        // Does nothing when the mode is unchanged unless init is set. Leaving selection mode also
        // clears every check in the adapter.
        if (selectionState != choose || init) {
            selectionState = choose
            if (imagesAdapter != null) {
                imagesAdapter!!.showCheck(choose)
                imagesAdapter!!.notifyDataSetChanged()
            }
            if (choose) {
                showTopRightImageBtn(true)
                showBottomLayout(true)
                setCheckCount()
            } else {
                showTopRightImageBtn(false)
                showBottomLayout(false)
                if (imagesAdapter != null) {
                    imagesAdapter!!.clearAllCheck()
                    setCheckCount()
                }
            }
        }
    }

    /**
     * Any success marks the screen as changed. With data present, a toast shows full success or
     * the success and failure counts, and the list is reloaded; without data, nothing more is
     * shown.
     */
    private fun onDeleteResult(result: Result<PhotoRepository.RecycleDeleteResult>) {
        try {
            if (result is Result.Success) {
                markChanged()
                val photoRecycleDeleteResult = result.data
                if (photoRecycleDeleteResult != null) {
                    if (photoRecycleDeleteResult.failedCount == 0) {
                        ToastUtil.showMessage(
                            this@PhotoRecycleActivity,
                            getString(R.string.batch_deleted_success)
                        )
                    } else {
                        // With 8 deleted and 2 failed, the toast is the success text for 8
                        // directly followed by the error text for 2.
                        val success = getString(
                            R.string.v53_photo_recycle_delete_success,
                            photoRecycleDeleteResult.successCount
                        )
                        val error = getString(
                            R.string.v53_photo_recycle_delete_error,
                            photoRecycleDeleteResult.failedCount
                        )
                        ToastUtil.showMessage(this@PhotoRecycleActivity, success + error)

                    }
                    refresh(false)
                }
            } else if (result is Result.Error) {
                ToastUtil.showMessage(this@PhotoRecycleActivity, R.string.v53_photo_recycle_delete_failed)
            }
        } finally {
            // Clearing and observing again in finally happens whether the result was a success, an
            // error or an exception.
            viewModel!!.recycleDeleteResult.clear(this)
            viewModel!!.recycleDeleteResult.observe(this) { onDeleteResult(it) }
        }
    }

    /**
     * Both delete helpers only forward to the view model; the result comes back through
     * onDeleteResult.
     */
    private fun deleteRecyclePhotoSingle(deleteids: List<Long>, imageInfos: List<ImageInfo>) {
        viewModel!!.deleteRecyclePhotoSingle(deleteids, imageInfos)
    }


    private fun deleteRecyclePhotoAll(ids: List<Long>) {
        viewModel!!.deleteRecyclePhotoAll(ids)
    }

    /**
     * The progress dialog from the restore request is dismissed first. sucCount and errmsg are
     * filled only on the matching branch, so the End_rs event reports the count on success and the
     * message on failure.
     */
    private fun onRestoreResult(result: Result<PhotoRepository.RecycleRecoverResult>) {
        dismissProgressDialog()
        var errmsg: String? = null
        var sucCount = 0
        try {
            if (result is Result.Success) {
                markChanged()
                val photoRecycleRecoverResult = result.data
                // Success with no data still reloads and still reports the End_rs event, with 0 as
                // the count.
                if (photoRecycleRecoverResult != null) {
                    sucCount = photoRecycleRecoverResult.successCount
                    if (photoRecycleRecoverResult.failedCount == 0) {
                        ToastUtil.showMessage(
                            this@PhotoRecycleActivity,
                            getString(R.string.v53_photo_recycle_all_restore_success,photoRecycleRecoverResult.successCount)
                        )
                    } else {
                        val success = getString(
                            R.string.v53_photo_recycle_restore_success,
                            photoRecycleRecoverResult.successCount
                        )
                        val error = getString(
                            R.string.v53_photo_recycle_restore_error,
                            photoRecycleRecoverResult.failedCount
                        )
                        ToastUtil.showMessage(this@PhotoRecycleActivity, success + error)
                    }
                } else {
                    ToastUtil.showMessage(
                        this@PhotoRecycleActivity,
                        getString(R.string.v53_restore_fail_network_empty)
                    )
                }
                V5TraceEx.performanceEvent("PhotoRecybin", "End_rs", null, null, null, "1", null, null, null, sucCount.toString(), null)
                // Passing true also reloads the cloud photo data, since restored photos return to
                // the cloud album.
                refresh(true)

            } else if (result is Result.Error) {
                // On error, extra carries the failure count and message; a count above 0 chooses
                // the message with the number, and otherwise a general network failure text is
                // shown.
                val photoRecycleRecoverResult = result.extra

                if (photoRecycleRecoverResult != null) {
                    errmsg = photoRecycleRecoverResult.errmsg
                    if (photoRecycleRecoverResult.failedCount > 0) {
                        ToastUtil.showMessage(
                            this@PhotoRecycleActivity,
                            getString(
                                R.string.v53_restore_fail_network,
                                photoRecycleRecoverResult.failedCount
                            )
                        )
                    } else {
                        ToastUtil.showMessage(
                            this@PhotoRecycleActivity,
                            getString(R.string.v53_restore_fail_network_empty)
                        )
                    }
                } else {
                    ToastUtil.showMessage(
                        this@PhotoRecycleActivity,
                        getString(R.string.v53_restore_fail_network_empty)
                    )
                }
                V5TraceEx.performanceEvent("PhotoRecybin", "End_rs", null, null, null, "0", null, errmsg, null, null, null)
            }
        } finally {
            // The restore observer is cleared and registered again for every outcome, as in
            // onDeleteResult.
            viewModel!!.recycleRecoverResult.clear(this)
            viewModel!!.recycleRecoverResult.observe(this) { onRestoreResult(it) }
        }

    }

    /**
     * Reports the start event with the number of chosen IDs, shows the restoring dialog and starts
     * the request; the answer arrives in onRestoreResult.
     */
    private fun restoreRecyclePhotoSingle(
        restoreids: List<Long>,
        imageInfos: List<ImageInfo>
    ) {
        V5TraceEx.performanceEvent("PhotoRecybin", "Start_rs", null, null, null, null,null,null,null, restoreids.size.toString(),null)
        showProgressDialog(getString(R.string.v53_restore_doing))
        viewModel!!.restoreRecyclePhotoSingle(restoreids, imageInfos)
    }


    private fun restoreRecyclePhotoAll(ids: List<Long>) {
        // The reported count is the total minus the exclusions, so 120 photos with 5 excluded
        // report "115".
        V5TraceEx.performanceEvent("PhotoRecybin", "Start_rs", null, null, null, null,null,null,null,(allPhotoCount - ids.size).toString(),null)
        showProgressDialog(getString(R.string.v53_restore_doing))
        // The view model receives the full count and the excluded IDs, not a list of the photos to
        // restore.
        viewModel!!.restoreRecyclePhotoAll(allPhotoCount.toInt(), ids)
    }

    /**
     * Both preload types are marked dirty so that other screens load again. Only a restore also
     * sets the reload flag, reloads the photo statistics and reloads the view model data, before
     * display() queries the albums again.
     */
    private fun refresh(isRestore: Boolean) {
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_RECYCLE_PHOTO")
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO")

        if (isRestore) {
            SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", true)
            StatisticsInfoDataSource.getInstance(applicationContext).reloadPhotoData()

            viewModel!!.loadData()
        }

        display()
    }

    /**
     * Called when the adapter reports a loading failure: a toast appears, the exception view is
     * shown and selection mode is left.
     */
    override fun onFailed() {
        ToastUtil.showMessage(this, R.string.lenovouser_forget_failure)
        photoComponent.displayForException()
        showBottomLayout(false)
        showTopRightImageBtn(false)
        updatePhotosStatus(false)
    }

    /**
     * Counts only the images already loaded into each album, while the total count comes from the
     * server. Albums holding 3 and 4 loaded images give an images count of 7, whatever
     * allPhotoCount is, for example 120.
     */
    private fun generalAlbum(albumList: List<Album>) : Album {
        val album = Album()
        album.setTotalImageCount(allPhotoCount.toInt())
        var imageCount = 0
        val imageInfoList = LinkedList<ImageInfo>()
        for (i in albumList.indices) {
            val avalidInfos = albumList[i].imagesList
            for (j in avalidInfos.indices) {
                ++imageCount
                imageInfoList.add(avalidInfos[j])
            }

        }
        album.setImagesCount(imageCount)
        album.setImagesList(imageInfoList)
        return album
    }

    // In select-all mode the size of the unselected photos is subtracted from the total size
    private suspend fun getChooseImageSize() : Long {
        // The nested scan runs on Dispatchers.Default. In mode 1 with allPhotoSize 1000 and two
        // unselected photos of 100 and 50 bytes, the result is 1000 - 150 = 850.
        return withContext(Dispatchers.Default) {
            var imagesSize = 0L
            var idv: Long?

            val loadAlbum = imagesAdapter!!.loadAlbum
            // In mode 0 the sizes of the chosen IDs found in the loaded albums are added, and IDs
            // not loaded yet add nothing.
            if (imagesAdapter!!.chooser.choiceMode == 0) {
                val choiceImageIds = imagesAdapter!!.chooser.choiceImageIds
                for (i in choiceImageIds.indices) {
                    idv = choiceImageIds[i]
                    for (j in loadAlbum.indices) {
                        for (k in loadAlbum[j]!!.imagesList.indices) {
                            val id = loadAlbum[j]!!.imagesList[k]._id
                            if (idv != null && idv == id) {
                                imagesSize += loadAlbum[j]!!.imagesList[k].size
                                // The break leaves only the album being scanned, so the search for
                                // the same ID goes on in the following albums.
                                break
                            }
                        }
                    }
                }
            } else if (imagesAdapter!!.chooser.choiceMode == 1) {
                val unchoiceImageIds = imagesAdapter!!.chooser.unchoiceImageIds
                for (i in unchoiceImageIds.indices) {
                    idv = unchoiceImageIds[i]
                    for (j in loadAlbum.indices) {
                        for (k in loadAlbum[j]!!.imagesList.indices) {
                            val id = loadAlbum[j]!!.imagesList[k]._id
                            if (idv != null && idv == id) {
                                imagesSize += loadAlbum[j]!!.imagesList[k].size
                                break
                            }
                        }
                    }
                }
                // Any choice mode other than 0 or 1 leaves the size at 0.
                imagesSize = allPhotoSize - imagesSize
            }
            imagesSize
        }
    }

    /**
     * Page event "2" marks entry; tranceExEnd sends "3" with the milliseconds shown.
     */
    private fun tranceExStart() {
        timeStamp = System.currentTimeMillis()

        V5TraceEx.pageViewEvent("PhotoRecybin", "2", null, null)
    }

    private fun tranceExEnd() {
        V5TraceEx.pageViewEvent("PhotoRecybin","3", (System.currentTimeMillis() - timeStamp).toString(),  null)
    }

    /**
     * Returns the ImageInfo objects in album order rather than in the order of ids, and a null or
     * empty list gives an empty result without a scan.
     */
    private fun getImageInfos(ids :List<Long>?) : List<ImageInfo>{
        val imageInfos = ArrayList<ImageInfo>()
        if (ids == null || ids.isEmpty()) return imageInfos

        for (i in 0 until  imagesAdapter!!.loadAlbum.size) {
            for (j in 0 until imagesAdapter!!.loadAlbum[i]!!.imagesList.size) {

                // An ID listed twice adds the same ImageInfo twice, and IDs not found in the
                // loaded albums add nothing.
                for (k in ids.indices) {

                    if (ids[k] == imagesAdapter!!.loadAlbum[i]!!.imagesList[j]._id
                    ) {
                        imageInfos.add(imagesAdapter!!.loadAlbum[i]!!.imagesList[j])
                    }
                }
            }
        }
        return imageInfos
    }

    /**
     * The left button is always shown; the right button is shown only when a drawable is given.
     * The layout is then shown, and callers may hide it again.
     */
    fun initBottomBtn(leftBtn: Drawable?, rightBtn: Drawable?) {
        bottomLeftImgBtn.setImageDrawable(leftBtn)
        bottomLeftImgBtn.visibility = View.VISIBLE
        if (rightBtn != null) {
            bottomRightImgBtn.setImageDrawable(rightBtn)
            bottomRightImgBtn.visibility = View.VISIBLE
            showBottomRightBtn(true)
        } else {
            showBottomRightBtn(false)
        }
        showBottomLayout(true)
    }

    /**
     * The base class is always told to hide its bottom layout; this screen shows or hides only its
     * own operationLayout.
     */
    override fun showBottomLayout(show: Boolean) {
        super.showBottomLayout(false)
        if (show) {
            operationLayout?.visibility = View.VISIBLE
        } else {
            operationLayout?.visibility = View.GONE
        }
    }
}
