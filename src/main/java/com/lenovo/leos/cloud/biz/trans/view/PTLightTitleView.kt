/*
 * Extends the base title bar with a light layout and extra right-side controls. The base
 * constructors call init, which inflates layoutRes, so this override binds the extra views right
 * after the shared ones. The lateinit fields carry no initializers, so the values assigned during
 * the superclass constructor are kept.
 */
package com.lenovo.leos.cloud.biz.trans.view

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.RelativeLayout
import android.widget.TextView
import com.lenovo.leos.cloud.sync.R

class PTLightTitleView: TitleView {
    lateinit var rightImgBtn: View
    lateinit var rightTxtBtn: TextView
    lateinit var titleView: RelativeLayout
    lateinit var titleLine: View
    lateinit var rightDotTip: View
    lateinit var rightTextTip: TextView


    constructor(context: Context) : super(context)

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs)

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle)

    override fun init() {
        super.init()
        rightImgBtn = mTitleView.findViewById(R.id.right_img_btn)
        rightTxtBtn = mTitleView.findViewById(R.id.rightTxt)
        titleView = mTitleView.findViewById(R.id.title_lay)
        titleLine = mTitleView.findViewById(R.id.title_line)
        rightDotTip = mTitleView.findViewById(R.id.right_dot_tip)
        rightTextTip = mTitleView.findViewById(R.id.right_text_tip)
    }

    override fun layoutRes(): Int {
        return R.layout.pt_light_title_layout
    }

    /**
     * Only the text button gets the listener, and a later call replaces the earlier one.
     */
    fun onRightBtnClick(listener: (View) -> Unit) {
        rightTxtBtn.setOnClickListener {
            listener.invoke(it)
        }
    }

    /**
     * The argument goes to setBackgroundResource, so it must be a resource id, not a packed color
     * value.
     */
    fun setTitleBgColor(color: Int) {
        titleView.setBackgroundResource(color)
    }

    fun showTitleLine(show: Boolean) {
        titleLine.visibility = if (show) View.VISIBLE else View.GONE
    }
}
