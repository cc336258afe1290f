/*
 * Lists the running transfer tasks of one holder type (photo, app or file, as reported by the
 * hosting activity) and one task type, and lets the user pause, resume or delete them. On each
 * resume the fragment asks TaskViewModel for the current tasks. The LiveData result fills
 * failedSet and InnerAdapter, and while tasks are running the fragment registers itself with
 * TaskCenterManager as a ProcessListener. From then on the onProcess, onSubProcess and onTaskEvent
 * callbacks post to the UI thread to update rows, the success/total label and the failure banner.
 * The listener is dropped in onStop and whenever the blank view is shown, so updates stop once the
 * list empties.
 */
package com.lenovo.leos.cloud.sync.common.activity.v6

import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.util.AndroidRuntimeException
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer

import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.ProcessListener
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo
import com.lenovo.leos.cloud.lcp.task.apptask.AppTaskUtils
import com.lenovo.leos.cloud.lcp.task.filetasks.FileTaskUtils
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.view.RadiusImageView
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader
import com.lenovo.leos.cloud.sync.clouddisk.controller.FileIcon
import com.lenovo.leos.cloud.sync.common.AppTasks
import com.lenovo.leos.cloud.sync.common.FailedTaskChooser
import com.lenovo.leos.cloud.sync.common.FileTasks
import com.lenovo.leos.cloud.sync.common.PhotoTasks
import com.lenovo.leos.cloud.sync.common.Tasks
import com.lenovo.leos.cloud.sync.common.fragment.BaseFragment
import com.lenovo.leos.cloud.sync.common.model.TaskViewModel
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.StringUtils
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.common.view.ImageSyncLoadCallBack
import com.lenovo.leos.cloud.sync.photo.task.TaskFactory
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.lenovo.leos.cloud.v5track.V5TraceEx

import org.koin.androidx.viewmodel.ext.android.getViewModel

class TaskManagerFragment : BaseFragment(), ProcessListener {
    private lateinit var viewModel: TaskViewModel
    /**
     * Failed tasks from onTaskEvent or from the view model result. Its size drives the error
     * banner, and the list is handed to FailedTaskChooser when the banner is tapped. An entry
     * equal to an existing one, by Tasks equality, replaces it at its old index.
     */
    private val failedSet = arrayListOf<Tasks>()

    /**
     * Set in onAttach and cleared in onDetach. taskParams, getRunningTasks, the resume warning and
     * the error-banner handler read it with !!, so they assume the fragment is attached.
     */
    private var listener: OnTaskManagerFragmentInteractionListener? = null
    /**
     * Ordinal of TaskHolder.TaskType read from the arguments in onCreate; it is -1 until then.
     */
    private var taskType: Int = -1

    /**
     * Created on first use, which must come after onCreate so that taskType is already set.
     * InnerAdapter's init also reads the listener's holder type to decide whether to decode the
     * app placeholder icon.
     */
    private val mInnerAdapter by lazy {
        InnerAdapter(this, taskType)
    }
    /**
     * Built once, on first access, from the listener's holder type and this fragment's taskType,
     * so later changes to either are not seen. Any holder type other than photo, app or file
     * throws. Every TaskCenterManager call in this fragment passes this same object, including
     * register and unregister.
     */
    private val taskParams: TaskParams by lazy {
        when (listener!!.holderType) {
            MessageCenter.HolderType.PHOTO.Index() -> {
                TaskParams.Photo(activity).apply {
                    setTaskType(TaskHolder.TaskType.valueOf(this@TaskManagerFragment.taskType))
                }
            }
            MessageCenter.HolderType.APP.Index() -> {
                TaskParams.App(activity).apply {
                    setTaskType(TaskHolder.TaskType.valueOf(this@TaskManagerFragment.taskType))
                }
            }
            MessageCenter.HolderType.FILE.Index() -> {
                TaskParams.Files(activity).apply {
                    setTaskType(TaskHolder.TaskType.valueOf(this@TaskManagerFragment.taskType))
                }
            }
            else -> {
                throw RuntimeException("not support")
            }
        }
    }

    companion object {
        const val TAG = "TaskManagerFragment"

        /**
         * Stores the task type under "TASK_TYPE", the key that onCreate reads and validates.
         */
        @JvmStatic
        fun newInstance(taskType: Int): TaskManagerFragment {
            return TaskManagerFragment().apply {
                val args = Bundle()
                args.putInt("TASK_TYPE", taskType)
                arguments = args
            }
        }
    }

    /**
     * Posts each UI change through ThreadUtil.runOnUiThread. The success/total label is refreshed
     * on every call. When a bundle is present, tasks whose ids are listed under
     * key_task_finish_taskid are dropped from the adapter, and key_task_status (-1 when absent) is
     * passed to updateRunningText.
     */
    override fun onProcess(process: Int, data: Bundle?) {
        ThreadUtil.runOnUiThread {
            taskLabel()
        }

        data?.let {
            val taskIds = it.getIntArray("key_task_finish_taskid")
            ThreadUtil.runOnUiThread {
                mInnerAdapter.filterFinish(taskIds)
            }
            ThreadUtil.runOnUiThread {
                updateRunningText(it.getInt("key_task_status", -1))
            }
        }
    }

