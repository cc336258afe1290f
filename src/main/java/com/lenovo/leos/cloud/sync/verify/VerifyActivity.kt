/*
 * Hosts the account verification flow: a single screen whose four pages (main, manual, customer
 * service, failure) are shown or hidden according to Boolean LiveData flags held in a
 * Koin-provided VerityViewModel. Page objects call back into this activity through the verify-view
 * interfaces, and the activity answers by flipping view-model flags, which observers turn into
 * showView/hideView calls. On a successful check it clears the "is_doing_verify" switch (set true
 * in onCreate), refreshes cloud data and, if the intent named one, starts the next activity.
 * Logout and account change run the blocking logout call on an IO coroutine and finish on the main
 * thread, guarded by isLogout against repeated clicks.
 */
package com.lenovo.leos.cloud.sync.verify

import android.content.ActivityNotFoundException
import android.content.DialogInterface
import android.content.Intent
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Bundle
import android.widget.Toast

import androidx.fragment.app.DialogFragment

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.lenovo.leos.cloud.sync.verify.view.CustomerServiceVerify
import com.lenovo.leos.cloud.sync.verify.view.IMainVerifyView
import com.lenovo.leos.cloud.sync.verify.view.IManualVerifyView
import com.lenovo.leos.cloud.sync.verify.view.IVerifyView
import com.lenovo.leos.cloud.sync.verify.view.MainVerify
import com.lenovo.leos.cloud.sync.verify.view.ManualVerify
import com.lenovo.leos.cloud.sync.verify.view.VerifyFail
import com.lenovo.leos.cloud.sync.verify.vm.VerityViewModel
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.lenovo.lsf.lenovoid.LenovoIDApi

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

import org.koin.androidx.viewmodel.koin.getViewModel
import org.koin.core.context.KoinContextHandler

