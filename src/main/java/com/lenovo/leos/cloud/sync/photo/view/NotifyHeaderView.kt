/*
 * Shows a dismissible header above the photo cloud list that prompts about photo backup: a running
 * backup with progress, backup waiting on mobile data, hot photos waiting for backup, or auto sync
 * being off. chargeType picks the state, either on an AsyncTask or through the PhotoViewModel's
 * LiveData, and init then switches which sub-layout is visible and wires its click target. While
 * the running state shows, the view listens to the task center for progress and finish events, and
 * lifecycle callbacks register or drop that listener. The call order is generateView, then
 * assignParent, then show; cancel and cancelBackType tear everything down through destroy.
 */
package com.lenovo.leos.cloud.sync.photo.view

import android.content.Context
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.TextView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer
import androidx.lifecycle.OnLifecycleEvent
import androidx.lifecycle.ViewModelStoreOwner
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.ProcessListener
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.PersistentCenter
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.view.RadiusImageView
import com.lenovo.leos.cloud.sync.common.activity.v6.TaskManagerActivity
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.view.ImageSyncLoadCallBack
import com.lenovo.leos.cloud.sync.photo.activity.HotPhotoAlbumActivity
import com.lenovo.leos.cloud.sync.photo.model.PhotoRepository
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory
import com.lenovo.leos.cloud.sync.photo.util.HotPhotosQueryHelper
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils
import com.lenovo.leos.cloud.sync.settings.activity.MainSyncSettingActivitiy
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.lenovo.leos.cloud.v5track.V5TraceEx
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Serves both as the task center's progress listener and as a lifecycle observer of
 * lifecycleOwner; the constructor is private, so instances come only from generateView.
 */
class NotifyHeaderView : ProcessListener, LifecycleObserver {
    private val mContext: Context
    private val lifecycleOwner: LifecycleOwner
    /**
     * Host that receives the header; show, cancel and cancelBackType each throw if it has not been
     * set through assignParent.
     */
    private var photoComponent: PhotoAllCloudComponent? = null
    private val rootView: View
    /**
     * Holds the progress bar only while the running state is set up; the other init paths and
     * destroy reset it to null, which makes setProgress a no-op.
     */
    private var taskRunningProgress: ProgressBar? = null
    /**
     * Current state, null until the first init; init skips any call whose type equals it, so a
     * refresh with an unchanged result does not rebuild the layout.
     */
    private var notifyType: NotifyType? = null
    /**
     * Photo params with task type BACK, used by isTaskRunning and isTaskPaused to query the backup
     * task rather than the restore task.
     */
    private val taskParams: TaskParams.Photo
    /**
     * Hot photo data for the backup state; chargeType or the LiveData observer in show fills it,
     * and initBackup reads it with !! after its null check.
     */
    private var entry: HotPhotosQueryHelper.Entry? = null
    internal val mImageLoadTask: ImageLoadTask
    /**
     * In-flight state computation; asyncChargeType reuses it while it is pending or running, and
     * onPostExecute clears it.
     */
    private var loadingTask: AsyncTask<Void, Void, NotifyType>? = null
    /**
     * Set by generateView when the context is a ViewModelStoreOwner; freshView takes the LiveData
     * path while it is non-null and the AsyncTask path otherwise.
     */
    private var viewModel: PhotoViewModel? = null

    private constructor(context: Context, lifecycleOwner: LifecycleOwner) {
        this.lifecycleOwner = lifecycleOwner
        this.mContext = context
        this.mImageLoadTask = TaskFactory.getLocalImageLoadTask(context)
        taskParams = TaskParams.Photo(context).apply { taskType = TaskHolder.TaskType.BACK }
        // Inflated without a parent; show later wraps it in a FrameLayout before handing it to the
        // host.
        rootView = LayoutInflater.from(mContext).inflate(R.layout.photo_notify, null).apply {
            findViewById<View>(R.id.photo_notify_cancel).setOnClickListener {
                // cancel(true) sets the shared isCanceled flag, so show skips this header while
                // the flag stays set; cancel does not clear notifyType, so the tail below still
                // matches the state that was on screen.
                cancel(true)
                val clickIdTail = when (notifyType) {
                    NotifyType.NEED_BACKUP -> "Close_Backup"
                    NotifyType.TASK_RUNNING -> "Close_onBack"
                    NotifyType.TASK_PAUSE -> "Close_Wifi"
                    NotifyType.SYNC_SETTING -> "Im_Close"
                    else -> ""
                }
                // Only the backup state sends the fifth argument; the other states pass null.
                V5TraceEx.clickEventPage(
                    "PhotoAlbum_N",
                    clickIdTail,
                    null,
                    null,
                    if (notifyType == NotifyType.NEED_BACKUP) "1" else null
                )
            }
        }
    }

