/*
 * Shows a lazily inflated entry view on the main page and, when it is tapped, hands the latest
 * MainAction to the showDialog callback. The stub is inflated only on the first show(true), which
 * is also the only time the click listener is set and the show event is traced; later calls just
 * toggle visibility.
 */
package com.lenovo.leos.cloud.sync.UIv5.view

import android.animation.ObjectAnimator
import android.view.View
import android.view.ViewStub
import com.lenovo.leos.cloud.sync.UIv5.inter.MainAction
import com.lenovo.leos.cloud.v5track.V5TraceEx

class ActionFlowView(
    private val viewStub: ViewStub,
    private val showDialog: (MainAction?) -> Unit
) {

    private var view: View? = null
    /**
     * Set by update and read only when the view is clicked, so it can still be null at that point.
     */
    private var data: MainAction? = null

    fun show(show: Boolean) {
        if (show) {
            if (view == null) {
                view = viewStub.inflate()
                view!!.setOnClickListener { unFold() }

                V5TraceEx.contentShowEvent("__CONTENT__", "Mainpage", "Award", null, null,null)
            }
            view?.visibility = View.VISIBLE
        } else {
            this.view?.visibility = View.GONE
        }
    }

    fun isShowing(): Boolean = view?.visibility == View.VISIBLE

    fun update(data: MainAction?) {
        this.data = data
    }

    private fun unFold() {
        showDialog.invoke(data)
        V5TraceEx.clickEventPage("Mainpage", "Award", null,null)
    }

    private fun fold() {
        view!!.apply {
            ObjectAnimator.ofFloat(this, "translationX", width / 2.0F, 0F).apply {
                duration = 300
                start()
            }
        }
    }

    fun onDestroy() {

    }
}
