/*
 * Runs the action bar and paste bar shown under a cloud-disk file list, and turns taps on them
 * into calls on a Presenter. initFromView builds the object and runs initToolBar, which finds the
 * bar items, sends their clicks to onBottomBarItemClicked and starts with the bar hidden. The
 * presenter supplies select mode and the current folder, and it carries out each file action.
 * updateBottomToolBar enables items from the list's checked count, and onBottomBarItemClicked
 * collects the target files before dispatching. show, hide, showPasteBar and hidePasteBar switch
 * the bars and, when scrollContent is set, resize the list's bottom margin so the bar does not
 * cover rows.
 */
package com.lenovo.leos.cloud.sync.clouddisk.view

import android.app.Activity
import android.content.Context
import android.view.View
import android.view.ViewGroup.MarginLayoutParams
import android.widget.AbsListView
import android.widget.TextView
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.NStorageDetailFragment
import com.lenovo.leos.cloud.sync.clouddisk.controller.LcgFilesClipboard
import com.lenovo.leos.cloud.sync.clouddisk.utils.TempData
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.widget.BottomBarItem
import com.lenovo.leos.cloud.sync.common.widget.BottomToolBar
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.filemanager.sync.LcgFile

/**
 * When scrollContent is false, showing or hiding a bar changes only visibility, and the list's
 * layout params are left untouched.
 */