    override fun onStart(bundle: Bundle?) {}

    /**
     * Progress callback from the task center, posted through HandlerHelper's main handler so views
     * are touched there. The bar moves for any bundle, but status checks run only when the holder
     * type is photo and the task type is backup.
     */
    override fun onProcess(i: Int, bundle: Bundle?) {
        HandlerHelper.getMainHandler().post {
            setProgress(i)
            bundle?.let {
                // Missing keys read as -1, which matches no holder or task type, so such bundles
                // only update progress.
                val holderType = it.getInt("key_task_holder_type", -1)
                val taskType = it.getInt("key_task_task_type", -1)
                if (holderType == MessageCenter.HolderType.PHOTO.Index() && taskType == TaskHolder.TaskType.BACK.ordinal) {
                    val status = it.getInt("key_task_status", -1)
                    when (status) {
                        // 2: task paused
                        2 -> {
                            LogUtil.w(TAG, "cancel for Task paused")
                            cancelIfNeed()
                        }
                    }
                }
            }
        }
    }

    /**
     * A finished photo backup hides the header, but only while the running state is shown, as
     * cancelIfNeed checks.
     */
    override fun onFinish(bundle: Bundle?) {
        HandlerHelper.getMainHandler().post {
            bundle?.let {
                val holderType = it.getInt("key_task_holder_type", -1)
                val taskType = it.getInt("key_task_task_type", -1)
                if (holderType == MessageCenter.HolderType.PHOTO.Index() && taskType == TaskHolder.TaskType.BACK.ordinal) {
                    cancelIfNeed()
                }
            }
        }
    }

    /**
     * Uses the second int as the progress value and ignores the first.
     */
    override fun onSubProcess(i: Int, i1: Int, bundle: Bundle?) {
        HandlerHelper.getMainHandler().post {
            setProgress(i1)
        }
    }

    override fun onTaskEvent(taskInfo: TaskInfo?) {}

    /**
     * Records the state first, shows the matching sub-layout and hides the others, then lets the
     * per-state helper fill it in. notifyType is stored before the branch, so a helper that calls
     * switchToStatus with another type passes the equality check and re-enters.
     */
    private fun init(notifyType: NotifyType?) {
        LogUtil.d(TAG, "init notifyType $notifyType")

        // A null type that arrives before any state is set is also dropped here; a null that
        // arrives after a state was set reaches the exception branch.
        if (notifyType == this.notifyType) {
            LogUtil.d(TAG, "init notifyType $notifyType ignored")
            return
        }

        this.notifyType = notifyType
        val needBackup = rootView.findViewById<View>(R.id.photo_notify_need_backup)
        val taskRunning = rootView.findViewById<View>(R.id.photo_notify_task_running)
        val syncSetting = rootView.findViewById<View>(R.id.photo_notify_sync_setting)

        when (this.notifyType) {
            NotifyType.NEED_BACKUP -> {
                taskRunning.visibility = View.GONE
                syncSetting.visibility = View.GONE
                needBackup.visibility = View.VISIBLE
                initBackup(needBackup)
            }
            NotifyType.TASK_RUNNING -> {
                taskRunning.visibility = View.VISIBLE
                syncSetting.visibility = View.GONE
                needBackup.visibility = View.GONE
                initTaskRunning(taskRunning)
            }
            // The paused state and the sync-setting state share one sub-layout and differ only in
            // their texts and click trace.
            NotifyType.TASK_PAUSE -> {
                taskRunning.visibility = View.GONE
                syncSetting.visibility = View.VISIBLE
                needBackup.visibility = View.GONE
                initTaskPause(syncSetting)
            }
            NotifyType.SYNC_SETTING -> {
                taskRunning.visibility = View.GONE
                syncSetting.visibility = View.VISIBLE
                needBackup.visibility = View.GONE
                initSyncSetting(syncSetting)
            }
            // DEFAULT means there is nothing to show, so the header is removed without marking it
            // as closed by the user.
            NotifyType.DEFAULT -> {
                cancel(false)
            }
            else -> {
                throw RuntimeException("NotifyHeaderView do not support $notifyType")
            }
        }
    }

