/*
 * Shows a failure page after a scan with a retry button. The button reports a "retry" click under
 * the page name "scanFail" and then closes the page, and the title button also closes it.
 */
package com.lenovo.leos.cloud.biz.trans

import android.app.Activity
import android.os.Bundle
import android.widget.Button

import com.lenovo.leos.cloud.biz.trans.view.PTLightTitleView
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil

class PTScanFailActivity : Activity(), ISupportPageReport {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.pt_scan_fail)
    }

    /**
     * Listeners and title are set on every resume, before super.onResume.
     */
    override fun onResume() {
        XUIUtil.setNavbarColor(this)
        findViewById<Button>(R.id.btnUpload).setOnClickListener {
            PTTracer.clickBtn("retry", pageNameReport(), null)
            finish()
        }
        findViewById<PTLightTitleView>(R.id.title_view).setTitleName(null)
        findViewById<PTLightTitleView>(R.id.title_view).onTitleBtnClick {
            finish()
        }
        super.onResume()
    }

    override fun pageNameReport(): String {
        return "scanFail"
    }
}
