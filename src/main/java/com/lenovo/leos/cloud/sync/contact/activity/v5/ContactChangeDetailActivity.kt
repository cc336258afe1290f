/*
 * Shows how local and cloud contacts differ, grouped by account, and lets the user start a sync.
 * Each time the screen starts, it shows a loading view and asks the view model to check contact
 * permission. When permission is granted, queryDiffDetails runs, and its LiveData result fills the
 * count labels, the tips line and the expandable list. When permission is denied, an empty view
 * appears with a button that asks again for read and write contact permissions, and the permission
 * callback runs the query once every entry is granted. The sync button goes through
 * checkLoginState, which opens either login or the contact main screen.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v5

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.widget.ExpandableListView
import android.widget.TextView

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.activity.BaseCardMainActivity
import com.lenovo.leos.cloud.sync.common.activity.LoginPopWindow
import com.lenovo.leos.cloud.sync.common.util.IntentUtil
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.contact.adapter.ContactChangeDetailAdapter
import com.lenovo.leos.cloud.sync.contact.adapter.RawContacts
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel
import com.lenovo.leos.cloud.sync.photo.view.CommonContainerView
import com.lenovo.leos.cloud.sync.photo.view.ContactChangeDetailComponent
import com.lenovo.leos.cloud.v5track.V5TraceEx

import org.koin.androidx.viewmodel.ext.android.getViewModel

class ContactChangeDetailActivity : BaseCardMainActivity<ContactViewModel>(), ISupportPageReport {

    private var mLocalNum: TextView? = null
    private var mCloudNum: TextView? = null
    private var mTips: TextView? = null

    private var mContentList: ExpandableListView? = null
    private var mContainer: ContactChangeDetailComponent? = null

    override fun viewModel(): ContactViewModel {
        return getViewModel()
    }

    private var mAdapter: ContactChangeDetailAdapter? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Both observers are registered once, in onCreate, while onStart starts the permission
        // check again on every start, so the data is refreshed each time the screen returns to
        // view.
        viewModel.permissionCheck.observe(this) { onPermissionResult(it) }
        viewModel.diffDetails.observe(this) { onDataResult(it) }
    }

    override fun initUI() {
        mLocalNum = findViewById(R.id.sync_preview_local_number)
        mCloudNum = findViewById(R.id.sync_preview_cloud_number)
        mTips = findViewById(R.id.tvTips)
        mContainer = findViewById(R.id.container)
        mAdapter = ContactChangeDetailAdapter(this)
        mContentList = mContainer?.mListView
        mContentList?.setAdapter(mAdapter)
        findViewById<TextView>(R.id.contact_sync_btn).setOnClickListener(this)
        mContainer?.setEmptySubTips(resources.getString(R.string.result_nochange))
    }

    override fun getContentViewId(): Int {
        return R.layout.activity_contact_change_detail
    }

    override fun onStart() {
        super.onStart()
        mContainer?.displayLoadingView()
        viewModel.canReadAndWriteContact()
    }

    /**
     * The query runs only when every result is true, and a single denial returns early. An empty
     * result array counts as all granted, so the query runs.
     */
    override fun onPermissionResult(array: Array<String>, result: Array<Boolean>) {
        super.onPermissionResult(array, result)
        for (r in result) {
            if (!r) {
                return
            }
        }
        executeQueryTask()
    }

    private fun onPermissionResult(result: ContactViewModel.PermissionResult) {
        try {
            if (result.granted) {
                executeQueryTask()
            } else {
                mContainer?.displayEmptyView(false)
                        ?.setEmptyIcon(R.drawable.pic_permission_lost)
                        ?.setEmptyTips(resources.getString(R.string.v52_contact_permission_dialog_title))
                        ?.setEmptySubTips(resources.getString(R.string.v52_contact_permission_dialog_content))
                        ?.setEmptyBtnText(resources.getString(R.string.v55_btn_text_reauth))
                        ?.setOnEmptyBtnClickListener {
                            requestPermissions(arrayOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS), false)
                        }
            }
        } finally {
            // Drop the current observers and register again for later permission checks
            viewModel.permissionCheck.clear(this)
            viewModel.permissionCheck.observe(this) { onPermissionResult(it) }
        }
    }

    private fun onDataResult(data: ContactViewModel.ContactDiffInfo) {
        // -1 marks a missing value: a localCount of -1 shows the no-permission text and a
        // cloudCount of -1 shows the not-logged-in text. Any other value is shown as a number, so
        // 0 shows as "0".
        mLocalNum?.text = if (data.localCount == -1) getString(R.string.v53_no_permission) else data.localCount.toString()
        mCloudNum?.text = if (data.cloudCount == -1) getString(R.string.not_login_in) else data.cloudCount.toString()
        // A negative diffCount leaves the tips, the list and the container untouched, so the
        // loading view set in onStart stays on screen.
        if (data.diffCount >= 0) {
            mTips?.text = resources.getString(R.string.v55_contact_change_detail_tips, data.diffCount)
            // Only a non-null, non-empty map reaches the content branch. A null or empty map falls
            // through to the run block below.
            data.data?.takeIf { it.isNotEmpty() }?.let { diffData ->
                mContainer?.displayContentView()
                val contacts = ArrayList<RawContacts>()
                try {
                    for ((accountId, diffContact) in diffData) {
                        // Each map entry becomes one list group holding the account id, its number
                        // of changes and the changes themselves. For example, an account with
                        // three changes gives a group whose count is 3.
                        contacts.add(RawContacts(accountId, diffContact.size, diffContact, true))
                    }
                    mTips?.text = resources.getString(R.string.v55_contact_change_detail_tips, data.diffCount)
                } catch (e: NoSuchElementException) {
                    e.printStackTrace()
                }

                if (contacts.isEmpty()) {
                    mContainer?.displayEmptyView()
                } else {
                    mAdapter?.addData(contacts)
                }

                // The adapter is read with !!, so initUI must have run before any data arrives, or
                // this line throws.
                val groupCount = mAdapter?.groupCount!!
                if (groupCount > 0) {
                    // Every group is expanded, so the changes are visible without tapping.
                    for (i in 0 until groupCount) {
                        mContentList?.expandGroup(i)
                    }
                }
            } ?: run {
                // With no network, the exception view is shown, and its refresh button runs the
                // query again. With a network and a diffCount of 0, the no-change empty view is
                // shown. With a network and a positive diffCount but no detail data, the view is
                // left as it is.
                if (!NetworksUtil.isNetworkAvailable((this))) {
                    mContainer?.displayForException()
                    mContainer?.setOnNetErrorBtnClickListener(object : CommonContainerView.OnNetErrorClickListener {
                        override fun onNetSet() {
                            NetworksUtil.opentNetworkSettingActivity(this@ContactChangeDetailActivity)
                        }

                        override fun onNetRefresh() {
                            executeQueryTask()
                        }
                    })
                } else if (data.diffCount == 0) {
                    mContainer?.displayEmptyView()
                }
            }
        }
    }

    private fun executeQueryTask() {
        viewModel.queryDiffDetails(true)
    }

    override fun checkLoginState(listener: BaseCardMainActivity.CheckLoginStateListener, showMsg: Boolean) {
        // Only the sync button is handled here. It logs a click event, then opens the login popup
        // with type 10 when no user is signed in, and otherwise opens the contact main screen.
        if (mCurClickBtnId == R.id.contact_sync_btn) {
            V5TraceEx.clickEventPage("Addressbook_differ", "StartSync", null, null, null)
            if (!LsfWrapper.isUserLogin()) {
                startActivity(Intent(this, LoginPopWindow::class.java).apply {
                    putExtra("type", 10)
                })
            } else {
                startActivity(Intent(this@ContactChangeDetailActivity, ContactMainActivityV2::class.java))
            }
        }
    }

    override fun onBackPressed() {
        // A signed-out user is sent to the tryout login address and the screen closes. A signed-in
        // user gets returnTarget set to main before the base back handling runs.
        if (!LsfWrapper.isUserLogin()) {
            IntentUtil.onClickGoTarget(this, Config.getTryoutLoginAddr())
            finish()
        } else {
            returnTarget = "main"
            super.onBackPressed()
        }
    }

    override fun loadDataEnable(): Boolean {
        return false
    }

    override fun onClearCachedData() {

    }

    override fun pageNameReport(): String {
        // This page name is the same one passed to the click event in checkLoginState.
        return "Addressbook_differ"
    }

    override fun needStatisticsInfo(): Boolean {
        return false
    }

    override fun getTaskMod(): Int {
        // This fixed task mode value is returned to the base class for this screen.
        return 11
    }

    override fun onRefreshNumber(bacthType: Int, m: MutableMap<String, String>?) {

    }

    override fun getTitleId(): Int {
        return R.string.v55_contact_change_detail_title
    }

    override fun getTopImgId(): Int {
        return R.drawable.v52_main_icon_callog
    }

    override fun shouldShowTaskListButton(): Boolean {
        return false
    }

}
