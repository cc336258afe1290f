/*
 * Shows a customer-service verification page that is inflated from a ViewStub only when first
 * shown, and follows the VerifyActivity.Presenter show, hide and destroy cycle. showView tells the
 * OnShowingListener first. It then either makes the existing root visible again or inflates the
 * layout and wires its four clickable texts. Each click is passed to the IVerifyView set through
 * assignView, and the change-account and quit clicks also record a tracking event. If no
 * IVerifyView is assigned, clicks do nothing beyond that tracking.
 */
package com.lenovo.leos.cloud.sync.verify.view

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

class CustomerServiceVerify(private val viewStub: ViewStub) : VerifyActivity.Presenter {

    /**
     * Taken from the stub so the description string can be loaded without a separate Context
     * parameter.
     */
    private val context = viewStub.context
    private var rootView: View? = null
    private var listener: OnShowingListener? = null
    private var func: IVerifyView? = null

    override fun isShowing(): Boolean {
        // False before the first showView and after destroy, because rootView is null in both
        // cases.
        return (rootView?.visibility == View.VISIBLE)
    }

    override fun hideView() {
        rootView?.visibility = View.GONE
        listener?.onShowOrHide(false, VerifyPage.CSVerify)
    }

    override fun showView(extra: Int) {
        // The listener hears about every show, including the first one, before inflation happens;
        // extra is not used by this page.
        listener?.onShowOrHide(true, VerifyPage.CSVerify)
        if (rootView != null) {
            rootView!!.visibility = View.VISIBLE
            return
        }
        // inflate swaps the stub for the layout and returns its root, so it runs only while
        // rootView is null.
        rootView = viewStub.inflate()
        val changeAccount = rootView!!.findViewById<TextView>(R.id.verify_contacts_change_account)
        val levelChangeAccount = changeAccount.background as? LevelListDrawable
        // Level 0 selects one background from the level list; MainVerify sets its buttons to 0 or
        // 1 from the same kind of drawable.
        levelChangeAccount?.level = 0
        changeAccount.setOnClickListener {
            V5TraceEx.clickEventPage("AccountAuth_null", "Change_account", null, null, null)
            changeAccount()
        }

        val logout = rootView!!.findViewById<TextView>(R.id.verify_contacts_logout)
        val levelLogout = logout.background as? LevelListDrawable
        levelLogout?.level = 0
        logout.setOnClickListener {
            V5TraceEx.clickEventPage("AccountAuth_null", "quit", null, null, null)
            logout()
        }

        rootView!!.findViewById<TextView>(R.id.verify_contacts_desc).text = context.getString(R.string.v55_verify_costomer_desc)

        val groupView = rootView!!.findViewById<TextView>(R.id.verify_contacts_qq_group)
        groupView.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        // The same literal is passed on by onQQGroupClick, so the shown text and the forwarded
        // value must be changed together.
        groupView.text = "10000001"
        groupView.setOnClickListener {
            onQQGroupClick()
        }

        val qq = rootView!!.findViewById<TextView>(R.id.verify_contacts_qq)
        qq.paint.flags = Paint.UNDERLINE_TEXT_FLAG
        qq.text = "10000002"
        qq.setOnClickListener {
            onQQClick()
        }
    }

    /**
     * The view is removed from its parent ViewGroup. rootView is cleared either way.
     */
    override fun destroy() {
        // For a stub that was already inflated, this hides the inflated layout; for a stub that
        // was never inflated, it only hides the stub and does not inflate it.
        viewStub.visibility = View.GONE
        if (rootView != null) {
            LogUtil.d("VerifyActivity", "destroy MainVerify")
            val parent = rootView!!
            (parent.parent as? ViewGroup)?.removeView(rootView)
        }
        rootView = null
    }

    /**
     * Until this is called, func is null and the click handlers only record tracking events.
     */
    fun assignView(func: IVerifyView) {
        this.func = func
    }

    fun setOnShowingListener(listener: OnShowingListener){
        this.listener = listener
    }

    private fun changeAccount(){
        func?.changeAccount()
    }

    private fun logout() {
        func?.logout()
    }

    private fun onQQGroupClick(){
        func?.onQQGroupClick("10000001")
    }

    private fun onQQClick(){
        // Forwards the literal shown in the qq view.
        func?.onQQClick("10000002")
    }
}
