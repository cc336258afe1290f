/*
 * Shows the sync tasks that failed for one holder type (photo, app or file) and one direction
 * (backup or restore), and lets the user retry or delete them. The list comes from
 * FailedTaskChooser's in-memory lists when one is filled. Otherwise TaskViewModel loads it by
 * uuid, and the failedTaskList observer passes it through updateData into InnerAdapter. Retry
 * picks TaskParams by holder type, checks the network and may ask about mobile data before doRetry
 * re-queues the tasks on a thread and closes the screen. Delete runs from the edit button through
 * OpsDialogFragment to onDeleteConfirmed, which drops the persisted records in a coroutine.
 */
package com.lenovo.leos.cloud.sync.common.activity.v6

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.lifecycleScope

import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.dao.PersistentTask
import com.lenovo.leos.cloud.lcp.dao.TaskPersistentManager
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.task.filetasks.FileTaskUtils
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.BottomDlg
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.ReflectDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.view.RadiusImageView
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader
import com.lenovo.leos.cloud.sync.clouddisk.controller.FileIcon
import com.lenovo.leos.cloud.sync.common.AppTasks
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.FailedTaskChooser
import com.lenovo.leos.cloud.sync.common.FileTasks
import com.lenovo.leos.cloud.sync.common.PhotoTasks
import com.lenovo.leos.cloud.sync.common.Tasks
import com.lenovo.leos.cloud.sync.common.model.TaskViewModel
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.TaskCenterManagerDecorator
import com.lenovo.leos.cloud.sync.common.view.ImageSyncLoadCallBack
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Screen state is read from the intent extras "type", "taskType" and "uuid" in onCreate, and every
 * later branch compares against these values.
 */