    /**
     * Only the running state reacts to pause or finish events; other states keep the header.
     */
    private fun cancelIfNeed() {
        LogUtil.e(TAG, "cancelIfNeed when notifyType $notifyType")
        if (notifyType == NotifyType.TASK_RUNNING) {
            cancel(false)
        }
    }

    /**
     * Tags the ImageView with the image id, which is also handed to the callback; reloadImage
     * repeats the same thumbnail request with the same callback.
     */
    private fun loadImage(info: ImageInfo, itemView: ImageView) {
        itemView.tag = info._id
        val id = info._id
        mImageLoadTask.loadThumbnail(info, object : ImageSyncLoadCallBack(itemView, id, true, 1) {
            override fun reloadImage() {
                mImageLoadTask.loadThumbnail(info, this, itemView)
            }
        }, itemView)
    }

    /**
     * Adds images from album, last image first, inserting each at position pile (0 if negative),
     * so the inserted run keeps album order ahead of what follows it. pile must not exceed
     * result.size, or ArrayList.add throws IndexOutOfBoundsException. The loop stops once result
     * holds more than 4; if the album runs out while result is under 4, it recurses into the next
     * album in albums at the same position.
     */
    private fun fillImages(
        albums: List<Album>, album: Album, result: ArrayList<ImageInfo>, pile: Int
    ) {
        val noEnoughImages = 4 - result.size
        LogUtil.d(TAG, "take $noEnoughImages image from ${album.albumName} add in $pile")
        for (it in album.imagesList.size - 1 downTo 0) {
            result.add(if (pile < 0) 0 else pile, album.imagesList[it])
            if (result.size > 4) break
            if (it == 0 && result.size < 4) {
                LogUtil.d(TAG, "${album.albumName} has no enough images")
                val index = albums.indexOf(album)
                // The last album, or an album not found in the list, ends the search.
                if (index < 0 || index + 1 >= albums.size) {
                    break
                }
                val next = albums[index + 1]
                fillImages(albums, next, result, pile)
            }
        }
    }

