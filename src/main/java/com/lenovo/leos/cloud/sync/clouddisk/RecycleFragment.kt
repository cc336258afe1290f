/*
 * Shows the cloud disk recycle bin as a list and lets the user pick entries to restore or to
 * delete for good. onCreateView builds the grid and bottom bar and asks the view model for the
 * recycle files. The recycleFiles LiveData feeds onFetchResult, which fills the adapter and opens
 * selection mode. recover sends the checked files to the view model, and recoverLiveData brings
 * the outcome back to onRecoverResult, which reloads the list on success or offers more space when
 * storage runs out. share, paste, startRestore and setResult all throw
 * UnsupportedOperationException.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.os.Bundle
import android.view.LayoutInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Observer

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.clouddisk.view.BottomToolBarView
import com.lenovo.leos.cloud.sync.clouddisk.view.EditModeView
import com.lenovo.leos.cloud.sync.clouddisk.view.LcgFilesAdapter
import com.lenovo.leos.cloud.sync.clouddisk.view.RecycleLcgFilesAdapter
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment
import com.lenovo.leos.cloud.sync.common.widget.BottomBarItem
import com.lenovo.leos.cloud.sync.common.widget.BottomToolBar
import com.lenovo.leos.cloud.sync.common.widget.FmGridView
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.filemanager.sync.LcgFS
import com.syteza.filemanager.sync.LcgFile
import com.syteza.filemanager.sync.inter.LcgFarBool

import java.util.ArrayList
import java.util.TreeMap

/**
 * Acts as presenter for both the bottom tool bar and the edit mode view, and as the callback for
 * the space payment dialog opened by showSpaceTipDialog.
 */
