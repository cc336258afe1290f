/*
 * Runs a search screen that looks up a typed filter in the local search storage and on the cloud
 * disk, and shows both sets of results in one grid. Submitting a query in the action-bar search
 * view calls startSearch. It issues a fresh id in proid, loads local matches on a background
 * dispatcher, then asks LcgFS for cloud matches, and drops any result whose id is no longer
 * current. The searchResult flags track completion, and once all are set signalEnd hides loading,
 * shows the empty view if needed and starts the page timer that trackPageEnd reports.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.lifecycle.lifecycleScope
import com.lenovo.leos.cloud.lcp.common.ProgressEvent
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.FileInfo
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.IStorage
import com.lenovo.leos.cloud.sync.clouddisk.absstorage.StorageFactory
import com.lenovo.leos.cloud.sync.clouddisk.controller.OpenFile
import com.lenovo.leos.cloud.sync.clouddisk.model.SearchItem
import com.lenovo.leos.cloud.sync.clouddisk.view.SearchAdapter
import com.lenovo.leos.cloud.sync.common.widget.FmGridView
import com.lenovo.leos.cloud.sync.common.widget.FmSearchView
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.filemanager.sync.LcgFS
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.delay
import kotlinx.coroutines.withContext
import java.util.UUID

class SearchFragment : NStorageDetailFragment() {

    companion object {
        const val TAG = "SearchFragment"
    }

    /**
     * Resolved on first use by casting the host activity, so it must not be touched before the
     * fragment is attached.
     */
    internal val searchStorage: IStorage by lazy {
        StorageFactory.getStorage(activity as Context, IStorage.Name.SEARCH)
    }

    private var mFmSearchView: FmSearchView? = null
    private lateinit var listView: FmGridView

    private var beforeSearchView: View? = null
    private var emptyView: View? = null
    private var loadingView: View? = null
    private var netErrorView: View? = null

    /**
     * Lazy because it needs listView, which is only assigned in onCreateView, so the adapter must
     * not be used before the view exists.
     */
    private val searchAdapter by lazy {
        SearchAdapter(listView)
    }

    /**
     * One completion flag per search source; the search counts as ended only when every flag is
     * true, and signalStart clears only index 0.
     */
    private val searchResult = arrayOf(true, true)

    /**
     * Token for the current search, replaced on each start so coroutines of an older search can
     * tell they are stale.
     */
    private var proid: String? = null
    private var searchStartTimestamp: Long = 0
    private var searchPageStartTimestamp: Long = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        inflater.inflate(R.menu.fragment_search, menu)

        val searchItem = menu.findItem(R.id.menu_item_search)
        val searchView = searchItem?.actionView as? FmSearchView
        if (searchView != null) {
            mFmSearchView = searchView
            searchView.setIconifiedByDefault(false)
            searchView.setQueryHint(getString(R.string.search_edit_hint))
            searchView.setOnQueryTextListener(object : FmSearchView.OnQueryTextListener {
                override fun onQueryTextSubmit(query: String?): Boolean {
                    LogUtil.d(TAG, "onQueryTextSubmit $query")
                    startSearch(query)
                    return true
                }

                override fun onQueryTextChange(newText: String?): Boolean {
                    // Clearing the text returns to the start view, which also empties the adapter;
                    // returning false leaves default handling in place.
                    if (newText != null && newText.isEmpty()) {
                        showStartSearchView(true)
                    }
                    return false
                }

            })
            // Closing the search view leaves the screen through the activity's back handling, and
            // returning true consumes the close.
            searchView.setOnCloseListener {
                if(checkActivity()){
                    activity!!.onBackPressed()
                }
                return@setOnCloseListener true
            }
        }

        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * Reports how long results were shown, e.g. a search finishing at 1000 ms and leaving at 4000
     * ms sends "3000", then resets so the same period is not reported twice.
     */
    override fun trackPageEnd() {
        if(searchPageStartTimestamp != 0L){
            V5TraceEx.contentShowEvent(
                    "__Page__", pageInfo?:"", source, "T","3",
                    (System.currentTimeMillis()-searchPageStartTimestamp).toString())
            searchPageStartTimestamp = 0
        }
    }

    /**
     * Resetting the page timestamp means time spent on previous results is dropped, not reported,
     * once a new search begins.
     */
    private fun signalStart(){
        searchResult[0] = false
        proid = UUID.randomUUID().toString()
        searchStartTimestamp = System.currentTimeMillis()
        if(searchPageStartTimestamp != 0L){
            searchPageStartTimestamp = 0
        }
    }
    /**
     * Out-of-range indexes are ignored; the end-of-search UI work runs only when this call
     * completes the last pending flag.
     */
    private fun signalEnd(index: Int, error: Boolean = false){
        if(index in 0 until searchResult.size){
            searchResult[index] = true
        }

        if(isSearchEnd()){
            hideInputMethod()
            showLoading(false)
            val fmSearchView = mFmSearchView
            if(fmSearchView == null){
                LogUtil.e(TAG, "already quit search mode when search result")
            }else{
                fmSearchView.setSearchDone()
            }

            showEmptyViewIfNeed()
            // Starts the results-visible period measured by trackPageEnd.
            searchPageStartTimestamp = System.currentTimeMillis()
        }
    }

    override fun showNetError(show: Boolean) {
        if(!show){
            netErrorView?.visibility = View.GONE
            return
        }

        // The error view replaces the empty view only after the search has ended and no local
        // results were found, so local matches stay visible when the cloud part fails.
        if(show && isSearchEnd() && searchAdapter.getLocalCount()<=0){
            LogUtil.w(TAG, "network error")
            emptyView?.visibility = View.GONE
            netErrorView?.visibility = View.VISIBLE
        }
    }

    private fun isSearchEnd(): Boolean{
        for (result in searchResult){
            if(!result)return false
        }
        return true
    }

    private fun reSearch(){
        showNetError(false)
        mFmSearchView?.retry()
    }

    private fun startSearch(filter: String?){
        if(filter == null) {
            LogUtil.e(TAG, "startSearch filter is null")
            return
        }

        // signalStart must run before the id is captured below, since it is what generates the new
        // proid.
        signalStart()
        showStartSearchView(false)
        showLoading(true)

        searchAdapter.clear()
        val searchId = proid

        lifecycleScope.launchWhenStarted {
            val searchItems : List<SearchItem> = withContext(Dispatchers.Default) {
                val lists = searchStorage.getItemList(filter)
                lists.map { SearchItem(it, null) }
            }
            // A newer search replaced proid while local items were loading, so these results are
            // discarded.
            if (searchId != proid) return@launchWhenStarted
            searchAdapter.addAll(searchItems)
            showLoading(false)

            // apply returns the disk instance itself, so onError after the elvis runs only when
            // there is no disk instance; a null search result goes to onError inside the block.
            LcgFS.diskInstance?.apply{
                val result = search(filter, fetchRoot())
                // Checked again because the cloud search can outlast a newer query.
                if (searchId != proid) return@launchWhenStarted
                if (result != null){
                    val searchItems = result.map { SearchItem(null, it) }
                    searchAdapter.addAll(searchItems)
                    signalEnd(0)
                }else{
                    onError()
                }
            } ?: onError()
        }
    }

    private fun onError(){
        // Marks the search ended first so that showNetError below sees isSearchEnd as true and can
        // show the error view.
        signalEnd(0, true)
        showNetError(true)
    }

    override fun showLoading(show: Boolean){
        loadingView?.visibility = if(show) View.VISIBLE else View.GONE
    }

    private fun showStartSearchView(show: Boolean){
        beforeSearchView?.visibility = if(show) View.VISIBLE else View.GONE
        if(show){
            // Returning to the start view drops earlier results and hides the no-result hint.
            searchAdapter.clear()
            emptyView?.visibility = View.GONE
        }
    }

    private fun showEmptyViewIfNeed(){
        emptyView?.visibility = if(searchAdapter.isEmpty) View.VISIBLE else View.GONE
    }

    private fun publishSubject(position: Int){
            // Waits 500 ms before handling the click; launchWhenCreated keeps it suspended while
            // the lifecycle is below CREATED.
            lifecycleScope.launchWhenCreated {
                delay(500)
                onItemClick(position)
            }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val rootView = inflater.inflate(R.layout.fragment_search, container, false) ?: return null
        listView = rootView.findViewById(R.id.local_upload_listview)
        listView.setOnItemClickListener { parent, view, position, id -> publishSubject(position)}
        rootView.findViewById<TextView>(R.id.empty_view_hint).setText(R.string.search_no_result)

        //before search view
        beforeSearchView = rootView.findViewById(R.id.search_start)

        //loading view
        rootView.findViewById<TextView>(R.id.loading_text).setText(R.string.searching)

        //empty view
        emptyView = rootView.findViewById(R.id.search_empty)

        listView.setEmptyView(emptyView)
        listView.adapter = searchAdapter

        //loading view
        loadingView = rootView.findViewById(R.id.loading)
        //net error view
        netErrorView = rootView.findViewById(R.id.cloud_file_net_error)
        rootView.findViewById<View>(R.id.btnReload).setOnClickListener {
                reSearch()
        }

        // Initial state: start hint visible, loading and network error hidden.
        showStartSearchView(true)
        showLoading(false)

        showNetError(false)

        return rootView
    }

    override val title: Int
        get() = android.R.string.search_go

    private fun onItemClick(position: Int){
        // A position without a SearchItem is logged and ignored.
        val searchItem = searchAdapter.getItem(position) as? SearchItem
        if(searchItem == null) {
            LogUtil.e(TAG, "onItemClick position $position")
            return
        }

        hideInputMethod()
        // Local items carry a FileInfo and cloud items a category entry, so each branch relies on
        // the matching field being non-null.
        if(searchItem.isLocal){
            val fileInfo = searchItem.localFile!!
            if(fileInfo.isDir){
                scanLocalDir(fileInfo)
            }else {
                openLocalFile(fileInfo)
            }
        }else{
            LogUtil.d(TAG, "onItemClick position $position  ${searchItem.categoryEntry?.absolutePath}}")
            openFile(searchItem.categoryEntry!!, "12")
        }
    }

    private fun openLocalFile(file: FileInfo){
        val ret = OpenFile.getInstance().start(activity, file.filePath){
            LogUtil.d(TAG,"openLocalFile ${file.filePath} cancel")
        }
        LogUtil.d(TAG,"openLocalFile ${file.filePath}  ret $ret")
    }

    private fun scanLocalDir(file : FileInfo){

    }

    override fun onEvent(event: ProgressEvent) {
        super.onEvent(event)
        LogUtil.d(TAG, "$event")

        if(checkActivity()){
            val uuid = event.uuid
            val progress = event.progress
            // Stopped transfers are shown as complete by passing 100.0 instead of the last
            // reported progress.
            searchAdapter.updateFileTransferProgress(uuid, if(event.isRunning) progress.toDouble() else 100.0)
            // The refresh is posted to the UI thread so it runs there whatever thread delivers the
            // event.
            activity!!.runOnUiThread { searchAdapter.notifyDataSetChanged() }
        }
    }

    override val pageInfo: String
        get() = "Search"
}
