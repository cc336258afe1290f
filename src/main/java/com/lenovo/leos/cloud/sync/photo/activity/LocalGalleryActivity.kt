/*
 * Shows local device photos in a pager and lets the user back up the photo on screen. A request
 * goes from backup(position) through the view model's login check to startBackup, which puts the
 * current image into mBackupChoosers and mBackupImageInfos. checkBackupCondition then computes the
 * selection size off the main thread and asks the view model to check the network and cloud space.
 * onActionResult turns that answer into a dialog or into realBackup2 and doBackup, which starts a
 * PhotoBackupPreTask into targetAlbum. Task events come back through processListener, which toasts
 * for UUIDs recorded in uuidSet and marks backed-up images; inConditionChecking blocks overlapping
 * requests while a check is pending.
 */
package com.lenovo.leos.cloud.sync.photo.activity

import android.content.DialogInterface
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import com.lenovo.base.lib.LogHelper
import com.lenovo.leos.cloud.lcp.LcpConfigHub
import com.lenovo.leos.cloud.lcp.ResultCode
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.ProcessListener
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.TimelineAlbum
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChoiceImageProvider
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.LocalAlbumHolder
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoBackupPreTask
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder.TaskType
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask
import com.lenovo.leos.cloud.sync.photo.task.ImageQueryTask
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask
import com.lenovo.leos.cloud.sync.photo.task.StatisticsChooseSizeTask
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory
import com.lenovo.leos.cloud.sync.photo.util.PagedPhotoHelper
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils
import com.lenovo.leos.cloud.sync.photo.view.GalleryPagerAdapter
import com.lenovo.leos.cloud.sync.photo.view.LocalSimpleGalleryAdapter
import com.lenovo.leos.cloud.sync.photo.view.LocalTimelineGalleryAdapter
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.lenovo.leos.cloud.v5track.V5TraceEx

import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Local variant of GalleryActivity: it supplies local query and load tasks and a copied album
 * list, and it implements PayFinishCallBack so that a finished payment runs the backup condition
 * check again.
 */
abstract class LocalGalleryActivity : GalleryActivity(), PayFinishCallBack {

    /**
     * Each task is built by TaskFactory from baseContext on first access and then reused for the
     * life of the activity.
     */
    override val imageLoadTask: ImageLoadTask by lazy {
        TaskFactory.getLocalImageLoadTask(baseContext)
    }

    override val mediaQueryTask: MediaQueryTask by lazy {
        TaskFactory.getLocalMediaQueryTask(baseContext)
    }

    override val imageQueryTask: ImageQueryTask by lazy {
        TaskFactory.getLocalImageQueryTask(baseContext)
    }

    /**
     * Built once by getAlums on first access, so albums added to LocalAlbumHolder later do not
     * appear in this list; onBackupSuccess marks images in these entries.
     */
    override val album by lazy {
        getAlums()
    }

    /**
     * Defaults to true when the extra is absent; generalAdapter passes it to the timeline adapter
     * or maps it to album type 8 (true) or 4 (false).
     */
    private val mIsNeedBackupedPhoto by lazy {
        intent.getBooleanExtra("is_need_backed_up_photo", true)

    }

    /**
     * UUIDs of pre-backup tasks started by doBackup; onTaskEvent reacts only to DEFAULT-holder
     * events whose extra is in this set and removes it, so a repeated event for the same task
     * produces no second toast.
     */
    private val uuidSet = hashSetOf<String>()
    /**
     * Set when the album picker is opened; the next onResume then keeps the album the picker
     * stored instead of restoring targetAlbum. Kept across recreation under "SELECT_ALBUM".
     */
    private var selectViewClicked = false
    /**
     * Album that doBackup uploads into and saves; it starts as the auto album and is replaced by
     * updateSelectAlbum on every resume.
     */
    private var targetAlbum: Album? = AlbumUtils.getAutoAlbum()
    /**
     * True from checkBackupCondition or backup() until the finally block of onActionResult;
     * startBackup refuses a new request while it is set.
     */
    private var inConditionChecking = false

    private lateinit var viewModel: PhotoViewModel

