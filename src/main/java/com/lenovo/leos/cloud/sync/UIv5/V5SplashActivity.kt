/*
 * Drives the app's launch screen. On create it records where the launch came from and registers
 * the WeChat API. It then either finishes at once when another screen is already running, or
 * starts the CTA consent check. Once consent is granted, loginCheckpoint chooses between showing
 * login buttons, the half-account flow, or checkAccount. checkAccount leads on to the first-login
 * guide or a vip-level query, and then to an optional splash ad before the main screen. Results
 * arrive through AdViewModel LiveData, and flags such as isClickLogin, isNeedVerify, showBindPage
 * and needGoMainLater carry state between these callbacks and lifecycle events.
 */
package com.lenovo.leos.cloud.sync.UIv5

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.lifecycle.lifecycleScope
import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.TheApp
import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.base.lib.ui.StatusBarUtil
import com.lenovo.base.lib.uss.PsDeviceInfo
import com.lenovo.base.lib.util.Tool
import com.lenovo.leos.cloud.lcp.LcpConfigHub
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine
import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.manager.CloudAppManagerImpl
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.activity.GuideAutoBackupActivity
import com.lenovo.leos.cloud.sync.UIv5.activity.PermissionPhotoDefaultActivity
import com.lenovo.leos.cloud.sync.UIv5.activity.V5FirstAppRestoreActivity
import com.lenovo.leos.cloud.sync.UIv5.activity.V5TransCoverActivity
import com.lenovo.leos.cloud.sync.UIv5.util.V5AppMeta
import com.lenovo.leos.cloud.sync.UIv5.view.AdMainLoadingLayout
import com.lenovo.leos.cloud.sync.UIv5.view.ImageCycleView
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity
import com.lenovo.leos.cloud.sync.common.ad.AdViewModel
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools
import com.lenovo.leos.cloud.sync.common.util.CommonHelper
import com.lenovo.leos.cloud.sync.common.util.IntentUtil
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.util.Utility
import com.lenovo.leos.cloud.sync.photo.view.NotifyHeaderView
import com.lenovo.leos.cloud.sync.verify.VerifyUserHelper
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.lenovo.lsf.lenovoid.LenovoIDApi
import com.tencent.mm.opensdk.openapi.IWXAPI
import com.tencent.mm.opensdk.openapi.WXAPIFactory
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.koin.androidx.viewmodel.ext.android.getViewModel

class V5SplashActivity : SyncReaperActivity(), View.OnClickListener {
    /**
     * Set in onResume and subtracted in onPause to get the page-stay time reported to V5TraceEx.
     */
    private var startTime = 0L
    var pagename = "Pagestart"
    /**
     * Starts true and is set back to true in onPause; when true, a logged-in tap on login_btn goes
     * through checkAccount instead of straight to onFirstLogin.
     */
    private var needCheckAccount = true
    /**
     * Set by leaveListener when the ad page is left without opening the main screen; onResume then
     * opens it and clears the flag.
     */
    private var needGoMainLater = false
    /**
     * Start of the ad page, used by leaveListener to report how long the ad was shown.
     */
    private var startADTime = 0L
    private lateinit var viewModel: AdViewModel
    private val localMediaManager: MediaManager by lazy {
        LocalMediaManagerImpl.getInstance()
    }

    /**
     * These lazy lookups must be first read after setContentView in onCreate, because a lookup
     * done earlier would cache a null.
     */
    private val trans_btn by lazy { findViewById<View>(R.id.trans_btn) }
    private val ad_main_loading_logo_splash by lazy { findViewById<ImageView>(R.id.ad_main_loading_logo_splash) }
    private val splash_progress by lazy { findViewById<View>(R.id.splash_progress) }
    private val splash_tips by lazy { findViewById<View>(R.id.splash_tips) }
    private val login_layout by lazy { findViewById<View>(R.id.login_layout) }
    private val weixinLogin by lazy { findViewById<View>(R.id.weixinLogin) }
    private val login_views by lazy { findViewById<ImageCycleView>(R.id.login_views) }
    private val login_btn by lazy { findViewById<View>(R.id.login_btn) }
    private val weixinLogin_layout by lazy { findViewById<View>(R.id.weixinLogin_layout) }
    private val login_try_out by lazy { findViewById<View>(R.id.login_try_out) }
    private val policy_txt by lazy { findViewById<View>(R.id.policy_txt) }
    private val main_loading by lazy { findViewById<AdMainLoadingLayout>(R.id.main_loading) }
    private val main_view by lazy { findViewById<View>(R.id.main_view) }
    /**
     * Set only by a WeChat login tap, so loginCheckpoint reports a WeChat login success only when
     * the user started one.
     */
    private var loginclick = false
    /**
     * Toggled by queryHalfAccount: true while the account page for a half account is open, so the
     * next onResume checks again.
     */
    private var showBindPage = false


