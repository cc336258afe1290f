/*
 * Runs the app's navigation drawer of settings and account actions. It connects the header's
 * entries to one click handler, measures how long the drawer stays open, and fills the header with
 * the user's name, storage usage and level badge. The owning activity calls initDrawer once before
 * openDrawer, because initDrawer installs the click listener, the locked-closed mode and the
 * open/close listener. onClick picks an action from the view id: it starts a screen, shows a
 * dialog, opens a URL or logs out, and then closes the drawer. updateAccountInfo refreshes the
 * header from profile data, and processAuthFail moves auth errors onto the UI thread.
 */
package com.lenovo.leos.cloud.sync.UIv5.view

import android.app.Activity
import android.content.ActivityNotFoundException
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.text.Html
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.drawerlayout.widget.DrawerLayout

import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.TheApp
import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.leos.cloud.biz.trans.PTCaptureActivity
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.BackupRestoreUtils
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.RecommendAppInfo
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper
import com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.UserInfoData
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.activity.taskrel.BackupLocationHelper
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.util.IntentUtil
import com.lenovo.leos.cloud.sync.common.util.OperateLogTools
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.util.Utility
import com.lenovo.leos.cloud.sync.settings.activity.AboutActivity
import com.lenovo.leos.cloud.sync.settings.activity.HelpActivity
import com.lenovo.leos.cloud.sync.settings.activity.MainSyncSettingActivitiy
import com.lenovo.leos.cloud.sync.settings.activity.QueryLogActivity
import com.lenovo.leos.cloud.sync.settings.activity.SafeLockSetting
import com.lenovo.leos.cloud.sync.settings.activity.UserAdviceActivity
import com.lenovo.leos.cloud.v5track.V5TraceEx
import com.lenovo.lsf.lenovoid.LenovoIDApi
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * One listener serves every clickable header entry, so onClick must recognise each id registered
 * in initDrawer. The activity is the Context for intents and the host for dialogs and toasts.
 */
class SettingGui(val activity: Activity, val loginAuthenticator: LoginAuthenticator, val drawer: DrawerLayout, val navHead: View) : View.OnClickListener {
    private var iconHolder: Bitmap? = null
    /**
     * Wall-clock milliseconds when the drawer last opened, or 0 once it closes. For example,
     * opening at 10000 and closing at 13500 reports a dwell time of 3500.
     */
    private var timeStamp: Long = 0

    /**
     * Preference key for a counter that clickShareBtnAction increments each time it shows the
     * share dialog.
     */
    val NEW_SHARE_SHOW = "NEW_SHARE_SHOW"

    /**
     * The account page calls this when the user picks a third-party sign-in. It starts the
     * matching flow, and a null name or any name other than the three handled does nothing.
     */
    var onThirdLoginListener = LenovoPsService.LsfOnThirdLoginListener{ bundleName ->
        if(bundleName != null) {
            when(bundleName) {
                "wechat" -> {
                    // A new WeChat API object is created and registered with the app id on every
                    // selection, before the login starts with it.
                    val api = WXAPIFactory.createWXAPI(activity, "YOUR_WECHAT_APP_ID", false);
                    api.registerApp("YOUR_WECHAT_APP_ID");
                    ThirdLoginHelper.startWeChatLogin(activity, api)
                }
                "qq" -> {
                    LogHelper.d("janedebug", "qq login")
                    // The QQ choice passes the provider key qqsns, and the Weibo choice below
                    // passes sina.
                    ThirdLoginHelper.startThirdLogin("qqsns", activity)
                }
                "weibo" -> {
                    LogHelper.d("janedebug", "weibo login")
                    ThirdLoginHelper.startThirdLogin("sina", activity)
                }
            }
        }
    }


