/*
 * Decides whether contact auto-sync can be switched on and, if so, starts it, showing a progress
 * dialog while it works. onCreate starts InnerAsyncTask, which shows the dialog before the work
 * runs. The checks run off the main thread and save the CONTACT_IS_AUTO_SYNC flag. On success a
 * toast is shown; any other result opens V52BaseLineActivity. Either way, or on cancel,
 * hideLoadingDialog dismisses the dialog and finishes this activity.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v6

import android.app.Activity
import android.content.Intent
import android.os.AsyncTask
import android.os.Bundle
import android.widget.Toast
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactRuntimeCacheHolder
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseLineActivity
import com.lenovo.leos.cloud.sync.contact.util.ContactUtil
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import zui.app.ProgressDialogX

class ContactLoadingActivity : Activity() {

    /**
     * Lazy, so one task instance belongs to this activity; an AsyncTask can be executed only once,
     * so onCreate is its only start.
     */
    private val asyncTask by lazy { InnerAsyncTask(this) }

    private var loadingDialog: ProgressDialogX? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The thread pool executor lets the check run in parallel instead of waiting behind other
        // AsyncTasks on the default serial executor.
        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR)
    }

    override fun onBackPressed() {
        super.onBackPressed()
        // cancel(true) interrupts the worker. onPostExecute is then skipped and onCancelled only
        // hides the dialog, so neither the toast nor the baseline screen appears.
        asyncTask.cancel(true)
    }

    private class InnerAsyncTask internal constructor(val activity: ContactLoadingActivity) :
        AsyncTask<Void, Int, Int>() {
        private val TAG = "contactLoading"

        override fun onPreExecute() {
            super.onPreExecute()
            activity.showLoadingDialog()
        }

        override fun onCancelled() {
            super.onCancelled()
            activity.hideLoadingDialog()
        }

        override fun onPostExecute(result: Int?) {
            super.onPostExecute(result)
            activity.analyzeResult(result)
            activity.hideLoadingDialog()
        }

        /**
         * Every path that returns 1 first saves the auto-sync flag as false, and analyzeResult
         * then sends the user to the baseline screen.
         */
        override fun doInBackground(vararg params: Void?): Int {//0 success  1 fail
            if (!V52BaseLineActivity.isBuildBaseLine(activity)) {//loss of base line
                LogUtil.d(TAG, "no baseline")
                SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", false)
                return 1
            }
            LogUtil.d(TAG, "start check contact change")
            val contactNums = ContactUtil.getContactNums(activity)
            LogUtil.d(TAG, "local " + contactNums[0] + " cloud " + contactNums[1])
            // Only a two-entry result is checked; for example local 0 and cloud 120 turns the
            // switch off, because one side has no contacts.
            if (contactNums.size == 2 && (contactNums[0] == 0 || contactNums[1] == 0)) {//no contacts locally or in cloud
                SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", false)
                return 1
            }
            val `is` = ContactUtil.syncContactCheckDelete(activity)
            LogUtil.d(TAG, "localBubble " + contactNums[0] + " cloudBubble " + contactNums[1])
            // Either count at 30 or more blocks sync: 31 and 2 fails, while 29 and 29 passes.
            if (`is`.size == 2 && (`is`[0] >= 30 || `is`[1] >= 30)) {//too many contact changes, close sync switch
                SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", false)
                return 1
            }
            LogUtil.d(TAG, "start contact sync")
            // The flag is saved as true before the metadata reset, cache clear and auto-sync
            // start.
            SyncSwitcherManager.saveBoolean("CONTACT_IS_AUTO_SYNC", true)
            ContactMetadataManagerImpl.getInstance().resetLastestLocalChange()
            ContactRuntimeCacheHolder.getInstance().clearCache()
            TaskHoldersManager.startAutoSync(
                11,
                null,
                TrackResolverUtil.buildResolver("V1_CONTACT_SYNC_AUTO_FINISH")
            )
            return 0
        }
    }

    private fun showLoadingDialog() {
        val progressDialogX = ProgressDialogX(this)
        loadingDialog = progressDialogX
        progressDialogX.setMessage(getString(R.string.guide_login_loading))
        // The bar is set once to 40 and then bumped to 45 of 100; nothing updates it later.
        progressDialogX.max = 100
        progressDialogX.progress = 40
        progressDialogX.incrementProgressBy(5)
        progressDialogX.show()
    }

    /**
     * Runs after both completion and cancellation. It closes this activity's own dialog and the
     * one held by DialogUtil, then finishes the activity.
     */
    private fun hideLoadingDialog() {
        loadingDialog?.dismiss()
        loadingDialog = null
        DialogUtil.dismissDialog()
        finish()
    }

    /**
     * A null result is also handled by the else branch, the same as a failure.
     */
    private fun analyzeResult(result: Int?) {
        when (result) {
            0 -> {
                LogUtil.d("contactLoading", "sync switch opened")
                Toast.makeText(this, R.string.v61_contact_sync_switch_open_success, Toast.LENGTH_SHORT).show()
            }
            else -> {//need build base line, go baseLineActivity
                LogUtil.d("contactLoading", "sync switch closed")
                goBuildBaseLine()
            }
        }
    }

    private fun goBuildBaseLine() {
        val intent = Intent(this, V52BaseLineActivity::class.java)
        intent.putExtra("needLeftBtn", true)
        intent.putExtra("syncNow", true)
        intent.putExtra("finish", true)
        // startActivity runs before hideLoadingDialog calls finish, because onPostExecute calls
        // analyzeResult first.
        startActivity(intent)
    }
}
