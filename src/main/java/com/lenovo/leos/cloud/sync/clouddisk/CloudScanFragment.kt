/*
 * Shows one cloud-disk folder as a list or grid and lets the user browse, search, sort, select,
 * copy and cut files; in select mode it picks a destination folder for an upload. The starting
 * state comes from fragment arguments, which saved state overrides. onCreateView asks the view
 * model for the folder's children, and the observer set in onViewCreated fills the adapter,
 * replays saved adapter and action-mode state once, and scrolls to a focused item. Edit-mode and
 * bottom-toolbar callbacks drive the action mode and the paste bar, while transfer progress events
 * refresh rows or reload the folder through throttled handler runnables. Choosing a destination
 * either starts a backup of the shared URIs or returns the folder to the calling activity.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.net.Uri
import android.os.Bundle
import android.os.Parcelable
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lenovo.leos.cloud.lcp.common.ProgressEvent
import com.lenovo.leos.cloud.lcp.common.ProgressEventHelper
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc
import com.lenovo.leos.cloud.sync.clouddisk.controller.LcgFilesClipboard
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel
import com.lenovo.leos.cloud.sync.clouddisk.utils.SortHelper
import com.lenovo.leos.cloud.sync.clouddisk.utils.TempData
import com.lenovo.leos.cloud.sync.clouddisk.view.BottomToolBarView
import com.lenovo.leos.cloud.sync.clouddisk.view.EditModeView
import com.lenovo.leos.cloud.sync.clouddisk.view.LcgFilesAdapter
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.util.HideApiUtils
import com.lenovo.leos.cloud.sync.common.widget.BottomToolBar
import com.lenovo.leos.cloud.sync.common.widget.FmGridView
import com.lenovo.leos.cloud.sync.common.widget.FmSearchView
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.filemanager.sync.LcgFile
import java.io.File
import java.util.ArrayList
import java.util.UUID

/**
 * Acts as presenter for both the edit-mode view and the bottom toolbar, so those views call back
 * here for action-mode, paste, result and transfer actions.
 */
class CloudScanFragment : NStorageDetailFragment(), EditModeView.Presenter, BottomToolBarView.Presenter {
    /**
     * Folder on screen; it is also the paste target and the folder whose finished backups trigger
     * a reload.
     */
    private var lcgFile: LcgFile? = null
    /**
     * Item to scroll to after the next load, or the new folder to open in select mode;
     * scrollToPositionSpecified clears it.
     */
    private var focusFile: LcgFile? = null
    private var selectMode: Boolean = false
    /**
     * When true, picking a destination starts the backup at once; when false, the folder is handed
     * back to the calling activity.
     */
    private var uploadImm = true
    /**
     * URIs to back up; if neither arguments nor saved state supply any, onCreate builds them from
     * TempData.mChooseFiles.
     */
    private var arraysUri: ArrayList<Uri>? = null
    private var mBottomToolBarView: BottomToolBarView? = null
    private var mFmSearchView: FmSearchView? = null
    private var emptyHint: TextView? = null
    /**
     * Time of the first non-empty search result in the current search; it is reset to 0 when the
     * filter is cleared.
     */
    private var searchStart = 0L
    private lateinit var loadingBar: View
    private lateinit var listView: FmGridView
    /**
     * Both lazy values wrap listView, so they must not be touched before onCreateView assigns it.
     */
    private val mEditModeView: EditModeView by lazy { EditModeView(listView, this) }
    private val adapter: LcgFilesAdapter by lazy { LcgFilesAdapter(listView) }
    /**
     * Select mode reports the caller's source, or an empty string when that is null; browsing
     * always reports the contents page.
     */
    override val pageInfo: String?
        get() = if (isInSelectMode) source ?: "" else "LeD_Contents"
    override val currentFile: LcgFile?
        get() = lcgFile
    override val title: Int
        get() = 1
    /**
     * The root folder shows the choose-destination prompt, any other folder shows its own name,
     * and no folder gives an empty title.
     */
    override val titleString: String
        get() = if (lcgFile == null) ""
        else if (lcgFile!!.isRootFile) getString(R.string.choose_upload_dest)
        else lcgFile!!.name
    override val isEmpty: Boolean
        get() = adapter.isEmpty
    override fun needNotifySystemMedia() = true
    override val isInSelectMode: Boolean
        get() = selectMode

