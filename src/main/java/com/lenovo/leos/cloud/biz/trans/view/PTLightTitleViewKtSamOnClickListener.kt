/*
 * Adapts a Kotlin function to View.OnClickListener, passing each clicked, possibly null, view
 * straight to that function.
 */
package com.lenovo.leos.cloud.biz.trans.view

import android.view.View

internal class PTLightTitleViewKtSamOnClickListener(private val function: Function1<View?, Unit>) : View.OnClickListener {
    override fun onClick(p0: View?) {
        function(p0)
    }
}
