/*
 * Shows a consent screen with two checkboxes, one for storage and one for phone state, and turns
 * the user's choice into a chain of permission requests followed by a routing decision. Tapping
 * the agree button records consent settings and logs a trace event. It then asks for storage
 * first; when that step finishes (request codes 273 or 820, or immediately if already granted), it
 * asks for READ_PHONE_STATE if the second box is checked. Finally `next()` checks the real storage
 * grant and opens the photo-backup guide, the default photo screen or the main UI. Checkbox states
 * are read from the views at each step, not cached.
 */
package com.lenovo.leos.cloud.sync.UIv5.activity

import android.Manifest
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.View
import android.widget.CheckBox
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.core.content.ContextCompat
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.impl.LocalMediaManagerImpl
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.V5Conf
import com.lenovo.leos.cloud.sync.UIv5.openMainUI
import com.lenovo.leos.cloud.sync.UIv5.util.IAsyncResult
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools
import com.lenovo.leos.cloud.sync.common.util.IntentUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx

class PermissionDisplayActivity61 : AppCompatActivity(), ISupportPageReport {
    companion object {
        const val TAG = "PermissionDisplay"

        /**
         * True only while storage permission is missing; phone-state permission plays no part in
         * whether the screen is shown.
         */
        fun needShow(context: Context): Boolean {
            return !ExternalStorageHelper.hasStoragePermissions(context)
        }

        private val REQUIRED_READ_PHONE_STATE = arrayOf(
            Manifest.permission.READ_PHONE_STATE
        )

        /**
         * Matched in onRequestPermissionsResult so the flow resumes with next() after the
         * phone-state dialog closes.
         */
        const val REQUEST_READ_PHONE_STATE = 2

    }

    /**
     * Lazy, so the media manager is only created when notifySyncIfNeed runs, which happens only
     * when storage is granted.
     */
    private val localMediaManager: MediaManager by lazy {
        LocalMediaManagerImpl.getInstance()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Phones are locked to portrait, while devices whose is_pad resource is true keep the
        // default orientation.
        if (!resources.getBoolean(R.bool.is_pad)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }

        setContentView(R.layout.activity_permission_display_61)
        val textView = findViewById<TextView>(R.id.textView)
        val permission_desc = this.getString(R.string.permission_desc)
        // The callback receives the clicked link's target string. Only the two known values open a
        // page, and any other value is ignored.
        V5Misc.onClickLinkInHtml(textView, permission_desc, object : IAsyncResult<String> {
            override fun onResult(result: String) {
                // Any exception from opening the target is logged and swallowed, so a failed link
                // never closes the screen.
                try {
                    if (result == "jump-to-service-website") {
                        IntentUtil.onClickGoTarget(this@PermissionDisplayActivity61,
                            "https://docs.example/android/html/agreement.html")
                    } else if (result == "jump-to-private-website") {
                        IntentUtil.onClickGoTarget(this@PermissionDisplayActivity61,
                            "file:///android_asset/www/privacy.html")
                    }

                } catch (e: Exception) {
                    LogUtil.e(TAG, e.toString())
                }
            }
        })

        // textView9 acts as the agree button, and checkBoxState sets its label.
        findViewById<TextView>(R.id.textView9).setOnClickListener {
            onClickAgree()
        }

        (findViewById<CheckBox>(R.id.checkBox).parent as View).setOnClickListener {
            // Clicking anywhere on the row flips the box and then refreshes the button label.
            findViewById<CheckBox>(R.id.checkBox).isChecked = !findViewById<CheckBox>(R.id.checkBox).isChecked
            checkBoxState()
        }

        (findViewById<CheckBox>(R.id.checkBox2).parent as View).setOnClickListener {
            // Works the same way as the storage row, but for the phone-state box.
            findViewById<CheckBox>(R.id.checkBox2).isChecked = !findViewById<CheckBox>(R.id.checkBox2).isChecked
            checkBoxState()
        }
        // Sets the initial label so it matches the starting checkbox states.
        checkBoxState()
    }


    private fun checkBoxState() {
        val storageChecked = findViewById<CheckBox>(R.id.checkBox).isChecked
        val phoneChecked = findViewById<CheckBox>(R.id.checkBox2).isChecked
        // The label shows "agree" if at least one box is checked, otherwise the not-agree text.
        // With both unchecked the button still works, and onClickAgree sends the user to
        // doubleCheckSync.
        findViewById<TextView>(R.id.textView9).setText(if (storageChecked || phoneChecked) R.string.permission_agree_btn else
            R.string.permission_not_agree_btn)
    }


    private fun checkStorage(): Boolean {
        return ExternalStorageHelper.hasStoragePermissions(this)
    }

