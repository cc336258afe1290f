/*
 * Shows a settings screen with two list rows, user info and sync info, unless the start check
 * passes control to another package's settings activity and closes this one. onCreate builds the
 * list, binds the common services whose callbacks update the sync row, and subscribes to
 * statistics changes, which are batched for 200 ms before the user row refreshes. Each onResume
 * checks GET_ACCOUNTS. A grant opens the confirm dialog, whose go() runs the login check, then
 * refreshData, initOnStartup, the update check and the dangerous-permission request. The boolean
 * flags keep each of these steps from running twice when resumes or callbacks repeat.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity

import android.Manifest
import android.app.Activity
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Message
import android.view.View
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.base.lib.swiftlist.SwiftListAdapter
import com.lenovo.base.lib.ui.StatusBarUtil
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CommonServiceUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.CommonServiceUtil.CommonService
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.MainV5Activity
import com.lenovo.leos.cloud.sync.UIv5.V5Conf
import com.lenovo.leos.cloud.sync.UIv5.V5MainData
import com.lenovo.leos.cloud.sync.UIv5.initOnStartup
import com.lenovo.leos.cloud.sync.UIv5.util.CommonUtils
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource.DataChangeListener
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork
import com.lenovo.leos.cloud.sync.common.service.BgJobServiceHelper
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpdateMaster
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpgradeInfo
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.webview.LeWebViewHelper
import com.lenovo.leos.cloud.sync.zuiguide.swiftlist.data.SsListData
import com.lenovo.leos.cloud.sync.zuiguide.swiftlist.data.SsSyncInfoData
import com.lenovo.leos.cloud.sync.zuiguide.swiftlist.data.SsUserInfoData
import com.lenovo.leos.cloud.sync.zuiguide.swiftlist.view.SsSyncInfoItem
import com.lenovo.leos.cloud.sync.zuiguide.swiftlist.view.SsUserInfoItem
import com.lenovo.leos.cloud.sync.zuiguide.util.SearchPhoneUtil
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.lenovo.leos.cloud.v5track.V5TraceEx.StartUpOrigin

/**
 * Serves as its own click listener, common-service callback, Handler callback and page-name
 * reporter, so all those events arrive in this class.
 */
class ZuiSyncSettingActivity : Activity(), View.OnClickListener, CommonServiceUtil.CommonServiceCallback, Handler.Callback, ISupportPageReport {

    private val TAG = "ZuiSyncSettingActivity"
    /**
     * Set just before the first login check, so a second go() that still finds no login finishes
     * the screen instead of asking again.
     */
    private var loginChecked: Boolean = false
    /**
     * Guards per instance, while the companion's isCheckDangerousPermission guards across all
     * instances in the process.
     */
    private var dangerousPermissionChecked: Boolean = false
    /**
     * Handler created with this activity as its callback, so the delayed permission message is
     * delivered to handleMessage.
     */
    internal var mHandler = Handler(this)
    /**
     * Written by the permission-check thread before it posts CHECK_DANGEROUS_PERMISSIONS, so it is
     * non-null whenever handleMessage reads it.
     */
    internal var dangerousPermissions: List<String>? = null
    private var trackerInited = false
    /**
     * go() sets this back to true just before a login check, so initOnStartup can run after a
     * successful login.
     */
    private var needCallInit = true

    private val mSsUserInfoData: SsUserInfoData by lazy {
            SsUserInfoData(this)
    }
    private val ssSyncInfoData: SsSyncInfoData by lazy {
            SsSyncInfoData(this)
    }
    val ssListAdapter : SsListAdapter by lazy {
            SsListAdapter(this)
    }
    /**
     * Row order follows insertion, so the user info row sits above the sync info row.
     */
    var ssListData = ArrayList<SsListData>()
    private var mSelfUpgradeInfo : SelfUpgradeInfo? = null

