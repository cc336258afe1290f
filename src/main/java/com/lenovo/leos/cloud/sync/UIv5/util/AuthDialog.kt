/*
 * Shows a two-button confirmation dialog with a custom layout; its title comes from the window and
 * its message from setContent. Each button reports DialogInterface's negative or positive constant
 * to authCallBack, or just dismisses the dialog when there is no callback.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.app.Dialog
import android.content.Context
import android.content.DialogInterface
import android.graphics.drawable.LevelListDrawable
import android.os.Bundle
import android.view.View
import android.view.Window
import android.widget.TextView
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.util.DeviceUtil

class AuthDialog(context: Context, private val authCallBack: ((Dialog, Int) -> Unit)?) : Dialog(context) {
    private var content: String? = null

    /**
     * Must be called before the dialog is created; onCreate reads content only once.
     */
    fun setContent(content: String?) {
        this.content = content
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        requestWindowFeature(Window.FEATURE_NO_TITLE)
        setContentView(R.layout.activity_verify_auto_dialog)
        findViewById<TextView>(R.id.verify_auto_dialog_title).text = window!!.attributes.title

        findViewById<TextView>(R.id.verify_auto_dialog_content).text = content

        val cancelListener: View.OnClickListener = View.OnClickListener {
            // A given callback must dismiss the dialog itself; invoke returns Unit, so the elvis
            // branch runs only when authCallBack is null.
            authCallBack?.invoke(this@AuthDialog, DialogInterface.BUTTON_NEGATIVE) ?: dismiss()
        }

        val cancelBtn = findViewById<TextView>(R.id.verify_auto_dialog_cancel)
        val cancelDrawable = cancelBtn.background
        (cancelDrawable as? LevelListDrawable)?.level =0
        cancelBtn.setOnClickListener(cancelListener)

        val confirmListener: View.OnClickListener = View.OnClickListener {
            authCallBack?.invoke(this@AuthDialog, DialogInterface.BUTTON_POSITIVE) ?: dismiss()
        }
        val confirmBtn = findViewById<TextView>(R.id.verify_auto_dialog_auth)
        val confirmDrawable = confirmBtn.background
        (confirmDrawable as? LevelListDrawable)?.level =1

        confirmBtn.setOnClickListener(confirmListener)
        if (window != null) {
            window!!.setBackgroundDrawableResource(R.drawable.v4_transparent)
            val lp = window!!.attributes
            val screenSize = DeviceUtil.getScreenSize(context)
            // Narrows the dialog only when the first dimension is smaller, e.g. 1080 px with 48 px
            // margins gives 984 px; otherwise the layout width stays.
            if (screenSize[0] < screenSize[1]) {
                val margin = context.resources.getDimension(R.dimen.v52_dialog_left_right_margin)
                lp.width = (screenSize[0] - 2 * margin).toInt()
            }
            window!!.attributes = lp
        }

    }
}
