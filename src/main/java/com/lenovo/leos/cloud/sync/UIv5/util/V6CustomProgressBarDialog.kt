/*
 * Shows a dialog with a title, a progress bar and a "done/total" line, where the bar is driven by
 * a timed animation toward 100 rather than by reported counts. onCreate starts the animation,
 * setupButtons narrows the window in portrait, and dismiss ends the animation and shows the bar
 * full.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.animation.ObjectAnimator
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.view.LayoutInflater
import android.view.animation.DecelerateInterpolator
import android.widget.ProgressBar
import android.widget.TextView

import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.util.DeviceUtil
import com.lenovo.leos.cloud.sync.common.view.CustomDialog

class V6CustomProgressBarDialog(context: Context, val title:String, val total: Int = 0) : CustomDialog(context,false,null) {
    var animation: ObjectAnimator? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        val layout =LayoutInflater.from(mContext).inflate(R.layout.v6_progressbar_dialog,null)
        setView(layout)
        layout.findViewById<TextView>(R.id.v6_progress_dialog_title).text = title
        layout.findViewById<TextView>(R.id.v6_progress_dialog_progress_desc).text = "0/$total"

        val progress = layout.findViewById<ProgressBar>(R.id.v6_progress_dialog_progress)
        // Before Honeycomb no animator is created, so the bar and text stay at their starting
        // values until dismiss.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
            super.onCreate(savedInstanceState)
            return
        }
        animation = ObjectAnimator.ofInt(progress, "progress",100)
        animation?.addUpdateListener {
            // The count is scaled from percent. For example, a value of 45 with total 20 gives
            // 9/20.
            layout.findViewById<TextView>(R.id.v6_progress_dialog_progress_desc).text = "${(it.animatedValue as Int/100f * total).toInt()}/$total"
            val realTime = (it.animatedValue as? Int)?:0
            // Past 90, every update adds 2 seconds to the duration, so the last stretch keeps
            // slowing down.
            if (realTime > 90)
                it.duration += 2000
        }

        animation?.duration = 2000
        // Lengthening the duration lowers the elapsed fraction. This interpolator returns the
        // highest value seen so far, so the bar never moves backwards.
        animation?.interpolator = object : DecelerateInterpolator() {
            var last = 0f
            override fun getInterpolation(input: Float): Float {
                val now = super.getInterpolation(input)
                if (now < last)
                    return last
                last = now
                return now
            }
        }
        animation?.start()
        super.onCreate(savedInstanceState)
    }

    override fun setupButtons(): Int {
        val result = super.setupButtons()
        if (result == 0 && getWindow() != null) {
            val wlp = getWindow()!!.getAttributes()
            val size = DeviceUtil.getScreenSize(getContext())
            // Only in portrait is the width set, to the screen width minus both side margins.
            if (size[0] < size[1])
                wlp.width = (size[0] - 2 * context.resources.getDimension(R.dimen.v52_dialog_left_right_margin)).toInt()
            getWindow()!!.setAttributes(wlp)
        }
        return result
    }

    override fun dismiss() {
        // end() jumps the animator to its final value before the text and bar are forced to
        // total/total and 100.
        animation?.end()
        dialogRootLayout.findViewById<TextView>(R.id.v6_progress_dialog_progress_desc).text = "$total/$total"
        dialogRootLayout.findViewById<ProgressBar>(R.id.v6_progress_dialog_progress).progress = 100
        super.dismiss()
    }
}
