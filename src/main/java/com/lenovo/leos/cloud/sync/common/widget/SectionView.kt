/*
 * Inflates a fixed section layout into this LinearLayout when it is built. The section name from
 * its XML attribute is shown in that layout's text view, and setText can replace it later.
 */
package com.lenovo.leos.cloud.sync.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.LayoutInflater
import android.widget.LinearLayout
import android.widget.TextView
import com.lenovo.leos.cloud.sync.R

class SectionView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0,
    defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr) {
    
    private lateinit var mTextView: TextView
    init {
        val a = context.obtainStyledAttributes(
            attrs,
            R.styleable.SectionView,
            defStyleAttr,
            defStyleRes
        )
        val inflater = context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater
        // Index 0 of R.styleable.SectionView: the section name
        val sectionName = a.getString(0)
        // With attachToRoot set to true, the inflated views are added to this view and the
        // returned view is this one. The lookup below therefore searches the new children.
        val convertView = inflater.inflate(R.layout.widget_section_view, this, true)
        mTextView = convertView.findViewById(R.id.section_name)
        mTextView.text = sectionName
        a.recycle()
    }
    
    fun setText(text: CharSequence?) {
        mTextView.text = text
    }
}
