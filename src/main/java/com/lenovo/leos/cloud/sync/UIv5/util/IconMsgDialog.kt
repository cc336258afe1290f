/*
 * A dialog that shows an icon above a message. The constructors store the message and icon
 * resource; onCreate inflates the layout and fills it before the base creation runs. setupButtons
 * styles both buttons before the base sets them up.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.content.Context
import android.os.Bundle
import android.text.TextUtils
import android.util.TypedValue
import android.view.LayoutInflater
import android.widget.ImageView
import android.widget.TextView
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.view.CustomDialog

class IconMsgDialog : CustomDialog {

	var message: String? = null
	/**
	 * -1 means no icon. Only positive values replace the layout's default image.
	 */
	var iconRes = -1

	constructor(context: Context) : super(context, false, null) {
		mContext = context
	}

	constructor(context: Context, content: String) : super(context, false, null) {
		mContext = context
		message = content
	}

	constructor(context: Context, content: String, resId: Int) : super(context, false, null) {
		mContext = context
		message = content
		iconRes = resId
	}

    override fun setupButtons(): Int {
		// Called before super.setupButtons(), so the base setup runs after this color and size are
		// applied.
		setBtnTextColor(context.resources.getColor(R.color.new_style_color))
        if (mButtonPositive != null) {
            // Dimension values are already in pixels, hence COMPLEX_UNIT_PX rather than sp.
            mButtonPositive.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.resources.getDimension(R.dimen.text_size_icon_dialog_btns))
        }
        if (mButtonNegative != null) {
            mButtonNegative.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContext.resources.getDimension(R.dimen.text_size_icon_dialog_btns))
        }
        return super.setupButtons()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        val contentView = LayoutInflater.from(mContext).inflate(R.layout.v5_dialog_icon_msg, null)
        setView(contentView)

		val imgIcon: ImageView = contentView.findViewById(R.id.img_icon)
		val txtMsg: TextView = contentView.findViewById(R.id.txt_msg)
		if (iconRes > 0) {
			imgIcon.setImageResource(iconRes)
		}
        // A null or empty message leaves the layout's own text unchanged.
        if (message != null && !TextUtils.isEmpty(message)) {
            txtMsg.text = message
        }

        // Runs after setView so the base creation works with the inflated content.
        super.onCreate(savedInstanceState)
    }

}