    /**
     * Builds the hot-photo backup prompt. A running, unpaused backup takes priority and switches
     * to the running state instead. Without entry the method returns and the root view keeps its
     * visibility.
     */
    private fun initBackup(view: View) {
        taskRunningProgress = null
        if (isTaskRunning()) {
            if (!isTaskPaused()) {
                LogUtil.w(TAG, "initBackup task change status  and refreshView")
                switchToStatus(NotifyType.TASK_RUNNING)
                return
            }
        }

        if (entry == null) {
            LogUtil.e(TAG, "initBackup error")
            return
        }

        rootView.visibility = View.VISIBLE

        // Takes up to 4 images across the albums; empty albums borrow leftovers of the last album with spare images.
        val result: ArrayList<ImageInfo> = arrayListOf()
        // Sums the image counts of the albums visited so far; after the loop it is the total
        // across all albums, unless the shortfall branch below lowers it.
        var pile = 0
        // Counts images taken by the latest take loop; later used to place fillImages' insertions
        // before those images.
        var takeCount = 0
        // Last album that still had images beyond what it gave; empty albums draw from it,
        // starting at backUpIndex.
        var backAlum: Album? = null
        var backUpIndex = 0
        // Trace with A (3 images), B (0), C (1): index 0 takes A[0] and records backAlum A with
        // backUpIndex 1; index 1 finds B empty and takes A[1], so result holds 2; index 2 takes
        // C[0], giving 3, and C has no spare. pile ends at 4, so fillImages runs on A at position
        // 2, and the tip shows 4.
        entry!!.albums.forEachIndexed { index, album ->
            val needCount = (index + 1) - result.size
            // pile < albumHaveImageSize holds exactly when this album has images.
            val albumHaveImageSize = pile + (album.imagesList?.size ?: 0)
            if (pile < albumHaveImageSize) {
                if (needCount > 0) {
                    takeCount = 0
                    val albumImageCount = album.imagesList.size
                    for (i in 0 until albumImageCount) {
                        if (result.size >= 4) {
                            LogUtil.d(TAG, "just need least than 4 images!")
                            break
                        }
                        result.add(album.imagesList[i])
                        takeCount++
                        if (result.size >= index + 1) {
                            LogUtil.d(TAG, "${album.albumName} take $needCount")
                            break
                        }
                        if (i == album.imagesList.size - 1) {
                            LogUtil.d(TAG, "${album.albumName} has taken all")
                        }
                    }
                }
                // Records this album's spare images for later empty albums; backUpIndex is size -
                // needCount - 1, so 5 images with needCount 1 give index 3.
                if (result.size < 4) {
                    val noEnoughImages = album.imagesList.size - needCount
                    if (noEnoughImages > 0) {
                        backUpIndex = (album.imagesList.size - needCount) - 1
                        LogUtil.d(
                            TAG,
                            "${album.albumName} remain ${album.imagesList.size - needCount} index $backUpIndex"
                        )
                        backAlum = album
                    }
                }
            } else if (backAlum != null) {
                LogUtil.d(
                    TAG,
                    "${album.albumName} is empty and will fill $needCount with ${backAlum!!.albumName} ${backAlum!!.imagesList.size}"
                )
                if (needCount > 0) {
                    takeCount = 0
                    val albumImageCount = backAlum!!.imagesList.size
                    val absBackupIndex = backUpIndex
                    if (absBackupIndex < albumImageCount) {
                        for (i in absBackupIndex until albumImageCount) {
                            if (result.size > 4) {
                                LogUtil.d(TAG, "just need least than 4 images!!")
                                backAlum = null
                                backUpIndex = 0
                                break
                            }
                            takeCount++
                            result.add(backAlum!!.imagesList[i])
                            if (result.size >= index + 1) {
                                // The next empty album resumes after the image just taken.
                                backUpIndex = i + 1
                                LogUtil.d(
                                    TAG,
                                    "backAlum ${backAlum!!.albumName} remain ${backAlum!!.imagesList.size} index ${backUpIndex}"
                                )
                                break
                            }
                            if (i == backAlum!!.imagesList.size - 1) {
                                LogUtil.d(TAG, "backAlbum ${backAlum!!.albumName} take all")
                                // The remembered album is used up, so later empty albums get
                                // nothing from it.
                                backUpIndex = 0
                                backAlum = null
                            }
                        }
                    }
                }
            }
            pile = albumHaveImageSize
        }

        // Fewer than 4 images were collected and not every image was taken: tops up from the
        // remembered album, inserting before the images the last take loop added. If still under
        // 4, or with no album to borrow from, the count shown becomes result.size.
        if (result.size < 4 && result.size != pile) {
            if (backAlum != null) {
                fillImages(entry!!.albums, backAlum!!, result, result.size - takeCount)
                if (result.size != pile) {
                    if (result.size < 4) {
                        pile = result.size
                        LogUtil.e(TAG, "not enough images")
                    }
                }
            } else {
                pile = result.size
                LogUtil.e(TAG, "not enough images 2")
            }
        }

        // The tip shows pile as its count; the four icons and the "more" label stay hidden here.
        view.findViewById<TextView>(R.id.photo_notify_desc).text = buildHotPhotosTips(entry!!, pile)
        view.findViewById<RadiusImageView>(R.id.photo_notify_first_icon).visibility = View.GONE
        view.findViewById<RadiusImageView>(R.id.photo_notify_second_icon).visibility = View.GONE
        view.findViewById<RadiusImageView>(R.id.photo_notify_third_icon).visibility = View.GONE
        view.findViewById<RadiusImageView>(R.id.photo_notify_end_icon).visibility = View.GONE
        view.findViewById<TextView>(R.id.photo_notify_end_more).visibility = View.GONE

        V5TraceEx.contentShowEventWithTab(
            "PhotoAlbum_N", "Photo", "Hr_Photo", null, "1"
        )

        view.setOnClickListener {
            toBackup()
            V5TraceEx.clickEventPage(
                "PhotoAlbum_N", "Go_Backup", null, null, "1"
            )
        }
    }

    /**
     * Each call builds fresh Photo params; TaskCenterManager decides how register and unregister
     * match them.
     */
    private fun registerListener() {
        TaskCenterManager.registerListener(TaskParams.Photo(mContext), this)
    }

    private fun unRegisterListener() {
        TaskCenterManager.unRegisterListener(TaskParams.Photo(mContext), this)
    }

    private fun switchToStatus(type: NotifyType?) {
        init(type)
    }

    /**
     * Only raises the bar: with it at 40, a call with 30 leaves it at 40. Outside the running
     * state the call only logs.
     */
    private fun setProgress(progress: Int) {
        if (notifyType == NotifyType.TASK_RUNNING) {
            LogUtil.d(TAG, "setProgress progress $progress")
            if ((taskRunningProgress?.progress ?: 0) < progress) {
                taskRunningProgress?.progress = progress
            }
        } else {
            LogUtil.e(TAG, "setProgress when notifyType $notifyType")
        }
    }

