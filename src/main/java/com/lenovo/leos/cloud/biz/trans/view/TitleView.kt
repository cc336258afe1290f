/*
 * Base title bar: each constructor stores the context and calls init, which inflates the layout
 * from layoutRes into this view and binds the title text and back button. Subclasses swap the
 * layout by overriding layoutRes and bind extra views by overriding init, and that override runs
 * during the base constructor. The setters then change the title text, style and visibility and
 * attach click handlers.
 */
package com.lenovo.leos.cloud.biz.trans.view

import android.content.Context
import android.text.TextUtils
import android.util.AttributeSet
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import com.lenovo.base.lib.LogHelper
import com.lenovo.leos.cloud.sync.R

open class TitleView : FrameLayout {

    
    protected open fun init() {
        val inflater = LayoutInflater.from(mContext)
        mTitleView = inflater.inflate(layoutRes(), this, true)

        // title_name is required: if the layout lacks it, construction throws.
        titleName = mTitleView.findViewById(R.id.title_name) ?: throw NullPointerException ("null cannot be cast to non-null type android.widget.TextView")
        titleBtn = mTitleView.findViewById(R.id.title_btn)
    }

    lateinit var mTitleView: View
    /**
     * Set before init in every constructor, because init reads it to get the inflater.
     */
    var mContext: Context? = null
    lateinit var titleName: TextView
    lateinit var titleBtn: View

    constructor(context: Context) : super(context) {
        mContext = context
        init()
        LogHelper.d(TAG, "TitleView(Context context)...")
    }

    constructor(context: Context, attrs: AttributeSet) : super(context, attrs) {
        mContext = context
        init()
        LogHelper.d(TAG, "TitleView(Context context, AttributeSet attrs)...")
    }

    constructor(context: Context, attrs: AttributeSet, defStyle: Int) : super(context, attrs, defStyle) {
        mContext = context
        init()
        LogHelper.d(TAG, "TitleView(Context context, AttributeSet attrs, int defStyle)...")
    }

    /**
     * 设置资源id
     *
     * @param id 标题字符串资源id
     * @param color 文字颜色
     * @param spSize 文字大小（sp）
     */
    fun setTitleName(id: Int, color: Int, spSize: Int) {
        titleName.setText(id)
        titleName.setTextColor(color)
        titleName.setTextSize(TypedValue.COMPLEX_UNIT_SP, spSize.toFloat())
    }

    /**
     * Null or empty text hides the title with GONE, which frees its space; any other text shows
     * it.
     */
    fun setTitleName(title: CharSequence?) {
        if (TextUtils.isEmpty(title)) {
            titleName.text = ""
            titleName.visibility = View.GONE
        } else {
            titleName.text = title
            titleName.visibility = View.VISIBLE
        }
    }

    /**
     * An override must return a layout that contains title_name.
     */
    open fun layoutRes(): Int = R.layout.title_layout

    fun hideLeftBtn() {
        titleBtn.visibility = View.GONE
    }

    /**
     * 返回按钮事件
     */
    fun onTitleBtnClick(listener: (View) -> Unit) {
        // Setting a new listener replaces the previous one.
        titleBtn.setOnClickListener {
            listener.invoke(it)
        }
    }

    companion object {
        private const val TAG = "TitleView"
    }

}
