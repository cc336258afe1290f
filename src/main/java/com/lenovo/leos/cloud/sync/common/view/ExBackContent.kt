/*
 * Binds an expandable list of backup categories, one action button and an optional selection
 * summary view to a single integer status. setup observes the ViewModel's category list, installs
 * the private adapter and click handlers, and seeds the list; loadData asks the ViewModel for
 * entries only while the status is at most 0, and onLoadResult pushes the answer into the adapter.
 * Progress callbacks (update, onSubFinish, onFinish) are posted to the list's handler, change the
 * matching entries, then refresh the summary's overall progress; once every checked entry
 * finishes, switchTo moves to 2 or 4. switchTo filters transitions, restyles the button, collapses
 * groups and hands the status to the adapter, which outside status 0 lists only checked entries
 * and hides their children.
 */
package com.lenovo.leos.cloud.sync.common.view

import android.animation.ObjectAnimator
import android.content.Context
import android.graphics.Color
import android.graphics.drawable.AnimationDrawable
import android.graphics.drawable.LevelListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseExpandableListAdapter
import android.widget.CheckBox
import android.widget.ExpandableListView
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.activity.v6.ExBackAllActivity
import com.lenovo.leos.cloud.sync.common.activity.v6.ViewPresenter
import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry
import com.lenovo.leos.cloud.sync.common.fragment.ZuiProgressDialogXFragment
import com.lenovo.leos.cloud.sync.common.model.BackupAllViewModel
import com.lenovo.leos.cloud.sync.common.util.ThemeHelper

import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Implements the activity's ViewBinder by delegating entry state to InnerAdapter and mirroring the
 * status in btn's text, colour, background level and tag. rootView has to be an
 * ExpandableListView: setup throws otherwise and switchTo casts it unconditionally.
 */
