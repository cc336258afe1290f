/*
 * Runs the cloud-sync main screen: a drawer, a list of fixed cards and optional cards fed by
 * MainViewModel LiveData, account and WeChat login checks, upgrade prompts, a promotional action
 * dialog and a double-back exit. Each observer hands new data to its card object, and the whole
 * card list is rebuilt only when that object reports a change. When the main_extra_content
 * resource is 1, optional cards go to a second list beside the main one. The action dialog and its
 * smaller floating view pass the same MainAction back and forth. Their visibility is saved and
 * restored across recreation.
 */
package com.lenovo.leos.cloud.sync.UIv5

import android.Manifest
import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.ComponentName
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ActivityInfo
import android.content.res.Configuration
import android.os.Bundle
import android.text.Html
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.Gravity
import android.view.KeyEvent
import android.view.View
import android.view.ViewStub
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.material.navigation.NavigationView
import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.TheApp
import com.lenovo.base.lib.swiftlist.SwiftListAdapter
import com.lenovo.base.lib.ui.StatusBarUtil
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.impl.PrivateContactData
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.activity.MainActionDialog
import com.lenovo.leos.cloud.sync.UIv5.inter.InterOptConfig
import com.lenovo.leos.cloud.sync.UIv5.inter.MainAction
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.AdcardData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.AppInstallData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.AppRestoreData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.BackupInfoData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.DataSyData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.EmptyCardData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.MainHeaderData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.MainListData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.MergeContactData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.ModuleEntryData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.PhotoBackupData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.PhotoTimeInfoData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.UserInfoData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.VipExpiredData
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.AdcardItem
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.AppInstallItem
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.AppRestoreItem
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.BackupInfoItem
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.CircleImageView
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.DataSyCardItem
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.EmptyCardItem
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.MainHeaderItem
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.MergeContactItem
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.ModuleEntryItem
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.PhotoBackupItem
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.PhotoTimeItem
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.UserInfoItem
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.view.VipExpiredItem
import com.lenovo.leos.cloud.sync.UIv5.util.AccountWarningHelper
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.MainActionRepository
import com.lenovo.leos.cloud.sync.UIv5.util.TipDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc
import com.lenovo.leos.cloud.sync.UIv5.view.ActionFlowView
import com.lenovo.leos.cloud.sync.UIv5.view.SettingGui
import com.lenovo.leos.cloud.sync.UIv5.viewmodel.MainViewModel
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.activity.OrientationFixActivity
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork
import com.lenovo.leos.cloud.sync.common.auto.StartBghelper
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.receiver.TimeChangedReceiver
import com.lenovo.leos.cloud.sync.common.service.BgJobServiceHelper
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpdateMaster
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpgradeInfo
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools
import com.lenovo.leos.cloud.sync.common.util.CommonHelper
import com.lenovo.leos.cloud.sync.common.util.DeviceUtil
import com.lenovo.leos.cloud.sync.common.util.Devices
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil
import com.lenovo.leos.cloud.sync.common.util.RestartFailedTaskUtil
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment
import com.lenovo.leos.cloud.sync.common.webview.LeWebViewHelper
import com.lenovo.leos.cloud.sync.settings.activity.PasswordProtectActivity
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.lenovo.lsf.lenovoid.LenovoIDApi
import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * The page reports itself as "Mainpage" and receives payment results through onPayFinish.
 */
class MainV5Activity : OrientationFixActivity(), ISupportPageReport, PayFinishCallBack {

    /**
     * Set while headerData reports true; when it later reports anything else, the photo backup
     * data is reloaded once and the flag is cleared.
     */
    private var hadRunning = false
    private val mainListAdapter by lazy { MainListAdapter(this) }
    private val mainExtraListAdapter by lazy { ExtraMainListAdapter(this) }
    /**
     * Always begins with header, user info and module entry cards; optional cards are appended
     * here only when the screen is not split.
     */
    private val mainListData = arrayListOf<IMainListData>()
    /**
     * Holds optional cards only, and only when isSplited is true; it stays empty otherwise.
     */
    private val mainExtraListData = arrayListOf<IMainListData>()
    private val loginAuthenticator by lazy { LoginAuthenticator(this) }
    /**
     * Looks up the drawer and navigation header on first access, so it must not be touched before
     * setContentView in onCreate.
     */
    private val settingGui by lazy { SettingGui(this, loginAuthenticator, findViewById(R.id.drawer_layout), findViewById<NavigationView>(R.id.nav_view).getHeaderView(0)) }
    private val mUserInfoData by lazy { UserInfoData(this, loginAuthenticator) }
    private val mModuleEntryData by lazy { ModuleEntryData(this, loginAuthenticator) }
    private val mMergeContactData by lazy { MergeContactData(this, loginAuthenticator) }
    private val mBackupInfoData by lazy { BackupInfoData(this) }
    private val mAdcardData by lazy { AdcardData(this) }
    private val mAppRestoreData by lazy { AppRestoreData(this) }
    private val mAppReadyInstallData by lazy { AppInstallData(this) }
    private val mEmptyCardData by lazy { EmptyCardData(this) }
    private val mPhotoBackupData by lazy { PhotoBackupData(this) }
    private val mTimeInfoData by lazy { PhotoTimeInfoData(this, loginAuthenticator) }
    private val mVipExpiredData by lazy { VipExpiredData(this, loginAuthenticator) }
    private val mMainHeaderData by lazy { MainHeaderData(this) }
    private var itemChangedReceiver: BroadcastReceiver? = null
    private var finishReceiver: BroadcastReceiver? = null
    /**
     * Posted with a 1500 ms delay by notifyDataSetChanged and cancelled at the start of every
     * rebuild.
     */
    private val checkEmptyRunnable =  Runnable { checkEmpty() }
    private var actionFlowView: ActionFlowView? = null
    private var mainActionDialog:MainActionDialog? = null
    private var accountChange = 0L //用来记录打开账户确认弹框的点，用来计算停留耗时