class ErrorTasksActivity : V52BaseActivity() {
    private lateinit var viewModel: TaskViewModel
    /**
     * Created on first access, which happens in onCreate after data is set, so the adapter starts
     * with the same list object as data; later updates go through updateData, which copies.
     */
    private val adapter: InnerAdapter by lazy { InnerAdapter(this, data) }
    /**
     * Holder type index as MessageCenter.HolderType.Index() returns it; stays -1 when the extra is
     * absent, and then no branch below matches.
     */
    var type: Int = -1
    private var uuid: String? = null
    /**
     * TaskHolder.TaskType ordinal; compared with BACK and RESTORE ordinals and converted back with
     * TaskHolder.TaskType.valueOf when building TaskParams.
     */
    var taskType: Int = -1
    var data: ArrayList<Tasks>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_error_tasks)
        setStatusBarWhite()
        viewModel = getViewModel()
        val intent = intent
        var failedList: ArrayList<Tasks>? = null
        if (intent != null) {
            type = intent.getIntExtra("type", -1)
            taskType = intent.getIntExtra("taskType", -1)
            // Each part falls back to an empty string for an unknown value, so an unknown type and
            // taskType give only the error-task suffix.
            val title = getType(type) + getTaskType(taskType) + getString(R.string.v6_error_task)
            setStartTitle(title)
            // Any type other than APP, PHOTO or FILE leaves failedList null, which sends it to the
            // uuid path below.
            failedList = if (type == MessageCenter.HolderType.APP.Index()) {
                FailedTaskChooser.appFailedList
            } else if (type == MessageCenter.HolderType.PHOTO.Index()) {
                FailedTaskChooser.failedList
            } else if (type == MessageCenter.HolderType.FILE.Index()) {
                FailedTaskChooser.fileFailedList
            } else null
            // With no in-memory failures, a uuid is needed to query them. finish() does not end
            // onCreate, so the label and adapter below are still set up.
            if (failedList == null || failedList.size == 0) {
                uuid = intent.getStringExtra("uuid")
                if (uuid == null) {
                    finish()
                } else {
                    loadErrorTasks()
                }
            } else {
                data = failedList
            }

            // Uses failedList's size, so the count shows 0 while tasks are loading until
            // updateData rewrites the label.
            findViewById<TextView>(R.id.error_task_label).text =
                getString(R.string.v6_error_task_label, getTaskType(this.taskType), failedList?.size ?: 0)
            findViewById<ListView>(R.id.v6_error_task_content).adapter = this.adapter
        }

        // The retry path repeats the holder-type-to-TaskParams mapping that doRetry rebuilds on
        // its worker thread.
        findViewById<TextView>(R.id.v6_error_task_retry).setOnClickListener {
            var taskParams: TaskParams? = null
            if (type == MessageCenter.HolderType.PHOTO.Index()) {
                taskParams = TaskParams.Photo(this).apply { setTaskType(TaskHolder.TaskType.valueOf(this@ErrorTasksActivity.taskType)) }
            } else if (type == MessageCenter.HolderType.APP.Index()) {
                taskParams = TaskParams.App(this).apply { setTaskType(TaskHolder.TaskType.valueOf(this@ErrorTasksActivity.taskType)) }
            } else if (type == MessageCenter.HolderType.FILE.Index()) {
                taskParams = TaskParams.Files(this).apply { setTaskType(TaskHolder.TaskType.valueOf(this@ErrorTasksActivity.taskType)) }
            }
            // wlan is true when getNetworkEnv returns 1 for these params. Each clause of the
            // condition below requires it. Example: a photo task with auto sync on but wlan-only
            // off matches neither photo clause, so it skips the prompt and goes straight to
            // doRetry(1).
            taskParams?.let { syncTaskParams ->
                val wlan = TaskCenterManager.getNetworkEnv(syncTaskParams) == 1
                // Warn about data usage before retrying over the mobile network
                if (syncTaskParams.taskType == TaskHolder.TaskType.RESTORE && wlan ||
                    wlan && type == MessageCenter.HolderType.FILE.Index() ||
                    wlan && type == MessageCenter.HolderType.PHOTO.Index() &&
                    SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false) &&
                    SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC_WLAN", false) ||
                    wlan && type == MessageCenter.HolderType.PHOTO.Index() &&
                    !SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false) ||
                    wlan && type == MessageCenter.HolderType.APP.Index() &&
                    !SyncSwitcherManager.readBoolean("APP_IS_AUTO_SYNC", false)
                ) {
                    // The prompt appears only when the device is on a mobile connection; otherwise
                    // control falls through to the normal network check.
                    if (NetworksUtil.isMobileConnected(this@ErrorTasksActivity)) {
                        DialogUtil.showTipDialog(
                            this,
                            getString(R.string.v6_data_flow_consumption_tips_title),
                            getString(R.string.v6_data_flow_consumption_tips_content),
                            getString(R.string.exit_dialog_continue),
                            getString(R.string.exit_dialog_cancel),
                            true,
                            { dialog: DialogInterface?, witchButton: Int ->
                                if (DialogInterface.BUTTON_POSITIVE == witchButton) {
                                    DialogUtil.dismissDialog()
                                    // The user accepted mobile data use, so the retry is started
                                    // with env 0 instead of the 1 used on the normal path.
                                    doRetry(0)
                                } else if (DialogInterface.BUTTON_NEGATIVE == witchButton) {
                                    DialogUtil.dismissDialog()
                                }
                            }, true, false
                        )
                        // Returns so that doRetry(1) below does not also run; the retry now waits
                        // for the dialog choice.
                        return@setOnClickListener
                    }
                }
                // With no network at all, the dialog offers the system network settings. Either
                // button dismisses it without retrying.
                if (NetworksUtil.isNetworkAvailable(this)) doRetry(1) else  DialogUtil.showTipDialog(
                    this,
                    getString(R.string.net_title),
                    getString(R.string.net_not_connect),
                    getString(R.string.netsetting),
                    getString(R.string.cancel),
                    false,
                    { _: DialogInterface?, witchButton: Int ->
                        if (DialogInterface.BUTTON_POSITIVE == witchButton) {
                            NetworksUtil.opentNetworkSettingActivity(this)
                        }
                        DialogUtil.dismissDialog()
                    },
                    false
                )
            }
        }
        // Delivers the result of loadErrorTasks; onGetDataResult closes the loading dialog and
        // refreshes the list.
        viewModel.failedTaskList.observe(this) {
            onGetDataResult(it)
        }
    }

    // Re-queues the failed tasks on a worker thread and closes the screen
    private fun doRetry(env: Int) {
        // Does nothing while data is null, for example before a uuid-based load has returned.
        data?.let {
            // Disabled so that another tap cannot start a second retry thread while this one runs.
            findViewById<TextView>(R.id.v6_error_task_retry).isEnabled = false
            showProgressDialog()
            val t = Thread {
                // One slot per failed task; each slot is filled in the loop, so the varargs passed
                // to startSync have no nulls for a non-empty list.
                val list = arrayOfNulls<PersistentTask>(it.size)

                // The old persisted record is removed before a fresh task with the same puid and
                // taskId is queued.
                it.forEachIndexed { index, tasks ->
                    TaskPersistentManager.getInstance().deleteTask(type, tasks.puid, tasks.taskId);

                    // Wraps the Tasks fields as a PersistentTask for the task center; status and
                    // result are fixed at 0, changeStatus always reports success, and
                    // needPersisted is true.
                    list[index] = object : PersistentTask {
                        override fun getTaskId(): Int {
                            return tasks.taskId
                        }

                        override fun getUUID(): String {
                            return tasks.uuid
                        }

                        override fun getTrackEvent(): String? {
                            return tasks.trackEvent
                        }

                        override fun getParentUUID(): String {
                            return tasks.puid
                        }

                        override fun isAuto(): Boolean {
                            return tasks.auto
                        }

                        override fun getExtra(): String? {
                            return tasks.getExtra()
                        }

                        override fun getGroup(): String? {
                            return tasks.group
                        }

                        override fun getHolderType(): Int {
                            return tasks.holdType
                        }

                        override fun getCurrentStatus(): Int {
                            return 0
                        }

                        override fun getTaskType(): Int {
                            return tasks.taskType
                        }

                        override fun getResult(): Int {
                            return 0
                        }

                        override fun changeStatus(status: Int, target: Int): Boolean {
                            return true
                        }

                        override fun needPersisted(): Boolean {
                            return true
                        }
                    }
                }
                // An unknown holder type yields null params: the records above are still deleted,
                // no sync starts, and the screen still closes.
                val params = when (type) {
                    MessageCenter.HolderType.PHOTO.Index() -> {
                        TaskParams.Photo(this@ErrorTasksActivity)
                            .apply { setTaskType(TaskHolder.TaskType.valueOf(this@ErrorTasksActivity.taskType)) }
                    }
                    MessageCenter.HolderType.APP.Index() -> {
                        TaskParams.App(this@ErrorTasksActivity)
                            .apply { setTaskType(TaskHolder.TaskType.valueOf(this@ErrorTasksActivity.taskType)) }
                    }
                    MessageCenter.HolderType.FILE.Index() -> {
                        TaskParams.Files(this@ErrorTasksActivity)
                            .apply { setTaskType(TaskHolder.TaskType.valueOf(this@ErrorTasksActivity.taskType)) }
                    }
                    else -> {
                        null
                    }
                }
                // Carries the 0 or 1 chosen in the click handler into the sync parameters.
                params?.networkEnv = env
                // Spreads the array so that every rebuilt task goes into a single startSync call.
                params?.let { syncParams -> TaskCenterManagerDecorator.startSync(syncParams, 5, *list) }
                // Dialog and activity calls must run on the main thread, not on this worker
                // thread.
                runOnUiThread {
                    DialogUtil.dismissDialog()
                    finish()
                }
            }
            t.start()
        }
    }

    /**
     * The loading dialog stays up until the failedTaskList observer calls onGetDataResult.
     */
    private fun loadErrorTasks() {
        viewModel.loadFailedTasks(type, taskType, uuid)
        showProgressDialog()
    }

    /**
     * The activity keeps the list it receives for retry and delete, while the adapter keeps its
     * own copy for display.
     */
    private fun updateData(data: java.util.ArrayList<Tasks>?) {
        this.data = data
        findViewById<TextView>(R.id.error_task_label).text =
            getString(R.string.v6_error_task_label, getTaskType(taskType), data?.size ?: 0)
        adapter.updateData(data);
    }

    /**
     * Its anchor is the same string that showOpsDialog places in the dialog arguments. Only the
     * positive button deletes, and the dialog is dismissed in every case.
     */
    @DialogEvent(anchor = ANCHOR_DELETE_FAILED_TASK)
    fun onDeleteConfirmed(dialog: DialogFragment, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) deleteFailedTasks()
        dialog.dismiss()
    }


    /**
     * The anchor put in the args is ANCHOR_DELETE_FAILED_TASK, matching onDeleteConfirmed.
     */
    private fun showOpsDialog() {
        showDialog(OpsDialogFragment(), DialogHelper.ArgsBuilder().anchor(ANCHOR_DELETE_FAILED_TASK).build())
    }

    private fun showProgressDialog() {
        showLoadingDialog(getString(R.string.guide_login_loading))
    }

    /**
     * launchWhenResumed runs the block only while the activity is resumed, so the deletion and
     * finish wait if the screen is paused.
     */
    private fun deleteFailedTasks() {
        showProgressDialog()
        lifecycleScope.launchWhenResumed {
            deleteTasks()
            dismissDialog()
            finish()
        }
    }

    /**
     * Deletes on Dispatchers.Default and returns to the caller's context afterwards, so
     * dismissDialog and finish run on the main thread. A null data list deletes nothing.
     */
    private suspend fun deleteTasks() {
        withContext(Dispatchers.Default) {
            data?.let {
                it.forEach { task ->
                    TaskPersistentManager.getInstance().deleteTask(type, task.puid, task.taskId)
                }
            }
        }
    }


    /**
     * The right-hand title button (labelled by getRightText) opens the delete dialog instead of
     * toggling a checked state.
     */
    override fun onRightCheckChange(isCheced: Boolean): Boolean {
        showOpsDialog()
        return false
    }

    /**
     * Matches by enum ordinal; any other value, such as the default -1, gives an empty string.
     */
    private fun getTaskType(type: Int): String {
        if (type == TaskHolder.TaskType.BACK.ordinal) {
            return getString(R.string.action_backup)
        } else if (type == TaskHolder.TaskType.RESTORE.ordinal) {
            return getString(R.string.photo_restore_action)
        }
        return ""
    }

    /**
     * PHOTO, APP and FILE map to their section names; any other index gives an empty string.
     */
    private fun getType(type: Int): String {
        return if (type == MessageCenter.HolderType.PHOTO.Index()) {
            getString(R.string.photo_title_v2)
        } else if (type == MessageCenter.HolderType.APP.Index()) {
            getString(R.string.main_backup_app)
        } else if (type == MessageCenter.HolderType.FILE.Index()) {
            getString(R.string.cloud_disk)
        } else {
            ""
        }
    }

    override fun getRightText(isChecked: Boolean): String {
        return getString(R.string.v6_edit)
    }

    /**
     * Closes the dialog opened by loadErrorTasks before the list and label are refreshed.
     */
    private fun onGetDataResult(data: ArrayList<Tasks>?) {
        dismissDialog()
        updateData(data)
    }

    /**
     * Bottom dialog with one text row that reports BUTTON_POSITIVE and a cancel button that
     * reports BUTTON_NEGATIVE, both through onDialogClick.
     */
    class OpsDialogFragment : ReflectDialogFragment() {
        override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
            val builder = object : BottomDlg(requireContext()) {
                override fun onCreate(savedInstanceState: Bundle?) {
                    // The text row itself serves as the delete button; it is built and passed to
                    // setView before super.onCreate runs.
                    val tv = TextView(getContext()).apply {
                        this.setTextColor(Color.parseColor("#FF579DFF"))
                        this.text = getString(R.string.v6_delete_failed_task)
                        this.textSize = 17f
                        this.layoutParams = LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
                        this.gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                        this.setPadding(
                            0,
                            this@OpsDialogFragment.resources.getDimension(R.dimen.v6_task_manager_ops_content_top).toInt(),
                            0,
                            this@OpsDialogFragment.resources.getDimension(R.dimen.v6_task_manager_ops_content_bottom).toInt()
                        )
                        setOnClickListener {
                            onDialogClick(
                                this@OpsDialogFragment,
                                DialogInterface.BUTTON_POSITIVE
                            )
                        }
                    }
                    setView(tv)
                    super.onCreate(savedInstanceState)
                }
            }
            // Cancel reports BUTTON_NEGATIVE, which onDeleteConfirmed treats as dismiss-only.
            builder.setNegativeButton(R.string.cancel) { _, _ ->
                onDialogClick(
                    this@OpsDialogFragment,
                    DialogInterface.BUTTON_NEGATIVE
                )
            }
            return builder
        }
    }

    /**
     * ListView adapter showing one row per failed task, with the icon and title chosen by the
     * Tasks subclass.
     */
    class InnerAdapter(val context: Context, var data: ArrayList<Tasks>?) :
        BaseAdapter() {

        /**
         * Placeholder bitmap decoded once per adapter and reused for every app icon load.
         */
        private val iconHolder: Bitmap = BitmapFactory.decodeResource(context.resources, R.drawable.v4_default_icon)

        /**
         * The !! holds because ListView asks only for positions below getCount, which is 0 while
         * data is null.
         */
        override fun getItem(position: Int): Any {
            return data!!.get(position)
        }

        /**
         * Copies the list so later changes to the caller's list do not change the rows; null
         * becomes an empty list.
         */
        fun updateData(data: ArrayList<Tasks>?) {
            this.data = if (data == null) {
                ArrayList()
            } else {
                ArrayList(data)
            }
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return data?.size ?: 0
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Rows are recycled, so progress, description text and colour are reset on each bind.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            var rowView = convertView ?: LayoutInflater.from(context)
                .inflate(R.layout.task_manager_list_item, parent, false)
            (getItem(position) as? Tasks)?.let { it ->
                val pb = rowView.findViewById<ProgressBar>(R.id.task_manager_list_item_progress)
                pb.progress = 0
                val tvtips = rowView.findViewById<TextView>(R.id.task_manager_list_item_desc)
                tvtips.text =
                    tvtips.context!!.getString(R.string.v6_error_task)
                tvtips.setTextColor(Color.parseColor("#FFFF675C"))
                val tvTitle = rowView.findViewById<TextView>(R.id.task_manager_list_item_name)
                tvTitle.visibility = View.VISIBLE
                // Photo rows use the image thumbnail and title from the task's extra; a missing
                // imageInfo skips the image and leaves the title null.
                if (it is PhotoTasks) {
                    loadImage(
                        it.extra?.imageInfo,
                        rowView,
                        R.id.task_manager_list_item_img
                    )
                    tvTitle.text = it.extra?.imageInfo?.title
                }

                if (it is AppTasks) {
                    loadAppIcon(
                        it.appInfo,
                        rowView,
                        R.id.task_manager_list_item_img
                    )
                    tvTitle.text = it.appInfo?.name
                }

                // The file name is derived from the task extra and direction, and the same name
                // picks the file-type icon.
                if (it is FileTasks) {
                    val name = FileTaskUtils.getName(
                        context,
                        it.getExtra(),
                        TaskHolder.TaskType.valueOf(it.taskType)
                    )
                    tvTitle.text = name
                    loadFileIcon(
                        name,
                        rowView,
                        R.id.task_manager_list_item_img
                    )
                }
            }
            return rowView
        }

        /**
         * A null appInfo leaves whatever icon the recycled row already had.
         */
        private fun loadAppIcon(appInfo: AppInfo?, itemView: View, imageId: Int) {
            if (appInfo == null) {
                return
            }
            var appIcon = itemView.findViewById<ImageView>(imageId)
            var appView: RadiusImageView? = if (appIcon is RadiusImageView) appIcon else null
            appView?.setmRoundRadiusDp(20)
            // The tag acts as a key such as "pkg#12" (package name plus version). A recycled view
            // that already shows this app skips a repeat async load.
            if (appInfo.packageName + "#" + appInfo.appVersion != appIcon.tag) {
                appIcon.tag =
                    appInfo.packageName + "#" + appInfo.appVersion
                AsyncImageLoader.getInstance(context)
                    .loadImage(appInfo, appIcon, iconHolder, true)
            }
        }

        /**
         * File icons are drawn square and inset by the ops-content padding, unlike the rounded app
         * icons.
         */
        private fun loadFileIcon(fileName: String?, rowView: View, imageId: Int) {
            val imageView = rowView.findViewById<ImageView>(imageId)
            val radiusImageView = imageView as? RadiusImageView
            radiusImageView?.let {
                it.setRound(false)
                val padding = it.context.resources.getDimensionPixelOffset(R.dimen.v6_task_manager_ops_content_top)
                it.setPadding(padding, padding, padding, padding)
            }
            imageView.setImageResource(FileIcon.getIconIdByFileName(fileName))
        }

        /**
         * One cloud thumbnail task, created on first use, serves every photo row.
         */
        val task: ImageLoadTask by lazy { TaskFactory.getCloudImageLoadTask(context) }

        /**
         * The view's tag and the callback both carry info._id. The last callback argument is 4 for
         * a restore screen and 1 otherwise, read from the hosting ErrorTasksActivity.
         */
        private fun loadImage(info: ImageInfo?, itemView: View, imageId: Int) {
            if (info == null) return
            val imageView = itemView.findViewById<ImageView>(imageId)
            imageView.tag = info._id
            task.loadThumbnail(
                info,
                object : ImageSyncLoadCallBack(
                    itemView, info._id, true,
                    if ((context as ErrorTasksActivity).taskType == TaskHolder.TaskType.RESTORE.ordinal)
                        4
                    else
                        1
                ) {
                    // Requests the same thumbnail again with this same callback and view.
                    override fun reloadImage() {
                        task.loadThumbnail(info, this, imageView)
                    }
                },
                imageView
            )
        }
    }

    companion object{
        const val ANCHOR_DELETE_FAILED_TASK = "onDelete"
    }

    /**
     * Turns on the right-hand title button whose label and click come from getRightText and
     * onRightCheckChange.
     */
    override fun needRightBtn(): Boolean {
        return true
    }
}