    /**
     * Writes the same keys that onCreate reads back, plus action-mode, sort order and adapter
     * state; sort order is restored in onCreateView, and the other two after the first successful
     * load.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        LogUtil.d(TAG, "onSaveInstanceState")
        super.onSaveInstanceState(outState)
        outState.putParcelable("com.syteza.filemanager.begin_path", lcgFile)
        outState.putParcelable("com.syteza.filemanager.focus_item", focusFile)
        outState.putBoolean("com.syteza.filemanager.select_mode", selectMode)
        outState.putBoolean("com.syteza.filemanager.upload_immediately", uploadImm)
        outState.putParcelableArrayList("android.intent.extra.STREAM", arraysUri)
        outState.putBoolean("ActionMode", mEditModeView.isInActionMode)
        outState.putString("SortBy", adapter.mSortBy.name)
        outState.putBoolean("SortBy_Desc", adapter.desc)
        adapter.onSaveState(outState)
    }

    /**
     * Logs the sort choice under the current page name before reordering the adapter.
     */
    private fun sort(sortBy: SortHelper.SortBy, desc: Boolean) {
        V5TraceEx.clickEventPage(pageInfo ?: "", "Sort", null, sortBy.name, null)
        adapter.sort(sortBy, desc)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Time and size sort descending; name and type sort ascending.
            R.id.cloud_disk_sort_time -> sort(SortHelper.SortBy.Time, true)
            R.id.cloud_disk_sort_name -> sort(SortHelper.SortBy.Name, false)
            R.id.cloud_disk_sort_type -> sort(SortHelper.SortBy.Type, false)
            R.id.cloud_disk_sort_size -> sort(SortHelper.SortBy.Size, true)
            R.id.menu_item_new_folder -> {
                V5TraceEx.clickEventPage(pageInfo ?: "", "NewFolder", null, null, null)
                // Skipped when no folder is loaded.
                lcgFile?.let { newFolder(it) }
            }
            R.id.cloud_disk_recycle -> {
                if (checkActivity()) {
                    V5TraceEx.clickEventPage(pageInfo ?: "", "LeD_Recyclebin", null, null, null)
                    activity?.startActivity(Intent(activity, RecycleActivity::class.java))
                }
            }
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        // During action mode only the base class's items are added.
        if (mEditModeView.isInActionMode) {
            super.onCreateOptionsMenu(menu, inflater)
            return
        }
        // Picking a destination, or having the paste bar up, limits the menu to an always-visible
        // new-folder action.
        if (selectMode || mBottomToolBarView?.isPasteBarShowing == true) {
            menu.add(Menu.NONE, R.id.menu_item_new_folder, Menu.NONE, R.string.new_folder)?.apply {
                setIcon(R.drawable.cloud_add_folder_btn)
                setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            }
        } else {
            inflater.inflate(R.menu.fragment_cloud_scan_option, menu)
        }
        // Sort items are disabled for an empty folder; the ?. calls skip any sort item the menu
        // lacks, as in the new-folder branch.
        menu.findItem(R.id.cloud_disk_sort_name)?.isEnabled = !adapter.isEmpty
        menu.findItem(R.id.cloud_disk_sort_size)?.isEnabled = !adapter.isEmpty
        menu.findItem(R.id.cloud_disk_sort_time)?.isEnabled = !adapter.isEmpty
        menu.findItem(R.id.cloud_disk_sort_type)?.isEnabled = !adapter.isEmpty
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        LogUtil.d(TAG, "onCreate $this")
        // Arguments give the starting state; saved state, if present, then replaces all five of
        // these fields, with null where a key is absent.
        arguments?.run {
            lcgFile = getParcelable("com.syteza.filemanager.begin_path")
            focusFile = getParcelable("com.syteza.filemanager.focus_item")
            selectMode = getBoolean("com.syteza.filemanager.select_mode", false)
            uploadImm = getBoolean("com.syteza.filemanager.upload_immediately", true)
            arraysUri = getParcelableArrayList("android.intent.extra.STREAM")
        }
        if (savedInstanceState != null) {
            LogUtil.d(TAG, "restore")
            lcgFile = savedInstanceState.getParcelable("com.syteza.filemanager.begin_path")
            focusFile = savedInstanceState.getParcelable("com.syteza.filemanager.focus_item")
            selectMode = savedInstanceState.getBoolean("com.syteza.filemanager.select_mode", false)
            uploadImm = savedInstanceState.getBoolean("com.syteza.filemanager.upload_immediately", true)
            arraysUri = savedInstanceState.getParcelableArrayList("android.intent.extra.STREAM")
        }

        // Example: with no URIs and two chosen files, arraysUri becomes two file URIs built from
        // their paths; if mChooseFiles is null, arraysUri stays as it was.
        if (V5Misc.isNullOrEmpty(arraysUri)){
            TempData.mChooseFiles?.let {
                arraysUri = ArrayList<Uri>()
                it.forEach { fileInfo->
                    arraysUri!!.add(Uri.fromFile(File(fileInfo.filePath)))
                }
            }
        }
    }