    /**
     * Lookups marked nullable skip an entry the layout lacks. The non-null lookups for
     * login_quit_btn, login_info and tv_business throw if those views are missing.
     */
    fun initDrawer() {
        iconHolder = BitmapFactory.decodeResource(activity.resources, R.drawable.main_default_icon)
        // Top padding equal to the status bar height keeps the header content below the bar. Where
        // that dimension is absent the padding is 0.
        navHead.setPadding(0, getStatusBarHeight(), 0, 0)
        (navHead.findViewById<View?>(R.id.security_lock))?.run{
            setOnClickListener(this@SettingGui)
            visibility = View.VISIBLE
        }
        (navHead.findViewById<View?>(R.id.sync_settings))?.setOnClickListener(this@SettingGui)
        (navHead.findViewById<View?>(R.id.feedback))?.setOnClickListener(this@SettingGui)
        (navHead.findViewById<View?>(R.id.setting_download))?.setOnClickListener(this@SettingGui)
        (navHead.findViewById<View?>(R.id.setting_oper_log))?.run{
            setOnClickListener(this@SettingGui)
            visibility = View.GONE
        }
        (navHead.findViewById<View?>(R.id.vip_change))?.run{
            setOnClickListener(this@SettingGui)
            visibility = View.VISIBLE
        }
        (navHead.findViewById<View?>(R.id.setting_share))?.visibility = View.GONE
        (navHead.findViewById<View?>(R.id.setting_about))?.setOnClickListener(this@SettingGui)
        (navHead.findViewById<View?>(R.id.scanner))?.setOnClickListener(this@SettingGui)
        (navHead.findViewById<View?>(R.id.setting_help))?.setOnClickListener(this@SettingGui)
        (navHead.findViewById<View?>(R.id.iv_avatar))?.setOnClickListener(this@SettingGui)
        navHead.findViewById<View>(R.id.login_quit_btn).run {
            // The logout button is hidden when the account feature is supported and the
            // V54_WE_CHAT_AUTHENTICATE preference is false (its default). Otherwise it is shown.
            visibility = if(PermissionM.isAccountSupport(context) && !SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)){
                View.GONE
            }else{
                View.VISIBLE
            }
            setOnClickListener(this@SettingGui)
            // A long press opens the account page with onThirdLoginListener. Returning true
            // consumes the event, so no click follows.
            setOnLongClickListener {
                LsfWrapper.showAccountPage(activity, "contact.cloud.lps.lenovo.com", onThirdLoginListener)
                true
            }
        }
        navHead.findViewById<View>(R.id.login_info).setOnClickListener(this@SettingGui)
        navHead.findViewById<View>(R.id.tv_business).setOnClickListener(this@SettingGui)
        // Locked closed blocks swipe gestures, so the drawer opens only through openDrawer.
        drawer.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED)
        drawer.setScrimColor(Color.parseColor("#99000000"))
        // Page-view events use code 2 on open and code 3 on close. The close event carries the
        // milliseconds since timeStamp was set, and then timeStamp resets to 0.
        drawer.setDrawerListener(object : DrawerLayout.SimpleDrawerListener(){
            override fun onDrawerClosed(drawerView: View) {
                V5TraceEx.pageViewEvent("Setting", "3", "${System.currentTimeMillis() - timeStamp}")
                timeStamp = 0
            }
            override fun onDrawerOpened(drawerView: View) {
                V5TraceEx.pageViewEvent("Setting", "2", null)
                timeStamp = System.currentTimeMillis()
            }
        })
    }

    private fun initDrawerShowAccountPage(view: View): Boolean {
        LsfWrapper.showAccountPage(activity, null)
        return true
    }


    /**
     * This works despite the locked-closed mode, because the lock only stops user gestures.
     */
    fun openDrawer() {
        drawer.openDrawer(Gravity.START)
    }
    /**
     * Dispatches on the clicked view's id; a null view or unknown id does nothing and just closes
     * the drawer. Most branches record a click event, act, and reach the final closeDrawer. The
     * avatar, successful-logout and business branches return early and schedule the close 1500 ms
     * later on the main handler instead.
     */
    override fun onClick(p0: View?) {
        val v: Int? = p0?.id
        if (v != null && v == R.id.security_lock) {
            V5TraceEx.clickEvent("__List__", "Setting", 
                    "SafeLock", null, null, null)
            openActivity(SafeLockSetting::class.java)
        } else if (v != null && v == R.id.sync_settings) {
            V5TraceEx.clickEvent("__List__", "Setting", 
                    "CoSetting", null, null, null)
            openActivity(MainSyncSettingActivitiy::class.java)
        } else if (v != null && v == R.id.feedback) {
            V5TraceEx.clickEvent("__List__", "Setting", 
                    "Feedback", null, null, null)
            openActivity(UserAdviceActivity::class.java)
        } else if (v != null && v == R.id.setting_download) {
            V5TraceEx.clickEvent("__List__", "Setting", 
                    "SeeDownloadPath", null, null, null)
            processDownloadLocationButtonClick(activity)
        } else if (v != null && v == R.id.setting_oper_log) {
            // 登录了才允许查看操作日志
            if (LsfWrapper.isUserLogin()) {
                queryLogActivity()
            } else {
                ToastUtil.showMessage(activity, R.string.lenovouser_psauthen_info)
            }
            // The event is recorded whether or not the user was signed in.
            V5TraceEx.clickEvent("__List__", "Setting", 
                    "SeeOperateLog", null, null, null)
        } else if (v != null && v == R.id.setting_share) {
        } else if (v != null && v == R.id.setting_about) {
            V5TraceEx.clickEvent("__List__", "Setting", 
                    "About", null, null, null)
            openActivity(AboutActivity::class.java)
        }else if(v!= null && v == R.id.scanner){
            // The scanner opens the capture screen without recording a click event.
            openActivity(PTCaptureActivity::class.java)
        }else if (v != null && v == R.id.setting_help) {
            V5TraceEx.clickEvent("__List__", "Setting", 
                    "Help", null, null, null)
            openActivity(HelpActivity::class.java)
        } else if (v != null && v == R.id.iv_avatar) {
            if("com.lenovo.leos.cloud.sync.lenovoid.fileprovider".equals("com.lenovo.leos.cloud.sync.lenovoid.fileprovider", true)){
                // The account page opens only while V54_WE_CHAT_AUTHENTICATE is false. The delayed
                // close and the PersonInfo event happen in both cases.
                if(!SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)) {
                    LsfWrapper.showAccountPage(activity, "contact.cloud.lps.lenovo.com", onThirdLoginListener)
                }
                TheApp.getMainHandler().postDelayed({drawer.closeDrawer(Gravity.START, true)}, 1500)
                V5TraceEx.clickEvent("__List__", "Setting", "PersonInfo", null, null, null)
                return
            }
        } else if (v != null && v == R.id.login_quit_btn) {
            // A true result from setLogout is the success path. It shows a quitting toast, stores
            // V54_LOGIN_QUIT as true, sets is_contect_apk on the custom bean and restarts at the
            // splash screen.
            if(LenovoIDApi.setLogout(activity)) {
                ToastUtil.showMessage(activity, R.string.v54_login_quiting)
                SettingTools.saveBoolean("V54_LOGIN_QUIT", true)
                val customBean = LenovoIDApi.getCustomBean(activity.application, "contact.cloud.lps.lenovo.com")
                customBean.is_contect_apk = true
                try{
                    openActivity(V5SplashActivity::class.java)
                }catch (e : ActivityNotFoundException){
                    val intent = Intent()
                    intent.component = ComponentName(activity.packageName, "${activity.packageName}.AliasV5SplashActivity")
                    activity.startActivity(intent)
                }
                TheApp.getMainHandler().postDelayed({drawer.closeDrawer(Gravity.START, true)}, 1500)
                return
            }else {
                // On failure the account page opens without a third-login listener, and the drawer
                // then closes at the end of onClick.
                LogHelper.d("SettingGui", "login quit error")
                LsfWrapper.showAccountPage(activity ,null)
            }
        } else if (v != null && v == R.id.login_info) {
        } else if (v != null && v == R.id.vip_change) {
            // Appends from=5 to the configured URL. The drawer then closes at once at the end of
            // onClick, unlike tv_business, which delays its close.
            IntentUtil.onClickGoTarget(activity, Config.getVipChangeUrl() + "?from=5")
        } else if (v != null && v == R.id.tv_business) {
            IntentUtil.onClickGoTarget(activity, Config.getSpaceUseUrl() + "?from=5")
            TheApp.getMainHandler().postDelayed({drawer.closeDrawer(Gravity.START, true)}, 1500)
            return
        }
        // Every branch except the three early returns reaches this line, including ids with empty
        // branches such as login_info.
        drawer.closeDrawer(Gravity.START, true)
    }

    private fun getStatusBarHeight(): Int {
        // getIdentifier returns 0 when the platform has no status_bar_height dimen, and that maps
        // to a height of 0.
        val resourceId = activity.resources.getIdentifier("status_bar_height", "dimen", "android")
        return if (resourceId > 0) activity.resources.getDimensionPixelSize(resourceId) else 0
    }

    private fun openActivity(cls: Class<*>) {
        // An explicit intent with no extras. An unresolvable class throws
        // ActivityNotFoundException to the caller, and only the logout branch catches it.
        val intent = Intent(activity, cls)
        activity.startActivity(intent)
    }

    private fun queryLogActivity() {
        val logCount = OperateLogTools.getLogCount(activity)
        // The log screen opens only when at least one operation log exists. With a count of 0, a
        // toast is shown instead.
        if (logCount > 0) {
            openActivity(QueryLogActivity::class.java)
        } else {
            ToastUtil.showMessage(activity, R.string.log_message_alert)
        }
    }

    //处理认证失败消息
    fun processAuthFail(errCode: Int, errMsg: String) {
        // Posting to the UI thread lets background callbacks call this. errCode 2 shows a fixed
        // error toast and, since 2 is not 1, also shows errMsg if it is non-empty. errCode 1 shows
        // only the network dialog. Any other code shows errMsg when it is non-empty.
        activity.runOnUiThread(Runnable {
            if (errCode == 2) {
                val errorInfo = activity.getString(R.string.lenovouser_psauthen_error9)
                ToastUtil.showMessage(activity, errorInfo)
            }

            if (errCode == 1) {
                Utility.showNetDialog(activity)
            } else if (!TextUtils.isEmpty(errMsg)) {
                ToastUtil.showMessage(activity, errMsg)
            }
        })
    }

    private fun clickShareBtnAction() {
        // The counter starts from 0 when unset, so the first share click stores 1.
        var NEW_SHARE_SHOW1 = SettingTools.readInt(NEW_SHARE_SHOW, 0)
        NEW_SHARE_SHOW1++
        SettingTools.saveInt(NEW_SHARE_SHOW, NEW_SHARE_SHOW1)
        DialogUtil.showShareDialog(activity, activity.getString(R.string.setting_share))
    }
    private fun processDownloadLocationButtonClick(context: Context) {
        var spaceInfo = BackupLocationHelper.getWrappedStorage(context)
        // The storage description is wrapped in a font color tag and parsed as HTML, so any markup
        // inside the returned string is interpreted too. The OK button only dismisses the dialog.
        spaceInfo = "<font color=\"#767c7e\">$spaceInfo</font>"

        DialogUtil.showTipDialog(activity, activity.getString(R.string.setting_download), Html.fromHtml(spaceInfo),
                activity.getString(R.string.text_ok), null, true, { dialog, whichButton -> DialogUtil.dismissDialog() })
    }

    /**
     * A null profile shows -- for the name and -/- for space, and it clears the level badge.
     */
    fun updateAccountInfo(profile: UserInfoData?){
        val tvUserName = navHead?.findViewById<TextView?>(R.id.tv_userName)
        tvUserName?.text = profile?.userName ?: "--"

        // When there is no space data, or allSpaceSize is exactly -999, the space line shows "-/-".
        // Otherwise it is "level:used/total", e.g. "Gold:1.2G/5G".
        val isNotVip = ((profile?.userSpace?.allSpaceSize ?: -999L) == -999L)
        val usedPercent = when{
            !isNotVip -> {
                // Values go through %s, so a null level name or size prints as the text null.
                String.format("%s:%s/%s", profile?.userSpace?.viplevelName, profile?.userSpace?.usedSpace,profile?.userSpace?.allSpace)
            } else -> {
                String.format("%s/%s", "-", "-")
            }
        }
        val tvSpaceInfo = navHead?.findViewById<TextView?>(R.id.tv_business)
        tvSpaceInfo?.text = usedPercent
        // A badge loads only when the level is above 0 and a titleIcon URL exists. In every other
        // case iv_level is cleared with a null bitmap.
        if (profile?.userSpace != null && profile.userSpace.viplevel > 0) {
            if (profile.userSpace.titleIcon != null) {
                val recommendAppInfo = RecommendAppInfo()
                // The icon's file name fills the loader's package-name field, and the full URL is
                // set as the icon source.
                recommendAppInfo.setPackageName(BackupRestoreUtils.FileUtils.getFileNameWithPath(profile.userSpace.titleIcon))
                recommendAppInfo.setIconUrl(profile.userSpace.titleIcon)
                // The loader comes from the profile's own activity, not from this class's
                // activity.
                val instance = AsyncImageLoader.getInstance(profile.activity)
                val ivLevel = navHead?.findViewById<ImageView?>(R.id.iv_level)
                instance.loadImage(recommendAppInfo, ivLevel, null)
            } else {
                navHead.findViewById<ImageView>(R.id.iv_level).setImageBitmap(null)
            }
        } else {
            navHead.findViewById<ImageView>(R.id.iv_level).setImageBitmap(null)
        }
    }
}
