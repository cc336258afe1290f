/*
 * Shows local photos grouped as hot albums inside a LocalPhotosByTimeFragment and lets the user
 * pick photos and back them up to the cloud. onCreateBody builds the photo task params and
 * registers mProcessListener, then asks PhotoViewModel for running backup tasks and hot albums;
 * running tasks are passed to the fragment as in-progress images. A backup goes realBackup →
 * doBackup, which registers the same listener on fresh Default params, records a UUID and starts a
 * PhotoBackupPreTask. The listener handles two kinds of event: it closes out backups whose UUID
 * this activity recorded, and it forwards per-image progress to the fragment. The title bar
 * mirrors the fragment's selection state through updateTitleStatus.
 */
package com.lenovo.leos.cloud.sync.photo.activity

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import com.lenovo.base.lib.LogHelper
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.ResultCode
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.ProcessListener
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoBackupPreTask
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.util.IntentUtil
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.photo.fragment.LocalPhotosByTimeFragment
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel
import com.lenovo.leos.cloud.sync.photo.task.MediaQueryTask
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.lenovo.leos.cloud.v5track.V5TraceEx

import java.util.UUID

import org.koin.androidx.viewmodel.ext.android.getViewModel

class HotPhotoAlbumActivity : LocalPhotosByTimeActivity(), ISupportPageReport {
    private val TAG = HotPhotoAlbumActivity::class.java.simpleName
    private lateinit var viewModel: PhotoViewModel
    private lateinit var mTaskParams: TaskParams.Photo
    private lateinit var mMediaQueryTask: MediaQueryTask
    private lateinit var params: TaskParams.Default

    /**
     * UUIDs of pre-backup tasks started by this activity; the listener acts on a DEFAULT finish
     * event only if its extra is one of these, so tasks started elsewhere are ignored.
     */
    private val mUuidSet = HashSet<String>()

    /**
     * initView must run before getPhotoAlbumsList because viewModel is assigned in initView;
     * calling the query first would throw on the uninitialised lateinit property.
     */
    override fun onCreateBody(savedInstanceState: Bundle?) {
        setContentView(R.layout.activity_photo_album_hot)
        mMediaQueryTask = TaskFactory.getLocalMediaQueryTask(this)
        mTaskParams = TaskParams.Photo(this, TaskHolder.TaskType.BACK)
        initZuiStyle()
        initView()
        initTopBar()
        controlListener(mTaskParams, true)
        getPhotoAlbumsList()
    }

    override fun initView() {
        // After recreation the fragment manager may already hold the fragment, so it is reused
        // rather than adding a second one; both branches initialise it the same way.
        if (supportFragmentManager.findFragmentById(R.id.container) as? LocalPhotosByTimeFragment == null) {
            photoTimeFragment = LocalPhotosByTimeFragment()
            photoTimeFragment.setPageResumed(true)
            photoTimeFragment.initStatus(this, false, false, pageNameReport(), null, 0)
            // commitAllowingStateLoss lets the transaction go through even if the activity state
            // has already been saved, where commit would throw.
            supportFragmentManager.beginTransaction().replace(R.id.container, photoTimeFragment).commitAllowingStateLoss()
        } else {
            photoTimeFragment = supportFragmentManager.findFragmentById(R.id.container) as LocalPhotosByTimeFragment
            photoTimeFragment.setPageResumed(true)
            photoTimeFragment.initStatus(this, false, false, pageNameReport(), null, 0)
        }

        findViewById<RelativeLayout>(R.id.rlGuideTips)?.let { rl ->
            rl.setOnClickListener {
                V5TraceEx.clickEventPage("PhotoAlbum_L", "Lalbum_Entry", null, null, null)
                startActivity(Intent(this@HotPhotoAlbumActivity, PhotosBackupActivity::class.java))
            }
        }
        // The retry button on the error view re-runs both view-model queries.
        findViewById<View>(R.id.errorView).findViewById<TextView>(R.id.network_refresh).setOnClickListener {
            getPhotoAlbumsList()
        }

        viewModel = getViewModel()

        // The observer is tied to this activity's lifecycle; each emission marks the listed tasks'
        // images as in progress in the fragment.
        viewModel.backupRunningTasks.observe(this) { taskInfos ->
            onGetRunningTaskResult(taskInfos)
        }

    }

    /**
     * The right button's check state and text are delegated to the fragment, which owns the
     * selection.
     */
    override fun onV52RightCheckChange(isChecked: Boolean): Boolean {
        return photoTimeFragment.onV52RightCheckChange(isChecked);
    }

    override fun getV52RightText(isChecked: Boolean): String? {
        return photoTimeFragment.getV52RightText(isChecked);
    }