    /**
     * If storage is already granted, the flow skips ahead. Otherwise the helper asks, and the flow
     * resumes in onActivityResult (820) or onRequestPermissionsResult (273).
     */
    private fun requestStoragePermissions() {
        if (checkStorage()) {
            afterRequestStorage()
        } else {
            ExternalStorageHelper.requestStoragePermissionsIfNeed(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Continues whatever resultCode is returned, because next() checks the actual grant
            // later.
            820 -> {
                afterRequestStorage()
            }
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    override fun onRequestPermissionsResult(
        requestCode: Int,
        permissions: Array<out String>,
        grantResults: IntArray
    ) {
        when (requestCode) {
            // Continues whether the grant succeeded or was denied. Routing in next() depends on
            // the real permission state, not on grantResults.
            273 -> {
                afterRequestStorage()
            }
            REQUEST_READ_PHONE_STATE -> {
                next()
            }
        }


        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }

    private fun requestReadPhonePermissions() {
        // Runtime permission requests are not used below M, so the flow proceeds at once.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            next()
            return
        }
        if (ContextCompat.checkSelfPermission(this,
                Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED
        ) {
            // Permission has already been granted, start directly.
            next()
        } else {
            requestPermissions(REQUIRED_READ_PHONE_STATE, REQUEST_READ_PHONE_STATE)
        }

    }

    private fun afterRequestStorage() {
        // The phone-state request happens only if the second box is still checked when the storage
        // step completes.
        if (findViewById<CheckBox>(R.id.checkBox2).isChecked) {
            requestReadPhonePermissions()
        } else {
            next()
        }
    }

    /**
     * Routes by the real storage grant. If granted, it goes to notifySyncIfNeed. If missing but
     * the storage box was checked, meaning the user asked and was denied, it opens the main UI. If
     * missing and the box was unchecked, it goes to the default photo screen.
     */
    private fun next() {
        if (checkStorage()) {
            notifySyncIfNeed()
        } else {
            if (findViewById<CheckBox>(R.id.checkBox).isChecked) {
                openMain()
            } else {
                doubleCheckSync()
            }
        }
    }


    /**
     * Opens the default photo screen, clears FIRST_CHECK_PHOTO_BACKUP, and finishes so that back
     * does not return to this consent screen.
     */
    private fun doubleCheckSync() {
        LogUtil.d(PermissionDisplayActivity61.TAG, "doubleCheckSync")
        startActivity(Intent(this, PermissionPhotoDefaultActivity::class.java))
        SettingTools.saveBoolean(V5Conf.FIRST_CHECK_PHOTO_BACKUP, false)
        finish()
    }

    private fun notifySyncIfNeed() {


        // Only a count above 6 shows the backup guide. For example, 7 items open
        // GuidePhotoBackupActivity, while 6 fall through to doubleCheckSync.
        val mediaCount = localMediaManager.getMediaCountByAlbum()
        if (mediaCount > 6) {
            LogUtil.d(PermissionDisplayActivity61.TAG,
                "notifySyncIfNeed")
            startActivity(Intent(this, GuidePhotoBackupActivity::class.java))
            SettingTools.saveBoolean(V5Conf.FIRST_CHECK_PHOTO_BACKUP, false)
            finish()
        } else {
            doubleCheckSync()
        }
    }

    private fun openMain() {
        // Unlike the other exits, this path does not call finish() here.
        LogUtil.d(PermissionDisplayActivity61.TAG, "openMain")
        openMainUI(this)
    }

    /**
     * Persists the consent flags and force-initialises two BackgroundDataTools components. This
     * runs on every agree click, even when no box is checked.
     */
    private fun onCTAGranted() {
        BackgroundDataTools.setConfirmHidden(true)
        BackgroundDataTools.setAllowSYNCitBackgroundData(true)
        SettingTools.saveBoolean("PRIVACY_DIALOG", true)
        SettingTools.saveBoolean("system_paramter_get", true);
        BackgroundDataTools.CTAImeiForceInit()
        BackgroundDataTools.CTAReaperForceInit()
    }


        private fun onClickAgree() {
        // Consent is recorded before any permission request, so it is stored even if the user
        // later denies every dialog.
        onCTAGranted()
            val storageChecked = findViewById<CheckBox>(R.id.checkBox).isChecked
            val phoneChecked = findViewById<CheckBox>(R.id.checkBox2).isChecked

            LogUtil.d(PermissionDisplayActivity61.TAG, "onClickAgree $storageChecked $phoneChecked")
            // Exactly one event value is sent for the combination. For example, only the phone box
            // checked gives agree_phonecall, and none checked gives agree_none.
            V5TraceEx.clickEventPage(pageNameReport(),
                if (storageChecked && phoneChecked) "agree_all"
                else if (storageChecked) "agree_space" else if (phoneChecked) "agree_phonecall" else "agree_none"
                , null, null, null)

        // Storage is requested first, and phone state is requested afterwards from
        // afterRequestStorage, so the two requests run one after the other.
        if (storageChecked) {
            requestStoragePermissions()
        } else {
            if (phoneChecked) {
                requestReadPhonePermissions()
            } else {
                doubleCheckSync()
            }
        }
    }

    /**
     * Page name attached to this screen's trace events.
     */
    override fun pageNameReport(): String {
        return "Access_permission"
    }
}
