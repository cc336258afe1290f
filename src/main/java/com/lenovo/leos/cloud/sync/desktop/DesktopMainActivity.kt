/*
 * Hosts a fragment that shows the last desktop layout backup time, and lets the user back up or
 * restore that layout through GlobalBroadcastHelper, which reports back through the
 * IDesktopCallBack methods implemented here. A tap reaches onClickBackupEx or onClickRestoreEx,
 * which checks the network and shows a confirm dialog. Dialog buttons are routed by anchor string
 * to the @DialogEvent handlers, which set mIsBackup, open a progress dialog and start the
 * operation. Progress and finish callbacks move to the UI thread to update that dialog and then
 * swap it for a success or failure dialog. A preference listener, registered in onResume and
 * removed in onStop, keeps the shown backup time current.
 */
package com.lenovo.leos.cloud.sync.desktop

import android.Manifest
import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Color
import android.os.Bundle
import android.text.TextUtils
import android.view.Gravity

import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.TheApp
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.IconMsgDialog
import com.lenovo.leos.cloud.sync.UIv5.util.ProgressBarDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.ZuiStandardDialogFragment
import com.lenovo.leos.cloud.sync.common.DialogHelper
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.RUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity
import com.lenovo.leos.cloud.sync.settings.util.GlobalBroadcastHelper
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.lenovo.leos.cloud.v5track.V5TraceEx

class DesktopMainActivity : V52BaseActivity(), GlobalBroadcastHelper.IDesktopCallBack, ISupportPageReport {

    /**
     * Opened in onCreate; onResume and onStop dereference it with !!, so they rely on onCreate
     * having run first.
     */
    private var mSharedPreferences: SharedPreferences? = null
    private var mDesktopMainFragment: DesktopMainFragment? = null
    /**
     * True when the current or last operation is a backup. It picks the progress text, the success
     * and failure titles, the timeout message, and whether doStart backs up or restores. It
     * defaults to true on a fresh start.
     */
    private var mIsBackup = true
    /**
     * Locally cached last auto-backup time, 0 when absent; used as the fallback when the remote
     * time query fails.
     */
    private var mBackTime: Long = 0

    /**
     * Checkbox state from the restore confirm dialog, held across the permission request so
     * onPermissionResult can store it.
     */
    private var wlanWarning = false

    /**
     * Only the success dialog is kept here, so that its showing state can be saved and it can be
     * dismissed in onDestroy; failure dialogs are not tracked.
     */
    private var finishDialog: Dialog? = null

    companion object {

        const val TAG = "DeskTopLayout"
    }

    override fun onCreate(savedInstanceState: Bundle?) {

        super.onCreate(savedInstanceState)
        // Restored before any dialog is rebuilt, so a success dialog recreated in
        // onRestoreInstanceState gets the right backup or restore title.
        mIsBackup = if (savedInstanceState == null) {
            true
        } else {
            savedInstanceState.getBoolean("IS_BACKUP", true)
        }
        wlanWarning = if (savedInstanceState == null)
            false
        else
            savedInstanceState.getBoolean("Wlan_check_state")
        setStatusBarWhite()

        setContentView(R.layout.more_entries)
        setCenterTitle(R.string.desktop_layout_title)
        mSharedPreferences = getSharedPreferences("sync_switch_setting_pref", MODE_PRIVATE)

        // After recreation the fragment manager has already re-added the fragment, so it is reused
        // instead of stacking a second instance in the container.
        val fragment = fragmentManager.findFragmentById(R.id.fragment_content)
        if (fragment is DesktopMainFragment) {
            mDesktopMainFragment = fragment
        } else {
            mDesktopMainFragment = DesktopMainFragment.getInstance()
            fragmentManager.beginTransaction().replace(R.id.fragment_content, mDesktopMainFragment!!).commit()
        }


    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putBoolean("Wlan_check_state", wlanWarning)
        outState.putBoolean("IS_BACKUP",mIsBackup)
        // A plain Dialog is not restored by itself, so only a flag is saved and the success dialog
        // is rebuilt from it on restore.
        outState.putBoolean("SUCCESS_DIALOG" , finishDialog != null && finishDialog!!.isShowing)
    }

