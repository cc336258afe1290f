/*
 * Shows photos from the user's cloud album in a swipeable pager, extending GalleryActivity with
 * the CLOUD gallery type and refusing album selection and backup. Share, download, delete and
 * detail actions each take the adapter item at mCurrentPosition and pass the work to
 * PhotoViewModel. The view model's three LiveData results come back through observers registered
 * in onCreate. Each result handler calls clear on its LiveData and observes it again in a finally
 * block. Download checks cloud space first and then either restores the photo or shows a
 * space-full dialog. Details open in a bottom PopupWindow whose open state survives activity
 * recreation through the "DetailShowing" flag.
 */
package com.lenovo.leos.cloud.sync.photo.activity

import android.Manifest
import android.app.Activity
import android.content.DialogInterface
import android.content.Intent
import android.content.res.Configuration
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import org.koin.androidx.viewmodel.ext.android.getViewModel

import com.lenovo.base.lib.LogHelper
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.ExternalStorage
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.common.util.resultCode.ResultCodeUtil
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageDetail
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.CloudAlbumHolder
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoRestorePreTask
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator
import com.lenovo.leos.cloud.sync.common.util.TextUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment
import com.lenovo.leos.cloud.sync.common.widget.ViewPagerFixed
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper
import com.lenovo.leos.cloud.sync.photo.util.PhotoDetailHelper
import com.lenovo.leos.cloud.sync.photo.view.CloudGalleryPagerAdapter
import com.lenovo.leos.cloud.sync.photo.view.GalleryPagerAdapter
import com.lenovo.leos.cloud.v5track.V5TraceEx

import java.util.ArrayList
import java.util.UUID

/**云图库*/
abstract class CloudGalleryActivity : GalleryActivity(), PayFinishCallBack {
    /**
     * Bottom popup with the photo details. It is non-null only while shown, because its dismiss
     * listener sets it back to null. Its showing state decides whether a tap or back press is
     * consumed and whether "DetailShowing" is saved.
     */
    private var mPopupWindow: PopupWindow? = null
    /**
     * Assigned in onCreate through Koin's getViewModel. Being lateinit, any access before onCreate
     * throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: PhotoViewModel
    override val galleryType: GalleryType get() = GalleryType.CLOUD
    /**
     * Album selection is not offered in this gallery, so any call ends in a RuntimeException.
     */
    override fun selectAlbum() {
        throw RuntimeException("CloudGalleryActivity do not support selectAlbum")
    }

    /**
     * Backup is likewise unsupported and throws if called.
     */
    override fun backup(position: Int) {
        throw RuntimeException("CloudGalleryActivity do not support backup")
    }

    /**
     * These three task overrides only return the superclass getters unchanged.
     */
    override val imageQueryTask: ImageQueryTask get() {
        return super.imageQueryTask
    }

    override val imageLoadTask: ImageLoadTask get() {
        return super.imageLoadTask
    }

    override val mediaQueryTask: MediaQueryTask get() {
        return super.mediaQueryTask
    }

