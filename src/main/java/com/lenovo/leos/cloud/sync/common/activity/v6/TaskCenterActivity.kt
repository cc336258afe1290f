package com.lenovo.leos.cloud.sync.common.activity.v6

import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.lifecycle.Observer
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.ProcessListener
import com.lenovo.leos.cloud.lcp.common.ProgressListener
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.TaskUtils
import com.lenovo.leos.cloud.lcp.common.util.DeviceUtil
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.dao.PersistentCenter
import com.lenovo.leos.cloud.lcp.dao.vo.TaskCenterInfoV6
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter.HolderType
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder.TaskType
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.FailedTaskChooser
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.model.TaskViewModel
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfo
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity
import com.lenovo.leos.cloud.v5track.V5TraceEx
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Date
import java.util.HashMap
import java.util.Locale
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Implements ProcessListener so the photo, app and file task centers can push sub-progress and
 * finish events, and ISupportPageReport to name the page for reporting. Every view change these
 * callbacks cause goes through runOnUiThread in showTaskRunning and showTaskHistory, which runs
 * the work at once when already on the main thread and posts it otherwise.
 */
class TaskCenterActivity : V52BaseActivity(), ProcessListener,ISupportPageReport {

    /**
     * Log tag for the LogUtil debug and error lines in the row-update methods.
     */
    private val TAG = "TaskCenterActivity"
    /**
     * Assigned at the end of initView, which onCreate calls, so it is ready before onResume calls
     * queryTasksInfo; reading it earlier throws UninitializedPropertyAccessException.
     */
    private lateinit var viewModel: TaskViewModel
    /**
     * Last UUID seen for each center, keyed by TaskUtils.createKeyByCenterType of the combined
     * holder-and-task type and filled by resolveHistory. getBackUUID and getRestoreUUID read it
     * only when the live center yields no UUID. Values may be null, because the bundle and the
     * record can both lack a UUID.
     */
    private val cacheHistory = HashMap<String, String?>()
    /**
     * Bundle key under which showHistoryItem stores a TaskInfo's finishTime when it has to build
     * the bundle itself.
     */
    private val KEY_FINISH_TIME = "KEY_SYNC_ADAPTER_FINISH_TIME"
    /**
     * Overall progress events are ignored; only sub-progress and finish events change rows.
     */
    override fun onProcess(current: Int, bundle: Bundle?) {

    }

    /**
     * Rebuilds the combined type from the holder-type and task-type ints carried in the bundle,
     * then redraws that row as running. A null bundle carries no type, so nothing is drawn.
     */
    override fun onSubProcess(current: Int, total: Int, bundle: Bundle?) {
        bundle?.let {
            val type = TaskUtils.getTypeWithHoldTypeAndTaskType(
                it.getInt("key_task_holder_type"),
                it.getInt("key_task_task_type")
            )
            showTaskRunning(type, current = total)
        }
    }

    /**
     * Start events change nothing; a row appears on the first sub-progress event or on the next
     * query.
     */
    override fun onStart(bundle: Bundle?) {

    }

    /**
     * Decodes the type the same way as onSubProcess, then passes the finish bundle itself to the
     * history view, where resolveHistory reads key_uuid and the success, total and failed counts
     * from it.
     */
    override fun onFinish(bundle: Bundle?) {
        bundle?.let {
            val type = TaskUtils.getTypeWithHoldTypeAndTaskType(
                it.getInt("key_task_holder_type"),
                it.getInt("key_task_task_type")
            )
            showTaskHistory(type, bundle = bundle)
        }
    }

    /**
     * Answers false and changes no state.
     */
    override fun onRightCheckChange(boolean: Boolean): Boolean {
        return false
    }

    /**
     * Task events are not used; rows are driven by the sub-progress and finish callbacks and by
     * the query results.
     */
    override fun onTaskEvent(info: com.lenovo.leos.cloud.lcp.dao.vo.TaskInfo?) {

    }

    /**
     * Looks up the task center for a holder and task type. Only PHOTO, APP and FILE build
     * TaskParams; for any other holder params stays null and null is passed to
     * TaskCenterManager.getCenterInstance, so callers treat the result as nullable. Used by
     * goManagerPage and by the two UUID getters.
     */
    private fun getTaskCenter(
        holderType: HolderType,
        taskType: TaskType
    ): PersistentCenter? {
        var params: TaskParams? = null
        when (holderType) {
            HolderType.PHOTO -> params = TaskParams.Photo(this)
            HolderType.APP -> params = TaskParams.App(this)
            HolderType.FILE -> params = TaskParams.Files(this)
            else -> {
            }
        }
        // The task type is set before the lookup because one holder has separate BACK and RESTORE
        // centers, each with its own UUID.
        params?.let {
            it.taskType = taskType
        }
        // May return null; the `is TaskHolder` check in goManagerPage and the safe calls in the
        // UUID getters cover that case.
        return TaskCenterManager.getCenterInstance(params)
    }

    /**
     * initView must run after setContentView, since it looks up every row by id, and before
     * onResume, since it assigns viewModel.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_task_center)
        setStatusBarWhite()
        setStartTitle(R.string.v6_task_center)
        initView()
    }

    /**
     * Re-queries on each resume so the rows pick up tasks that changed while the screen was away;
     * results reach the taskList observer installed in initView.
     */
    override fun onResume() {
        super.onResume()
        viewModel.queryTasksInfo()
    }

    /**
     * Detaches this activity from the photo, app and file centers. The per-module
     * ProgressListeners from registerProgressListener are removed only in showFinish, not here.
     */
    override fun onDestroy() {
        super.onDestroy()
        unRegisterListener()
    }

    /**
     * Subscribes this activity to the three centers that report through ProcessListener. It is
     * called from the taskList observer after the rows of a query are drawn, and again on each
     * later emission.
     */
    private fun registerListener() {
        TaskCenterManager.registerListener(TaskParams.Photo(this), this@TaskCenterActivity)
        TaskCenterManager.registerListener(TaskParams.App(this), this@TaskCenterActivity)
        TaskCenterManager.registerListener(TaskParams.Files(this), this@TaskCenterActivity)
    }

    /**
     * Unregisters the same three holders that registerListener subscribed.
     */
    private fun unRegisterListener() {
        TaskCenterManager.unRegisterListener(TaskParams.Photo(this), this@TaskCenterActivity)
        TaskCenterManager.unRegisterListener(TaskParams.App(this), this@TaskCenterActivity)
        TaskCenterManager.unRegisterListener(TaskParams.Files(this), this@TaskCenterActivity)
    }

