/*
 * Drives a three-pane status strip (selected summary, progress, cancel/failure) from integer
 * status codes, keeping exactly one pane visible after each accepted switch. setup stores the
 * presenter and calls switchTo(0), which fills the summary from the content given to
 * assignContent. Later callers move the strip through switchTo and push numbers through
 * updateProgressStatus and updateDoneStatus. Some transitions are dropped or rewritten, and the
 * shared status field also gates progress updates. Most ViewBinder callbacks only log.
 */
package com.lenovo.leos.cloud.sync.common.view

import android.content.Context
import android.util.AndroidRuntimeException
import android.view.View
import android.widget.TextView
import com.lenovo.base.lib.util.JavaTypeUtils
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.activity.v6.ExBackAllActivity
import com.lenovo.leos.cloud.sync.common.activity.v6.ViewPresenter
import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry
import com.lenovo.leos.cloud.sync.common.util.StringUtils

/**
 * rootView must already contain the three panes, because the findViewById calls below run while
 * the object is being built.
 */
class ExBackSelection(
        val context: Context,
        val rootView: View,
        val btn: View
) : ExBackAllActivity.ViewBinder {

    companion object {
        const val TAG = "ExBackSelection"
    }

    private var viewPresenter: ViewPresenter? = null
    private val cancelStatus = rootView.findViewById<View>(R.id.selection_fail)
    private val progressStatus = rootView.findViewById<View>(R.id.selection_progress)
    private val selectedStatus = rootView.findViewById<View>(R.id.selection_selector)
    /**
     * Codes: 0 selected, 1 and 5 progress with reset, 2 progress kept as is, 3 canceling, 4
     * cancelled. Starting at -1 means the first switchTo(0) is never treated as a repeat.
     */
    private var status = -1
    private var exContent: ExBackContent? = null



    /**
     * Only stores the reference and does not redraw; the counts are read the next time switchTo(0)
     * runs.
     */
    fun assignContent(content: ExBackContent) {
        exContent = content
    }

    override fun switchTo(status: Int) {
        var mStatus = status
        // Requests for the current status are dropped, and so is 1 while canceling. For example,
        // current 3 with request 1 falls through to the log in the else branch.
        if (status != this.status && (this.status != 3 || status != 1)) {
            // A plain progress request also cannot replace status 5.
            if (this.status == 5 && status == 1) {
                LogUtil.d(TAG, "switchTo status $status  ignored")
                return
            } else if (mStatus == 2 && this.status == 3) {
                // Progress requested while canceling: show the cancelled state instead
                LogUtil.d(TAG, "switchTo $mStatus  when current is ${this.status}")
                mStatus = 4
            }

            LogUtil.d(TAG, "switchTo status $mStatus")
            // The status is stored before the pane is filled because updateProgressStatus returns
            // early unless the status is already 1 or 5.
            this.status = mStatus
            when (mStatus) {
                0 -> {
                    // Selected Status
                    cancelStatus.visibility = View.GONE
                    progressStatus.visibility = View.GONE
                    selectedStatus.visibility = View.VISIBLE
                    // With no content assigned, every value falls back to zero. The title then
                    // shows the default text and the subtitle stays hidden.
                    updateSelectedStatus(exContent?.getCheckedCount() ?: 0, exContent?.getCheckedSize() ?: 0L,
                            exContent?.requiredTime() ?: 0)
                }
                1, 5 -> {
                    // Progressing Status
                    cancelStatus.visibility = View.GONE
                    progressStatus.visibility = View.VISIBLE
                    selectedStatus.visibility = View.GONE
                    // The percent text only moves upward, so a higher percent left over from
                    // earlier stays visible after this reset.
                    updateProgressStatus(0)
                }
                2 -> {
                    // Progress view shown without resetting its content
                    cancelStatus.visibility = View.GONE
                    progressStatus.visibility = View.VISIBLE
                    selectedStatus.visibility = View.GONE
                }
                3 -> {
                    // Canceling Status
                    cancelStatus.visibility = View.VISIBLE
                    progressStatus.visibility = View.GONE
                    selectedStatus.visibility = View.GONE
                    updateCancelingStatus()
                }
                4 -> {
                    // Cancel Status
                    cancelStatus.visibility = View.VISIBLE
                    progressStatus.visibility = View.GONE
                    selectedStatus.visibility = View.GONE
                    updateCancelStatus()
                }
                else -> {

                }
            }
        } else {
            // Covers both a repeated status and the 3-to-1 case.
            LogUtil.d(TAG, "switchTo status current ${this.status} to $mStatus ignored")
        }
    }

    /**
     * If the status is already 0, for example after a second setup, the switch is ignored and the
     * summary is not refreshed.
     */
    override fun setup(presenter: ViewPresenter) {
        this.viewPresenter = presenter
        switchTo(0)
    }

    fun updateProgressStatus(progress: Int) {
        // Progress is applied only in statuses 1 and 5. In status 2 the pane is visible but
        // frozen.
        if (status != 1 && status != 5) {
            return
        }
        LogUtil.d(TAG, "updateProgressStatus $progress")
        progressStatus.findViewById<View>(R.id.selection_progress_error_desc_wrap).visibility = View.GONE
        progressStatus.findViewById<TextView>(R.id.selection_progress_title).
                text = context.getString(R.string.v61_ex_back_all_selection_desc_doing_back)
        progressStatus.findViewById<TextView>(R.id.selection_progress_sub_title).
                text = context.getString(R.string.v61_ex_back_all_selection_desc_dont_shutdown)
        progressStatus.findViewById<TextView>(R.id.selection_progress_percent).let { tv ->
            try {
                // The shown percent never decreases. With "40" on screen, 35 is ignored and 55 is
                // written. A null text counts as "0". If the conversion throws, the catch writes
                // progress anyway.
                if (JavaTypeUtils.convertInteger(tv.text?.toString() ?: "0") <= progress) {
                    tv.text = progress.toString()
                }
            }
            catch (e: Exception) {
                e.printStackTrace()
                tv.text = progress.toString()
            }
        }
    }

    /**
     * Writes into the progress pane without checking or changing status, so the result is visible
     * only while status is 1, 2 or 5.
     */
    fun updateDoneStatus(progress: Int, successEntries: Int, size: Long, failedEntries: Int) {
        LogUtil.d(TAG, "updateDoneStatus progress $progress" +
                ",successEntries $successEntries , size $size" +
                ", failedEntries $failedEntries")
        progressStatus.findViewById<View>(R.id.selection_progress_error_desc_wrap).
                visibility = if (failedEntries > 0) View.VISIBLE else View.GONE
        // Failed 1 and success 0 gives the all-failed message. Failed 1 and success 3 gives the
        // counted message. With 0 failures the text is still set but its wrapper is hidden.
        progressStatus.findViewById<TextView>(R.id.selection_progress_error_desc).text =
                if (failedEntries > 1 || successEntries > 0) {
                    context.resources.getString(R.string.v61_ex_back_all_selection_desc_done_failed_sub, failedEntries)
                }
                else {
                    context.resources.getString(R.string.v61_ex_back_all_selection_desc_all_done_failed)
                }
        progressStatus.findViewById<TextView>(R.id.selection_progress_title).
                text = if (failedEntries > 0) {
                    context.getString(R.string.v61_ex_back_all_selection_desc_done)
                } else {
                    context.getString(R.string.v61_ex_back_all_selection_desc_done_success)
                }
        progressStatus.findViewById<TextView>(R.id.selection_progress_sub_title).
                text = context.getString(R.string.v61_ex_back_all_selection_desc_completed_item, successEntries, StringUtils.formatFileSize(size))
        progressStatus.findViewById<TextView>(R.id.selection_progress_percent).
                text = progress.toString()
    }

    /**
     * Shares its TextView with updateCancelingStatus; whichever status was switched to last
     * decides the message.
     */
    private fun updateCancelStatus() {
        LogUtil.d(TAG, "cancel tasks")
        cancelStatus.findViewById<TextView>(R.id.selection_fail_error_desc)
                .text = context.getString(R.string.v61_ex_back_all_selection_desc_done_failed)
    }

    private fun updateCancelingStatus() {
        LogUtil.d(TAG, "canceling tasks")
        cancelStatus.findViewById<TextView>(R.id.selection_fail_error_desc)
                .text = context.getString(R.string.v61_ex_back_all_selection_desc_canceling)
    }

    /**
     * The title switches to the counted form only when at least one item is selected.
     */
    fun updateSelectedStatus(selectedItem: Int, selectedSize: Long, requiredTime : Int) {
        LogUtil.d(TAG, "updateSelectedStatus selectedItem $selectedItem selectedSize $selectedSize")

        selectedStatus.findViewById<TextView>(R.id.selection_selector_title).let {
            it.text = if (selectedItem > 0) {
                it.context.getString(R.string.v61_ex_back_all_selection_desc_selected,
                        selectedItem, StringUtils.formatFileSize(selectedSize))
            }
            else {
                it.context.getString(R.string.v61_ex_back_all_selection_desc)
            }
        }
        selectedStatus.findViewById<TextView>(R.id.selection_selector_sub_title).let {
            // The subtitle shows only when both the item count and requiredTime are positive. Its
            // text is still set while hidden.
            it.visibility = if (selectedItem > 0 && requiredTime > 0) View.VISIBLE else View.GONE
            // Above 10000 a fixed message replaces the number. For example, 12000 gives the fixed
            // text, while 300 is formatted into the other string.
            it.text = if (requiredTime > 10000) {
                it.context.getString(R.string.v61_ex_back_all_selection_desc_calc_expect_time)
            } else {
                it.context.getString(R.string.v61_ex_back_all_selection_desc_expect_time, requiredTime)
            }
        }
    }

    override fun forceContinue() {
        LogUtil.d(TAG, "ExBackSelection")
    }


    override fun onSubFinish(type: CategoryEntry.EntryType, name: String, status: CategoryEntry.State) {
        LogUtil.d(TAG, "onSubFinish type $type  name $name  status $status")
    }

    override fun onFinish(type: CategoryEntry.EntryType, status: CategoryEntry.State) {
        LogUtil.d(TAG, "onFinish type $type  status $status")
    }

    override fun update(type: CategoryEntry.EntryType, parentProgress: Int, name: String?, childProcess: Int) {
        LogUtil.d(TAG, "update type $type parentProgress $parentProgress name $name childProcess $childProcess")
    }

    /**
     * This binder keeps no entries, so any caller asking for them gets an exception.
     */
    override fun getCheckedEntries(): ArrayList<CategoryEntry> {
        throw AndroidRuntimeException("getCheckedEntries not support in ExBackSelection")
    }

    override fun onPause() {
        LogUtil.d(TAG, "onPause")
    }

    override fun onResume() {
        LogUtil.d(TAG, "onResume")
    }

    override fun onRetry() {
        LogUtil.d(TAG, "onRetry")
    }

    override fun onPause(type: CategoryEntry.EntryType, reason: Int) {
        LogUtil.d(TAG, "onPause type $type  reason $reason")
    }

    override fun onResume(type: CategoryEntry.EntryType?) {
        LogUtil.d(TAG, "onResume")

    }

    override fun updateEntry(entry: CategoryEntry?) {
        LogUtil.d(TAG, "updateEntry entry type ${entry?.entryType}  status ${entry?.status} checked ${entry?.isChecked}")

    }

    /**
     * Cancel visuals come only through switchTo(3) and switchTo(4).
     */
    override fun cancel() {
        // do nothing
    }

    override fun onRetryTaskCondition(result: Boolean, entry: CategoryEntry?) {
        LogUtil.d(TAG, "onRetryTaskCondition")
    }

    /**
     * Always false, so this binder never reports completion on its own.
     */
    override fun isFinish(): Boolean {
        LogUtil.d(TAG, "isFinish")
        return false
    }


}