    override fun onRestoreInstanceState(savedInstanceState: Bundle) {
        super.onRestoreInstanceState(savedInstanceState)
        // onRestoreInstanceState runs after onCreate, so mIsBackup is already restored when the
        // dialog's message is chosen here.
        if(savedInstanceState.getBoolean("SUCCESS_DIALOG", false)) {
            showSuccessDialog()
        }
    }

    private fun getStatusDescription(): String {
        return if (mIsBackup) resources.getString(R.string.desktop_layout_progress_backup) else resources.getString(R.string.desktop_layout_progress_restore)
    }

    override fun onRightCheckChange(isChecked: Boolean): Boolean {
        return false
    }

    override fun onResume() {
        super.onResume()
        // Seeds DESKTOP_IS_AUTO_SYNC once from the current auto-backup state; later resumes leave
        // the stored value alone.
        if (!SyncSwitcherManager.existsConfigItem("DESKTOP_IS_AUTO_SYNC")) {
            SyncSwitcherManager.saveBoolean("DESKTOP_IS_AUTO_SYNC", GlobalBroadcastHelper.isAutoBackup(this))
        }
        // Shows the cached time at once; if the query in showDesktopCTAIfNeed then succeeds,
        // onGetBackUpTimeFinish overwrites it.
        mBackTime = SyncSwitcherManager.readLong("LAST_DESKTOP_AUTO_BACKUP_TIME", 0L)
        mDesktopMainFragment?.setBackUpTime(mBackTime)
        showDesktopCTAIfNeed()
        mSharedPreferences!!.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)

    }

    override fun onStop() {
        super.onStop()
        mSharedPreferences!!.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener)
    }

    override fun onDestroy() {
        // Dismissed before super so the dialog's window does not outlive the activity.
        finishDialog?.dismiss()
        super.onDestroy()
    }

    /**
     * startBackup and startRestore are identical. The progress text comes from mIsBackup, so
     * callers must set it first, as doBackup and doRestore do.
     */
    private fun startBackup() {
        showDialog(ProgressBarDialogFragment(), DialogHelper.ArgsBuilder()
                .message(getStatusDescription())
                .build())
        doStart()
    }

    private fun startRestore() {
        showDialog(ProgressBarDialogFragment(), DialogHelper.ArgsBuilder()
                .message(getStatusDescription())
                .build())
        doStart()
    }

    private fun doStart() {
        if (mIsBackup) {
            // The activity is passed twice, as the context and as the callback that receives
            // progress and finish events.
            GlobalBroadcastHelper.startDesktopBackUp(this, this)
        } else {
            GlobalBroadcastHelper.startDesktopRestore(this, this)
        }
    }

    /**
     * Handles the offer from showSyncDialog. Positive asks the fragment to change the sync item's
     * status; either way, only a click event is reported.
     */
    @DialogEvent(anchor = "SyncDialog")
    fun onSyncDialogClick(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.clickEventWindow("Zlayout", "Immed_Open", "Zlayout", "Self_Operate")
            mDesktopMainFragment?.syncItemStatusChange()
        } else {
            V5TraceEx.clickEventWindow("Zlayout", "No_Open", "Zlayout", "Self_Operate")
        }
    }

    private fun showSyncDialog() {
        showDialog(ZuiStandardDialogFragment(), DialogHelper.ArgsBuilder()
                .title(getString(R.string.desktop_layout_open_auto_sync_title))
                .message(getString(R.string.desktop_layout_open_auto_sync_content))
                .negativeBtn(resources.getString(R.string.v52_sync_open_cancle))
                .positiveBtn(resources.getString(R.string.v52_sync_open_confirm))
                .anchor("SyncDialog")
                .build())
        // This timestamp is read by the success dialog's button to limit how often this offer
        // appears.
        SettingTools.saveLong("LAST_TIME_ZLAYOUT_SYNC_DIALOG_SHOW", System.currentTimeMillis())
        V5TraceEx.contentShowEvent("__WINDOW__", "Zlayout", "Self_Operate", "Zlayout", null)
    }

    /**
     * The key is compared case-insensitively, and the value is re-read through SyncSwitcherManager
     * rather than from the sharedPreferences argument. The fragment update is posted to the main
     * thread.
     */
    private val onSharedPreferenceChangeListener = SharedPreferences.OnSharedPreferenceChangeListener { sharedPreferences, key ->
        LogHelper.d(TAG, " onSharedPreferenceChanged key : $key")
        if ("LAST_DESKTOP_AUTO_BACKUP_TIME".equals(key, ignoreCase = true)) {
            mBackTime = SyncSwitcherManager.readLong("LAST_DESKTOP_AUTO_BACKUP_TIME", 0L)
            LogHelper.d(TAG, " onSharedPreferenceChanged backTime : $mBackTime")
            TheApp.runOnMainThread(Runnable {
                mDesktopMainFragment?.setBackUpTime(mBackTime)
            })
        }
    }


    private fun doRestore() {
        // Must be set before startRestore so that both the progress message and doStart pick
        // restore; the click is reported with cn "Down".
        mIsBackup = false
        startRestore()
        val param: MutableMap<String, String> = HashMap()
        param["source"] = pageNameReport()
        param["cn"] = "Down"
        V5TraceEx.submit("C", "__Page__", param)
    }

    private fun doBackup() {
        // Same order as doRestore, with backup chosen and cn "Up" reported.
        mIsBackup = true
        startBackup()
        val param: MutableMap<String, String> = HashMap()
        param["source"] = pageNameReport()
        param["cn"] = "Up"
        V5TraceEx.submit("C", "__Page__", param)
    }

    /**
     * Positive leads to putRestoreAutoDownload, then the permission request, then
     * onPermissionResult, and only then doRestore. Negative starts nothing.
     */
    @DialogEvent(anchor = "WLAN_WARNING")
    fun onWlanWarningDialogClick(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            // check_state holds the checkbox set up by checkMessage in onClickRestoreEx.
            val args = dialogFragment.requireArguments()
            args.getBoolean("check_state").let {
                V5TraceEx.clickEventWindow("Zlayout", "Restore", "Zlayout", "Valid_Restore")
                putRestoreAutoDownload(it)
            }
        } else {
            V5TraceEx.clickEventWindow("Zlayout", "Cancel", "Zlayout", "Valid_Restore")
        }
    }


    override fun pageNameReport(): String {
        return "Zlayout"
    }

    private fun putRestoreAutoDownload(auto: Boolean) {
        // Stored in the field because the result is written only after the permission callback
        // arrives.
        wlanWarning = auto
        requestPermissions(arrayOf(Manifest.permission.WRITE_SETTINGS), false)
    }

    override fun onPermissionResult(permissions: Array<String>, grantResults: Array<Boolean>) {
        super.onPermissionResult(permissions, grantResults)
        // grantResults is ignored, so the checkbox choice is written and the restore begins on
        // every result.
        GlobalBroadcastHelper.putRestoreAutoDownload(this, wlanWarning)
        //即使没有授权，也让用户完成恢复
        doRestore()
    }

    fun onClickRestoreEx() {
        if (!NetworksUtil.isNetworkAvailable(this)) {
            ToastUtil.showMessage(this, R.string.net_not_connect)
            return
        }
        // Preselects the dialog checkbox with the currently saved auto-download setting.
        val curState = GlobalBroadcastHelper.getIsRestoreAutoDownload(this)
        showDialog(ZuiStandardDialogFragment(), DialogHelper.ArgsBuilder()
                .title(getString(R.string.desktop_layout_dialog_confirm_restore_title))
                .checkMessage(getString(R.string.desktop_layout_dialog_confirm_restore_message), curState)
                .negativeBtn(resources.getString(R.string.cancel))
                .positiveBtn(resources.getString(R.string.dialog_confirm))
                .anchor("WLAN_WARNING")
                .build())
        V5TraceEx.contentShowEvent("__WINDOW__", "Re_Zlayout", "Valid_Restore", "Re_Zlayout", null)
    }

    private fun showDesktopCTAIfNeed() {
        val ctaed = SettingTools.readBoolean("DESKTOP_CTA", false)
        // The CTA dialog appears only when BackgroundDataTools requires it and DESKTOP_CTA is not
        // yet set; otherwise the remote time is queried straight away.
        if (BackgroundDataTools.isNeedCTA() && !ctaed) {
            val dialogArgs = DialogHelper.ArgsBuilder()
                    .anchor("CTADialog")
                    .title(resources.getString(R.string.desktop_cta_title))
                    .pairedItems(resources.getStringArray(R.array.desktop_cta_items_title), resources.getStringArray(R.array.desktop_cta_items_message))
                    .negativeBtn(resources.getString(R.string.privacy_dialog_negative_button))
                    .positiveBtn(resources.getString(R.string.privacy_dialog_positive_button))
                    .gravity(Gravity.CENTER)
                    .build()
            showDialog(ZuiStandardDialogFragment(), dialogArgs)
        } else {
            queryDesktopBackupTime()
        }
    }

    private fun queryDesktopBackupTime() {
        // Any path that reaches the query marks the CTA as done, so accepting it once stops it
        // from reappearing. Declining finishes the activity without setting it.
        SettingTools.saveBoolean("DESKTOP_CTA", true)
        GlobalBroadcastHelper.queryDesktopLastBackUpTime(this, this)
    }

    @DialogEvent(anchor = "CTADialog")
    fun onCTAConfirmed(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss()
        if (which == DialogInterface.BUTTON_POSITIVE) {
            queryDesktopBackupTime()
        } else {
            // Declining the CTA closes the screen without querying anything.
            finish()
        }
    }

    @DialogEvent(anchor = "BackupDialog")
    fun onBackupDialogClick(dialogFragment: DialogFragment, which: Int) {
        dialogFragment.dismiss()
        // Only the positive button starts the backup; any other button just closes the dialog.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            doBackup()
        }
    }

    fun onClickBackupEx() {
        // Without a network only a toast is shown, and no confirm dialog opens.
        if (!NetworksUtil.isNetworkAvailable(this)) {
            ToastUtil.showMessage(this, R.string.net_not_connect)
            return
        }
        showDialog(ZuiStandardDialogFragment(), DialogHelper.ArgsBuilder()
                .title(getString(R.string.desktop_layout_confirm_dialog_content))
                .dialogType(1)
                .negativeBtn(resources.getString(R.string.cancel))
                .positiveBtn(resources.getString(R.string.dialog_confirm))
                .anchor("BackupDialog").build())
    }

    /**
     * On failure the cached mBackTime is used instead. For example, mBackTime 0 gives "0", which
     * sets 0.
     */
    override fun onGetBackUpTimeFinish(success: Boolean, lastBPTimeE: String?) {
        var lastBPTime = lastBPTimeE
        if (!success) {
            lastBPTime = mBackTime.toString()
            LogUtil.d(TAG, " get last backup time failed lastBPTime : $lastBPTime")
        } else {
            LogUtil.d(TAG, " get last backup time finished lastBPTime : $lastBPTime")
        }

        // An empty string, or exactly "empty" (case-sensitive), shows as time 0; any other value
        // is parsed as a Long.
        if (TextUtils.isEmpty(lastBPTime) || "empty".equals(lastBPTime, ignoreCase = false)) {
            mDesktopMainFragment?.setBackUpTime(0)
        } else {
            mDesktopMainFragment?.setBackUpTime(lastBPTime!!.toLong())
        }
    }

    private fun updateDialogProgress(current: Int) {
        // After a finish callback has replaced the progress dialog, late progress events hit this
        // branch and are only logged.
        val fragment = findDialog()
        if (fragment is ProgressBarDialogFragment) {
            fragment.setProgress(current)
        } else {
            LogUtil.w(TAG, "updateDialogProgress when no ProgressBarDialogFragment $fragment")
        }
    }

    /**
     * The success flag is ignored; percent is parsed as an Int on the UI thread.
     */
    override fun onBackUpProgress(success: Boolean, percent: String?, isAuto: Boolean) {
        LogHelper.d(TAG, " backup_progress: $percent")
        runOnUiThread {
            updateDialogProgress(percent!!.toInt())
        }
    }

    /**
     * Restore results always show a dialog, whatever isAuto is; backup results below are shown
     * only for non-auto runs.
     */
    override fun onRestoreFinish(success: Boolean, msg: String?, isAuto: Boolean) {
        LogUtil.d(TAG, " onRestoreFinish : $success msg : $msg isAuto : $isAuto")
        runOnUiThread { showFinishDialog(success, msg) }
    }

    override fun onBackUpFinish(success: Boolean, msg: String?, isAuto: Boolean) {
        LogUtil.d(TAG, " onBackUpFinish : $success msg : $msg isAuto : $isAuto")
        if (!isAuto) {
            runOnUiThread { showFinishDialog(success, msg) }
        }
        // Re-read after auto backups as well, so the displayed time follows every finished backup.
        mBackTime = SyncSwitcherManager.readLong("LAST_DESKTOP_AUTO_BACKUP_TIME", 0L)
        runOnUiThread {
            mDesktopMainFragment?.setBackUpTime(mBackTime)
        }
    }



    private fun showSuccessDialog() {
        // Stops a second dialog from stacking when both the restored flag and a finish callback
        // try to show it.
        if (finishDialog?.isShowing == true) {
            LogUtil.d(TAG, "dialog is showing")
            return
        }

        val positiveBtn = RUtil.getString(R.string.exit_dialog_confirm)
        val message = RUtil.getString(if (mIsBackup) R.string.backup_dialog_succsee_title else R.string.regain_dialog_succsee_title)
        finishDialog = IconMsgDialog(this, message, R.drawable.zuiguide_icon_success)
        (finishDialog as? IconMsgDialog)?.setPositiveButton(positiveBtn, DialogInterface.OnClickListener { di, i ->
            finishDialog = null
            val lastTime = SettingTools.readLong("LAST_TIME_ZLAYOUT_SYNC_DIALOG_SHOW", 0)
            val isAutoBackup = GlobalBroadcastHelper.isAutoBackup(this)
            // offer auto sync at most once a day
            if (lastTime == 0L || System.currentTimeMillis() - lastTime > 24L * 60 * 60 * 1000) {
                LogHelper.d(TAG, " mIsBackup : $mIsBackup isAutoBackup : $isAutoBackup")
                // The sync offer follows only a backup, and only while auto backup is off.
                if (mIsBackup && !isAutoBackup) {
                    showSyncDialog()
                }
            }
        })
        finishDialog?.show()
        (finishDialog as? IconMsgDialog)?.setBtnTextColor(Color.parseColor("#4989ff"))
    }


    private fun showFinishDialog(isSuccess: Boolean, errMsgE: String?) {
        LogUtil.d(TAG, (if (mIsBackup) " backup" else " restore") + " finished with errMsg : " + errMsgE)
        // Closes the progress dialog before the result dialog appears.
        dismissDialog()
        if (isSuccess) showSuccessDialog() else showFailedDialog(errMsgE)
        // Sent after success and after failure, and after restores as well as backups.
        LocalBroadcastManager.getInstance(this).sendBroadcast(Intent("ACTION_ZLAYOUT_BACKUP_FINISHED_NOTIFY"))
    }

    private fun showFailedDialog(errMsgE: String?) {
        val positiveBtn = RUtil.getString(R.string.exit_dialog_confirm)
        val title = RUtil.getString(if (mIsBackup) R.string.backup_dialog_fail_title else R.string.regain_dialog_fail_title)
        // No network wins over any error code. "no_launcher_backup" and "Time out!" must match
        // exactly; any other message gets the generic retry text.
        val msg: String = if (!NetworksUtil.isNetworkAvailable(this)) {
            RUtil.getString(R.string.tip_common_system_error)
        } else if (errMsgE == "no_launcher_backup") {
            RUtil.getString(R.string.desktop_layout_tips_no_launcher_backup)
        } else if (errMsgE == "Time out!") {
            RUtil.getString(if (mIsBackup) R.string.desktop_layout_tips_backup_time_out else R.string.desktop_layout_tips_restore_time_out)
        } else {
            RUtil.getString(R.string.unknown_exception_retry_please)
        }
        // Not cancelable, and shown through showTipDialog rather than finishDialog, so it is
        // neither dismissed in onDestroy nor rebuilt after recreation.
        showTipDialog(DialogHelper.ArgsBuilder()
                .title(title)
                .message(msg)
                .positiveBtn(positiveBtn)
                .cancelable(false)
                .autoDismiss(true)
                .build())
    }


}
