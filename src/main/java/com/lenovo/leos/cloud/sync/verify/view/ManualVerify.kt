/*
 * Shows a manual verification page, inflated from a ViewStub on first show, where the user checks
 * off contacts from a list. Showing the page, or pressing the change or refresh buttons, calls
 * refreshArray, which shows the owner's loading dialog and asks the view model to fetch verify
 * infos. The LiveData observer registered at first inflation passes each result to
 * updatePhoneBook, which fills ContactsAdapter or shows the network-error group, then dismisses
 * the dialog. The next button runs verify, which compares the ListView's checked positions with
 * the adapter's real entries and reports a boolean to the assigned IManualVerifyView; the owner
 * must be a VerifyActivity, since the loading helpers cast it.
 */
package com.lenovo.leos.cloud.sync.verify.view

import android.content.Context
import android.graphics.drawable.LevelListDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.CheckBox
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.Observer

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.verify.OnShowingListener
import com.lenovo.leos.cloud.sync.verify.VerifyActivity
import com.lenovo.leos.cloud.sync.verify.VerifyPage
import com.lenovo.leos.cloud.sync.verify.VerifyUserHelper
import com.lenovo.leos.cloud.sync.verify.vm.VerityViewModel
import com.lenovo.leos.cloud.v5track.V5TraceEx

class ManualVerify : VerifyActivity.Presenter {
    private lateinit var context: Context
    private var rootView: View? = null
    /**
     * Lazy, so the adapter is first built inside showView, by which time the constructor has
     * already set context.
     */
    private val mContactsAdapter: ContactsAdapter by lazy {
        ContactsAdapter(context)
    }
    private var contactList: ListView? = null
    private var networkErrorView: View? = null
    private var listener: OnShowingListener? = null
    private var func: IManualVerifyView? = null
    private lateinit var viewModel: VerityViewModel
    private lateinit var owner: LifecycleOwner

    /**
     * This is the only constructor; context comes from the stub, so it is set before any inflation
     * or adapter use.
     */
    constructor(viewModel: VerityViewModel, owner: LifecycleOwner, viewStub: ViewStub) {
        this.viewModel = viewModel
        this.owner = owner
        this.viewStub = viewStub
        context = viewStub.context
    }

    fun setOnShowingListener(listener: OnShowingListener) {
        this.listener = listener
    }

    fun assignView(func: IManualVerifyView) {
        this.func = func
    }

    private lateinit var viewStub: ViewStub

    /**
     * Before the first showView, and after destroy, rootView is null and this returns false.
     */
    override fun isShowing(): Boolean {
        return rootView?.visibility == View.VISIBLE
    }

    /**
     * After this, rootView is null, so isShowing returns false and hideView only notifies the
     * listener.
     */
    override fun destroy() {
        viewStub?.visibility = View.GONE
        rootView?.let {
            LogUtil.d("VerifyActivity", "destroy MainVerify")
            (it.parent as? ViewGroup)?.removeView(it)
        }
        rootView = null

    }

    override fun hideView() {
        rootView?.visibility = View.GONE
        listener?.onShowOrHide(false, VerifyPage.ManualVerify)
    }

    /**
     * The listener is told first on both paths. If the root exists it is made visible and the data
     * reloaded; otherwise the stub is inflated, all click handlers and the list are wired, and the
     * observer is registered, so the observer is attached only on the first show.
     */
    override fun showView(extra: Int) {
        listener?.onShowOrHide(true, VerifyPage.ManualVerify)
        rootView?.also {
            it.visibility = View.VISIBLE
            refreshArray()
        } ?: let {
            rootView = viewStub?.inflate()?.also { root ->
                root.findViewById<TextView>(R.id.verify_manual_change).setOnClickListener {
                    refreshArray()
                }
                root.findViewById<View>(R.id.network_refresh).setOnClickListener {
                    refreshArray()
                }
                root.findViewById<View>(R.id.network_set)
                    .setOnClickListener {
                        networkSetting()
                    }

                // The button background's drawable level picks which of its drawables is shown;
                // this page uses level 1, VerifyFail's buttons use 0.
                root.findViewById<TextView>(R.id.verify_manual_next).let {
                    (it.background as? LevelListDrawable)?.level = 1
                    it.setOnClickListener {
                        V5TraceEx.clickEventPage("AccountAuth_man", "next", null, null, null)
                        verify()
                    }

                }
                // In multiple-choice mode the ListView keeps the checked positions itself; the
                // item click only calls notifyDataSetChanged so getView redraws each CheckBox from
                // isItemChecked.
                contactList = root.findViewById<ListView>(R.id.verify_manual_list).apply {
                    choiceMode = ListView.CHOICE_MODE_MULTIPLE
                    adapter = mContactsAdapter
                    setOnItemClickListener { _, _, _, _ ->
                        mContactsAdapter.notifyDataSetChanged()
                    }
                }
                networkErrorView = root.findViewById(R.id.network_group_error_tab)
                // Bound to owner's lifecycle; every value posted after syncGetVerifyInfoArray
                // reaches updatePhoneBook.
                viewModel.verifyInfos.observe(owner, Observer { updatePhoneBook(infos = it) })
                refreshArray()
            }

        }
    }

