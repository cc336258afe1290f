/*
 * Drives the main verification page. It inflates its layout from a ViewStub, shows the auto
 * button, the manual button or both depending on showView's extra, and runs automatic verification
 * through VerityViewModel. An auto click checks the network, then the READ_CONTACTS permission
 * (asking through AuthDialog and PermissionM when it is missing), then opens a
 * ProgressBarDialogFragment on the owner and calls viewModel.autoVerify. The view model's progress
 * and status LiveData update that dialog and, on success or failure, call
 * IMainVerifyView.mainVerify. Every dialog lookup casts owner to VerifyActivity, so owner must be
 * one.
 */
package com.lenovo.leos.cloud.sync.verify.view

import android.Manifest
import android.app.Dialog
import android.content.Context
import android.content.pm.PackageManager
import android.graphics.drawable.LevelListDrawable
import android.os.Bundle
import android.util.Log
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.view.Window
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner

import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.ProgressBarDialogFragment
import com.lenovo.leos.cloud.sync.common.util.DeviceUtil
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.verify.OnShowingListener
import com.lenovo.leos.cloud.sync.verify.VerifyActivity
import com.lenovo.leos.cloud.sync.verify.VerifyPage
import com.lenovo.leos.cloud.sync.verify.vm.VerityViewModel
import com.lenovo.leos.cloud.v5track.V5TraceEx

