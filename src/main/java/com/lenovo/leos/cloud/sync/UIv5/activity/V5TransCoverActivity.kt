/*
 * Cover screen where the user picks the old or new phone side of a transfer. onCreate styles the
 * title and system bars for light or dark mode and reads the calling source. Each of the two
 * buttons logs a click, opens the matching screen and finishes this one. The source read in
 * onCreate labels the click events sent from btnsEvent.
 */
package com.lenovo.leos.cloud.sync.UIv5.activity

import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import com.lenovo.leos.cloud.biz.trans.view.TitleView

import com.lenovo.base.lib.ui.StatusBarUtil
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.biz.trans.PTCaptureActivity
import com.lenovo.leos.cloud.biz.trans.PTTracer
import com.lenovo.leos.cloud.biz.trans.ShowCodeActivity
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity
import com.lenovo.leos.cloud.sync.common.util.ThemeHelper
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx

class V5TransCoverActivity: SyncReaperActivity(), ISupportPageReport {

    private var source: String? = null
    /**
     * Lazy lookups resolve on first use, so they must not be read before setContentView in
     * onCreate.
     */
    private val title_view by lazy { findViewById<TitleView>(R.id.title_view) }
    private val title_lay by lazy { findViewById<View>(R.id.title_lay) }
    private val title_name by lazy { findViewById<TextView>(R.id.title_name) }
    private val title_btn by lazy { findViewById<ImageView>(R.id.title_btn) }
    private val old_phone_btn by lazy { findViewById<View>(R.id.old_phone_btn) }
    private val new_phone_btn by lazy { findViewById<View>(R.id.new_phone_btn) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.v5_trans_cover)

        title_view.setTitleName(getString(R.string.v5_title_transfer))

        // A color of 0 makes the title layout background fully transparent.
        title_lay.setBackgroundColor(0)
        title_view.onTitleBtnClick {
            finish()
        }

        title_name.setTextColor(resources.getColor(R.color.text_title_zui))

        // Dark mode takes the white back arrow. Both branches color the status and navigation bars
        // with background_zui and differ only in the final flag.
        if(ThemeHelper.getDarkModeStatus(this)) {
            title_btn.setImageResource(R.drawable.pt_left_arrow_selector_white)
            StatusBarUtil.setStatusBarColor(window,resources.getColor(R.color.background_zui),false)
            XUIUtil.setNavbarColor(window,resources.getColor(R.color.background_zui),false)
        } else {
            title_btn.setImageResource(R.drawable.pt_left_arrow_selector)
            StatusBarUtil.setStatusBarColor(window,resources.getColor(R.color.background_zui),true)
            XUIUtil.setNavbarColor(window,resources.getColor(R.color.background_zui),true)
        }

        resolveSource()
    }

    override fun onResume() {
        // Listeners are set on every resume, and each call replaces the previous listener.
        old_phone_btn.setOnClickListener {
            btnsEvent("Old_phone")
            PTTracer.clickBtn("switch", "trans_cover", null)
            startActivity(Intent().setClass(this, PTCaptureActivity::class.java))
            finish()
        }
        new_phone_btn.setOnClickListener {
            btnsEvent("New_phone")
            PTTracer.clickBtn("switch", "trans_new_phone", null)
            startActivity(buildDataRestoreIntent())
            finish()
        }
        super.onResume()
    }

    private fun resolveSource() {
        val intent = getIntent()
        source = intent?.getStringExtra("source")
    }

    override fun pageNameReport(): String {
        return "Change_phone"
    }

    /**
     * A null or empty source falls back to the page name Entry_zone. For example, an intent
     * without the source extra reports Entry_zone with the given button name.
     */
    private fun btnsEvent(cn: String) {
        V5TraceEx.clickEventPage(
                if (TextUtils.isEmpty(source)) "Entry_zone" else source.toString(), cn, null, null, null)

    }

    private fun buildDataRestoreIntent(): Intent {
        val intent = Intent(this, ShowCodeActivity::class.java)
        // The new phone path opens ShowCodeActivity with comefrom set to 3.
        intent.putExtra("comefrom", 3)
        return intent
    }
}