    /**
     * The view model and its observers are set up before super.onCreate, so getPhotoViewModel
     * already returns an initialized instance while the superclass creates itself.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        viewModel = getViewModel()
        viewModel.photoDetail.observe(this) { result ->
            onGetPhotoDetailResult(result)
        }
        viewModel.singleDeleteResult.observe(this) { result ->
            onDeleteResult(result)
        }
        viewModel.getAction().observe(this) { result ->
            onActionResult(result)
        }
        super.onCreate(savedInstanceState)
    }

    override fun generalAdapter(): GalleryPagerAdapter {
        // The anonymous adapter subclass returns false from loadMoreImagesIfNeed, so the pager
        // never asks for another page and only shows the images it was built with.
        return object : CloudGalleryPagerAdapter(this@CloudGalleryActivity, mediaQueryTask, imageLoadTask, album, albumType, photoType, enterPosition) {
            override fun loadMoreImagesIfNeed(position: Int): Boolean {
                // CloudGalleryActivity has no more photo
                return false
            }
        }.apply {
            // A successful load needs no action. A failed load shows a toast and closes the
            // activity.
            setLoadingListener(object : PagedPhotoHelper.LoadingListener {
                override fun onSuccess() {
                }

                override fun onFailed() {
                    ToastUtil.showMessageZui(this@CloudGalleryActivity, R.string.lenovouser_forget_failure)
                    try {
                        // Pauses whichever thread calls onFailed for 200 ms before finish().
                        Thread.sleep(200)
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                    finish()
                }

            })
        }
    }

    /**
     * The flag is written only while the popup is showing. onRestoreInstanceState reads it back to
     * reopen the details.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        if (mPopupWindow?.isShowing == true) {
            outState.putBoolean("DetailShowing", true)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // For request code 613, RESULT_OK only redraws the adapter's pages. Any other code or
        // result goes straight on to super.
        if (requestCode == 613) {
            LogUtil.d(TAG, "会员免广告 result $resultCode")
            if (resultCode == Activity.RESULT_OK) {
                mGalleryPagerAdapter?.notifyDataSetChanged()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // The old popup is not rebuilt. showDetail queries the current item's details again, and
        // the popup appears only when that result arrives.
        if (savedInstanceState.getBoolean("DetailShowing")) {
            showDetail()
        }
    }

    /**
     * Bound by DialogEvent to the "PermissionTip" anchor, which is used by the permission dialogs
     * in share and downPicture. Only the positive button requests the two storage permissions.
     */
    @DialogEvent(anchor = "PermissionTip")
    private fun onPermissionTip(dialog: DialogFragment, which: Int) {
        dialog.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE), false)
        }
    }

    /**
     * 分享照片
     */
    override fun share() {
        // Quietly does nothing if there is no adapter or no item at mCurrentPosition.
        val adapter = mGalleryPagerAdapter ?: return
        val image = adapter.getItem(mCurrentPosition)
        LogUtil.d(TAG, "share mCurrentPosition $mCurrentPosition image = $image")
        image ?: return

        // The permission check comes before the storage check. A missing permission shows the tip
        // dialog, and missing storage shows a toast. Either case returns without downloading.
        if (!ExternalStorageHelper.hasStoragePermissions(this)) {
            showTipDialog(
                    DialogHelper.ArgsBuilder()
                            .title(getString(R.string.v55_tips_permission_lost_title))
                            .message(getString(R.string.v68_photo_recover_permission_warning))
                            .positiveBtn(getString(R.string.v52_contact_permission_dialog_confirm))
                            .negativeBtn(getString(R.string.text_cancel))
                            .anchor("PermissionTip")
                            .build()
            )
            return
        }
        if (!ExternalStorage.isStorageExist(this)) {
            ToastUtil.showMessageZui(applicationContext, getString(R.string.v55_read_storage_need_permission))
            return
        }
        // Only when both checks pass does it download, passing a one-element list with the current
        // image.
        downloadPhoto(null, null, ArrayList<ImageInfo>().apply { add(image) })
    }

    /**
     * Hands the instance created in onCreate to the base class.
     */
    override fun getPhotoViewModel(): PhotoViewModel = viewModel

    /**下载照片*/
    override fun downPicture(v: View?) {
        // Uses the same guards as share. Instead of downloading directly, it calls
        // refreshCloudSpace, and the action result in onActionResult then chooses between a
        // restore and the space-full dialog.
        val adapter = mGalleryPagerAdapter ?: return
        val image = adapter.getItem(mCurrentPosition)
        LogUtil.d(TAG, "downPicture mCurrentPosition $mCurrentPosition image = $image")
        image ?: return
        if (!ExternalStorageHelper.hasStoragePermissions(this)) {
            showTipDialog(
                    DialogHelper.ArgsBuilder()
                            .title(getString(R.string.v55_tips_permission_lost_title))
                            .message(getString(R.string.v68_photo_recover_permission_warning))
                            .positiveBtn(getString(R.string.v52_contact_permission_dialog_confirm))
                            .negativeBtn(getString(R.string.text_cancel))
                            .anchor("PermissionTip")
                            .build()
            )
            return
        }
        if (!ExternalStorage.isStorageExist(this)) {
            ToastUtil.showMessageZui(applicationContext, getString(R.string.v55_read_storage_need_permission))
            return
        }
        refreshCloudSpace(image)
    }

    /**
     * Bound to the "DELETE" anchor of the dialog built in deletePicture. The positive button
     * records the start traces and deletes. Any other button only records a cancel trace.
     */
    @DialogEvent(anchor = "DELETE")
    private fun onDeleteConfirmed(dialog: DialogFragment, which: Int) {
        dialog.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.performanceEvent("PhotoAlbum_N", "Start_de", "", "1", null, null, null, null, null, "1", null, if (photoType == 2) "5" else "6")
            V5TraceEx.clickEventWindow("PhotoAlbum_N", "Confirm", "2", "P_Contact", if (photoType == 2) "5" else "6", "1")
            // The item is read again when the user confirms. If it is null, onDeletePic returns
            // without deleting.
            val image = mGalleryPagerAdapter?.getItem(mCurrentPosition)
            LogUtil.d(TAG, "onDeleteConfirmed $image $mCurrentPosition")
            onDeletePic(image, mCurrentPosition)
        } else {
            V5TraceEx.clickEventWindow("PhotoAlbum_N", "Cancel", "2", "P_Contact", if (photoType == 2) "5" else "6", "1")
        }
    }

    /**删除照片*/
    override fun deletePicture(v: View?) {
        val adapter = mGalleryPagerAdapter ?: return
        // The confirmation dialog appears only when isInCurPage accepts the item's real position.
        // The content-show trace after the if is sent in every case.
        if (adapter.isInCurPage(adapter.getRealPosiotion(mCurrentPosition))) {
            // photoType 2 or 3 uses the confirm-message text, and any other type uses the
            // dialog-title text as the message.
            val message = if (photoType == 2 || photoType == 3) {
                getString(R.string.dialog_delete_photo_confirm_message)
            } else {
                getString(R.string.photo_dialog_delete_title)
            }
            showTipDialog(DialogHelper.ArgsBuilder()
                    .title(getString(R.string.dialog_delete_photo_confirm_title))
                    .message(message)
                    .positiveBtn(getString(R.string.exit_dialog_confirm))
                    .negativeBtn(getString(R.string.exit_dialog_cancel))
                    .btnStyle(2)
                    .cancelable(false)
                    .anchor("DELETE").build())
        }
        V5TraceEx.contentShowEvent("__WINDOW__", "PhotoAlbum_N", "P_Contact", "2", if (photoType == 2) "5" else "6")
    }

    /**
     * On success the popup opens only when the detail id matches the current item's _id. A reply
     * for a photo the user has already swiped past is logged and dropped. If there is no current
     * item, the detail is still shown. Any non-success result shows an error toast.
     */
    private fun onGetPhotoDetailResult(result: Result<ImageDetail>) {
        try {
            when (result) {
                is Result.Success -> {
                    // The Success payload is cast to ImageDetail, so any other payload type throws
                    // here, although the finally block still runs.
                    val imageDetail = result.data as ImageDetail
                    val image = mGalleryPagerAdapter?.getItem(mCurrentPosition)
                    if (image != null && image._id != imageDetail.id) {
                        LogUtil.w(TAG, "onGetPhotoDetailResult ignored ${image._id}  query is ${imageDetail.id}")
                    } else {
                        showPhotoDetailInfoDialog(imageDetail)
                    }
                }
                else -> {
                    LogHelper.d(TAG, " errorMsg : $result")
                    ToastUtil.showMessageZui(this, getString(R.string.dialog_photo_detail_get_info_error_tips))
                }
            }
        } finally {
            // Calls clear on the LiveData and attaches a new observer, so the next
            // queryPhotoDetail result arrives through a freshly registered callback.
            viewModel.photoDetail.clear(this)
            viewModel.photoDetail.observe(this) { onGetPhotoDetailResult(it) }
        }
    }

    /**
     * Only starts the query. The popup is built later in onGetPhotoDetailResult, and only if the
     * result still matches the current item.
     */
    override fun showDetail() {
        val image = mGalleryPagerAdapter?.getItem(mCurrentPosition) ?: return
        LogUtil.d(TAG, "showDetail position $mCurrentPosition image $image")
        viewModel.queryPhotoDetail(image._id)
        if (photoType == 2 || photoType == 3) {
            V5TraceEx.clickEventPage("PhotoAlbum_N", "Details", null, null, if (photoType == 2) "5" else "6")
        }
    }

    /**
     * A confirmed deletion removes the image from the pager, marks the three preload caches dirty
     * and updates CloudAlbumHolder. Error code 10 also removes the image locally but shows the
     * already-deleted text. Network errors and code 4 show the network-failure text. Any other
     * code is formatted into the unknown-failure text.
     */
    private fun onDeleteResult(result: Result<ImageInfo>) {
        try {
            when (result) {
                is Result.Success -> {
                    markChanged() //delete will change cloud data
                    val image = result.data as ImageInfo
                    LogUtil.d(TAG, "onDeletePic ${image._id} position $mCurrentPosition")
                    val message = changeImageList(image, mCurrentPosition, R.string.photo_toast_no_photo, R.string.batch_deleted_success)

                    PreloadTask.getInstance().setDirty("PRELOAD_TYPE_CLOUD_PHOTO")
                    PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_PHOTO")
                    PreloadTask.getInstance().setDirty("PRELOAD_TYPE_RECYCLE_PHOTO")
                    val album = CloudAlbumHolder.getCurrentAlbum()
                    // The holder's total count drops by one per successful delete, for example
                    // from 50 to 49. imagesCount is updated separately in changeImageList.
                    album.totalImageCount -= 1
                    // The deleted id is also added to the holder's removal id collection.
                    CloudAlbumHolder.getRemoveIds().add(image._id)

                    ToastUtil.showMessageZui(this, message)
                    V5TraceEx.performanceEvent("PhotoAlbum_N", "End_de", "", "1", null, "1", null, message, null, "1", null, "6")
                }
                is Result.Error<*> -> {
                    val errorCode = result.resultCode
                    // The error branch expects the failed image in extra. A different type throws
                    // ClassCastException, and finally still re-enables the delete button.
                    val image: ImageInfo = result.extra as ImageInfo
                    val message: String = when {
                        errorCode == 10 -> {
                            changeImageList(image, mCurrentPosition, R.string.photo_toast_no_photo, R.string.photo_already_deleted)
                        }
                        ResultCodeUtil.isResultNetErr(errorCode) || errorCode == 4 -> {
                            getString(R.string.batch_deleted_fail_network)
                        }
                        else -> {
                            getString(R.string.batch_deleted_fail_unknow, errorCode.toString())
                        }
                    }
                    ToastUtil.showMessageZui(this, message)
                    V5TraceEx.performanceEvent("PhotoAlbum_N", "End_de", "", "1", null, "0", null, message, null, "1", null, "6")
                }
                else -> {
                }
            }
        } finally {
            // Every result path re-enables the delete button and closes the loading dialog that
            // onDeletePic opened, then re-registers the observer in the same way as the detail
            // handler.
            enableDeleteBtn(true)
            dismissDialog()
            viewModel.singleDeleteResult.clear(this)
            viewModel.singleDeleteResult.observe(this) { onDeleteResult(it) }
        }
    }

    /**
     * Disabling the delete button and showing the loading dialog stop a second delete while one is
     * in progress. Both are undone in onDeleteResult's finally block.
     */
    private fun onDeletePic(image: ImageInfo?, position: Int) {
        image ?: return
        enableDeleteBtn(false)
        V5TraceEx.clickEventPage("PhotoAlbum_N", "Delete", "2", "1", "6")
        showLoadingDialog(resources.getString(R.string.deleting))
        LogUtil.d(TAG, "onDeletePic ${image._id} position $position")
        viewModel.deletePhoto(image)
    }

    /**
     * Removes the image from the adapter, copies album[0].imagesCount into the holder's current
     * album and sets CHECK_RELOAD_CLOUD_PHOTO. If no images remain, it finishes and returns the
     * resId1 text. Otherwise it keeps or moves the pager and returns the resId2 text. With no
     * adapter it returns "" and changes nothing.
     */
    fun changeImageList(image: ImageInfo, position: Int, resId1: Int, resId2: Int): String {
        val message: String
        val adapter = mGalleryPagerAdapter ?: return ""
        adapter.deleteImage(image)
        CloudAlbumHolder.getCurrentAlbum().imagesCount = album[0].imagesCount
        // The real position is computed after deleteImage, so it is compared against the reduced
        // count.
        val realPosition = adapter.getRealPosiotion(position)

        SettingTools.saveBoolean("CHECK_RELOAD_CLOUD_PHOTO", true)
        if (album[0].imagesCount <= 0) {
            message = getString(resId1)
            finish()

        } else {
            // Example with 5 photos. Deleting real position 4 leaves a count of 4, and 4 >= 4
            // moves the pager back one. Deleting real position 2 gives 2 < 4, so the pager stays
            // and now shows the photo that followed.
            if (realPosition >= album[0].imagesCount) {
                findViewById<ViewPagerFixed>(R.id.view_pager).currentItem = position - 1
            } else {
                findViewById<ViewPagerFixed>(R.id.view_pager).currentItem = position
            }
            message = getString(resId2)
        }
        // The counter is refreshed from the pager's item after any move, even on the path that has
        // just called finish().
        updateCount(adapter.getRealPosiotion(findViewById<ViewPagerFixed>(R.id.view_pager).currentItem))
        return message
    }

    /**
     * While the popup is open, a tap or back press only dismisses it and counts as consumed.
     * Otherwise the base class decides.
     */
    override fun onInterceptClick(): Boolean = if (mPopupWindow?.isShowing == true) {
        mPopupWindow?.dismiss()
        true
    } else
        super.onInterceptClick()

    override fun onBackPressed() {
        // The first back press closes an open popup. Only a later press leaves the activity.
        if (!onInterceptClick()) {
            super.onBackPressed()
        }
    }

    private fun showPhotoDetailInfoDialog(imageInfo: ImageDetail) {
        // Skips the dialog when a popup is already open or the activity is finishing, for example
        // when a detail reply arrives after finish().
        if (mPopupWindow?.isShowing == true || isFinishing) {
            LogUtil.d(TAG, "showPhotoDetailInfoDialog ignored")
            return
        }
        val container = LinearLayout(this).apply {
            orientation = LinearLayout.VERTICAL
            buildDetailInfo(imageInfo, this)
            layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            setPadding(resources.getDimensionPixelOffset(R.dimen.cloud_single_photo_details_margin_start),
                    resources.getDimensionPixelOffset(R.dimen.cloud_single_photo_details_margin_top),
                    resources.getDimensionPixelOffset(R.dimen.cloud_single_photo_details_margin_end),
                    resources.getDimensionPixelOffset(R.dimen.cloud_single_photo_details_margin_bottom))
        }
        // Full-width popup anchored to the bottom of gallery_root. Outside touches do not dismiss
        // it, so it closes through onInterceptClick or the back press.
        mPopupWindow = PopupWindow(container, WindowManager.LayoutParams.MATCH_PARENT, WindowManager.LayoutParams.WRAP_CONTENT).apply {
            setBackgroundDrawable(ColorDrawable(resources.getColor(R.color.viewfinder_frame)))
            isOutsideTouchable = false
            animationStyle = R.style.pop_anim_default_duration
            showAtLocation(findViewById<View>(R.id.gallery_root), Gravity.BOTTOM, 0, 0)
            // The dismiss listener posts animateInNextFrame, then sets mPopupWindow to null right
            // away. When the posted block runs it therefore finds no popup and passes a height of
            // 0.
            setOnDismissListener {
                LogUtil.d(TAG, "PhotoDetailInfoDialog dismiss")
                animateInNextFrame()
                mPopupWindow = null
            }
        }
        // Called after showAtLocation so the adapter gets the popup's measured height once layout
        // has happened.
        animateInNextFrame()
    }

    /**
     * Posted to the main handler so measuredHeight is read after the current work has finished.
     * The adapter gets the content height while the popup shows and 0 otherwise.
     */
    private fun animateInNextFrame() {
        HandlerHelper.getMainHandler().post {
            val height = if (mPopupWindow?.isShowing == true) mPopupWindow?.contentView?.measuredHeight
                    ?: 0 else 0
            LogUtil.d(TAG, "animateInNextFrame $height")
            mGalleryPagerAdapter?.animateInNextFrame(height)
        }
    }

    private fun createTextView(text: String, lineNum: Int): TextView {
        return TextView(this).apply {
            setTextColor(Color.parseColor("#999999"))
            textSize = resources.getInteger(R.integer.cloud_single_photo_details_text_size).toFloat()
            setText(text)
            layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply {
                // Lines whose number is a multiple of 3 get no top margin. Indexes 0 and 3 start
                // flush, and 1, 2, 4 and 5 get the line spacing.
                topMargin = if (lineNum % 3 > 0) resources.getDimensionPixelOffset(R.dimen.cloud_single_photo_details_line_space) else 0
            }
        }
    }

    /**
     * A null detail adds one "info is null" line. Off pad, both columns are the container itself,
     * so every line stacks vertically in one list. On pad the container becomes horizontal with
     * two equal-weight columns. Time, device and size go on the left, and type, parameters and
     * location go on the right.
     */
    private fun buildDetailInfo(detail: ImageDetail?, container: ViewGroup?) {
        if (detail == null) {
            container?.addView(createTextView(getString(R.string.dialog_photo_detail_info_is_null), lineNum = 0))
            return
        }
        var leftParent = container
        var rightParent: ViewGroup? = container
        if (resources.getBoolean(R.bool.is_pad)) {
            (leftParent as? LinearLayout)?.apply {
                orientation = LinearLayout.HORIZONTAL
            }
            // In landscape, each column sits inside a padded FrameLayout, and the left column is
            // aligned to its frame's end so the two columns meet in the middle.
            if (resources.configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
                val padding = resources.getDimensionPixelOffset(R.dimen.cloud_single_photo_details_padding_horizontal)
                val leftFrame = FrameLayout(this).apply {
                    setPadding(padding, 0, padding, 0)
                    container?.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply { weight = 1f })
                }
                leftParent = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    leftFrame.addView(this, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT).apply { gravity = Gravity.END })
                }
                val rightFrame = FrameLayout(this).apply {
                    setPadding(padding, 0, padding, 0)
                    container?.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply { weight = 1f })
                }
                rightParent = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    rightFrame.addView(this)
                }
            } else {
                leftParent = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    container?.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply { weight = 1f })
                }
                rightParent = LinearLayout(this).apply {
                    orientation = LinearLayout.VERTICAL
                    container?.addView(this, LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT).apply { weight = 1f })
                }
            }
        }
        // The index keeps counting across both columns. On pad, if all three left lines exist the
        // right column starts at 3 and has no top margin. If one left line is missing, the right
        // column starts at 2 and gets a margin.
        var index = 0
        /**图片创建时间*/
        if (detail.photoTime > 0) {
            leftParent?.addView(createTextView(getString(R.string.dialog_photo_detail_info_time) + TextUtil.convertTimestampToDate(detail.photoTime, "yyyy年MM月dd日  HH:mm"), index++))
        }
        /**拍摄设备*/
        if (!TextUtil.isNullOrEmptyWithTrim(detail.make) && detail.make != "null" || !TextUtil.isNullOrEmptyWithTrim(detail.model) && detail.model != "null") {
            leftParent?.addView(createTextView(getString(R.string.dialog_photo_detail_info_device) + (if (!TextUtil.isNullOrEmptyWithTrim(detail.make) && detail.make != "null") {
                detail.make + " "
            } else {
                ""
            }) + if (!TextUtil.isNullOrEmptyWithTrim(detail.model) && detail.model != "null") detail.model else "", index++))
        }
        /**图片大小：宽高，size*/
        if (detail.width > 0 && detail.height > 0 || detail.size > 0) {
            leftParent?.addView(createTextView(getString(R.string.dialog_photo_detail_info_size) + (if (detail.width > 0 && detail.height > 0) "${detail.width}x${detail.height} " else "") + if (detail.size > 0) PhotoDetailHelper.getStringSizeByB(detail.size.toDouble()) else "", index++))
        }
        /**图片格式*/
        if (!TextUtil.isNullOrEmptyWithTrim(detail.detectedFileTypeName) && detail.detectedFileTypeName != "null") {
            rightParent?.addView(createTextView(getString(R.string.dialog_photo_detail_info_type) + detail.detectedFileTypeName, index++))
        }
        /**图片参数：焦距，快门，光圈，ISO*/
        if (!TextUtil.isNullOrEmptyWithTrim(detail.focalLength) && detail.focalLength != "null"
                || !TextUtil.isNullOrEmptyWithTrim(detail.shutterSpeedValue) && detail.shutterSpeedValue != "null"
                || !TextUtil.isNullOrEmptyWithTrim(detail.fNumber) && detail.fNumber != "null"
                || !TextUtil.isNullOrEmptyWithTrim(detail.isoSpeedRatings) && detail.isoSpeedRatings != "null") {
            val text = getString(R.string.dialog_photo_detail_info_param) +
                    (if (!TextUtil.isNullOrEmptyWithTrim(detail.focalLength) && detail.focalLength != "null") "${detail.focalLength} " else "") +
                    (if (!TextUtil.isNullOrEmptyWithTrim(detail.shutterSpeedValue) && detail.shutterSpeedValue != "null") "${detail.shutterSpeedValue} " else "") +
                    (if (!TextUtil.isNullOrEmptyWithTrim(detail.fNumber) && detail.fNumber != "null") "${detail.fNumber} " else "") +
                    if (!TextUtil.isNullOrEmptyWithTrim(detail.isoSpeedRatings) && detail.isoSpeedRatings != "null") detail.isoSpeedRatings else ""
            rightParent?.addView(createTextView(text, index++))
        }
        /**图片位置*/
        if (!TextUtil.isNullOrEmptyWithTrim(detail.location) && detail.location != "null") {
            rightParent?.addView(createTextView(getString(R.string.dialog_photo_detail_info_addr) + detail.location, index++))
        }
    }

    // 支付完成回调
    override fun onPayFinish(code: Int, info: String?, extra: Any?) {
        LogUtil.d(TAG, "onPayFinish " + this.lifecycle.currentState)
        val adapter = this.mGalleryPagerAdapter ?: return
        val image = adapter.getItem(mCurrentPosition)
        image?.let {
            refreshCloudSpace(it)
        }
    }

    /**刷新云空间*/
    private fun refreshCloudSpace(image: ImageInfo) {
        showLoadingDialog(getString(R.string.loading_dialog_text))
        viewModel.startAction(image.size, BaseEntryViewModel.Action.USERSPACE, extra = image)
    }

    /**真实恢复*/
    private fun realRestore(image: ImageInfo, networkEnv: Int) {
        // While TaskStatusManager reports task 4 as running, this shows a toast, dismisses the
        // dialog and returns without queueing anything.
        if (TaskStatusManager.getTaskStatus(4)) {
            ToastUtil.showMessageZui(baseContext, getString(R.string.v54_task_is_running__by_others_tips))
            DialogUtil.dismissDialog()
            return
        }
        ToastUtil.showMessageZui(applicationContext, R.string.v53_photo_recycle_single_restore)
        val pt = TrackEvent().setParamSourcePN("PhotoAlbum_N").setParamStatus("1")
                .setParamTab("6").setParamForm("1")
        // The networkEnv comes from the caller. onActionResult passes 1 on Wi-Fi, and the
        // data-traffic dialog passes 0.
        val restorePara = TaskParams.Default(this, pt).apply {
            setTaskType(TaskHolder.TaskType.RESTORE)
            setNetworkEnv(networkEnv)
        }
        val iList = arrayListOf(image)
        // A new random key is made on every call, so restoring the same photo twice gives two
        // separate task keys.
        val taskKey = UUID.randomUUID().toString()
        // The restore task gets a one-image list, the first album's id and the image's bucket
        // name.
        val task = PhotoRestorePreTask(this, album[0].albumId, image.bucketDisplayName, null, null, iList, taskKey, 1)
        TaskCenterManagerDecorator.startSync(restorePara, task)
        V5TraceEx.clickEventPage("PhotoAlbum_N", "Down", "2", "1", "6")
    }

    /**
     * Bound to the "DataTraffic" anchor. The positive button restores the item currently at
     * mCurrentPosition with networkEnv 0. It does not use the image passed to
     * showDataTrafficTipsDialog, which is only logged.
     */
    @DialogEvent(anchor = "DataTraffic")
    fun onDataTrafficDialogConfirmed(dialog: DialogFragment, which: Int) {
        dialog.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            val image = mGalleryPagerAdapter?.getItem(mCurrentPosition)
            image?.let {
                LogUtil.w(TAG, "onDataTrafficDialogConfirmed ${it._id}")
                realRestore(it, 0)
            }
        }
    }

    /**流量消耗提示*/
    private fun showDataTrafficTipsDialog(image: ImageInfo) {
        showTipDialog(DialogHelper.ArgsBuilder()
                .title(getString(R.string.v6_data_flow_consumption_tips_title))
                .message(getString(R.string.v6_data_flow_consumption_tips_content))
                .cancelable(true)
                .positiveBtn(getString(R.string.exit_dialog_continue))
                .negativeBtn(getString(R.string.exit_dialog_cancel))
                .anchor("DataTraffic").build())
        LogUtil.d(TAG, "showDataTrafficTipsDialog ${image._id}")
    }

    // show space full tip dialog
    fun showSpaceFullTipDialog(url: String, possibleSize: Long, availableCloudSpace: Long, pageFrom: String, type: Int) {
        // The fragment is tagged with its class's simple name in supportFragmentManager.
        SpaceWebViewDialogFragment()
                .setUrl(url)
                .setSpaceInfo(possibleSize, availableCloudSpace)
                .setEventType(type)
                .setPageFrom(pageFrom)
                .show(supportFragmentManager, SpaceWebViewDialogFragment::class.java.simpleName)
    }

    /**
     * Dismisses the loading dialog from refreshCloudSpace before anything else. FINISH restores
     * right away on Wi-Fi and asks about data traffic otherwise. USERSPACE opens the space-full
     * dialog with the sizes from the result. Any other action throws IllegalArgumentException, but
     * finally still re-registers the observer before the exception leaves.
     */
    private fun onActionResult(result: BaseEntryViewModel.ActionResult) {
        dismissDialog()
        try {
            when (result.action) {
                BaseEntryViewModel.Action.FINISH -> {
                    // FINISH expects the ImageInfo placed in extra by refreshCloudSpace.
                    val image = result.extra as ImageInfo
                    val networkEnv = Networks.isWIFI(this)
                    if (networkEnv) {
                        realRestore(image, 1)
                    } else {
                        showDataTrafficTipsDialog(image)
                    }
                }
                BaseEntryViewModel.Action.USERSPACE -> {
                    val url = Config.getSpaceCautionUrl()
                    showSpaceFullTipDialog(url, result.possibleSize, result.availableCloudSpace, "PhotoAlbum_N", 3)
                }
                else -> {
                    throw IllegalArgumentException("$this do need ${result.action}")
                }
            }
        } finally {
            viewModel.getAction().clear(this)
            viewModel.getAction().observe(this) {
                onActionResult(it)
            }
        }
    }

    /**
     * Reports a content-show event for photoType 2, 3 or 4, with the item's id as a string or null
     * when there is no item.
     */
    override fun contentShowReport(position: Int) {
        val image = mGalleryPagerAdapter?.getItem(position)
        val id = image?._id?.toString()
        val bucketName = image?.bucketDisplayName
        if (photoType == 2 || photoType == 3 || photoType == 4) {
            V5TraceEx.contentShowEvent("PhotoAlbum_N", "Photo", "Sphoto", id)
        }
    }

    /**
     * Here photoType is 2 and sharing is always enabled.
     */
    override val photoType: Int get() = 2
    override fun isShareNeed(): Boolean = true

    /**
     * onStop and onResume pair up. videoIn resets start through freshStart, and videoOut reports
     * the elapsed time since then.
     */
    override fun onStop() {
        super.onStop()
        videoOut()
    }

    override fun onResume() {
        super.onResume()
        videoIn()
    }

    /**
     * A page-view event with status "2" is sent only when the current album id is "-2" or null.
     * freshStart runs in every case.
     */
    private fun videoIn() {
        freshStart()
        if (null != CloudAlbumHolder.getCurrentAlbum().albumId) {
            if (CloudAlbumHolder.getCurrentAlbum().albumId == "-2") {
                V5TraceEx.pageViewEvent("Video_detail", "2", null)
            }
        } else {
            V5TraceEx.pageViewEvent("Video_detail", "2", null)
        }
    }

    /**
     * The elapsed milliseconds are sent as a string under the same album id rule. For example,
     * start 1000 and now 6000 send "5000".
     */
    private fun videoOut() {
        if (null != CloudAlbumHolder.getCurrentAlbum().albumId) {
            if (CloudAlbumHolder.getCurrentAlbum().albumId == "-2") {
                V5TraceEx.pageViewEvent("Video_detail", "3", (System.currentTimeMillis() - start).toString())
            }
        } else {
            V5TraceEx.pageViewEvent("Video_detail", "3", (System.currentTimeMillis() - start).toString())
        }
    }

    companion object {
        /**
         * Tag used by every log call in this class.
         */
        private const val TAG = "GalleryActivity"
    }
}