    /**
     * Clicks pass one shared OperationEnableTimer gate, which is closed for 2000 ms before the
     * null check, so even a null view uses up the window.
     */
    override fun onClick(v: View?) {
        if (!OperationEnableTimer.isEnable()) return
        OperationEnableTimer.disableOperation(2000)
        if (v == null) return
        when (v.id) {
            R.id.login_btn -> {
                isLoginOperate = true
                if (LsfWrapper.isUserLogin(v.context)) {
                    btnsEvent("Homepage")
                    // A logged-in user either goes through the normal account path or, when
                    // needCheckAccount is false, straight to the first-login verification.
                    if (this.needCheckAccount) {
                        checkAccount(isSSO = true)
                    } else {
                        onFirstLogin()
                    }
                } else {
                    btnsEvent("Login")
                    accountLogin()
                }
            }

            R.id.trans_btn -> {
                btnsEvent("Change_phone")
                val intent = Intent().apply {
                    setClass(this@V5SplashActivity, V5TransCoverActivity::class.java)
                    putExtra("source", "Pagestart")
                }
                startActivity(intent)
            }
        }
    }

    /**
     * Every button tap is reported on the "Pagestart" page, with the given name as the clicked
     * element.
     */
    private fun btnsEvent(cn: String) {
        V5TraceEx.clickEventPage("Pagestart", cn, null, "0")
    }

    /**
     * The two result observers are registered before the CTA check starts, so the login and vip
     * results that follow it always find a listener.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        TheApp.isFromSetting = isFromSetting()
        isFromSavedState = savedInstanceState != null
        setContentView(R.layout.v5_splash_loading)
        StatusBarUtil.setStatusBarWhite(window)
        viewModel = getViewModel()
        viewModel.loginState.observe(this, ::onCheckAccountResult)
        viewModel.vipLevel.observe(this, ::onVipLevelResult)
        // The icon is the default origin; it is replaced only when a hierarchical data URI carries
        // an origin query equal to the user-recall trace name.
        V5TraceEx.startUpOrigin = V5TraceEx.StartUpOrigin.from_icon  //启动来源
        val data = intent.data
        if (data != null && data.isHierarchical) {
            val startupOrigin = data.getQueryParameter("origin")
            if (!TextUtils.isEmpty(startupOrigin) && startupOrigin == V5TraceEx.StartUpOrigin.from_userrecall.traceName) {
                V5TraceEx.startUpOrigin = V5TraceEx.StartUpOrigin.from_userrecall
            }
        }
        V5Conf.recordOpTime()

        // api is a per-instance field, so each new activity instance creates and registers its own
        // WeChat API object.
        if (api == null) {
            api = WXAPIFactory.createWXAPI(this, WECHAT_APP_ID, false)
            api!!.registerApp(WECHAT_APP_ID)
        }
        if (V5AppMeta.isZuiTransferVersion()) {
            trans_btn.visibility = View.VISIBLE
        } else {
            trans_btn.visibility = View.GONE
        }

        ad_main_loading_logo_splash.setImageResource(R.drawable.logo_splash)
        // The logo and transfer button are already set up at this point; when the splash is
        // skipped the activity is finishing, so no CTA or login work starts.
        if (ignoreSplash())
            return

        // ignoreSplash above reads the LeSyncAppInitWork running flags before this instance calls
        // UIRunning().
        LeSyncAppInitWork.I().UIRunning()
        stampBetaVersion()
        V5TraceEx.startReportPermission(this)
        startCTACheckpoint()
        // The cancel flags of both NotifyHeaderView classes are reset on each full splash launch.
        NotifyHeaderView.isCanceled = false
        com.lenovo.leos.cloud.sync.appv2.view.NotifyHeaderView.isCanceled = false
        NotifyHeaderView.isBackTypeCanceled = false
    }

    /**
     * True for the sync-setting action or for a hierarchical data URI whose text contains
     * "main.do"; onVipLevelResult also uses it to skip the splash ad.
     */
    private fun isFromSetting(): Boolean {
        if (intent?.action == "com.syteza.cloudservice.intent.action.SYNC_SETTING") {
            return true
        }
        if (intent?.data?.isHierarchical == true) {
            val uri = intent?.data
            if (uri?.toString()?.contains("main.do") == true) {
                return true
            }
        }
        return false
    }