    private fun startSearch(item: MenuItem?) {
        item ?: return
        // The search view is wired only while the fragment and its activity are both resumed.
        if (!isAdded || !isResumed || !HideApiUtils.isResumed(activity)) return
        LogUtil.d(TAG, "startSearch")
        // Menu items whose action view is not an FmSearchView are ignored.
        val sv = item.actionView as? FmSearchView
        if (sv != null) {
            handleStartSearchView()
            mFmSearchView = sv
            sv.setOnCloseListener {
                LogUtil.d(TAG, "close search")
                handleCloseSearchView()
                false
            }
            sv.setOnQueryTextListener(object : FmSearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    LogUtil.d(TAG, "onQueryTextSubmit $query")
                    startSearch(query)
                    return true
                }

                // Typing does nothing; filtering runs only on submit.
                override fun onQueryTextChange(newText: String?): Boolean = false
            })
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = inflater.inflate(R.layout.fragment_cloud_scan, container, false)
        emptyHint = view?.findViewById(R.id.empty_view_hint)
        emptyHint?.setText(R.string.dir_is_empty)
        // Select mode swaps in its own empty-state text, color, icon and spacing.
        if (isInSelectMode) {
            emptyHint?.setText(R.string.select_dir_is_empty)
            emptyHint?.setTextColor(Color.parseColor("#cbe8e5"))
            emptyHint?.setCompoundDrawablesWithIntrinsicBounds(null, view.resources.getDrawable(R.drawable.empty_folder), null, null)
            emptyHint?.compoundDrawablePadding = view.resources.getDimensionPixelOffset(R.dimen.v52_delete_warning_dialog_content_bottom)
        }
        loadingBar = view.findViewById(R.id.loadingBar)
        listView = view.findViewById(R.id.fragment_cloud_scan_gv)
        listView.emptyView = view.findViewById(R.id.cloud_file_empty)
        // Clicks go to onItemClick, which toggles checks during action mode and opens the file
        // otherwise.
        listView.setOnItemClickListener { parent, v, pos, id -> onItemClick(pos) }
        listView.choiceMode = AbsListView.CHOICE_MODE_NONE
        listView.setFmMultiChoiceModeListener { position, id, checked ->
            mEditModeView.onItemCheckedStateChanged(listView, position, id)
        }
        // In select mode a long press is consumed without effect. Otherwise it starts action mode
        // on the pressed item, unless the paste bar is showing, in which case the press is not
        // consumed.
        listView.setOnItemLongClickListener { parent, v, position, id ->
            if (!selectMode) {
                if (mBottomToolBarView?.isPasteBarShowing != true) {
                    mEditModeView.onCreateActionMode(mIFragmentInteractionListener?.editView, position, true)
                } else false
            } else true
        }
        mBottomToolBarView = BottomToolBarView.initFromView(listView, view, this).apply { setIsUploadImmediately(uploadImm) }
        // Select mode always uses the list style; otherwise viewStyle applies, which the companion
        // shares across every instance.
        listView.adapter = adapter.initViewStyle(if (selectMode) LcgFilesAdapter.ViewStyle.LIST_VIEW else viewStyle).apply { setSelectedMode(selectMode) }
        // Sort order is restored before the load so the first result arrives already ordered;
        // missing keys fall back to name, ascending.
        if (savedInstanceState != null) {
            adapter.sort(SortHelper.SortBy.valueOf(savedInstanceState.getString("SortBy", SortHelper.SortBy.Name.name)), savedInstanceState.getBoolean("SortBy_Desc", false))
        }
        // The result arrives later through the subFolders observer; when mRestoreFromBundle is
        // true, the loading bar stays hidden.
        loadSubFolder(showLoading = !mRestoreFromBundle, notify = true, freshLpsut = true)
        return view
    }

    private fun disableSearchIfNeed() {
        // Rebuilding the menu reruns onCreateOptionsMenu, which enables or disables the sort items
        // for the new contents.
        if (checkActivity()) activity!!.invalidateOptionsMenu()
    }

    /**
     * Only Error and Success are expected; any other result throws before the menu and loading bar
     * are updated.
     */
    private fun onLoadSubFoldersResult(result: Result<LeDiskViewModel.SubFolderEntry>) {
        when (result) {
            is Result.Error -> showNetError(true)
            is Result.Success -> {
                val entry = result.data!!
                adapter.updateFiles(entry.subFolders?.toTypedArray())
                // Saved state is replayed only on the first successful load and then cleared, so
                // later reloads do not restore adapter state again or reopen action mode.
                if (savedInstanceState != null) {
                    adapter.onRestoreSavedState(savedInstanceState)
                    if (savedInstanceState!!.getBoolean("ActionMode", false)) {
                        mEditModeView.onCreateActionMode(mIFragmentInteractionListener?.editView, -1, true)
                    }
                    savedInstanceState = null
                }
                // Runs after the adapter holds the new files, so the focused file can be found
                // among them.
                scrollToPositionSpecified()
                if (entry.notify)
                    ProgressEventHelper.notifyTaskEventImmediately()
            }
            else -> throw IllegalArgumentException("loadSubFolder do not support progress")
        }
        disableSearchIfNeed()
        showLoading(false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewModel.subFolders.observe(viewLifecycleOwner) {
            onLoadSubFoldersResult(it)
        }
    }

    /**
     * Every call resets the net-error view; by default it shows the loading bar and requests no
     * task-event notification.
     */
    private fun loadSubFolder(showLoading: Boolean = true, notify: Boolean = false, freshLpsut: Boolean = false) {
        viewModel.loadSubFolder(lcgFile, false, notify, freshLpsut, selectMode)
        showNetError(false)
        showLoading(showLoading)
    }

    fun handleStartSearchView(){
        mIFragmentInteractionListener?.setSearchMode(true)
        emptyHint?.setText(R.string.search_no_result)
    }

    /**
     * mFmSearchView is cleared before the empty-filter search, so that search's callback only logs
     * and does not call setSearchDone on a closed view.
     */
    fun handleCloseSearchView(){
        emptyHint?.setText(R.string.dir_is_empty)
        mFmSearchView = null;
        mIFragmentInteractionListener?.setSearchMode(false)
        startSearch("")
    }

    /**
     * A null filter is logged and ignored. An empty filter shows no loading indicator and clears
     * the filter.
     */
    private fun startSearch(filter: String?) {
        if (filter == null) {
            LogUtil.e(TAG, "startSearch filter is null")
            return
        }
        val filter2 = filter?: ""
        // The loading bar appears only for non-empty filters; the filter callback hides it again.
        if (filter2.isNotEmpty()) showLoading(true)
        val adapter = listView.adapter
        val adapter2 = if(adapter is LcgFilesAdapter) adapter else null
        if (adapter2 != null) {
            val filter_id = UUID.randomUUID().toString()
            val start = System.currentTimeMillis()
            // Filtering is asynchronous; count is the number of matches for the filter.
            adapter2.filter.filter(filter2) {
                count ->
                if (checkActivity()) showLoading(false)
                // Example: a search with 0 matches hides the navigation bar and sets searchStart
                // if it is unset; clearing the filter shows the bar and resets searchStart to 0.
                if (filter!!.isNotEmpty()) {
                    mIFragmentInteractionListener?.showOrHideNaviBar(count > 0)
                    if (searchStart == 0L) searchStart = System.currentTimeMillis()
                }else {
                    mIFragmentInteractionListener?.showOrHideNaviBar(true)
                    searchStart = 0
                }
                LogUtil.d(TAG, "search result count $count")
                if (mFmSearchView == null) {
                    LogUtil.e(TAG, "already quit search mode when search result")
                } else {
                    mFmSearchView?.setSearchDone()
                }
            }
        }
    }

    /**
     * Search mode lasts from a successful startSearch(MenuItem) until handleCloseSearchView clears
     * the view.
     */
    private fun isInSearchMode() = mFmSearchView != null

    override fun delete(lcgFiles: Collection<LcgFile>?) {
        super.delete(lcgFiles, null, null)
    }

    /**
     * Upload and extract are not offered in this screen's toolbar.
     */
    override fun filterBottomToolBar(bar: BottomToolBar) {
        bar.removeItemById(R.id.toolbar_item_upfile)
        bar.removeItemById(R.id.toolbar_item_extract)
    }

    /**
     * Hides the up arrow and shows the bottom toolbar while editing; onDestroyActionMode reverses
     * both.
     */
    override fun onCreateActionMode(mode: ViewGroup?, position: Int) {
        if (checkActivity()) {
            (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(false)
        }
        mIFragmentInteractionListener?.setEditMode(true)
        mBottomToolBarView?.show()
    }

    override fun onDestroyActionMode(mode: ViewGroup?) {
        if (checkActivity()) {
            (activity as? AppCompatActivity)?.supportActionBar?.setDisplayHomeAsUpEnabled(true)
            // The menu is rebuilt because onCreateOptionsMenu added only the base items while
            // action mode was on.
            activity?.invalidateOptionsMenu()
        }
        mIFragmentInteractionListener?.setEditMode(false)
        mBottomToolBarView?.hide()
    }

    override fun updateBottomToolBar() {
        mBottomToolBarView?.updateBottomToolBar()
    }

    /**
     * With immediate upload, a null destination or an empty URI list just finishes the activity;
     * otherwise the backup starts after a space check. Without immediate upload, the folder is
     * returned under the begin_path key with RESULT_OK, or RESULT_CANCELED is set for null, and
     * the activity finishes.
     */
    override fun setResult(destFile: LcgFile?) {
        if (checkActivity()) {
            if (uploadImm) {
                if (destFile == null) {
                    LogUtil.e(TAG, "destFile is null")
                    requireActivity().finish()
                } else if (V5Misc.isNullOrEmpty(arraysUri)) {
                    LogUtil.e(TAG, "no files to backup")
                    requireActivity().finish()
                } else {
                    startBackupWithSpaceCheck(destFile, arraysUri!!)
                }
            } else {
                if (destFile != null) {
                    val intent = Intent().apply {
                        putExtra("com.syteza.filemanager.begin_path", destFile as Parcelable?)
                    }
                    requireActivity().setResult(Activity.RESULT_OK, intent)
                } else {
                    requireActivity().setResult(Activity.RESULT_CANCELED)
                }
                requireActivity().finish()
            }
        } else {
            LogUtil.e(TAG, "setResult when " + activity?.title + " background")
        }
    }

    override fun closeActionMode() {
        mEditModeView.closeActionMode()
        // After leaving action mode, the paste bar reappears if the clipboard still holds data.
        showPasteBarIfNeed()
    }

    override fun paste() {
        // Pastes into the folder on screen.
        paste(lcgFile)
    }

    private fun showPasteBarIfNeed() {
        // Search results are not a paste target, so the clipboard is emptied instead of being
        // offered.
        if (isInSearchMode()){
            LogUtil.d(TAG, "showPasteBarIfNeed but select mode")
            clearClipboard()
            return
        }
        val filesClipboard = LcgFilesClipboard.getClipboard()
        if (filesClipboard != null && filesClipboard.hasData()) {
            mBottomToolBarView?.showPasteBar()
        }
    }

    private fun hidePasteBar() {
        mBottomToolBarView?.hidePasteBar()
    }

    private fun uploadFiles(lcgFile: LcgFile?) {
        if (checkActivity()) {
            NSimpleActivity.uploadFiles(activity!!, lcgFile = lcgFile)
        }
    }

    /**
     * Runs on the handler but updates the adapter on the UI thread; once the activity is gone,
     * nothing happens.
     */
    private val pendingNotifyRunnable = Runnable {
        LogUtil.d(TAG, " pendingNotifyRunnable start----------->")
        activity?.runOnUiThread { adapter.notifyDataSetChanged() }
    }

    /**
     * Reloads without the loading bar; it is used to coalesce completed backups.
     */
    private val pendingLoadSubFolder = Runnable {
        loadSubFolder(false)
    }

    /**
     * In select mode, opening the newly created folder takes the place of the reload; if focusFile
     * is null, the normal path runs.
     */
    override fun updateUI(action: Int, invalidateListView: Boolean, lcgFile: Collection<LcgFile>?) {
        // 22: a folder was just created while choosing a destination
        if (isInSelectMode && action == 22) {
            LogUtil.d(TAG, "auto scan new folder")
            val newFolder = focusFile
            if (newFolder != null) {
                openFile(newFolder, source)
                return
            }
            LogUtil.d(TAG, "auto scan new folder no new folder")
        }
        if (invalidateListView) {
            loadSubFolder(false)
        }
        if (action == 14) {
            hidePasteBar()
        }
    }

    override fun onActionDone(taskType: TaskHolder.TaskType) {
        super.onActionDone(taskType)
        when (taskType) {
            TaskHolder.TaskType.BACK -> {
                // The chosen-file list is cleared on every finished backup, even outside select
                // mode.
                TempData.mChooseFiles.clear()
                // Only the destination picker with immediate upload moves on to the transfer
                // manager and closes.
                if (isInSelectMode && uploadImm && checkActivity()) {
                    LogUtil.d(TAG, "onActionDone finish $taskType")
                    NSimpleActivity.uploadFiles(requireActivity(), true)
                    goManagerPage(MessageCenter.HolderType.FILE, taskType)
                    requireActivity().finish()
                }
            }
            else -> LogUtil.d(TAG, "onActionDone $taskType")
        }
    }

    override fun parseResult(action: Int, errCode: String?) {
        super.parseResult(action, errCode)
        if (action == 14 || action == 21) {
            hidePasteBar()
        }
    }

    override fun openDoc(lcgFile: LcgFile, extra: String?) {
        val intent = Intent(requireContext(), DocPreviewActivity::class.java)
        intent.putExtra("SOURCE", pageInfo)
        intent.putExtra("DOC", lcgFile as Parcelable)
        startActivity(intent)
    }

    override fun focus(lcgFile: LcgFile) {
        focusFile = lcgFile
    }

    /**
     * Example: if the focused file is at index 5, selection goes to 4 so that one row shows above
     * it; a match at index 0 selects 0. Every item is checked, and focusFile is cleared whether or
     * not a match was found.
     */
    fun scrollToPositionSpecified() {
        if (focusFile == null) return
        val count = adapter.count
        var position = 0
        if (count > 0) {
            var i = 0
            while (i < count) {
                val item = adapter.getItem(i)
                if (item != null && item is LcgFile && focusFile != null && focusFile!!.fileId == item.fileId) {
                    position = if (i > 0) i - 1 else 0
                    listView.setSelection(position)
                }
                i++
            }
        }
        LogUtil.d(TAG, "scrollToPositionSpecified :: mItemFocused: ${focusFile?.name}, position: $position")
        focusFile = null
    }

    override fun showLoading(show: Boolean) {
        loadingBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    override fun onContentDataChanged() {
        super.onContentDataChanged()
        LogUtil.d(TAG, "onContentDataChanged")
        loadSubFolder(false)
    }

    override fun onResume() {
        super.onResume()
        showPasteBarIfNeed()
    }

    override fun onPause() {
        LogUtil.i(TAG, "onPause :: ")
        listView.cancelOverScroll()
        super.onPause()
    }

    override fun trackPageStart() {
        V5TraceEx.pageViewEventV57(pageInfo ?: "", "2", "0", lcgFile?.absolutePath, null)
    }

    override fun trackPageEnd() {
        V5TraceEx.pageViewEventV57(pageInfo ?: "", "3", cost, lcgFile?.absolutePath, null)
    }


    private var lastTime = 0L

    override fun onEvent(event: ProgressEvent) {
        // Events are dropped before the base class sees them once the activity check fails.
        if (!checkActivity()) {
            return
        }
        super.onEvent(event)
        LogUtil.d(TAG, " onEvent : $event")
        if (event.taskType == TaskHolder.TaskType.RESTORE) {
            // A restore that is no longer running is set to 100 so its row shows as complete.
            adapter.updateFileTransferProgress(event.uuid, if (event.isRunning) event.progress.toDouble() else 100.0)
            pendingNotifyDataSetChanged()
        } else if (event.taskType == TaskHolder.TaskType.BACK && event.destUUID != null && event.destUUID == lcgFile?.fileId && !event.isRunning) {
            LogUtil.d(TAG, "need refresh content")
            pendingLoadSubFolder()
        }
    }

    /**
     * Throttles refreshes: if more than a second has passed since the last immediate run, it
     * refreshes now; otherwise one refresh is scheduled a second later, replacing any pending one.
     * Example: events at 0, 300 and 600 ms give an immediate refresh and one more at 1600 ms. The
     * delayed run leaves lastTime unchanged.
     */
    private fun pendingNotifyDataSetChanged() {
        if (System.currentTimeMillis() - lastTime > 1000) {
            mHandler.removeCallbacks(pendingNotifyRunnable)
            pendingNotifyRunnable.run()
            lastTime = System.currentTimeMillis()
        } else {
            mHandler.removeCallbacks(pendingNotifyRunnable)
            mHandler.postDelayed(pendingNotifyRunnable, 1000)
        }
    }

    /**
     * Debounces reloads: each call restarts a one-second wait, so a burst of completions causes a
     * single reload.
     */
    private fun pendingLoadSubFolder() {
        mHandler.removeCallbacks(pendingLoadSubFolder)
        mHandler.postDelayed(pendingLoadSubFolder, 1000)
    }

    /**
     * After the base copy or cut, the paste bar shows if the clipboard has data.
     */
    override fun copy(lcgFiles: Collection<LcgFile>?) {
        super.copy(lcgFiles)
        showPasteBarIfNeed()
    }

    override fun cut(lcgFiles: Collection<LcgFile>?) {
        super.cut(lcgFiles)
        showPasteBarIfNeed()
    }

    override fun share(lcgFiles: Collection<LcgFile>) {
        showDialog(ShareFragment(), DialogHelper.ArgsBuilder().title(getString(R.string.share)).negativeBtn(getString(R.string.cloud_share_cancel_share)).positiveBtn(getString(R.string.cloud_share_confirm_share)).parcelable(ShareEntry(lcgFiles.toList(), false, -1L)).build())
    }

    override fun startRestore(lcgFiles: Collection<LcgFile>) {
        startDownLoad(lcgFiles)
    }

    private fun onItemClick(position: Int) {
        // In action mode a click toggles the check instead of opening, and the position is passed
        // as the id.
        if (mEditModeView.isInActionMode) {
            mEditModeView.onItemCheckedStateChanged(listView, position, position.toLong())
            return
        }
        val obj = adapter.getItem(position)
        val lcgFile = obj as? LcgFile
        // Rows that are not an LcgFile are logged and ignored.
        if (lcgFile == null) {
            LogUtil.e(TAG, "onItemClick position $position")
            return
        }
        LogUtil.d(TAG, "onItemClick position $position  ${lcgFile.absolutePath}}")
        openFile(lcgFile, source)
    }

    /**
     * Back first leaves action mode; only outside action mode does the base class handle it.
     */
    override fun onBackPressedConsumed(): Boolean {
        return if (mEditModeView.isInActionMode) {
            closeActionMode()
            true
        } else {
            super.onBackPressedConsumed()
        }
    }

    companion object {
        /**
         * Held in the companion, so the style is shared by every instance.
         */
        private var viewStyle = LcgFilesAdapter.ViewStyle.LIST_VIEW
        private const val TAG = "CloudScanFragment"
    }
}