class RecycleFragment : NStorageDetailFragment() ,
    BottomToolBarView.Presenter,
    EditModeView.Presenter ,
    PayFinishCallBack {
    companion object {
        const val TAG = "RecycleFragment"
    }

    private var mBottomToolBarView: BottomToolBarView? = null
    private lateinit var mGvContent: FmGridView
    private var emptyHint: TextView? = null

    /**
     * Created lazily on first use, which must come after onCreateView assigns mGvContent; any
     * earlier access hits the uninitialized lateinit and throws.
     */
    private val adapter: RecycleLcgFilesAdapter by lazy { RecycleLcgFilesAdapter(mGvContent) }
    private val mEditModeView: EditModeView by lazy { EditModeView(mGvContent, this) }
    private lateinit var loadingBar: View

    override val pageInfo: String?
        get() = "LeD_Recyclebin"

    override val title: Int
        get() = R.string.v53_photo_recycle

    /**
     * Runs when selection mode starts. It hides the up arrow, tells the host it is in edit mode
     * and shows the bar with the restore and delete buttons. The `!!` throws if the activity has
     * no support action bar.
     */
    override fun onCreateActionMode(mode: ViewGroup?, position: Int) {
        if (checkActivity()) {
            (activity as? AppCompatActivity)?.supportActionBar!!.setDisplayHomeAsUpEnabled(false)
        }
        mIFragmentInteractionListener?.setEditMode(true)
        showPasteBarIfNeed()
    }

    /**
     * The one-argument delete passes no title or message. warningDelete instead calls the
     * three-argument form with warning texts.
     */
    override fun delete(lcgFiles: Collection<LcgFile>?) {
        super.delete(lcgFiles, null,null)
    }

    /**
     * Undoes onCreateActionMode: restores the up arrow, clears the host's edit flag and hides the
     * bottom bar.
     */
    override fun onDestroyActionMode(mode: ViewGroup?) {
        if (checkActivity()) {
            (activity as? AppCompatActivity)?.supportActionBar!!.setDisplayHomeAsUpEnabled(true)
        }
        mIFragmentInteractionListener?.setEditMode(false)
        hidePasteBar()
    }

    /**
     * Does nothing, because the bar's buttons are set once in initBottomOps.
     */
    override fun updateBottomToolBar() {
    }

    /**
     * Removes the upload, extract and share items, which the recycle bin doesn't offer, from the
     * shared tool bar.
     */
    override fun filterBottomToolBar(bar: BottomToolBar) {
        bar.run {
            removeItemById(R.id.toolbar_item_upfile)
            removeItemById(R.id.toolbar_item_extract)
            removeItemById(R.id.toolbar_item_share)
        }
    }

    /**
     * The recycle bin has no current folder and no pick-a-file mode, so these report false and
     * null.
     */
    override val isInSelectMode: Boolean
        get() = false

    override fun share(lcgFiles: Collection<LcgFile>) {
        throw UnsupportedOperationException("share")
    }

    override fun setResult(destFile: LcgFile?) {
        throw UnsupportedOperationException("setResult")
    }

    override fun startRestore(lcgFiles: Collection<LcgFile>) {
        throw UnsupportedOperationException("startRestore")
    }

    override val currentFile: LcgFile?
        get() = null

    override fun paste() {
        throw UnsupportedOperationException("paste")
    }

    override fun onActivityCreated(savedInstanceState: Bundle?) {
        super.onActivityCreated(savedInstanceState)
        setHasOptionsMenu(true)
        LogUtil.w(TAG, " onActivityCreated userVisibleHint : $userVisibleHint")
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        // Stores the selection mode flag, which onFetchResult reads back through
        // savedInstanceState after the next load.
        outState.putBoolean("Action_Mode", mEditModeView.isInActionMode)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Both observers use the view's lifecycle, so they stop when the view is destroyed.
        // LiveData hands over its latest value when the observer becomes active, so a fetch
        // started in onCreateView is not lost.
        viewModel.recycleFiles.observe(viewLifecycleOwner, Observer { result ->
            onFetchResult(result)
        })
        viewModel.recoverLiveData.observe(viewLifecycleOwner, Observer { result ->
            onRecoverResult(result)
        })

    }

    override fun closeActionMode() {
        mEditModeView.closeActionMode()
    }

    /**
     * Back first leaves selection mode and only then falls through to the default handling.
     */
    override fun onBackPressedConsumed(): Boolean {
        if (mEditModeView.isInActionMode) {
            closeActionMode()
            return true
        }
        return super.onBackPressedConsumed()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // The home arrow closes the whole screen rather than going up a folder.
            android.R.id.home -> {
                activity?.finish()
                return true
            }
        }
        return super.onOptionsItemSelected(item)
    }

    /**
     * Outside selection mode a plain tap does nothing. Inside it, the tap toggles the row's check,
     * with the position also used as the id.
     */
    private fun onItemClick(position:Int){
        if(mEditModeView.isInActionMode){
            mEditModeView.onItemCheckedStateChanged(mGvContent, position, position.toLong())
        }
    }

    override fun trackPageStart() {
        // Page start and end events are sent under pageInfo, or an empty string if pageInfo is
        // null. The end event also carries cost.
        V5TraceEx.pageViewEventV57(pageInfo?:"", "2", "0", null, null)
    }

    override fun trackPageEnd() {
        V5TraceEx.pageViewEventV57(pageInfo?:"", "3", cost, null, null)
    }

    private fun showPasteBarIfNeed() {
        mBottomToolBarView?.showPasteBar()
    }

    private fun hidePasteBar() {
        mBottomToolBarView?.hidePasteBar()
    }
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
         val view = inflater.inflate(R.layout.fragment_cloud_scan, container, false)
        if(view != null){
            emptyHint = view.findViewById(R.id.empty_view_hint)
            emptyHint?.setText(R.string.dir_is_empty)
            loadingBar = view.findViewById(R.id.loadingBar)
            mGvContent = view.findViewById(R.id.fragment_cloud_scan_gv)
            mGvContent.setEmptyView(view.findViewById(R.id.cloud_file_empty))

            mGvContent.setAdapter(adapter.initViewStyle(LcgFilesAdapter.ViewStyle.LIST_VIEW))
            mGvContent.setOnItemClickListener { parent, view, pos, id -> onItemClick(pos) }
            mGvContent.setFmMultiChoiceModeListener { position, id, checked ->
                mEditModeView.onItemCheckedStateChanged(mGvContent, position, id)
            }
            // The grid's own choice mode is off. Checks are tracked through FmGridView's
            // multi-choice listener and EditModeView.
            mGvContent.choiceMode = AbsListView.CHOICE_MODE_NONE
            // In this bar the confirm button becomes Restore and the cancel button becomes Delete.
            mBottomToolBarView = object : BottomToolBarView(mGvContent, this@RecycleFragment) {
                override fun initBottomOps(confirmBtn: BottomBarItem?, cancelBtn: BottomBarItem?) {
                    confirmBtn?.setText(R.string.v53_photo_recycle_restore)
                    confirmBtn?.setImageResource(view.resources.getDrawable(R.drawable.ic_menu_recover_normal))
                    cancelBtn?.setText(R.string.delete)
                    cancelBtn?.setImageResource(view.resources.getDrawable(R.drawable.ic_menu_delete_normal_84))
                }

                // Always returns true, so every click counts as handled, even for ids not matched
                // here.
                override fun onBottomBarItemClicked(selectedId: Int): Boolean {
                    when (selectedId) {
                        R.id.cancelButton -> {
                            warningDelete()
                        }

                        R.id.pasteButton -> {
                            recover()
                        }
                    }
                    return true
                }
            }
            mBottomToolBarView?.initToolBar(view)
            // A long press starts selection mode with the pressed row as the first checked item.
            mGvContent.setOnItemLongClickListener { parent, view, position, id ->
                mEditModeView.onCreateActionMode(mIFragmentInteractionListener?.getEditView(), position, true)
            }
            // The first load runs as soon as the views exist. The result arrives through the
            // observer added in onViewCreated.
            loadSubFolder();
        }
        return view
    }

    /**
     * updateUI calls this with both flags false to reload without the spinner. freshContent and
     * the first load use the defaults.
     */
    private fun loadSubFolder(showLoading:Boolean = true, freshLpsut:Boolean = true){
        viewModel.fetchRecycleFiles(freshLpsut)
        showNetError(false)
        showLoading(showLoading)
    }

    private fun onFetchResult(result: Result<TreeMap<Long, MutableList<LcgFile>>>) {
        if (result is Result.Success) {
            val data = result.data
            adapter.addAll(data)
            // Re-enter edit mode once the list is filled, unless a saved state says otherwise
            savedInstanceState?.run {
                if(getBoolean("Action_Mode", true) && !adapter.isEmpty){
                    mEditModeView.onCreateActionMode(mIFragmentInteractionListener?.getEditView(), 0, false)
                }
                // Clearing the saved state makes it apply only to the first load after a restore.
                // Later loads take the branch below.
                savedInstanceState = null
            }?:let {
                // With no saved state and no restore from a bundle, a non-empty list opens
                // straight in selection mode at row 0.
                if(!mRestoreFromBundle && !adapter.isEmpty){
                    mEditModeView.onCreateActionMode(mIFragmentInteractionListener?.getEditView(), 0, false)
                }
            }
        } else {
            // On failure the network error view is shown. The spinner is hidden on both paths.
            showNetError(true)
            LogUtil.e(TAG, "loadSubFolder onError " + result)
        }
        showLoading(false)
    }

    /**
     * Selection mode closes before the reload so no checks are left on rows that change.
     */
    private fun freshContent(){
        closeActionMode()
        loadSubFolder()
    }

    override fun showLoading(show: Boolean) {
        // loadingBar is lateinit, so calling this before onCreateView throws.
        loadingBar.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * A result code of 0 retries the restore with whatever rows are still checked.
     */
    override fun onPayFinish(code: Int, info: String?, obj: Any?) {
        if(code == 0){
            recover()
        }
    }
    /**
     * The dialog shows the space the disk needs next to what is free.
     */
    private fun showSpaceTipDialog(){
        SpaceWebViewDialogFragment()
            .setSpaceInfo(LcgFS.diskInstance.needSize,LcgFS.diskInstance.available())
            .setEventType(2)
            .setPageFrom(pageInfo ?: "")
            .show(childFragmentManager, SpaceWebViewDialogFragment::class.java.simpleName)
    }

    fun recover(){
        V5TraceEx.clickEventPage(pageInfo?:"", "Restore", null, null, null)
        // checkedItemPositions can keep unchecked positions with the value false. Only true
        // entries are collected, each keyed by adapter position. Example: {2:true, 5:false,
        // 7:true} collects the items at rows 2 and 7.
        val checkedItemPositions = mGvContent.checkedItemPositions
        val list = ArrayList<LcgFile>()
        val length = checkedItemPositions?.size() ?: 0
         checkedItemPositions?.run {
            for (i in 0 until length) {
                if (valueAt(i)) {
                    (adapter.getItem(keyAt(i)) as? LcgFile)?.run {
                        list.add(this)
                    }
                }
            }
        }
        // With nothing checked, a toast is shown and no request is sent.
        if (list.isEmpty())  {
            ToastUtil.showMessage(activity, R.string.listview_title_no_item_selected)
            return;
        }
        viewModel.recover(list,pageInfo)
        // The loading dialog stays up until onRecoverResult hides it in its finally block.
        showLoadingDialog(true)
    }


    private fun onRecoverResult(result: Result<LcgFarBool?>){
        try {
            val msg =  R.string.recycle_recover_failed
            if (result is Result.Success) {
                // The list reloads only when the server confirms success. A Success without that
                // flag still shows the failure toast.
                if(result.data?.isSuccess == true){
                    freshContent()
                }
                ToastUtil.showMessage(activity, if(result.data?.isSuccess == true) R.string.recycle_recover_success else msg)
            } else if (result is Result.Error<*>) {
                // If the error extra carries USERSPACE_NOT_ENOUGH, the space dialog opens.
                // Finishing payment there reaches onPayFinish and retries the restore.
                if ((result.extra as LcgFarBool?)?.errCode == "USERSPACE_NOT_ENOUGH") {
                    showSpaceTipDialog();
                }else{
                    ToastUtil.showMessage(activity,  R.string.recycle_recover_failed)
                }
                LogUtil.w(TAG, "error " + result)
            }
        }finally {
            // Runs on every outcome, even if showing a toast throws, so the dialog never stays
            // open.
            showLoadingDialog(false)
            // Drop the delivered result so it is not replayed, then observe again
            val data = viewModel.recoverLiveData
            data.clear(viewLifecycleOwner)
            viewModel.recoverLiveData.observe(viewLifecycleOwner, Observer {
                obj -> onRecoverResult(obj)
            })
        }
    }

    /**
     * Collects the checked rows the same way recover does, then hands them to delete with a
     * warning title and message.
     */
    fun warningDelete(){
        V5TraceEx.clickEventPage(pageInfo?:"", "Delete", null, null, null)
        val checkedItemPositions = mGvContent.checkedItemPositions
        val list = ArrayList<LcgFile>()
        val length = checkedItemPositions?.size() ?: 0
        checkedItemPositions?.run {
            for (i in 0 until length) {
                if (valueAt(i)) {
                    (adapter.getItem(keyAt(i)) as? LcgFile)?.run {
                        list.add(this)
                    }
                }
            }
        }
        if (list.isEmpty())  {
            ToastUtil.showMessage(activity, R.string.listview_title_no_item_selected)
            return;
        }
        // Throws if the fragment is detached from its activity when the button is pressed.
        val title = activity!!.getString(R.string.recycle_delete_warning_title)
        val message = activity!!.getString(R.string.recycle_delete_warning_content)
        delete(list,title,message);
    }

    override fun updateUI(action: Int, invalidateListView: Boolean, lcgFile: Collection<LcgFile>?) {
        // Only action 11 causes a reload, done without the spinner or its other flag. Every other
        // action is ignored.
        if(action == 11){
            loadSubFolder(false,false)
        }
    }

}