    /**
     * Moves each change onto the UI thread and merges changes that arrive within 200 ms into one
     * update, because each call reschedules the runnable. Example: types 1, 2, 1 arriving 50 ms
     * apart lead to a single update with types {1, 2} and the map from the last call.
     */
    private val dataChangeListener = object: DataChangeListener{
        override fun onDataChange(t: Int, m: Map<String, String>) {

            runOnUiThread(Runnable {
                mStatisticsDataTypes.add(t)
                mStatisticsData = m // only need last statisticsData map
                HandlerHelper.getMainHandler().removeCallbacks(statisticsDataRunnable)
                HandlerHelper.getMainHandler().postDelayed(statisticsDataRunnable,200)
            })
        }
    }
    private val mStatisticsDataTypes = HashSet<Int>()
    private var mStatisticsData: Map<String, String>? = HashMap()
    /**
     * Runs only while a map is held, then clears the collected types so the next batch starts
     * empty.
     */
    private val statisticsDataRunnable = Runnable{
        mStatisticsData?.let {
            updateOnStatisticsInfoData(mStatisticsDataTypes, it)
            mStatisticsDataTypes.clear()
        }
    }

    /**
     * True while the confirm dialog is pending, so another resume does not open a second dialog.
     */
    private var inCtaConfirm = false
    private var needCheckUpdate = true
    private var mIsFirstMain = false

    /**
     * When the start check forwards to the other package, it returns before the layout and
     * services are set up, and the activity is already finishing.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if(isNeedJumpCloudService()){
            return
        }
        setContentView(R.layout.zui_sync_setting)
        StatusBarUtil.setStatusBarColor(window, resources.getColor(R.color.ss_title_color), true)
        LeSyncAppInitWork.I().UIRunning()
        initPageData()
        // Results arrive later through loadCommonServiceCallback and serviceStatusChanged, which
        // fill in the sync row's desktop fields.
        CommonServiceUtil.loadAndBindCommonSerivces(this, mHandler, this)
        V5TraceEx.startUpOrigin = StartUpOrigin.from_setting

        findViewById<ImageView>(R.id.ss_back).setOnClickListener(this)
        findViewById<TextView>(R.id.ss_full).setOnClickListener(this)
        showAppVersion()
    }

    override fun onStart() {
        super.onStart()
    }

    /**
     * Returns true only if the helper asks for forwarding and an activity from that exact package
     * resolves the action. That activity then starts in a new, cleared task and this one finishes.
     * In every other case it returns false and the screen builds normally.
     */
    private fun isNeedJumpCloudService():Boolean{
        if(CommonUtils.isNeedJumpToCloudService(this)){
            var intent = Intent("com.syteza.cloudservice.intent.action.SYNC_SETTING")
            var activities = packageManager.queryIntentActivities(intent,PackageManager.MATCH_DEFAULT_ONLY)
            for (resolveInfo in activities) {
                if (resolveInfo.activityInfo.packageName == "com.syteza.cloudservice") {
                    intent.setComponent(ComponentName("com.syteza.cloudservice", resolveInfo.activityInfo.name))
                    intent.addCategory(Intent.CATEGORY_DEFAULT)
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
                    startActivity(intent)
                    finish()
                    return true
                }
            }
        }
        return false

    }

