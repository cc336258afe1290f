/*
 * A custom dialog showing a title and a progress bar that callers drive directly. setProgress and
 * setTitle can be called before or after the layout exists. The values are cached in fields,
 * reapplied in onCreate once the views are found, and pushed straight to the views after that.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.ProgressBar
import android.widget.TextView

import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.view.CustomDialog

open class ManualProgressBarDialog(context: Context) : CustomDialog(context, false,null) {
    private var title : String ? = null
    private var progress : Int = 0
    private var dialogTitleView: TextView? = null
    private var progressView: ProgressBar? = null

    fun setProgress(progress: Int) {
        this.progress = progress
        progressView?.let {
            it.progress = progress
        }}
    fun setTitle(title:String){
        this.title = title
        dialogTitleView?.let {
            it.text = title
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setDialogBackground(R.drawable.v54_login_window_background)
        val v = LayoutInflater.from(mContext).inflate(R.layout.manual_progressbar_dialog,null)
        setView(v)
        progressView = v.findViewById(R.id.verify_progress_dialog_progress)
        dialogTitleView = v.findViewById(R.id.verify_progress_dialog_title)
        progressView?.let {
            it.progress = progress
        }
        dialogTitleView?.let {
            it.text = title
        }
        setBtnTextColor(context.resources.getColor(R.color.new_style_color), context.resources.getColor(R.color.new_style_color))
        // The content view, background and button colours are all set before the superclass
        // onCreate runs.
        super.onCreate(savedInstanceState)

    }
}
