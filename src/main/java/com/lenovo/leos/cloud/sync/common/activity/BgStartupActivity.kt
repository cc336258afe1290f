/*
 * Runs without a UI: it hands the launching intent to SystemBootReceiver.checkFrom under this
 * activity's tag, then passes a startup-action intent to SystemBootReceiver.doStartup, then
 * finishes at once.
 */
package com.lenovo.leos.cloud.sync.common.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import com.lenovo.leos.cloud.sync.common.auto.SystemBootReceiver

class BgStartupActivity : Activity() {

    private val TAG = "BgStartupActivity"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        SystemBootReceiver.checkFrom(TAG, intent)
        val bgIntent = Intent("com.lenovo.leos.cloud.sync.ACTION_STARTUP")
        SystemBootReceiver.doStartup(this, bgIntent)
        finish()
    }
}