open class BottomToolBarView(
    private val listView: AbsListView,
    private val mPresenter: Presenter,
    private val scrollContent: Boolean = true
) {

    companion object {

        const val TAG = "BottomToolBar"

        /**
         * Call this rather than the constructor alone: show, hide and the paste-bar methods
         * dereference fields with !!, and only initToolBar assigns those fields.
         */
        fun initFromView(
            listView: AbsListView, parent: View, mPresenter: Presenter,
            scrollContent: Boolean = true
        ): BottomToolBarView {
            val bottom = BottomToolBarView(listView, mPresenter, scrollContent)
            bottom.initToolBar(parent)
            return bottom
        }
    }

    /**
     * Each of these stays null until initToolBar finds it under the parent view. Any of them may
     * remain null if the layout lacks the id.
     */
    private var toolBarWrap: View? = null
    private var mBottomToolBar: BottomToolBar? = null
    private var pasteBar: View? = null
    private var confirmBtn: BottomBarItem? = null

    private val context: Context

    private var mUploadFileItem: BottomBarItem? = null
    private var mDownloadFileItem: BottomBarItem? = null
    private var mDeleteItem: BottomBarItem? = null
    private var mCopyItem: BottomBarItem? = null
    private var mCutItem: BottomBarItem? = null
    private var mShareItem: BottomBarItem? = null
    private var mDetailsItem: BottomBarItem? = null
    private var mRenameItem: BottomBarItem? = null

    private var mUnzipItem: BottomBarItem? = null

    /**
     * Chooses the confirm button label in select mode: true gives the upload label, false gives
     * the done label.
     */
    private  var isUploadImmediately = true

    init {

        // This is the list's context. It is used for resources and toasts, and it is cast to
        // Activity to refresh the options menu.
        this.context = listView.context
    }

    /**
     * Subclass hook that initToolBar calls last, after the paste-bar buttons are found and wired.
     * Either argument is null when its view is missing, and the default does nothing.
     */
    open fun initBottomOps(confirmBtn: BottomBarItem?, cancelBtn: BottomBarItem?) {}


    /**
     * The order matters here. initPathOp runs first, and hide() runs before the bar is configured
     * so the bar starts gone with a zero margin. The !! calls throw if the layout has no
     * archive_tool_bar or archive_tool_bar_wrap.
     */
    fun initToolBar(parent: View) {
        initPathOp(parent)
        toolBarWrap = parent.findViewById(R.id.archive_tool_bar_wrap)
        mBottomToolBar = parent.findViewById<View>(R.id.archive_tool_bar) as BottomToolBar?
        if (context.resources.getBoolean(R.bool.is_pad)) {
            mBottomToolBar?.setStretchMode(1) //平板上的拉伸模式
        }
        hide()
        mBottomToolBar!!.enablePushAnimation(false)
        // The presenter gets the bar before the item lookups below. Any lookup can return null,
        // and updateBottomToolBar guards every item with ?. or a null check.
        this.filterBottomToolBar(mBottomToolBar!!)
        mBottomToolBar!!.setOnSelectoinChangeListener { bar, selectedId ->
            onBottomBarItemClicked(
                selectedId
            )
        }

        mUploadFileItem = mBottomToolBar!!.findItemById(R.id.toolbar_item_upfile)
        mDownloadFileItem = mBottomToolBar!!.findItemById(R.id.toolbar_item_download)
        mDeleteItem = mBottomToolBar!!.findItemById(R.id.toolbar_item_delete)
        mCopyItem = mBottomToolBar!!.findItemById(R.id.toolbar_item_copy)
        mCutItem = mBottomToolBar!!.findItemById(R.id.toolbar_item_cut)
        mShareItem = mBottomToolBar!!.findItemById(R.id.toolbar_item_share)
        mRenameItem = mBottomToolBar!!.findItemById(R.id.toolbar_item_rename)
        mDetailsItem = mBottomToolBar!!.findItemById(R.id.toolbar_item_details)
        mUnzipItem = mBottomToolBar!!.findItemById(R.id.toolbar_item_extract)

        pasteBar = parent.findViewById(R.id.pasteBar)
        var confirmBtn: BottomBarItem? = null
        var cancelBtn: BottomBarItem? = null

        confirmBtn = pasteBar?.findViewById(R.id.pasteButton)
        // The listener goes on the button's parent view, not on the item itself, so a tap anywhere
        // in the surrounding cell triggers the paste.
        confirmBtn?.let {
            (it.parent as? View)?.setOnClickListener { v ->
                onBottomBarItemClicked(
                    R.id.pasteButton
                )
            }
        }
        this.confirmBtn = confirmBtn

        pasteBar?.findViewById<BottomBarItem>(R.id.cancelButton)?.run {
            cancelBtn = this
            (this.parent as? View)?.setOnClickListener {
                onBottomBarItemClicked(
                    R.id.cancelButton
                )
            }
        }
        // The label is set before the subclass hook runs, so the hook sees the button already
        // labelled.
        setConfirmBtnText()
        initBottomOps(confirmBtn, cancelBtn)
        if (needShowPasteBar()) {
            showPasteBar()
        }
    }

    /**
     * Sets up the destination-picker strip. It hides the upload tips, routes the upload button to
     * the shared click handler, shows the picker only in select mode and labels it with the
     * current folder.
     */
    private fun initPathOp(parent: View) {
        parent.findViewById<View>(R.id.tip_upload_text)?.visibility = View.GONE
        parent.findViewById<View>(R.id.tip_upload_icon)?.visibility = View.GONE

        parent.findViewById<View>(R.id.select_dest_file_upload_btn)?.setOnClickListener {
            onBottomBarItemClicked(
                R.id.select_dest_file_upload_btn
            )
        }
        val selectDestFile = parent.findViewById<View>(R.id.select_dest_file)
        selectDestFile?.visibility = if (isInSelectMode) View.VISIBLE else View.GONE

        parent.findViewById<TextView>(R.id.select_dest_file_selected_dir)?.let { selectedDirView ->
            selectedDirView.text = if (mPresenter.currentFile?.isRootFile == true)
                context.getString(R.string.cloud_disk) else mPresenter.currentFile?.getName()
        }

        // The margin is set after posting, so the picker has been laid out and its height is real
        // rather than 0. If the picker is visible and 120px tall, the list gets a 120px bottom
        // margin; otherwise it gets 0.
        parent.post {
            if (scrollContent) {
                val layoutParams = listView.getLayoutParams()
                (layoutParams as? MarginLayoutParams)?.bottomMargin =
                    selectDestFile.takeIf { it?.visibility == View.VISIBLE }?.height ?: 0
                listView.setLayoutParams(layoutParams)
            }
        }
    }

    /**
     * This is read from the presenter on every access, so a change of mode takes effect on the
     * next call without any refresh.
     */
    private val isInSelectMode: Boolean
        get() = mPresenter.isInSelectMode

    private fun filterBottomToolBar(barBottom: BottomToolBar) {
        mPresenter.filterBottomToolBar(barBottom)
    }

    /**
     * Outside select mode the confirm label is left as it is. The elvis to Unit only keeps the
     * expression's type as Unit.
     */
    private fun setConfirmBtnText() {
        if (isInSelectMode) {
            confirmBtn?.setText(if (isUploadImmediately) R.string.upload else R.string.done)
                ?: Unit
        }
    }


    /**
     * The label is reapplied at once, so toggling this while in select mode updates the button
     * without re-initialising.
     */
    fun setIsUploadImmediately(isUploadImmediately: Boolean) {
        this.isUploadImmediately = isUploadImmediately
        setConfirmBtnText()
    }

    /**
     * The six bulk actions are enabled once at least one row is checked. Rename, details and
     * extract are shown only when exactly one row is checked. For example, with 3 checked rows
     * upload through share are enabled and those three are gone. resetBar then redraws the bar.
     */
    fun updateBottomToolBar() {
        LogUtil.d(TAG, "updateToolBar :: ")
        mUploadFileItem?.isEnabled = listView.getCheckedItemCount() > 0
        mDownloadFileItem?.isEnabled = listView.getCheckedItemCount() > 0
        mDeleteItem?.isEnabled = listView.getCheckedItemCount() > 0
        mCopyItem?.isEnabled = listView.getCheckedItemCount() > 0
        mCutItem?.isEnabled = listView.getCheckedItemCount() > 0
        mShareItem?.isEnabled = listView.getCheckedItemCount() > 0

        if (mRenameItem != null) {
            if (listView.getCheckedItemCount() == 1) {
                mRenameItem?.visibility = View.VISIBLE
                mRenameItem?.isEnabled = true
            } else {
                mRenameItem?.visibility = View.GONE
                mRenameItem?.isEnabled = false
            }
        }
        if (mDetailsItem != null) {
            if (listView.getCheckedItemCount() == 1) {
                mDetailsItem?.visibility = View.VISIBLE
                mDetailsItem?.isEnabled = true
            } else {
                mDetailsItem?.visibility = View.GONE
                mDetailsItem?.isEnabled = false
            }
        }

        if (mUnzipItem != null) {
            if (listView.getCheckedItemCount() == 1) {
                mUnzipItem?.visibility = View.VISIBLE
                mUnzipItem?.isEnabled = true
            } else {
                mUnzipItem?.visibility = View.GONE
                mUnzipItem?.isEnabled = false
            }
        }

        mBottomToolBar!!.resetBar()
    }

    /**
     * When the list reports no checked-position array, the current folder stands in as the only
     * file, and !! throws if it is null. Otherwise adapter positions 0 to count-1 are scanned, and
     * items that are not LcgFile are skipped. For example, checks at rows 1 and 3 of 5 give two
     * files in list order. The adapter cast throws for any adapter that is not LcgFilesAdapter.
     */
    private fun getCheckedFile(): ArrayList<LcgFile> {
        val budle = ArrayList<LcgFile>()
        val checkedItems = listView.getCheckedItemPositions()
        if (checkedItems == null) {
            budle.add(mPresenter.currentFile!!)
            return budle
        }
        val mAdapter = listView.adapter as LcgFilesAdapter
        val dataCount = mAdapter.getCount()
        var tempFile: LcgFile?
        for (i in 0 until dataCount) {
            if (checkedItems.get(i)) {
                tempFile = mAdapter.getItem(i) as? LcgFile
                LogUtil.i(TAG, "singleCheckedFileInfo.filePath: " + tempFile?.absolutePath)
                tempFile?.let {
                    budle.add(it)
                }
            }
        }
        return budle
    }

    /**
     * Returns false for cancel, for an empty selection and for an unknown id, and true once an
     * action has been dispatched. Cancel is handled before files are gathered, so it works even
     * with nothing checked.
     */
    open fun onBottomBarItemClicked(selectedId: Int): Boolean {
        if (R.id.cancelButton == selectedId) {
            if (isInSelectMode) {
                // Cancelling in select mode drops the chosen files held in TempData and reports a
                // null destination. Otherwise it clears the clipboard and leaves the paste bar.
                TempData.mChooseFiles.clear()
                mPresenter.setResult(null)
                LogUtil.i(TAG, "FileOperation::cancel selectMode")
            } else {
                LogUtil.i(TAG, "FileOperation::cancel paste")
                mPresenter.clearClipboard()
                hidePasteBar()
            }
            return false
        }
        val budle: ArrayList<LcgFile>
        // In select mode the target is always the current folder, never the checked rows, so
        // currentFile must be non-null here.
        if (isInSelectMode) {
            budle = ArrayList()
            budle.add(mPresenter.currentFile!!)
        } else {
            budle = getCheckedFile()
            // This check applies to every id except cancel, including paste outside select mode.
            if (budle.size <= 0) {
                ToastUtil.showMessage(context, R.string.listview_title_no_item_selected)
                return false
            }
        }
        when (selectedId) {
            R.id.pasteButton -> if (isInSelectMode) {
                LogUtil.d(TAG, "FileOperation::select mode")
                // A destination must be a single directory. A single file gets the not-a-directory
                // toast and no result is set.
                if (budle.size == 1 && budle[0].isDirectory) {
                    V5TraceEx.clickEventPage(mPresenter.pageInfo?:"", "Upload", null, null, null)
                    mPresenter.setResult(budle[0])
                } else if (budle.size == 1) {
                    ToastUtil.showMessage(context, R.string.cloud_dest_file_is_not_directory)
                } else {
                    ToastUtil.showMessage(
                        context,
                        R.string.cloud_dest_file_do_not_support_multiple_choice
                    )
                }
            } else {
                LogUtil.i(TAG, "FileOperation::paste")
                // The tracking payload lists the clipboard's paths rather than the checked files;
                // the presenter then performs the paste.
                V5TraceEx.clickEventPage(mPresenter.pageInfo?:"", "Paste", null
                    , NStorageDetailFragment.generateInfo(LcgFilesClipboard.getClipboard()?.paths), null)
                mPresenter.paste()
            }
            // This repeats the destination check of the paste branch for the strip's upload
            // button. Outside select mode this id does nothing but still returns true.
            R.id.select_dest_file_upload_btn -> if (isInSelectMode) {
                LogUtil.d(TAG, "FileOperation::select mode 11")
                if (budle.size == 1 && budle[0].isDirectory) {
                    V5TraceEx.clickEventPage(mPresenter.pageInfo?:"", "Upload", null, null, null)
                    mPresenter.setResult(budle[0])
                } else if (budle.size == 1) {
                    ToastUtil.showMessage(context, R.string.cloud_dest_file_is_not_directory)
                } else {
                    ToastUtil.showMessage(
                        context,
                        R.string.cloud_dest_file_do_not_support_multiple_choice
                    )
                }
            }
            R.id.toolbar_item_details -> {
                LogUtil.i(TAG, "FileOperation::details")
                // Details and rename act on the first file only. The bar shows these items only
                // when exactly one row is checked.
                V5TraceEx.clickEventPage(mPresenter.pageInfo?:"", "ViewDetail", null, NStorageDetailFragment.getFileType(budle[0]), null)
                mPresenter.showDetails(budle[0])
            }
            R.id.toolbar_item_rename -> {
                LogUtil.i(TAG, "FileOperation::rename")
                V5TraceEx.clickEventPage(mPresenter.pageInfo?:"", "Rename", null, NStorageDetailFragment.getFileType(budle[0]), null)
                mPresenter.rename(budle[0], null)
            }
            R.id.toolbar_item_delete -> {
                LogUtil.i(TAG, "FileOperation::delete")
                V5TraceEx.clickEventPage(mPresenter.pageInfo?:"", "Delete", null, NStorageDetailFragment.generateInfo(budle), null)
                mPresenter.delete(budle)
            }
            R.id.toolbar_item_download -> {
                LogUtil.i(TAG, "FileOperation::download")
                V5TraceEx.clickEventPage(mPresenter.pageInfo?:"", "Download", null, NStorageDetailFragment.generateInfo(budle), null)
                mPresenter.startRestore(budle)
            }
            R.id.toolbar_item_cut -> {
                LogUtil.i(TAG, "FileOperation::cut")
                V5TraceEx.clickEventPage(mPresenter.pageInfo?:"", "Move", null, NStorageDetailFragment.generateInfo(budle), null)
                mPresenter.cut(budle)
                // Cut and copy end the action mode once the files are handed to the presenter,
                // while delete, download and share leave it open.
                closeActionMode()
            }
            R.id.toolbar_item_upfile -> LogUtil.i(TAG, "FileOperation::upfile")
            R.id.toolbar_item_copy -> {
                LogUtil.i(TAG, "FileOperation::copy")
                V5TraceEx.clickEventPage(mPresenter.pageInfo?:"", "Copy", null, NStorageDetailFragment.generateInfo(budle), null)
                mPresenter.copy(budle)
                closeActionMode()
            }
            R.id.toolbar_item_share -> {
                LogUtil.i(TAG, "FileOperation::share")
                V5TraceEx.clickEventPage(mPresenter.pageInfo?:"", "Share", null, NStorageDetailFragment.generateInfo(budle), null)
                mPresenter.share(budle)
            }
            else -> return false
        }
        return true
    }

    /**
     * The tool bar wrap is hidden directly rather than through hide(), so its margin is not reset.
     * The options menu is invalidated so it can reflect the paste state, and after layout the
     * margin becomes the paste bar's height.
     */
    fun showPasteBar() {
        pasteBar!!.visibility = View.VISIBLE
        toolBarWrap!!.visibility = View.GONE
        val activity = context as? Activity
        activity?.invalidateOptionsMenu()

        if (scrollContent) {
            listView.post {
                val layoutParams = listView.getLayoutParams()
                (layoutParams as? MarginLayoutParams)?.bottomMargin = pasteBar?.height ?: 0
                listView.setLayoutParams(layoutParams)
            }
        }
    }

    /**
     * The margin is set at once from the wrap's current state. After showPasteBar the wrap is
     * gone, so the margin drops to 0 unless show() has run since.
     */
    fun hidePasteBar() {
        pasteBar!!.visibility = View.GONE

        val activity = context as? Activity
        activity?.invalidateOptionsMenu()

        if (scrollContent) {
            val layoutParams = listView.layoutParams
            (layoutParams as? MarginLayoutParams)?.bottomMargin =
                if (toolBarWrap!!.visibility == View.VISIBLE) {
                    toolBarWrap!!.height
                } else {
                    0
                }
            listView.layoutParams = layoutParams
        }
    }

    private fun needShowPasteBar(): Boolean {
        return false
    }

    /**
     * This throws if the layout had no pasteBar view.
     */
    val isPasteBarShowing: Boolean
        get() {
            return pasteBar!!.visibility == View.VISIBLE
        }

    /**
     * In select mode the bar is never shown and only a warning is logged. The margin is set after
     * posting, because the wrap's height is only known after layout.
     */
    fun show() {
        if (isInSelectMode) {
            LogUtil.w(TAG, "show bottomToolbar when selectMode")
            return
        }
        toolBarWrap!!.visibility = View.VISIBLE

        if (scrollContent) {
            listView.post {
                val layoutParams = listView.getLayoutParams()
                (layoutParams as? MarginLayoutParams)?.bottomMargin = toolBarWrap?.height ?: 0
                listView.setLayoutParams(layoutParams)
            }
        }
    }

    /**
     * The margin is cleared synchronously, since no measured height is needed to set it to 0.
     */
    fun hide() {
        toolBarWrap!!.visibility = View.GONE
        if (scrollContent) {
            val layoutParams = listView.getLayoutParams()
            (layoutParams as? MarginLayoutParams)?.bottomMargin = 0
            listView.setLayoutParams(layoutParams)
        }
    }

    private fun closeActionMode() {
        mPresenter.closeActionMode()
    }

    /**
     * This changes only visibility and leaves the list margin alone. The ?. means it does nothing
     * before initToolBar instead of throwing.
     */
    fun setVisibility(visible: Boolean) {
        toolBarWrap?.visibility = if (visible) View.VISIBLE else View.GONE
    }

    /**
     * The host implements this. It supplies the current folder, select mode and tracking page
     * info, and it carries out each file action that the bar dispatches.
     */
    interface Presenter {

        val currentFile: LcgFile?

        val pageInfo: String?

        fun filterBottomToolBar(bar: BottomToolBar)

        val isInSelectMode: Boolean

        fun setResult(destFile: LcgFile?)

        fun clearClipboard()

        fun showDetails(lcgFile: LcgFile?)

        fun rename(lcgFile: LcgFile, initPrompt: String?)

        fun delete(lcgFiles: Collection<LcgFile>?)

        fun startRestore(lcgFiles: Collection<LcgFile>)

        fun copy(lcgFiles: Collection<LcgFile>?)

        fun cut(lcgFiles: Collection<LcgFile>?)

        fun paste()

        fun share(lcgFiles: Collection<LcgFile>)

        fun closeActionMode()
    }
}
