/*
 * Shows photos from a cloud recycle bin in a pager and lets the user restore or permanently delete
 * the photo on screen. A restore first goes through viewModel.startAction. Its ActionResult can
 * open a network, mobile-data or cloud-space dialog, or, on FINISH, call
 * restoreRecyclePhotoSingle, whose outcome reaches onRestoreResult. A delete goes from a
 * confirmation dialog through deleteRecyclePhotoSingle to onDeleteResult. On success, both paths
 * drop the photo from the adapter with changeImageList, adjust the counts of CloudAlbumHolder's
 * current album and mark the preload caches dirty.
 */
package com.lenovo.leos.cloud.sync.photo.activity

import android.content.DialogInterface
import android.os.Bundle
import android.text.Html
import android.view.View

import androidx.fragment.app.DialogFragment

import com.lenovo.base.lib.LogHelper
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment
import com.lenovo.leos.cloud.sync.common.widget.ViewPagerFixed
import com.lenovo.leos.cloud.sync.photo.model.PhotoRepository
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper
import com.lenovo.leos.cloud.sync.photo.view.GalleryPagerAdapter
import com.lenovo.leos.cloud.v5track.V5TraceEx

import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Recycle-bin variant of GalleryActivity; it also receives payment results through
 * PayFinishCallBack so a restore can be retried after a purchase.
 */
abstract class RecycleGalleryActivity : GalleryActivity(), PayFinishCallBack {

    override val galleryType: GalleryType get() = GalleryType.RECYCLE

    /**
     * Assigned first thing in onCreate; every observer and action below goes through it.
     */
    private lateinit var viewModel: PhotoViewModel

    /**
     * The three observers are registered before the base onCreate runs, so viewModel is already
     * initialised by the time the base setup executes.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel = getViewModel()
        viewModel.getAction().observe(this, this::onActionResult)
        viewModel.recycleRecoverResult.observe(this, this::onRestoreResult)
        viewModel.recycleDeleteResult.observe(this, this::onDeleteResult)
        super.onCreate(savedInstanceState)
    }

    override fun contentShowReport(position: Int) {
        LogHelper.d("GalleryActivity", " contentShowReport--Recycle--mCurrentPosition--->$position")
        // A position of -1 means there is no current item, so nothing is reported.
        if (position == -1) return
        V5TraceEx.contentShowEvent(
            "PhotoRecybin", "Photo", "Sphoto",
            mGalleryPagerAdapter.getItem(position)?._id?.toString()
        )
    }

    override fun generalAdapter(): GalleryPagerAdapter {
        val adapter = object : GalleryPagerAdapter(
            this@RecycleGalleryActivity, mediaQueryTask, imageLoadTask, album, albumType, photoType, enterPosition
        ) {
            // Only the last row triggers paging, and only while items remain unloaded. The request
            // is clamped to what is left: with a hypothetical page size of 20, count 95 and 80
            // loaded, 80 + 20 > 95, so it asks for 15 starting at offset 80. Returns true when a
            // load was started.
            override fun loadMoreImagesIfNeed(position: Int): Boolean {
                LogUtil.d("GalleryPagerAdapter", "loadMoreImagesIfNeed position $position loading more")
                return if (isFinalRow(position) && !isAllLoad()) {
                    if (loadImageInfoNumber + PagedPhotoHelper.DEFAULT_PAGE_COUNT > count) {
                        helper.loadPagedImages(loadImageInfoNumber, count - loadImageInfoNumber)
                    } else {
                        helper.loadPagedImages(loadImageInfoNumber, PagedPhotoHelper.DEFAULT_PAGE_COUNT)
                    }
                    true
                } else {
                    false
                }
            }
        }
        adapter.setLoadingListener(object : PagedPhotoHelper.LoadingListener {
            // A failed page load shows a toast, waits 200 ms on the calling thread and then closes
            // the activity.
            override fun onFailed() {
                ToastUtil.showMessage(this@RecycleGalleryActivity, com.lenovo.leos.cloud.sync.R.string.lenovouser_forget_failure)

                try {
                    Thread.sleep(200L)
                } catch (e: Exception) {
                    e.printStackTrace()
                }

                finish()
            }

            override fun onSuccess() {
            }
        })
        return adapter
    }

    /**
     * Restore starts here. startAction receives the photo size and a DownLoadInfo, which comes
     * back as result.extra in onActionResult.
     */
    override fun downPicture(v: View?) {
        V5TraceEx.clickEventPage("PhotoRecybin", "Restore", "2", "1", null)
        // Nothing happens when the adapter has no item at mCurrentPosition or the view is null.
        val task = mGalleryPagerAdapter.getItem(mCurrentPosition)
        if (v != null && task != null) {
            LogUtil.w("GalleryActivity", "downPicture task $task position $mCurrentPosition")
            showLoadingDialog(getString(com.lenovo.leos.cloud.sync.R.string.loading_dialog_text))
            viewModel.startAction(task.size, extra = DownLoadInfo(task, mCurrentPosition))
        }
    }