    /**
     * Does nothing below API 23 or once either guard is set. Otherwise a background thread lists
     * every requested permission except CAMERA that is not yet granted. If any remain, it posts
     * CHECK_DANGEROUS_PERMISSIONS with a one-second delay, and handleMessage then requests them on
     * the UI thread.
     */
    private fun checkDangerousPermissions() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M || dangerousPermissionChecked) {
            return
        }
        dangerousPermissionChecked = true
        if (isCheckDangerousPermission) {
            LogUtil.d(TAG, "checkDangerousPermissions return")
            return
        }
        LogUtil.d(TAG, "start checkDangerousPermissions")
        isCheckDangerousPermission = true
        object : Thread("CheckDangerousPermissions") {
            override fun run() {
                try {
                    val pkgInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_PERMISSIONS)
                    if (pkgInfo != null && pkgInfo.requestedPermissions != null) {
                        val dangerousPermissions = ArrayList<String>()
                        for (permission in pkgInfo.requestedPermissions) {
                            if (permission == Manifest.permission.CAMERA) {
                                continue
                            }
                            if (checkCallingOrSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                                dangerousPermissions.add(permission)
                            }
                        }
                        // An empty result posts nothing, so no permission dialog appears.
                        if (dangerousPermissions.size > 0) {
                            this@ZuiSyncSettingActivity.dangerousPermissions = dangerousPermissions
                            LogUtil.d(TAG, "dangerousPermissions:$dangerousPermissions")
                            // Removing a pending message first leaves at most one request queued.
                            mHandler.removeMessages(CHECK_DANGEROUS_PERMISSIONS)
                            mHandler.sendEmptyMessageDelayed(CHECK_DANGEROUS_PERMISSIONS, 1000)
                        }
                    } else {
                        LogUtil.d("butnet", "checkDangerousPermissions packageinfo is null or permissions is null")
                    }
                } catch (e: Exception) {
                    LogUtil.w(e)
                }

            }
        }.start()
    }

    /**
     * Looks up the search-phone receiver before the sync row is bound, so the first draw already
     * knows whether that entry exists.
     */
    private fun initPageData() {
        SearchPhoneUtil.checkExistsReceiver(null)
        ssSyncInfoData.hasSearchPhone = SearchPhoneUtil.isExistsReceiver()

        ssListData.add(mSsUserInfoData)
        ssListData.add(ssSyncInfoData)
        ssListAdapter.bindLines(ssListData)
        findViewById<ListView>(R.id.ss_list).adapter = ssListAdapter
        // Registered under the class name, the same key onDestroy uses to remove it.
        V5MainData.dataSource.addDataChangeListener(javaClass.name,dataChangeListener)
    }

    /**
     * Redraws the list only when the user row reports that its content changed.
     */
    private fun updateOnStatisticsInfoData(type: HashSet<Int>, map: Map<String, String>) {
        if (mSsUserInfoData.updateData(type,map))
            notifyDataSetChanged()
    }

    private fun notifyDataSetChanged() {
        ssListAdapter.notifyDataSetChanged()
    }

    /**
     * Returning false lets the Handler carry on with its default handling after this callback.
     */
    override fun handleMessage(msg: Message): Boolean {
        if (msg.what == CHECK_DANGEROUS_PERMISSIONS) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                requestPermissions(dangerousPermissions!!.toTypedArray<String>(), REQUEST_DANGEROUS_PERMISSIONS)
            }
        }
        return false
    }

    /**
     * Reloads the shared data source, then redraws only if the sync row says its state changed.
     * The job scheduling is skipped below API 21.
     */
    private fun refreshData() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            BgJobServiceHelper.scheduleJob(ContextUtil.getContext())
        }

        V5MainData.dataSource.reloadZuiSSData()
        if (ssSyncInfoData.updateData())
            notifyDataSetChanged()
    }

    /**
     * Keeps only desktop-type items from the launcher package that carry an intent, and a later
     * match overwrites an earlier one. A null collection or null entries are skipped.
     */
    override fun loadCommonServiceCallback(services: MutableCollection<out CommonService>?) {
        if (services == null)
            return
        var service: CommonService
        for (s in services) {
            service = s ?: continue
            // 2: desktop service item
            if (service.uiItemType != 2)
                continue
            if ("com.syteza.launcher" != service.packageName)
                continue
            if (service.activityIntent != null)
                ssSyncInfoData.deskIntent = service.activityIntent
        }
    }

    /**
     * Any status change from the launcher package refreshes the intent. The bound flag changes,
     * and the list redraws, only when the state flips between running with loaded info and any
     * other state, so repeated events with the same state cause no redraw.
     */
    override fun serviceStatusChanged(service: CommonService?) {
        if (service == null)
            return
        // 3: service bound and running
        if (service.status == 3 && service.isLoadedServiceInfoSuccess && "com.syteza.launcher" == service.packageName) {
            if (service.activityIntent != null)
                ssSyncInfoData.deskIntent = service.activityIntent
            if (!ssSyncInfoData.isDeskServiceBinded) {
                ssSyncInfoData.isDeskServiceBinded = true
                notifyDataSetChanged()
            }
        } else if ("com.syteza.launcher" == service.packageName) {
            if (service.activityIntent != null)
                ssSyncInfoData.deskIntent = service.activityIntent
            if (ssSyncInfoData.isDeskServiceBinded) {
                ssSyncInfoData.isDeskServiceBinded = false
                notifyDataSetChanged()
            }
        }
    }

    /**
     * Runs on every resume, so the account permission is checked again each time the user returns.
     * The grant path is kept from reopening the dialog by inCtaConfirm.
     */
    override fun onResume() {
        super.onResume()
        NotificationUtil.cancelNotification(this, 110)
        StatusBarUtil.setDarkStatusIcon3_0(window, true)
        XUIUtil.setNavbarColor(this)
        PermissionM.checkGranted_OrRequest(this, permissionCallback, Manifest.permission.GET_ACCOUNTS)
    }

    override fun onPostResume() {
        super.onPostResume()
        // Posted to the business handler so the cookie refresh runs outside the UI callback.
        HandlerHelper.getBusinessHandler().post { LeWebViewHelper.refreshLpsustInCookies(this, false) }
    }

    /**
     * Undoes the registrations from onCreate and drops pending debounced work and permission
     * messages, so neither runs after the activity is gone.
     */
    override fun onDestroy() {
        V5MainData.dataSource.removeDataChangeListener(javaClass.name)
        HandlerHelper.getMainHandler().removeCallbacks(statisticsDataRunnable)
        mHandler.removeMessages(CHECK_DANGEROUS_PERMISSIONS)
        LeSyncAppInitWork.I().NoUIRunning()
        CommonServiceUtil.unbindServices(this)
        super.onDestroy()
    }

    private fun goToGuideLogin() {
        val intent = Intent(this, GuideLoginActivity::class.java)
        intent.flags = (Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(intent)
    }

    /**
     * Several callbacks can end the screen, and the isFinishing check stops finish from being
     * called more than once.
     */
    private fun finishiThis() {
        if (!isFinishing)
            finish()
    }

    override fun onClick(v: View?) {
        when (v?.id) {
            R.id.ss_back -> {
                finishiThis()
            }
            R.id.ss_full -> {
                val intent = Intent().setClass(this, MainV5Activity::class.java)
                startActivity(intent)
            }
        }
    }

    /**
     * For its own request code it only logs each result. grantResults is read with the same index
     * as permissions, so the two arrays are expected to have the same length.
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        if (requestCode == REQUEST_DANGEROUS_PERMISSIONS) {
            var i = 0
            for (permission in permissions) {
                LogUtil.d("butnet","onRequestPermissionsResult $permission : ${grantResults[i]}")
                i++
            }
        } else
            super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    /**
     * Builds "<provider text> | V<versionName>", for example "<provider text> | V5.2". If the
     * package lookup throws, only the provider text is shown.
     */
    private fun showAppVersion() {
        val sb = StringBuilder(resources.getString(R.string.zui_sync_setting_service_provider))
        try {
            val packageInfo = packageManager.getPackageInfo(packageName, 0)
            LogUtil.d(TAG, "cloudservice versionCode: " + packageInfo.versionCode)
            LogUtil.d(TAG, "cloudservice versionName: " + packageInfo.versionName)
            sb.append(" | V").append(packageInfo.versionName)
        } catch (e: Exception) {
            LogUtil.w(e)
        }

        findViewById<TextView>(R.id.bottom_textview).setText(sb.toString())
    }

    /**
     * nogo closes the screen. go initializes the tracker once, then runs the logged-in setup,
     * finishes if a login check has already failed, or starts the first login check.
     */
    internal var ctaConfirmEven: BackgroundDataTools.ConfirmEven = object : BackgroundDataTools.ConfirmEven {
        override fun nogo() {
            finishiThis()
        }

        override fun go() {
            if (!trackerInited) {
                trackerInited = true
                BackgroundDataTools.CTAReaperForceInit()
            }

            // needCallInit and needCheckUpdate make startup init and the update check run once,
            // even when go() runs again after login.
            if (LsfWrapper.isUserLogin(this@ZuiSyncSettingActivity)) {
                inCtaConfirm = false
                refreshData()
                if (needCallInit) {
                    needCallInit = false
                    initOnStartup()
                }
                if (needCheckUpdate) {
                    needCheckUpdate = false
                    checkUpdate(true)
                }
                checkDangerousPermissions()

            } else if(loginChecked) {
                finishiThis()
            } else {
                needCallInit = true
                loginChecked = true
                // On success, loginCallback calls go() again. With loginChecked now set, a user
                // who is still logged out leads to finish.
                LoginAuthenticator(this@ZuiSyncSettingActivity).hasLogin("contact.cloud.example", loginCallback)
            }
        }
    }

    /**
     * Clears inCtaConfirm before going back into go(). Failure or an unreachable server closes the
     * screen.
     */
    private val loginCallback = object : LoginAuthenticator.Callback {
        override fun onSuccess(lpsust: String, realmId: String) {
            inCtaConfirm = false
            ctaConfirmEven.go()
        }

        override fun onFail(error: Int, errorMsg: String) {
            finishiThis()
        }

        override fun onServerUnReachable() {
            finishiThis()
        }
    }

    /**
     * The confirm dialog opens only when no earlier one is pending. A denial shows a toast and
     * closes the screen.
     */
    private val permissionCallback = object : PermissionM.PermissionCallBack {
        override fun onGranted() {
            if (!inCtaConfirm) {
                inCtaConfirm = true
                BackgroundDataTools.CTAConfirmTitle(this@ZuiSyncSettingActivity,ctaConfirmEven,getString(R.string.permisson_notify_title_other))
            }
        }

        override fun onDenied() {
            ToastUtil.showMessage(this@ZuiSyncSettingActivity, R.string.permission_account_need)
            finishiThis()
        }
    }

    /**
     * Runs its work on the UI thread and ignores results that arrive after finishing. The info is
     * always stored, but the dialog is skipped on a first main launch or when the show condition
     * fails.
     */
    private val checkUpdateListener = SelfUpdateMaster.CheckUpdateListener { result, info ->
        runOnUiThread {
            if (isFinishing) return@runOnUiThread
            if (result) {
                mSelfUpgradeInfo = info
                if (mIsFirstMain || !SelfUpdateMaster.canShowUpgradeCondition(info, 1)) {
                    return@runOnUiThread
                }

                SelfUpdateMaster.handleUpgradeResult(this@ZuiSyncSettingActivity, mSelfUpgradeInfo)
            }
        }
    }
    /**
     * Upgrade info carried in the launching intent takes priority and is handled at once, skipping
     * the network check. Otherwise it records the first-main state that the listener reads, then
     * starts the check.
     */
    private fun checkUpdate(needCheck: Boolean) {
        val intent = getIntent()
        if (intent != null) {
            val upgradeInfo = SelfUpgradeInfo.detach(intent).also { mSelfUpgradeInfo = it }
            if (SelfUpdateMaster.hasNewVersion(upgradeInfo)) {
                SelfUpdateMaster.handleUpgradeResult(this@ZuiSyncSettingActivity, mSelfUpgradeInfo)
                return
            }
        }
        if (needCheck) {
            mIsFirstMain = V5Conf.isFirstMain()

            SelfUpdateMaster.startCheck(1, checkUpdateListener)
        }
    }

    override fun pageNameReport(): String {
        return "ZuiSyncSettingActivity"
    }

    /**
     * The two constants share a value but are used separately, one as the Handler message code and
     * one as the permission request code. The static flag outlives any single activity instance.
     */
    companion object {
        private var isCheckDangerousPermission = false
        private val CHECK_DANGEROUS_PERMISSIONS = 0xff
        private val REQUEST_DANGEROUS_PERMISSIONS = 0xff
    }

    /**
     * Maps each row data class to its view class, so the adapter can pick a row view from the data
     * type bound in initPageData.
     */
    class SsListAdapter(ctx:Context): SwiftListAdapter(ctx) {
        override fun registerData2VH() {
            mapData2VH(SsUserInfoData::class.java, SsUserInfoItem::class.java)
            mapData2VH(SsSyncInfoData::class.java, SsSyncInfoItem::class.java)
        }
    }
}
