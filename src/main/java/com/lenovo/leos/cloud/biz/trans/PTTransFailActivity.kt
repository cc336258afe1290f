/*
 * Shows the upload failure screen, reported as page "uploadFail" with the current
 * PTSession.transferId. The listeners are set up again on every resume. Retry records a click and
 * restarts PTTransferActivity with the "retry" extra set to true. The title button and the back
 * key return to PTChooserActivity. Each path finishes this activity after starting the next one.
 */
package com.lenovo.leos.cloud.biz.trans

import android.os.Bundle
import android.content.Intent
import android.widget.Button
import com.lenovo.base.lib.ui.StatusBarUtil
import com.lenovo.leos.cloud.biz.trans.net.PTSession
import com.lenovo.leos.cloud.biz.trans.view.PTLightTitleView
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity

class PTTransFailActivity : SyncReaperActivity(), ISupportPageReport {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.pt_scan_fail)
        StatusBarUtil.setStatusBarColor(window, resources.getColor(R.color.pt_bg_color),true)
    }

    override fun pageNameReport(): String = "uploadFail"

    override fun onResume() {
        // A page view is reported on every resume, not just the first.
        PTTracer.customPageResume(pageNameReport(), PTSession.transferId)
        findViewById<Button>(R.id.btnUpload).setOnClickListener {
            PTTracer.clickBtn("retry", pageNameReport(), PTSession.transferId)
            tryTransferAgain()
        }
        findViewById<PTLightTitleView>(R.id.title_view).setTitleName(null)
        findViewById<PTLightTitleView>(R.id.title_view).onTitleBtnClick { backToChooser() }

        super.onResume()
    }

    private fun tryTransferAgain() {
        val intent = Intent()
        intent.setClass(this, PTTransferActivity::class.java)
        // The "retry" extra marks the new transfer screen as a repeat attempt.
        intent.putExtra("retry", true)
        startActivity(intent)
        finish()
    }

    private fun backToChooser() {
        startActivity(Intent().setClass(this, PTChooserActivity::class.java))
        finish()
    }

    /**
     * Back does not just close the screen; it returns to the chooser instead.
     */
    override fun onBackPressed() {
        backToChooser()
    }
}