    /**
     * Opens the hot photo album screen, then dismisses the backup prompt through cancelBackType.
     */
    private fun toBackup() {
        mContext.startActivity(
            Intent(mContext, HotPhotoAlbumActivity::class.java).apply {
                putExtra("selectedAll", false)
            }
        )
        cancelBackType()
    }

    /**
     * If the backup stopped or paused after the state was chosen, drops the listener and
     * recomputes the state instead of showing the bar.
     */
    private fun initTaskRunning(view: View) {
        if (!isTaskRunning()) {
            LogUtil.w(TAG, "initTaskRunning task change status  and refreshView")
            taskRunningProgress = null
            unRegisterListener()
            freshView()
            return
        }
        if (isTaskPaused()) {
            LogUtil.w(TAG, "initTaskRunning tasks had already paused")
            taskRunningProgress = null
            unRegisterListener()
            freshView()
            return
        }
        rootView.visibility = View.VISIBLE
        taskRunningProgress = view.findViewById<ProgressBar>(R.id.photo_notify_task_running_progress).apply {
            progress = 0
        }

        V5TraceEx.contentShowEventWithTab("PhotoAlbum_N", "Photo", "onBack_Photo", null, null)
        view.setOnClickListener {
            toTaskManger()
            V5TraceEx.clickEventPage("PhotoAlbum_N", "Click_onBack", null, null, null)
        }

        // Registered last, after the bar is assigned, so progress events find a target.
        registerListener()
    }

    /**
     * A backup counts as running only when the task center reports it running and it is also
     * automatic by type.
     */
    private fun isTaskRunning(): Boolean {
        return TaskCenterManager.isTaskRunning(taskParams) && TaskCenterManager.isAutoByType(
            taskParams
        )
    }

    private fun isTaskPaused(): Boolean {
        return TaskCenterManager.isPausedByType(taskParams)
    }

    private fun toTaskManger() {
        mContext.startActivity(Intent(mContext, TaskManagerActivity::class.java).apply {
            putExtra("holdType", MessageCenter.HolderType.PHOTO.Index())
            putExtra("taskType", TaskHolder.TaskType.BACK.ordinal)
            putExtra("backUUID", getBackUUID(MessageCenter.HolderType.PHOTO))
            putExtra("restoreUUID", getRestoreUUID(MessageCenter.HolderType.PHOTO))
        })
    }

    /**
     * Returns null when there is no task center for that type, and the intent extra is then null.
     */
    private fun getBackUUID(type: MessageCenter.HolderType): String? {
        return getTaskCenter(type, TaskHolder.TaskType.BACK)?.buildCenterUUID()
    }

    private fun getRestoreUUID(type: MessageCenter.HolderType): String? {
        return getTaskCenter(type, TaskHolder.TaskType.RESTORE)?.buildCenterUUID()
    }

    /**
     * Supports only the photo holder type; any other type throws.
     */
    private fun getTaskCenter(
        type: MessageCenter.HolderType, taskType: TaskHolder.TaskType
    ): PersistentCenter? {
        when (type) {
            MessageCenter.HolderType.PHOTO -> {
                return TaskCenterManager.getCenterInstance(
                    TaskParams.Photo(mContext).apply { this.taskType = taskType })
            }
            else -> {
                throw RuntimeException("getTaskCenter support ${MessageCenter.HolderType.PHOTO} only")
            }
        }
    }

    /**
     * A running, unpaused backup wins over the paused prompt.
     */
    private fun initTaskPause(view: View) {
        taskRunningProgress = null
        if (isTaskRunning()) {
            if (!isTaskPaused()) {
                LogUtil.w(TAG, "initTaskPause task change status  and refreshView")
                switchToStatus(NotifyType.TASK_RUNNING)
                return
            }
        }
        rootView.visibility = View.VISIBLE
        view.findViewById<TextView>(R.id.photo_notify_sync_setting_title)
            .setText(R.string.v55_photo_notify_task_pause)
        view.findViewById<TextView>(R.id.photo_notify_sync_setting_sub_title)
            .setText(R.string.v55_photo_notify_task_pause_waiting)

        V5TraceEx.contentShowEventWithTab("PhotoAlbum_N", "Photo", "Owifi_Photo", null, null)

        view.setOnClickListener {
            toSyncSetting()
            V5TraceEx.clickEventPage("PhotoAlbum_N", "Go_Setting", null, null, null)
        }
    }

