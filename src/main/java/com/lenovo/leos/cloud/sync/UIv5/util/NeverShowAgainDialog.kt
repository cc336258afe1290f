/*
 * A custom dialog with a "don't show again" checkbox whose state is stored in settings under
 * noShowPrefName. The checkbox starts from isNeverShowAgain. A tap anywhere in the click area
 * toggles it and saves the new value at once, so the choice persists beyond this dialog instance.
 */
package com.lenovo.leos.cloud.sync.UIv5.util

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.widget.CheckBox
import android.widget.LinearLayout

import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.view.CustomDialog

class NeverShowAgainDialog(context: Context, val noShowPrefName: String) : CustomDialog(context, false, null) {
    @Volatile
    private var isNeverShowAgain: Boolean = false

    init {
        mContext = context
    }

    fun isNeverShowAgain(): Boolean {
        // True if either the stored setting or the in-memory flag is set. A value saved by an
        // earlier dialog with the same key counts even before this instance changes anything.
        return SettingTools.readBoolean(noShowPrefName, false) || isNeverShowAgain
    }

    fun setNeverShowAgain(neverShow: Boolean) {
        isNeverShowAgain = neverShow
        SettingTools.saveBoolean(noShowPrefName, neverShow)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        setView(LayoutInflater.from(mContext).inflate(R.layout.v52_dialog_never_show_again,  null))

        setContentGravity(11)
        super.onCreate(savedInstanceState)
        val titleView =  getTitleView()

        // 设置标题文字的上边距
        titleView?.let {
            // Only LinearLayout params get the new top margin. Other params types are left
            // unchanged and are not reassigned.
            val layoutParams = it.layoutParams as? LinearLayout.LayoutParams
            if (layoutParams is LinearLayout.LayoutParams) {
                layoutParams?.topMargin = titleView.context.resources.getDimensionPixelOffset(R.dimen.custom_dialog_single_title_margin_top)
            }
            LogUtil.d("NeverShowAgainDialog","margin top ${layoutParams?.topMargin}  margin bottom ${layoutParams?.bottomMargin}")
            if (layoutParams != null) {
                titleView.layoutParams = layoutParams
            }
        }
        findViewById<CheckBox>(R.id.noShowAgainCheck).isChecked = isNeverShowAgain()
        findViewById<LinearLayout>(R.id.clickArea).setOnClickListener {
            findViewById<CheckBox>(R.id.noShowAgainCheck).toggle()
            setNeverShowAgain(findViewById<CheckBox>(R.id.noShowAgainCheck).isChecked)
        }


    }
}