    /**
     * Switches from the empty placeholder to the row list when a query returned at least one
     * record. showEmptyIfNeed, run afterwards through showLoading(false), can bring the
     * placeholder back if every row stayed hidden.
     */
    private fun showContent() {
        findViewById<LinearLayout>(R.id.task_center_content).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.blank_tab).visibility = View.GONE
    }

    /**
     * Opens TaskManagerActivity for a holder and reports the click. The extras are the holder
     * index, the task type ordinal, and both the backup and the restore center UUIDs, so the
     * manager page receives both whichever sub-row was tapped.
     */
    private fun goManagerPage(holderType: HolderType, type: TaskType) {
        val intent = Intent(this, TaskManagerActivity::class.java)
        intent.putExtra("holdType", holderType.Index())
        var taskType = type
        // A RESTORE request is redirected to BACK while the holder's backup center is a running
        // TaskHolder. Example: tapping the photo row for a failed restore during a running photo
        // backup sends BACK's ordinal as taskType.
        if (taskType == TaskType.RESTORE) {
            var photoCenter = getTaskCenter(holderType, TaskType.BACK)
            if (((photoCenter is TaskHolder) && (photoCenter as TaskHolder).isRunning)) {
                taskType = TaskType.BACK
            }
        }
        // Sent as an ordinal, so the receiver must map it back with the same TaskType order.
        intent.putExtra("taskType", taskType.ordinal)
        // Each UUID comes from the live center when it has one, else from cacheHistory; either may
        // be null.
        intent.putExtra("backUUID", getBackUUID(holderType.Index()))
        intent.putExtra("restoreUUID", getRestoreUUID(holderType.Index()))
        // The click event is reported after the activity is started.
        startActivity(intent)

        // Click event on page Task_Manage with a per-holder label; holders other than PHOTO, APP
        // and FILE report an empty label.
        V5TraceEx.clickEventPage(
            "Task_Manage", when (holderType) {
                HolderType.PHOTO -> {
                    "manage_photo"
                }
                HolderType.APP -> {
                    "manage_app"
                }
                HolderType.FILE -> {
                    "manage_LeDrive"
                }
                else -> {
                    ""
                }
            },null,null,null
        )
    }

    /**
     * Takes a holder index. Prefers the UUID from the live BACK center; if that center is missing
     * or returns null, falls back to the UUID that resolveHistory cached for the same
     * holder-and-BACK type, which is null when no history for it was drawn in this activity
     * instance.
     */
    private fun getBackUUID(holderType: Int): String? {
        val holderTy = HolderType.getValue(holderType)
        // The cache key is built the same way resolveHistory builds it: the combined type from
        // holder index and task ordinal, passed through createKeyByCenterType.
        return getTaskCenter(holderTy, TaskType.BACK)?.buildCenterUUID()
            ?: (cacheHistory[TaskUtils.createKeyByCenterType(
                TaskUtils.getTypeWithHoldTypeAndTaskType(holderType, TaskType.BACK.ordinal)
            )])
    }

    /**
     * Same lookup as getBackUUID, using the RESTORE center and the holder-and-RESTORE cache key.
     */
    private fun getRestoreUUID(holderType: Int): String? {
        val holderTy = HolderType.getValue(holderType)
        return getTaskCenter(holderTy, TaskType.RESTORE)?.buildCenterUUID()
            ?: (cacheHistory[TaskUtils.createKeyByCenterType(
                TaskUtils.getTypeWithHoldTypeAndTaskType(holderType, TaskType.RESTORE.ordinal)
            )])
    }

    /**
     * Toggles only the placeholder; it does not hide the row list.
     */
    private fun showEmpty(bool: Boolean) {
        findViewById<RelativeLayout>(R.id.blank_tab).visibility =
            if (bool) View.VISIBLE else View.GONE
    }

    /**
     * Hiding the spinner is where the screen decides whether to show the empty placeholder, which
     * is why the observer calls showLoading(false) after both record lists are drawn.
     * showLoading(true) skips that check.
     */
    private fun showLoading(bool: Boolean) {
        findViewById<RelativeLayout>(R.id.loadingBar).visibility =
            if (bool) View.VISIBLE else View.GONE
        if (!bool) {
            showEmptyIfNeed()
        }
    }

    /**
     * Shows the placeholder only when all six rows are GONE. It never hides the placeholder again;
     * that is left to showContent. It is called after every row update, so a row hidden by a
     * successful result can bring the placeholder back.
     */
    private fun showEmptyIfNeed() {
        if ((findViewById<RelativeLayout>(R.id.task_center_photo).visibility == View.GONE) &&
            (findViewById<RelativeLayout>(R.id.task_center_contact).visibility == View.GONE) &&
            (findViewById<RelativeLayout>(R.id.task_center_app).visibility == View.GONE) &&
            (findViewById<RelativeLayout>(R.id.task_center_calllog).visibility == View.GONE) &&
            (findViewById<RelativeLayout>(R.id.task_center_sms).visibility == View.GONE) &&
            (findViewById<RelativeLayout>(R.id.task_center_clouddisk).visibility == View.GONE)

        ) {
            // A single visible row is enough to keep the placeholder hidden.
            showEmpty(true)
        }
    }

    /**
     * Puts every row into a known blank state before any data arrives: each row GONE with no click
     * listener, sub-rows hidden, arrows and progress bars INVISIBLE, and labels holding
     * v6_task_center_empty_item in the normal text color. Later methods compare label text against
     * that placeholder string, so changing it here changes which backup sub-rows they hide. Ends
     * by obtaining TaskViewModel through Koin and observing its task list.
     */
    private fun initView() {
        // Tablet layouts get a different empty-state image.
        val is_pad = resources.getBoolean(R.bool.is_pad)
        // On tablets the image's padding is cleared and it is made square, with
        // v52_empty_icon_size used for both height and width.
        if (is_pad) {
            findViewById<ImageView>(R.id.blank_img).setPadding(0, 0, 0, 0)
            findViewById<ImageView>(R.id.blank_img).setImageResource(R.drawable.device_backup_empty)
            val params: ViewGroup.LayoutParams? = findViewById<ImageView>(R.id.blank_img).layoutParams
            if (params != null) {
                params.height = resources.getDimensionPixelOffset(R.dimen.v52_empty_icon_size)
                params.width = params.height
                findViewById<ImageView>(R.id.blank_img).layoutParams = params
            }
        }
        // Empty-state message shown when showEmptyIfNeed finds every row hidden.
        findViewById<TextView>(R.id.blank_info).text = getString(R.string.v6_task_center_empty)
        // The spinner stays up until the first taskList emission.
        showLoading(true)


        // Content is visible and the placeholder hidden from the start; the spinner covers the
        // area until data arrives.
        findViewById<LinearLayout>(R.id.task_center_content).visibility = View.VISIBLE
        findViewById<RelativeLayout>(R.id.blank_tab).visibility = View.GONE

        // The photo row stays hidden until a running or history update makes it visible.
        findViewById<RelativeLayout>(R.id.task_center_photo).visibility = View.GONE
        // No click action until a running or failure state installs one.
        findViewById<RelativeLayout>(R.id.task_center_photo).setOnClickListener(null)
        findViewById<RelativeLayout>(R.id.task_center_photo_back_wrap).visibility = View.GONE
        findViewById<TextView>(R.id.task_center_photo_back).setTextColor(
            Color.parseColor(
                "#FF999999"
            )
        )
        // This placeholder text is what the RESTORE branches of showPhotoRunning and
        // showPhotoHistory test for when deciding to hide the backup sub-row.
        findViewById<TextView>(R.id.task_center_photo_back).text =
            getString(R.string.v6_task_center_empty_item)
        findViewById<RelativeLayout>(R.id.task_center_photo_restore_wrap).visibility =
            View.GONE
        // The arrow is INVISIBLE rather than GONE, so it keeps its layout space; it becomes
        // VISIBLE only together with a click listener on the row.
        findViewById<ImageView>(R.id.task_center_photo_back_array).visibility = View.INVISIBLE
        //clouddisk
        findViewById<RelativeLayout>(R.id.task_center_clouddisk).visibility = View.GONE
        findViewById<TextView>(R.id.task_center_clouddisk_back).text =
            getString(R.string.v6_task_center_empty_item)
        findViewById<TextView>(R.id.task_center_clouddisk_back).setTextColor(Color.parseColor("#FF999999"))
        findViewById<RelativeLayout>(R.id.task_center_clouddisk_back_wrap).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.task_center_clouddisk_restore_wrap).visibility =
            View.GONE
        findViewById<RelativeLayout>(R.id.task_center_clouddisk).setOnClickListener(null)
        findViewById<ImageView>(R.id.task_center_clouddisk_back_array).visibility = View.INVISIBLE
        //contact
        findViewById<RelativeLayout>(R.id.task_center_contact).visibility = View.GONE
        findViewById<TextView>(R.id.task_center_contact_task_desc).setTextColor(
            Color.parseColor(
                "#FF999999"
            )
        )
        findViewById<TextView>(R.id.task_center_contact_task_desc).text =
            getString(R.string.v6_task_center_empty_item)
        // Contact, call log and SMS rows have one description label and a progress bar instead of
        // separate backup and restore sub-rows; changeProgress makes the bar visible again.
        findViewById<ProgressBar>(R.id.task_center_contact_progress).visibility = View.INVISIBLE
        //app
        findViewById<RelativeLayout>(R.id.task_center_app).visibility = View.GONE
        findViewById<TextView>(R.id.task_center_app_back).text =
            getString(R.string.v6_task_center_empty_item)
        findViewById<TextView>(R.id.task_center_app_back).setTextColor(Color.parseColor("#FF999999"))
        findViewById<RelativeLayout>(R.id.task_center_app_back_wrap).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.task_center_app_restore_wrap).visibility = View.GONE
        findViewById<RelativeLayout>(R.id.task_center_app).setOnClickListener(null)
        findViewById<ImageView>(R.id.task_center_app_back_array).visibility = View.INVISIBLE
        //calllog
        findViewById<RelativeLayout>(R.id.task_center_calllog).visibility = View.GONE
        findViewById<TextView>(R.id.task_center_calllog_task_desc).setTextColor(
            Color.parseColor(
                "#FF999999"
            )
        )
        findViewById<TextView>(R.id.task_center_calllog_task_desc).text =
            getString(R.string.v6_task_center_empty_item)
        findViewById<ProgressBar>(R.id.task_center_calllog_progress).visibility = View.INVISIBLE
        //sms
        findViewById<RelativeLayout>(R.id.task_center_sms).visibility = View.GONE

        findViewById<TextView>(R.id.task_center_sms_task_desc).setTextColor(
            Color.parseColor(
                "#FF999999"
            )
        )
        findViewById<TextView>(R.id.task_center_sms_task_desc).text =
            getString(R.string.v6_task_center_empty_item)
        findViewById<ProgressBar>(R.id.task_center_sms_progress).visibility = View.INVISIBLE
        // Assigned after all views are reset and before onResume first uses it.
        viewModel = getViewModel(TaskViewModel::class)
        // Each emission redraws from both record lists, center records first and older TaskInfo
        // records second, so for a row touched by both lists the older list's update is applied
        // last. Only then is loading ended, which runs the empty check, and are the three center
        // listeners registered.
        viewModel.taskList.observe(this, Observer {
            // newTasks holds TaskCenterInfoV6 records; a null list draws nothing.
            showTaskInfo(it.newTasks)
            showOldTaskInfo(it.listTask)
            // Must follow both draw calls, because it is what runs showEmptyIfNeed.
            showLoading(false)
            // Runs on every emission, including those after a resume.
            registerListener()
        })
    }

    /**
     * Dispatches a running-state update to the row of the holder encoded in type. Photo, app and
     * file rows are drawn from TaskCenterManager counts, with current used as the progress value;
     * contact, call log and SMS rows use info for the label and current for the bar. Each step
     * goes through runOnUiThread, so callers on any thread can use it. Holders outside these six
     * are ignored.
     */
    private fun showTaskRunning(type: Int, info: TaskInfo? = null, current: Int = 0) {
        // The spinner is dropped on any running update, which also runs the empty check.
        runOnUiThread {
            showLoading(false)
        }
        // The holder part of the combined type picks the row.
        when (TaskUtils.getHolderType(type)) {
            HolderType.PHOTO -> {
                runOnUiThread {
                    showPhotoRunning(type, current)
                }
            }
            HolderType.APP -> {
                runOnUiThread {
                    showAppRunning(type, current)
                }
            }
            HolderType.FILE -> {
                runOnUiThread {
                    showFilesRunning(type, current)
                }
            }
            HolderType.CONTACT -> {
                runOnUiThread {
                    showContactRunning(info, current)
                }
            }
            HolderType.CALLLOG -> {
                runOnUiThread {
                    showCallLogRunning(info, current)
                }
            }
            HolderType.SMS -> {
                runOnUiThread {
                    showSmsRunning(info, current)
                }
            }
            else -> {
            }
        }
    }

    /**
     * Draws the photo row from TaskCenterManager counts for the task type in type. Each
     * direction's branch also tidies the other direction's sub-row: it hides it when that
     * direction is not running and its label lacks that direction's failure text, so a failure
     * summary already shown next to a running task stays visible.
     */
    private fun showPhotoRunning(type: Int, current: Int) {
        // The row is made visible before the counts are checked, so it shows even when both
        // sub-rows end up hidden.
        findViewById<RelativeLayout>(R.id.task_center_photo).visibility = View.VISIBLE
        when (TaskUtils.getTaskType(type)) {
            TaskType.BACK -> {
                // The opposite (restore) center is checked first.
                var params = TaskParams.Photo(this).also { it.taskType = TaskType.RESTORE }
                if (!TaskCenterManager.isTaskRunning(params)) {
                    // The restore sub-row is hidden when no restore runs and its label does not
                    // contain the restore failure text built with a count of 0 with its first
                    // character dropped.
                    findViewById<TextView>(R.id.task_center_photo_restore).text?.let {
                        if (!it.contains(
                                getString(
                                    R.string.v6_task_center_last_photo_restore,
                                    0
                                ).substring(1)
                            )
                        ) {
                            findViewById<RelativeLayout>(R.id.task_center_photo_restore_wrap).visibility =
                                View.GONE
                        }
                    }
                }
                // params now points at the backup center whose counts drive this branch.
                params = TaskParams.Photo(this).also { it.taskType = TaskType.BACK }
                // count carries total, success and failed; null or total 0 hides the backup
                // sub-row.
                val count = TaskCenterManager.getCount(params)
                // The color is reset to normal on every update before any failure color is
                // applied.
                if (count != null && count.total > 0) {
                    findViewById<RelativeLayout>(R.id.task_center_photo_back_wrap).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.task_center_photo_back).setTextColor(
                        Color.parseColor(
                            "#FF999999"
                        )
                    )
                    // The task is complete when success plus failed reaches total. Example: total
                    // 10, success 7, failed 3 is complete with failures, so the label turns to the
                    // failure color and shows count 3. Total 10, success 10, failed 0 is complete
                    // without failures, and only the normal color is set.
                    if (count.success + count.failed == count.total) {
                        if (count.success != count.total) {
                            findViewById<TextView>(R.id.task_center_photo_back).setTextColor(
                                Color.parseColor(
                                    "#FFFF675C"
                                )
                            )
                            findViewById<TextView>(R.id.task_center_photo_back).text =
                                getString(R.string.v6_task_center_last_photo_back, count.failed)
                            findViewById<ImageView>(R.id.task_center_photo_back_array).visibility =
                                View.VISIBLE
                            findViewById<RelativeLayout>(R.id.task_center_photo).setOnClickListener {
                                // Resets FailedTaskChooser.failedList before navigating to the
                                // manager.
                                FailedTaskChooser.failedList = null
                                goManagerPage(HolderType.PHOTO, TaskType.BACK)
                            }
                        }
                    } else {
                        // Still running: the label shows the paused or the active backup text,
                        // depending on isPausedByType for the photo BACK center.
                        findViewById<TextView>(R.id.task_center_photo_back).text =
                            if (TaskCenterManager.isPausedByType(TaskParams.Photo(this).also { it.taskType = TaskType.BACK })) getString(
                                R.string.v6_task_center_back_pause
                            ) else getString(R.string.v6_task_center_back)
                        // The shown count is clamped to total. Example: success 12 with total 10
                        // is shown as 10 and 10; success 4 with total 10 is shown as 4 and 10.
                        findViewById<TextView>(R.id.task_center_photo_back_num).text =
                            getString(
                                R.string.v6_task_center_count,
                                if (count.success > count.total) count.total else count.success,
                                count.total
                            )
                        // current is the value passed by the caller, either from onSubProcess or 0
                        // from showTaskInfo.
                        findViewById<ProgressBar>(R.id.task_center_photo_back_progress).progress =
                            current
                        findViewById<ImageView>(R.id.task_center_photo_back_array).visibility =
                            View.VISIBLE
                        findViewById<RelativeLayout>(R.id.task_center_photo).setOnClickListener {
                            goManagerPage(HolderType.PHOTO, TaskType.BACK)
                        }
                    }
                } else {
                    // With no count or total 0 there is nothing to show for the backup direction.
                    findViewById<RelativeLayout>(R.id.task_center_photo_back_wrap).visibility =
                        View.GONE
                }
            }
            // Mirror of the BACK branch with the roles swapped, plus one more rule: a visible
            // backup sub-row still showing the initView placeholder is hidden, so a restore is not
            // shown next to an empty backup label.
            TaskType.RESTORE -> {
                var params = TaskParams.Photo(this).also {
                    it.taskType = TaskType.BACK
                }
                // The backup sub-row is hidden when no backup runs and its label lacks the backup
                // failure text built with 0 minus its first character.
                if (!TaskCenterManager.isTaskRunning(params)) {
                    findViewById<TextView>(R.id.task_center_photo_back).text?.let {
                        if (!it.contains(
                                getString(
                                    R.string.v6_task_center_last_photo_back,
                                    0
                                ).substring(1)
                            )
                        ) {
                            LogUtil.d(TAG, "back gone")
                            findViewById<RelativeLayout>(R.id.task_center_photo_back_wrap).visibility =
                                View.GONE
                        }
                    }
                }
                // params now points at the restore center whose counts drive this branch.
                params = TaskParams.Photo(this).also {
                    it.taskType = TaskType.RESTORE
                }
                val count = TaskCenterManager.getCount(params)
                // Only a visible sub-row still holding the placeholder text is hidden here.
                if (findViewById<RelativeLayout>(R.id.task_center_photo_back_wrap).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.task_center_photo_back).text?.let { s ->
                        if (s == getString(R.string.v6_task_center_empty_item)) {
                            LogUtil.d(TAG, "back gone 2")
                            findViewById<RelativeLayout>(R.id.task_center_photo_back_wrap).visibility =
                                View.GONE
                        }
                    }
                }
                // Same completeness and clamping rules as the backup branch, applied to the
                // restore center's count and the restore widgets. Example: total 6, success 2,
                // failed 4 shows the restore failure text with count 4.
                if (count != null && count.total > 0) {
                    findViewById<RelativeLayout>(R.id.task_center_photo_restore_wrap).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.task_center_photo_restore).setTextColor(
                        Color.parseColor(
                            "#FF999999"
                        )
                    )
                    if (count.success + count.failed == count.total) {
                        if (count.success != count.total) {
                            findViewById<TextView>(R.id.task_center_photo_restore).setTextColor(
                                Color.parseColor(
                                    "#FFFF675C"
                                )
                            )
                            findViewById<TextView>(R.id.task_center_photo_restore).text =
                                getString(
                                    R.string.v6_task_center_last_photo_restore,
                                    count.failed
                                )
                            findViewById<ImageView>(R.id.task_center_photo_restore_array).visibility =
                                View.VISIBLE
                            findViewById<RelativeLayout>(R.id.task_center_photo).setOnClickListener {
                                FailedTaskChooser.failedList = null
                                goManagerPage(HolderType.PHOTO, TaskType.RESTORE)
                            }
                        }
                    } else {
                        // Paused or active restore text, chosen by isPausedByType for the photo
                        // RESTORE center.
                        findViewById<TextView>(R.id.task_center_photo_restore).text =
                            if (TaskCenterManager.isPausedByType(TaskParams.Photo(this).also { it.taskType = TaskType.RESTORE })) getString(
                                R.string.v6_task_center_restore_pause
                            ) else getString(
                                R.string.v6_task_center_restore
                            )
                        findViewById<TextView>(R.id.task_center_photo_restore_num).text =
                            getString(
                                R.string.v6_task_center_count,
                                if (count.success > count.total) count.total else count.success,
                                count.total
                            )
                        findViewById<ProgressBar>(R.id.task_center_photo_restore_progress).progress =
                            current
                        findViewById<ImageView>(R.id.task_center_photo_restore_array).visibility =
                            View.VISIBLE
                        findViewById<RelativeLayout>(R.id.task_center_photo).setOnClickListener {
                            goManagerPage(HolderType.PHOTO, TaskType.RESTORE)
                        }
                    }
                } else {
                    // No restore count means no restore sub-row.
                    findViewById<RelativeLayout>(R.id.task_center_photo_restore_wrap).visibility =
                        View.GONE
                }
            }
            else -> {
                // Reached for task types other than BACK and RESTORE; the row stays visible as set
                // above.
                LogUtil.e(TAG, "showTaskRunning there is no type matched")
            }
        }
        showEmptyIfNeed()
    }

    /**
     * Same logic as showPhotoRunning, for the app row and the App centers; the failure-state click
     * resets FailedTaskChooser.appFailedList.
     */
    private fun showAppRunning(type: Int, current: Int) {
        findViewById<RelativeLayout>(R.id.task_center_app).visibility = View.VISIBLE
        when (TaskUtils.getTaskType(type)) {
            TaskType.BACK -> {
                // The restore sub-row is hidden when no app restore runs and its label lacks the
                // app restore failure text.
                var params = TaskParams.App(this).also { it.taskType = TaskType.RESTORE }
                if (!TaskCenterManager.isTaskRunning(params)) {
                    findViewById<TextView>(R.id.task_center_app_restore).text?.let {
                        if (!it.contains(
                                getString(
                                    R.string.v6_task_center_last_app_restore,
                                    0
                                ).substring(1)
                            )
                        ) {
                            findViewById<RelativeLayout>(R.id.task_center_app_restore_wrap).visibility =
                                View.GONE
                        }
                    }
                }
                params = TaskParams.App(this).also { it.taskType = TaskType.BACK }
                val count = TaskCenterManager.getCount(params)
                // Example: total 3, success 1, failed 2 is complete with failures, so the app
                // backup label shows count 2 in the failure color.
                if (count != null && count.total > 0) {
                    findViewById<RelativeLayout>(R.id.task_center_app_back_wrap).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.task_center_app_back).setTextColor(
                        Color.parseColor(
                            "#FF999999"
                        )
                    )
                    if (count.success + count.failed == count.total) {
                        if (count.success != count.total) {
                            findViewById<TextView>(R.id.task_center_app_back).setTextColor(
                                Color.parseColor(
                                    "#FFFF675C"
                                )
                            )
                            findViewById<TextView>(R.id.task_center_app_back).text =
                                getString(R.string.v6_task_center_last_app_back, count.failed)
                            findViewById<ImageView>(R.id.task_center_app_back_array).visibility =
                                View.VISIBLE
                            findViewById<RelativeLayout>(R.id.task_center_app).setOnClickListener {
                                FailedTaskChooser.appFailedList = null
                                goManagerPage(HolderType.APP, TaskType.BACK)
                            }
                        }
                    } else {
                        findViewById<TextView>(R.id.task_center_app_back).text =
                            if (TaskCenterManager.isPausedByType(TaskParams.App(this).also { it.taskType = TaskType.BACK })) getString(
                                R.string.v6_task_center_back_pause
                            ) else getString(R.string.v6_task_center_back)
                        // Clamped the same way: success 5 with total 3 is shown as 3 and 3.
                        findViewById<TextView>(R.id.task_center_app_back_num).text = getString(
                            R.string.v6_task_center_count,
                            if (count.success > count.total) count.total else count.success,
                            count.total
                        )
                        findViewById<ProgressBar>(R.id.task_center_app_back_progress).progress =
                            current
                        findViewById<ImageView>(R.id.task_center_app_back_array).visibility =
                            View.VISIBLE
                        findViewById<RelativeLayout>(R.id.task_center_app).setOnClickListener {
                            goManagerPage(HolderType.APP, TaskType.BACK)
                        }
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.task_center_app_back_wrap).visibility =
                        View.GONE
                }
            }
            // Mirror of the BACK branch: the app backup sub-row is hidden when no backup runs and
            // its label lacks the app backup failure text, or when it still shows the placeholder.
            TaskType.RESTORE -> {
                var params = TaskParams.App(this).also { it.taskType = TaskType.BACK }
                if (!TaskCenterManager.isTaskRunning(params)) {
                    findViewById<TextView>(R.id.task_center_app_back).text?.let {
                        if (!it.contains(
                                getString(
                                    R.string.v6_task_center_last_app_back,
                                    0
                                ).substring(1)
                            )
                        ) {
                            LogUtil.d(TAG, "back app gone")
                            findViewById<RelativeLayout>(R.id.task_center_app_back_wrap).visibility =
                                View.GONE
                        }
                    }
                }
                params = TaskParams.App(this).also { it.taskType = TaskType.RESTORE }
                val count = TaskCenterManager.getCount(params)
                if (findViewById<RelativeLayout>(R.id.task_center_app_back_wrap).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.task_center_app_back).text?.let { s ->
                        if (s == getString(R.string.v6_task_center_empty_item)) {
                            LogUtil.d(TAG, "back app gone 2")
                            findViewById<RelativeLayout>(R.id.task_center_app_back_wrap).visibility =
                                View.GONE
                        }
                    }
                }
                // Restore counts follow the same rules as backup counts.
                if (count != null && count.total > 0) {
                    findViewById<RelativeLayout>(R.id.task_center_app_restore_wrap).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.task_center_app_restore).setTextColor(
                        Color.parseColor(
                            "#FF999999"
                        )
                    )
                    if (count.success + count.failed == count.total) {
                        if (count.success != count.total) {
                            findViewById<TextView>(R.id.task_center_app_restore).setTextColor(
                                Color.parseColor(
                                    "#FFFF675C"
                                )
                            )
                            findViewById<TextView>(R.id.task_center_app_restore).text =
                                getString(
                                    R.string.v6_task_center_last_app_restore,
                                    count.failed
                                )
                            findViewById<ImageView>(R.id.task_center_app_restore_array).visibility =
                                View.VISIBLE
                            findViewById<RelativeLayout>(R.id.task_center_app).setOnClickListener {
                                FailedTaskChooser.appFailedList = null
                                goManagerPage(HolderType.APP, TaskType.RESTORE)
                            }
                        }
                    } else {
                        findViewById<TextView>(R.id.task_center_app_restore).text =
                            if (TaskCenterManager.isPausedByType(TaskParams.App(this).also { it.taskType = TaskType.RESTORE })) getString(
                                R.string.v6_task_center_restore_pause
                            ) else getString(
                                R.string.v6_task_center_restore
                            )
                        findViewById<TextView>(R.id.task_center_app_restore_num).text =
                            getString(
                                R.string.v6_task_center_count,
                                if (count.success > count.total) count.total else count.success,
                                count.total
                            )
                        findViewById<ProgressBar>(R.id.task_center_app_restore_progress).progress =
                            current
                        findViewById<ImageView>(R.id.task_center_app_restore_array).visibility =
                            View.VISIBLE
                        findViewById<RelativeLayout>(R.id.task_center_app).setOnClickListener {
                            goManagerPage(HolderType.APP, TaskType.RESTORE)
                        }
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.task_center_app_restore_wrap).visibility =
                        View.GONE
                }
            }
            else -> {
                LogUtil.e(TAG, "showTaskRunning app there is no type matched")
            }
        }
        showEmptyIfNeed()
    }

    /**
     * Same logic as showPhotoRunning, for the cloud-disk row, driven by the Files centers and the
     * clouddisk widgets; taps open the manager with HolderType.FILE.
     */
    private fun showFilesRunning(type: Int, current: Int) {
        findViewById<RelativeLayout>(R.id.task_center_clouddisk).visibility = View.VISIBLE
        when (TaskUtils.getTaskType(type)) {
            TaskType.BACK -> {
                // The restore sub-row is hidden when no files restore runs and its label lacks the
                // cloud-disk restore failure text.
                var params = TaskParams.Files(this).also {it.taskType = TaskType.RESTORE }

                if (!TaskCenterManager.isTaskRunning(params)) {
                    findViewById<TextView>(R.id.task_center_clouddisk_restore).text?.let {
                        if (!it.contains(
                                getString(
                                    R.string.v6_task_center_last_clouddisk_restore,
                                    0
                                ).substring(1)
                            )
                        ) {
                            findViewById<RelativeLayout>(R.id.task_center_clouddisk_restore_wrap).visibility =
                                View.GONE
                        }
                    }
                }
                params = TaskParams.Files(this).also { it.taskType = TaskType.BACK }
                val count = TaskCenterManager.getCount(params)
                // Example: total 20, success 18, failed 2 is complete with failures and shows
                // count 2; total 20, success 9, failed 0 is still running and shows 9 and 20.
                if (count != null && count.total > 0) {
                    findViewById<RelativeLayout>(R.id.task_center_clouddisk_back_wrap).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.task_center_clouddisk_back).setTextColor(
                        Color.parseColor(
                            "#FF999999"
                        )
                    )
                    if (count.success + count.failed == count.total) {
                        if (count.success != count.total) {
                            findViewById<TextView>(R.id.task_center_clouddisk_back).setTextColor(
                                Color.parseColor(
                                    "#FFFF675C"
                                )
                            )
                            findViewById<TextView>(R.id.task_center_clouddisk_back).text =
                                getString(
                                    R.string.v6_task_center_last_clouddisk_back,
                                    count.failed
                                )
                            findViewById<ImageView>(R.id.task_center_clouddisk_back_array).visibility =
                                View.VISIBLE
                            findViewById<RelativeLayout>(R.id.task_center_clouddisk).setOnClickListener {
                                FailedTaskChooser.appFailedList = null
                                goManagerPage(HolderType.FILE, TaskType.BACK)
                            }
                        }
                    } else {
                        findViewById<TextView>(R.id.task_center_clouddisk_back).text =
                            if (TaskCenterManager.isPausedByType(TaskParams.Files(this).also { it.taskType = TaskType.BACK })) getString(
                                R.string.v6_task_center_back_pause
                            ) else getString(R.string.v6_task_center_back)
                        findViewById<TextView>(R.id.task_center_clouddisk_back_num).text =
                            getString(
                                R.string.v6_task_center_count,
                                if (count.success > count.total) count.total else count.success,
                                count.total
                            )
                        findViewById<ProgressBar>(R.id.task_center_clouddisk_back_progress).progress =
                            current
                        findViewById<ImageView>(R.id.task_center_clouddisk_back_array).visibility =
                            View.VISIBLE
                        findViewById<RelativeLayout>(R.id.task_center_clouddisk).setOnClickListener {
                            goManagerPage(HolderType.FILE, TaskType.BACK)
                        }
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.task_center_clouddisk_back_wrap).visibility =
                        View.GONE
                }
            }
            // Mirror of the BACK branch for the cloud-disk backup sub-row, including the hide rule
            // for a label still holding the placeholder.
            TaskType.RESTORE -> {
                var params = TaskParams.Files(this).also {it.taskType = TaskType.BACK }

                if (!TaskCenterManager.isTaskRunning(params)) {
                    findViewById<TextView>(R.id.task_center_clouddisk_back).text?.let {
                        if (!it.contains(
                                getString(
                                    R.string.v6_task_center_last_clouddisk_back,
                                    0
                                ).substring(1)
                            )
                        ) {
                            LogUtil.d(TAG, "back clouddisk gone")
                            findViewById<RelativeLayout>(R.id.task_center_clouddisk_back_wrap).visibility =
                                View.GONE
                        }
                    }
                }
                params = TaskParams.Files(this).also { it.taskType = TaskType.RESTORE }
                val count = TaskCenterManager.getCount(params)
                if (findViewById<RelativeLayout>(R.id.task_center_clouddisk_back_wrap).visibility == View.VISIBLE) {
                    findViewById<TextView>(R.id.task_center_clouddisk_back).text?.let { s ->
                        if (s == getString(R.string.v6_task_center_empty_item)) {
                            LogUtil.d(TAG, "back clouddisk gone 2")
                            findViewById<RelativeLayout>(R.id.task_center_clouddisk_back_wrap).visibility =
                                View.GONE
                        }
                    }
                }
                // Restore counts follow the same rules as backup counts.
                if (count != null && count.total > 0) {
                    findViewById<RelativeLayout>(R.id.task_center_clouddisk_restore_wrap).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.task_center_clouddisk_restore).setTextColor(
                        Color.parseColor(
                            "#FF999999"
                        )
                    )
                    if (count.success + count.failed == count.total) {
                        if (count.success != count.total) {
                            findViewById<TextView>(R.id.task_center_clouddisk_restore).setTextColor(
                                Color.parseColor(
                                    "#FFFF675C"
                                )
                            )
                            findViewById<TextView>(R.id.task_center_clouddisk_restore).text =
                                getString(
                                    R.string.v6_task_center_last_clouddisk_restore,
                                    count.failed
                                )
                            findViewById<ImageView>(R.id.task_center_clouddisk_restore_array).visibility =
                                View.VISIBLE
                            findViewById<RelativeLayout>(R.id.task_center_clouddisk).setOnClickListener {
                                FailedTaskChooser.appFailedList = null
                                goManagerPage(HolderType.FILE, TaskType.RESTORE)
                            }
                        }
                    } else {
                        findViewById<TextView>(R.id.task_center_clouddisk_restore).text =
                            if (TaskCenterManager.isPausedByType(TaskParams.Files(this).also { it.taskType = TaskType.RESTORE })) getString(
                                R.string.v6_task_center_restore_pause
                            ) else getString(
                                R.string.v6_task_center_restore
                            )
                        findViewById<TextView>(R.id.task_center_clouddisk_restore_num).text =
                            getString(
                                R.string.v6_task_center_count,
                                if (count.success > count.total) count.total else count.success,
                                count.total
                            )
                        findViewById<ProgressBar>(R.id.task_center_clouddisk_restore_progress).progress =
                            current
                        findViewById<ImageView>(R.id.task_center_clouddisk_restore_array).visibility =
                            View.VISIBLE
                        findViewById<RelativeLayout>(R.id.task_center_clouddisk).setOnClickListener {
                            goManagerPage(HolderType.FILE, TaskType.RESTORE)
                        }
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.task_center_clouddisk_restore_wrap).visibility =
                        View.GONE
                }
            }
            else -> {
                LogUtil.e(TAG, "showTaskRunning app there is no type matched")
            }
        }
        showEmptyIfNeed()
    }

    /**
     * Shows the contact row as running. With info, taskType 1 selects the backup hint, 2 the
     * restore hint and any other value the sync hint; without info the sync hint is used. The
     * label is set back to the normal color, which replaces any failure color left by
     * showHistoryItem, and changeProgress then shows and fills the contact progress bar.
     */
    private fun showContactRunning(info: TaskInfo?, current: Int) {
        findViewById<RelativeLayout>(R.id.task_center_contact).visibility = View.VISIBLE
        if (info != null) {
            if (info.taskType == 1) {
                findViewById<TextView>(R.id.task_center_contact_task_desc).setText(R.string.v6_task_center_back_hint)
            } else if (info.taskType == 2) {
                findViewById<TextView>(R.id.task_center_contact_task_desc).setText(R.string.v6_task_center_restore_hint)
            } else {
                findViewById<TextView>(R.id.task_center_contact_task_desc).setText(R.string.v6_task_center_sync_hint)
            }
        } else {
            findViewById<TextView>(R.id.task_center_contact_task_desc).setText(R.string.v6_task_center_sync_hint)
        }
        findViewById<TextView>(R.id.task_center_contact_task_desc).setTextColor(Color.parseColor("#FF999999"))
        // Passes the contact holder index so changeProgress picks the contact bar.
        changeProgress(HolderType.CONTACT.Index(), current)
        showEmptyIfNeed()
    }

    /**
     * Same as showContactRunning, for the call log row and its widgets.
     */
    private fun showCallLogRunning(info: TaskInfo?, current: Int) {
        findViewById<RelativeLayout>(R.id.task_center_calllog).visibility = View.VISIBLE
        if (info != null) {
            if (info.taskType == 1) {
                findViewById<TextView>(R.id.task_center_calllog_task_desc).setText(R.string.v6_task_center_back_hint)
            } else if (info.taskType == 2) {
                findViewById<TextView>(R.id.task_center_calllog_task_desc).setText(R.string.v6_task_center_restore_hint)
            } else {
                findViewById<TextView>(R.id.task_center_calllog_task_desc).setText(R.string.v6_task_center_sync_hint)
            }
        } else {
            findViewById<TextView>(R.id.task_center_calllog_task_desc).setText(R.string.v6_task_center_sync_hint)
        }
        findViewById<TextView>(R.id.task_center_calllog_task_desc).setTextColor(
            Color.parseColor(
                "#FF999999"
            )
        )
        // current reaches the bar; showOnSubProgressView and showOldTaskInfo pass 0.
        changeProgress(HolderType.CALLLOG.Index(), current)
        showEmptyIfNeed()
    }

    /**
     * Same as showContactRunning, for the SMS row and its widgets.
     */
    private fun showSmsRunning(info: TaskInfo?, current: Int) {
        findViewById<RelativeLayout>(R.id.task_center_sms).visibility = View.VISIBLE
        if (info != null) {
            if (info.taskType == 1) {
                findViewById<TextView>(R.id.task_center_sms_task_desc).setText(R.string.v6_task_center_back_hint)
            } else if (info.taskType == 2) {
                findViewById<TextView>(R.id.task_center_sms_task_desc).setText(R.string.v6_task_center_restore_hint)
            } else {
                findViewById<TextView>(R.id.task_center_sms_task_desc).setText(R.string.v6_task_center_sync_hint)
            }
        } else {
            findViewById<TextView>(R.id.task_center_sms_task_desc).setText(R.string.v6_task_center_sync_hint)
        }
        findViewById<TextView>(R.id.task_center_sms_task_desc).setTextColor(
            Color.parseColor(
                "#FF999999"
            )
        )
        changeProgress(HolderType.SMS.Index(), current)
        showEmptyIfNeed()
    }

    /**
     * Dispatches a finished-state update for the holder in type. Photo, app and file rows take
     * counts from bundle or v6Info through resolveHistory; contact, call log and SMS rows take
     * info and bundle through showHistoryItem. Other holders, including DEFAULT from moduleToType,
     * are ignored. Work goes through runOnUiThread, as in showTaskRunning.
     */
    private fun showTaskHistory(
        type: Int,
        v6Info: TaskCenterInfoV6? = null,
        info: TaskInfo? = null,
        bundle: Bundle? = null
    ) {
        // Callers pass either a bundle (finish events) or a record (v6Info or info), or both from
        // showFinish.
        when (TaskUtils.getHolderType(type)) {
            HolderType.PHOTO -> {
                runOnUiThread {
                    showPhotoHistory(bundle, v6Info, type)
                }
            }
            HolderType.APP -> {
                runOnUiThread {
                    showAppHistory(bundle, v6Info, type)
                }
            }
            HolderType.FILE -> {
                runOnUiThread {
                    showFilesHistory(bundle, v6Info, type)
                }
            }
            HolderType.CONTACT -> {
                runOnUiThread {
                    showContactHistory(info, bundle)
                }
            }
            HolderType.CALLLOG -> {
                runOnUiThread {
                    showCallLogHistory(info, bundle)
                }
            }
            HolderType.SMS -> {
                runOnUiThread {
                    showSmsHistory(info, bundle)
                }
            }
            else -> {
            }
        }
    }


    /**
     * Extracts the finished counts and caches the center UUID. A non-null bundle wins for every
     * count even when a key is absent, and that count then reads 0; the record's fields are used
     * only when bundle is null, and 0 when both are null. The UUID is the bundle's key_uuid when
     * present, else the record's uuid.
     */
    private fun resolveHistory(
        bundle: Bundle?,
        v: TaskCenterInfoV6?,
        type: Int
    ): IntArray {
        // Written on every history update, even as null, so a later tap on the row can find the
        // UUID when the live center has none.
        cacheHistory[TaskUtils.createKeyByCenterType(type)] =
            bundle?.getString("key_uuid") ?: v?.uuid
        // Example: a bundle with only key_total_task 5 gives success 0, total 5, failed 0, which
        // the callers treat as a success and hide.
        val success = bundle?.getInt("key_success_task", 0) ?: (v?.successCount ?: 0)
        val total = bundle?.getInt("key_total_task", 0) ?: (v?.taskCount ?: 0)
        val failed = bundle?.getInt("key_failed_task", 0) ?: (v?.failedCount ?: 0)
        // Order matters: the callers destructure it as (success, total, failed).
        return intArrayOf(success, total, failed)
    }

    /**
     * Turns a finished photo task into row state. Each direction has three outcomes: success
     * (total above 0 and either success equals total or failed is 0) hides that sub-row; failures
     * (total above 0 and failed above 0) show the failure summary with a click action; anything
     * else, such as total 0, hides the sub-row. When a sub-row is hidden, the whole photo row is
     * hidden if the other sub-row is already gone.
     */
    private fun showPhotoHistory(
        bundle: Bundle?,
        v: TaskCenterInfoV6?,
        type: Int
    ) {
        // Also caches the center UUID used by goManagerPage.
        val (success, total, failed) = resolveHistory(bundle, v, type)
        when (TaskUtils.getTaskType(type)) {
            TaskType.BACK -> {
                findViewById<RelativeLayout>(R.id.task_center_photo).visibility = View.VISIBLE
                // Example: total 8 with success 8, or total 8 with failed 0, takes this branch;
                // total 8, success 5, failed 3 takes the next; total 0 falls to the last branch.
                if ((total > 0) && ((total == success) || (failed == 0))) {
                    findViewById<RelativeLayout>(R.id.task_center_photo_back_wrap).visibility =
                        View.GONE
                    // The row disappears only when both sub-rows are gone, which can then trigger
                    // the empty placeholder.
                    if (findViewById<RelativeLayout>(R.id.task_center_photo_restore_wrap).visibility == View.GONE) {
                        findViewById<RelativeLayout>(R.id.task_center_photo).visibility = View.GONE
                    }
                } else if ((total > 0) && failed > 0) {
                    // failed is the number shown in the backup failure summary.
                    findViewById<TextView>(R.id.task_center_photo_back).text =
                        getString(R.string.v6_task_center_last_photo_back, failed)
                    // A restore sub-row whose label starts with the v6_task_center_last_ops text
                    // formatted with an empty argument counts as finished and is hidden, leaving
                    // the backup failure in view.
                    var finish = false
                    findViewById<TextView>(R.id.task_center_photo_restore).text?.let {
                        if (it.startsWith(getString(R.string.v6_task_center_last_ops, ""))) {
                            finish = true
                        }
                    }
                    if (finish) {
                        findViewById<RelativeLayout>(R.id.task_center_photo_restore_wrap).visibility =
                            View.GONE
                    }
                    findViewById<ImageView>(R.id.task_center_photo_back_array).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.task_center_photo_back).setTextColor(
                        Color.parseColor(
                            "#FFFF675C"
                        )
                    )
                    // The sub-row is shown after its text, color and arrow are set.
                    findViewById<RelativeLayout>(R.id.task_center_photo_back_wrap).visibility =
                        View.VISIBLE
                    // Resets FailedTaskChooser.failedList before opening the manager for the
                    // backup direction.
                    findViewById<RelativeLayout>(R.id.task_center_photo).setOnClickListener {
                        FailedTaskChooser.failedList = null
                        goManagerPage(HolderType.PHOTO, TaskType.BACK)
                    }
                } else {
                    // No usable counts: the backup sub-row is hidden like a success.
                    findViewById<RelativeLayout>(R.id.task_center_photo_back_wrap).visibility =
                        View.GONE
                    if (findViewById<RelativeLayout>(R.id.task_center_photo_restore_wrap).visibility == View.GONE) {
                        findViewById<RelativeLayout>(R.id.task_center_photo).visibility = View.GONE
                    }
                }
            }
            // RESTORE mirror: on failure the backup sub-row is also hidden when it still shows the
            // placeholder or starts with the last_ops prefix, then the restore failure summary is
            // shown.
            TaskType.RESTORE -> {
                findViewById<RelativeLayout>(R.id.task_center_photo).visibility = View.VISIBLE
                if ((total > 0) && ((total == success) || (failed == 0))) {
                    findViewById<RelativeLayout>(R.id.task_center_photo_restore_wrap).visibility =
                        View.GONE
                    if (findViewById<RelativeLayout>(R.id.task_center_photo_back_wrap).visibility == View.GONE) {
                        findViewById<RelativeLayout>(R.id.task_center_photo).visibility = View.GONE
                    }
                } else if ((total > 0) && failed > 0) {
                    // Compares the CharSequence label with the placeholder String using equals, so
                    // this matches only when the label holds a String.
                    if (findViewById<TextView>(
                            R.id.task_center_photo_back
                        ).text == getString(R.string.v6_task_center_empty_item)
                    ) {
                        findViewById<RelativeLayout>(R.id.task_center_photo_back_wrap).visibility =
                            View.GONE
                    } else if (findViewById<TextView>(R.id.task_center_photo_back).text?.startsWith(
                            getString(
                                R.string.v6_task_center_last_ops,
                                ""
                            )
                        ) == true
                    ) {
                        findViewById<RelativeLayout>(R.id.task_center_photo_back_wrap).visibility =
                            View.GONE
                    }
                    // Example: failed 4 shows the restore failure text with count 4 in the failure
                    // color.
                    findViewById<TextView>(R.id.task_center_photo_restore).text =
                        getString(R.string.v6_task_center_last_photo_restore, failed)
                    findViewById<TextView>(R.id.task_center_photo_restore).setTextColor(
                        Color.parseColor(
                            "#FFFF675C"
                        )
                    )
                    findViewById<RelativeLayout>(R.id.task_center_photo_restore_wrap).visibility =
                        View.VISIBLE
                    findViewById<ImageView>(R.id.task_center_photo_restore_array).visibility =
                        View.VISIBLE
                    // Opens the manager for the restore direction after resetting
                    // FailedTaskChooser.failedList.
                    findViewById<RelativeLayout>(R.id.task_center_photo).setOnClickListener {
                        FailedTaskChooser.failedList = null
                        goManagerPage(HolderType.PHOTO, TaskType.RESTORE)
                    }
                } else {
                    // No usable counts: the restore sub-row is hidden, and the photo row too if
                    // the backup sub-row is gone.
                    findViewById<RelativeLayout>(R.id.task_center_photo_restore_wrap).visibility =
                        View.GONE
                    if (findViewById<RelativeLayout>(R.id.task_center_photo_back_wrap).visibility == View.GONE) {
                        findViewById<RelativeLayout>(R.id.task_center_photo).visibility = View.GONE
                    }
                }
            }
            else -> {
                LogUtil.e(TAG, "showTaskHistory there is no type matched")
            }
        }
        // Runs the shared empty check after the row update.
        showEmptyIfNeed()
    }

    /**
     * Same outcome rules as showPhotoHistory, for the app row and its widgets; failure taps reset
     * FailedTaskChooser.appFailedList.
     */
    private fun showAppHistory(
        bundle: Bundle?,
        v: TaskCenterInfoV6?,
        type: Int
    ) {
        val (success, total, failed) = resolveHistory(bundle, v, type)
        when (TaskUtils.getTaskType(type)) {
            TaskType.BACK -> {
                findViewById<RelativeLayout>(R.id.task_center_app).visibility = View.VISIBLE
                // Example: total 2, success 2 hides the app backup sub-row; total 2, success 1,
                // failed 1 shows the app backup failure text with count 1.
                if ((total > 0) && ((total == success) || (failed == 0))) {
                    findViewById<RelativeLayout>(R.id.task_center_app_back_wrap).visibility =
                        View.GONE
                    if (findViewById<RelativeLayout>(R.id.task_center_app_restore_wrap).visibility == View.GONE) {
                        findViewById<RelativeLayout>(R.id.task_center_app).visibility = View.GONE
                    }
                } else if ((total > 0) && failed > 0) {
                    findViewById<TextView>(R.id.task_center_app_back).text =
                        getString(R.string.v6_task_center_last_app_back, failed)
                    var finish = false
                    findViewById<TextView>(R.id.task_center_app_restore).text?.let {
                        if (it.startsWith(getString(R.string.v6_task_center_last_ops, ""))) {
                            finish = true
                        }
                    }
                    if (finish) {
                        findViewById<RelativeLayout>(R.id.task_center_app_restore_wrap).visibility =
                            View.GONE
                    }
                    findViewById<ImageView>(R.id.task_center_app_back_array).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.task_center_app_back).setTextColor(
                        Color.parseColor(
                            "#FFFF675C"
                        )
                    )
                    findViewById<RelativeLayout>(R.id.task_center_app_back_wrap).visibility =
                        View.VISIBLE
                    findViewById<RelativeLayout>(R.id.task_center_app).setOnClickListener {
                        FailedTaskChooser.appFailedList = null
                        goManagerPage(HolderType.APP, TaskType.BACK)
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.task_center_app_back_wrap).visibility =
                        View.GONE
                    if (findViewById<RelativeLayout>(R.id.task_center_app_restore_wrap).visibility == View.GONE) {
                        findViewById<RelativeLayout>(R.id.task_center_app).visibility = View.GONE
                    }
                }
            }
            TaskType.RESTORE -> {
                findViewById<RelativeLayout>(R.id.task_center_app).visibility = View.VISIBLE
                // Example: total 4, failed 0 hides the app restore sub-row and, if the backup
                // sub-row is gone, the whole app row.
                if ((total > 0) && ((total == success) || (failed == 0))) {
                    findViewById<RelativeLayout>(R.id.task_center_app_restore_wrap).visibility =
                        View.GONE
                    if (findViewById<RelativeLayout>(R.id.task_center_app_back_wrap).visibility == View.GONE) {
                        findViewById<RelativeLayout>(R.id.task_center_app).visibility = View.GONE
                    }
                } else if ((total > 0) && failed > 0) {
                    if (findViewById<TextView>(
                            R.id.task_center_app_back
                        ).text == getString(R.string.v6_task_center_empty_item)
                    ) {
                        findViewById<RelativeLayout>(R.id.task_center_app_back_wrap).visibility =
                            View.GONE
                    } else if (findViewById<TextView>(R.id.task_center_app_back).text?.startsWith(
                            getString(
                                R.string.v6_task_center_last_ops,
                                ""
                            )
                        ) == true
                    ) {
                        findViewById<RelativeLayout>(R.id.task_center_app_back_wrap).visibility =
                            View.GONE
                    }
                    findViewById<TextView>(R.id.task_center_app_restore).text =
                        getString(R.string.v6_task_center_last_app_restore, failed)
                    findViewById<TextView>(R.id.task_center_app_restore).setTextColor(
                        Color.parseColor(
                            "#FFFF675C"
                        )
                    )
                    findViewById<RelativeLayout>(R.id.task_center_app_restore_wrap).visibility =
                        View.VISIBLE
                    findViewById<ImageView>(R.id.task_center_app_restore_array).visibility =
                        View.VISIBLE
                    findViewById<RelativeLayout>(R.id.task_center_app).setOnClickListener {
                        FailedTaskChooser.appFailedList = null
                        goManagerPage(HolderType.APP, TaskType.RESTORE)
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.task_center_app_restore_wrap).visibility =
                        View.GONE
                    if (findViewById<RelativeLayout>(R.id.task_center_app_back_wrap).visibility == View.GONE) {
                        findViewById<RelativeLayout>(R.id.task_center_app).visibility = View.GONE
                    }
                }
            }
            else -> {
                LogUtil.e(TAG, "showTaskHistory there is no type matched app")
            }
        }
        showEmptyIfNeed()
    }

    /**
     * Same outcome rules as showPhotoHistory, for the cloud-disk row and its widgets, opening the
     * manager with HolderType.FILE.
     */
    private fun showFilesHistory(
        bundle: Bundle?,
        v: TaskCenterInfoV6?,
        type: Int
    ) {
        val (success, total, failed) = resolveHistory(bundle, v, type)
        when (TaskUtils.getTaskType(type)) {
            TaskType.BACK -> {
                findViewById<RelativeLayout>(R.id.task_center_clouddisk).visibility = View.VISIBLE
                // Example: total 30, success 27, failed 3 shows the cloud-disk backup failure text
                // with count 3; total 30, success 30 hides the sub-row.
                if ((total > 0) && ((total == success) || (failed == 0))) {
                    findViewById<RelativeLayout>(R.id.task_center_clouddisk_back_wrap).visibility =
                        View.GONE
                    if (findViewById<RelativeLayout>(R.id.task_center_clouddisk_restore_wrap).visibility == View.GONE) {
                        findViewById<RelativeLayout>(R.id.task_center_clouddisk).visibility = View.GONE
                    }
                } else if ((total > 0) && failed > 0) {
                    findViewById<TextView>(R.id.task_center_clouddisk_back).text =
                        getString(R.string.v6_task_center_last_clouddisk_back, failed)
                    var finish = false
                    findViewById<TextView>(R.id.task_center_clouddisk_restore).text?.let {
                        if (it.startsWith(getString(R.string.v6_task_center_last_ops, ""))) {
                            finish = true
                        }
                    }
                    if (finish) {
                        findViewById<RelativeLayout>(R.id.task_center_clouddisk_restore_wrap).visibility =
                            View.GONE
                    }
                    findViewById<ImageView>(R.id.task_center_clouddisk_back_array).visibility =
                        View.VISIBLE
                    findViewById<TextView>(R.id.task_center_clouddisk_back).setTextColor(
                        Color.parseColor(
                            "#FFFF675C"
                        )
                    )
                    findViewById<RelativeLayout>(R.id.task_center_clouddisk_back_wrap).visibility =
                        View.VISIBLE
                    findViewById<RelativeLayout>(R.id.task_center_clouddisk).setOnClickListener {
                        FailedTaskChooser.appFailedList = null
                        goManagerPage(HolderType.FILE, TaskType.BACK)
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.task_center_clouddisk_back_wrap).visibility =
                        View.GONE
                    if (findViewById<RelativeLayout>(R.id.task_center_clouddisk_restore_wrap).visibility == View.GONE) {
                        findViewById<RelativeLayout>(R.id.task_center_clouddisk).visibility = View.GONE
                    }
                }
            }
            TaskType.RESTORE -> {
                findViewById<RelativeLayout>(R.id.task_center_clouddisk).visibility = View.VISIBLE
                // Example: total 0 skips both count branches and hides the restore sub-row.
                if ((total > 0) && ((total == success) || (failed == 0))) {
                    findViewById<RelativeLayout>(R.id.task_center_clouddisk_restore_wrap).visibility =
                        View.GONE
                    if (findViewById<RelativeLayout>(R.id.task_center_clouddisk_back_wrap).visibility == View.GONE) {
                        findViewById<RelativeLayout>(R.id.task_center_clouddisk).visibility = View.GONE
                    }
                } else if ((total > 0) && failed > 0) {
                    if (findViewById<TextView>(
                            R.id.task_center_clouddisk_back
                        ).text == getString(R.string.v6_task_center_empty_item)
                    ) {
                        findViewById<RelativeLayout>(R.id.task_center_clouddisk_back_wrap).visibility =
                            View.GONE
                    } else if (findViewById<TextView>(R.id.task_center_clouddisk_back).text?.startsWith(
                            getString(
                                R.string.v6_task_center_last_ops,
                                ""
                            )
                        ) == true
                    ) {
                        findViewById<RelativeLayout>(R.id.task_center_clouddisk_back_wrap).visibility =
                            View.GONE
                    }
                    findViewById<TextView>(R.id.task_center_clouddisk_restore).text =
                        getString(R.string.v6_task_center_last_clouddisk_restore, failed)
                    findViewById<TextView>(R.id.task_center_clouddisk_restore).setTextColor(
                        Color.parseColor(
                            "#FFFF675C"
                        )
                    )
                    findViewById<RelativeLayout>(R.id.task_center_clouddisk_restore_wrap).visibility =
                        View.VISIBLE
                    findViewById<ImageView>(R.id.task_center_clouddisk_restore_array).visibility =
                        View.VISIBLE
                    findViewById<RelativeLayout>(R.id.task_center_clouddisk).setOnClickListener {
                        FailedTaskChooser.appFailedList = null
                        goManagerPage(HolderType.FILE, TaskType.RESTORE)
                    }
                } else {
                    findViewById<RelativeLayout>(R.id.task_center_clouddisk_restore_wrap).visibility =
                        View.GONE
                    if (findViewById<RelativeLayout>(R.id.task_center_clouddisk_back_wrap).visibility == View.GONE) {
                        findViewById<RelativeLayout>(R.id.task_center_clouddisk).visibility = View.GONE
                    }
                }
            }
            else -> {
                LogUtil.e(TAG, "showTaskHistory there is no type matched clouddisk")
            }
        }
        showEmptyIfNeed()
    }

    /**
     * Contact results use the shared single-label path in showHistoryItem with the contact widget
     * ids.
     */
    private fun showContactHistory(info: TaskInfo?, bundle: Bundle?) {
        showHistoryItem(
            info,
            bundle,
            R.id.task_center_contact,
            R.id.task_center_contact_progress,
            R.id.task_center_contact_task_desc
        )
    }

    /**
     * Call log results use the shared single-label path with the call log widget ids.
     */
    private fun showCallLogHistory(info: TaskInfo?, bundle: Bundle?) {
        showHistoryItem(
            info,
            bundle,
            R.id.task_center_calllog,
            R.id.task_center_calllog_progress,
            R.id.task_center_calllog_task_desc
        )
    }

    /**
     * SMS results use the shared single-label path with the SMS widget ids.
     */
    private fun showSmsHistory(info: TaskInfo?, bundle: Bundle?) {
        showHistoryItem(
            info,
            bundle,
            R.id.task_center_sms,
            R.id.task_center_sms_progress,
            R.id.task_center_sms_task_desc
        )
    }

    /**
     * Draws a finished contact, call log or SMS task into the row given by the three ids. The
     * result code comes from info, then from the bundle's result key, then 0. Codes accepted by
     * isTaskOk hide the whole row; any other code shows a failure message in the failure color.
     * With both info and ab null the code is 0, so the row is hidden.
     */
    private fun showHistoryItem(
        info: TaskInfo?,
        ab: Bundle?,
        layoutId: Int,
        progressId: Int,
        descId: Int
    ) {
        var bundle = ab
        // Made visible first, then hidden again for a successful result.
        findViewById<RelativeLayout>(layoutId).visibility = View.VISIBLE
        // The progress bar is hidden for either outcome; only a later running update shows it
        // again.
        findViewById<ProgressBar>(progressId).visibility = View.INVISIBLE
        val isOk = (info?.resultCode ?: (bundle?.getInt("result") ?: 0))

        // Example: resultCode 100 hides the row; resultCode 3 keeps it and shows the failure
        // message.
        if (isTaskOk(isOk)) {
            findViewById<RelativeLayout>(layoutId).visibility = View.GONE
        } else {
            // When only info is present, a bundle is built from it holding the keys getFinishMsg
            // reads (taskTypeKey, taskModIntKey, result) plus the totals and the finish time.
            if (bundle == null) {
                bundle = Bundle()
                info?.let {
                    bundle.putInt("taskTypeKey", it.taskType)
                    bundle.putInt("countOfTotal", it.totalCount)
                    bundle.putInt("countOfAdd", it.successCount)
                    bundle.putInt("taskModIntKey", it.taskModule)
                    bundle.putInt("result", it.resultCode)
                    bundle.putLong(KEY_FINISH_TIME, it.finishTime)
                }
            }
            // Failure color, matching the failure summaries of the other rows.
            findViewById<TextView>(descId).setTextColor(
                Color.parseColor(
                    "#FFFF675C"
                )
            )
            // The message is the failure prefix chosen by getFinishMsg followed by the last_ops
            // text carrying the formatted finish time; a missing info uses the current time.
            findViewById<TextView>(descId).text = getFinishMsg(
                bundle,
                getString(
                    R.string.v6_task_center_last_ops, formatTime(
                        info?.finishTime ?: System.currentTimeMillis()
                    )
                )
            )
        }
        showEmptyIfNeed()
    }

    /**
     * Walks the center records. A status below 3 marks a record that may still be live: the
     * matching center is looked up and, when its current UUID equals the record's, the row is
     * drawn as running, otherwise as history from the record. Status 3 or 4 is drawn as history;
     * any other status is skipped. A non-empty list shows the content area even if every record
     * was skipped.
     */
    private fun showTaskInfo(result: ArrayList<TaskCenterInfoV6>?) {
        result?.forEach {
            if (it.status < 3) {
                val uuid = it.uuid
                // The params carry the record's task type, so the UUID is compared with the
                // matching backup or restore center; unknown holders use Default params.
                val center = TaskCenterManager.getCenterInstance(
                    when (TaskUtils.getHolderType(it.type)) {
                        HolderType.PHOTO -> {
                            TaskParams.Photo(this).also { p ->
                                p.taskType = TaskUtils.getTaskType(it.type)
                            }
                        }
                        HolderType.APP -> {
                            TaskParams.App(this).also { p ->
                                p.taskType = TaskUtils.getTaskType(it.type)
                            }
                        }
                        HolderType.FILE -> {
                            TaskParams.Files(this).also { p ->
                                p.taskType = TaskUtils.getTaskType(it.type)
                            }
                        }
                        HolderType.CONTACT -> {
                            TaskParams.Contact(this).also { p ->
                                p.taskType = TaskUtils.getTaskType(it.type)
                            }
                        }
                        HolderType.CALLLOG -> {
                            TaskParams.CallLog(this).also { p ->
                                p.taskType = TaskUtils.getTaskType(it.type)
                            }
                        }
                        HolderType.SMS -> {
                            TaskParams.Sms(this).also { p ->
                                p.taskType = TaskUtils.getTaskType(it.type)
                            }
                        }
                        else -> {
                            TaskParams.Default(this).also { p ->
                                p.taskType = TaskUtils.getTaskType(it.type)
                            }
                        }
                    }
                )
                // When the center is null the comparison is against null, so only a record with a
                // null uuid is then drawn as running.
                if (uuid == center?.buildCenterUUID()) {
                    showTaskRunning(it.type)
                } else {
                    // Passing the record as v6Info lets resolveHistory use its counts and uuid,
                    // since no bundle is given.
                    showTaskHistory(it.type, it, null)
                }
            } else if (it.status == 3 || it.status == 4) {
                // Finished records also fill cacheHistory through resolveHistory.
                showTaskHistory(it.type, it, null)
            }
        }

        // showEmptyIfNeed, run later from the observer, decides whether the placeholder comes
        // back.
        if ((result?.size ?: 0) > 0) {
            showContent()
        }

    }

    private fun failedTask(it: TaskStatusManager.TaskStatus): Boolean {
        return (it.taskStatus == 2) && (it.bundle != null) && (it.bundle.getInt("result") != 0)
    }

    /**
     * Handles older TaskInfo records. A record whose status is neither 2 nor -1 and whose module
     * TaskHoldersManager reports as running gets a progress listener and a running row; any other
     * record is drawn as finished history. The history mapping sends 1 to SMS, 2 to CALLLOG, 11
     * and 15 to CONTACT, and any other module to DEFAULT, which showTaskHistory ignores.
     */
    private fun showOldTaskInfo(listTask: List<TaskInfo>?) {
        listTask?.forEach {
            // modules 3 and 4 are skipped here
            if (it.taskModule != 3 && it.taskModule != 4) {
                if (it.status != 2 && it.status != -1 && TaskHoldersManager.isTaskRunning(it.taskModule)) {
                    // Ties later progress and finish events for the module to this record's
                    // TaskInfo.
                    registerProgressListener(it)
                    // Starts the bar at 0 until the listener reports progress.
                    showTaskRunning(moduleToType(it.taskModule), info = it, current = 0)
                } else {
                    // Each type combines a holder index with task type ordinal 0.
                    var type = when (it.taskModule) {
                        1 -> {
                            TaskUtils.getTypeWithHoldTypeAndTaskType(HolderType.SMS.Index(), 0)
                        }
                        2 -> {
                            TaskUtils.getTypeWithHoldTypeAndTaskType(HolderType.CALLLOG.Index(), 0)
                        }
                        3 -> {
                            TaskUtils.getTypeWithHoldTypeAndTaskType(HolderType.APP.Index(), 0)
                        }
                        4 -> {
                            LogUtil.d(TAG, "showOldTaskInfo PHOTO")
                            TaskUtils.getTypeWithHoldTypeAndTaskType(HolderType.DEFAULT.Index(), 0)
                        }
                        // Modules 11 and 15 share the contact row.
                        11, 15 -> {
                            TaskUtils.getTypeWithHoldTypeAndTaskType(HolderType.CONTACT.Index(), 0)
                        }
                        else -> {
                            TaskUtils.getTypeWithHoldTypeAndTaskType(HolderType.DEFAULT.Index(), 0)
                        }
                    }
                    // info is passed so showHistoryItem can read resultCode and build its bundle
                    // from it.
                    showTaskHistory(type, info = it)
                }
            }
        }

        // Same rule as in showTaskInfo: any record at all shows the content area.
        if ((listTask?.size ?: 0) > 0) {
            showContent()
        }
    }

    /**
     * Maps an older module number to a combined type with task type ordinal 0: 1 to SMS, 2 to
     * CALLLOG, 3 to APP, 11 and 15 to CONTACT, and 4 or any other value to DEFAULT. Used for
     * running and finished updates from the per-module listeners and from showOldTaskInfo.
     */
    private fun moduleToType(taskModule: Int): Int {
        var type = when (taskModule) {
            1 -> {
                TaskUtils.getTypeWithHoldTypeAndTaskType(HolderType.SMS.Index(), 0)
            }
            2 -> {
                TaskUtils.getTypeWithHoldTypeAndTaskType(HolderType.CALLLOG.Index(), 0)
            }
            3 -> {
                TaskUtils.getTypeWithHoldTypeAndTaskType(HolderType.APP.Index(), 0)
            }
            4 -> {
                TaskUtils.getTypeWithHoldTypeAndTaskType(HolderType.DEFAULT.Index(), 0)
            }
            11, 15 -> {
                TaskUtils.getTypeWithHoldTypeAndTaskType(HolderType.CONTACT.Index(), 0)
            }
            else -> {
                // DEFAULT types reach no row in showTaskRunning or showTaskHistory.
                TaskUtils.getTypeWithHoldTypeAndTaskType(HolderType.DEFAULT.Index(), 0)
            }
        }
        return type
    }

    /**
     * Only the contact, SMS and call log bars are driven here; the photo and app indices match
     * empty branches, and any other index, FILE included, matches nothing.
     */
    private fun changeProgress(holderType: Int, current: Int) {
        // The branch conditions are Index() results evaluated top to bottom, and the first equal
        // one wins.
        when (holderType) {
            HolderType.PHOTO.Index() -> {
            }
            // Makes the bar visible again after initView or showHistoryItem hid it, then sets its
            // value.
            HolderType.CONTACT.Index() -> {
                findViewById<ProgressBar>(R.id.task_center_contact_progress).visibility =
                    View.VISIBLE
                findViewById<ProgressBar>(R.id.task_center_contact_progress).progress = current
            }
            HolderType.SMS.Index() -> {
                findViewById<ProgressBar>(R.id.task_center_sms_progress).visibility =
                    View.VISIBLE
                findViewById<ProgressBar>(R.id.task_center_sms_progress).progress = current
            }
            HolderType.APP.Index() -> {
            }
            HolderType.CALLLOG.Index() -> {
                findViewById<ProgressBar>(R.id.task_center_calllog_progress).visibility =
                    View.VISIBLE
                findViewById<ProgressBar>(R.id.task_center_calllog_progress).progress = current
            }
        }
    }

    /**
     * Creates a listener bound to this TaskInfo and registers it under the record's module with
     * TaskHoldersManager. Progress and sub-progress redraw the running row, finish draws the
     * history row and removes the registration, and start is ignored.
     */
    private fun registerProgressListener(taskInfo: TaskInfo) {
        val o = object : ProgressListener {
            override fun onStart(bundle: Bundle) {

            }

            // Ends the listener's work: showFinish unregisters it and draws the final state.
            override fun onFinish(bundle: Bundle) {
                showFinish(taskInfo, bundle)
            }

            // Redraws the running row with ptype as the bar value.
            override fun onProgress(ptype: Long, maxCount: Long, bundle: Bundle) {
                showOnProgressView(taskInfo, ptype, maxCount, bundle)
            }

            // Redraws the running row with the bar at 0.
            override fun onSubProgress(segs: Long, total: Long, bundle: Bundle) {
                showOnSubProgressView(taskInfo, segs, total, bundle)
            }
        }
        // Registered per module number; showFinish removes it by the same number.
        TaskHoldersManager.registerListener(taskInfo.taskModule, o)
    }

    /**
     * ptype becomes the bar value through toInt, which keeps only the low 32 bits of the Long.
     */
    private fun showOnProgressView(
        taskInfo: TaskInfo,
        ptype: Long,
        maxCount: Long,
        bundle: Bundle
    ) {
        val type = moduleToType(taskInfo.taskModule)
        // The module number, not ptype, decides which row is updated.
        showTaskRunning(type = type, info = taskInfo, current = ptype.toInt())
    }

    /**
     * Redraws the module's running row with 0 as the bar value.
     */
    private fun showOnSubProgressView(
        taskInfo: TaskInfo,
        ptype: Long,
        maxCount: Long,
        bundle: Bundle
    ) {
        val type = moduleToType(taskInfo.taskModule)
        showTaskRunning(type = type, info = taskInfo, current = 0)
    }

    /**
     * Records a finish time when the task left none, so the history label shows a time; then drops
     * the module's listener and draws the history row using the finish bundle.
     */
    private fun showFinish(taskInfo: TaskInfo, bundle: Bundle?) {
        // Values of 0 or below are replaced with the current time, which also changes the TaskInfo
        // object held by the caller.
        if (taskInfo.finishTime <= 0) {
            taskInfo.finishTime = System.currentTimeMillis()
        }
        // Removing the listener here means no further progress events redraw the row as running.
        TaskHoldersManager.unRegisterListener(taskInfo.taskModule)
        val type = moduleToType(taskInfo.taskModule)
        // Because info is non-null, showHistoryItem takes the result code from taskInfo rather
        // than from this bundle, and passes this bundle to getFinishMsg.
        showTaskHistory(type, info = taskInfo, bundle = bundle)
    }

    private fun getProgressTxt(
        taskType: Int,
        totalCount: Int,
        addCount: Int,
        isFinish: Boolean
    ): CharSequence = if (taskType == 1) {
        getString(
            if (isFinish) R.string.v6_task_center_last_back else R.string.task_backup_tip,
            addCount, totalCount - addCount
        )
    } else {
        getString(
            if (isFinish) R.string.v6_task_center_last_restore else R.string.task_restore_tip,
            addCount, totalCount - addCount
        )
    }

    /**
     * Prepends a failure prefix to time when the bundle's result is not accepted by isTaskOk:
     * module 11 gets the sync-failed text, otherwise taskTypeKey 1 gets the backup-failed text and
     * anything else the restore-failed text. Absent keys read as 0, which counts as success for
     * result and as neither module 11 nor backup.
     */
    private fun getFinishMsg(bundle: Bundle, time: String): CharSequence {
        val mod = bundle.getInt("taskModIntKey")
        val isBack = bundle.getInt("taskTypeKey") == 1
        // Example: result 5, taskModIntKey 2, taskTypeKey 1 gives the backup-failed text followed
        // by time; result 100 returns time alone.
        if (!isTaskOk(bundle.getInt("result"))) {
            return if (mod == 11) getString(R.string.v6_task_center_sync_failed) + time else
                if (isBack)
                    getString(R.string.v6_task_center_back_failed) + time
                else
                    getString(R.string.v6_task_center_restore_failed) + time
        }
        // A successful result yields only the time text.
        return time
    }

    private fun getComma(): String {
        return if (DeviceUtil.isEnglishLanguage()) "," + " " else "，"
    }

    /**
     * Formats epoch milliseconds as year-month-day hour:minute in the device's default locale and
     * time zone; 0 or negative input is replaced by the current time.
     */
    private fun formatTime(time: Long): String {
        val format = "yyyy-MM-dd HH:mm"
        val rTimeInMillis: Long = if (time <= 0) {
            System.currentTimeMillis()
        } else {
            time
        }
        // A new formatter is created per call, so no formatter state is shared between calls.
        val fmt = SimpleDateFormat(format, Locale.getDefault())
        return fmt.format(Date(rTimeInMillis))
    }

    private fun compareTime(time1: Long, time2: String): Int {
        try {
            val format = "yyyy-MM-dd HH:mm"
            val d1 = java.sql.Date(time1)
            val sdf = SimpleDateFormat(format, Locale.getDefault())
            val d2 = sdf.parse(time2)
            return if (d1.after(d2)) {
                1
            } else {
                -1
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return 0
    }

    private fun formatTime(time: String?): String? {
        try {
            if (time != null) {
                val oldFormat = "yyyy-MM-dd HH:mm:ss"
                val oldFmt = SimpleDateFormat(oldFormat, Locale.getDefault())
                return SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(oldFmt.parse(time))

            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return null
    }

    /**
     * Result codes 0, 100 and 110 count as success; any other code counts as failure, which keeps
     * the contact, call log or SMS row visible with a failure message.
     */
    private fun isTaskOk(i: Int): Boolean {
        return ((0 == i) || (100 == i) || (110 == i))
    }

    /**
     * Page name used for reporting; goManagerPage sends the same name as the page of its click
     * event.
     */
    override fun pageNameReport(): String {
        return "Task_Manage"
    }
}
