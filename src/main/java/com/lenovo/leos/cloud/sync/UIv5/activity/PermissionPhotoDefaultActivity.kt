/*
 * Gives the user a second prompt for photo backup with two exits: backup or skip, and the back key
 * does nothing. The backup button requests storage permission when it is missing, then calls
 * backup() when the result arrives under request code 820 or 273, whether or not it was granted.
 * backup() sets the total-backup flag only if storage is actually granted. It always logs the
 * event, posts the auto-backup start and opens the main UI.
 */
package com.lenovo.leos.cloud.sync.UIv5.activity

import android.content.Intent
import android.content.pm.ActivityInfo
import android.os.Bundle
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.openMainUI
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper
import com.lenovo.leos.cloud.sync.photo.util.PhotoAutoBackupUtils
import com.lenovo.leos.cloud.v5track.V5TraceEx

class PermissionPhotoDefaultActivity: AppCompatActivity(),
    ISupportPageReport {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        if (!resources.getBoolean(R.bool.is_pad)) {
            requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
        }
        setContentView(R.layout.activity_permission_default_photo)
        findViewById<TextView>(R.id.backup).setOnClickListener {
            requestStoragePermissions()
        }

        findViewById<TextView>(R.id.skip).setOnClickListener {
            skip()
        }
    }


    private fun checkStorage(): Boolean {
        return ExternalStorageHelper.hasStoragePermissions(this)
    }

    private fun requestStoragePermissions() {
        // Already granted, so back up straight away without a dialog.
        if (checkStorage()) {
            backup()
        } else {
            ExternalStorageHelper.requestStoragePermissionsIfNeed(this)
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
            // Runs backup whatever the result was, and backup() then checks the grant itself.
            820 -> {
                backup()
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
            // The denied case also ends in backup(), which skips only the flag.
            273 -> {
                backup()
            }
        }
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
    }


    /**
     * The flag depends on the grant, but the trace event, the task post and the navigation run in
     * every case.
     */
    private fun backup() {

        if (checkStorage()) {
            LogUtil.d(PermissionDisplayActivity61.TAG, "backup has storage")
            PhotoAutoBackupUtils.setBackupTotalFlag(true)
        }

        V5TraceEx.clickEventPage(pageNameReport(), "backup_start", null, null)

        // Posted to the backup handler rather than run inline in the click path. The task gets its
        // context from ContextUtil, not from this activity.
        HandlerHelper.getLeBackupHandler().post {
            AutoBackupTask.getIntance(ContextUtil.getContext()).startSyncPhotoWhenOpenSetting();
        }

        // Neither backup nor skip calls finish() here.
        openMainUI(this)
    }

    private fun skip() {
        LogUtil.d(PermissionDisplayActivity61.TAG, "skip")
        V5TraceEx.clickEventPage(pageNameReport(), "request_later", null, null)
        openMainUI(this)
    }

    /**
     * Left empty so the user must choose backup or skip.
     */
    override fun onBackPressed() {
        // cannot back
    }


    /**
     * Page name used in this screen's trace events.
     */
    override fun pageNameReport(): String {
        return "guide_again"
    }
}
