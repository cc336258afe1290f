/*
 * Shows the cloud disk's root folder as a list and handles loading, selection, clipboard, sorting
 * and transfer progress for it. Loading starts in onCreateView through loadData, which checks
 * network and login before asking the view model for sub-folders. Results come back through the
 * subFolders LiveData observed in onViewCreated and always end in loadDataEnd, which enables page
 * tracking. Edit mode and the bottom or paste bar live in EditModeView and BottomToolBarView,
 * which call back through the Presenter methods here. Progress events update per-file progress,
 * refreshing the adapter at most once per second.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.AppCompatButton
import androidx.core.graphics.drawable.IconCompat
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.leos.cloud.lcp.common.ProgressEvent
import com.lenovo.leos.cloud.lcp.common.ProgressEventHelper
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.UIv5.addShortCutOnHome
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.ItemsDialogFragment
import com.lenovo.leos.cloud.sync.clouddisk.controller.LcgFilesClipboard
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel
import com.lenovo.leos.cloud.sync.clouddisk.utils.SortHelper.SortBy
import com.lenovo.leos.cloud.sync.clouddisk.view.BottomToolBarView
import com.lenovo.leos.cloud.sync.clouddisk.view.EditModeView
import com.lenovo.leos.cloud.sync.clouddisk.view.LcgFilesAdapter
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.widget.BottomToolBar
import com.lenovo.leos.cloud.sync.common.widget.FmGridView
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.filemanager.sync.LcgFS
import com.syteza.filemanager.sync.LcgFile

/**
 * Serves as the Presenter for both the edit-mode view and the bottom toolbar, so those views call
 * back into this fragment for delete, copy, cut, paste, share, restore and action-mode changes.
 */