    private lateinit var mainViewModel: MainViewModel

    companion object{
        const val TAG = "MainV5Activity"
    }

    /**
     * Read from resources on every access, so its value follows the current configuration; 1 means
     * optional cards go to the extra list.
     */
    private val isSplited
        get() = resources.getInteger(R.integer.main_extra_content) == 1

    // Waits for the running tasks after exit, then stops the background process
    private val exitTaskMonitor = object : TaskHoldersManager.MasterHolderListener {
        override fun onStart(mods: List<TaskStatusManager.TaskStatus>) {}
        override fun onProgress(total: Int, mods: List<TaskStatusManager.TaskStatus>) {}
        // Runs only when doOnExitApp registered this listener because tasks were still running;
        // the background process is then killed once they finish.
        override fun onFinish(total: Int, mods: List<TaskStatusManager.TaskStatus>) {
            ApplicationUtil.killBackgroudProcess(applicationContext)
        }
    }

    /**
     * The view model must exist before any observer is attached, and setContentView must come
     * before any findViewById call or the lazy settingGui.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        mainViewModel = getViewModel()
        LogUtil.d(TAG,"mainViewModel $mainViewModel")
        TimeChangedReceiver.registerReceiver(this)
        setContentView(R.layout.v5_activity_main)
        findViewById<DrawerLayout>(R.id.drawer_layout).setStatusBarBackgroundColor(resources.getColor(android.R.color.transparent))
        findViewById<DrawerLayout>(R.id.drawer_layout).addDrawerListener(object : DrawerLayout.SimpleDrawerListener() {
            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
                // Moves the main content along with the drawer: with a 300 px drawer at offset
                // 0.5, dis is -150, and scrolling by (-150 - scrollX) leaves scrollX at exactly
                // -150 whatever the previous position.
                val dis = -drawerView.width * slideOffset
                val v = findViewById<LinearLayout>(R.id.main_content)
                v.scrollBy((dis).toInt() - v.scrollX, 0)
            }
        })
        // Applies the bottom inset to the outer layout and the top and bottom insets to both
        // lists; padding is only reset when it differs, to avoid needless relayouts.
        findViewById<RelativeLayout>(R.id.main_content_layout).setOnApplyWindowInsetsListener { view, insets ->
            val p = insets.systemWindowInsetBottom
            val t = insets.systemWindowInsetTop
            if (view.paddingBottom != p) {
                view.setPadding(view.paddingLeft, view.paddingTop, view.paddingRight, p)
            }
            view.findViewById<View>(R.id.main_list_wrap).let {
                if (it.paddingTop != t || it.paddingBottom != p) {
                    it.setPadding(it.paddingLeft, t, it.paddingRight, p)
                }
            }
            view.findViewById<View>(R.id.main_list_extra).let {
                if (it.paddingTop != t || it.paddingBottom != p) {
                    it.setPadding(it.paddingLeft, t, it.paddingRight, p)
                }
            }
            // The insets are consumed here, so child views do not receive them again.
            insets.consumeSystemWindowInsets()
        }

        SettingTools.saveBoolean("OPENED_CLOUD_SERVICE", true)
        window.setBackgroundDrawable(null)

        XUIUtil.setNavbarColor(this)
        // Phones are locked to portrait; on pads the drawer width is a share of the screen, for
        // example 1600 px wide in portrait gives 720 px, and in landscape 30 %.
        if (!resources.getBoolean(R.bool.is_pad)) {
            @Suppress("DEPRECATION")
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        } else {
            resources.configuration.let {
                val isPortrait = it.orientation == Configuration.ORIENTATION_PORTRAIT
                findViewById<NavigationView>(R.id.nav_view).layoutParams.let{
                    it.width = (resources.displayMetrics.widthPixels * if(isPortrait) 0.45f else 0.3f).toInt()
                    findViewById<NavigationView>(R.id.nav_view).layoutParams = it
                }
            }
        }

        // The non-null assertion throws if the drawer header lacks this view.
        findViewById<NavigationView>(R.id.nav_view).getHeaderView(0).findViewById<View>(R.id.v5_main_slide_start_about)!!.let {
            (it as TextView).setText(R.string.setting_about)
        }

        registerReceiver()
        BackgroundDataTools.CTAImeiForceInit()

        TheApp.getMainHandler().post { DeviceUtil.logScreenInfo(this) }
        LeSyncAppInitWork.I().UIRunning()
        RestartFailedTaskUtil.restartFailedTaskByWifi(applicationContext)
        StatusBarUtil.setStatusBarColor(window, resources.getColor(android.R.color.transparent),true)

        // Ad data is requested only when ads are enabled for the main page; otherwise the ad card
        // gets no data from here.
        if (CommonHelper.isShowAd(CommonHelper.AdTag.MAIN)) {
            loadAdData()
        }
        // Seeds the fixed cards and binds both adapters before the drawer and the observers start
        // supplying data.
        initPageData()
        settingGui.initDrawer()
        getAvatar()
        // Read before the upgrade check can answer, because checkUpdateListener uses it to
        // suppress the upgrade prompt.
        mIsFirstMain = V5Conf.isFirstMain()
        initOnStartup()
        BgJobServiceHelper.scheduleJob(this)
        StartBghelper.startStore(this)
        StartBghelper.startFilemanager(this)
        // With the WeChat flag set, the expiry check runs first and its observer calls
        // checkAccount when not expired; otherwise the account is checked only on a fresh start,
        // not after recreation.
        if(SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE",false))
            checkWeiChatLoginIsExpire()
        else if(savedInstanceState == null)
            checkAccount()


        mainViewModel.queryRestoreAppBackupTime()
        mainViewModel.isInZuiPlatform()

        // Each card observer below rebuilds the list only when updateData returns true, so
        // unchanged data does not re-sort or redraw the lists.
        mainViewModel.checkAccountResult.observe(this, Observer {
            onAccountCheckResult(it)
        })
        // User info also refreshes the account section of the drawer.
        mainViewModel.userInfoData.observe(this) {
            if (mUserInfoData.updateData(it)) {
                settingGui.updateAccountInfo(mUserInfoData)
                notifyDataSetChanged()
            }
        }
        mainViewModel.moduleEntryData.observe(this){
            if(mModuleEntryData.updateData(it)) notifyDataSetChanged()
        }
        mainViewModel.mergeContactData.observe(this){
            if(mMergeContactData.updateData(it)) notifyDataSetChanged()
        }
        mainViewModel.backupInfoData.observe(this){
            if(mBackupInfoData.updateData(it)) notifyDataSetChanged()
        }
        mainViewModel.adInfoData.observe(this) {
            if (mAdcardData.updateData(it)) {
                notifyDataSetChanged()
            }
        }
        mainViewModel.appRestoreData.observe(this){
            if(mAppRestoreData.updateData(it)) notifyDataSetChanged()
        }
        mainViewModel.appInstallData.observe(this){
            if(mAppReadyInstallData.updateData(it)) notifyDataSetChanged()
        }
        mainViewModel.photoBackupData.observe(this){
            if(mPhotoBackupData.updateData(it)) notifyDataSetChanged()
        }
        mainViewModel.timeAlbum.observe(this){
            if(mTimeInfoData.updateData(it)) notifyDataSetChanged()
        }
        mainViewModel.vipExpiredData.observe(this){
            if(mVipExpiredData.updateData(it)) notifyDataSetChanged()
        }
        // Only a Success result is acted on; the stored action is then cleared so the same action
        // is not handled again by this observer.
        mainViewModel.mainAction.observe(this){
           if(it is Result.Success<MainAction?>){
               done(it.data)
               mainViewModel.mainAction.clear(this)
           }
        }

        // A true value shows the expired dialog; false or null continues with the normal account
        // check.
        mainViewModel.wechatExpired.observe(this){
            if(it == true){
                showWeChatHasExpired(this)
            } else {
                checkAccount()
            }
        }

        // The avatar bitmap goes straight into the drawer header image.
        mainViewModel.avater.observe(this){
            findViewById<NavigationView>(R.id.nav_view)
                .getHeaderView(0).let{
                    it.findViewById<View>(R.id.iv_avatar) as CircleImageView
                }.let { iv ->
                    iv.setImageBitmap(it)
                }
        }

        // Example: the values true, true, false give one photo-only reload at the false; a further
        // false does nothing because hadRunning is already cleared.
        mainViewModel.headerData.observe(this){
            if(mMainHeaderData.updateData(it)) notifyDataSetChanged()
            if (it == true) {
                hadRunning = true
            } else {
                if (hadRunning) {
                    hadRunning = false
                    loadAppData(true)
                }
            }
        }
    }

    private var mIsFirstMain = false
    /**
     * Requests READ_PHONE_STATE with request code 835, and only when it is not yet granted.
     */
    private fun checkPhoneStatePermission() {
        if(!PermissionUtil.checkPermissionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
            requestPermissions(arrayOf(Manifest.permission.READ_PHONE_STATE), 835)
        }
    }