    /**
     * Null means the fetch failed: the error group is shown and the old contacts and checks stay.
     * A non-null list first clears the checked positions, since they are indices into the old
     * list. The dialog is dismissed on both paths.
     */
    private fun updatePhoneBook(infos: ArrayList<VerifyUserHelper.VerifyInfo>?) {
        if (infos == null) {
            showNetworkError()
        } else {
            contactList?.clearChoices()
            mContactsAdapter.updateArray(infos)
        }
        hideLoading()
    }

    private fun networkSetting() {
        NetworksUtil.opentNetworkSettingActivity(context)
    }

    /**
     * Hiding the error group before each fetch means only a new null result shows it again.
     */
    private fun showLoading() {
        networkErrorView?.visibility = View.GONE
        (owner as VerifyActivity).showLoadingDialog(null)

    }

    private fun showNetworkError() {
        networkErrorView?.visibility = View.VISIBLE
    }

    private fun hideLoading() {
        (owner as VerifyActivity).dismissDialog()
    }

    /**
     * Nothing is returned here; the result arrives later through the verifyInfos observer.
     */
    private fun refreshArray() {
        showLoading()
        LogUtil.d("VerifyActivity", "refreshArray")
        viewModel.syncGetVerifyInfoArray()
    }

    // Passes only if at least one contact is checked, every checked contact is real
    // and the number checked equals the number of real contacts.
    private fun verify() {
        LogUtil.d("VerifyActivity", "verify")
        contactList!!.apply {
            var isFilReal = false
            // checkedItemPositions maps positions to booleans, and unchecked rows can stay as
            // false entries, so each value is tested instead of counting keys.
            val sparseArray = checkedItemPositions
            var checkCount = 0
            sparseArray.run {
                size()
            }.also {
                for (i in 0 until it) {
                    if (sparseArray[sparseArray.keyAt(i)]) {
                        checkCount++
                        val info = mContactsAdapter.getItem(sparseArray.keyAt(i)) as VerifyUserHelper.VerifyInfo
                        // The first checked entry that is not real ends verify with false at once,
                        // before any counting check.
                        if (!info.isReal()) {
                            isFilReal = false
                            func?.manualVerify(isFilReal)
                            return
                        }
                    }
                }
            }
            // With nothing checked only a toast is shown and func is not called.
            if (checkCount <= 0) {
                Toast.makeText(this@ManualVerify.context, R.string.contact_check_cloud_please_select, Toast.LENGTH_SHORT)
                    .show()
                return
            }

            // Example: 5 contacts, 2 real. Checking both real ones gives checkCount 2 equal to
            // realCount 2, so true; checking only one gives 1 against 2, so false.
            val realCount = mContactsAdapter.contacts.filter { it.isReal() }.size
            LogUtil.d("VerifyActivity", "checkCount $checkCount  realCount $realCount")
            isFilReal = checkCount > 0 && checkCount == realCount
            func?.manualVerify(isFilReal)

        }

    }

    /**
     * Keeps its own copy of the verify infos; check state is not stored here but read from the
     * parent list, and a row's id is its position.
     */
    class ContactsAdapter(val context: Context) : BaseAdapter() {

        val contacts = arrayListOf<VerifyUserHelper.VerifyInfo>()
        /**
         * A null argument is ignored and the current list is kept.
         */
        fun updateArray(infos: ArrayList<VerifyUserHelper.VerifyInfo>?) {
            infos?.also {
                contacts.clear()
                contacts.addAll(it)
                notifyDataSetChanged()
            }
        }

        /**
         * Reuses convertView when given; parent must be an AbsListView, as each CheckBox state is
         * read from it.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
            return (convertView ?: LayoutInflater.from(context).inflate(R.layout.verify_manual_item, parent, false)).also {
                it.findViewById<CheckBox>(R.id.verify_manual_item_checkbox).apply {
                    isChecked = (parent as AbsListView).isItemChecked(position)
                }
                it.findViewById<TextView>(R.id.verify_manual_item_name).text = context.getString(R.string.v55_verify_name, (getItem(position) as VerifyUserHelper.VerifyInfo).name)
                it.findViewById<TextView>(R.id.verify_manual_item_phone).text = context.getString(R.string.v55_verify_phone, (getItem(position) as VerifyUserHelper.VerifyInfo).maskPhone)
            }
        }

        override fun getItem(position: Int): Any {
            return contacts[position]
        }

        override fun getCount(): Int {
            return contacts.size
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

    }
}