class CloudMainFragment : NStorageDetailFragment(), EditModeView.Presenter,
    BottomToolBarView.Presenter {

    override val pageInfo: String?
        get() = "LeDrive"

    override val pageSource: String?
        get() = "11"

    override val title: Int
        get() = R.string.cloud_disk

    companion object {
        const val TAG = "CloudMainFragment"
    }

    private lateinit var mGvContent: FmGridView
    private lateinit var mIvUpload: ImageView
    /**
     * Mutable copy of the last successful sub-folder list. It is null until the first load.
     * updateUI removes deleted entries from it and feeds the rest to the adapter without going to
     * the server.
     */
    private var mSubFiles: MutableList<LcgFile>? = null
    private lateinit var mLoadingBar: View
    private lateinit var mNetErrorView: View
    private var mBottomToolBarView: BottomToolBarView? = null
    private var mMenu: Menu? = null
    private var mMenuInflater: MenuInflater? = null
    /**
     * Time in milliseconds of the last immediate adapter refresh in pendingNotifyDataSetChanged.
     * Because it starts at zero, the first progress event always refreshes at once.
     */
    private var lastTime: Long = 0
    /**
     * Set by loadDataEnd and cleared by freshStart. Both tracking methods report only while it is
     * true, so no page event is sent before a load has finished.
     */
    private var hasLoadData = false
    /**
     * Read from the fragment arguments in onCreate and exposed through isInSelectMode.
     */
    private var selectMode = false

    /**
     * Lazy because mGvContent is lateinit: the first use must come after onCreateView assigns the
     * grid view, or reading the field throws.
     */
    private val adapter: LcgFilesAdapter by lazy {
        LcgFilesAdapter(mGvContent)
    }

    /**
     * Also lazy for the same reason, and it takes this fragment as its Presenter, which receives
     * the action-mode callbacks below.
     */
    private val mEditModeView: EditModeView by lazy {
        EditModeView(mGvContent, this)
    }

    override fun needNotifySystemMedia() = true

    override fun freshStart() {
        super.freshStart()
        // Resets tracking readiness so that the next load's loadDataEnd starts page tracking
        // again.
        hasLoadData = false
    }

    /**
     * Common end of every load path: success, error, offline and no network. It shows the upload
     * button only when there are files and edit mode is off. It then invalidates the options menu,
     * which depends on list emptiness, and starts page tracking unless a transfer task is still
     * running.
     */
    private fun loadDataEnd(taskRuning: Boolean) {
        mIvUpload.visibility = if (!adapter.isEmpty && !mEditModeView.isInActionMode) VISIBLE else GONE
        hasLoadData = true
        if (checkActivity()) activity?.invalidateOptionsMenu()
        if (!taskRuning) {
            trackPageStart()
        }
    }

    override fun trackPageStart() {
        LogUtil.d(TAG, "trackPageStart")
        if (hasLoadData) {
            // The start and end events differ only in the second argument and the cost value. The
            // fourth argument is "1" when the list has files, and the last is the current sort key
            // name.
            V5TraceEx.pageViewEventV57(
                pageInfo ?: "", "2", "0",
                if (adapter.isEmpty) "0" else "1",
                adapter.mSortBy.name
            )
        }
    }

    override fun trackPageEnd() {
        LogUtil.d(TAG, "trackPageEnd")
        if (hasLoadData) {
            V5TraceEx.pageViewEventV57(
                pageInfo ?: "", "3", cost,
                if (adapter.isEmpty) "0" else "1",
                adapter.mSortBy.name
            )
        }
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        LogUtil.w(TAG, " onActivityCreated userVisibleHint")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Sort key, sort direction and action-mode flag are saved under keys that onCreateView
        // reads back. The adapter's own state is restored later, after the first successful load.
        outState.putBoolean("ActionMode", mEditModeView.isInActionMode)
        outState.putString("SortBy", adapter.mSortBy.name)
        outState.putBoolean("SortBy_Desc", adapter.desc)
        adapter.onSaveState(outState)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.also {
            // Defaults to false when the key is absent or there are no arguments.
            selectMode = it.getBoolean("com.syteza.filemanager.select_mode", false)
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both observers are bound to the view lifecycle, so they stop when the view is destroyed
        // and are added again on the next onViewCreated.
        viewModel.subFolders.observe(viewLifecycleOwner, Observer {
            onLoadSubFoldersResult(it)
        })
        viewModel.loginState.observe(viewLifecycleOwner, Observer {
            onCheckAccountResult(it)
        })
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val rootView = inflater.inflate(R.layout.fragment_cloud_main, container, false)
        rootView?.run {

            // The upload link in the empty view and the floating upload button both lead to
            // uploadFiles, which checks login first.
            val emptyUpload: TextView = findViewById(R.id.empty_view_back_btn)
            emptyUpload.setOnClickListener {
                uploadFiles()
            }
            mLoadingBar = findViewById(R.id.loadingBar)
            mNetErrorView = findViewById(R.id.cloud_file_net_error)
            mGvContent = findViewById(R.id.cloud_main_gv)
            // The empty view is also reused by showOfflineView and hidden by showNetErrorView.
            mGvContent.emptyView = findViewById(R.id.cloud_file_empty)
            mGvContent.adapter = adapter.initViewStyle(LcgFilesAdapter.ViewStyle.LIST_VIEW)
            mGvContent.setOnItemClickListener { _, _, position, _ ->
                onItemClick(position)
            }
            mIvUpload = findViewById<ImageView>(R.id.cloud_main_add).apply {
                setOnClickListener {
                    uploadFiles()
                }
            }
            mIvUpload.visibility = GONE
            // The list's built-in choice handling is off. Selection is tracked instead by
            // EditModeView through the FmGridView multi-choice listener below.
            mGvContent.choiceMode = AbsListView.CHOICE_MODE_NONE
            // A long press opens edit mode with that item checked, unless the paste bar is
            // showing. In that case it returns false, so the press is not consumed.
            mGvContent.setOnItemLongClickListener { _, _, position, _ ->
                if (mBottomToolBarView == null || !mBottomToolBarView!!.isPasteBarShowing) {
                    mEditModeView.onCreateActionMode(
                        mIFragmentInteractionListener?.getEditView(), position, true
                    )
                } else {
                    false
                }
            }
            mGvContent.setFmMultiChoiceModeListener { position, id, _ ->
                mEditModeView.onItemCheckedStateChanged(
                    mGvContent, position, id
                )
            }

            // Built after the grid view is set up because it is initialised from mGvContent. It is
            // kept nullable, and every use goes through a null check.
            mBottomToolBarView = BottomToolBarView.initFromView(mGvContent, this, this@CloudMainFragment, false)
            // On recreation the saved sort is reapplied before loading, defaulting to name
            // ascending. If edit mode was active, it is reopened with position -1 instead of a
            // tapped item.
            if (savedInstanceState != null) {
                adapter.sort(
                    SortBy.valueOf(savedInstanceState.getString("SortBy", SortBy.Name.name)),
                    savedInstanceState.getBoolean("SortBy_Desc", false)
                )
                if (savedInstanceState.getBoolean("ActionMode", false)) mEditModeView.onCreateActionMode(
                    mIFragmentInteractionListener?.getEditView(), -1, true
                )
            }
            // freshStart clears hasLoadData before the first load. loadData(true, true) then shows
            // the spinner and passes notify as true, so a progress notification follows the
            // result.
            freshStart()

            loadData(true, true)
        }
        return rootView
    }

    override fun onResume() {
        LogUtil.w(
            TAG,
            " onResume userVisibleHint :  isAdded : $isAdded, sDataChanged : " + sDataChanged + ", isLogin : " + LsfWrapper.isUserLogin(
                activity
            )
        )
        // sDataChanged is set in onEvent when a status-4 event arrives while the activity is
        // unavailable. It forces a full reload here and is then cleared, so the reload happens
        // once.
        if (isAdded && sDataChanged) {
            freshStart()
            viewModel.loadSubFolder()
            sDataChanged = false
        }
        // A logged-out user gets the offline view. A logged-in user sees the paste bar if the
        // clipboard has data, and has it hidden otherwise.
        if (!LsfWrapper.isUserLogin(activity)) {
            showOfflineView(true)
        } else {
            if (!showPasteBarIfNeed()) hidePasteBar()
        }
        super.onResume()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        LogUtil.w(TAG, " onDestroyView userVisibleHint ")
    }

    fun loadData(showLoading: Boolean = true, notify: Boolean = false) {
        LogUtil.w(TAG, " loadData userVisibleHint ")
        // The network is checked before login. Without network, the load ends at once and the
        // error view is shown; without login, the offline view is shown. Only with both does the
        // request go out, and in that case loadDataEnd is called later from
        // onLoadSubFoldersResult.
        if (!NetworksUtil.isNetworkAvailable(context)) {
            loadDataEnd(false)
            showNetErrorView(true)
        } else {
            showNetErrorView(false)
            if (!LsfWrapper.isUserLogin(activity)) {
                showOfflineView(true)
                loadDataEnd(false)
            } else {
                showOfflineView(false)
                // The request is sent with taskRunning false and freshLpsut true, unlike the
                // quieter reloads triggered by updateUI and progress events.
                loadSubFolder(showLoading, false, notify, true)
            }
        }
    }

    private fun showOfflineView(show: Boolean) {
        if (show) {
            // Being offline reuses the list's empty view and hides the list, the error view and
            // the upload button.
            mGvContent.emptyView.visibility = VISIBLE
            mGvContent.visibility = GONE
            mNetErrorView.visibility = GONE
            mIvUpload.visibility = GONE

        } else {
            // Hiding the offline view only adjusts the upload button; list visibility is left as
            // it is.
            mIvUpload.visibility = if (adapter.isEmpty) GONE else VISIBLE
        }
    }

    private fun showNetErrorView(show: Boolean) {
        if (show) {
            // When files are already on screen, a lost network only produces a toast and the list
            // stays. The recursive call with false just hides the error view before returning.
            if (mGvContent.visibility == VISIBLE && mGvContent.count > 0) {
                showNetErrorView(false)
                ToastUtil.showMessage(
                    activity, activity?.resources?.getString(R.string.network_error_tips)
                )
                return
            } else {
                mGvContent.emptyView.visibility = GONE
                mGvContent.visibility = GONE
            }
        }
        mNetErrorView.visibility = if (show) VISIBLE else GONE
        if (show) {
            // The reload listener is set each time the error view is shown. It retries the whole
            // loadData check chain with the spinner on.
            mNetErrorView.findViewById<AppCompatButton>(R.id.btnReload).setOnClickListener {
                loadData(true, false)
            }
        }
    }

    override fun onPermissionResult(
        permissions: Array<String>,
        grantResults: Array<Boolean>
    ) {
        super.onPermissionResult(permissions, grantResults)
        // Handles only the GET_ACCOUNTS request made by checkLoginStatus. Any denial shows a
        // login-failed toast; otherwise the login-state check continues.
        if (permissions.contains(Manifest.permission.GET_ACCOUNTS)) {
            if (grantResults.any { !it!! }) {
                ToastUtil.showMessage(context, R.string.login_failed)
                return
            }
            (viewModel as BaseEntryViewModel).checkAccountLoginState("contact.cloud.example")
        }
    }

    /**
     * When account permissions apply, the permission is requested first and the check resumes in
     * onPermissionResult; otherwise the login state is checked directly. Both paths report through
     * loginState to onCheckAccountResult.
     */
    private fun checkLoginStatus() {
        if (PermissionM.isAccountSupport(activity)) requestPermissions(
            arrayOf(Manifest.permission.GET_ACCOUNTS),
            false
        )
        else (viewModel as BaseEntryViewModel)
            .checkAccountLoginState("contact.cloud.example")
    }

    private fun onCheckAccountResult(state: BaseEntryViewModel.LoginState?) {
        try {
            state?.let {
                // Code 0 reloads the list; codes 1 to 3 show a failure toast; code 5 passes the
                // platform to the activity if it implements the third-party login listener. Any
                // other code throws.
                when (it.resultCode) {
                    0 -> {
                        loginEndTrackEvent(true)
                        loadData(true, false)
                    }
                    1, 2, 3 -> {
                        ToastUtil.showMessage(context, R.string.login_failed)
                        loginEndTrackEvent(false)
                    }
                    5 -> {
                        (activity as? LenovoPsService.LsfOnThirdLoginListener)?.chooseThridPlatform(
                            it.platform
                        )
                    }
                    else -> throw IllegalArgumentException("onCheckAccountResult with resultCode ${it.resultCode}")
                }
            } ?: LogUtil.w(TAG, "onCheckAccountResult state == null")
        } finally {
            // Runs whether or not the when block threw. It clears loginState for this view owner
            // and then registers the same observer again.
            viewModel.loginState.clear(viewLifecycleOwner)
            viewModel.loginState.observe(viewLifecycleOwner, Observer {
                onCheckAccountResult(it)
            })
        }
    }

    private fun loginEndTrackEvent(isSuccess: Boolean) {}

    private fun uploadFiles() {
        // When not logged in, it starts the login check and returns early, so the upload click
        // event is recorded only for logged-in users.
        if (!LsfWrapper.isUserLogin()) {
            checkLoginStatus()
            return
        } else {
            if (checkActivity()) NSimpleActivity.uploadFiles(requireActivity())
        }
        V5TraceEx.clickEventPage(
            pageInfo ?: "", "Upload_Button", null, if (adapter.isEmpty) "0" else "1", null
        )
    }

    private fun showPasteBarIfNeed(): Boolean {
        // Shows the paste bar only when a clipboard exists and holds data. The return value tells
        // onResume whether to hide the bar instead.
        val clipboard = LcgFilesClipboard.getClipboard()
        clipboard?.takeIf { it.hasData() }?.let {
            mBottomToolBarView?.showPasteBar()
            return true
        }
        return false
    }

    private fun hidePasteBar() {
        mBottomToolBarView?.hidePasteBar()
    }

    override fun delete(lcgFiles: Collection<LcgFile>?) {
        // The two extra arguments of the base delete are passed as null.
        super.delete(lcgFiles, null, null)
    }

    override fun share(lcgFiles: Collection<LcgFile>) {
        // Opens the share confirmation dialog with the selected files copied into a list inside
        // the parcelable ShareEntry.
        showDialog(
            ShareFragment(),
            DialogHelper.ArgsBuilder()
                .title(getString(R.string.share))
                .negativeBtn(getString(R.string.cloud_share_cancel_share))
                .positiveBtn(getString(R.string.cloud_share_confirm_share))
                .parcelable(ShareEntry(lcgFiles.toList(), false, -1)).build()
        )
    }

    override fun paste() {
        // Pasting from this page always targets the disk root.
        paste(LcgFS.diskInstance.fetchRoot())
    }

    /**
     * After the base class copies or cuts, the paste bar is shown if the clipboard now holds data.
     */
    override fun copy(lcgFiles: Collection<LcgFile>?) {
        super.copy(lcgFiles)
        showPasteBarIfNeed()
    }

    override fun cut(lcgFiles: Collection<LcgFile>?) {
        super.cut(lcgFiles)
        showPasteBarIfNeed()
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        mMenu = menu
        mMenuInflater = inflater
        // Items appear only when the user is logged in, the list has files and edit mode is off.
        // loadDataEnd and onDestroyActionMode invalidate the menu so this check runs again.
        if (LsfWrapper.isUserLogin(activity) && !adapter.isEmpty && !mEditModeView.isInActionMode) {
            // While the paste bar is showing only the "new folder" action is offered
            val isPaste = mBottomToolBarView != null && mBottomToolBarView!!.isPasteBarShowing
            if (isPaste) {
                val addAction = menu.add(Menu.NONE, R.id.menu_item_new_folder, 0, R.string.new_folder)
                addAction?.setIcon(R.drawable.cloud_add_folder_btn)
                addAction?.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS)
            } else {
                inflater.inflate(R.menu.fragment_cloud_main, menu)
            }
        }
    }

    override fun openDoc(lcgFile: LcgFile, extra: String?) {
        startActivity(Intent(requireContext(), DocPreviewActivity::class.java).apply {
            putExtra("SOURCE", pageInfo)
            putExtra("DOC", lcgFile)
        })
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Every branch handled here returns true; unknown ids fall through to the base class.
            android.R.id.home -> activity?.finish()
            R.id.menu_item_new_folder -> addFolder()
            R.id.cloud_disk_add_short_cut -> {
                val context = requireContext()
                val shortcutId = "SHORTCUT_CLOUD_DISK_ID"
                val shortLabel = getString(R.string.cloud_disk)
                val iconResourceId = IconCompat.createWithResource(
                    activity, R.drawable.shortcut_clouddisk
                )
                // addShortCutOnHome returns false when the launcher cannot pin the shortcut, and a
                // toast then reports that it is unsupported.
                if (
                    !addShortCutOnHome(
                        context, CloudMainActivity::class.java, shortcutId, shortLabel, iconResourceId
                    )
                ) {
                    ToastUtil.showMessage(activity, R.string.photo_short_cut_not_support)
                }
            }
            R.id.cloud_disk_recycle -> {
                LogUtil.d(TAG, TAG)
                V5TraceEx.clickEventPage(pageInfo ?: "", "LeD_Recyclebin", null, null, null)
                if (checkActivity()) {
                    activity?.apply {
                        startActivity(Intent(activity, RecycleActivity::class.java))
                    }
                }
            }
            R.id.cloud_disk_short -> showSortDialog()
            else -> return super.onOptionsItemSelected(item)
        }
        return true
    }

    private fun onItemClick(position: Int) {
        // In edit mode a tap toggles that item's selection, using the position as the id, and does
        // not open the file.
        if (mEditModeView.isInActionMode) {
            mEditModeView.onItemCheckedStateChanged(mGvContent, position, position.toLong())
            return
        }
        // A position without an LcgFile at it is logged and ignored.
        val lcgFile = adapter.getItem(position) as? LcgFile
        if (lcgFile == null) {
            LogUtil.d(TAG, "onItemClick position $position")
            return
        }
        LogUtil.d(TAG, "onItemClick position $position  ${lcgFile.absolutePath}}")
        // Opens the file with the same "11" value that pageSource returns.
        openFile(lcgFile, "11")
    }

    /**
     * With invalidateListView set, action 11 with a non-empty collection removes those files
     * locally and refreshes the adapter. Any other action reloads silently without the spinner.
     * Action 14 hides the paste bar whether or not the list was invalidated.
     */
    override fun updateUI(action: Int, invalidateListView: Boolean, lcgFile: Collection<LcgFile>?) {
        if (invalidateListView) {
            if (action == 11 && !lcgFile.isNullOrEmpty()) {
                lcgFile.forEach {
                    mSubFiles?.remove(it)
                }
                adapter.updateFiles(mSubFiles?.toTypedArray())
            } else {
                loadSubFolder(false, false, false, false)
            }
        }
        if (action == 14) hidePasteBar()
    }

    private fun loadSubFolder(
        showLoading: Boolean, taskRunning: Boolean, notify: Boolean, freshLpsut: Boolean
    ) {
        // The spinner is shown right after the request is sent; onLoadSubFoldersResult hides it
        // again for both success and error.
        viewModel.loadSubFolder(null, taskRunning, notify, freshLpsut)
        showLoading(showLoading)
    }

    private fun onLoadSubFoldersResult(result: Result<*>) {
        when (result) {
            is Result.Success -> {
                val subFolderEntry = result.data as LeDiskViewModel.SubFolderEntry
                mSubFiles = subFolderEntry.subFolders?.toMutableList()
                adapter.updateFiles(subFolderEntry.subFolders?.toTypedArray())
                // Adapter state saved in onSaveInstanceState is restored once. savedInstanceState
                // is then set to null, so later loads keep the live state.
                if (savedInstanceState != null) {
                    adapter.onRestoreSavedState(savedInstanceState)
                    savedInstanceState = null
                }
                loadDataEnd(subFolderEntry.taskRunning)
                // With position -1, edit mode recounts its selection against the new data.
                if (mEditModeView.isInActionMode) mEditModeView.onItemCheckedStateChanged(
                    mGvContent, -1, -1
                )
                // The activity's overlay is offered only when the root has at least one entry.
                if (!mSubFiles.isNullOrEmpty()) (activity as? CloudMainActivity)?.addOverlayViewIfNeed()
                if (subFolderEntry.notify) ProgressEventHelper.notifyTaskEventImmediately()
            }
            is Result.Error -> {
                // On error, the SubFolderEntry comes from extra, not data. The error view is shown
                // only if the network is really down.
                val subFolderEntry = result.extra as LeDiskViewModel.SubFolderEntry
                loadDataEnd(subFolderEntry.taskRunning)
                if (!NetworksUtil.isNetworkAvailable(context)) {
                    showNetErrorView(true)
                }
            }
            else -> {
                // The loader has no progress result, so any other Result type ends in this
                // exception.
                throw IllegalArgumentException("loadSubFolder do not support progress")
            }
        }
        showLoading(false)
    }

    override fun showLoading(show: Boolean) {
        mLoadingBar.visibility = if (show) VISIBLE else GONE
    }

    private fun addFolder() {
        V5TraceEx.clickEventPage(pageInfo ?: "", "NewFolder", null, null, null)
        newFolder(LcgFS.diskInstance.fetchRoot())
    }

    @DialogEvent(anchor = "ItemDialog")
    private fun onItemDialogClick(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss()
        when (which) {
            SortBy.Name.ordinal -> sort(R.id.cloud_disk_sort_name)
            SortBy.Size.ordinal -> sort(R.id.cloud_disk_sort_size)
            SortBy.Time.ordinal -> sort(R.id.cloud_disk_sort_time)
            SortBy.Type.ordinal -> sort(R.id.cloud_disk_sort_type)
        }
    }

    private fun showSortDialog() {
        // Four slots, each filled at the ordinal of its sort key, so the dialog lists them in enum
        // order and defaultItem marks the current key.
        var array = arrayOfNulls<String>(4)
        array[SortBy.Name.ordinal] = getString(R.string.by_name)
        array[SortBy.Size.ordinal] = getString(R.string.by_size)
        array[SortBy.Time.ordinal] = getString(R.string.by_time)
        array[SortBy.Type.ordinal] = getString(R.string.by_type)

        showDialog(
            ItemsDialogFragment(), DialogHelper.ArgsBuilder().negativeBtn(
                getString(
                    android.R.string.cancel
                )
            ).defaultItem(adapter.mSortBy.ordinal).items(array).btnStyle(2).anchor("ItemDialog")
                .build()
        )
    }

    /**
     * The second argument to adapter.sort is the descending flag, as onCreateView's restore shows.
     * Name and type sort ascending; size and time sort descending. For example, "by size" leads to
     * sort(Size, true).
     */
    private fun sort(sortMethod: Int) {
        when (sortMethod) {
            R.id.cloud_disk_sort_name -> {
                V5TraceEx.clickEventPage(pageInfo ?: "", "Sort", null, SortBy.Name.name, null)
                adapter.sort(SortBy.Name, false)
            }
            R.id.cloud_disk_sort_size -> {
                V5TraceEx.clickEventPage(pageInfo ?: "", "Sort", null, SortBy.Size.name, null)
                adapter.sort(SortBy.Size, true)
            }
            R.id.cloud_disk_sort_time -> {
                V5TraceEx.clickEventPage(pageInfo ?: "", "Sort", null, SortBy.Time.name, null)
                adapter.sort(SortBy.Time, true)
            }
            R.id.cloud_disk_sort_type -> {
                V5TraceEx.clickEventPage(pageInfo ?: "", "Sort", null, SortBy.Type.name, null)
                adapter.sort(SortBy.Type, false)
            }
        }
    }

    private fun operateViewByActionMode(isActionMode: Boolean) {
        // In edit mode the bottom toolbar is visible and the upload button is hidden. Outside edit
        // mode the button appears only if there are files.
        mBottomToolBarView?.setVisibility(isActionMode)
        mIvUpload.visibility = if (isActionMode || adapter.isEmpty) GONE else VISIBLE
    }

    override fun onCreateActionMode(mode: ViewGroup?, position: Int) {
        // The home-up arrow is hidden during edit mode. onDestroyActionMode shows it again and
        // rebuilds the menu, which edit mode suppresses.
        if (checkActivity()) (activity as? AppCompatActivity)?.supportActionBar!!.setDisplayHomeAsUpEnabled(
            false
        )
        mIFragmentInteractionListener?.setEditMode(true)
        operateViewByActionMode(true)
    }

    override fun onDestroyActionMode(view: ViewGroup?) {
        if (checkActivity()) {
            (activity as? AppCompatActivity)?.supportActionBar!!.setDisplayHomeAsUpEnabled(
                true
            )
            activity?.invalidateOptionsMenu()
        }
        mIFragmentInteractionListener?.setEditMode(false)
        operateViewByActionMode(false)
    }

    override fun closeActionMode() {
        mEditModeView.closeActionMode()
    }

    override fun updateBottomToolBar() {
        mBottomToolBarView?.updateBottomToolBar()
    }

    /**
     * The current folder is always the disk root, which is also where paste and new folder act.
     */
    override val currentFile: LcgFile?
        get() = LcgFS.diskInstance?.fetchRoot()

    /**
     * Back closes edit mode first and is consumed; only outside edit mode does the base class
     * handle it.
     */
    override fun onBackPressedConsumed(): Boolean {
        if (mEditModeView.isInActionMode) {
            closeActionMode()
            return true
        }
        return super.onBackPressedConsumed()
    }

    override fun filterBottomToolBar(bottomToolBar: BottomToolBar) {
        // The upload and extract items are removed from this page's bottom toolbar.
        bottomToolBar.removeItemById(R.id.toolbar_item_upfile)
        bottomToolBar.removeItemById(R.id.toolbar_item_extract)
    }

    override val isInSelectMode: Boolean
        get() = selectMode

    override fun startRestore(lcgFiles: Collection<LcgFile>) {
        // Restoring from the cloud disk is carried out as a download of the given files.
        startDownLoad(lcgFiles)
    }

    override fun setResult(destFile: LcgFile?) {
        LogUtil.e(TAG, "setResult when ${activity?.title ?: null} background")
    }

    override fun onEvent(event: ProgressEvent) {
        // While the activity is unavailable, events are not applied. Only status 4 is remembered,
        // through sDataChanged, so that onResume reloads.
        if (!checkActivity()) {
            LogUtil.d(TAG, "onEvent $event ignored")
            if (event.status == 4) {
                sDataChanged = true
            }
            return
        }
        super.onEvent(event)
        LogUtil.d(TAG, "onEvent : $event , isRunning : ${event.isRunning}")
        // Restore progress updates that file's value, set to 100 once the task has stopped, and
        // then refreshes the adapter through the throttle.
        if (event.taskType == TaskHolder.TaskType.RESTORE) {
            adapter.updateFileTransferProgress(
                event.uuid, if (event.isRunning) event.progress.toDouble() else 100.0
            )
            pendingNotifyDataSetChanged()

        } else if (event.taskType == TaskHolder.TaskType.BACK && event.destUUID == "-1" && !event.isRunning) {
            LogUtil.d(TAG, "need refresh content")
            // A BACK task with destUUID "-1" that has stopped running schedules a delayed reload
            // of the root.
            pendingLoadSubFolder()
        }
    }

    private fun pendingNotifyDataSetChanged() {
        //刷新频率不能大于1S
        if (System.currentTimeMillis() - lastTime > 1000) {
            mHandler.removeCallbacks(pendingNotifyRunnable)
            pendingNotifyRunnable.run()
            lastTime = System.currentTimeMillis()
        } else {
            mHandler.removeCallbacks(pendingNotifyRunnable)
            mHandler.postDelayed(pendingNotifyRunnable, 1000)
        }
    }

    private val pendingNotifyRunnable = Runnable {
        LogUtil.d(TAG, " pendingNotifyRunnable start----------->")
        // Does nothing if the fragment has no activity. Otherwise the refresh is sent to the UI
        // thread.
        activity?.runOnUiThread {
            adapter.notifyDataSetChanged()
        }
    }

    private fun pendingLoadSubFolder() {
        // Debounces reloads: each call replaces the pending one, so a burst of finished tasks
        // triggers one reload 1000 ms after the last of them.
        mHandler.removeCallbacks(pendingLoadSubFolder)
        mHandler.postDelayed(pendingLoadSubFolder, 1000)
    }

    private val pendingLoadSubFolder = Runnable {
        LogUtil.d(TAG, "need refresh content pendingLoadSubFolder start----------->")

        // Reloads without the spinner and with taskRunning true, so the resulting loadDataEnd does
        // not start page tracking.
        loadSubFolder(false, true, false, false)
    }
}