    /**
     * Example: hasData true, selectionState true, selectedCount 3 gives the v53_photo_choose title
     * with 3 and a check state that follows isCheckAll; with selectedCount 0 the generic select
     * title shows, unchecked. Outside selection mode the right button shows only when there is
     * data.
     */
    override fun updateTitleStatus(selectionState: Boolean, hasData: Boolean, selectedCount: Int, isCheckAll: Boolean) {
        if (hasData && selectionState) {
            showV52RightBtn(true)
            topLeftButton.setImageDrawable(resources.getDrawable(R.drawable.pt_left_arrow_selector_cancle))
            if (selectedCount > 0) {
                title = getString(R.string.v53_photo_choose, selectedCount)
                setChecked(isCheckAll)
            } else {
                title = getString(R.string.v6_select_photo)
                setChecked(false)
            }
        } else {
            showV52RightBtn(hasData)
            setChecked(false)
            title = getString(R.string.hot_photo_album_default_title)
            topLeftButton.setImageDrawable(resources.getDrawable(R.drawable.pt_left_arrow_selector))
        }
    }

    override fun onTotalCountChanged() {
        LogHelper.d(TAG, " onTotalCountChanged-------------->")
    }

    /**
     * The top-left button starts a checksum compare and marks the local photo preload dirty before
     * finishing; onBackPressed does neither.
     */
    override fun initTopBar() {
        title = getString(R.string.hot_photo_album_default_title)
        setOnClickTopLeftlistener {
            AutoImageChecksumFactory.getInstance().startChecksumCompare(ApplicationUtil.getAppContext(), true)
            PreloadTask.getInstance().setDirty("PRELOAD_TYPE_LOCAL_PHOTO")
            finish()
        }
    }

    override fun onResume() {
        super.onResume()
        photoTimeFragment.onResumeRefreshSelectAlbum()
    }

    /**
     * Only the listener registered with mTaskParams is removed here; the one registered in
     * doBackup is removed by the listener itself when that backup ends.
     */
    override fun onDestroy() {
        controlListener(mTaskParams, false)
        super.onDestroy()
    }

    /**
     * A null list does nothing, and tasks without imageInfo are skipped.
     */
    private fun onGetRunningTaskResult(taskInfos: List<PhotoTaskInfo>?) {
        taskInfos?.let {
            for (task in taskInfos) {
                task.imageInfo?.let { imageInfo ->
                    photoTimeFragment.onImageTaskAdd(imageInfo)
                }
            }
        }
    }

    /**
     * Running tasks are queried before the hot albums, so their results are requested first.
     */
    fun getPhotoAlbumsList() {
        viewModel.queryBackupRunningTasks()
        viewModel.queryHotAlbums()
    }

    fun showError(show: Boolean) {
        findViewById<View>(R.id.errorView).visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Defaults to true when there is no intent or the selectedAll extra is absent.
     */
    val isNeedSelectedAll: Boolean
        get() {
            val intent = intent
            if (intent != null) {
                return intent.getBooleanExtra("selectedAll", true)
            }
            return true
        }


    /**
     * The first back press only leaves selection mode when the fragment reports it was active.
     * Otherwise, from a notification, a logged-out user is sent to the tryout login address, and a
     * logged-in user gets returnTarget "main" before the normal back handling.
     */
    override fun onBackPressed() {
        if (resetSelectionState()) {
            return
        }

        if (!isFromNotification) {
            super.onBackPressed()
            return
        }

        if (!LsfWrapper.isUserLogin()) {
            IntentUtil.onClickGoTarget(this, Config.getTryoutLoginAddr())
            finish()
        } else {
            returnTarget = "main"
            super.onBackPressed()
        }
    }

    override fun realBackup(network: Int) {
        doBackup(network)
    }

    /**
     * Trace: environment 1 with auto sync on and the wifi-only flag off gives false; with auto
     * sync off the result is just whether the environment equals 1.
     */
    override val isNeedRemindDataTraffic: Boolean get() {
        val netWorkEnv: Int = TaskCenterManager.getNetworkEnv(mTaskParams)
        var isNeedRemind = netWorkEnv == 1
        // 从wifi切换到移动网络,且"仅在WLAN网络下传输"
        val isAuto = SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false)
        if (isAuto) {
            isNeedRemind = PhotoAutoBackupUtils.getBackupWifiOnlyFlag() && isNeedRemind
        }
        return isNeedRemind
    }

    override fun pageNameReport(): String {
        return "HF_Photo"
    }