    private fun initSyncSetting(view: View) {
        taskRunningProgress = null
        if (isTaskRunning()) {
            if (!isTaskPaused()) {
                LogUtil.w(TAG, "initSyncSetting task change status  and refreshView")
                switchToStatus(NotifyType.TASK_RUNNING)
                return
            }
        }
        rootView.visibility = View.VISIBLE

        view.findViewById<TextView>(R.id.photo_notify_sync_setting_title)
            .setText(R.string.v55_photo_notify_sync_setting_title)
        view.findViewById<TextView>(R.id.photo_notify_sync_setting_sub_title)
            .setText(R.string.v55_photo_notify_sync_setting_sub_title)

        V5TraceEx.contentShowEventWithTab("PhotoAlbum_N", "Photo", "ImOp_Photo", null, null)

        view.setOnClickListener {
            toSyncSetting()
            V5TraceEx.clickEventPage("PhotoAlbum_N", "Im_Open", null, null, null)
        }
    }

    private fun toSyncSetting() {
        mContext.startActivity(Intent(mContext, MainSyncSettingActivitiy::class.java))
    }

    /**
     * Runs on the AsyncTask's background thread. The order of checks sets the priority: a running
     * unpaused backup, then backup waiting on mobile data with wifi-only on, then hot photos
     * unless that prompt was dismissed, then DEFAULT if auto sync is on, otherwise SYNC_SETTING.
     */
    private fun chargeType(context: Context): NotifyType {
        if (isTaskRunning()) {
            if (isTaskPaused()) {
                LogUtil.d(TAG, "chargeType task is paused")
            } else {
                return NotifyType.TASK_RUNNING
            }
        }

        // Needs at least one chosen auto-backup album, a mobile connection and the wifi-only flag,
        // all at once.
        if (PhotoAutoBackupUtils.getAutoBackupChoosers(context).size > 0
            && NetworksUtil.isMobileConnected(context) && PhotoAutoBackupUtils.getBackupWifiOnlyFlag()
        ) {
            LogUtil.d(TAG, "chargeType BackupWifiOnlyFlag ${PhotoAutoBackupUtils.getBackupWifiOnlyFlag()}")
            return NotifyType.TASK_PAUSE
        }
        LogUtil.d(TAG, "no album to back")

        if (!isBackTypeCanceled) {
            val entry = HotPhotosQueryHelper.getInstance().syncGetHotPhotosTipEntry(context)
            if (entry != null) {
                // A null image list counts as zero.
                if ((entry.images?.size ?: 0) <= 0) {
                    LogUtil.d(TAG, "HotPhoto count = 0")
                } else {
                    // Keeps only albums that match one of the four name checks below.
                    val enableAlbum = entry.albums?.filter { album ->
                        isCamera(album.albumName) || isWeixin(album.albumName) || isQQ(album.albumName) || isScreenShots(
                            album.albumName
                        )
                    }
                    if (enableAlbum.isNullOrEmpty()) {
                        LogUtil.d(TAG, "HotPhoto do not contains 相册,微信,QQ,截图 ")
                    } else {
                        // Sorts by descending weight from the first matching check, so a camera
                        // album (9) comes before a QQ album (2); sortedWith is stable, so equal
                        // weights keep their order.
                        val sortedAlbums = enableAlbum.sortedWith(object : Comparator<Album> {
                            override fun compare(o1: Album, o2: Album): Int {
                                val weight1 = when {
                                    isCamera(o1.albumName) -> 9
                                    isWeixin(o1.albumName) -> 6
                                    isQQ(o1.albumName) -> 2
                                    isScreenShots(o1.albumName) -> 1
                                    else -> 0
                                }

                                val weight2 = when {
                                    isCamera(o2.albumName) -> 9
                                    isWeixin(o2.albumName) -> 6
                                    isQQ(o2.albumName) -> 2
                                    isScreenShots(o2.albumName) -> 1
                                    else -> 0
                                }

                                return weight2.compareTo(weight1)
                            }
                        })
                        // Replaces the entry's album list in place with the filtered, sorted list,
                        // so later readers see only recognized albums.
                        entry.albums.clear()
                        entry.albums.addAll(sortedAlbums)
                        // Stored from the background thread; initBackup reads it after
                        // onPostExecute calls init.
                        this.entry = entry
                        return NotifyType.NEED_BACKUP
                    }
                }
            }
        } else {
            LogUtil.d(TAG, "${NotifyType.NEED_BACKUP} is canceled")
        }

        // When no prompt applies, the stored PHOTO_IS_AUTO_SYNC flag, false by default, decides
        // between hiding the header and asking the user to turn on sync.
        return if (SyncSwitcherManager.readBoolean(
                "PHOTO_IS_AUTO_SYNC", false
            )
        ) {
            LogUtil.d(TAG, "do not need to show notify")
            NotifyType.DEFAULT
        } else {
            NotifyType.SYNC_SETTING
        }
    }

