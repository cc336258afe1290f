/*
 * Hosts the cloud disk screen: onCreate sets the layout, toolbar and tracking, then checkCTA gates
 * the rest. CloudMainFragment and a one-time guide overlay are added only after onCTAGranted, and
 * a denial, like a cancelled permission request, finishes the activity. Back presses go to the
 * fragment when it is a BaseFragment.
 */
package com.lenovo.leos.cloud.sync.clouddisk

import android.Manifest
import android.content.Intent
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import androidx.appcompat.widget.Toolbar
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.MainV5Activity
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseFragment
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseObserverActivity
import com.lenovo.leos.cloud.v5track.V5TraceEx

class CloudMainActivity : BaseObserverActivity() {

    /**
     * Set once the overlay has been added, so this instance never adds it a second time.
     */
    private var showOverLayout = false

    override fun needDecorateMenu(): Boolean {
        return true
    }

    override  fun needShowPrivacy(): Boolean {
        return true
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_cloud_main)
        // A null bundle means a fresh launch, so the shortcut event is tracked once and not again
        // after recreation.
        if (savedInstanceState == null) {
            if (intent != null && "SHORTCUT_CLOUD_DISK_ID" == intent.getStringExtra("Source")) {
                V5TraceEx.settingRun("ShortCut", "LeDrive")
            }
        }
        setActionBar()
        findViewById<Toolbar>(R.id.toolbar)
            .setNavigationOnClickListener {
                // When opened through the CLOUD_DISK action the activity just closes; otherwise it
                // starts MainV5Activity before closing.
                if (intent.action == "com.lenovo.leos.cloud.sync.CLOUD_DISK") {
                    finish()
                } else {
                    startActivity(Intent(this, MainV5Activity::class.java))
                    finish()
                }
            }
        checkCTA(true)
    }


    override fun onCTADenied() {
        finish()
    }

    override fun onCTAGranted() {
        super.onCTAGranted()
        addContent()
        addOverlayView(findViewById(R.id.cloud_main_add))
    }

    override fun getOverflowMenuIcon(): Int {
        return R.drawable.action_overflow
    }

    private fun addContent() {
        // The fragment manager restores fragments after recreation, so adding one only when the
        // container is empty avoids a second CloudMainFragment.
        if (supportFragmentManager.findFragmentById(R.id.cloud_disk_main) == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.cloud_disk_main, CloudMainFragment()).commit()
        }
    }

    fun addOverlayViewIfNeed() {
        addOverlayView(findViewById(R.id.cloud_main_add))
    }

    override fun onPermissionResult(array: Array<String>, granted: Array<Boolean>) {
        LogUtil.w(
            "PermissionActivity",
            "onPermissionResult " + TextUtils.join(",", array) + "  " + TextUtils.join(
                ",",
                granted
            )
        )
    }

    private fun requestExternalStorage() {
        if (LsfWrapper.isUserLogin()) {
            requestPermissions(
                arrayOf(
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.READ_EXTERNAL_STORAGE
                ), true
            )
        }
    }

    override fun onPermissionCancel(array: Array<String>) {
        super.onPermissionCancel(array)
        finish()
    }

    override fun isFragmentConsumed(): Boolean {

        val fragment = supportFragmentManager.findFragmentById(R.id.cloud_disk_main)
        // A BaseFragment decides whether it consumed the back press; any other fragment, or none,
        // falls back to the base handling.
        val consumed = when (fragment) {
            is BaseFragment -> {
                fragment.onBackPressedConsumed()
            }
            else -> {
                super.isFragmentConsumed()
            }
        }
        return consumed
    }

    private fun addOverlayView(addView: View?) {
        if (addView == null) {
            return
        }
        val first = SettingTools.readBoolean("FIRST_IN_CLOUD", true)
        // Shows the guide only if this instance hasn't shown it, the activity isn't restored from
        // a bundle, the FIRST_IN_CLOUD flag (default true) is still set and a user is logged in.
        // Writing false afterwards keeps every later launch from showing it.
        if (!showOverLayout && !mRestoreFromBundle && first && LsfWrapper.isUserLogin()) {
            showOverLayout = true
            addOver(addView)
            SettingTools.saveBoolean("FIRST_IN_CLOUD", false)
        }
    }

    /**
     * Inflates the shared guide cover layout and swaps in the cloud description image.
     */
    override fun createOverlayView(): View {
        val inflate = LayoutInflater.from(this).inflate(R.layout.photo_guide_cover, null)
        val desc = inflate.findViewById<ImageView>(R.id.desc)
        desc.setImageResource(R.drawable.cloud_over_desc)
        return inflate
    }

    override fun getTopOffset(): Int {
        return dpTodx(17)
    }

    override fun getLeftOffset(): Int {
        return dpTodx(46)
    }

}