    /**
     * Builds one string of the device IDs for slots 0 and 1, the MAC and the serial, and sends it
     * as the "__DEVICEID__" extra event.
     */
    private fun reportDeviceInfo() {
        val deviceInfo = String.format("imei1:%s;imei2:%s;mac:%s;sn:%s", PsDeviceInfo.getDeviceId(this, 0), PsDeviceInfo.getDeviceId(this, 1), PsDeviceInfo.getMacAddr(this), PsDeviceInfo.getSnAddr(this))
        V5TraceEx.extraEvent("__DEVICEID__", deviceInfo, null)
    }

    /**
     * Sends "T" or "F", then "0" on first entry or "1" otherwise; loginCheckpoint sends the same
     * event with a different channel tag for WeChat logins.
     */
    private fun reportLoginStatus(loginSuccess: Boolean) {
        V5TraceEx.extraEvent("__LOGIN__", if (loginSuccess) "T" else "F", if (V5Conf.isFirstIn()) "0" else "1", pagename, null, "lenovo")
    }


    /**
     * The finally block clears loginState and observes it again even when the superclass handler
     * throws, so each new login result is handled afresh.
     */
    override fun onCheckAccountResult(loginState: BaseEntryViewModel.LoginState?) {
        try {
            super.onCheckAccountResult(loginState)
        } finally {
            viewModel.loginState.clear(this)
            viewModel.loginState.observe(this, ::onCheckAccountResult)
        }
    }

    /**
     * Clearing isClickLogin lets the back key work again, since onBackPressed ignores presses
     * while a login is in progress.
     */
    override fun onLoginFailed(errCode: Int, errMsg: String?) {
        isClickLogin = false
        showLoginBtns()
        splash_progress.visibility = View.GONE
        ToastUtil.showMessage(this, R.string.login_fail)
        reportLoginStatus(false)
    }

    /**
     * Re-running loginCheckpoint after a successful login sends the now logged-in user down the
     * account path.
     */
    override fun onLoginSuccess(lpsust: String?, realmId: String?) {
        SettingTools.saveBoolean("app_first_entry", true) //登录成功，改变状态（）
        LogUtil.d(TAG, "loginCallback onSuccess")
        splash_progress.visibility = View.GONE
        hideLoginBtns()
        loginCheckpoint()
        reportLoginStatus(true)
    }

    /**
     * onResume finishes two deferred flows: a main-screen open postponed by the ad page, and the
     * half-account check after the account page returns.
     */
    override fun onResume() {
        super.onResume()
        startTime = System.currentTimeMillis()
        V5TraceEx.pageViewEvent(pagename, "2", null, if (V5Conf.isFirstIn()) "0" else "1")
        LogHelper.d("Ad---onResume--needGoMainLater=$needGoMainLater")
        if (needGoMainLater) {
            openMainUI()
            needGoMainLater = false
        }
        if (showBindPage) {
            queryHalfAccount()
        }
    }


    /**
     * 标注内部版本
     */
    private fun stampBetaVersion() {
        // Only a version name containing the lowercase text "beta" shows splash_tips.
        val versionName = Utility.getAppVersionName(ApplicationUtil.getAppContext())
        if (versionName.contains("beta")) {
            splash_tips.visibility = View.VISIBLE
        }
    }