    private fun checkAccount() {
        mainViewModel.checkAccount()
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        // Request 613 with RESULT_OK closes the ad card and rebuilds the list; other results leave
        // the card as it is.
        if(requestCode == 613) {
            LogUtil.d(TAG, "会员免广告 result $resultCode")
            if(resultCode == Activity.RESULT_OK) {
                mAdcardData.setClosed(true)
                notifyDataSetChanged()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * A result whose isSameAccount is true shows the account change dialog; null or false goes on
     * to a full upgrade check.
     */
    private fun onAccountCheckResult(it: AccountWarningHelper.AcctInfo?) {
        try {
            if (it != null && it.isSameAccount()) {
                showAccountChangeTips(this, it.lastacctname, it.curacctname)
            } else {
                checkUpdate(true)
            }
        }finally {
            mainViewModel.checkAccountResult.clear(this)
            mainViewModel.checkAccountResult.observe(this){
                onAccountCheckResult(it)
            }
        }
    }

    private fun checkWeiChatLoginIsExpire(){
        mainViewModel.checkWeiChatLoginIsExpire()
    }

    private var mSelfUpgradeInfo: SelfUpgradeInfo? = null
    /**
     * The new intent replaces the old one so checkUpdate reads its upgrade info; with needCheck
     * false, no network check is started.
     */
    override fun onNewIntent(intent: Intent?) {
        super.onNewIntent(intent)
        setIntent(intent)
        checkUpdate(false)
    }

    /**
     * The extra list is bound while still empty; both adapters keep the same list objects that
     * notifyDataSetChanged later refills.
     */
    private fun initPageData(){
        mainListData.add(mMainHeaderData)
        mainListData.add(mUserInfoData)
        mainListData.add(mModuleEntryData)
        mainListAdapter.bindLines(mainListData)
        findViewById<ListView>(R.id.main_list).adapter = mainListAdapter
        mainExtraListAdapter.bindLines(mainExtraListData)
        findViewById<ListView>(R.id.main_list_extra).adapter = mainExtraListAdapter
    }

    /**
     * Only optional cards are routed here; the fixed three are always added to the main list
     * directly.
     */
    private fun addDataByGroup(data: MainListData) {
        if(isSplited){
            mainExtraListData.add(data)
        }else {
            mainListData.add(data)
        }
    }

    /**
     * Rebuilds both lists from scratch on every call, adding each optional card whose needShow is
     * true. The ad card does not clear shouldShowEmpty, so a list with only an ad still counts as
     * empty. The empty card is added at once only if it was already shown. Otherwise it waits 1500
     * ms, so a card arriving within that time cancels it and the empty card never flashes.
     */
    fun notifyDataSetChanged() {
        var shouldShowEmpty = true
        val wasShowEmpty =
            mainListData.contains(mEmptyCardData) || mainExtraListData.contains(mEmptyCardData)
        mainListData.clear()
        mainListData.add(mMainHeaderData)
        mainListData.add(mUserInfoData)
        mainListData.add(mModuleEntryData)
        mainExtraListData.clear()
        if(mPhotoBackupData.needShow()){
            shouldShowEmpty = false
            addDataByGroup(mPhotoBackupData)
        }
        if(mBackupInfoData.needShow()){
            shouldShowEmpty = false
            addDataByGroup(mBackupInfoData)
        }
        // The merge-contact card is only considered when getZuiVersion returns -1.
        if (Devices.getZuiVersion() == -1) {
            if(mMergeContactData.needShow()){
                shouldShowEmpty = false
                addDataByGroup(mMergeContactData)
            }
        }
        LogHelper.d(TAG,"Ad--notifyDataSetChanged-mAdcardData-needShow=${mAdcardData.needShow()}")
        if(mAdcardData.needShow()){
            addDataByGroup(mAdcardData)
        }
        if(mAppRestoreData.needShow()){
            shouldShowEmpty = false
            addDataByGroup(mAppRestoreData)
        }
        if(mAppReadyInstallData.needShow()){
            shouldShowEmpty = false
            addDataByGroup(mAppReadyInstallData)
        }
        if(mTimeInfoData.needShow()){
            shouldShowEmpty = false
            addDataByGroup(mTimeInfoData)
        }
        if(mVipExpiredData.needShow()){
            shouldShowEmpty = false
            addDataByGroup(mVipExpiredData)
        }
        mEmptyCardData.setShow(shouldShowEmpty)

        // Any pending delayed check is dropped first, so only the latest rebuild can schedule one.
        HandlerHelper.getMainHandler().removeCallbacks(checkEmptyRunnable)
        if(mEmptyCardData.needShow()) {
            if (wasShowEmpty) {
                addDataByGroup(mEmptyCardData)
            } else {
                HandlerHelper.getMainHandler()
                    .postDelayed(checkEmptyRunnable, 1500L)
            }
        }


        notifyDataSetChangedAll()
    }

    /**
     * Both lists are sorted by card type rank, so insertion order above does not decide display
     * order; sortWith is stable, so equal ranks keep insertion order.
     */
    private fun notifyDataSetChangedAll() {
        mainListData.sortWith(CardTypeComparatorA())
        mainExtraListData.sortWith(CardTypeComparatorB())
        mainListAdapter.notifyDataSetChanged()
        mainExtraListAdapter.notifyDataSetChanged()

    }

    /**
     * Runs 1500 ms after a rebuild and checks needShow again, since data may have arrived in
     * between; it sorts and redraws without rebuilding the lists.
     */
    private fun checkEmpty() {
        if(mEmptyCardData.needShow()){
            if(!mainListData.contains(mEmptyCardData) || !mainExtraListData.contains(mEmptyCardData)){
                addDataByGroup(mEmptyCardData)
                notifyDataSetChangedAll()
            }
        }
    }

    /**
     * The reload calls only start fetching, and their results come back through the observers. A
     * rebuild here is needed only when some listed card reports a visibility change or the user
     * info refreshed synchronously.
     */
    private fun refreshData() {
        mainViewModel.reloadV5MainData(mBackupInfoData.reloadArgs)
        var needNotify = mainListData.find { it.isVisibleChanged } != null ||
            mainExtraListData.find { it.isVisibleChanged } != null
        if(mUserInfoData.refreshData()){
            needNotify = true
        }
        mainViewModel.loadMergeAbleContacts()
        if (needNotify) {
            notifyDataSetChanged()
        }
    }

    /**
     * The null checks keep repeated calls from registering a receiver twice; both are local
     * broadcasts inside the app process.
     */
    private fun registerReceiver() {
        if(itemChangedReceiver == null){
            itemChangedReceiver = object: BroadcastReceiver(){
                override fun onReceive(context: Context, intent: Intent) {
                    // An item-changed broadcast triggers the same refresh as returning to the
                    // screen.
                    if("MainListItem.ACTION.ITEM_CHANGED" == intent.action){
                        refreshData()
                    }
                }
            }
            val filter = IntentFilter()
            filter.addAction("MainListItem.ACTION.ITEM_CHANGED")
            LocalBroadcastManager.getInstance(this).registerReceiver(itemChangedReceiver!!, filter)
        }
        mBackupInfoData.registerReceiver()

        if (finishReceiver == null) {
            finishReceiver = object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) {
                    // Any broadcast matching the finish action closes this activity.
                    finish()
                }
            }
            val filter = IntentFilter()
            filter.addAction("ACTION_FINISH_ALL_ACTIVITY.")
            LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver!!, filter)
        }
    }

