/*
 * Shows a verification-failed page, inflated from a ViewStub on the first showView, with
 * change-account and logout buttons plus two underlined text items. Each click is forwarded to the
 * IVerifyView set by assignView with the value 1, and the two button clicks are also logged
 * through V5TraceEx first. Showing and hiding both notify the OnShowingListener with
 * VerifyPage.VerifyFail, and destroy detaches the inflated root and clears the reference.
 */
package com.lenovo.leos.cloud.sync.verify.view

import android.content.Context
import android.graphics.Paint
import android.graphics.drawable.LevelListDrawable
import android.view.View
import android.view.ViewGroup
import android.view.ViewStub
import android.widget.TextView

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.verify.OnShowingListener
import com.lenovo.leos.cloud.sync.verify.VerifyActivity
import com.lenovo.leos.cloud.sync.verify.VerifyPage
import com.lenovo.leos.cloud.v5track.V5TraceEx

class VerifyFail(viewStub: ViewStub) : VerifyActivity.Presenter {

    /**
     * Taken from the stub at construction and used only to load the description string.
     */
    private val context: Context = viewStub.context

    private val viewStub: ViewStub = viewStub

    private var rootView: View? = null

    private var listener: OnShowingListener? = null


    private var func: IVerifyView? = null

    fun setOnShowingListener(listener: OnShowingListener) {
        this.listener = listener
    }

    override fun hideView() {
        rootView?.visibility = View.GONE
        listener?.onShowOrHide(false, VerifyPage.VerifyFail)
    }

    override fun isShowing(): Boolean {
        return rootView?.visibility == View.VISIBLE
    }

    /**
     * Once inflated, later calls only change visibility; unlike ManualVerify nothing is reloaded.
     * All handlers are wired during the single inflation.
     */
    override fun showView(extra: Int) {
        listener?.onShowOrHide(true, VerifyPage.VerifyFail)
        rootView?.also {
            it.visibility = View.VISIBLE
        } ?: let {
            rootView = viewStub?.inflate()?.also {
                it.findViewById<TextView>(R.id.verify_contacts_change_account).let {
                    (it.background as? LevelListDrawable)?.level = 0
                    it.setOnClickListener {
                        V5TraceEx.clickEventPage("AccountAuth_fail", "Change_account", null, null, null)
                        changeAccount()
                    }
                }
                it.findViewById<TextView>(R.id.verify_contacts_logout).let {
                    (it.background as? LevelListDrawable)?.level = 0
                    it.setOnClickListener {
                        V5TraceEx.clickEventPage("AccountAuth_fail", "quit", null, null, null)
                        logout()
                    }
                }
                it.findViewById<TextView>(R.id.verify_contacts_desc).text = context.getString(R.string.v55_verify_fail_desc)
                it.findViewById<TextView>(R.id.verify_contacts_qq_group).apply {
                    this.paint.flags = Paint.UNDERLINE_TEXT_FLAG //underline
                    // The same literal is passed to the callback in onQQGroupClick, so the shown
                    // text and the forwarded value must be changed together.
                    this.text = "10000001"
                    setOnClickListener {
                        onQQGroupClick()
                    }
                }
                it.findViewById<TextView>(R.id.verify_contacts_qq).apply {
                    this.paint.flags = Paint.UNDERLINE_TEXT_FLAG //underline
                    // Must match the literal forwarded by onQQClick.
                    this.text = "1000000002"
                    setOnClickListener {
                        onQQClick()
                    }
                }

            }
        }
    }

    /**
     * Hides the stub, removes the inflated root from its parent and drops it, so isShowing then
     * returns false.
     */
    override fun destroy() {
        viewStub?.visibility = View.GONE
        rootView?.let {
            LogUtil.d("VerifyActivity", "destroy MainVerify")
            (it.parent as? ViewGroup)?.removeView(it)
        }
        rootView = null
    }

    fun assignView(func: IVerifyView) {
        this.func = func
    }

    /**
     * If assignView was never called, func is null and this and the other click handlers do
     * nothing.
     */
    private fun changeAccount() {
        func?.changeAccount(1)
    }

    private fun logout() {
        func?.logout(1)
    }

    private fun onQQGroupClick() {
        func?.onQQGroupClick("10000001", 1)
    }

    private fun onQQClick() {
        func?.onQQClick("1000000002", 1)
    }


}
