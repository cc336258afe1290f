/*
 * Runs a login check for a caller that puts an ILPCSResultCallback binder in the launching intent,
 * then reports the outcome through that callback and finishes. Control moves through a chain of
 * hooks in this order: the CTA check, the GET_ACCOUNTS request, the storage request and then
 * checkAccountLoginState. The AccountViewModel loginState result then reaches the superclass,
 * which calls onLoginSuccess, onLoginFailed or onServerUnReachable. Closing the system dialogs
 * also ends the activity and reports whether a user is currently logged in. The callback and
 * viewModel fields are set in onCreate and are shared by every later step.
 */
package com.lenovo.leos.cloud.sync.common.activity

import android.Manifest
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.view.View
import android.widget.TextView
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity
import com.lenovo.leos.cloud.sync.common.model.AccountViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.syteza.cloudservice.lpcs.ILPCSResultCallback
import com.syteza.cloudservice.lpcs.LPCSResult
import org.koin.androidx.viewmodel.ext.android.getViewModel

class LoginHelperActivity : SyncReaperActivity() {
    /**
     * When system dialogs are closed, this reports success only if LsfWrapper already sees a
     * logged-in user; otherwise it reports errCode "-2", "user cancel". In both cases it finishes.
     */
    internal var receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val reason = intent.action
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == reason) {
                LogUtil.d(TAG, "onReceive ACTION_CLOSE_SYSTEM_DIALOGS")
                callback?.let {
                    it.onResult(LPCSResult().apply {
                        val isLogin = LsfWrapper.isUserLogin(this@LoginHelperActivity)
                        isSuccess = isLogin
                        // The error codes sent to the caller are "0" here for success, "-2" for a
                        // cancel, "-1" for an unreachable server, or the numeric code from
                        // onLoginFailed.
                        result.errCode = if (isSuccess) "0" else "-2"
                        result.errMsg = if (isSuccess) null else "user cancel"
                    })
                }
                finish()
            }
        }
    }
    /**
     * This is null when the intent has no binder, so every report is skipped but the activity
     * still finishes.
     */
    var callback: ILPCSResultCallback? = null
    private lateinit var viewModel : AccountViewModel

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        viewModel = getViewModel(AccountViewModel::class)

        // Every login state change is sent to onCheckAccountResult, which re-registers this
        // observer after each call.
        viewModel.loginState.observe(this) {
            onCheckAccountResult(it)
        }

        setContentView(R.layout.activity_login_temp)
        window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION

        // Hides the loading content at start; showLoadingDialog(true) is the only path that shows
        // it.
        showLoadingDialog(false)
        registerReceiver(receiver, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))

        // The binder travels in a bundle extra keyed by this package name plus ".binder", under
        // the inner key "binder".
        val param = intent?.getBundleExtra("$packageName.binder")?.getBinder("binder")
        // A generated AIDL Stub.asInterface returns null for a null binder, so a missing extra
        // leaves callback null.
        callback = ILPCSResultCallback.Stub.asInterface(param)

        // The flow continues in onCTAGranted or onCTADenied.
        checkCTA(true)

    }

    /**
     * The finally block clears the observers on loginState and registers a new one, even if
     * super.onCheckAccountResult throws.
     */
    override fun onCheckAccountResult(state: BaseEntryViewModel.LoginState) {
        try {
            super.onCheckAccountResult(state)
        } finally {
            viewModel.loginState.clear(this)
            viewModel.loginState.observe(this) {
                onCheckAccountResult(it)
            }
        }
    }

    override fun onCTADenied() {
        super.onCTADenied()
        finish()
    }

    override fun onCTAGranted() {
        super.onCTAGranted()
        checkAccountPermission()
    }

    private fun showLoadingDialog(isLoading: Boolean) {
        findViewById<TextView>(R.id.v6_progress_dialog_text).setText(R.string.guide_login_loading)
        val content = findViewById<View>(R.id.content)
        if (isLoading) {
            window.decorView.systemUiVisibility = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            content.visibility = View.VISIBLE


            startAnim()

        } else {
            content.visibility = View.GONE
        }
    }

    private fun startAnim() {
    }

    /**
     * unregisterReceiver throws if the receiver is not registered; catching that lets
     * super.onDestroy still run.
     */
    override fun onDestroy() {
        try {
            LogUtil.i(TAG, "onDestroy unregisterReceiver")
            unregisterReceiver(receiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    private fun checkAccountPermission(){
        // Passing false skips the all-files-access notice dialog for this account request.
        requestPermissions(arrayOf(Manifest.permission.GET_ACCOUNTS), false)
    }

    /**
     * A result that contains GET_ACCOUNTS must be all granted before storage is requested with the
     * notice dialog enabled. Any other result, such as the storage outcome, granted or not, moves
     * on to checkLogin. An empty granted array counts as all granted.
     */
    override fun onPermissionResult(array: Array<String>, granted: Array<Boolean>) {
        super.onPermissionResult(array, granted)
        if (array.contains(Manifest.permission.GET_ACCOUNTS)) {
            granted.forEach {
                if (!it) {
                    LogUtil.d(TAG, "checkAccountPermission onDenied")
                    finish()
                    return
                }
            }
            LogUtil.d(TAG, "checkAccountPermission onGranted")
            // Passing true lets the base class show the all-files-access explanation dialog first
            // on Android R and later.
            requestPermissions(arrayOf(Manifest.permission.WRITE_EXTERNAL_STORAGE,Manifest.permission.READ_EXTERNAL_STORAGE), true)
        } else {
            checkLogin()
        }
    }


    /**
     * If the user declines the storage notice dialog, the login check still goes ahead without
     * storage access.
     */
    override fun onPermissionCancel(array: Array<String>) {
        if (array.contains(Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            checkLogin()
        }
    }

    private fun checkLogin(){
        viewModel.checkAccountLoginState("contact.cloud.lps.lenovo.com")
    }

    override fun onLoginFailed(errCode: Int, errMsg: String?) {
        super.onLoginFailed(errCode, errMsg)
        callback?.let {
            it.onResult(LPCSResult().apply {
                isSuccess = false
                result.errCode = errCode.toString()
                result.errMsg = errMsg
            })
        }
        LogUtil.d(TAG, "checkLogin onFail")
        finish()
    }

    override fun onServerUnReachable() {
        callback?.let {
            it.onResult(LPCSResult().apply {
                isSuccess = false
                result.errCode = "-1"
                result.errMsg = "server unavailable"
            })
        }
        LogUtil.d(TAG, "checkLogin LPCSResult")
        finish()
    }

    override fun onLoginSuccess(lpsust: String, realmId: String) {
        callback?.let {
            it.onResult(LPCSResult().apply {
                isSuccess = true
            })
        }
        LogUtil.d(TAG, "checkLogin onSuccess")
        finish()
    }

    companion object {
        const val TAG = "LoginHelperActivity"
    }
}