    /**
     * Each list holds at most one entry, refilled by startBackup; calPossibleSize sizes the
     * choosers and doBackup uploads the image infos.
     */
    private val mBackupChoosers = ArrayList<ImageChooser>()
    private val mBackupImageInfos = ArrayList<ImageInfo>()
    /**
     * Created in onCreate; it registers the listener and is the key for the network environment
     * read in isNeedRemindDataTraffic.
     */
    private var taskParams: TaskParams.Photo? = null

    /**
     * Only onTaskEvent acts; the progress callbacks are left empty.
     */
    private val processListener = object : ProcessListener {
        override fun onFinish(bundle: Bundle) {}

        override fun onProcess(process: Int, bundle: Bundle) {}

        override fun onStart(bundle: Bundle) {}

        override fun onSubProcess(childProcess: Int, i: Int, bundle: Bundle) {}

        override fun onTaskEvent(info: TaskInfo) {
            LogUtil.d(TAG, "onTaskEvent " + info)
            // The cast runs before the holder type is checked, so every event reaching this
            // listener must carry a ResultCode under key_task_result or the cast throws.
            val code = info.params["key_task_result"] as ResultCode
            if (info.holderType == MessageCenter.HolderType.DEFAULT) {
                // Status 4 and status 6 both end tracking of the pre-backup task, but only status
                // 4 with a successful code shows the toast.
                if (info.status == 4 || info.status == 6) {
                    // uuidSet is a plain HashSet that doBackup fills on the main thread, so it is
                    // also read and changed only there.
                    runOnUiThread {
                        if (!uuidSet.remove(info.extra)) {
                            return@runOnUiThread
                        }
                        if (info.status == 4 && code.isSuccess) {
                            Toast.makeText(
                                    this@LocalGalleryActivity,
                                    R.string.v6_photo_manager_pre_backup_success,
                                    Toast.LENGTH_SHORT).show()
                        }
                    }
                }
            } else {
                if (info.holderType == MessageCenter.HolderType.PHOTO && info.taskType.ordinal == TaskType.BACK.ordinal) {
                    // If extra does not yield a PhotoTaskInfo, bucketId and _id are both null, and
                    // onBackupSuccess then marks nothing because it skips every image when the id
                    // is null.
                    val photoTaskInfo: PhotoTaskInfo? = PhotoTaskInfo.getPhotoTaskInfo(info.extra)
                    val info1: ImageInfo? = photoTaskInfo?.getImageInfo()
                    // Status and success are read here, before posting, so the main-thread block
                    // sees the values from the moment the event arrived.
                    val status = info.status
                    val success = code.isSuccess
                    runOnUiThread {
                        if (status == 4) {
                            if (success) {
                                onBackupSuccess(info1?.bucketId, info1?._id)
                            } else {
                                Toast.makeText(
                                        this@LocalGalleryActivity,
                                        R.string.backup_failed_info_in_sdcard,
                                        Toast.LENGTH_SHORT).show()
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * Reached after a successful login check; it continues the request started by
     * backup(position).
     */
    override fun onLoginSuccess(lpsust: String?, realmId: String?) {
        LogUtil.d(TAG, "onLoginSuccess $realmId")
        startBackup()
    }

    /**
     * Fixed key 4, used with both TaskHoldersManager and TaskStatusManager to find backups already
     * in progress.
     */
    private val taskMode: Int
        get() = 4
    override val galleryType: GalleryType
        get() = GalleryType.LOCAL

    /**
     * Returns early for -1; otherwise it reads the item at mCurrentPosition, not at position, and
     * only imageId is sent to the trace event, while albumName and position go to the log.
     */
    override fun contentShowReport(position: Int) {
        LogHelper.d(TAG, " contentShowReport----mCurrentPosition--->$mCurrentPosition")
        if (position == -1) return
        val mediaInfo = mGalleryPagerAdapter.getItem(mCurrentPosition)
        //贴图ID
        val imageId = mediaInfo?._id?.toString()

        //贴图ID对应的相册名
        var albumName: String? = null
        when (val al = mGalleryPagerAdapter.getAlbumByTotalPosition(mCurrentPosition)) {
            is TimelineAlbum -> albumName = al.coverImage.bucketDisplayName
            is Album -> albumName = al.albumName
        }
        LogHelper.d(TAG, " contentShowReport----imageId--->$imageId albumName : $albumName mTrackPosition: $position")
        V5TraceEx.contentShowEvent("PhotoAlbum_L", "Photo", "Sphoto", imageId)
    }

    private fun startBackup() {
        // Copied once so that the album lookup and the image lookup use the same index.
        val mCurrentPosition = mCurrentPosition
        val album = mGalleryPagerAdapter.getAlbumByTotalPosition(mCurrentPosition) ?: return
        val imageInfo = mGalleryPagerAdapter.getItem(mCurrentPosition)
        if (imageInfo == null) {
            LogHelper.e(TAG, "backup imageinfo null")
            return
        }
        // Two different refusals: this screen's own check or run is still in progress, or another
        // holder has marked task 4 as running.
        if (inConditionChecking || TaskHoldersManager.isTaskRunning(taskMode)) {
            ToastUtil.showMessage(this, R.string.onekey_running_msg, Toast.LENGTH_LONG)
            return
        }
        if (TaskStatusManager.getTaskStatus(taskMode)) {
            ToastUtil.showMessage(this, R.string.v54_task_is_running__by_others_tips, Toast.LENGTH_LONG)
        } else {
            V5TraceEx.clickEventPage("PhotoAlbum_L", "Up", "2", "1", null)
            if (album is TimelineAlbum) {//timeline 走这步
                imageInfo.bucketDisplayName = album.coverImage.bucketDisplayName
            }
            // The chooser contains only the current image, and clearing both lists first means
            // earlier requests never add to this upload.
            val target = ImageChooser(album)
            target.setDiskUpload(false)
            target.chooseImage(imageInfo)
            mBackupChoosers.clear()
            mBackupChoosers.add(target)
            mBackupImageInfos.clear()
            mBackupImageInfos.add(imageInfo)
            // Checking starts only after both lists are filled, because calPossibleSize and
            // doBackup read them later.
            checkBackupCondition()
        }
    }

    /**
     * The finally block runs even if the super call throws: it removes this activity's loginState
     * observers and registers again, so the next login check still reaches this method.
     */
    override fun onCheckAccountResult(state: BaseEntryViewModel.LoginState?) {
        try {
            super.onCheckAccountResult(state)
        } finally {
            viewModel.loginState.clear(this)
            viewModel.loginState.observe(this, this::onCheckAccountResult)
        }
    }

    /**
     * position is not used here; the image is chosen later in startBackup from mCurrentPosition.
     * The answer comes back through loginState to onCheckAccountResult.
     */
    override fun backup(position: Int) {
        viewModel.checkAccountLoginState("media.service.example")
    }

    override fun selectAlbum() {
        V5TraceEx.clickEventPage("PhotoAlbum_L", "Change", null, null, null)
        val albumIntent = Intent()
        albumIntent.setClass(this, PhotoSelectAlbumActivity::class.java)
        startActivity(albumIntent)
        // Set after starting the picker so the next onResume keeps the album chosen there.
        selectViewClicked = true
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // onCreate restores only SELECT_ALBUM; it clears the checking flag instead of reading
        // IS_CHECKING.
        outState.putBoolean("SELECT_ALBUM", selectViewClicked)
        outState.putBoolean("IS_CHECKING", inConditionChecking)
    }

    override fun generalAdapter(): GalleryPagerAdapter {
        // The adapter type follows the first album only; an empty list picks the simple adapter. A
        // failed page load shows a toast and closes the screen, and a successful one refreshes the
        // bottom bar.
        val adapter: GalleryPagerAdapter = if ((if (album.size > 0) album[0] else null) is TimelineAlbum) {
            LocalTimelineGalleryAdapter(this, mediaQueryTask, imageLoadTask, album, albumType, photoType, mIsNeedBackupedPhoto)
        } else {
            LocalSimpleGalleryAdapter(this, mediaQueryTask, imageLoadTask, album, albumType, photoType)
                    .setAlbumType(if (mIsNeedBackupedPhoto) 8 else 4)
        }
        adapter.setLoadingListener(object : PagedPhotoHelper.LoadingListener {
            override fun onSuccess() {
                updateBottomBarStatus()
            }

            override fun onFailed() {
                ToastUtil.showMessage(this@LocalGalleryActivity, R.string.lenovouser_forget_failure)
                finish()
            }
        })
        return adapter
    }

    /**
     * Every current album is cloned and cleaned with cleanAlbum before it is added, so the result
     * has one entry for each album in LocalAlbumHolder, in the same order.
     */
    private fun getAlums(): ArrayList<Album> {
        val albums = LocalAlbumHolder.getCurrentAlbums()
        val result = ArrayList<Album>()
        for (album in albums) {
            val clonedAlbum = Album.clone(album)
            clonedAlbum.cleanAlbum()
            result.add(clonedAlbum)
        }
        return result
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The view model must be assigned first, because both observers and every later backup
        // step use it.
        viewModel = getViewModel()
        viewModel.getAction().observe(this, this::onActionResult)
        viewModel.loginState.observe(this, this::onCheckAccountResult)
        // A check pending before recreation was cancelled with the old scope, so the flag starts
        // cleared and new backups are allowed.
        inConditionChecking = false
        selectViewClicked = savedInstanceState != null && savedInstanceState.getBoolean("SELECT_ALBUM")
        taskParams = TaskParams.Photo(this, TaskType.BACK)
        // The listener receives task events from this point on; onDestroy removes it.
        TaskCenterManager.registerListener(taskParams, processListener)
    }

    override fun onDestroy() {
        // Drops both registrations: onCreate's, and the one each backup adds in doBackup.
        TaskCenterManager.unRegisterListener(taskParams, processListener)
        TaskCenterManager.unRegisterListener(TaskParams.Default(this), processListener)
        super.onDestroy()
    }

    override fun onResume() {
        super.onResume()
        // Unless the user is coming back from the picker, the album this screen last used is
        // stored as the selected album again. The flag is then cleared, so only one resume is
        // skipped.
        if (!selectViewClicked) {
            AlbumUtils.setSelectedAlbum(targetAlbum)
        }
        selectViewClicked = false
        updateSelectAlbum()

        // A backup button pressed in the picker is carried out here, for the photo currently
        // shown.
        if (PhotoSelectAlbumActivity.mClickBackupButton) {
            backup(mCurrentPosition)
        }
    }

    /**
     * In every branch targetAlbum becomes the selected album, because in the middle branch the
     * default album equals the selected one; that album is then passed to the inherited overload.
     */
    private fun updateSelectAlbum() {
        val defaultAlbum = AlbumUtils.getDefaultAlbum()
        val selectedAlbum = AlbumUtils.getSelectedAlbum()
        LogUtil.d(TAG, "execute selectedAlbum $selectedAlbum")
        if (AlbumUtils.isAutoAlbum(selectedAlbum)) {
            targetAlbum = selectedAlbum
            updateSelectAlbum(selectedAlbum)
        } else if (selectedAlbum == defaultAlbum) { // 用户未选择相册备份
            targetAlbum = defaultAlbum
            updateSelectAlbum(defaultAlbum)
        } else {
            targetAlbum = selectedAlbum
            updateSelectAlbum(selectedAlbum)
        }
    }

    /**
     * With an albumId, only the first album with that id is searched, and the method returns after
     * it whether or not the image was found; then the bottom bar is refreshed. With an empty or
     * null albumId every album is scanned, and the first matching image in each is marked before
     * the adapter is notified. A null imageId matches nothing in either path.
     */
    private fun onBackupSuccess(albumId: String?, imageId: Long?) {
        LogUtil.d(TAG, "onBackupSuccess albumId $albumId imageId $imageId")
        if (!TextUtils.isEmpty(albumId)) {
            album.forEach {
                if (albumId == it.albumId) {
                    for (imageInfo: ImageInfo in it.imagesList) {
                        if (imageId == null || imageInfo._id != imageId) {
                            continue
                        }
                        LogUtil.d(TAG, "onBackupSuccess albumId $albumId")
                        //改备份状态
                        imageInfo.isBackup = 1
                        updateBottomBarStatus()
                        return
                    }
                    return
                }
            }
        } else {
            album.forEach {
                for (imageInfo: ImageInfo in it.imagesList) {
                    if (imageId == null || imageInfo._id != imageId) {
                        continue
                    }
                    LogUtil.d(TAG, "onBackupSuccess imageId $imageId")
                    //改备份状态
                    imageInfo.isBackup = 1
                    mGalleryPagerAdapter.notifyDataSetChanged()
                    break
                }
            }
        }
    }

    /**
     * Runs on the Default dispatcher so that computing the size of mBackupChoosers does not block
     * the main thread.
     */
    private suspend fun calPossibleSize(): Long =
            withContext(Dispatchers.Default) {
                StatisticsChooseSizeTask(applicationContext, mBackupChoosers).allChoosesSize
            }

    private fun checkBackupCondition() {
        // Set before launching so that startBackup rejects repeated taps while the size is
        // computed and the view model checks.
        inConditionChecking = true
        // launchWhenStarted suspends the block while the activity is stopped; the view model's
        // answer arrives in onActionResult.
        lifecycleScope.launchWhenStarted {
            val possibleSize = calPossibleSize()
            viewModel.startAction(possibleSize)
        }
    }

    @DialogEvent(anchor = "NetError")
    private fun onNetErrorDialogConfirmed(dialog: DialogFragment, which: Int) {
        dialog.dismiss()
        // Only the positive button opens network settings; any other button just closes the
        // dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            NetworksUtil.opentNetworkSettingActivity(this)
        }
    }

    @DialogEvent(anchor = "NetEnv")
    private fun onNetEnvDialogConfirmed(dialog: DialogFragment, which: Int) {
        dialog.dismiss()
        // Continuing turns off the Wi-Fi-only rule for photos and runs the check again from the
        // cloud space step, skipping the network check. Any other button opens network settings
        // and records a click.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            UploadRuleUtil.setJustWifi(UploadRuleUtil.PHOTO, false)
            backup()
            LogUtil.d(TAG, "onNetEnvDialogConfirmed")
        } else {
            NetworksUtil.opentNetworkSettingActivity(this)
            LcpConfigHub.init().trackService.trackClickEvent("V1_PHOTO_BACKUP_MAINPAGE_TIMELINE_CLICK", 1)
        }
    }

    private fun onActionResult(result: BaseEntryViewModel.ActionResult) {
        // Each branch either shows a dialog or starts the backup, so the progress dialog is closed
        // first.
        dismissDialog()
        try {
            if (result.action == BaseEntryViewModel.Action.NETWORK) {
                // NETWORK with a false result shows the NetError dialog; with a true result it
                // shows the NetEnv dialog. USERSPACE shows the space dialog, and any other action
                // goes straight on to the upload.
                if (!result.result) {
                    showTipDialog(DialogHelper.ArgsBuilder()
                            .title(getString(R.string.net_title))
                            .message(getString(R.string.net_not_connect))
                            .positiveBtn(getString(R.string.netsetting))
                            .negativeBtn(getString(R.string.cancel))
                            .cancelable(false).anchor("NetError")
                            .build())
                } else {
                    showTipDialog(DialogHelper.ArgsBuilder()
                            .title(getString(R.string.net_title))
                            .message(getString(R.string.photo_backup_dialog_wifi_model))
                            .positiveBtn(getString(R.string.exit_dialog_continue))
                            .negativeBtn(getString(R.string.photo_dialog_setting_net))
                            .cancelable(false).anchor("NetEnv")
                            .build())
                }
            } else if (result.action == BaseEntryViewModel.Action.USERSPACE) {
                showSpaceFullTipDialog(result.possibleSize, result.availableCloudSpace)
            } else {
                realBackup2()
            }
        } finally {
            inConditionChecking = false
            viewModel.getAction().clear(this)
            viewModel.getAction().observe(this, this::onActionResult)
        }
    }

    /**
     * Unlike checkBackupCondition, this passes USERSPACE as the starting action, so the network
     * step is not repeated after the user has accepted the network environment.
     */
    private fun backup() {
        LogHelper.d(TAG, "backup")
        inConditionChecking = true
        lifecycleScope.launchWhenStarted {
            val possibleSize = calPossibleSize()
            viewModel.startAction(possibleSize, BaseEntryViewModel.Action.USERSPACE)
        }
    }

    override fun onPayFinish(code: Int, info: String?, extra: Any?) {
        // Only code 0 runs the full check again; any other result is ignored.
        if (code == 0) {
            checkBackupCondition()
        }
    }

    private fun showSpaceFullTipDialog(possibleSize: Long, availableCloudSpace: Long) {
        val spaceWebViewDialogFragment = SpaceWebViewDialogFragment()
        //第一个是备份文件大小，第二个是剩余空间
        spaceWebViewDialogFragment.setSpaceInfo(possibleSize, availableCloudSpace)
                .setEventType(1)
                .setPageFrom("PhotoAlbum_L")
                .show(supportFragmentManager, SpaceWebViewDialogFragment::class.java.simpleName)
    }

    private fun doBackup(network: Int) {
        // Checked again here because another holder may have started task 4 while dialogs were
        // open.
        if (TaskStatusManager.getTaskStatus(4)) {
            ToastUtil.showMessage(baseContext, getString(R.string.v54_task_is_running__by_others_tips))
        } else {
            // The choosers, the album and the loader are set before the task starts.
            ChooserUtils.setChoosers(mBackupChoosers)
            AlbumUtils.saveNormalAlbum(targetAlbum)
            ChoiceImageProvider.getInstance(0, true).startLoad()
            val trackEvent = TrackEvent()
            trackEvent.setParamSourcePN("PhotoAlbum_L")
                    .setParamStatus("1")
                    .setParamTab(mCurrentPosition.toString())
                    .setParamForm("1")
            val params = TaskParams.Default(this, trackEvent)
            params.setTaskType(TaskType.BACK)
            params.setNetworkEnv(network)
            LogUtil.d(TAG, "networkEnv:$network")
            // This registration uses the Default params that onDestroy also removes; the UUID is
            // added before startSync, so an end event for this task finds it in uuidSet.
            TaskCenterManager.registerListener(params, processListener)
            val uuid = UUID.randomUUID().toString()
            uuidSet.add(uuid)
            val task = PhotoBackupPreTask(this, targetAlbum!!.albumId, mBackupImageInfos, uuid, 1)
            TaskCenterManagerDecorator.startSync(params, task)
            LogHelper.d(TAG, " getSelectedAlbum : " + targetAlbum!!.albumName + "-->" + targetAlbum!!.albumId)
        }
    }

    /**
     * A data traffic warning puts off the upload until the user confirms, and doBackup(0) then
     * runs. Without a warning, Wi-Fi uses the flag from PhotoAutoBackupUtils and any other
     * connection passes 0.
     */
    private fun realBackup2() {
        if (isNeedRemindDataTraffic()) {
            showDataTrafficTipsDialog()
        } else {
            doBackup(if (NetworksUtil.isWIFIConnected(this)) PhotoAutoBackupUtils.getNetworkEnvFlagForWifi() else 0)
        }
    }

    private fun showDataTrafficTipsDialog() {
        showTipDialog(DialogHelper.ArgsBuilder()
                .title(getString(R.string.v6_data_flow_consumption_tips_title))
                .message(getString(R.string.v6_data_flow_consumption_tips_content))
                .positiveBtn(getString(R.string.exit_dialog_continue))
                .negativeBtn(getString(R.string.exit_dialog_cancel))
                .cancelable(true).anchor("DataTraffic")
                .build())
    }

    @DialogEvent(anchor = "DataTraffic")
    private fun onDataTrafficDialogConfirmed(dialog: DialogFragment, which: Int) {
        dialog.dismiss()
        // Only the positive button uploads, always with network flag 0; cancelling drops the
        // request.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            doBackup(0)
        }
    }

    /**
     * Cases: auto sync off and mobile connected gives true; auto sync on, Wi-Fi-only on, mobile
     * connected and network env 1 gives true; auto sync on with Wi-Fi-only off gives false even on
     * mobile; no mobile connection always gives false.
     */
    private fun isNeedRemindDataTraffic(): Boolean {
        var flag = false
        if (SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false)) {
            if (PhotoAutoBackupUtils.getBackupWifiOnlyFlag()) {
                if (NetworksUtil.isMobileConnected(this) && TaskCenterManager.getNetworkEnv(taskParams) == 1) {
                    flag = true
                }
            }
        } else if (NetworksUtil.isMobileConnected(this)) {
            flag = true
        }
        return flag
    }

    /**
     * The local gallery offers none of these three actions, so each one throws, and callers must
     * not invoke them on this screen.
     */
    override fun downPicture(v: View?) {
        throw RuntimeException("CloudGalleryActivity do not support downPicture")
    }

    override fun deletePicture(v: View?) {
        throw RuntimeException("CloudGalleryActivity do not support deletePicture")
    }

    override fun showDetail() {
        throw RuntimeException("CloudGalleryActivity do not support showDetail")
    }

    companion object {
        const val TAG = "GalleryActivity"
    }
}
