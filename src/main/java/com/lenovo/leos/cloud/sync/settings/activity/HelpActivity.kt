/*
 * Sets up the help screen by choosing a horizontal or vertical root layout from a resource flag,
 * wiring the home icon to close the screen, and rendering the step text as HTML whose link clicks
 * come back as string keys. A click on the official-website key copies a plain-text value to the
 * clipboard and shows a confirmation toast. onRightCheckChange always returns true.
 */
package com.lenovo.leos.cloud.sync.settings.activity

import android.content.ClipData
import android.content.ClipboardManager
import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.IAsyncResult
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity

class HelpActivity : V52BaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStatusBarWhite()
        setContentView(R.layout.activity_help)
        showHeader(false)

        // The cast is to a nullable type, so the orientation step is skipped when the layout has
        // no view with this id.
        val root: LinearLayout? = findViewById(R.id.root) as LinearLayout?
        root?.run {
            val wide =
                this@HelpActivity.resources.getInteger(R.integer.main_extra_content) == 1
            orientation = if (wide) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
            if (wide) {
                val divider = this@HelpActivity.findViewById<View>(R.id.page_divider)
                val layoutParams = divider.layoutParams
                layoutParams?.let {
                    // In the side-by-side layout the divider stretches to full height, so it runs
                    // between the two columns.
                    it.height = ViewGroup.LayoutParams.MATCH_PARENT
                    // Assigning the params back makes the view request a new layout, so the
                    // changed height takes effect.
                    divider.layoutParams = it
                }
            }
        }

        findViewById<View>(R.id.home_icon).setOnClickListener { finish() }
        val padTitle = findViewById<TextView>(R.id.pad_title)
        padTitle.text = getString(R.string.help_tip)
        val stepTitle = findViewById<TextView>(R.id.help_step_content)
        // A transparent highlight hides the colored flash that is otherwise drawn on a clicked
        // link span.
        stepTitle.highlightColor = Color.TRANSPARENT
        V5Misc.onClickLinkInHtml(stepTitle, getString(R.string.help_step_content_1), object :
            IAsyncResult<String> {
            override fun onResult(result: String) {
                // Any other link key is ignored.
                if ("jump-to-official-website" == result) {
                    val clipManager = getSystemService(CLIPBOARD_SERVICE) as ClipboardManager
                    try {
                        clipManager.setPrimaryClip(
                            ClipData.newPlainText(
                                "website",
                                "cloudsync.example"
                            )
                        )
                        ToastUtil.showMessage(this@HelpActivity, R.string.help_copy_success)
                    } catch (e: java.lang.Exception) {
                        LogUtil.d("HelpActivity", "clipManager $e")
                    }
                }
            }
        })
    }

    override fun onRightCheckChange(isChecked: Boolean): Boolean {
        return true
    }
}
