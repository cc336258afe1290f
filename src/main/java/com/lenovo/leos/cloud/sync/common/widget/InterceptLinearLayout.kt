/*
 * Remembers where the last press started so that callers can ask whether it began in the edge
 * region. That region is the left quarter on phones and the right quarter on tablets, as chosen by
 * the is_pad resource.
 */
package com.lenovo.leos.cloud.sync.common.widget

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.widget.LinearLayout
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R

class InterceptLinearLayout(context: Context, attributeSet: AttributeSet? = null)
    : LinearLayout(context, attributeSet) {
    private var mClickX = 0f
    private val isPad = context.resources.getBoolean(R.bool.is_pad)
    
    override fun onTouchEvent(event: MotionEvent?): Boolean {
        if (event != null && event.action == MotionEvent.ACTION_DOWN) {
            mClickX = event.x
        }
        return super.onTouchEvent(event)
    }
    
    fun isClickStartRegion(): Boolean {
        LogUtil.d("InterceptLinearLayout", " isClickStartRegion, mClickX == $mClickX, width == $width")
        // For a width of 400, phones match x up to 100 and pads match x from 300. Before any press
        // x is 0, which matches on phones.
        return (!isPad && mClickX <= (width / 4)) || (isPad && mClickX >= ((width * 3) / 4))
    }
}