    /**
     * Fields are reset to null so a later registerReceiver call can register again.
     */
    private fun unregisterReceiver() {
        if(itemChangedReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(itemChangedReceiver!!)
            itemChangedReceiver = null
        }
        mBackupInfoData.unregisterReceiver()
        if (finishReceiver != null) {
            LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver!!)
            finishReceiver = null
        }
    }

    /**
     * Data is reloaded on every resume. A logged-out user is sent to the splash screen, with an
     * alias component tried when the class is not found, and this activity finishes even if both
     * launches fail.
     */
    override fun onResume() {
        super.onResume()
        showedMain = true
        loadAppData()
        loadAppDownloadData()
        if (!LsfWrapper.isUserLogin(this)) {//please check user logout
            LeSyncAppInitWork.I().setStartMainActivity(false)
            val intent = Intent()
            try {
                intent.setComponent(ComponentName(packageName, "com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity"))
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                startActivity(intent)
            } catch (e: ActivityNotFoundException) {
                LogUtil.e(TAG, "start splash $e")
                try {
                    intent.setComponent(ComponentName(packageName, "$packageName.AliasV5SplashActivity"))
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    startActivity(intent)
                }catch (e: ActivityNotFoundException){
                    LogUtil.e(TAG, "start AliasV5SplashActivity $e")
                }
            }
            finish()
        } else {
            LeSyncAppInitWork.I().setStartMainActivity(true)
            mBackupInfoData.setCanRefresh()
            refreshData()
            // Resetting the counter means back presses made before leaving the screen do not count
            // toward exiting.
            quitCount = 0
            NotificationUtil.cancelUpgradeNotification(this)
        }
    }

    /**
     * Cookie refresh runs on the business handler rather than the UI thread, and only when a
     * connection is possible.
     */
    override fun onPostResume() {
        super.onPostResume()
        if (BackgroundDataTools.canConnectInternet()) {
            HandlerHelper.getBusinessHandler().post {
                LeWebViewHelper.refreshLpsustInCookies(this, false)
            }
        }
    }

    /**
     * The background-process kill on exit is not triggered here; it happens only through
     * doOnExitApp.
     */
    override fun onDestroy() {
        LeSyncAppInitWork.I().NoUIRunning()
        unregisterReceiver()
        actionFlowView?.onDestroy()

        super.onDestroy()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Only the key release is consumed; the press still reaches super, but the release never
        // does, so back handling goes only through onBackKeyPressed.
        return if (event.keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
            onBackKeyPressed()
            true
        } else super.dispatchKeyEvent(event)
    }

    private var mIsFirstExit = true
    /**
     * Checks in order: close an open drawer, on the first exit attempt show a pending upgrade with
     * source 2, then count presses. Example: the first counted press makes quitCount 1 and shows a
     * toast; the second makes it 2 and exits, with no time limit between them.
     */
    private fun onBackKeyPressed() {
        if (findViewById<DrawerLayout>(R.id.drawer_layout).isDrawerOpen(Gravity.START)) {
            findViewById<DrawerLayout>(R.id.drawer_layout).closeDrawer(Gravity.START)
            return
        }
        if (mIsFirstExit) {//首次退出时触发退出确认升级
            mIsFirstExit = false
            if (SelfUpdateMaster.canShowUpgradeCondition(mSelfUpgradeInfo, 2)){
                mSelfUpgradeInfo?.source = 2
                SelfUpdateMaster.handleUpgradeResult(this, mSelfUpgradeInfo)
                return
            }
        }
        if (++quitCount > 1) {
            doOnExitApp()
        } else {
            ToastUtil.showMessage(this, R.string.comfirm_exit_app)
        }
    }

    private var quitCount = 0

    private fun getAvatar() {
        mainViewModel.getAvatar()
    }

    /**
     * When tasks are still running, the process kill waits for exitTaskMonitor.onFinish; otherwise
     * it happens at once, and the screen then closes through onBackPressed.
     */
    private fun doOnExitApp() {
        LeSyncAppInitWork.I().NoUIRunning()
        ApplicationUtil.setPasswordPassed(false)
        if (TaskHoldersManager.isTaskRunning(false)) {
            TaskHoldersManager.registerMasterListener(exitTaskMonitor)
        } else {
            ApplicationUtil.killBackgroudProcess(applicationContext)
        }
        SyncTaskWindow.closeSyncTaskWindow(this)
        onBackPressed()
        LogUtil.d("doOnExitApp")
    }

    /**
     * Both branches end in finish(); TheApp.isFromSetting only selects which path is taken.
     */
    override fun onBackPressed() {
        if (TheApp.isFromSetting) {
            finish()
        } else {
            goBackToDesktop()
        }
    }

    private fun goBackToDesktop() {
        finish()
    }

    private fun startActivitySafely(intent: Intent) {
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            startActivity(intent)
        } catch (e: Exception) {
            finish()
        } catch (e: Error) {
            finish()
        } finally {
            finish()
        }
    }

    /**
     * The action info is reloaded on each start, and the security lock enter here is paired with
     * the leave in onStop.
     */
    override fun onStart() {
        super.onStart()
        mainViewModel.loadMainActionInfo()
        PasswordProtectActivity.v5SecurityLockEnter(this)
    }

    override fun onStop() {
        super.onStop()
        PasswordProtectActivity.v5SecurityLockLeave(this)
    }

    fun openDrawer() {
        settingGui.openDrawer()
    }

    private fun loadAdData() {
        mainViewModel.loadAdData()
    }

    /**
     * justPhoto true loads only the photo backup data, as used when headerData stops reporting
     * running.
     */
    private fun loadAppData(justPhoto: Boolean = false) {
        mainViewModel.loadPhotoBackupData()
        if (justPhoto) return
        mainViewModel.loadTimeAlbumData()
        mainViewModel.loadAppRestoreData()
        mainViewModel.loadVipExpiredData()
    }

    private fun loadAppDownloadData() {
        mainViewModel.loadAppNeedInstallData()
    }

    /**
     * Upgrade info carried in the latest intent (onNewIntent stores each new one) takes priority
     * and returns before any network check. With needCheck false, only the intent is inspected.
     */
    private fun checkUpdate(needCheck:Boolean) {
        intent?.run {
            mSelfUpgradeInfo = SelfUpgradeInfo.detach(this)
            if (SelfUpdateMaster.hasNewVersion(mSelfUpgradeInfo)) {
                SelfUpdateMaster.handleUpgradeResult(this@MainV5Activity, mSelfUpgradeInfo)
                return
            }
        }
        if(needCheck){
            SelfUpdateMaster.startCheck(1, checkUpdateListener)
        }
    }

    /**
     * Results are handled on the UI thread and ignored while finishing or without network. The
     * info is stored even when no prompt is shown, so the first back press can still offer it; the
     * prompt is skipped on a first-ever main start.
     */
    private val checkUpdateListener = SelfUpdateMaster.CheckUpdateListener { networkReady, info ->
        runOnUiThread {
            if (!isFinishing && networkReady) {
                mSelfUpgradeInfo = info
                if (!mIsFirstMain && SelfUpdateMaster.canShowUpgradeCondition(info, 1)) {
                    SelfUpdateMaster.handleUpgradeResult(this@MainV5Activity, mSelfUpgradeInfo)
                }
            }
        }
    }

    /**
     * Confirming logs out and opens the splash screen, falling back to the alias component when
     * the class is missing; any button press resets accountChange and dismisses the dialog.
     */
    private fun showWeChatHasExpired(context: Context) {
        LogUtil.d(TAG, "showWeChatHasExpired")
        V5TraceEx.contentShowEvent("__WINDOW__", "weixin_authority", "if_authority", null, null)
        ThreadUtil.runOnUiThread {
            DialogUtil.showTipDialog(context, context.resources.getString(R.string.v54_wechat_has_login_expire_title), context.resources.getString(R.string.v54_wechat_has_login_expire_content),
                Gravity.START, context.resources.getString(R.string.v54_wechat_login_expire_confirm), null,
                false, DialogInterface.OnClickListener { di, which ->
                    if (which == DialogInterface.BUTTON_POSITIVE) {
                        V5TraceEx.clickEventWindow("weixin_authority", "Comfirm", null, "if_authority", null)
                        //account logout
                        if (LenovoIDApi.setLogout(this)) {
                            try {
                                openActivity(V5SplashActivity::class.java)
                            } catch ( e: ActivityNotFoundException) {
                                Intent().apply {
                                    component = ComponentName(packageName, "$packageName.AliasV5SplashActivity")
                                }.run {
                                    startActivity(this)
                                }
                            }
                        } else {
                            LogHelper.d("SettingGui", "login quit error")
                        }
                    }
                    accountChange = 0L
                    di.dismiss()
                }, false)
        }
    }


    /**
     * Receives clicks from the dialog built with anchor "AccountWarning". Positive keeps the
     * account; negative logs out, or opens the account page if logout fails. The stay time is now
     * minus accountChange, for example opened at 10000 ms and clicked at 14500 ms reports "4500".
     */
    @DialogEvent(anchor = "AccountWarning")
    fun accountWarningDialog(dialog: DialogFragment, which: Int) {
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                V5TraceEx.clickEvent("__Page__", "Remind_account", "Continue", null, null, null)
            }
            DialogInterface.BUTTON_NEGATIVE -> {
                V5TraceEx.clickEvent("__Page__", "Remind_account", "Change_account", null, null, null)
                if (LenovoIDApi.setLogout(this)) {
                    openActivity(V5SplashActivity::class.java)
                } else {
                    LogHelper.d("SettingGui", "login quit error")
                    LsfWrapper.showAccountPage(this, null)
                }
            }
        }
        V5TraceEx.pageViewEvent("Remind_account", "3", (System.currentTimeMillis() - accountChange).toString())
        accountChange = 0L
        dialog.dismiss()
    }


    /**
     * Private contact data is cleared before the dialog appears. The message size span is only
     * applied when fromHtml returns a SpannableStringBuilder. Any earlier dialog under
     * "dialog_tag" is removed, so only one is shown, and the open time is recorded for
     * accountWarningDialog.
     */
    private fun showAccountChangeTips(context: Context, oldName: String?, newName: String?) {
        PrivateContactData.clearData(this)
        val t = Html.fromHtml(context.resources.getString(R.string.user_change_content_sub_1, oldName.translatePhoneNum(), newName.translatePhoneNum()))
        (t as? SpannableStringBuilder)?.setSpan(AbsoluteSizeSpan(
                resources.getDimensionPixelSize(R.dimen.account_change_dialog_content_text_size)),
                0, t.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
        val r = context.resources.getString(R.string.change_account)
        val s = SpannableStringBuilder(r)
        s.setSpan(ForegroundColorSpan(context.resources.getColor(R.color.v5_btn_color)),
                0, r.length, Spanned.SPAN_EXCLUSIVE_INCLUSIVE)
        val args = DialogHelper.ArgsBuilder()
        val dialogMsg = args.title(context.resources.getString(R.string.user_change_title))
                .message(t)
                .customLineSpace(0f)
                .negativeBtn(s)
                .positiveBtn(resources.getString(R.string.cancel_change_account))
                .width(resources.getDimensionPixelOffset(R.dimen.custom_dialog_width_400))
                .anchor("AccountWarning")
                .build()
        var f = supportFragmentManager.findFragmentByTag("dialog_tag")
        if(f != null){
            supportFragmentManager.beginTransaction().remove(f).commitAllowingStateLoss()
        }
        f = TipDialogFragment().apply {
            arguments = dialogMsg
        }
        f.show(supportFragmentManager, "dialog_tag")
        V5TraceEx.pageViewEvent("Remind_account", "2", null)
        accountChange = System.currentTimeMillis()
    }

    private fun openActivity(cls: Class<*>) {
        startActivity(Intent(this, cls))
    }

    private fun String?.translatePhoneNum(): String? {
        this?.let {
            if (this.length > 11){
                val accountName = this.substring(this.length - 11, this.length)
                if (accountName.contentEquals("@wechat.com"))
                    return resources.getString(R.string.v54_weixin_account)
            }
        }
        return V5Misc.translatePhoneNum(this)
    }

    /**
     * The dialog takes precedence over the floating view, and either is restored only if the view
     * model still holds a Success action.
     */
    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        val actionDialogShow = savedInstanceState.getBoolean("ActionDialogShow", false)
        val actionLayoutShow = savedInstanceState.getBoolean("ActionLayoutShow", false)
        if(actionDialogShow) {
            if(mainViewModel.mainAction.value is Result.Success<*>) {
                showActionDialog((mainViewModel.mainAction.value as Result.Success<MainAction>).data)
                return
            }
        }
        if(actionLayoutShow) {
            if(mainViewModel.mainAction.value is Result.Success<*>)
                addOverLayout((mainViewModel.mainAction.value as Result.Success<MainAction>).data)
        }
    }
    /**
     * Stores whether the action dialog and the floating view were showing, for
     * onRestoreInstanceState.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("ActionDialogShow", mainActionDialog?.isShowing?: false)
        outState.putBoolean("ActionLayoutShow", actionFlowView?.isShowing()?:false)
    }

    /**
     * itemType feeds the card comparators, and isVisibleChanged tells refreshData whether a
     * rebuild is needed.
     */
    interface IMainListData{
        fun itemType(): InterOptConfig.CardType
        val isVisibleChanged: Boolean
    }
    /**
     * The fixed three cards always map here; optional cards are mapped only when not split,
     * matching where addDataByGroup puts them.
     */
    inner class MainListAdapter(ctx: Context): SwiftListAdapter(ctx){
        override fun registerData2VH() {
            mapData2VH(MainHeaderData::class.java, MainHeaderItem::class.java)
            mapData2VH(UserInfoData::class.java, UserInfoItem::class.java)
            mapData2VH(ModuleEntryData::class.java, ModuleEntryItem::class.java)
            if (!isSplited) {
                mapData2VH(PhotoBackupData::class.java, PhotoBackupItem::class.java)
                mapData2VH(MergeContactData::class.java, MergeContactItem::class.java)
                mapData2VH(BackupInfoData::class.java, BackupInfoItem::class.java)
                mapData2VH(AdcardData::class.java, AdcardItem::class.java)
                mapData2VH(AppRestoreData::class.java, AppRestoreItem::class.java)
                mapData2VH(AppInstallData::class.java, AppInstallItem::class.java)
                mapData2VH(EmptyCardData::class.java, EmptyCardItem::class.java)
                mapData2VH(DataSyData::class.java, DataSyCardItem::class.java)
                mapData2VH(PhotoTimeInfoData::class.java, PhotoTimeItem::class.java)
                mapData2VH(VipExpiredData::class.java, VipExpiredItem::class.java)
                inject(BackupInfoItem::class.java, mainViewModel)
            }
        }
    }

    /**
     * Maps only optional cards, which this list receives only when isSplited is true.
     */
    inner class ExtraMainListAdapter(ctx: Context): SwiftListAdapter(ctx){
        override fun registerData2VH() {
            mapData2VH(PhotoBackupData::class.java, PhotoBackupItem::class.java)
            mapData2VH(MergeContactData::class.java, MergeContactItem::class.java)
            mapData2VH(BackupInfoData::class.java, BackupInfoItem::class.java)
            mapData2VH(AdcardData::class.java, AdcardItem::class.java)
            mapData2VH(AppRestoreData::class.java, AppRestoreItem::class.java)
            mapData2VH(AppInstallData::class.java, AppInstallItem::class.java)
            mapData2VH(EmptyCardData::class.java, EmptyCardItem::class.java)
            mapData2VH(DataSyData::class.java, DataSyCardItem::class.java)
            mapData2VH(PhotoTimeInfoData::class.java, PhotoTimeItem::class.java)
            mapData2VH(VipExpiredData::class.java, VipExpiredItem::class.java)
            inject(BackupInfoItem::class.java, mainViewModel)
        }
    }

    /**
     * Runs on the UI thread whatever thread calls it; code 0 closes the VIP card and refreshes,
     * and a toast reports success or failure either way.
     */
    override fun onPayFinish(code: Int, info: String?, extra: Any?) {
        runOnUiThread{
            if (code == 0) {
                mVipExpiredData.setClosed(true)
                refreshData()
            }
            ToastUtil.showMessage(this, if(code == 0) R.string.tips_vip_renew_success else R.string.tips_vip_renew_failed)
        }
    }

    /**
     * Opens the renewal page in a dialog, tagged with this page's report name as its source.
     */
    fun showSpaceNeedDialog(){
        val dialog = SpaceWebViewDialogFragment()
        val url = Config.getRenewUrl()
        dialog.setUrl(url).setPageFrom(pageNameReport()).show(supportFragmentManager,SpaceWebViewDialogFragment::class.java.simpleName)

    }

    /**
     * With an action to show, a visible dialog and the floating view are both updated; with only
     * the floating view visible, just that view is updated; otherwise a new dialog opens. A null
     * action or one with needShow false tears both down.
     */
    private fun done(action: MainAction?){
        LogUtil.d(TAG, "action " + (action?.needShow))
        if(action != null && action.needShow){
            if (mainActionDialog?.isShowing == true) {
                mainActionDialog?.update(action)
                actionFlowView?.update(action)
            } else if (actionFlowView?.isShowing() == true) {
                actionFlowView?.update(action)
            } else {
                showActionDialog(action)
            }
        } else {
            mainActionDialog?.dismiss()
            mainActionDialog = null
            dismissAction()
        }
    }

    /**
     * On dismissal, a successful action removes the floating view and refreshes the cards;
     * otherwise the action shrinks into the floating view.
     */
    private fun showActionDialog(action: MainAction?) {
        mainActionDialog?.dismiss()
        mainActionDialog = MainActionDialog(this)
        mainActionDialog!!.setOnDismissListener {
            LogUtil.d(TAG, "action dialog dismiss")
            if (MainActionRepository.success) {
                dismissAction()
                refreshData()
            } else {
                addOverLayout(action)
            }
            mainActionDialog = null
        }
        mainActionDialog!!.data = action
        mainActionDialog!!.show()
    }

    /**
     * The floating view is created from the ViewStub only once, and the method returns early if
     * the stub is not found. It prefers the data of a still-open dialog over the argument. Tapping
     * it reopens the dialog.
     */
    private fun addOverLayout(data: MainAction?) {
        if(actionFlowView == null){
            actionFlowView = findViewById<ViewStub?>(R.id.action_stub)?.let {
                ActionFlowView(it){
                    showActionDialog(it)
                }
            }?: return
        }
        actionFlowView!!.update(mainActionDialog?.data?:data)
        actionFlowView!!.show(true)
    }

    /**
     * Hides the floating view and drops the reference.
     */
    private fun dismissAction(){
        actionFlowView?.show(false)
        actionFlowView = null
    }

    override fun pageNameReport(): String = "Mainpage"
}


/**
 * Set true on every resume of the main screen.
 */
var showedMain = false