    /**
     * Finishes in two cases. The first is a plain launch (neither redirect extra) while the UI is
     * running and the main activity has started. The second is a disk-main redirect while the disk
     * main activity has started. For example, a redirect before the disk main activity has started
     * keeps the splash.
     */
    private fun ignoreSplash(): Boolean {
        if (!intent.getBooleanExtra(EXTRA_REDIRECT_TO_DISK_MAIN, false)
            && !intent.getBooleanExtra("FROM_CLEAR_SAFE_LOOK", false)
            && LeSyncAppInitWork.I().isUiRuning
            && LeSyncAppInitWork.I().isStartMainActivity
        ) {
            finish()
            return true
        }
        if (intent.getBooleanExtra(EXTRA_REDIRECT_TO_DISK_MAIN, false)
            && LeSyncAppInitWork.I().isStartDiskMainActivity
        ) {
            finish()
            return true
        }
        return false
    }

    /**
     * Refusing consent marks the UI as not running and closes the splash.
     */
    override fun onCTADenied() {
        exitApp()
    }

    /**
     * The installed-app upload, device report and notification tracking run only on a fresh
     * launch, not after a restore from saved state; the login check runs in both cases.
     */
    override fun onCTAGranted() {
        super.onCTAGranted()
        if (!isFromSavedState) {
            ThreadUtil.runOnNewThread {
                try {
                    // Runs on its own thread and any exception is only printed, so a failed upload
                    // never blocks the login flow.
                    val appHttpClient = CloudAppManagerImpl(HttpRequestMachine())
                    appHttpClient.uploadInstalledAppGroup()
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
            reportDeviceInfo()
            trackZuiGuideNotify()
        }
        loginCheckpoint()
    }

    private fun startCTACheckpoint() {
        checkCTA(true)
    }

    /**
     * Evaluated on Dispatchers.Default; a half account counts only while the WeChat-authenticated
     * flag is unset.
     */
    private suspend fun isHalfAccount(): Boolean {
        return withContext(Dispatchers.Default) {
            LsfWrapper.isHalfAccount(this@V5SplashActivity) && !SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)
        }
    }

    /**
     * On the first half-account detection the account page opens and showBindPage is set. When
     * onResume calls this again and the account is still half, the user is logged out and the flag
     * cleared. A full account goes through checkAccount.
     */
    private fun queryHalfAccount() {
        lifecycleScope.launchWhenCreated {
            if (isHalfAccount()) {
                if (showBindPage) {
                    logout()
                    showBindPage = false
                } else {
                    showAccountPage()
                    showBindPage = true
                }
            } else {
                checkAccount(isSSO = true)
            }
        }
    }

    /**
     * A logged-in user with the WeChat flag skips the buttons and checks the account. Otherwise
     * V54_IS_ALL_COUNT, then V54_IS_HALF_COUNT, decide between checkAccount and the half-account
     * flow. A logged-out user gets the buttons, and isNeedVerify is set so the next screen change
     * asks for verification.
     */
    private fun loginCheckpoint() {
        if (LsfWrapper.isUserLogin(this)) {
            LogHelper.d("loginCheckpoint", "LsfWrapper.isUserLogin")
            if (SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)) {
                LogHelper.d("loginCheckpoint", "V54_WE_CHAT_AUTHENTICATE is true")
                hideLoginBtns()
                checkAccount(isSSO = false)
                if (loginclick) {
                    V5TraceEx.extraEvent("__LOGIN__", "T", if (V5Conf.isFirstIn()) "0" else "1", pagename, null, "weixin")
                }
            } else {
                LogHelper.d("loginCheckpoint", "V54_WE_CHAT_AUTHENTICATE is false")
                if (SettingTools.readBoolean("V54_IS_ALL_COUNT", false)) {
                    LogHelper.d("loginCheckpoint", "V54_IS_ALL_COUNT is true")
                    checkAccount(isSSO = true)
                } else {
                    LogHelper.d("loginCheckpoint", "V54_IS_ALL_COUNT is false")
                    if (SettingTools.readBoolean("V54_IS_HALF_COUNT", false)) {
                        LogHelper.d("loginCheckpoint", "V54_IS_HALF_COUNT is true")
                        queryHalfAccount()
                    } else {
                        LogHelper.d("loginCheckpoint", "V54_IS_HALF_COUNT is false")
                        checkAccount(isSSO = true)
                    }
                }
            }
        } else {
            // A pending WeChat authentication that ended logged out is reported as a failure,
            // unless V54_LOGIN_QUIT is set; that flag is one-shot and is removed instead.
            if (SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)) {
                LogUtil.d(TAG, "SettingTools.readBoolean(AppConstants.V54_WE_CHAT_AUTHENTICATE,false)")
                if (!SettingTools.readBoolean("V54_LOGIN_QUIT", false)) {
                    V5TraceEx.extraEvent("__LOGIN__", "F", if (V5Conf.isFirstIn()) "0" else "1", pagename, null, "weixin")
                } else {
                    SettingTools.remove("V54_LOGIN_QUIT")
                }
            }
            SettingTools.remove("V54_WE_CHAT_AUTHENTICATE")
            showLoginBtns()
            isNeedVerify = true
        }
    }

    /**
     * Reports which label the button shows (Homepage when logged in, Login otherwise), then shows
     * the login area and starts the image carousel.
     */
    private fun showLoginBtns() {
        V5TraceEx.contentShowEvent("Pagestart", null, if (LsfWrapper.isUserLogin(this)) "Homepage" else "Login", if (V5Conf.isFirstIn()) "0" else "1")
        login_layout.visibility = View.VISIBLE
        weixinLogin.visibility = View.VISIBLE
        login_views.visibility = View.VISIBLE
        // On tablets the button is stretched to full width; when it has no layout params yet, new
        // ones are made using the splash_login_btn_height dimension.
        if (resources.getBoolean(R.bool.is_pad)) {
            val layoutParams = login_btn.layoutParams
                    ?: LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, resources.getDimensionPixelOffset(R.dimen.splash_login_btn_height))
            layoutParams.width = ViewGroup.LayoutParams.MATCH_PARENT
            login_btn.layoutParams = layoutParams
        }

        trans_btn.setOnClickListener(this)
        login_btn.setOnClickListener(this)
        login_views.setCycle_T(ImageCycleView.CYCLE_T.CYCLE_VIEW_NORMAL)
        login_views.setImageResources()
        login_views.startImageCycle()

        // A WeChat tap does nothing when api is null, and a second tap within 500 ms is dropped by
        // isDoubleClick.
        weixinLogin_layout.setOnClickListener {
            isLoginOperate = true
            if (api != null) {
                if (isDoubleClick()) {
                    return@setOnClickListener
                }
                loginclick = true
                ThirdLoginHelper.startWeChatLogin(this, api)
                btnsEvent("weixin")
            }
        }
        // The trial entry opens the try-out address and closes the splash.
        login_try_out.setOnClickListener {
            V5TraceEx.clickEventPage("Pagestart", "trial", null, null, null)
            IntentUtil.onClickGoTarget(this, Config.getTryoutLoginAddr())
            finish()
        }

        policy_txt.visibility = View.VISIBLE
        ad_main_loading_logo_splash.visibility = View.INVISIBLE
    }

    /**
     * Swaps the login controls for the splash logo; INVISIBLE keeps their layout space, so the
     * screen does not reflow.
     */
    private fun hideLoginBtns() {
        LogHelper.d("uidebug", "hideLoginBtns")
        login_layout.visibility = View.INVISIBLE
        policy_txt.visibility = View.INVISIBLE
        weixinLogin.visibility = View.INVISIBLE
        login_try_out.visibility = View.INVISIBLE
        login_views.visibility = View.INVISIBLE
        ad_main_loading_logo_splash.visibility = View.VISIBLE
    }

    /**
     * Set in onCreate from the saved state; it gates the one-time startup work in onCTAGranted and
     * onLoginAlready.
     */
    private var isFromSavedState = false
    /**
     * The vip level value itself is not read; only its arrival matters. The splash ad is shown
     * unless the launch came from settings or ads are off; otherwise the main screen opens unless
     * a first app restore login is in progress.
     */
    private fun onVipLevelResult(vipLevel: Int) {
        try {
            if (!isFromSetting() && CommonHelper.isShowAd(CommonHelper.AdTag.SPLASH)) {
                showLoadingPage()
            } else if (!V5FirstAppRestoreActivity.firstAppRestornLogin)
                openMainUI()
        } finally {
            viewModel.vipLevel.clear(this)
            viewModel.vipLevel.observe(this, ::onVipLevelResult)
        }
    }

    private fun queryUserVipLevel() {
        viewModel.queryUserVipLevel()
    }

    /**
     * A first login goes to the verification and guide path. Otherwise the guide screen or the
     * vip-level query (answered in onVipLevelResult) follows.
     */
    private fun onLoginAlready(isSSO: Boolean) {
        if (!isFromSavedState) {
            initOnStartup()
        }
        LogHelper.d("Ad---onLoginAlready--()V5Conf.isFirstLogin()-${V5Conf.isFirstLogin()}")
        if (V5Conf.isFirstLogin()) {
            onFirstLogin()
        } else {
            if (V5Conf.needShowGuideAutoBackUpActivity(this)) {
                notifySyncIfNeed()
            } else {
                queryUserVipLevel()
            }
        }
    }

    private var isNeedVerify = false
    /**
     * Verification is requested only when isNeedVerify is set. A true result opens the main
     * activity and a false one closes the splash. The flag is cleared right after the call, so it
     * is asked at most once per logged-out check.
     */
    private fun openMainUI() {
        VerifyUserHelper.isNeedVerify(this, isNeedVerify, Config.sMAIN_ACTIVITY.name, intent.extras) {
            if (it) openMainUI(this)
            else finish()
        }
        isNeedVerify = false
    }

    /**
     * The guide is the verification target, with a "skip" extra plus a copy of any launch extras.
     */
    private fun onFirstLogin() {
        VerifyUserHelper.isNeedVerify(this, isNeedVerify, GuideAutoBackupActivity::class.java.name, Bundle().also {
            it.putBoolean("skip", true)
            if (intent.extras != null) it.putAll(intent.extras)
        }) {
            if (it) onFirstLoginAfterVerify()
            else finish()
        }
        isNeedVerify = false
    }

    /**
     * Loads the first-restore data before deciding between the backup guide and the main screen.
     */
    private fun onFirstLoginAfterVerify() {
        V5Conf.loadFirstRestoreData()
        if (V5Conf.needShowGuideAutoBackUpActivity(this)) {
            notifySyncIfNeed()
        } else {
            openMainUI()
        }
    }


    /**
     * Opens the backup guide and closes the splash every time; the callers make the decision.
     */
    private fun notifySyncIfNeed() {
        startActivity(Intent(this, GuideAutoBackupActivity::class.java))
        finish()
    }


    /**
     * The ad is requested at full display width and 80 % of its height, so a 1080×2400 screen asks
     * for 1080×1920.
     */
    private fun showLoadingPage() {
        LogHelper.d("uidebug", "Ad---showLoadingPage---")
        main_loading.visibility = View.VISIBLE
        startADTime = System.currentTimeMillis()
        V5TraceEx.pageViewEvent("Loading", "2", null)
        main_loading.setCallbackLeave(leaveListener)
        val displaySize = Tool.getDisplaySize(this)
        viewModel.loadSplashAd(displaySize.x, (displaySize.y * 0.8f).toInt())
        viewModel.adDrawable.observe(this) { image ->
            main_loading.setAdImage(image.drawable, image.uri, image.timeCost, image.adData, image.needReport)
        }
        // A countdown value of 0 leaves the ad and opens the main screen; any other value,
        // including null, updates the skip counter.
        viewModel.timeCount.observe(this) {
            if ((it != null) && (it == 0)) {
                leaveListener.onLeaved(true)
            } else {
                main_loading.setSkipCount(it)
            }
        }
        // A successful loading-page result starts the image download, and adLoadingData is then
        // cleared so the same result is not processed again.
        viewModel.adLoadingData.observe(this) {
            if (it is Result.Success<*>) {
                val loadingPageData = it.data as AdLoadingPageData?
                viewModel.loadAdDrawable(loadingPageData?.imgUrl)
                viewModel.adLoadingData.clear(this)
            }
        }
    }

    /**
     * Reports the ad stay time and shows main_view. It opens the main screen now, or sets the
     * deferred flag when told not to, and then stops the countdown.
     */
    private val leaveListener = AdMainLoadingLayout.OnLeaveListener { needGoMain ->
        LogHelper.d("Ad---leaveListener--needGoMain=$needGoMain")
        val pagetime = (System.currentTimeMillis() - startADTime).toString()
        V5TraceEx.pageViewEvent("Loading", "3", pagetime)
        main_view.visibility = View.VISIBLE
        if (needGoMain) {
            openMainUI()
        } else {
            // open the main page once the activity is resumed again
            needGoMainLater = !needGoMain
        }
        viewModel.cancelTimer(false)
    }

    private fun showPermissionTips() {
        startActivity(Intent(this, Config.sMAIN_ACTIVITY))
        finish()
    }

    private fun cloudDataFirstCheck() {
        startActivity(Intent(this, PermissionPhotoDefaultActivity::class.java))
        finish()
    }

    /**
     * Always true, so the base activity treats this screen as one that shows the privacy notice.
     */
    override fun needShowPrivacy(): Boolean {
        return true
    }

    /**
     * Back is ignored during an account login. Otherwise a logged-out user is sent to the try-out
     * address before the splash closes.
     */
    override fun onBackPressed() {
        if (!isClickLogin) {
            if (!LsfWrapper.isUserLogin(this)) {
                IntentUtil.onClickGoTarget(this, Config.getTryoutLoginAddr())
            }
            finish()
        }

    }

    private fun exitApp() {
        LeSyncAppInitWork.I().NoUIRunning()
        finish()
    }

    /**
     * Reacts only when GET_ACCOUNTS was part of the request; if any listed permission was denied,
     * the login attempt ends and isClickLogin is cleared.
     */
    override fun onPermissionResult(permission: Array<String>, result: Array<Boolean>) {
        super.onPermissionResult(permission, result)
        if (Manifest.permission.GET_ACCOUNTS in permission) {
            val isDenied = result.any { !it }
            if (isDenied) {
                ToastUtil.showMessage(this, R.string.login_failed)
                isClickLogin = false
            } else {
                viewModel.checkAccountLoginState("contact.sync.example", this)
            }
        }
    }

    /**
     * Where account permission applies it is requested first, and the login check continues in
     * onPermissionResult; otherwise the check starts at once.
     */
    private fun accountLogin() {
        isClickLogin = true
        if (PermissionM.isAccountSupport(this))
            requestPermissions(arrayOf(Manifest.permission.GET_ACCOUNTS), false)
        else {
            viewModel.checkAccountLoginState("contact.sync.example")
        }
    }

    /**
     * Carousel bitmaps are released before the base class tears down the activity.
     */
    override fun onDestroy() {
        login_views.releaseBitmap()
        System.gc()
        super.onDestroy()
    }

    /**
     * Reports the page stay time and resets needCheckAccount, and first-login state is dropped
     * once the splash leaves the foreground.
     */
    override fun onPause() {
        val pagetime = (System.currentTimeMillis() - startTime).toString()
        V5TraceEx.pageViewEvent(pagename, "3", pagetime, if (V5Conf.isFirstIn()) "0" else "1")
        needCheckAccount = true
        V5Conf.firstLogin = false
        super.onPause()
    }

    /**
     * When setLogout fails the screen is left as it is; on success the login buttons return.
     */
    private fun logout() {
        if (!LenovoIDApi.setLogout(this@V5SplashActivity)) {
            LogHelper.d(TAG, "log out error")
            return
        } else {
            showLoginBtns()
        }
    }

    private fun showAccountPage() {
        if ("com.lenovo.leos.cloud.sync.lenovoid.fileprovider" == "com.lenovo.leos.cloud.sync.lenovoid.fileprovider") {
            LsfWrapper.showAccountPage(this, "contact.sync.example", onThirdLoginListener)
        }
    }

    /**
     * Every account check goes through onLoginAlready.
     */
    private fun checkAccount(isSSO: Boolean) {
        LogHelper.d(TAG, "checkAccount")
        onLoginAlready(isSSO)
    }

    /**
     * Only a launch from the finish notification, with background data enabled, is tracked; that
     * path expects the transferId extra, which is asserted non-null.
     */
    private fun trackZuiGuideNotify() {
        intent?.apply {
            openFrom = getIntExtra(EXTRA_KEY_OPEN_FROM, OPEN_FROM_UNKNOWN)
        }
        if (openFrom == OPEN_FROM_ZUIGUIDE_FINISH_NOTIFY) {
            if (BackgroundDataTools.isEnable()) {
                val resumeId = intent.getStringExtra(EXTRA_KEY_TRANSFERID)!!
                trackClickNotify(resumeId)
            }
        }

    }

    /**
     * Sends the notification-click event with the transfer id, then the login state.
     */
    private fun trackClickNotify(resumeId: String) {
        val trackService = LcpConfigHub.init().getTrackService()
        val params = TrackParamMap()
        params.putExtra("nc", if (openFrom == OPEN_FROM_ZUIGUIDE_FINISH_NOTIFY) "finishResume" else "progressResume")
        params.putExtra("chphsid", resumeId)
        trackService.trackEvent("N", "cN", params)

        trackLoginStatus(resumeId)

    }

    /**
     * Runs on a new thread, sending login state, user name and user id as ordered params 1 to 3.
     */
    private fun trackLoginStatus(resumeId: String) {
        Thread {
            val trackService = LcpConfigHub.init().getTrackService()
            val params = TrackParamMap()
            params.put(1, "isLogin", (if (LsfWrapper.isUserLogin()) 1 else 0).toString())
            params.put(2, "lenovoid", LsfWrapper.getUserName())
            params.put(3, "userid", LsfWrapper.getUserId())
            params.putExtra("pc", "finishResumeNoti")
            params.putExtra("chphsid", resumeId)
            trackService.trackEvent("R", "loginDetecte", params)
        }.start()
    }

    /**
     * True from the start of an account login until it fails or the permission is denied; while
     * true, back presses are ignored.
     */
    private var isClickLogin = false
    private var openFrom = OPEN_FROM_UNKNOWN
    private var lastClickTime: Long = 0
    private var isLoginOperate = false

    companion object {
        val TAG = "V5SplashActivity"
        private const val WECHAT_APP_ID = "YOUR_WECHAT_APP_ID"

        @JvmField
        val KEY_PERMISSIONS = arrayOf(
                Manifest.permission.READ_PHONE_STATE,
                Manifest.permission.RECEIVE_SMS,
                Manifest.permission.SEND_SMS,
                Manifest.permission.READ_SMS,
                Manifest.permission.GET_ACCOUNTS,
                Manifest.permission.ACCESS_COARSE_LOCATION,
                Manifest.permission.READ_CALL_LOG,
                Manifest.permission.READ_CONTACTS,
                Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA
        )

        const val EXTRA_REDIRECT_TO_DISK_MAIN = "EXTRA_REDIRECT_TO_DISK_MAIN"
        const val EXTRA_KEY_OPEN_FROM = "open_from"
        const val EXTRA_KEY_TRANSFERID = "transferId"

        /**
         * Values of the open_from extra, read in trackZuiGuideNotify.
         */
        const val OPEN_FROM_UNKNOWN = 0
        const val OPEN_FROM_ZUIGUIDE_PROGRESS_NOTIFY = 1
        const val OPEN_FROM_ZUIGUIDE_FINISH_NOTIFY = 2
    }

    private var api: IWXAPI? = null

    /**
     * Every call updates lastClickTime, including rejected ones, so a steady run of fast taps
     * keeps being rejected. Taps at 0, 400 and 800 ms return false, true and true.
     */
    private fun isDoubleClick(): Boolean {
        val currentTime = System.currentTimeMillis()
        val isClick2: Boolean
        if (currentTime - lastClickTime <= 500) {
            isClick2 = true
        } else {
            isClick2 = false
        }
        lastClickTime = currentTime
        return isClick2
    }
}
