/*
 * Wraps a view lambda as View.OnClickListener so each click invokes it with the clicked, possibly
 * null, view.
 */
package com.lenovo.leos.cloud.biz.trans.view

import android.view.View

internal class TitleViewKtSamOnClickListener(private val function: (v: View?) -> Unit) : View.OnClickListener {
    override fun onClick(p0: View?) {
        function.invoke(p0)
    }
}
