/*
 * Runs a multi-select edit mode over an FmGridView. onCreateActionMode switches the grid to
 * multiple choice and shows the supplied action bar view; onDestroyActionMode hides it, clears all
 * choices and turns choice mode off. Between the two, each checked-state change and the select-all
 * button recompute the title, the select-all label and the Presenter's bottom toolbar from the
 * grid's checked count. The action bar view is held from create until destroy, and isInActionMode
 * reports whether it is set. The Presenter is told last in both create and destroy, after the grid
 * is already updated.
 */
package com.lenovo.leos.cloud.sync.clouddisk.view

import android.content.Context
import android.view.View
import android.view.ViewGroup
import android.widget.AdapterView
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.widget.FmGridView

open class EditModeView(private val listView: FmGridView, private val mPresenter: Presenter) : MultiChoiceModeListener {
    private var mActionMode: ViewGroup? = null
    private var mActionModeTitle: TextView? = null
    private var mActionModeSelectBtn: TextView? = null
    private val context: Context = listView.context

    private var mCheckingAll: Boolean = false
    /**
     * True when the checked count equals the adapter count. It is recomputed on every check
     * change, flipped by the select-all button, and it picks that button's label.
     */
    private var mSelectedAll: Boolean = false

    /**
     * A single toggle triggers a full recount from the grid rather than tracking a delta.
     */
    override fun onItemCheckedStateChanged(adapterView: AdapterView<*>, position: Int, id: Long) {
        LogUtil.i(TAG, "onItemCheckedStateChanged :: ($id, $position)")
        refreshCheckedState()
    }

    override fun onCreateActionMode(modeView: ViewGroup?, id: Int, checked: Boolean): Boolean {
        listView.setInEditMode(true)
        listView.choiceMode = ListView.CHOICE_MODE_MULTIPLE
        // A non-negative id is a position checked right away; a negative id starts the mode with
        // nothing checked.
        if (id >= 0) {
            listView.setItemChecked(id, checked)
        }
        initEditActionMode(modeView)
        mPresenter.onCreateActionMode(modeView, id)
        return true
    }

    override fun onDestroyActionMode(actionMode: ViewGroup?) {
        if (mActionMode != null) {
            mActionMode!!.visibility = View.GONE
        }
        // References are dropped before the Presenter is notified, so isInActionMode already reads
        // false inside its callback.
        mActionMode = null
        mActionModeTitle = null
        mActionModeSelectBtn = null

        listView.setInEditMode(false)
        mCheckingAll = false
        mSelectedAll = false
        listView.clearChoices()
        listView.choiceMode = ListView.CHOICE_MODE_NONE
        // Redraws the rows so they no longer show the cleared check state.
        val adapter = listView.adapter as? BaseAdapter
        adapter?.notifyDataSetChanged()

        mPresenter.onDestroyActionMode(actionMode)
    }

    /**
     * 初始化编辑操作栏
     */
    private fun initEditActionMode(modeView: ViewGroup?) {
        mActionMode = modeView
        if(mActionMode != null){
            mActionMode!!.visibility = View.VISIBLE
        }
        // Lookups use as?, so a layout lacking any of these ids leaves that control unwired
        // instead of throwing.
        val mActionModeCancelBtn = modeView?.findViewById<View>(R.id.action_mode_cancel_btn) as? ImageView
        mActionModeTitle = modeView?.findViewById<View>(R.id.action_mode_title) as? TextView
        mActionModeSelectBtn = modeView?.findViewById<View>(R.id.action_mode_select_btn) as? TextView
        mActionModeCancelBtn?.setOnClickListener { closeActionMode() }
        // The flag is flipped before selectAll so the new value is applied to every item and also
        // used for the button label.
        mActionModeSelectBtn?.setOnClickListener {
            mSelectedAll = !mSelectedAll
            selectAll(mSelectedAll, false)
        }
        // 刷新选择状态
        refreshCheckedState()
    }

    /**
     * 编辑模式下全选或全不选清除原有选择状态
     *
     * @param selectOrDeselect 是否全选，ture:全选，false:全不选
     * @param firstClear       是否清除原有选择状态
     */
    private fun selectAll(selectOrDeselect: Boolean, firstClear: Boolean) {
        var i = 0
        // The grid must have an adapter here, because count is read with !!.
        val adapter = listView.adapter as BaseAdapter?
        val size = adapter!!.count
        mCheckingAll = true
        if (firstClear) {
            // 清除之前的状态
            listView.clearChoices()
        }
        if (size > 0) {
            do {
                // Disabled positions are skipped. For example, with 5 items and 1 disabled, select
                // all checks 4, and a later recount finds 4 of 5, so mSelectedAll becomes false.
                if (adapter.isEnabled(i)) {
                    listView.setItemChecked(i, selectOrDeselect)
                }
                i++
            } while (i < size)
        }
        mCheckingAll = false
        // update edit actionBar
        updateEditActionBar()
        updateBottomToolBar()
    }

    // update bottom tool bar
    private fun updateBottomToolBar() {
        mPresenter.updateBottomToolBar()
    }

    private fun updateEditActionBar() {
        LogUtil.i(TAG, "updateActionBar :: ")
        val itemCount = listView.checkedItemCount
        // For example, 1 checked gives item_checked, 3 gives items_checked formatted with 3, and 0
        // gives check_item.
        val actionTitle: String = when {
            itemCount == 1 -> context.getString(R.string.item_checked)
            itemCount > 1 -> context.getString(R.string.items_checked, itemCount)
            else -> context.getString(R.string.check_item)
        }
        mActionModeTitle?.text = actionTitle
        mActionModeSelectBtn?.let {
            val adapter = listView.adapter
            // The button hides when the adapter is missing or empty.
            it.visibility = if ((adapter?.count ?: 0) == 0) View.GONE else View.VISIBLE
            it.setText(if (mSelectedAll) R.string.deselect_all else R.string.select_all)
        }
    }

    val isInActionMode: Boolean
        get() = mActionMode != null

    open fun closeActionMode() {
        onDestroyActionMode(mActionMode)
    }

    private fun refreshCheckedState() {
        val checkCount = listView.checkedItemCount
        // Elvis binds tighter than ==, so this compares checkCount with the adapter count or 0.
        // Four of 4 checked gives true and 3 of 4 false; an empty or missing adapter gives 0 == 0,
        // which is true.
        mSelectedAll = (checkCount == listView.adapter?.count ?: 0)
        updateEditActionBar()
        updateBottomToolBar()
        val adapter = listView.adapter as? BaseAdapter
        adapter?.notifyDataSetChanged()
    }

    /**
     * updateBottomToolBar is called after every check change and after select-all or deselect-all.
     */
    interface Presenter {
        fun onCreateActionMode(actionMode: ViewGroup?, itemId: Int)
        fun onDestroyActionMode(actionMode: ViewGroup?)
        fun updateBottomToolBar()
    }

    companion object {
        const val TAG = "EditModeView"
    }
}