    /**
     * Some comparisons in these name checks ignore case, while the non-Latin literals must match
     * exactly.
     */
    private fun isCamera(name: String): Boolean {
        return name.equals("camera", true) || name == "相册"
    }

    private fun isQQ(name: String): Boolean {
        return name.equals("QQ", true)
    }

    private fun isWeixin(name: String): Boolean {
        return name == "微信" || name.equals("weixin", true)
    }

    private fun isScreenShots(name: String): Boolean {
        return name == "截图" || name == "截屏" || name.equals("screenshots", true)
    }

    /**
     * Joins the labels of at most two recognized albums in list order with the delimiter, and
     * appends R.string.v6_wait when there are more than two albums. Returns an empty string if
     * albums or images is null. For example, albums camera, QQ and screenshots give the first two
     * labels plus the suffix.
     */
    private fun buildHotPhotosTips(entry: HotPhotosQueryHelper.Entry, displayCount: Int): String {
        if (entry.albums == null || entry.images == null) {
            return ""
        }
        // Counts the labels still allowed; an unrecognized album does not use one.
        var nextDelimiter = 2
        val buffer = StringBuffer()
        entry.albums?.forEach { album ->
            if (nextDelimiter > 0) {
                when {
                    isCamera(album.albumName) -> {
                        nextDelimiter--
                        if (buffer.isNotEmpty()) {
                            buffer.append("、")
                        }
                        buffer.append("相册")
                    }
                    isWeixin(album.albumName) -> {
                        nextDelimiter--
                        if (buffer.isNotEmpty()) {
                            buffer.append("、")
                        }
                        buffer.append("微信")
                    }
                    isQQ(album.albumName) -> {
                        nextDelimiter--
                        if (buffer.isNotEmpty()) {
                            buffer.append("、")
                        }
                        buffer.append("QQ")
                    }
                    isScreenShots(album.albumName) -> {
                        nextDelimiter--
                        if (buffer.isNotEmpty()) {
                            buffer.append("、")
                        }
                        buffer.append("截图")
                    }
                    else -> {
                        LogUtil.e(TAG, "buildHotPhotosTips other album ${album.albumName}")
                    }
                }
            } else {
                LogUtil.d(TAG, "buildHotPhotosTips more than $nextDelimiter albums")
            }
        }
        // Counts all albums, not only labelled ones.
        if (entry.albums.size > 2) {
            buffer.append(mContext.resources.getString(R.string.v6_wait))
        }
        return mContext.resources.getString(
            R.string.v55_photo_notify_backup_desc, displayCount, buffer.toString()
        )
    }

    fun assignParent(photoComponent: PhotoAllCloudComponent) {
        LogUtil.d(TAG, "assignParent")
        this.photoComponent = photoComponent
    }

    /**
     * Wires how states arrive, then shows the header unless the user closed it. With a
     * LifecycleOwner context, the view model's notifyHeader results drive init; otherwise
     * viewModel is cleared, so freshView uses the AsyncTask. The root stays GONE until a state
     * helper makes it visible.
     */
    fun show() {
        if (photoComponent == null) {
            throw RuntimeException("must assignParent  before show")
        }
        val owner = mContext as? LifecycleOwner
        if (owner == null) {
            viewModel = null
        } else {
            // Observed with mContext as the owner, not lifecycleOwner.
            viewModel?.notifyHeader?.observe(owner, Observer<PhotoRepository.ChargeTypeData> {
                entry = it.entry
                init(it.type)
            })
        }

        lifecycleOwner.lifecycle.addObserver(this)

        LogUtil.d(TAG, "show")
        rootView.visibility = View.GONE

        // isCanceled is shared by all instances, so one close by the user suppresses later headers
        // too.
        if (!isCanceled) {
            val parent: FrameLayout = FrameLayout(mContext)
            parent.addView(rootView)
            photoComponent!!.addHeaderView(parent)

            freshView()
        } else {
            LogUtil.d(TAG, "show ignored because canceled by user")
            photoComponent!!.removeHeaderView()
        }
    }

