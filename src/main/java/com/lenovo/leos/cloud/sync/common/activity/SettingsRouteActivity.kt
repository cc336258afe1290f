/*
 * Acts only as a trampoline: it opens V5TransCoverActivity in a new task and finishes immediately,
 * so it never stays on the back stack itself.
 */
package com.lenovo.leos.cloud.sync.common.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AppCompatActivity
import com.lenovo.leos.cloud.sync.UIv5.activity.V5TransCoverActivity

class SettingsRouteActivity : AppCompatActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        val intent = Intent(this, V5TransCoverActivity::class.java)
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        startActivity(intent)
        finish()
    }
}
