/*
 * A progress dialog with an animated image and an optional text line. onCreate inflates and fills
 * the content before the base creation runs, and show() starts the image's frame animation.
 * setupButtons narrows the window on screens that are taller than they are wide.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.content.Context
import android.graphics.drawable.AnimationDrawable
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.util.DeviceUtil
import com.lenovo.leos.cloud.sync.common.view.CustomDialog

/**
 * 自定义进度Dialog
 */
open class CustomProgressDialog(context: Context, var mes: String?) : CustomDialog(context, false, null) {
	override fun onCreate(savedInstanceState: Bundle?) {
		setDialogBackground(R.drawable.v54_login_window_background)
		val contentView = LayoutInflater.from(mContext).inflate(R.layout.v6_progress_dialog, null)
		setView(contentView)
		val tvMessage = contentView.findViewById<TextView>(R.id.v6_progress_dialog_text)
		// A null or empty message hides the text view entirely.
		if (TextUtils.isEmpty(mes)) {
			tvMessage.visibility = View.GONE
		} else {
			tvMessage.text = mes
		}
		// Called last, so the content view and background are in place before the base creation
		// runs.
		super.onCreate(savedInstanceState)
	}

	override fun show() {
		super.show()
		(findViewById<ImageView>(R.id.v6_progress_dialog_img).drawable as? AnimationDrawable)?.start()
	}

	/**
	 * Valid only after the dialog has been created; before that, the text view lookup finds no
	 * view.
	 */
	fun setMessage(mes:String){
		this.mes = mes
		findViewById<TextView>(R.id.v6_progress_dialog_text).text = mes
	}

	override fun setupButtons(): Int {
		var value = super.setupButtons()
		// Resizes only when the base reports 0, which this class treats as a plain progress dialog
		// with no buttons.
		if(value == 0 && getWindow() != null){
			//只有正常的进度显示对话框的情况下才会定义宽度
			val params = getWindow()!!.attributes
			val screenSize = DeviceUtil.getScreenSize(context)
			//如果竖直放置的宽度小于横向的宽度，进行新的宽度设定
			if(screenSize[0] < screenSize[1]) {
				// For example, on a 1080×2340 screen the width becomes 1080 minus twice the
				// margin.
				params.width = (screenSize[0] - 2 * context.resources.getDimension(R.dimen.v52_process_dialog_left_right_margin)).toInt()
			}
			getWindow()!!.attributes = params
		}
		return value
	}
}