    /**
     * Acts only in the backup state: sets the shared flag that makes chargeType skip hot photos
     * from then on, then removes the header and tears down.
     */
    private fun cancelBackType() {
        if (photoComponent == null) {
            throw RuntimeException("must assignParent  before cancelBackType")
        }

        if (notifyType != NotifyType.NEED_BACKUP) {
            LogUtil.e(TAG, "cancelBackType when notifyType = $notifyType")
            return
        }

        LogUtil.d(TAG, "cancelBackType")
        isBackTypeCanceled = true

        rootView.visibility = View.GONE
        photoComponent!!.removeHeaderView()

        LogUtil.d(TAG, "destroy when cancelBackType")
        destroy()
    }

    /**
     * byUser true suppresses later show calls; false, as from DEFAULT, clears that flag. Once the
     * parent check passes, it removes the header and calls destroy, so the instance stops
     * following lifecycle events.
     */
    private fun cancel(byUser: Boolean) {
        if (photoComponent == null) {
            throw RuntimeException("must assignParent  before cancel")
        }
        LogUtil.d(TAG, "cancel")
        isCanceled = byUser
        rootView.visibility = View.GONE
        photoComponent!!.removeHeaderView()

        LogUtil.d(TAG, "destroy when cancel")
        destroy()
    }

    /**
     * Recomputes the state; the result arrives asynchronously and goes through init.
     */
    fun freshView() {
        if (viewModel == null) {
            loadingTask = asyncChargeType()
        } else {
            viewModel!!.loadNotifyHeaderData()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_DESTROY)
    fun onDestroy() {
        destroy()
    }

    /**
     * Shared by onDestroy, cancel and cancelBackType. Removing the observer stops later resume
     * calls, and a cancelled loadingTask skips onPostExecute, so no init follows.
     */
    private fun destroy() {
        LogUtil.d(TAG, "destroy")
        lifecycleOwner.lifecycle.removeObserver(this)
        taskRunningProgress = null
        unRegisterListener()
        loadingTask?.cancel(true)
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_RESUME)
    fun onResume() {
        resume()
    }

    /**
     * Re-registers only while the running state shows, matching the unregister in stop.
     */
    private fun resume() {
        if (NotifyType.TASK_RUNNING == notifyType) {
            LogUtil.d(TAG, "resume")
            registerListener()
        }
    }

    @OnLifecycleEvent(Lifecycle.Event.ON_STOP)
    fun onStop() {
        stop()
    }

    private fun stop() {
        LogUtil.d(TAG, "stop")
        unRegisterListener()
    }

    /**
     * Returns the current task while it is pending or running, so overlapping freshView calls
     * share one computation; a finished or cancelled task is replaced.
     */
    private fun asyncChargeType(): AsyncTask<Void, Void, NotifyType> {
        if (loadingTask != null) {
            if (loadingTask!!.status == AsyncTask.Status.PENDING) {
                LogUtil.w(TAG, "asyncChargeType  duplicate")
                return loadingTask!!
            } else if (loadingTask!!.status == AsyncTask.Status.RUNNING) {
                LogUtil.w(TAG, "asyncChargeType  duplicate")
                return loadingTask!!
            }
        }

        LogUtil.d(TAG, "asyncChargeType start")
        return object : AsyncTask<Void, Void, NotifyType>() {
            override fun doInBackground(vararg voids: Void?): NotifyType {
                return chargeType(mContext)
            }

            override fun onPostExecute(result: NotifyType) {
                super.onPostExecute(result)
                // Cleared before init because the task still reports RUNNING during onPostExecute;
                // a refresh started from within init then starts a new task instead of reusing
                // this one.
                loadingTask = null
                init(result)
            }

            override fun onCancelled() {
                super.onCancelled()
                LogUtil.d(TAG, "asyncChargeType canceled")
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    enum class NotifyType {
        NEED_BACKUP, TASK_RUNNING, TASK_PAUSE, SYNC_SETTING, DEFAULT
    }

    companion object {
        const val TAG = "NotifyHeaderView"
        /**
         * Process-wide flags shared by every instance; cancel and cancelBackType set them.
         */
        var isCanceled = false
        var isBackTypeCanceled = false
        /**
         * Builds the view and attaches a PhotoViewModel from Koin when the context is a
         * ViewModelStoreOwner; otherwise viewModel stays null.
         */
        fun generateView(context: Context, lifecycleOwner: LifecycleOwner): NotifyHeaderView {
            return NotifyHeaderView(context, lifecycleOwner).apply {
                viewModel = (context as? ViewModelStoreOwner)?.getViewModel<PhotoViewModel>()
                LogUtil.d(TAG, "viewModel $viewModel")
            }
        }
    }
}
