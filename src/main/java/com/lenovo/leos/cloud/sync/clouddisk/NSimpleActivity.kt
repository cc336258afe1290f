/*
 * Hosts either an upload fragment or a search fragment in one detail container, choosing by intent
 * extras. The companion launchers set the mode flags, then onCreate reads them, hides the
 * network-error view and path bar, and adds the matching fragment unless one is already there.
 * Both flags survive recreation through the saved-state bundle. A content-change runnable forwards
 * refreshes to every hosted BaseFragment.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseFragment
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseObserverActivity
import com.lenovo.leos.cloud.sync.common.widget.PathNaviBar
import com.syteza.filemanager.sync.LcgFile

class NSimpleActivity : BaseObserverActivity() {

    companion object {
        const val TAG = "NSimpleActivity"

        const val UPLOAD_MODE = "upload_mode"
        const val SEARCH_MODE = "search_mode"
        const val TARGET_DIR = "target_dir"

        @JvmOverloads
        fun search(context: Activity, extra: String? = null) {
            context.startActivity(Intent(context, NSimpleActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
                putExtra(SEARCH_MODE, true)
                if (extra != null) {
                    putExtra("KEY_EXTRA", extra)
                }
            })
        }

        /**
         * CLEAR_TOP removes activities stacked above an existing instance of this one. TARGET_DIR
         * is put even when lcgFile is null, and onCreate then reads it back as null.
         */
        fun uploadFiles(
            context: Activity,
            sceneTrans: Boolean = false,
            lcgFile: LcgFile? = null
        ) {
            val intent = Intent(context, NSimpleActivity::class.java).apply {
                addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                putExtra(UPLOAD_MODE, true)
                putExtra(TARGET_DIR, lcgFile)
            }
            if (!sceneTrans) {
                context.startActivity(intent)
            } else {
                context.startActivity(intent)
            }
        }
    }


    private var uploadMode = false
    private var mSearchMode = false
    private var mTargetDir : LcgFile? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_storage_detail)
        setActionBar()

        findViewById<View>(R.id.cloud_file_net_error).visibility = View.GONE

        // Missing extras default to false, so an intent with neither flag shows no fragment. With
        // both flags set, both fragments are added to the same container.
        uploadMode = intent.getBooleanExtra(UPLOAD_MODE, false)
        mSearchMode = intent.getBooleanExtra(SEARCH_MODE, false)
        mTargetDir = intent.getParcelableExtra(TARGET_DIR)

        if (uploadMode) {
            showUploadRootView()
            updatePathNavigation()
        }

        if (mSearchMode) {
            showSearchView()
            updatePathNavigation()
        }
    }

    /**
     * This runs after onCreate, so the restored flags only affect later code and the next save.
     * The fragments themselves come back through the fragment manager.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        LogUtil.d(TAG, "onRestoreInstanceState")
        uploadMode = savedInstanceState.getBoolean(UPLOAD_MODE, false)
        mSearchMode = savedInstanceState.getBoolean(SEARCH_MODE, false)
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        LogUtil.d(TAG, "onSaveInstanceState")
        outState.putBoolean(UPLOAD_MODE, uploadMode)
        outState.putBoolean(SEARCH_MODE, mSearchMode)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                onBackPressed()
                true
            }
            else -> {
                super.onOptionsItemSelected(item)
            }
        }
    }

    /**
     * The null check lets this run against a layout that has no path bar.
     */
    private fun updatePathNavigation() {
        val navBar = findViewById<PathNaviBar>(R.id.path_nav_bar)
        if (navBar != null) {
            navBar.visibility = View.GONE
        }
    }

    private fun showUploadRootView() {
        LogUtil.d(TAG, "showUploadRootView")
        // The type check stops a recreated activity, whose fragment manager has already restored
        // the fragment, from adding a second copy to the container.
        if (supportFragmentManager.findFragmentById(
                R.id.detail_container
            ) !is LUploadFragment
        ) {
            val transaction = supportFragmentManager.beginTransaction()
            val fragment = LUploadFragment.newInstance(mTargetDir)
            transaction.add(R.id.detail_container, fragment, UPLOAD_MODE)
            transaction.commit()
        } else {
            LogUtil.w(TAG, "showUploadRootView is showing")
        }
    }

    private fun showSearchView() {
        LogUtil.d(TAG, "showSearchView")
        if (supportFragmentManager.findFragmentById(R.id.detail_container) !is SearchFragment) {
            val fragment = SearchFragment()
            // The search text is handed to the fragment as an argument under the same key the
            // launcher used.
            val name = intent.getStringExtra("KEY_EXTRA")

            if (name != null) {
                val bundle = Bundle()
                bundle.putString("KEY_EXTRA", name)
                fragment.arguments = bundle
            }

            val transaction = supportFragmentManager.beginTransaction()
            transaction.add(R.id.detail_container, fragment, SEARCH_MODE)
            transaction.commit()
        } else {
            LogUtil.w(TAG, "showSearchView is showing")
        }
    }

    override fun initBaseParams() {
        super.initBaseParams()
        // Each attached fragment that is a BaseFragment is told its data changed. The safe cast
        // skips all others.
        mUpdateViewRunnable = Runnable() {
            for (it in supportFragmentManager.fragments) {
                (it as? BaseFragment)?.onContentDataChanged()
            }
        }
    }

    override fun needDecorateMenu(): Boolean = true
}
