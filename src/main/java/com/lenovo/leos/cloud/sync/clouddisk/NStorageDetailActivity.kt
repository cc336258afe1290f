/*
 * Browses directories of the cloud disk: each directory shown is an LcgFile handed to a new
 * NStorageDetailFragment placed in detail_container, while a path bar mirrors the current path.
 * Navigation runs through scanLcgFile, which records visited directories in filesLink so back
 * presses and path-bar taps can reuse a cached parent. Otherwise it asks LeDiskViewModel to load a
 * path and continues in onFetchFileByPathResult. Login is checked first: if the user is signed out
 * an offline view is shown until the login button, an optional GET_ACCOUNTS request and the view
 * model's loginState result lead back to scanLcgFile. Share intents switch to select mode and pass
 * their URIs to every fragment created.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.AppCompatButton
import androidx.fragment.app.Fragment
import androidx.lifecycle.Observer
import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.Result
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseActivity
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseFragment
import com.lenovo.leos.cloud.sync.clouddisk.model.LeDiskViewModel
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.widget.PathNaviBar
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.syteza.filemanager.sync.LcgFS
import com.syteza.filemanager.sync.LcgFile
import org.koin.androidx.viewmodel.ext.android.getViewModel
import java.util.LinkedList

class NStorageDetailActivity : BaseActivity() {
    private lateinit var viewModel: LeDiskViewModel
    private var errorView: View? = null
    private lateinit var detail_container: View
    /**
     * True when the screen is used to pick a target folder; set from the select_mode extra or
     * forced on by a share intent, it changes how Home and back at the top level behave.
     */
    private var selectMode = false
    /**
     * Shared content URIs from ACTION_SEND or ACTION_SEND_MULTIPLE, rebuilt in every onCreate and
     * passed into each fragment instance.
     */
    private val arraysUri = arrayListOf<Uri>()
    private var currentFragment: Fragment? = null
    /**
     * Only passed through to the fragment; read from the upload_immediately extra, default true.
     */
    private var uploadImm = true
    private lateinit var cloud_file_offline: View
    /**
     * When false, onInterceptBackPressed never walks up the directory tree, so back falls to the
     * default handling.
     */
    private var scanBackEnable = true

    /**
     *  当前文件变更总栈队列，for 回退
     */
    private val filesLink = LinkedList<LcgFile>()

    /**
     *  当前展示的文件
     */
    private var currentFile: LcgFile? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        viewModel = getViewModel()
        // Observers are registered before the layout is set; onCheckAccountResult and
        // onFetchFileByPathResult each register their own observer again after handling a result.
        viewModel.loginState.observe(this, Observer {
            onCheckAccountResult(it)
        })
        viewModel.lcgFileByPath.observe(this, Observer {
            onFetchFileByPathResult(it)
        })
        setContentView(R.layout.activity_storage_detail)
        errorView = findViewById(R.id.cloud_file_net_error)
        detail_container = findViewById(R.id.detail_container)
        cloud_file_offline = findViewById(R.id.cloud_file_offline)
        findViewById<View>(R.id.btnReload).setOnClickListener {
            refreshContent()
        }
        errorView?.setBackgroundColor(resources.getColor(R.color.background_le_cloud))
        // onRestoreInstanceState runs after onCreate and overwrites these three flags with the
        // saved values; arraysUri is not saved and comes from the intent again here.
        selectMode = intent.getBooleanExtra("com.syteza.filemanager.select_mode", false)
        uploadImm = intent.getBooleanExtra("com.syteza.filemanager.upload_immediately", true)
        scanBackEnable = intent.getBooleanExtra(SCAN_BACK_ENABLE, true)
        arraysUri.clear()
        var action = intent.action
        // A share intent forces select mode only when it really carries a stream extra; a missing
        // extra leaves the flag as read above.
        if (action == Intent.ACTION_SEND){
            var uri:Uri? = intent.getParcelableExtra(Intent.EXTRA_STREAM)
            uri?.let {
                selectMode = true
                arraysUri.add(uri)
                LogUtil.d(TAG, "current share one file")
            }
        } else if (action == Intent.ACTION_SEND_MULTIPLE) {
            var list : java.util.ArrayList<Uri>? = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM)
            list?.let {
                selectMode = true
                arraysUri.addAll(list)
             LogUtil.d(TAG, "current share ${arraysUri.size} files")
            }
        }
        setActionBar()
        mActionBar.setDisplayHomeAsUpEnabled(true)
        setBreadCrumbVisible(true)
        // Runs after the path bar is configured, because scanLcgFile updates the breadcrumb.
        setLogin()
    }

    override fun isFragmentConsumed(): Boolean {
        // The visible fragment gets the first chance at back; a null currentFragment or one that
        // is not a BaseFragment falls back to the base class.
        return (currentFragment as? BaseFragment)?.onBackPressedConsumed() ?: super.isFragmentConsumed()
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        LogUtil.d(TAG, "onRestoreInstanceState")
        selectMode = savedInstanceState.getBoolean("com.syteza.filemanager.select_mode", false)
        uploadImm = savedInstanceState.getBoolean("com.syteza.filemanager.upload_immediately", true)
        scanBackEnable = savedInstanceState.getBoolean(SCAN_BACK_ENABLE, true)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LogUtil.d(TAG, "onSaveInstanceState")
        outState.putBoolean("com.syteza.filemanager.select_mode", selectMode)
        outState.putBoolean("com.syteza.filemanager.upload_immediately", uploadImm)
        outState.putBoolean(SCAN_BACK_ENABLE, scanBackEnable)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The action bar Up arrow is handled exactly as a back press.
        if (item.itemId == android.R.id.home) {
            onBackPressed()
            return true
        }
        return super.onOptionsItemSelected(item)
    }

    override fun getOverflowMenuIcon(): Int {
        return R.drawable.sort_icon
    }

    override fun showNetError(show: Boolean) {
        errorView?.visibility = if (show) View.VISIBLE else View.GONE
    }


    /**
     * Used by the reload button: every BaseFragment attached to this activity, not only
     * currentFragment, is asked to reload its data.
     */
    private fun refreshContent() {
        supportFragmentManager.fragments.forEach {
            (it as? BaseFragment)?.onContentDataChanged()
        }
    }

    private fun setLogin() {
        // When signed out only the offline view is shown, and no fragment is created until a
        // successful login result arrives.
        if (!LsfWrapper.isUserLogin(this)) {
            showOfflineView(true)
        } else {
            val beginFile = getBeginFile()
            // A null begin file leaves currentFile untouched; scanLcgFile then finishes the
            // activity.
            beginFile?.let {
                currentFile = it
            }
            scanLcgFile(beginFile)
        }
        findViewById<AppCompatButton>(R.id.btnLogin).setOnClickListener {
            checkLoginStatus()
        }
    }

    override fun onPermissionResult(permission: Array<String>, grantResult: Array<Boolean>) {
        super.onPermissionResult(permission, grantResult)
        when {
            permission.contains(Manifest.permission.GET_ACCOUNTS) -> {
                // find returns the first denied grant, so a single denial counts as a failed
                // login.
                val result = grantResult.find { !it }
                if (result != null) {
                    ToastUtil.showMessage(this, R.string.login_failed)
                } else {
                    viewModel.checkAccountLoginState("contact.cloud.example")
                }
            }
        }
    }

    private fun checkLoginStatus() {
        // With account support the login check waits for onPermissionResult; otherwise the login
        // state is requested at once.
        if (PermissionM.isAccountSupport(this)) {
            requestPermissions(arrayOf(Manifest.permission.GET_ACCOUNTS), false)
        } else {
            viewModel.checkAccountLoginState("contact.cloud.example")
        }
    }

    private fun onCheckAccountResult(it: BaseEntryViewModel.LoginState?) {
        try {
            // Result codes: 0 opens the start directory and hides the offline view, 1 to 3 report
            // a login failure, 5 hands the platform to chooseThridPlatform, and any other code
            // throws.
            when {
                it == null -> {
                    LogUtil.w("CloudMainFragment", "onCheckAccountResult state == null")
                }
                it.resultCode == 0 -> {
                    loginEndTrackEvent(true)
                    val beginFile = getBeginFile()
                    beginFile?.let {
                        currentFile = it
                    }
                    scanLcgFile(beginFile)
                    showOfflineView(false)
                }
                it.resultCode == 1 || it.resultCode == 2
                        || it.resultCode == 3 -> {
                    ToastUtil.showMessage(this, R.string.login_failed)
                    loginEndTrackEvent(false)
                }
                it.resultCode == 5 -> {
                    chooseThridPlatform(it.platform)
                }
                else -> {
                    throw IllegalArgumentException("onCheckAccountResult with resultCode ${it.resultCode}")
                }
            }
        } finally {
            // Runs even after the throw above: the observer is detached with the project's clear
            // extension and registered again so later login results still reach this method.
            viewModel.loginState.clear(this)
            viewModel.loginState.observe(this, Observer {
                onCheckAccountResult(it)
            })
        }
    }

    private fun loginEndTrackEvent(state: Boolean) {  // 埋点--login结果
        V5TraceEx.reportLoginEvent(if (state) "T" else "F")
    }


    /**
     * Exactly one of the directory container and the signed-out view is visible at a time.
     */
    private fun showOfflineView(show: Boolean) {
        if (show) {
            detail_container.visibility = View.GONE
            cloud_file_offline.visibility = View.VISIBLE
        } else {
            detail_container.visibility = View.VISIBLE
            cloud_file_offline.visibility = View.GONE
        }
    }


    override fun setSearchMode(isSearchMode: Boolean) {
        super.setSearchMode(isSearchMode)
        // The mask view is attached only while searching and detached with null when leaving
        // search mode.
        searchView?.assignMaskView(if (isSearchMode) findViewById(R.id.search_mask) else null)
    }


    override fun onNewIntent(intent: Intent) {
        LogUtil.d(TAG, "onNewIntent")
        super.onNewIntent(intent)
        // setIntent makes getBeginFile and getExtra read the new extras, and clearing
        // mRestoreFromBundle stops scanLcgFile from skipping a directory equal to the current one;
        // the select, upload and scan-back flags are not re-read.
        setIntent(intent)
        mRestoreFromBundle = false
        val beginFile = getBeginFile()
        beginFile?.let {
            currentFile = it
        }
        scanLcgFile(beginFile)
    }


    override fun setEditMode(isInEditMode: Boolean) {
        // Calls made while finishing are ignored; during edit mode path-bar taps are disabled so
        // the directory cannot change under the edit.
        if (isFinishing) return
        super.setEditMode(isInEditMode)
        findViewById<PathNaviBar>(R.id.path_navi_bar).isEnabled = !isInEditMode
    }

    override fun showOrHideNaviBar(show: Boolean) {
        findViewById<PathNaviBar>(R.id.path_navi_bar).visibility = if (show) View.VISIBLE else View.GONE
    }

    private fun setBreadCrumbVisible(visible: Boolean) {
        // Listeners are attached only when the bar is made visible: a tapped crumb path goes to
        // popBackStack, and Home returns to the root in select mode or closes the activity
        // otherwise.
        findViewById<PathNaviBar>(R.id.path_navi_bar).visibility = if (visible) {
            findViewById<PathNaviBar>(R.id.path_navi_bar).setHome(getString(R.string.cloud_disk))
            findViewById<PathNaviBar>(R.id.path_navi_bar)
                .setNavPathChangeListener { path, _ ->
                    popBackStack(path)
                }
            findViewById<PathNaviBar>(R.id.path_navi_bar)
                .setHomeClickCallBack {
                    if (selectMode) {
                        popBackStack("/")
                    } else {
                        backHome()
                    }
                }
            findViewById<PathNaviBar>(R.id.path_navi_bar).setPinRoot(false)
            View.VISIBLE
        } else {
            View.GONE
        }
    }

    override fun onInterceptBackPressed(): Boolean {
        // The directory walk applies only to a non-root directory while no network error is shown
        // and scan-back is enabled; otherwise false lets default back handling run.
        if (currentFile?.isRootFile == false && errorView?.visibility != View.VISIBLE && scanBackEnable) {
            // indexOf gives -1 when currentFile was never cached and 0 when it is first; both skip
            // the cached-parent check below.
            val lastFile = filesLink.indexOf(currentFile!!)
            //parent maybe exit
            if (lastFile > 0) {
                LogUtil.d(TAG, " onInterceptBackPressed parent maybe exit ")
                val file = filesLink[lastFile - 1]
                val absolutePath = currentFile!!.absolutePath
                // The parent path drops the last segment: for /a/b the last slash is at 2, giving
                // /a; a path without any slash keeps its full length.
                var index = absolutePath.lastIndexOf("/")

                if (index < 0) {
                    index = absolutePath.length
                }
                val sub = absolutePath.substring(0, index)

                // When the entry just before currentFile in filesLink is the parent, it is shown
                // from the cache without a network load.
                if (file.absolutePath == sub) {
                    LogUtil.d(TAG, "onInterceptBackPressed parent maybe exit ")
                    scanLcgFile(filesLink[lastFile - 1])
                    return true
                } else if(sub.isEmpty()){
                    LogUtil.d(TAG, "onInterceptBackPressed rootfile1 ")
                    if (selectMode) {
                        scanLcgFile(LcgFS.diskInstance.fetchRoot())
                        return true
                    }
                    return false
                }
            }
            val absolutePath = currentFile!!.absolutePath
            var index = absolutePath.lastIndexOf("/")

            if (index < 0) {
                index = absolutePath.length
            }
            val sub = absolutePath.substring(0, index)
            if(sub.isEmpty()){
                LogUtil.d(TAG, "onInterceptBackPressed rootfile ")
                if (selectMode) {
                    scanLcgFile(LcgFS.diskInstance.fetchRoot())
                    return true
                }
                return false
            }
            // Any other parent, such as /a for /a/b when /a is not the preceding cache entry, is
            // loaded by path and shown once onFetchFileByPathResult runs.
            fetchFileByPath(sub)
            return true
        }
        LogUtil.d(TAG, "onInterceptBackPressed currentFile is rootFile ${currentFile?.isRootFile}")
        return false
    }


    private fun popBackStack(p: String):Boolean {
        var path = p
        // Crumb paths may come without a leading slash; they are normalized before comparison with
        // absolutePath.
        if (!p.startsWith("/")) path = "/$p"
        LogUtil.d(TAG, "popBackStack path $path")
        if (path == currentFile?.absolutePath) {
            LogUtil.d(TAG, "popBackStack current")
            return true
        }
        // Requires currentFile to be set, otherwise the !! throws.
        val index = filesLink.indexOf(currentFile!!)
        val delta = parseIndex(path)
        LogUtil.d(TAG, "popBackStack index = $index, delta = $delta")
        // Worked case: current /a/b at filesLink index 2 and target /a give delta 2, the slash
        // count of /a/b, so pIndex is 0; that entry is reused only if its path is exactly /a,
        // otherwise the target is fetched. A delta of -1 goes straight to the fetch.
        if (delta >= 0) {
            val pIndex = index - delta
            if (pIndex >= 0) {
                LogUtil.d(TAG, "popBackStack parent maybe exit $path")
                val newFile = filesLink[pIndex]
                if (newFile.absolutePath == path) {
                    LogUtil.d(TAG, "popBackStack parent exit")
                    scanLcgFile(newFile)
                    return true
                } else if (newFile == currentFile) {
                    LogUtil.d(TAG, "popBackStack do not need pop back")
                    return false
                }
            }
        }
        fetchFileByPath(if (!path.startsWith("/")) "/$path" else path)
        return false
    }



    private fun onFetchFileByPathResult(result: Result<LcgFile?>) {
        try {
            // A Success with null data makes scanLcgFile finish the activity; any other result
            // shows the network error view.
            if (result is Result.Success) {
                scanLcgFile(result.data)
                updateBreadCrumb()
            } else {
                LogUtil.e(TAG, "fetchFileByPath error $result")
                showNetError(true)
            }
        } finally {
            // The loading dialog opened by fetchFileByPath is closed in every case, and the
            // observer is registered again as for login results.
            showLoadingDialog(false)
            viewModel.lcgFileByPath.clear(this)
            viewModel.lcgFileByPath.observe(this, Observer {
                onFetchFileByPathResult(it)
            })
        }
    }

    private fun fetchFileByPath(path: String) {
        LogUtil.d(TAG, "fetchFileByPath $path")
        showLoadingDialog(true)
        viewModel.loadLcgFileByPath(path)
    }

    private fun showLoadingDialog(show: Boolean) {
        if (show) {
            super.showLoadingDialog(getString(R.string.loading))
        } else {
            dismissDialog()
        }
    }

    /**
     *  parse currentFile parent whether is the special file
     */
    private fun parseIndex(path: String): Int {
        // Counts the slashes in the current path, not in the target: /a/b gives 2 for any target
        // it starts with, and -1 when it does not start with the target.
        val absolutePath = currentFile!!.absolutePath
        val p = if (!path.startsWith("/")) "/$path" else path
        if (absolutePath.startsWith(p)) {
            var index = 0
            for (i in absolutePath.indices) {
                if (absolutePath[i] == '/') {
                    index++
                }
            }
            LogUtil.d(TAG, "parseIndex $index")
            return index
        }
        return -1
    }

    private fun backHome() {
        finish()
    }

    private fun updateBreadCrumb() {
        // Skipped while the bar is hidden; in select mode the bar is disabled at the root, so its
        // crumbs work only below it.
        if (findViewById<PathNaviBar>(R.id.path_navi_bar).visibility != View.VISIBLE) {
            LogUtil.e(TAG, "updateBreadCrumb cancel")
            return
        }
        currentFile?.let {
            findViewById<PathNaviBar>(R.id.path_navi_bar).setCurrentPath(it.absolutePath)
            if (selectMode) {
                findViewById<PathNaviBar>(R.id.path_navi_bar).isEnabled = !it.isRootFile
            }
        }
    }


    private fun cacheFileLink(lcgFile: LcgFile?) {
        lcgFile ?: return
        // Directories are kept in path order by inserting each new one next to its relatives; an
        // entry already present by LcgFile equality stays where it is.
        if (filesLink.contains(lcgFile)) {
            LogUtil.d(TAG, "cacheFileLink cached")
        } else {
            var index = 0
            var parentIdx = -1
            // index is the 1-based position of the entry just visited. A directory whose path
            // prefixes the new one puts the insert point just after it. One lying under the new
            // path sets index - 2 if no ancestor was found yet. Any unrelated directory ends the
            // method without caching. Prefixes are raw strings, so /ab counts as under /a.
            filesLink.forEach {
                index++
                if (it.isDirectory) {
                    if (lcgFile.absolutePath.startsWith(it.absolutePath)) {
                        parentIdx = index
                    } else if (it.absolutePath.startsWith(lcgFile.absolutePath)) {
                        if (parentIdx == -1) {
                            parentIdx = index - 2
                        }
                    } else if (it.absolutePath == lcgFile.absolutePath) {
                        LogUtil.d(TAG, "cacheFileLink same path ")
                        return
                    } else {
                        LogUtil.d(TAG, "cacheFileLink do not find index ")
                        return
                    }
                }
            }
            // The insert point is clamped to 0..size: adding /a to [/a/b] gives -1, so /a goes
            // first, while adding /a/b/c to [/a, /a/b] inserts at 2, the end.
            val parentInRange = if (parentIdx >= 0) parentIdx else 0
            val fixParentIndex = if (parentInRange > filesLink.size) filesLink.size else parentInRange
            filesLink.add(fixParentIndex, lcgFile)
        }
    }

    private fun getBeginFile() : LcgFile? {
        // A begin_path extra wins, and a fileId of -1 is only logged and still used; without the
        // extra the disk root from LcgFS is the start.
        intent.getParcelableExtra<LcgFile?>("com.syteza.filemanager.begin_path")?.let {
            if (it.fileId == "-1") {
                LogUtil.w(TAG, "begin is rootView")
            }
            return it
        }
        return LcgFS.diskInstance.fetchRoot()
    }

    private fun getExtra() : String? {
        return intent.getStringExtra("KEY_EXTRA")
    }

    private fun scanLcgFile(lcgFile: LcgFile?) {
        // A null or non-directory target closes the activity, since only directories get a
        // fragment.
        lcgFile ?: kotlin.run {
            LogUtil.e(TAG, "BEGIN_PATH is null")
            finish()
            return
        }
        if (!lcgFile.isDirectory) {
            LogUtil.e(TAG, "scanLcgFile ${lcgFile.name} is file")
            finish()
            return
        }
        // When mRestoreFromBundle is set and the directory is unchanged, as after a configuration
        // change, the existing fragment is kept and only the bar is refreshed; the flag is then
        // cleared so later scans replace the fragment.
        if (currentFile == lcgFile && mRestoreFromBundle) {
            updateBreadCrumb()
            LogUtil.w(TAG, "scan lcgFile $lcgFile ignored because of changing config")
            return
        }
        mRestoreFromBundle = false
        cacheFileLink(lcgFile)
        // currentFile is set before updateBreadCrumb so the bar shows the new path.
        currentFile = lcgFile
        updateBreadCrumb()
        LogUtil.d(TAG, "scanLcgFile ${lcgFile.absolutePath}")
        val trans = supportFragmentManager.beginTransaction()
        currentFragment = NStorageDetailFragment.newInstance(lcgFile, null, selectMode, uploadImm, arraysUri, getExtra())
        trans.replace(R.id.detail_container, currentFragment!!)
        // commitAllowingStateLoss lets the swap happen even after state has been saved, such as
        // when a load result arrives late; the log prints the commit id.
        LogUtil.d(TAG, "fragment id ${trans.commitAllowingStateLoss()}")
    }

    override fun needDecorateMenu(): Boolean {
        return true
    }

    companion object {
        /**
         * Key used both for the intent extra and for the saved-state bundle.
         */
        const val SCAN_BACK_ENABLE = "SCAN_BACK_ENABLE"
        const val TAG = "NStorageDetailActivity"
    }
}