class VerifyActivity : V52BaseActivity(), IMainVerifyView, IManualVerifyView,
    IVerifyView, OnShowingListener {
    interface Presenter {
        fun showView(extra: Int = 0)
        fun hideView()
        fun isShowing(): Boolean
        fun destroy()
    }

    /**
     * TYPE_KEY, ACTIVITY_KEY and EXTRA_KEY are the intent extras read in onCreate and goNextPage.
     */
    companion object {
        const val QQ_GROUP = "10000002"
        const val QQ = "1000000001"
        const val TYPE_KEY = "verify_type"
        /**
         * Values passed under TYPE_KEY. Each of them is stored as mainType.
         */
        const val TYPE_LESYNC = 0;
        const val TYPE_MANUAL = 1
        const val TYPE_AUTO = 2
        const val TYPE_ALL = 3
        const val TAG = "VerifyActivity"
        const val ACTIVITY_KEY = "next_activity"
        const val EXTRA_KEY = "extra_bundle"
    }

    /**
     * Start time of the most recently shown page, shared by all pages; pageViewReport measures the
     * hidden page's duration from it.
     */
    var time: Long = 0

    /**
     * The left button starts hidden; showLeftBtn turns it on only while the manual page is
     * showing.
     */
    override fun needLeftBtn(): Boolean {
        return false
    }

    override fun onRightCheckChange(isChecked: Boolean): Boolean {
        return false
    }

    private lateinit var viewModel: VerityViewModel
    // Set while a logout is in progress to ignore repeated clicks
    private var isLogout = false

    /**
     * Each page is built on first access from its stub id and registers this activity both as its
     * callback target and as its show/hide listener, so every visibility change reaches
     * onShowOrHide.
     */
    private val mainView: MainVerify by lazy {
        MainVerify(viewModel, this, findViewById(R.id.verify_need_verify_stub)).also {
            it.assignView(this)
            it.setOnShowingListener(this)
        }
    }

    private val manualVerifyView: ManualVerify by lazy {
        ManualVerify(viewModel, this, findViewById(R.id.verify_manual_stub)).also {
            it.assignView(this)
            it.setOnShowingListener(this)
        }
    }

    private val customerServiceView: CustomerServiceVerify by lazy {
        CustomerServiceVerify(findViewById(R.id.verify_customer_service_stub)).also {
            it.assignView(this)
            it.setOnShowingListener(this)
        }
    }

    private val verifyFailView: VerifyFail by lazy {
        VerifyFail(findViewById(R.id.verify_failed_stub)).also {
            it.assignView(this)
            it.setOnShowingListener(this)
        }
    }

    /**
     * Clears the cached verification first, even when a repeated click is then ignored.
     */
    override fun changeAccount(extra: Int) {
        LogUtil.d(TAG, "changeAccount extra $extra")
        VerifyUserHelper.cacheVerify = null
        if (isLogout) {
            LogUtil.d(TAG, "changeAccount double click")
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            val isLogout = try {
                LenovoIDApi.setLogout(this@VerifyActivity)
            } catch (e: Exception) {
                LogUtil.e(TAG, "changeAccount $e")
                false
            }

            withContext(Dispatchers.Main) {
                if (isLogout) {
                    try {
                        val intent = Intent(this@VerifyActivity, V5SplashActivity::class.java)
                        startActivity(intent)
                    } catch (e: ActivityNotFoundException) {
                        val intent = Intent()
                        intent.setClassName(
                            this@VerifyActivity,
                            "${this@VerifyActivity.packageName}.AliasV5SplashActivity"
                        )
                        startActivity(intent)
                    }
                    finish()
                } else {
                    LogUtil.d(TAG, "logout error")
                    Toast.makeText(
                        this@VerifyActivity,
                        R.string.v55_logout_failed,
                        Toast.LENGTH_SHORT
                    ).show()
                }
                this@VerifyActivity.isLogout = false
            }
        }
        // Set after launch on the main thread; the reset runs in a Main-dispatched block that
        // cannot run until this method has returned, so the flag is true until the logout
        // finishes.
        isLogout = true
    }

    /**
     * Unlike changeAccount, the result of the logout call is ignored: success, failure or
     * exception all lead to the home screen and finish.
     */
    override fun logout(extra: Int) {
        VerifyUserHelper.cacheVerify = null
        LogUtil.d(TAG, "logout extra $extra")
        if (isLogout) {
            LogUtil.d(TAG, "logout double click")
            return
        }
        GlobalScope.launch(Dispatchers.IO) {
            try {
                LenovoIDApi.setLogout(this@VerifyActivity)
            } catch (e: Exception) {
                LogUtil.e(TAG, "logout $e")
            }
            withContext(Dispatchers.Main) {
                val intent = Intent(Intent.ACTION_MAIN)
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                intent.addCategory(Intent.CATEGORY_HOME)
                startActivity(intent);
                finish()
                isLogout = false
            }
        }
        isLogout = true
    }

    override fun onQQGroupClick(qqGroup: String, extra: Int) {
        LogUtil.d(TAG, "onQQGroupClick extra $extra")
        openMobileQQ(qqGroup)
    }

    override fun onQQClick(qq: String, extra: Int) {
        LogUtil.d(TAG, "onQQClick extra $extra")
        openMobileQQ(qq)
    }

    /**
     * Only checks that the QQ package is installed; the number is placed in the chat URI as uin,
     * and a missing app gives a toast instead.
     */
    private fun openMobileQQ(qq: String) {
        if (checkApkExist("com.tencent.mobileqq")) {
            Intent(
                "android.intent.action.VIEW",
                Uri.parse("mqqwpa://im/chat?chat_type=wpa&uin=${qq}&version=1")
            ).also {
                startActivity(it)
            }
        } else {
            Toast.makeText(this, R.string.open_qq_mobile_failed, Toast.LENGTH_SHORT).show()
        }
    }


    /**
     * The automatic and manual paths differ only in the trace label sent before the shared verify
     * step.
     */
    override fun mainVerify(result: Boolean) {
        V5TraceEx.extraEvent("__ResultAuth__", if (result) "T" else "F", null, "SmartAuth")
        verify(result)
    }

    override fun manualVerify(result: Boolean) {
        V5TraceEx.extraEvent("__ResultAuth__", if (result) "T" else "F", null, "ManAuth")
        verify(result)
    }

    /**
     * On failure, main and manual pages are hidden and destroyed, then the failure page is shown;
     * clearing showStartTitle keeps onCreate from restoring the manual title after recreation.
     */
    private fun verify(result: Boolean) {
        LogUtil.d(TAG, "verify result $result")
        if (result) {
            Toast.makeText(this, R.string.v55_verify_success, Toast.LENGTH_SHORT).show()
            // Clears the flag onCreate set, so it stays true only while verification has not
            // succeeded.
            SyncSwitcherManager.saveBoolean("is_doing_verify", false, true)
            refreshCloudData()
            goNextPage()
        } else {
            viewModel.changeVerifyPage(VerifyPage.MainVerify, false)
            viewModel.changeVerifyPage(VerifyPage.ManualVerify, false)
            mainView.destroy()
            manualVerifyView.destroy()
            viewModel.changeVerifyPage(VerifyPage.VerifyFail, true)
            showLeftBtn(false)
            viewModel.showStartTitle = false
            setStartTitle("")
        }
    }

    override fun onAutoClick() {
        LogUtil.d(TAG, "onAutoClick")
        V5TraceEx.clickEventPage("AccountAuth_start", "SmartAuth", null, null, null)
    }

    /**
     * showStartTitle is kept in the view model so a recreated activity restores the left button
     * and title for the manual page.
     */
    override fun onManualClick() {
        viewModel.changeVerifyPage(VerifyPage.MainVerify, false)
        showLeftBtn(true)
        viewModel.showStartTitle = true
        setStartTitle(R.string.v55_verify_user_manual)
        viewModel.changeVerifyPage(VerifyPage.ManualVerify, true)

        V5TraceEx.clickEventPage("AccountAuth_start", "ManAuth", null, null, null)

    }

    /**
     * Returns from the manual page to the main page; on any other page the base class handles the
     * click.
     */
    override fun onLeftBtnClick() {
        if (manualVerifyView.isShowing()) {
            viewModel.changeVerifyPage(VerifyPage.ManualVerify, false)
            viewModel.changeVerifyPage(VerifyPage.MainVerify, true)
            showLeftBtn(false)
            setStartTitle("")
            viewModel.showStartTitle = false
        } else {
            super.onLeftBtnClick()
        }
    }

    /**
     * Back only steps from the manual page to the main page; on other pages it is consumed with no
     * effect, since super is not called.
     */
    override fun onBackPressed() {
        if (manualVerifyView.isShowing()) {
            viewModel.changeVerifyPage(VerifyPage.ManualVerify, false)
            viewModel.changeVerifyPage(VerifyPage.MainVerify, true)
            showLeftBtn(false)
            setStartTitle("")
            viewModel.showStartTitle = false
        }
    }

    /**
     * Without ACTIVITY_KEY the activity stays open after success; otherwise the named class is
     * started inside the fixed package with EXTRA_KEY's bundle copied over, and this screen
     * finishes.
     */
    private fun goNextPage() {
        val nextPage = intent.getStringExtra(ACTIVITY_KEY)
        val extra = intent.getBundleExtra(EXTRA_KEY)
        if(nextPage == null)
            return
        LogUtil.d(TAG, "goNextPage nextPage $nextPage  extra $extra")
        val intent = Intent().apply {
            setClassName("com.lenovo.leos.cloud.sync", nextPage)
            if (extra != null) {
                putExtras(extra)
            }
        }
        startActivity(intent)

        finish()
    }

    /**
     * The view model outlives recreation, so its page flags and mainType decide what is shown
     * again.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_verify)
        setStatusBarWhite()

        viewModel = KoinContextHandler.get().getViewModel(this, VerityViewModel::class, null, null)
        viewModel.mainShow.observe(this) { showMainPage(it) }
        viewModel.csVerityShow.observe(this) { showCsVerify(it) }
        viewModel.failShow.observe(this) {showFailedVerity(it)}
        viewModel.manualVerifyShow.observe(this) { showManualVerify(it) }

        // A mainType of -1 means the view model is fresh, so the intent type is read only on first
        // creation. Any other or missing type throws.
        if(viewModel.mainType == -1) {
            when (intent.getIntExtra(TYPE_KEY, -1)) {
                TYPE_MANUAL -> {
                    viewModel.mainType = TYPE_MANUAL
                    viewModel.changeVerifyPage(VerifyPage.MainVerify,true)
                }
                TYPE_AUTO -> {
                    viewModel.mainType = TYPE_AUTO
                    viewModel.changeVerifyPage(VerifyPage.MainVerify,true)
                }
                TYPE_ALL -> {
                    viewModel.mainType = TYPE_ALL
                    viewModel.changeVerifyPage(VerifyPage.MainVerify,true)
                }
                TYPE_LESYNC->{
                    viewModel.mainType = TYPE_LESYNC
                    viewModel.changeVerifyPage(VerifyPage.ManualVerify,true)
                }
                else -> throw RuntimeException("TYPE_KEY in intent is null")
            }
        }

        // Applies current flags at once so pages reappear during onCreate, before observers get
        // delivery when the activity starts; a null flag leaves that page untouched.
        viewModel.mainShow.value?.let {
            if(it) {
                mainView.showView(viewModel.mainType)
            }else{
                mainView.hideView()
            }
        }
        viewModel.csVerityShow.value?.let {
            if(it) {
                customerServiceView.showView()
            }else{
                customerServiceView.hideView()
            }
        }
        viewModel.failShow.value?.let {
            if (it) {
                verifyFailView.showView()
            }else{
                verifyFailView.hideView()
            }
        }
        viewModel.manualVerifyShow.value?.let {
            if(it) {
                manualVerifyView.showView()
            }else{
                manualVerifyView.hideView()
            }
        }

        if (viewModel.showStartTitle) {
            showLeftBtn(true)
            setStartTitle(R.string.v55_verify_user_manual)
        }
        // Marks verification as in progress each time the activity is created.
        SyncSwitcherManager.saveBoolean("is_doing_verify", true, true)
    }

    private fun showMainPage(bool:Boolean){
        if(bool) {
            mainView.showView(viewModel.mainType)
        }else{
            mainView.hideView()
        }
    }
    private fun showManualVerify(bool: Boolean){
        if(bool) {
            if(manualVerifyView!=null)
            manualVerifyView.showView()
        }else{
            manualVerifyView.hideView()
        }
    }
    private fun showCsVerify(bool: Boolean){
        if(bool) {
            customerServiceView.showView()
        } else {
            customerServiceView.hideView()
        }
    }
    private fun showFailedVerity(bool: Boolean){
        if(bool) {
            verifyFailView.showView()
        } else {
            verifyFailView.hideView()
        }
    }
    /**
     * Reading all four lazy properties here builds any page not yet created before destroying it.
     */
    override fun onDestroy() {
        super.onDestroy()
        mainView.destroy()
        manualVerifyView.destroy()
        customerServiceView.destroy()
        verifyFailView.destroy()
    }

    private fun refreshCloudData() {
        LogUtil.d(TAG, "refreshCloudData")
        VerifyUserHelper.verifySuccess(this)
    }

    /**
     * Returns false for a null or empty name and when the package manager reports the name as not
     * found.
     */
    private fun checkApkExist(packageName: String?): Boolean {
        if (packageName == null || "" == packageName)
            return false
        return try {
            packageManager.getApplicationInfo(
                packageName, PackageManager.GET_UNINSTALLED_PACKAGES
            )
            true
        } catch (e: PackageManager.NameNotFoundException) {
            false
        }
    }

    /**
     * Used as an expression without else, so every VerifyPage value needs a branch here.
     */
    override fun onShowOrHide(show: Boolean, type: VerifyPage) {
        val pageName = when (type) {
            VerifyPage.CSVerify -> "AccountAuth_null"
            VerifyPage.MainVerify -> "AccountAuth_start"
            VerifyPage.ManualVerify -> "AccountAuth_man"
            VerifyPage.VerifyFail -> "AccountAuth_fail"
        }
        pageViewReport(pageName, show)

    }

    /**
     * Sends "2" on show and "3" with elapsed milliseconds on hide; e.g. shown at 1000 and hidden
     * at 4500 reports "3500".
     */
    private fun pageViewReport(pageName: String, start: Boolean) {
        if (start) {
            time = System.currentTimeMillis()
            V5TraceEx.pageViewEvent(pageName, "2", null)
        } else {
            V5TraceEx.pageViewEvent(pageName, "3", "${(System.currentTimeMillis() - time).toString()}")
        }
    }

    /**
     * Only the negative button acts: it cancels the automatic check on the main page, dismisses
     * the dialog and logs the cancel; other buttons are ignored.
     */
    @DialogEvent(anchor = "MainVerifyProgressDialog")
    fun onManualProgressBarDialog(dialogFragment: DialogFragment, which: Int) {
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            mainView.cancelAutoVerify()
            dialogFragment.dismiss()
            V5TraceEx.clickEventWindow("AccountAuth_start", "Cancel", null, "SmartAuth", null)
        }
    }

}