    /**
     * Any open dialog is dismissed first, so it is gone even when the running-task check below
     * returns early.
     */
    private fun doBackup(netWorkEnv: Int) {
        DialogUtil.dismissDialog()
        // Abort when another backup task is already running
        if (TaskStatusManager.getTaskStatus(4)) {
            ToastUtil.showMessage(baseContext, getString(R.string.v54_task_is_running__by_others_tips))
            return
        }

        val adapter = photoTimeFragment.adapter
        // Elvis binds tighter than >, so a null adapter counts as 0 selected; the flag is saved
        // only when photos are selected and the total-backup flag is not set.
        if(adapter?.selectedCount?:0 > 0 && !PhotoAutoBackupUtils.getBackupTotalFlag()) {
            SettingTools.saveBoolean("SHOULD_SHOW_PHOTO_SYNC", true)
        }

        // Form is "0" when everything is selected and "1" otherwise, including a null adapter.
        var trackEvent = TrackEvent().setParamSourcePN(pageNameReport()).setParamTab("0").setParamStatus("0").setParamForm(if (adapter?.isSelectedAll?:false) "0" else "1")
        // params is replaced on every backup, and the completion branch of the listener
        // unregisters whatever params holds at that time.
        params = TaskParams.Default(this, trackEvent)
        params.setTaskType(TaskHolder.TaskType.BACK)
        params.setNetworkEnv(netWorkEnv)
        controlListener(params, true)
        // This UUID goes to the pre-task and comes back as info.extra, where the listener matches
        // it against mUuidSet.
        val uuid = UUID.randomUUID().toString()
        mUuidSet.add(uuid)
        val cur = PhotoBackupPreTask(this, photoTimeFragment.backupAlbum.albumId, photoTimeFragment.getBackupChoosers(), null, uuid, 2)
        TaskCenterManagerDecorator.startSync(params, cur)
    }

    private fun controlListener(params: TaskParams, isRegister: Boolean) {
        if (isRegister) {
            TaskCenterManager.registerListener(params, mProcessListener)
        } else {
            TaskCenterManager.unRegisterListener(params, mProcessListener)
        }
    }

    private val mProcessListener: ProcessListener = object : ProcessListener {
        override fun onTaskEvent(info: TaskInfo) {
            LogUtil.d(TAG, " processListener onTaskEvent holderType : ${info.holderType} taskType : " +
                    "${info.taskType.ordinal} status : ${info.status}")
            val result = info.params["key_task_result"] as ResultCode
            // DEFAULT-holder events carry the pre-backup task's outcome; only statuses 4 and 6 are
            // acted on.
            if (info.holderType == MessageCenter.HolderType.DEFAULT) {
                if (info.status == 4 || info.status == 6) {
                    runOnUiThread {
                        // remove returns true only once per UUID, so a repeated finish event for
                        // the same task is ignored.
                        if (mUuidSet.remove(info.extra)) {
                            resetSelectionState()
                            DialogUtil.dismissDialog()

                            // The success toast appears only for status 4 with a successful
                            // result; status 6 closes out silently.
                            if (info.status == 4 && result.isSuccess) {
                                Toast.makeText(this@HotPhotoAlbumActivity, R.string.v6_photo_manager_pre_backup_success, Toast.LENGTH_SHORT).show()
                            }
                            // The listener registered with params is removed only when a backup
                            // started here finishes (4) or is cancelled (6).
                            controlListener(params, false)
                        }
                    }
                }
            } else if (info.holderType == MessageCenter.HolderType.PHOTO && info.taskType.ordinal == TaskHolder.TaskType.BACK.ordinal) {
                // PHOTO-holder BACK events describe a single image; its task info is rebuilt from
                // the extra string.
                val photoTaskInfo = PhotoTaskInfo.getPhotoTaskInfo(info.extra)!!
                val imageInfo = photoTaskInfo.imageInfo
                // Status and result are read on the calling thread, and the UI thread closure uses
                // these copies.
                val status = info.status
                val successResult = result!!.isSuccess
                runOnUiThread {
                    LogUtil.d(TAG, " processListener onTaskEvent PHOTO--> status : $status  "
                            + "result : $successResult" + " resultCode : $result")
                    // 1 marks the image as added, 4 finishes or cancels it depending on the
                    // result, and 6 cancels it; other statuses are ignored.
                    when (status) {
                        1 -> photoTimeFragment.onImageTaskAdd(imageInfo)
                        4 -> if (successResult) {
                            photoTimeFragment.onImageTaskFinish(imageInfo)
                        } else {
                            photoTimeFragment.onImageTaskCancel(imageInfo)
                        }

                        6 -> photoTimeFragment.onImageTaskCancel(imageInfo)
                    }
                }
            }
        }

        // Only onTaskEvent is used; the progress callbacks are left empty.
        override fun onStart(bundle: Bundle) {}
        override fun onProcess(process: Int, bundle: Bundle) {}
        override fun onSubProcess(childProcess: Int, parentProcess: Int, bundle: Bundle) {}
        override fun onFinish(bundle: Bundle) {}
    }

    /**
     * Returns the fragment's result; onBackPressed treats true as the press being consumed.
     */
    private fun resetSelectionState(): Boolean {
        return photoTimeFragment.resetSelectionState()
    }

}