    /**
     * Pairs the photo with the pager position it had when the restore was requested; the FINISH
     * branch of onActionResult unpacks it.
     */
    data class DownLoadInfo(val info: ImageInfo, val position: Int)

    /**
     * Bound by anchor to the dialog built with anchor "NetError" in onActionResult; only the
     * positive button opens the system network settings.
     */
    @DialogEvent(anchor = "NetError")
    private fun onNetErrorDialogConfirmed(dialog: DialogFragment, which: Int) {
        dialog.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            NetworksUtil.opentNetworkSettingActivity(this)
        }
    }

    /**
     * Bound to the "DataTraffic" dialog. Confirming turns off the Wi-Fi-only rule for photos and
     * then reruns the restore request for the current item.
     */
    @DialogEvent(anchor = "DataTraffic")
    private fun onDataTrafficDialogConfirmed(dialog: DialogFragment, which: Int) {
        dialog.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false)
            LogUtil.d("GalleryActivity", "onDataTrafficDialogConfirmed")
            resetDownloadTask()
        }
    }

    /**
     * Re-issues the same startAction request as downPicture, for the item currently shown. Used
     * after the mobile-data confirmation and after a successful payment.
     */
    private fun resetDownloadTask() {

        showLoadingDialog(getString(com.lenovo.leos.cloud.sync.R.string.loading_dialog_text))
        val task = mGalleryPagerAdapter.getItem(mCurrentPosition)
        LogUtil.w("GalleryActivity", "resetDownloadTask reset task $task  position $mCurrentPosition")
        // The loading dialog is already up at this point, so it must be dismissed when there is no
        // item to restore.
        if (task == null) { dismissDialog(); return }
        viewModel.startAction(task.size, extra = DownLoadInfo(task, mCurrentPosition))
    }

    /**
     * Dispatches the pre-check outcome of startAction.
     */
    private fun onActionResult(result: BaseEntryViewModel.ActionResult) {
        try {
            when (result.action) {
                // For NETWORK, a true result shows the mobile-data warning (anchor "DataTraffic")
                // and a false one shows the non-cancelable no-network dialog (anchor "NetError").
                BaseEntryViewModel.Action.NETWORK -> {
                    if (result.result) showTipDialog(
                        DialogHelper.ArgsBuilder()
                            .title(getString(com.lenovo.leos.cloud.sync.R.string.v6_data_flow_consumption_tips_title))
                            .message(getString(com.lenovo.leos.cloud.sync.R.string.v6_data_flow_consumption_tips_content))
                            .positiveBtn(getString(com.lenovo.leos.cloud.sync.R.string.exit_dialog_continue))
                            .negativeBtn(getString(com.lenovo.leos.cloud.sync.R.string.exit_dialog_cancel))
                            .cancelable(true)
                            .anchor("DataTraffic")
                            .build()
                    ) else showTipDialog(
                        DialogHelper.ArgsBuilder()
                            .title(getString(com.lenovo.leos.cloud.sync.R.string.net_title))
                            .message(getString(com.lenovo.leos.cloud.sync.R.string.net_not_connect))
                            .positiveBtn(getString(com.lenovo.leos.cloud.sync.R.string.netsetting))
                            .negativeBtn(getString(com.lenovo.leos.cloud.sync.R.string.cancel))
                            .cancelable(false)
                            .anchor("NetError")
                            .build()
                    )
                }
                BaseEntryViewModel.Action.USERSPACE -> showSpaceFullTipDialog(
                    result.possibleSize,
                    result.availableCloudSpace
                )
                // FINISH expects extra to be the DownLoadInfo set by downPicture or
                // resetDownloadTask. The photo's _id becomes the single-element id list for the
                // restore.
                BaseEntryViewModel.Action.FINISH -> {
                    val list = mutableListOf<Long>()
                    val downloadInfo = result.extra as DownLoadInfo
                    val info = downloadInfo.info
                    val position = downloadInfo.position
                    LogUtil.d("GalleryActivity", "onActionResult Finish $info $position")
                    list.add(info._id)
                    restoreRecyclePhotoSingle(info, position, list)
                }
                else -> {
                }
            }
        } finally {
            // Runs in finally, so it happens even if a branch throws. The observer is cleared and
            // registered again after every delivered result.
            viewModel.getAction().clear(this)
            viewModel.getAction().observe(this, this::onActionResult)
        }
    }

    /**
     * Only a code of 0 retries the restore; any other payment result is ignored.
     */
    override fun onPayFinish(code: Int, info: String?, extra: Any?) {
        if (code == 0) {
            resetDownloadTask()
        }
    }

    /**
     * Dismisses the loading dialog first, then shows the space dialog with event type 2, tagged
     * with the page name "PhotoRecybin".
     */
    private fun showSpaceFullTipDialog(possibleSize: Long, availableCloudSpace: Long) {
        dismissDialog()
        SpaceWebViewDialogFragment()
            .setSpaceInfo(possibleSize, availableCloudSpace)
            .setEventType(2)
            .setPageFrom("PhotoRecybin")
            .show(supportFragmentManager, SpaceWebViewDialogFragment::class.java.simpleName)
    }

    /**
     * Receives the outcome of restoreRecyclePhotoSingle. The loading dialog is dismissed up front
     * for both success and error.
     */
    private fun onRestoreResult(result: Result<PhotoRepository.RecycleRecoverResult>) {
        dismissDialog()
        try {
            when (result) {
                is Result.Success -> {
                    markChanged()
                    val task = mGalleryPagerAdapter.getItem(mCurrentPosition)
                    LogUtil.w("GalleryActivity", "onRestoreResult reset task $task  position $mCurrentPosition")
                    // The string returned by changeImageList is not shown. Instead, the current
                    // album's totalImageCount drops by one and the restored item is removed from
                    // its imagesList.
                    if (task != null)
                        changeImageList(
                            task, mCurrentPosition,
                            com.lenovo.leos.cloud.sync.R.string.photo_toast_no_photo,
                            com.lenovo.leos.cloud.sync.R.string.v53_photo_recycle_all_restore_success
                        ).let {
                            CloudAlbumHolder.getCurrentAlbum().also { album ->
                                album.totalImageCount -= 1
                                album.imagesList.remove(task)
                            }
                        }

                    //恢复成功
                    ToastUtil.showMessageZui(this, com.lenovo.leos.cloud.sync.R.string.v53_photo_recycle_all_restore_success_single)
                    refresh(true)
                    V5TraceEx.performanceEvent("PhotoRecybin", "End_rs", null, null, null, "1", null, null, null, "1", null)
                }
                is Result.Error -> {
                    val resultCode = result.resultCode
                    // A network-type error code, or a code of 4, shows the failure toast without
                    // marking caches dirty. Every other error shows the same toast and also calls
                    // refresh.
                    if (ResultCodeUtil.isResultNetErr(resultCode) || 4 == resultCode) {
                        ToastUtil.showMessageZui(this, com.lenovo.leos.cloud.sync.R.string.v53_restore_fail_network_single)
                        //恢复失败
                        V5TraceEx.performanceEvent("PhotoRecybin", "End_rs", null, null, null, "0", null, java.lang.String.valueOf(resultCode), null, null, null)

                    } else {
                        ToastUtil.showMessageZui(this, com.lenovo.leos.cloud.sync.R.string.v53_restore_fail_network_single)
                        refresh(true)//失败刷新云相册
                        //恢复失败
                        V5TraceEx.performanceEvent("PhotoRecybin", "End_rs", null, null, null, "0", null, java.lang.String.valueOf(resultCode), null, null, null)

                    }
                }
                else -> {
                }
            }
        } finally {
            // Same clear-then-observe step as in onActionResult, also run in finally.
            viewModel.recycleRecoverResult.clear(this)
            viewModel.recycleRecoverResult.observe(this, this::onRestoreResult)
        }

    }

    /**
     * Logs the restore start event and hands both the id list and the photo to the view model; the
     * result arrives through recycleRecoverResult.
     */
    private fun restoreRecyclePhotoSingle(image: ImageInfo, position: Int, restoreids: List<Long>) {
        V5TraceEx.performanceEvent("PhotoRecybin", "Start_rs", null, null, null, null, null, null, null, "1", null)
        viewModel.restoreRecyclePhotoSingle(restoreids, mutableListOf(image))
    }


    /**
     * Bound to the "DELETE" dialog built in deletePicture.
     */
    @DialogEvent(anchor = "DELETE")
    fun onDeleteConfirmed(dialog: DialogFragment, which: Int) {
        dialog.dismiss()
        // -1 is DialogInterface.BUTTON_POSITIVE. The delete button is disabled here and re-enabled
        // in onDeleteResult's finally block, or in deleteRecyclePhotoSingle when there is no item,
        // which blocks a second request while one is running.
        if (which == -1) {
            enableDeleteBtn(false)
            val image = mGalleryPagerAdapter.getItem(mCurrentPosition)
            LogUtil.d("GalleryActivity", "onDeleteConfirmed $image $mCurrentPosition")
            deleteRecyclePhotoSingle(image)
        }
    }

    /**
     * The confirmation dialog only appears when the adapter reports mCurrentPosition as inside its
     * current page.
     */
    override fun deletePicture(v: View?) {
        if (mGalleryPagerAdapter.isInCurPage(mCurrentPosition)) {
            showTipDialog(
                DialogHelper.ArgsBuilder()
                    .title(getString(com.lenovo.leos.cloud.sync.R.string.dialog_delete_photo_confirm_title))
                    .message(Html.fromHtml(getString(com.lenovo.leos.cloud.sync.R.string.v53_photo_recycle_delete_title)))
                    .positiveBtn(getString(com.lenovo.leos.cloud.sync.R.string.exit_dialog_confirm))
                    .negativeBtn(getString(com.lenovo.leos.cloud.sync.R.string.exit_dialog_cancel))
                    .cancelable(false)
                    .anchor("DELETE")
                    .btnStyle(2)
                    .build()
            )
        }
    }

    /**
     * Receives the outcome of deleteRecyclePhotoSingle.
     */
    private fun onDeleteResult(result: Result<PhotoRepository.RecycleDeleteResult>) {
        try {
            when (result) {
                is Result.Success -> {
                    markChanged()
                    val image = mGalleryPagerAdapter.getItem(mCurrentPosition)
                    LogUtil.d("GalleryActivity", "onDeleteResult $image $mCurrentPosition")
                    // With an item present, the toast shows the message returned by
                    // changeImageList: the empty-album text, or the success text when photos
                    // remain. Without an item, it shows the plain success text.
                    if (image != null) {
                        changeImageList(
                            image, mCurrentPosition,
                            com.lenovo.leos.cloud.sync.R.string.photo_toast_no_photo,
                            com.lenovo.leos.cloud.sync.R.string.batch_deleted_success
                        ).let { ToastUtil.showMessageZui(this, it) }
                    } else ToastUtil.showMessageZui(
                        this,
                        getString(com.lenovo.leos.cloud.sync.R.string.batch_deleted_success)
                    )
                    refresh(false)
                    // Only totalImageCount is lowered here; unlike the restore path, the item is
                    // not removed from the album's imagesList.
                    CloudAlbumHolder.getCurrentAlbum().let { it.totalImageCount -= 1 }
                }
                else -> ToastUtil.showMessageZui(this, getString(com.lenovo.leos.cloud.sync.R.string.batch_deleted_fail))
            }
        } finally {
            // The finally block always closes the loading dialog, re-enables the delete button and
            // re-registers the observer, whatever the outcome.
            dismissDialog()
            enableDeleteBtn(true)
            viewModel.recycleDeleteResult.clear(this)
            viewModel.recycleDeleteResult.observe(this, this::onDeleteResult)
        }
    }


    /**
     * The recycle bin does not offer the detail, album-selection or backup actions; calling any of
     * them throws.
     */
    override fun showDetail() {
        throw RuntimeException("RecycleGalleryActivity do not support showDetail")
    }

    override fun selectAlbum() {
        throw RuntimeException("RecycleGalleryActivity do not support selectAlbum")
    }

    override fun backup(position: Int) {
        throw RuntimeException("RecycleGalleryActivity do not support backup")
    }

    /**
     * A null item re-enables the button that onDeleteConfirmed disabled and stops there; otherwise
     * the photo's _id and the photo itself are sent to the view model.
     */
    private fun deleteRecyclePhotoSingle(image: ImageInfo?) {
        if (image == null) {
            enableDeleteBtn(true)
            return
        }
        showLoadingDialog(getString(com.lenovo.leos.cloud.sync.R.string.deleting))
        V5TraceEx.clickEventPage("PhotoRecybin", "Delete", "2", "1", null)
        viewModel.deleteRecyclePhotoSingle(mutableListOf(image._id), mutableListOf(image))
    }


    /**
     * Marks the recycle and cloud photo preloads dirty and stores the cloud-photo reload flag. The
     * argument does not change what happens.
     */
    private fun refresh(refresh: Boolean) {
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_RECYCLE_PHOTO")
        PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO")
        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", true)
    }

    /**
     * Removes the photo from the adapter, then copies album[0].imagesCount into CloudAlbumHolder's
     * current album. Returns the resId1 text and finishes the activity when the count has reached
     * 0. Otherwise it keeps the pager index in range and returns the resId2 text.
     */
    private fun changeImageList(image: ImageInfo, position: Int, resId1: Int, resId2: Int): String {
        mGalleryPagerAdapter.deleteImage(image)
        CloudAlbumHolder.getCurrentAlbum().imagesCount = album[0].imagesCount
        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", true)
        val viewPager = findViewById<ViewPagerFixed>(com.lenovo.leos.cloud.sync.R.id.view_pager)
        return if (album[0].imagesCount <= 0) {
            getString(
                resId1
            ).also { finish() }
        } else {
            // Example: with 5 photos, deleting the one at position 4 leaves a count of 4. Since 4
            // >= 4, the pager moves to 3; for position 2, it stays at 2.
            if (position >= album[0].imagesCount) {
                viewPager.currentItem = position - 1
            } else {
                viewPager.currentItem = position
            }
            getString(resId2)
        }.also { updateCount(viewPager.currentItem) }
    }

    override val photoType get() = 4
}