class ExBackContent(val context: AppCompatActivity, val rootView: View, val btn: TextView) :
    ExBackAllActivity.ViewBinder {
    companion object {
        const val TAG = "ExBackContent"
    }

    /**
     * Fetched through Koin from the activity; its categoryEntries LiveData is observed in setup
     * and fed by loadEntries in loadData.
     */
    private val viewModel: BackupAllViewModel =
        context.getViewModel(BackupAllViewModel::class, null, null)
    /**
     * Stays null until assignSelection; every summary update goes through a safe call, so nothing
     * is reported before a selection view is assigned.
     */
    private var exSelection: ExBackSelection? = null
    /**
     * Starts at -1 so the first switchTo, even to 0, passes the equal-status check; loadData runs
     * only while this is -1 or 0.
     */
    private var status = -1
    /**
     * Set in setup; before that, retry requests and single-task retries silently do nothing.
     */
    private var viewPresenter: ViewPresenter? = null

    /**
     * Delegates to the adapter, which calls forceContinue on every entry and redraws after each
     * one.
     */
    override fun forceContinue() {
        mAdapter.forceContinue()
    }

    override fun onResume(type: CategoryEntry.EntryType?) {
        mAdapter.resume(type)
    }

    override fun onPause(type: CategoryEntry.EntryType, reason: Int) {
        mAdapter.pause(type, reason)
    }

    /**
     * True when every checked entry reports isFinish, and also when nothing is checked.
     */
    override fun isFinish(): Boolean {
        return mAdapter.isAllFinish()
    }

    /**
     * Walks a snapshot from copyEntries and asks for a retry of each entry whose op code for the
     * current status is 2, the same code the group click treats as retry. The answer for each
     * comes back later through onRetryTaskCondition.
     */
    override fun onRetry() {
        LogUtil.d(TAG, "onRetry")
        val entries = mAdapter.copyEntries()
        entries.forEach {
            val opCode = it.generateOpCode(status)
            if (opCode == 2) {
                retryCategory(it)
            }
        }
    }

    /**
     * Hands the incoming entry to copy on every adapter entry, then refreshes the summary's
     * progress and redraws the list.
     */
    override fun updateEntry(entry: CategoryEntry?) {
        mAdapter.getEntries().forEach {
            it.copy(entry)
        }
        exSelection?.updateProgressStatus(mAdapter.getProgress())
        mAdapter.notifyDataSetChanged()
    }

    /**
     * Resumes all entries and redraws, then reloads; loadData itself returns early when the status
     * is above 0.
     */
    override fun onResume() {
        mAdapter.resume()
        loadData()
    }

    override fun onPause() {
        mAdapter.pause()
    }

    /**
     * Returns the adapter's live list, not a copy, so changes made by callers show up in the
     * adapter.
     */
    fun getEntries(): ArrayList<CategoryEntry> {
        return mAdapter.getEntries()
    }

    override fun getCheckedEntries(): ArrayList<CategoryEntry> {
        return mAdapter.getCheckedEntries()
    }

    /**
     * Answer to checkRetryTaskCondition. When allowed and the matching entry re-checks from its
     * last check state, both this binder and the selection view go to status 5, a running state
     * from which switchTo refuses to drop back to 1, before the single task is restarted. A
     * refused or canceled retry only logs.
     */
    override fun onRetryTaskCondition(result: Boolean, entry: CategoryEntry?) {
        if (result) {
            if (mAdapter.justReCheckSpecialEntry(entry)) {
                switchTo(5)
                exSelection?.switchTo(5)
                exSelection?.updateProgressStatus(mAdapter.getProgress())
                entry?.let {
                    viewPresenter?.retrySingleTask(entry)
                } ?: LogUtil.w(TAG, "onRetryTaskCondition entry null")

            } else {
                LogUtil.w(TAG, "retryCategory do not find entry ${entry?.entryType} which can be retried")
            }
        } else {
            LogUtil.d(TAG, "retryCategory $entry canceled")
        }
    }

    /**
     * View.getHandler is null while the list is detached, so in that case the update is dropped;
     * otherwise the adapter change runs on the UI thread.
     */
    override fun onSubFinish(type: CategoryEntry.EntryType, name: String, status: CategoryEntry.State) {
        rootView.handler?.post {
            mAdapter.onSubFinish(type, name, status)
            exSelection?.updateProgressStatus(mAdapter.getProgress())
        }
    }

    /**
     * After the entry changes, a finished run ends in 4 if any checked entry is canceled, else in
     * 2; switchTo still turns 2 into 4 when the current status is 3.
     */
    override fun onFinish(type: CategoryEntry.EntryType, status: CategoryEntry.State) {
        rootView.handler?.post {
            mAdapter.onFinish(type, status)
            exSelection?.updateProgressStatus(mAdapter.getProgress())
            if (mAdapter.isAllFinish()) {
                LogUtil.d(TAG, "onFinish isAllFinish ")
                switchTo(if (mAdapter.hasCanceled()) 4 else 2)
                exSelection?.switchTo(if (mAdapter.hasCanceled()) 4 else 2)
            }
        }
    }

    /**
     * Marks the matching non-canceled entry as DOING with the given parent and child progress,
     * then refreshes overall progress on the UI thread.
     */
    override fun update(type: CategoryEntry.EntryType, parentProgress: Int, name: String?, childProcess: Int) {
        rootView.handler?.post {
            mAdapter.update(type, parentProgress, name, childProcess)
            exSelection?.updateProgressStatus(mAdapter.getProgress())
        }
    }

    /**
     * Requests for the current status are ignored, and so is any request for 1 while in 3 or 5.
     * Example: current 3, request 2 → status 4 and the complete button; current 5, request 1 →
     * nothing changes. Every accepted change restyles btn, collapses groups when the new status is
     * not 0, and finally updates the adapter.
     */
    override fun switchTo(status: Int) {
        if (status == this.status) {
            LogUtil.d(
                TAG,
                "switchTo status current " + this.status + " to " + status + " ignored"
            )
            return
        }
        if (this.status == 3 && status == 1) {
            LogUtil.d(
                TAG,
                "switchTo status current " + this.status + " to " + status + " ignored"
            )
            return
        }
        if (this.status == 5 && status == 1) {
            LogUtil.d(
                TAG,
                "switchTo status $status  ignored"
            )
            return
        }
        var changeTo = status
        // finishing while paused is shown as canceled
        if (status == 2 && this.status == 3) {
            LogUtil.d(
                TAG,
                "switchTo " + status + "  when current is " + this.status
            )
            changeTo = 4
        }
        LogUtil.d(TAG, "switchTo status $changeTo")
        this.status = changeTo
        when (this.status) {
            // Idle: the button starts a backup and is enabled only while at least one entry is
            // checked.
            0 -> {
                (btn.background as? LevelListDrawable)?.let {
                    it.level = 1
                }
                btn.text = context.getString(R.string.start_back)
                btn.setTextColor(context.resources.getColor(R.color.white))
                btn.isEnabled = mAdapter.getCheckedCount() > 0
                btn.tag = "doBack"
            }
            // Running states share one look: stop text, dark text colour and background level 2.
            1, 5 -> {
                (btn.background as? LevelListDrawable)?.let {
                    it.level = 2
                }
                btn.text = context.getString(R.string.stop_back)
                btn.setTextColor(context.resources.getColor(R.color.v5_text_color_balck))
                btn.tag = "stop"
            }
            // The done summary is computed before the adapter learns the new status; DoneInfo
            // gives the average progress, success count, summed size of successful entries and
            // failure count.
            2 -> {
                val info = mAdapter.getDoneInfo()
                exSelection?.updateDoneStatus(info.progress, info.successEntries, info.size, info.failedEntries)
                (btn.background as? LevelListDrawable)?.let {
                    it.level = 1
                }
                btn.setTextColor(context.resources.getColor(R.color.white))
                btn.text = context.getString(R.string.complete)
                btn.tag = "complete"
            }
            // The button is disabled with no tag; states 0 and 4 re-enable it, while 1, 5 and 2
            // leave isEnabled unchanged.
            3 -> {
                btn.isEnabled = false
                (btn.background as? LevelListDrawable)?.let {
                    it.level = 2
                }
                btn.setTextColor(context.resources.getColor(R.color.v5_text_color_balck))
                btn.text = context.getString(R.string.dots)
                btn.tag = null
            }
            // Enabled again because 4 is often reached straight from 3, which disabled the button.
            4 -> {
                btn.isEnabled = true
                (btn.background as? LevelListDrawable)?.let {
                    it.level = 1
                }
                btn.setTextColor(context.resources.getColor(R.color.white))
                btn.text = context.getString(R.string.complete)
                btn.tag = "complete"

            }

        }
        // Here getGroupCount still uses the adapter's previous status, so when leaving 0 the loop
        // covers the full list before the adapter shrinks to checked entries with no children.
        if (this.status != 0) {
            (this.rootView as ExpandableListView).let { ex ->
                for (i in 0 until mAdapter.getGroupCount()) {
                    if (ex.isGroupExpanded(i)) {
                        ex.collapseGroup(i)
                    }
                }
            }
        }
        // For status 4 the adapter also marks every unfinished entry as canceled before redrawing.
        mAdapter.switchTo(this.status)
    }

    /**
     * A null entry is ignored; the presenter answers through onRetryTaskCondition.
     */
    private fun retryCategory(entry: CategoryEntry?) {
        LogUtil.d(TAG, "retryCategory " + entry)
        entry ?: return
        viewPresenter?.checkRetryTaskCondition(entry)
    }

    /**
     * Call once before the binder is used: it registers the LiveData observer, sets viewPresenter,
     * installs the adapter and click listeners, and seeds the list with freshly built entries. A
     * group click reads the op code cached in the row's holder: 1 toggles the entry's check, 2
     * asks for a retry, and returning true consumes the click so the group does not expand.
     */
    override fun setup(presenter: ViewPresenter) {
        viewModel.categoryEntries.observe(context) {
            onLoadResult(it)
        }
        viewPresenter = presenter
        if (rootView is ExpandableListView) {
            rootView.setAdapter(mAdapter)
            rootView.setOnGroupClickListener { _, v, groupPosition, _ ->
                val holder = ViewHolder.generateViewHolder(context, v)
                when (holder.operationCode) {
                    1 -> {
                        groupCheck(groupPosition)
                    }
                    2 -> {
                        retryCategory(holder.entry)
                    }
                }
                // operation code 3 leaves the click to the list itself
                holder.operationCode != 3
            }
            // Every child click toggles that sub-entry and is consumed.
            rootView.setOnChildClickListener { _, _, groupPosition, childPosition, _ ->
                childCheck(groupPosition, childPosition)
                true
            }
        } else {
            throw RuntimeException("ExBackContent:: rootView must be ExpandableListView")
        }
        // Gives the list content before the first load result arrives.
        mAdapter.updateEntries(CategoryEntry.buildEntries(context))
    }

    /**
     * Lazy, so any method may be the first to touch it; the callback runs updateSelectionStatus
     * when a group's own checkbox is toggled.
     */
    private val mAdapter: InnerAdapter by lazy {
        InnerAdapter(context) {
            updateSelectionStatus()
        }
    }

    /**
     * Canceling is not handled here; the call is only logged.
     */
    override fun cancel() {
        LogUtil.d(TAG, "cancel is ignored")
    }

    fun assignSelection(selection: ExBackSelection) {
        exSelection = selection
    }

    private fun groupCheck(groupPosition: Int) {
        mAdapter.checkGroup(groupPosition)
        updateSelectionStatus()
    }

    fun getTrackEvent(): String {
        return mAdapter.getTrackEvent()
    }

    fun isAllChecked(): Boolean {
        return mAdapter.isAllChecked()
    }

    /**
     * Shared refresh after a group check change. In dark mode the text is white when something is
     * checked and a dimmed colour otherwise; the summary gets count, size and minutes.
     */
    private fun updateSelectionStatus() {
        mAdapter.notifyDataSetChanged()
        btn.isEnabled = mAdapter.getCheckedCount() > 0
        if (ThemeHelper.getDarkModeStatus(context)) {
            if (mAdapter.getCheckedCount() > 0) {
                btn.setTextColor(context.resources.getColor(R.color.white))
            } else {
                btn.setTextColor(Color.parseColor("#33FFFFFF"))
            }
        }
        exSelection?.updateSelectedStatus(getCheckedCount(), getCheckedSize(), requiredTime())
    }

    /**
     * checkChild already redraws the list; unlike a group toggle, this path does not change the
     * dark-mode text colour.
     */
    private fun childCheck(groupPosition: Int, childPosition: Int) {
        mAdapter.checkChild(groupPosition, childPosition)
        btn.isEnabled = mAdapter.getCheckedCount() > 0
        exSelection?.updateSelectedStatus(getCheckedCount(), getCheckedSize(), requiredTime())
    }

    /**
     * Turns the summed spendTime of checked entries from milliseconds into whole minutes, never
     * reporting 0. Example: 150000 → 2; 30000 or 0 → 1; a negative total → -1.
     */
    fun requiredTime(): Int {
        val total = mAdapter.getRequiredTime()
        if (total < 0L) return -1
        val time = (total / 1000 / 60).toInt()
        return if (time == 0) 1 else time
    }

    fun getCheckedCount(): Int {
        return mAdapter.getCheckedCount()
    }

    fun getCheckedSize(): Long {
        return mAdapter.getCheckedSize()
    }

    /**
     * Requires the activity to implement DialogHelper; otherwise only an error is logged and no
     * dialog appears.
     */
    private fun showLoadingDialog() {
        (context as? DialogHelper)?.showDialog(ZuiProgressDialogXFragment())
            ?: run {
                LogUtil.e(TAG, "showLoadingDialog error")
            }
    }

    private fun hideLoadingDialog() {
        (context as? DialogHelper)?.dismissDialog()
    }

    /**
     * Skipped once a task has started or ended, so a resume then keeps the adapter's entries. The
     * dialog shown here is dismissed in onLoadResult.
     */
    private fun loadData() {
        if (status > 0) {
            LogUtil.i(TAG, "loadData canceled")
            return
        }
        showLoadingDialog()
        val entries = ArrayList<CategoryEntry>()
        // An empty adapter gets freshly built entries; otherwise its current entries are copied
        // into a new list, so the ViewModel is never handed dataArray itself, which updateEntries
        // clears.
        if (mAdapter.getEntries().isEmpty()) {
            entries.addAll(CategoryEntry.buildEntries(context))
        } else {
            entries.addAll(mAdapter.getEntries())
        }
        viewModel.loadEntries(entries)
    }

    /**
     * Progress and Success both replace the adapter's entries; any other result is only logged.
     * The finally block dismisses the loading dialog for every result, including the first
     * Progress.
     */
    private fun onLoadResult(result: Result<List<CategoryEntry>>) {
        try {
            when (result) {
                is Result.Progress -> {
                    initViewData(result.item)
                }
                is Result.Success -> {
                    initViewData(result.data)
                }
                else -> {
                    LogUtil.e(TAG, "onLoadResult $result")
                }
            }
        } finally {
            hideLoadingDialog()
        }
    }

    /**
     * Same steps as updateSelectionStatus after replacing entries, except that the summary is
     * updated before the button.
     */
    private fun initViewData(result: List<CategoryEntry>) {
        mAdapter.updateEntries(result)
        exSelection?.updateSelectedStatus(getCheckedCount(), getCheckedSize(), requiredTime())
        btn.isEnabled = mAdapter.getCheckedCount() > 0
        if (ThemeHelper.getDarkModeStatus(context)) {
            if (mAdapter.getCheckedCount() > 0) {
                btn.setTextColor(context.resources.getColor(R.color.white))
            } else {
                btn.setTextColor(Color.parseColor("#33FFFFFF"))
            }
        }
    }

    /**
     * Holds the category entries and its own status copy. In status 0 every entry is a group and
     * its sub-entries are children; in every other status only checked entries are groups and none
     * have children.
     */
    private class InnerAdapter(val context: Context, val groupCheck: () -> Unit) :
        BaseExpandableListAdapter() {
        private val dataArray: ArrayList<CategoryEntry> = ArrayList()
        /**
         * Starts at 0, so the full list is shown until the outer switchTo sends another status.
         */
        private var status = 0

        /**
         * Concatenates every entry's trackEvent, each followed by ";", checked or not; two entries
         * give "a;b;", an empty list gives "".
         */
        fun getTrackEvent(): String {
            val sb = StringBuilder()
            dataArray.forEach {
                sb.append(it.trackEvent)
                sb.append(";")
            }
            return sb.toString()
        }

        /**
         * True for an empty list; false as soon as any entry is unchecked.
         */
        fun isAllChecked(): Boolean {
            var result = true
            dataArray.forEach {
                if (!it.isChecked) {
                    result = false
                }
            }
            return result
        }

        /**
         * Redraws after each entry instead of once at the end.
         */
        fun pause() {
            dataArray.forEach {
                it.onPause()
                notifyDataSetChanged()
            }
        }

        fun forceContinue() {
            dataArray.forEach {
                it.forceContinue()
                notifyDataSetChanged()
            }
        }

        /**
         * Only entries of the given type are set to PAUSE, with progress -1.
         */
        fun pause(type: CategoryEntry.EntryType, reason: Int) {
            dataArray.forEach {
                if (it.entryType == type) {
                    it.switchStatusTo(CategoryEntry.State.PAUSE, -1)
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * A null type matches only entries whose entryType is null.
         */
        fun resume(type: CategoryEntry.EntryType?) {
            dataArray.forEach {
                if (it.entryType == type) {
                    it.resume()
                    notifyDataSetChanged()
                }
            }
        }

        fun resume() {
            dataArray.forEach {
                it.onResume()
            }
            notifyDataSetChanged()
        }

        /**
         * Resets each entry of the given type and returns the last such entry's
         * reCheckByLastCheckState result; false when entry is null or no type matches.
         */
        fun justReCheckSpecialEntry(entry: CategoryEntry?): Boolean {
            entry ?: return false
            var result = false
            dataArray.forEach {
                if (it.entryType == entry.entryType) {
                    it.reset()
                    result = it.reCheckByLastCheckState()
                }
            }
            notifyDataSetChanged()
            return result
        }

        /**
         * Only checked entries count. Example: checked progresses 100 and 50, first successful
         * with spaceRequired 2048 → DoneInfo(75, 1, 2048, 1). With nothing checked the divisor is
         * forced to 1, giving progress 0.
         */
        fun getDoneInfo(): DoneInfo {
            var progress = 0
            var totalSize = 0L
            var checkedCount = 0
            var successCount = 0
            var failedCount = 0
            dataArray.forEach {
                if (it.isChecked) {
                    progress += it.getProgress()
                    checkedCount++

                    if (it.isSuccess) {
                        totalSize += it.spaceRequired
                        successCount++
                    } else {
                        failedCount++
                    }
                }
            }
            checkedCount = if (checkedCount == 0) 1 else checkedCount
            return DoneInfo(progress / checkedCount, successCount, totalSize, failedCount)
        }

        /**
         * Unchecked entries are ignored, so an empty selection counts as finished.
         */
        fun isAllFinish(): Boolean {
            var result = true
            dataArray.forEach {
                if (it.isChecked) {
                    if (!it.isFinish) {
                        result = false
                    }
                }
            }
            return result
        }

        /**
         * True if any checked entry is canceled; canceled unchecked entries do not count.
         */
        fun hasCanceled(): Boolean {
            var result = false
            dataArray.forEach {
                if (it.isChecked) {
                    if (it.isCanceled) {
                        result = true
                    }
                }
            }
            return result
        }

        /**
         * Integer average over checked entries; 100, 33 and 0 give 133 / 3 = 44, and no checked
         * entries give 0.
         */
        fun getProgress(): Int {
            var progress = 0
            var checkedCount = 0
            dataArray.forEach {
                if (it.isChecked) {
                    progress += it.getProgress()
                    LogUtil.d(
                        TAG,
                        "getProgress " + it.entryName + " progress " + it.getProgress()
                    )
                    checkedCount++
                }
            }
            checkedCount = if (checkedCount == 0) 1 else checkedCount
            return progress / checkedCount
        }

        /**
         * Marks the named sub-entry as done at 100; the list redraws only when switchSubStatusTo
         * reports a change.
         */
        fun onSubFinish(type: CategoryEntry.EntryType, name: String, status: CategoryEntry.State) {
            LogUtil.d(TAG, "onSubFinish type $type  name $name  status $status")
            dataArray.forEach {
                if (it.entryType == type) {
                    if (it.switchSubStatusTo(name, status, 100)) {
                        notifyDataSetChanged()
                    }
                }
            }
        }

        /**
         * Canceled entries are skipped, so a late finish cannot overwrite a cancel. SUCCESS sets
         * progress 100, any other state sets -1.
         */
        fun onFinish(type: CategoryEntry.EntryType, status: CategoryEntry.State) {
            dataArray.forEach {
                if (it.entryType == type && !it.isCanceled) {
                    LogUtil.d(TAG, "onFinish type $type  status $status")
                    it.switchStatusTo(
                        status,
                        if (status == CategoryEntry.State.SUCCESS) 100 else -1
                    )
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * Canceled entries are likewise skipped so a late progress event leaves them canceled.
         */
        fun update(type: CategoryEntry.EntryType, parentProgress: Int, name: String?, childProcess: Int) {
            LogUtil.d(
                TAG,
                "update type $type parentProgress $parentProgress name $name childProcess $childProcess"
            )
            dataArray.forEach {
                if (it.entryType == type && !it.isCanceled) {
                    it.switchStatusTo(
                        CategoryEntry.State.DOING,
                        parentProgress,
                        name,
                        childProcess
                    )
                    notifyDataSetChanged()
                }
            }
        }

        /**
         * A null list just empties the adapter.
         */
        fun updateEntries(entries: List<CategoryEntry>?) {
            dataArray.clear()
            entries?.let {
                dataArray.addAll(it)
            }
            notifyDataSetChanged()
        }

        fun getCheckedCount(): Int {
            var checkedCount = 0
            dataArray.forEach {
                if (it.isChecked) {
                    checkedCount++
                }
            }
            return checkedCount
        }

        fun getEntries(): ArrayList<CategoryEntry> {
            return dataArray
        }

        /**
         * A shallow copy: the entries are shared, only the list is new.
         */
        fun copyEntries(): ArrayList<CategoryEntry> {
            val result = ArrayList<CategoryEntry>()
            result.addAll(dataArray)
            return result
        }


        fun getCheckedEntries(): ArrayList<CategoryEntry> {
            val result = ArrayList<CategoryEntry>()
            dataArray.forEach {
                if (it.isChecked) {
                    result.add(it)
                }
            }
            return result
        }

        fun getCheckedSize(): Long {
            var checkedSize = 0L
            dataArray.forEach {
                if (it.isChecked) {
                    checkedSize += it.spaceRequired
                }
            }
            return checkedSize
        }

        fun getRequiredTime(): Long {
            var totalTime = 0L
            dataArray.forEach {
                if (it.isChecked) {
                    totalTime += it.spendTime
                }
            }
            return totalTime
        }

        /**
         * Reads the current flag, then sets its inverse. getGroup depends on status, so the
         * position refers to dataArray only in status 0.
         */
        fun checkGroup(groupPosition: Int) {
            val checkStatus = (getGroup(groupPosition) as? CategoryEntry)?.isChecked ?: false
            (getGroup(groupPosition) as? CategoryEntry)?.let {
                it.setChecked(!checkStatus)
            }
            notifyDataSetChanged()
        }

        /**
         * Children exist only in status 0, where getChild's dataArray index matches the visible
         * group position.
         */
        fun checkChild(groupPosition: Int, childPosition: Int) {
            val checkStatus =
                (getChild(groupPosition, childPosition) as? CategoryEntry)?.isChecked
                    ?: false
            (getChild(groupPosition, childPosition) as? CategoryEntry)?.let {
                it.setChecked(!checkStatus)
            }
            notifyDataSetChanged()
        }

        /**
         * On 4, every entry not yet finished, checked or not, is set to CANCEL at 100 and its
         * sub-entries get CANCEL through a null sub name.
         */
        fun switchTo(status: Int) {
            this.status = status
            when (status) {
                4 -> {
                    dataArray.forEach {
                        if (!it.isFinish) {
                            it.switchStatusTo(
                                CategoryEntry.State.CANCEL,
                                100
                            )
                            it.switchSubStatusTo(null, CategoryEntry.State.CANCEL, 100)
                        }
                    }
                }
            }
            notifyDataSetChanged()
        }

        // outside the idle state only checked entries are listed
        override fun getGroup(groupPosition: Int): Any {
            return if (status == 0) {
                dataArray[groupPosition]
            } else {
                dataArray.filter { it.isChecked }[groupPosition]
            }
        }

        /**
         * Must agree with getGroup: full size in status 0, checked count otherwise.
         */
        override fun getGroupCount(): Int {
            return if (status == 0) dataArray.size else getCheckedCount()
        }

        override fun getGroupId(groupPosition: Int): Long {
            return groupPosition.toLong()
        }

        override fun getGroupView(
            groupPosition: Int,
            isExpanded: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            val convertView = convertView
                ?: LayoutInflater.from(context).inflate(R.layout.ex_back_all_item, parent, false)
            // The holder is cached in the row's tag, so a recycled row keeps the holder and
            // callback from its first binding.
            ViewHolder.generateViewHolder(context, convertView, groupCheck)
                .bindData(status, isExpanded, getGroup(groupPosition) as CategoryEntry)
            return convertView
        }

        /**
         * Returning 0 outside status 0 hides every child row during and after a run.
         */
        override fun getChildrenCount(groupPosition: Int): Int {
            if (status != 0) return 0
            return (getGroup(groupPosition) as? CategoryEntry)?.getSubEntries()?.size
                    ?: 0
        }

        /**
         * Indexes dataArray directly rather than the filtered list.
         */
        override fun getChild(groupPosition: Int, childPosition: Int): Any {
            return dataArray[groupPosition].getSubEntries()!![childPosition]
        }

        /**
         * Combines both positions into one id; group 2, child 3 → (2 shl 4) + 3 = 35.
         */
        override fun getChildId(groupPosition: Int, childPosition: Int): Long {
            return ((groupPosition shl 4) + childPosition).toLong()
        }

        override fun getChildView(
            groupPosition: Int,
            childPosition: Int,
            isLastChild: Boolean,
            convertView: View?,
            parent: ViewGroup?
        ): View {
            // A recycled view is reused only for a group's last child; every other child row is
            // inflated again.
            val convertView = if (convertView != null && isLastChild) convertView
                ?: LayoutInflater.from(context)
                    .inflate(R.layout.ex_back_all_item_sub_item, parent, false)
                else LayoutInflater.from(context)
                    .inflate(R.layout.ex_back_all_item_sub_item, parent, false)
            val cb =
                convertView.findViewById<CheckBox>(R.id.ex_back_item_selected_sub_checkbox)
            val name =
                convertView.findViewById<TextView>(R.id.ex_back_item_selected_sub_name)
            (getChild(groupPosition, childPosition) as? CategoryEntry)?.let {
                cb?.isChecked = it.isChecked
                name?.text = it.entryName
            }
            // The sub-entry itself is stored as the row's tag.
            convertView.tag = getChild(groupPosition, childPosition)
            return convertView
        }

        /**
         * Ids come from positions, as getGroupId and getChildId show.
         */
        override fun hasStableIds(): Boolean {
            return true
        }

        override fun isChildSelectable(groupPosition: Int, childPosition: Int): Boolean {
            return true
        }

    }

    /**
     * Caches the views of one group row and rebinds them for each entry and status.
     */
    private class ViewHolder(
        val checkBox: CheckBox,
        val icon: ImageView,
        val name: TextView,
        val subName: TextView,
        val selectedDesc: TextView,
        val expandArray: ImageView,
        val selectedWrap: View,
        val statusHint: TextView,
        val statusIcon: ImageView,
        val statusWrap: View
    ) {
        /**
         * Set by generateViewHolder; used only to look up padding, which falls back to 0 while
         * null.
         */
        var context: Context? = null
        /**
         * Last bound entry; the group click listener reads it for retries and the checkbox
         * listener toggles it.
         */
        var entry: CategoryEntry? = null
        /**
         * Op code from the last bind, read by the group click listener: 1 toggles, 2 retries, 3
         * leaves the click to the list.
         */
        var operationCode = 1
        var groupCheck: (() -> Unit)? = null
        /**
         * The checkbox is made non-clickable and its listener cleared first, so setting isChecked
         * during a bind cannot fire a listener left from an earlier binding.
         */
        fun bindData(status: Int, isExpanded: Boolean, entry: CategoryEntry) {
            this.entry = entry
            operationCode = entry.generateOpCode(status)
            checkBox.isClickable = false
            checkBox.setOnCheckedChangeListener(null)
            when (status) {
                0 -> {
                    checkBox.visibility = View.VISIBLE
                    checkBox.isChecked = entry.isChecked
                    statusWrap.visibility = View.GONE
                    // Without sub-entries the checkbox stays non-clickable and the group click
                    // does the toggling; with them the checkbox itself toggles the entry and runs
                    // the adapter's callback.
                    if (entry.getSubEntries() == null || entry.getSubEntries()!!.size == 0) {
                        selectedWrap.visibility = View.GONE
                    } else {
                        checkBox.isClickable = true
                        checkBox.setOnCheckedChangeListener { buttonView, isChecked ->
                            this.entry?.setChecked(isChecked)
                            groupCheck?.invoke()
                        }
                        selectedWrap.visibility = View.VISIBLE
                        selectedDesc.text = entry.generateSubCheckDesc()
                        // Animates the arrow only when its rotation disagrees with the group
                        // state: expanded at 0° turns 0 → 180, collapsed at 180° turns back to 0,
                        // over 100 ms.
                        if ((isExpanded && (expandArray.rotation == 0f))
                            || ((!isExpanded) && (expandArray.rotation == 180f))
                        ) {
                            ObjectAnimator.ofFloat(
                                expandArray,
                                "rotation",
                                if (!isExpanded) 180f else 0f,
                                if (!isExpanded) 0f else 180f
                            ).apply {
                                duration = 100
                                start()
                            }
                        }
                    }
                    // Any running frame animation is stopped before its background is replaced; a
                    // resource id of 0 hides the icon.
                    val statusIcon = entry.getStatusIconResId(0)
                    (this.statusIcon.background as? AnimationDrawable)?.stop()
                    this.statusIcon.setBackgroundResource(statusIcon)
                    this.statusIcon.visibility = if (statusIcon == 0) View.GONE else View.VISIBLE
                }

                2 -> {
                    checkBox.visibility = View.GONE
                    selectedWrap.visibility = View.GONE
                    statusWrap.visibility = View.VISIBLE
                    statusHint.text = entry.getStatusHint(2)
                    val statusIcon =
                        entry.getStatusIconResId(2)
                    (this.statusIcon.background as? AnimationDrawable)?.stop()
                    this.statusIcon.setBackgroundResource(statusIcon)
                    this.statusIcon.visibility = if (statusIcon == 0) View.GONE else View.VISIBLE
                }

                4 -> {
                    checkBox.visibility = View.GONE
                    selectedWrap.visibility = View.GONE
                    statusWrap.visibility = View.VISIBLE
                    // Canceled rows keep the status area but show no hint text.
                    statusHint.text = ""
                    val statusIcon =
                        entry.getStatusIconResId(4)
                    (this.statusIcon.background as? AnimationDrawable)?.stop()
                    this.statusIcon.setBackgroundResource(statusIcon)
                    this.statusIcon.visibility = if (statusIcon == 0) View.GONE else View.VISIBLE
                }

                5 -> {
                    checkBox.visibility = View.GONE
                    selectedWrap.visibility = View.GONE
                    statusWrap.visibility = View.VISIBLE
                    statusHint.visibility = View.VISIBLE
                    statusHint.text = entry.getStatusHint(5)
                    val statusIcon =
                        entry.getStatusIconResId(5)
                    (this.statusIcon.background as? AnimationDrawable)?.stop()
                    this.statusIcon.setBackgroundResource(statusIcon)
                    this.statusIcon.visibility = if (statusIcon == 0) View.GONE else View.VISIBLE
                }

                // Statuses 1 and 3 share status 1's hint and icon; a frame-animation icon is
                // started, and with no icon the view is hidden and its drawable cleared.
                1, 3 -> {
                    checkBox.visibility = View.GONE
                    selectedWrap.visibility = View.GONE
                    statusWrap.visibility = View.VISIBLE
                    statusHint.visibility = View.VISIBLE
                    statusHint.text = entry.getStatusHint(1)
                    val statusIcon =
                        entry.getStatusIconResId(1)
                    if (statusIcon != 0) {
                        this@ViewHolder.statusIcon.visibility = View.VISIBLE
                        this@ViewHolder.statusIcon.setBackgroundResource(statusIcon)
                        (this@ViewHolder.statusIcon.background as? AnimationDrawable)?.start()
                    } else {
                        this@ViewHolder.statusIcon.visibility = View.GONE
                        (this@ViewHolder.statusIcon.background as? AnimationDrawable)?.stop()
                        this@ViewHolder.statusIcon.setImageDrawable(null)
                    }
                }

            }
            (checkBox.parent as? ViewGroup)?.let { container ->
                val leftPadding =
                    context?.resources?.getDimensionPixelSize(
                        if (checkBox.visibility == View.VISIBLE) R.dimen.v61_ex_back_all_content_padding_right_left_exclude_padding
                        else R.dimen.v61_ex_back_all_content_padding_right_left
                    ) ?: 0
                // Left padding uses one of two dimensions depending on checkbox visibility, right
                // padding always the second; both are 0 without a context.
                val rightPadding =
                    context?.resources?.getDimensionPixelSize(R.dimen.v61_ex_back_all_content_padding_right_left)
                        ?: 0
                container.setPadding(leftPadding, 0, rightPadding, 0)
            }
            // Icon, name and status-specific sub name are set for every status.
            icon.setImageResource(entry.iconResId)
            name.text = entry.entryName

            subName.text = entry.getSubName(status)
        }

        companion object {
            /**
             * Returns the holder already in the view's tag, ignoring the groupCheck argument in
             * that case; otherwise builds one, wires context and callback, and stores it in the
             * tag.
             */
            fun generateViewHolder(
                context: Context,
                view: View,
                groupCheck: (() -> Unit)? = null
            ): ViewHolder {
                when (view.tag) {
                    is ViewHolder -> {
                        return view.tag as ViewHolder
                    }
                    else -> {
                        view.tag = ViewHolder(
                            view.findViewById<CheckBox>(R.id.ex_back_item_selected_checkbox),
                            view.findViewById<ImageView>(R.id.ex_back_item_selected_icon),
                            view.findViewById<TextView>(R.id.ex_back_item_selected_name),
                            view.findViewById<TextView>(R.id.ex_back_item_selected_sub_name),
                            view.findViewById<TextView>(R.id.ex_back_item_selected_more),
                            view.findViewById<ImageView>(R.id.ex_back_item_selected_more_array),
                            view.findViewById<View>(R.id.ex_back_item_selected_more_wrap),
                            view.findViewById<TextView>(R.id.ex_back_item_progress_status_hint),
                            view.findViewById<ImageView>(R.id.ex_back_item_progress_status),
                            view.findViewById<View>(R.id.ex_back_item_progress_status_wrap)
                        ).apply {
                            this.groupCheck = groupCheck
                            this.context = context
                        }
                        return view.tag as ViewHolder
                    }
                }
            }
        }
    }

    /**
     * Summary for the complete state: average progress of checked entries, number that succeeded,
     * summed spaceRequired of the successful ones, and number that did not succeed.
     */
    data class DoneInfo(
        var progress:Int,
        var successEntries:Int,
        var size: Long,
        var failedEntries:Int
    )
}