class MainVerify(private val viewModel: VerityViewModel,
        private val owner: LifecycleOwner, private val viewStub: ViewStub
) : VerifyActivity.Presenter {

    private val context = viewStub.context
    private var rootView: View? = null
    private var listener: OnShowingListener? = null
    /**
     * Receives button clicks and verification results; while it is null, these are dropped.
     */
    private var func: IMainVerifyView? = null

    override fun isShowing(): Boolean {
        return (rootView?.visibility == View.VISIBLE)
    }

    override fun hideView() {
        rootView?.visibility = View.GONE
        listener?.onShowOrHide(false, VerifyPage.MainVerify)
    }

    override fun showView(extra: Int) {
        // The listener is called on every show, before the check for an existing view.
        listener?.onShowOrHide(true, VerifyPage.MainVerify)
        if (rootView != null) {
            rootView!!.visibility = View.VISIBLE
            return
        }
        // After the early return above, rootView is always null here, so inflation happens only on
        // the first show.
        if (rootView == null) {
            rootView = viewStub.inflate()
        }

        val autoView = rootView?.findViewById<TextView>(R.id.verify_auto)
        (autoView?.background as? LevelListDrawable)?.level = 1

        autoView?.setOnClickListener {
            // onAutoClick fires before the network check, so the callback hears the click even
            // when offline.
            func?.onAutoClick()
            // 自动
            if (NetworksUtil.isNetworkAvailable(context)) {
                showAuthDialogIfNeed()
            } else {
                Toast.makeText(context, R.string.net_not_connect, Toast.LENGTH_SHORT).show()
            }
        }

        val manualView = rootView?.findViewById<TextView>(R.id.verify_manual)
        (manualView?.background as? LevelListDrawable)?.level = 0

        manualView?.setOnClickListener {

            // 手动
            func?.onManualClick()
        }
        // 1 shows manual only, 2 shows auto only, 3 shows both, and any other value throws.
        // Because later shows return early, extra applies only on the first call: showView(1),
        // then hideView, then showView(3) still shows only the manual button.
        when (extra) {
            1 -> {
                autoView?.visibility = View.GONE
                manualView?.visibility = View.VISIBLE
            }
            2 -> {
                autoView?.visibility = View.VISIBLE
                manualView?.visibility = View.GONE
            }
            3 -> {
                autoView?.visibility = View.VISIBLE
                manualView?.visibility = View.VISIBLE
            }
            else -> throw RuntimeException("mainVerify can not support other type")
        }
        // Both observers are registered once per inflation and tied to owner's lifecycle; a value
        // LiveData already holds is delivered once owner is active.
        viewModel.autoVerityStatus.observe(owner) {
            getAutoVerityStatus(it)
        }
        viewModel.progeress.observe(owner) {
            onProgress(it)
        }
    }

    fun assignView(func: IMainVerifyView) {
        this.func = func
    }

    fun setOnShowingListener(listener: OnShowingListener){
        this.listener = listener
    }

    private fun getAutoVerityStatus(status: Int) {
        Log.e("verifytest", "status is：$status")
        // 0 means success, 1 failure and 2 cancel; any other status is only logged.
        when (status) {
            0 -> {
                verifySuccess()
            }
            1 -> {
                verifyFailed()
            }
            2 -> {
                verifyCanceled()
            }
            else -> {
            }
        }
    }

    private fun onProgress(progress: Int) {
        // If no dialog is found, or it is not a ProgressBarDialogFragment, the progress value is
        // dropped.
        val f = (owner as VerifyActivity?)?.findDialog()
        if (f is ProgressBarDialogFragment) {
            f.setProgress(progress)
        }
    }

    override fun destroy() {
        // Any open progress dialog is closed before the page is torn down.
        val f = (owner as VerifyActivity?)?.findDialog()
        if (f != null) {
            (f as ProgressBarDialogFragment).dismiss()
        }
        // On an inflated stub this hides the inflated layout; before inflation it only hides the
        // stub.
        viewStub.visibility = View.GONE
        if (rootView != null) {
            LogUtil.d("VerifyActivity", "destroy MainVerify")
            val parent = rootView!!
            (parent.parent as? ViewGroup)?.removeView(rootView)
        }
        rootView = null
    }

    private fun showAuthDialogIfNeed() {
        val res = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_CONTACTS)
        // Without the permission the user is asked first; with it, verification starts at once.
        if (res != PackageManager.PERMISSION_GRANTED) {
            LogUtil.d("VerifyActivity", "MainVerify need permission")
            val dialog = AuthDialog(context) {
                // The permission request starts before the dialog closes, and the dialog closes
                // whatever the user later answers.
                requestPermission()
                it.dismiss()
            }
            // Back dismisses the dialog, but a touch outside it does not.
            dialog.setCancelable(true)
            dialog.setCanceledOnTouchOutside(false)
            dialog.show()
            V5TraceEx.contentShowEvent("__WINDOW__", "AccountAuth_start", "if_SmartAuth", null, null)
        } else {
            LogUtil.d("VerifyActivity", "MainVerify go verify")

            autoVerify()
        }
    }

    private fun requestPermission() {
        PermissionM.checkGranted_OrRequest(context, object : PermissionM.PermissionCallBack {
            override fun onGranted() {
                LogUtil.d("VerifyActivity", "MainVerify permission onGranted")
                autoVerify()
            }

            // A denial is only logged, so the page stays as it is and no progress dialog opens.
            override fun onDenied() {
                LogUtil.d("VerifyActivity", "MainVerify permission onDenied")
            }
        }, Manifest.permission.READ_CONTACTS)

    }

    fun cancelAutoVerify() {
        LogUtil.d("VerifyActivity", "MainVerify cancelAutoVerify")
        viewModel.cancleAutoVerity()
    }

    private fun startAutoVerify() {
        LogUtil.d("VerifyActivity", "MainVerify startAutoVerify")
        viewModel.autoVerify()
    }

    private fun verifySuccess() {
        LogUtil.d("VerifyActivity", "MainVerify verifySuccess")
        val f = (owner as VerifyActivity?)?.findDialog()
        if (f != null) {
            (f as ProgressBarDialogFragment).dismiss()
        }
        // Success and failure both reach func; verifyCanceled only closes the dialog.
        func?.mainVerify(true)
    }

    private fun verifyFailed() {
        LogUtil.d("VerifyActivity", "MainVerify verifyFailed")
        val f = (owner as VerifyActivity?)?.findDialog()
        if (f != null) {
            (f as ProgressBarDialogFragment).dismiss()
        }
        func?.mainVerify(false)
    }

    private fun verifyCanceled() {
        LogUtil.d("VerifyActivity", "MainVerify verifyCanceled")
        val f = (owner as VerifyActivity?)?.findDialog()
        if (f != null) {
            (f as ProgressBarDialogFragment).dismiss()
        }
    }

    private fun autoVerify() {
        val f = (owner as VerifyActivity?)?.findDialog()
        // Stops a second click from opening another progress dialog or starting verification again
        // while the first dialog is showing.
        if (f?.dialog?.isShowing == true) {
            LogUtil.d("VerifyActivity", "MainVerify verifyDialog isShowing")
            return
        }
        (owner as VerifyActivity?)?.showDialog(
            ProgressBarDialogFragment(),
            null,
            context.getString(R.string.v55_verify_auto_dialog),
            context.getString(R.string.v55_verify_op_cancel),
            null,
            "MainVerifyProgressDialog"
        )
        // Verification starts after the dialog is requested, so progress updates have a dialog to
        // land on.
        startAutoVerify()
    }


    /**
     * Consent dialog shown before the contacts permission is requested. The callback receives the
     * dialog itself, so the caller decides when to dismiss it.
     */
    class AuthDialog(context: Context,
            private val authCallBack: (dialog: Dialog) -> Unit) : Dialog(context) {
        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            requestWindowFeature(Window.FEATURE_NO_TITLE)
            setContentView(R.layout.activity_verify_auto_dialog)

            val cancel = findViewById<TextView>(R.id.verify_auto_dialog_cancel)
            val cancelLevel = cancel.background as? LevelListDrawable
            cancelLevel?.level = 0
            cancel.setOnClickListener {
                this.dismiss()
            }
            V5TraceEx.clickEventWindow("AccountAuth_start", "Cancel", null, "if_SmartAuth", null)

            val auth = findViewById<TextView>(R.id.verify_auto_dialog_auth)
            val authLevel = auth.background as? LevelListDrawable
            authLevel?.level = 1
            auth.setOnClickListener {
                authCallBack(this)
            }
            V5TraceEx.clickEventWindow("AccountAuth_start", "Confirm", null, "if_SmartAuth", null)

            val window = window
            if (window != null) {
                // The window background is made transparent so only the layout's own background
                // shows.
                window.setBackgroundDrawableResource(R.drawable.v4_transparent)
                val attr = window.attributes
                val screenSize = DeviceUtil.getScreenSize(context)
                // Applies only when the screen is narrower than it is tall. The width becomes the
                // screen width minus twice the side margin, for example 1080 - 2 × 48 = 984 px.
                // Otherwise the layout's width is kept.
                if (screenSize[0] < screenSize[1]) {
                    attr.width =
                        (screenSize[0] - 2 * context.resources.getDimension(R.dimen.v52_dialog_left_right_margin)).toInt()
                }
                window.attributes = attr
            }

        }
    }

}