    /**
     * Builds a "done/total" text with StringUtils.formatFileSize and forwards it, with
     * childProcess as the new progress. Photo and app bundles use downloadSize/totalSize, and file
     * bundles use key_current_size/key_total_size. For apps that report KEY_IS_INSTALLING, the
     * install-in-progress string replaces the sizes. Bundles of any other holder type are ignored.
     */
    override fun onSubProcess(childProcess: Int, index: Int, data: Bundle?) {
        ThreadUtil.runOnUiThread {
            data?.let {
                val type = it.getInt("key_task_holder_type")
                if (type == MessageCenter.HolderType.PHOTO.Index()) {
                    // The uuid from the bundle is matched against each row's puid in
                    // InnerAdapter.updateTask, together with key_task_id.
                    val uuid = it.getString("key_uuid", "")
                    mInnerAdapter.updateTask(
                        uuid,
                        it.getInt("key_task_id"),
                        childProcess,
                        "${StringUtils.formatFileSize(it.getLong("downloadSize", 0L))}/${StringUtils.formatFileSize(
                            it.getLong("totalSize", 0L)
                        )}"
                    )
                } else if (type == MessageCenter.HolderType.APP.Index()) {
                    LogUtil.d(
                        TAG,
                        "onSubProcess childProcess $childProcess"
                    )
                    val desc =
                        if (it.getBoolean("KEY_IS_INSTALLING", false) && activity != null) {
                            activity!!.getString(R.string.v56_install_ongoing)
                        } else {
                            "${StringUtils.formatFileSize(it.getLong("downloadSize", 0L))}/${StringUtils.formatFileSize(
                                it.getLong("totalSize", 0L)
                            )}"
                        }
                    val uuid = it.getString("key_uuid", "")
                    mInnerAdapter.updateTask(uuid, it.getInt("key_task_id"), childProcess, desc)
                } else if (type == MessageCenter.HolderType.FILE.Index()) {
                    val uuid = it.getString("key_uuid", "")
                    mInnerAdapter.updateTask(
                        uuid,
                        it.getInt("key_task_id"),
                        childProcess,
                        "${StringUtils.formatFileSize(it.getLong("key_current_size", 0L))}/${StringUtils.formatFileSize(
                            it.getLong("key_total_size", 0L)
                        )}"
                    )
                }
            }
        }
    }

    /**
     * Clears every row, which also shows the blank view and unregisters this listener.
     */
    override fun onFinish(data: Bundle?) {
        ThreadUtil.runOnUiThread {
            mInnerAdapter.removeAll()
        }
    }

    /**
     * Nothing is done here; rows appear through onTaskEvent and the view model load.
     */
    override fun onStart(data: Bundle?) {
    }

    /**
     * Rebuilds a Tasks subclass from the TaskInfo, taking progress and size text from its params
     * bundle (0 when absent), and routes it. Status 4 with a non-zero result goes into failedSet
     * and is removed from the list. Status 4 or 6 otherwise only removes the row. Any other status
     * inserts or refreshes the row. Events for other holder types return early.
     */
    override fun onTaskEvent(info: TaskInfo?) {
        info?.let {
            val tasks = when (it.holderType) {
                MessageCenter.HolderType.PHOTO -> {
                    PhotoTasks(
                        it.puid, it.uuid, it.trackEvent, it.isAuto, it.group, it.holderType.Index(),
                        it.params?.getInt("key_task_progress") ?: 0, it.taskId, it.status,
                        it.taskType.ordinal, it.result,
                        "${StringUtils.formatFileSize(it.params?.getLong("downloadSize", 0L) ?: 0L)}/${StringUtils.formatFileSize(
                            it.params?.getLong("totalSize", 0L) ?: 0L
                        )}", PhotoTaskInfo.getPhotoTaskInfo(it.extra)
                    )
                }
                MessageCenter.HolderType.APP -> {
                    // Same installing rule as in onSubProcess, with a null params bundle counting
                    // as not installing.
                    val desc =
                        if (it.params?.getBoolean("KEY_IS_INSTALLING", false) ?: false && activity != null) {
                            activity!!.getString(R.string.v56_install_ongoing)
                        } else {
                            "${StringUtils.formatFileSize(it.params?.getLong("downloadSize", 0L) ?: 0L)}/${StringUtils.formatFileSize(
                                it.params?.getLong("totalSize", 0L) ?: 0L
                            )}"
                        }
                    AppTasks(
                        it.puid, it.uuid, it.trackEvent, it.isAuto, it.group, it.holderType.Index(),
                        it.params?.getInt("key_task_progress") ?: 0, it.taskId, it.status,
                        it.taskType.ordinal, it.result,
                        desc,
                        AppTaskUtils.deserializeAppInfo(it.extra)
                    )
                }
                MessageCenter.HolderType.FILE -> {
                    FileTasks(
                        it.puid, it.uuid, it.trackEvent, it.isAuto, it.group, it.holderType.Index(),
                        it.params?.getInt("key_task_progress") ?: 0, it.taskId, it.status,
                        it.taskType.ordinal, it.result,
                        "${StringUtils.formatFileSize(it.params?.getLong("key_current_size", 0L) ?: 0L)}/${StringUtils.formatFileSize(
                            it.params?.getLong("key_total_size", 0L) ?: 0L
                        )}",
                        it.extra
                    )
                }
                else -> return
            }
            val logMessage = "onTaskEvent puid ${tasks.puid} holderType ${tasks.holdType} taskId ${tasks.taskId} " +
                    "status ${tasks.status} result ${tasks.result} progress ${tasks.progress} " +
                    "desc ${tasks.desc}"
            LogUtil.d(TAG, logMessage)

            // Example: status 4 with result 0 skips this branch, and the row is removed below
            // without touching failedSet. Status 4 with result 3 is recorded here, and the banner
            // count grows by one for a new task.
            if (tasks.status == 4 && tasks.result != 0) {
                if (failedSet.contains(tasks)) {
                    val index = failedSet.indexOf(tasks)
                    failedSet.remove(tasks)
                    failedSet.add(index, tasks)
                } else {
                    failedSet.add(tasks)
                }
                // showErrorLabel runs after failedSet has changed so the banner count includes
                // this task; the nested post queues the row removal after the banner update.
                ThreadUtil.runOnUiThread {
                    showErrorLabel()
                    ThreadUtil.runOnUiThread {
                        mInnerAdapter.removeTask(tasks)
                    }
                }
                //发生错误也应该移除
            } else if (tasks.status == 4 || tasks.status == 6) {
                ThreadUtil.runOnUiThread {
                    mInnerAdapter.removeTask(tasks)
                }
            } else {
                ThreadUtil.runOnUiThread {
                    mInnerAdapter.updateTask(tasks)
                }
            }
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // A missing TASK_TYPE yields -1 and throws. When arguments itself is null, the check is
        // skipped and taskType stays -1.
        arguments?.let {
            taskType = it.getInt("TASK_TYPE", -1)
            if (taskType == -1) {
                throw AndroidRuntimeException("taskType required")
            }
        }
    }

    override fun onResume() {
        super.onResume()

        // The list is reloaded on every resume because onStop unregistered the listener, so
        // callbacks during the stop were not received.
        getRunningTasks()
    }

    override fun onHiddenChanged(hidden: Boolean) {
        super.onHiddenChanged(hidden)
        if (!hidden) {
            // BaseAdapter.isEmpty is based on getCount, so the edit button hides when the adapter
            // has no rows.
            listener?.hideEditBtnIfNeed(mInnerAdapter.isEmpty)
            mInnerAdapter.notifyDataSetChanged()
        }
    }

    override fun onStop() {
        super.onStop()
        // Paired with registerListener in onGetDataResult.
        TaskCenterManager.unRegisterListener(taskParams, this)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.task_manager_content, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        initView(view)
    }

    private var bottomOps: View? = null
    private var taskManagerOps: TextView? = null
    /**
     * Binds views and click handlers, points the ListView at InnerAdapter, then shows the blank
     * view until the view model delivers data. viewModel is assigned here, and getRunningTasks in
     * onResume relies on that because the field is lateinit.
     */
    fun initView(view: View) {

        bottomOps = view.findViewById(R.id.task_manager_list_bottom_ops)
        taskManagerOps = view.findViewById(R.id.task_manager_list_ops)
        taskManagerOps?.text = getString(R.string.v6_task_manager_list_ops_pause_format, taskTypeLabel())
        // One button toggles. While the tasks are not paused it pauses them. When they are already
        // paused, it goes through the same network checks as the resume button.
        taskManagerOps?.setOnClickListener {
            val taskInfo = taskParams

            if (!TaskCenterManager.isPausedByType(taskInfo)) {
                TaskCenterManager.pause(taskInfo)
            } else {
                LogUtil.d(TAG, "can not resume when click pause")
                showWarningDialogIfNeeded()
            }
        }
        view.findViewById<View>(R.id.task_manager_list_bottom_resume).setOnClickListener {
            // Tracks the click, then takes the same checked path to resuming.
            V5TraceEx.clickEventPage(listener?.pageNameReport() ?: "", "Continue", null, null, null)
            showWarningDialogIfNeeded()
        }

        view.findViewById<View>(R.id.task_manager_list_bottom_delete).setOnClickListener {
            V5TraceEx.clickEventPage(listener?.pageNameReport() ?: "", "Delete", null, null, null)
            showDeleteDialog()
        }

        taskManagerContent = view.findViewById(R.id.task_manager_content)
        blankTab = view.findViewById(R.id.task_manager_empty_tip)
        blankInfo = view.findViewById(R.id.task_manager_empty_info)
        taskManagerError = view.findViewById(R.id.v6_task_manager_error)
        taskManagerErrorLabel = view.findViewById(R.id.task_manager_error_label)
        taskManagerListLabel = view.findViewById(R.id.task_manager_list_label)
        taskManagerOpsIcon = view.findViewById(R.id.task_manager_list_ops_icon)
        // Before ErrorTasksActivity starts, failedSet is put into the FailedTaskChooser slot for
        // this holder type; for other types all three slots are cleared. The holder type and task
        // type are passed as extras.
        taskManagerError?.setOnClickListener {
            when (listener!!.holderType) {
                MessageCenter.HolderType.PHOTO.Index() -> {
                    FailedTaskChooser.failedList = failedSet
                }
                MessageCenter.HolderType.APP.Index() -> {
                    FailedTaskChooser.appFailedList = failedSet
                }
                MessageCenter.HolderType.FILE.Index() -> {
                    FailedTaskChooser.fileFailedList = failedSet
                }
                else -> {
                    FailedTaskChooser.failedList = null
                    FailedTaskChooser.appFailedList = null
                    FailedTaskChooser.fileFailedList = null
                }
            }
            val errorIntent = Intent(activity, ErrorTasksActivity::class.java)
            errorIntent.putExtra("type", listener!!.holderType)
            errorIntent.putExtra("taskType", taskType)
            startActivity(errorIntent)
        }
        view.findViewById<ListView>(R.id.task_manager_list).adapter = mInnerAdapter

        showBlankView()

        viewModel = getViewModel()

        // Observed with the view lifecycle owner, so results stop being delivered once the view is
        // destroyed.
        viewModel.managerTaskList.observe(viewLifecycleOwner, Observer {
            onGetDataResult(it)
        })
    }

    /**
     * Also unregisters this fragment from TaskCenterManager, so no progress arrives until
     * onGetDataResult registers it again. removeTask and removeAll end up here when the last row
     * goes.
     */
    private fun showBlankView() {
        dismissDialog()
        showErrorLabel()
        blankTab?.visibility = View.VISIBLE
        blankInfo?.text = getString(R.string.v6_task_manager_empty)
        taskManagerContent?.visibility = View.GONE
        showBottomOps(false)
        TaskCenterManager.unRegisterListener(taskParams, this)
        listener?.hideEditBtnIfNeed(true)
    }

    private var taskManagerOpsIcon: ImageView? = null
    /**
     * true shows the bar with resume and delete and hides the pause text and icon; false does the
     * reverse.
     */
    private fun showBottomOps(isPause: Boolean) {
        if (isPause) {
            taskManagerOps?.visibility = View.GONE
            taskManagerOpsIcon?.visibility = View.GONE
            bottomOps?.visibility = View.VISIBLE
        } else {
            taskManagerOps?.visibility = View.VISIBLE
            taskManagerOpsIcon?.visibility = View.VISIBLE
            bottomOps?.visibility = View.GONE
        }
    }

    private fun showDeleteDialog() {
        // tasksCount is the full row count, not the at most five rows that getCount shows, so the
        // dialog counts every loaded task.
        if (tasksCount <= 0) {
            Toast.makeText(activity, R.string.v6_task_manager_delete_empty, Toast.LENGTH_SHORT).show()
            return
        }
        showTipDialog(
            getString(R.string.v55_task_manager_delete_confirm_dialog_title),
            getString(R.string.v6_task_manager_delete_title, tasksCount, taskTypeLabel()),
            getString(R.string.cancel),
            getString(android.R.string.yes),
            "onDelete"
        )
        V5TraceEx.contentShowEvent("__WINDOW__", listener?.pageNameReport() ?: "", "if_delete", null, null)
    }

    /**
     * The anchor equals the tag passed to showTipDialog in showDeleteDialog; which carries the
     * DialogInterface button constant.
     */
    @DialogEvent(anchor = "onDelete")
    fun onDeleteConfirmed(dialog: DialogFragment, which: Int) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            // The adapter rows are not touched here; they change only through the listener
            // callbacks or a later reload.
            showBottomOps(false)
            TaskCenterManager.clearTasks(taskParams)
            dialog.dismiss()
            V5TraceEx.clickEventWindow(
                listener?.pageNameReport() ?: "",
                "Confirm",
                null,
                "if_delete",
                null
            )
        } else if (DialogInterface.BUTTON_NEGATIVE == which) {
            dialog.dismiss()
            V5TraceEx.clickEventWindow(
                listener?.pageNameReport() ?: "",
                "Cancel",
                null,
                "if_delete",
                null
            )
        }
    }

    /**
     * A positive choice resumes through forceContinue; every button dismisses the dialog.
     */
    @DialogEvent(anchor = "DataTraffic")
    fun onNetworkUserConfirmed(dialog: DialogFragment, which: Int) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            realResume(true)
        }
        dialog.dismiss()
    }

    /**
     * A positive choice opens the system network settings.
     */
    @DialogEvent(anchor = "NetworkError")
    fun onNetworkError(dialog: DialogFragment, which: Int) {
        if (DialogInterface.BUTTON_POSITIVE == which) {
            NetworksUtil.opentNetworkSettingActivity(activity)
        }
        dialog.dismiss()
    }

    /**
     * Decides whether resuming needs a prompt. On a mobile connection, when getNetworkEnv returns
     * 1, restore tasks and file tasks always ask first. Photo tasks ask unless PHOTO_IS_AUTO_SYNC
     * is on and PHOTO_IS_AUTO_SYNC_WLAN is off. App tasks ask unless APP_IS_AUTO_SYNC is on.
     * Without a prompt, it falls through to the connectivity check, which offers network settings
     * or calls realResume(false).
     */
    private fun showWarningDialogIfNeeded() {
        val taskInfo = taskParams
        val forceMobile = TaskCenterManager.getNetworkEnv(taskInfo) == 1

        if (NetworksUtil.isMobileConnected(activity) && forceMobile) {
            if (taskType == TaskHolder.TaskType.RESTORE.ordinal) {
                showTipDialog(
                    getString(R.string.v6_data_flow_consumption_tips_title),
                    getString(R.string.v6_data_flow_consumption_tips_content),
                    getString(R.string.exit_dialog_cancel),
                    getString(R.string.exit_dialog_continue),
                    "DataTraffic"
                )
                return
            }
            if (listener!!.holderType == MessageCenter.HolderType.FILE.Index()) {
                showTipDialog(
                    getString(R.string.v6_data_flow_consumption_tips_title),
                    getString(R.string.v6_data_flow_consumption_tips_content),
                    getString(R.string.exit_dialog_cancel),
                    getString(R.string.exit_dialog_continue),
                    "DataTraffic"
                )
                return
            }
            if (listener!!.holderType == MessageCenter.HolderType.PHOTO.Index()) {
                // Example: auto sync true and the WLAN flag false make both operands false, so no
                // prompt is shown. Auto sync true with the WLAN flag true prompts.
                if (!SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC", false)
                    || SyncSwitcherManager.readBoolean("PHOTO_IS_AUTO_SYNC_WLAN", false)) {
                    showTipDialog(
                        getString(R.string.v6_data_flow_consumption_tips_title),
                        getString(R.string.v6_data_flow_consumption_tips_content),
                        getString(R.string.exit_dialog_cancel),
                        getString(R.string.exit_dialog_continue),
                        "DataTraffic"
                    )
                    return
                }
            }
            if (listener!!.holderType == MessageCenter.HolderType.APP.Index()) {
                if (!SyncSwitcherManager.readBoolean("APP_IS_AUTO_SYNC", false)) {
                    showTipDialog(
                        getString(R.string.v6_data_flow_consumption_tips_title),
                        getString(R.string.v6_data_flow_consumption_tips_content),
                        getString(R.string.exit_dialog_cancel),
                        getString(R.string.exit_dialog_continue),
                        "DataTraffic"
                    )
                    return
                }
            }
        }
        if (!NetworksUtil.isNetworkAvailable(activity)) {
            showTipDialog(
                getString(R.string.net_title),
                getString(R.string.net_not_connect),
                getString(R.string.cancel),
                getString(R.string.netsetting),
                "NetworkError"
            )
        } else {
            realResume(false)
        }
    }

    private var blankTab: View? = null
    private var taskManagerContent: View? = null
    private var blankInfo: TextView? = null
    private var taskManagerError: View? = null
    private var taskManagerErrorLabel: TextView? = null
    private var taskManagerListLabel: TextView? = null
    /**
     * Unlike onGetDataResult, this does not register the listener.
     */
    private fun showContent() {
        showErrorLabel()

        dismissDialog()
        blankTab?.visibility = View.GONE
        taskManagerContent?.visibility = View.VISIBLE
        listener?.hideEditBtnIfNeed(false)
    }

    /**
     * Returns whether the banner is shown. The text depends on the holder type, and an unknown
     * holder type leaves the text empty while the banner stays visible.
     */
    private fun showErrorLabel(): Boolean {
        //差错提示,需要显示全部错误，而不是当前已展示任务
        return if (failedSet.size > 0) {
            taskManagerError?.visibility = View.VISIBLE
            val label = when (listener?.holderType) {
                MessageCenter.HolderType.PHOTO.Index() -> {
                    getString(R.string.v6_task_manager_error_label, failedSet.size, taskTypeLabel())
                }
                MessageCenter.HolderType.APP.Index() -> {
                    getString(R.string.v56_app_fialed_tip, failedSet.size, taskTypeLabel())
                }
                MessageCenter.HolderType.FILE.Index() -> {
                    getString(R.string.v56_file_fialed_tip, failedSet.size, taskTypeLabel())
                }
                else -> {
                    ""
                }
            }
            taskManagerErrorLabel?.text = label
            true
        } else {
            taskManagerError?.visibility = View.GONE
            false
        }
    }

    /**
     * Empty when the fragment is detached or when taskType is neither BACK nor RESTORE.
     */
    private fun taskTypeLabel(): String = activity?.run {
        when (taskType) {
            TaskHolder.TaskType.BACK.ordinal -> {
                getString(R.string.action_backup)
            }
            TaskHolder.TaskType.RESTORE.ordinal -> {
                getString(R.string.photo_restore_action)
            }
            else -> {
                ""
            }
        }
    } ?: ""

    /**
     * The loading dialog is dismissed by showBlankView or showContent, one of which runs once the
     * view model result arrives.
     */
    private fun showLoading() {
        blankTab?.visibility = View.GONE
        taskManagerContent?.visibility = View.GONE

        showLoadingDialog(getString(R.string.guide_login_loading))
    }

    /**
     * Besides choosing blank or content, sets the bottom bar from the current paused state of
     * these params.
     */
    fun updateLabel(data: ArrayList<Tasks>?) {
        if (data == null || data.size == 0) {
            showBlankView()
        } else {
            showContent()
            taskLabel()
        }

        if (TaskCenterManager.isPausedByType(taskParams)) {
            showBottomOps(true)
        } else {
            showBottomOps(false)
        }
    }

    private val tasksCount: Int
        get() = mInnerAdapter.tasksCount

    /**
     * Shows the success and total counts from TaskCenterManager.getCount, using 0 when it returns
     * null. It colours everything after the first occurrence of the task-type label. Example: if
     * the formatted text had 20 characters with a 6-character label at index 0, the span would
     * cover characters 6 to 20.
     */
    private fun taskLabel() {
        val taskInfo = taskParams
        TaskCenterManager.getCount(taskInfo).let {
            val label = taskTypeLabel()
            val text = getString(
                R.string.v6_task_manager_list_label,
                label,
                it?.success ?: 0,
                it?.total ?: 0
            )

            val style = SpannableString(text)
            // Requires an attached activity.
            val color = activity!!.resources.getColor(R.color.ss_blue_color_v52)
            val startIndex = text.indexOf(label)

            style.setSpan(
                ForegroundColorSpan(color),
                startIndex + label.length,
                text.length,
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE
            )

            taskManagerListLabel?.text = style
        }
    }

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // The host activity must implement the interface; otherwise attaching throws.
        if (context is OnTaskManagerFragmentInteractionListener) {
            listener = context
        } else {
            throw RuntimeException("$context must implement OnFragmentInteractionListener")
        }
    }

    override fun onDetach() {
        super.onDetach()
        listener = null
    }

    private fun isTaskFinish(uuid: String, taskId: Int): Boolean {
        // A task counts as not finished when no listener is attached.
        return listener?.isTaskFinish(taskType, uuid, taskId) ?: false
    }

    /**
     * The result comes back through viewModel.managerTaskList, observed in initView, and is
     * handled in onGetDataResult.
     */
    private fun getRunningTasks() {
        showLoading()
        val holderType = listener!!.holderType
        viewModel.loadRunningTasks(holderType, taskType, listener!!.getUUid(taskType), taskParams)
    }

    /**
     * Replaces failedSet with the result's failed list when that list is present. It shows the
     * blank view unless the result has tasks and TaskCenterManager still reports these params
     * running. In that case the pause state is applied before rows are merged, the labels are
     * refreshed and this fragment is registered for callbacks.
     */
    private fun onGetDataResult(result: TaskViewModel.ManagerTaskResult?) {

        result?.run {

            failedSet?.run {
                this@TaskManagerFragment.failedSet.clear()
                this@TaskManagerFragment.failedSet.addAll(this)
            }
        }

        if (result?.taskInfos == null || result.taskInfos.isNullOrEmpty() || !TaskCenterManager.isTaskRunning(
                taskParams
            )
        ) {
            showBlankView()
        } else {
            showContent()

            mInnerAdapter.updatePauseStatus(TaskCenterManager.isPausedByType(taskParams))
            mInnerAdapter.updateTask(result.taskInfos)
            updateLabel(result.taskInfos)
            TaskCenterManager.registerListener(taskParams, this)
            LogUtil.d(TAG, "registerListener ${taskParams.keyInMap()}")
        }
    }

    /**
     * force is true only after the user accepts the data-traffic dialog.
     */
    private fun realResume(force: Boolean) {
        if (force) {
            TaskCenterManager.forceContinue(taskParams)
        } else {
            TaskCenterManager.resume(taskParams)
        }
    }

    /**
     * Status 1 returns to the running layout and resets rows through InnerAdapter.resume. Status 2
     * switches to the paused layout through InnerAdapter.pause, and status 4 empties the list.
     * Other values, including the -1 default, change nothing.
     */
    private fun updateRunningText(taskStatus: Int) {
        when (taskStatus) {
            1 -> {
                showBottomOps(false)

                mInnerAdapter.resume()
            }
            2 -> {
                showBottomOps(true)

                mInnerAdapter.pause()
            }
            4 -> {
                mInnerAdapter.removeAll()
            }
        }
    }

    /**
     * Implemented by the host activity. It supplies the holder type, compared with
     * MessageCenter.HolderType.Index(), the page name for tracking, the edit button visibility,
     * the uuid for loading tasks, and finished-task lookups.
     */
    interface OnTaskManagerFragmentInteractionListener {
        val holderType: Int

        fun pageNameReport(): String

        fun hideEditBtnIfNeed(needHide: Boolean)

        fun getUUid(taskType: Int): String?

        fun isTaskFinish(taskType: Int, uuid: String, taskId: Int): Boolean
    }


    /**
     * Holds the loaded Tasks in arrival order and renders at most the first five. pauseStatus
     * overrides the text of rows whose status getView has no specific branch for.
     */
    class InnerAdapter(val context: TaskManagerFragment, val taskType: Int) : BaseAdapter() {
        /**
         * Loads photo thumbnails, from the cloud image task for restore and from the local one
         * otherwise; only loadImage uses it.
         */
        val task by lazy {
            if (taskType == TaskHolder.TaskType.RESTORE.ordinal) {
                TaskFactory.getCloudImageLoadTask(context.activity)
            } else {
                TaskFactory.getLocalImageLoadTask(context.activity)
            }
        }
        private val data = arrayListOf<Tasks>()
        private var iconHolder: Bitmap? = null
        private var pauseStatus: Boolean = false

        init {
            if (context.listener?.holderType == MessageCenter.HolderType.APP.Index()) {
                // The placeholder is decoded only for the app holder type and is passed to
                // AsyncImageLoader while icons load; for other types it stays null.
                this.iconHolder = BitmapFactory.decodeResource(context.resources, R.drawable.v4_default_icon)
            }
        }

        fun updatePauseStatus(back: Boolean) {
            pauseStatus = back
            notifyDataSetChanged()
        }

        val tasksCount: Int
            get() {
                return data.size
            }

        /**
         * Marks every row with status 3. getView renders that status as paused, and the progress
         * overload of updateTask skips it, so late progress does not move paused rows.
         */
        fun pause() {
            data.forEach {
                it.status = 3
            }
            pauseStatus = true

            notifyDataSetChanged()
        }

        /**
         * Sets every row to status 2, so rows take progress updates and show their desc text
         * again.
         */
        fun resume() {
            data.forEach {
                it.status = 2
            }
            pauseStatus = false

            notifyDataSetChanged()
        }

        /**
         * Sorts by descending progress. For progress 80 and 30, the comparator gives 30 - 80 =
         * -50, so the 80% task comes first.
         */
        private val comparable by lazy { Comparator<Tasks> { o1, o2 -> o2.progress - o1.progress } }

        fun filterFinish(taskid: IntArray?) {
            // A null array leaves the rows untouched and skips the sort and refresh.
            taskid?.let {
                data.removeAll {
                    taskid.contains(it.taskId)
                }
                //把当前显示的任务排列到最前面
                data.sortWith(comparable)
                notifyDataSetChanged()
            }
        }

        /**
         * Merges a loaded list. Items are appended only if they match this adapter's task type,
         * are not already present by Tasks equality, and are not reported finished by the host.
         * Existing rows are never removed here.
         */
        fun updateTask(taskInfos: ArrayList<Tasks>?) {
            LogUtil.d(TAG,
                "taskInfos size ${taskInfos?.size ?: 0}"
            )
            taskInfos?.let {
                it.forEach { item ->
                    if (item.taskType == taskType && !data.contains(item)
                        //数据库已经有了,说明该任务已经完成
                        && !context.isTaskFinish(item.puid, item.taskId)
                    ) {
                        data.add(item)
                    }
                }
                notifyDataSetChanged()
            }
        }

        /**
         * Replaces an equal row in place so its position is kept, or appends it. Rows of another
         * task type are ignored, but the list is still refreshed.
         */
        fun updateTask(tasks: Tasks) {
            if (tasks.taskType == taskType) {
                if (data.contains(tasks)) {
                    val index = data.indexOf(tasks)
                    data.remove(tasks)
                    data.add(index, tasks)
                } else {
                    data.add(tasks)
                    LogUtil.d(TAG,
                        "add puid = ${tasks.puid} taskId = ${tasks.taskId} status = ${tasks.status}"
                    )
                }
            }
            notifyDataSetChanged()
        }

        /**
         * Matches rows by puid and taskId and skips rows with status 3, so progress arriving after
         * a pause leaves paused rows as they were.
         */
        fun updateTask(puid: String, taskId: Int, childProcess: Int, desc: String) {
            LogUtil.d(TAG,
                "updateTask puid $puid taskID $taskId desc $desc"
            )
            data.filter { puid == it.puid && taskId == it.taskId && it.status != 3 }.forEach {
                it.progress = childProcess
                it.desc = desc
            }

            notifyDataSetChanged()
        }

        /**
         * Removing the last row switches the fragment to the blank view, which also unregisters
         * the listener.
         */
        fun removeTask(tasks: Tasks) {
            LogUtil.d(TAG,
                "removeTask puid = ${tasks.puid} taskId = ${tasks.taskId} status = ${tasks.status}"
            )
            data.remove(tasks)
            if (data.size == 0) {
                context.showBlankView()
            }
            notifyDataSetChanged()
        }

        fun removeAll() {
            data.clear()
            context.showBlankView()
            notifyDataSetChanged()
        }

        /**
         * Rows are recycled, so every branch sets both the enabled state and the text. The name
         * line is hidden first and shown again only for file tasks.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            val view = convertView ?: LayoutInflater.from(context.activity)
                .inflate(R.layout.task_manager_list_item, parent, false)
            val task = getItem(position)
            if (task is Tasks) {
                when (task.status) {
                    // Rows with status 4 or 6 show the finish text when result is 0 and the failed
                    // text otherwise.
                    4, 6 -> {
                        view.findViewById<ProgressBar>(R.id.task_manager_list_item_progress).apply {
                            isEnabled = true
                            progress = task.progress
                        }
                        view.findViewById<TextView>(R.id.task_manager_list_item_desc).apply {
                            isEnabled = true
                            text = if (task.result == 0) {
                                context.getString(R.string.v6_task_manager_list_item_finish)
                            } else {
                                context.getString(R.string.v6_task_manager_list_item_failed)
                            }
                        }
                    }
                    3 -> {
                        view.findViewById<ProgressBar>(R.id.task_manager_list_item_progress).apply {
                            isEnabled = false
                            progress = task.progress
                        }
                        view.findViewById<TextView>(R.id.task_manager_list_item_desc).apply {
                            isEnabled = false
                            text = context.getString(R.string.v6_task_manager_list_item_pause)
                        }
                    }
                    else -> {
                        // While the adapter is paused, rows without a specific status branch are
                        // disabled and show the pause text instead of task.desc.
                        view.findViewById<ProgressBar>(R.id.task_manager_list_item_progress).apply {
                            isEnabled = !pauseStatus
                            progress = task.progress
                        }
                        view.findViewById<TextView>(R.id.task_manager_list_item_desc).apply {
                            isEnabled = !pauseStatus
                            text = if (!pauseStatus) {
                                task.desc
                            } else {
                                context.getString(R.string.v6_task_manager_list_item_pause)
                            }
                        }
                    }
                }
                view.findViewById<TextView>(R.id.task_manager_list_item_name).apply {
                    visibility = View.GONE
                }

                (task as? PhotoTasks)?.run {
                    // Photo rows load a thumbnail from the extra's imageInfo; nothing is loaded
                    // when it is null.
                    loadImage(this.extra?.imageInfo, view, R.id.task_manager_list_item_img)
                }

                (task as? AppTasks)?.run {
                    loadAppIcon(this.appInfo, view, R.id.task_manager_list_item_img)
                }

                (task as? FileTasks)?.run {
                    // The name derived from the task extra serves both as the visible name and as
                    // the key for choosing the icon.
                    val path = FileTaskUtils.getName(
                        view.context,
                        task.getExtra(),
                        TaskHolder.TaskType.valueOf(task.taskType)
                    )
                    view.findViewById<TextView>(R.id.task_manager_list_item_name).apply {
                        visibility = View.VISIBLE
                        text = path
                    }
                    loadFileIcon(path, view, R.id.task_manager_list_item_img)
                }
            }

            return view
        }

        /**
         * Tags the view with the image id and hands it to ImageSyncLoadCallBack, whose last
         * argument is 4 for restore and 1 otherwise. reloadImage requests the same image again
         * with the same callback and view.
         */
        private fun loadImage(info: ImageInfo?, view: View, resId: Int) {
            info?.let {
                val imageView: ImageView = view.findViewById(resId)
                imageView.tag = info._id
                task.loadThumbnail(info,
                    object : ImageSyncLoadCallBack(
                        view, info._id, true, if (taskType == TaskHolder.TaskType.RESTORE.ordinal) {
                            4
                        } else {
                            1
                        }
                    ) {
                        override fun reloadImage() {
                            task.loadThumbnail(info, this, imageView)
                        }

                    },
                    imageView
                )
            }
        }

        private fun loadAppIcon(appInfo: AppInfo?, view: View, resId: Int) {
            appInfo?.let {
                val imageView: ImageView = view.findViewById(resId)
                // An icon loads only when the "package#version" key differs from the view's tag.
                // Example: a recycled row already tagged "pkg#12" that is bound to the same app
                // again starts no new load.
                if (it.packageName + "#" + it.appVersion != imageView.tag) {
                    imageView.tag = it.packageName + "#" + it.appVersion
                    AsyncImageLoader.getInstance(context.activity)
                        .loadImage(it, imageView, iconHolder, true)
                }
            }
        }

        /**
         * A RadiusImageView gets rounding turned off and padding added; the icon resource is
         * chosen by file name.
         */
        private fun loadFileIcon(fileName: String, view: View, resId: Int) {
            val imageView: ImageView = view.findViewById(resId)
            (imageView as? RadiusImageView)?.run {
                setRound(false)
                val padding = context.resources.getDimensionPixelOffset(R.dimen.v6_task_manager_ops_content_top)
                setPadding(padding, padding, padding, padding)
            }
            imageView.setImageResource(FileIcon.getIconIdByFileName(fileName))
        }

        override fun getItem(position: Int): Any {
            return data[position]
        }

        override fun getItemId(position: Int): Long {
            // The row position doubles as the id.
            return position.toLong()
        }

        override fun getCount(): Int {
            // Caps the list at five rows. With 8 tasks loaded, the list shows 5 while tasksCount
            // reports 8.
            return data.size.coerceAtMost(5)
        }
    }
}
