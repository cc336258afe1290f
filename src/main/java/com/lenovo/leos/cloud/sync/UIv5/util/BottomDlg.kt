/*
 * Turns the base custom dialog into a sheet pinned to the bottom of the screen, spanning its full
 * width with rounded flat styling. onCreate sets the window gravity, size, background and button
 * colors. setupView picks title and message margins by whether the message panel is shown, and
 * adds side and bottom spacing to the root. show() then overrides the title padding.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.content.Context
import android.os.Bundle
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.view.CustomDialog

open class BottomDlg
	: CustomDialog {
	
	constructor(context: Context) : super(context, R.style.v5_bottom_dialog, true, null)

	override fun onCreate(savedInstanceState: Bundle?) {
		super.onCreate(savedInstanceState)
		// The `!!` throws if the dialog has no window. The edited attributes only take effect once
		// they are assigned back to the window.
		val window = getWindow()!!
		window.setGravity(Gravity.BOTTOM)
		val layoutParams = window.attributes
		layoutParams.width = LinearLayout.LayoutParams.MATCH_PARENT
		layoutParams.height = LinearLayout.LayoutParams.WRAP_CONTENT
		window.attributes = layoutParams

		// Requires a LinearLayout with id dialog_root in the base layout, or this lookup fails.
		findViewById<LinearLayout>(R.id.dialog_root).setBackgroundResource(R.drawable.v5_flat_dialog)

		// Both buttons get the same color.
		setBtnTextColor(context.resources.getColor(R.color.new_style_color), context.resources.getColor(R.color.new_style_color))

	}

	override fun setupView() {
		super.setupView()
		mTvMessage?.setTextSize(15f)
		mTvTitle?.setSingleLine(false)

		// With no message panel, the title gets the no-message top and bottom margin. Otherwise
		// the title uses the warning margin and the message panel gets that value as its bottom
		// margin only.
		if (mMsgPanel.visibility == View.GONE) {
			mTvTitle?.let {
				val layoutParams = it.layoutParams
				layoutParams?.let {
					// The safe cast skips the margin change when the title's parent is not a
					// LinearLayout.
					val item = layoutParams as? LinearLayout.LayoutParams
					item?.setMargins(0, context.resources.getDimension(R.dimen.V52_delete_no_message_dialog_content_top).toInt(),
							0, context.resources.getDimension(R.dimen.V52_delete_no_message_dialog_content_top).toInt())
				}
			}

		} else {
			mTvTitle?.let {
				val layoutParams = it.layoutParams
				layoutParams?.let {
					val item = layoutParams as? LinearLayout.LayoutParams
					item?.setMargins(0, context.resources.getDimension(R.dimen.v52_delete_warning_dialog_content_top).toInt(),
							0, context.resources.getDimension(R.dimen.v52_delete_warning_dialog_content_top).toInt())
				}
			}

			mMsgPanel?.let {
				val layoutParams = it.layoutParams
				layoutParams?.let {
					val item = layoutParams as? LinearLayout.LayoutParams
					item?.setMargins(0,
							0, 0, context.resources.getDimension(R.dimen.v52_delete_warning_dialog_content_top).toInt())
				}
			}
		}

		//设置底部对话框的距离两侧的间距
		findViewById<LinearLayout>(R.id.dialog_root).let {
			val layoutParams = it.layoutParams
			layoutParams?.let {
				// This is a hard cast, so it throws ClassCastException if dialog_root does not sit
				// directly in a FrameLayout.
				val item = layoutParams as FrameLayout.LayoutParams
				item.setMargins(context.resources.getDimension(R.dimen.V61_bottom_margin).toInt(), 0,
						context.resources.getDimension(R.dimen.V61_bottom_margin).toInt(), context.resources.getDimension(R.dimen.V61_bottom_margin).toInt())
			}
		}
	}

	override fun show() {
		// Set after super.show(), which runs onCreate on the first show. This padding therefore
		// replaces any padding applied while the dialog was being set up.
		super.show()
		//边距的计算
		mTvTitle?.setPadding(context.resources.getDimensionPixelSize(R.dimen.v52_dialog_content_padding_left), 0, context.resources.getDimensionPixelSize(R.dimen.v52_dialog_content_padding_right), 0)

	}

	override fun needCenter(): Boolean {
		return false
	}

}
