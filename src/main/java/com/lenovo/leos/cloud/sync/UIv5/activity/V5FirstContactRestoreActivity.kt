/*
 * Gates the first contact restore by fetching the cloud contact count and showing a restore screen
 * only when that count is positive, moving straight on otherwise. Tapping restore asks for
 * permission, then starts a restore task whose progress reaches the user through taskAssist, with
 * the dialog texts supplied by taskDelegate. Skipping and finishing both end in nextStep, which
 * opens app restore when there is app restore data and the main UI otherwise.
 */
package com.lenovo.leos.cloud.sync.UIv5.activity

import android.os.Bundle
import android.view.View

import com.lenovo.base.lib.LogHelper
import com.lenovo.base.lib.permission.PermissionM
import com.lenovo.base.lib.ui.StatusBarUtil
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.V5Conf
import com.lenovo.leos.cloud.sync.UIv5.V5MainData
import com.lenovo.leos.cloud.sync.UIv5.openMainUI
import com.lenovo.leos.cloud.sync.UIv5.startFirstAppRestore
import com.lenovo.leos.cloud.sync.UIv5.util.IconMsgDialog
import com.lenovo.leos.cloud.sync.UIv5.util.V5ProgressDialogAssist
import com.lenovo.leos.cloud.sync.common.EventProperty
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.task.assist.TaskProgressDialogAssist
import com.lenovo.leos.cloud.sync.common.util.DialogUtil
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil
import com.lenovo.leos.cloud.v5track.V5TraceEx
import android.widget.TextView
import com.lenovo.leos.cloud.biz.trans.view.PTLightTitleView

class V5FirstContactRestoreActivity : V5Activity(), ISupportPageReport {

    /**
     * Progress dialog helper that is bound to taskDelegate in onStart; its progressListener is
     * handed to the restore task in doRestore.
     */
    private val taskAssist = V5ProgressDialogAssist()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.v5_first_contact_restore)
        StatusBarUtil.setStatusBarWhite(window)

        // Runs on every creation, so a recreated activity fetches the count again and starts over
        // from the progress frame.
        cloudContactFirstCheck()
    }

    override fun onStart() {
        // Binding happens before super.onStart and again on each start, so taskAssist gets the
        // delegate every time the screen becomes visible.
        taskAssist.onUICreate(this, taskDelegate)
        super.onStart()
    }

    fun onClickRestore() {
        V5TraceEx.clickEvent("__Page__", pageNameReport(), "Recover", null, null, null)

        // Both outcomes make the restore button clickable again, so the click guard in
        // showFrameGui accepts the next tap.
        PermissionM.act_checkGranted_OrRequest(this, object : PermissionM.PermissionCallBack {
            override fun onGranted() {
                doRestore()
                findViewById<View>(R.id.restore_btn).isClickable = true
            }

            override fun onDenied() {
                PermissionUtil.showPermissionTip(this@V5FirstContactRestoreActivity, getString(R.string.contact_backup_title))
                findViewById<View>(R.id.restore_btn).isClickable = true
            }

        })
    }

    private fun doRestore() {
        // A restore starts only when no contact auto task exists; otherwise the tap just logs.
        if (!V5MainData.existsContactAutoTask()) {
            // Clears the earlier task of this mode before starting, using the same mode value that
            // taskDelegate.getTaskMode returns.
            TaskHoldersManager.clearTask(11)
            TaskHoldersManager.startRestore(11, taskAssist.progressListener,
                    TrackResolverUtil.buildResolver("V1_CONTACT_RESTORE_MAINPAGE_FINISH"), EventProperty(pageNameReport()))
        } else {
            LogHelper.d("exist contact auto task")
        }
    }

    private fun showFrameGui() {
        findViewById<View>(R.id.frame_progress).visibility = View.GONE
        findViewById<View>(R.id.frame_gui).visibility = View.VISIBLE

        // The title becomes a white bar with the left button hidden and the right text button
        // shown, and that right button is the Ignore action that skips restore.
        findViewById<PTLightTitleView>(R.id.title_view).setTitleBgColor(R.color.white_pure)
        findViewById<PTLightTitleView>(R.id.title_view).setTitleName(getString(R.string.contact_text))
        findViewById<PTLightTitleView>(R.id.title_view).titleBtn.visibility = View.GONE
        findViewById<PTLightTitleView>(R.id.title_view).rightTxtBtn.visibility = View.VISIBLE
        findViewById<PTLightTitleView>(R.id.title_view).rightTxtBtn.setTextColor(resources.getColor(R.color.v5_btn_color))
        findViewById<PTLightTitleView>(R.id.title_view).onRightBtnClick {
            V5TraceEx.clickEvent("__Page__", pageNameReport(), "Ignore", null, null, null)
            nextStep()
        }

        // Both fields read V5MainData.cloudContactCount rather than a passed value, and
        // showFrameGui is reached only from the count callback in cloudContactFirstCheck.
        findViewById<TextView>(R.id.cloud_count).setText(V5MainData.cloudContactCount.count.toString())
        findViewById<TextView>(R.id.desc_txt).setText(getString(R.string.v5_first_contact_tip, V5MainData.cloudContactCount.count))

        // The button stays unclickable until the permission request has been answered
        findViewById<View>(R.id.restore_btn).setOnClickListener {
            if (findViewById<View>(R.id.restore_btn).isClickable) {
                onClickRestore()
                findViewById<View>(R.id.restore_btn).isClickable = false
            }
        }
    }

    private fun cloudContactFirstCheck() {
        findViewById<View>(R.id.frame_progress).visibility = View.VISIBLE
        findViewById<View>(R.id.frame_gui).visibility = View.GONE
        // The count arrives in a callback and is handled on the UI thread because both branches
        // change views or start activities. For example, a count of 0 skips the restore screen and
        // calls nextStep, while a count of 25 shows it.
        V5MainData.getCloudContactsCount {
            runOnUiThread {
                if(it > 0){
                    showFrameGui()
                } else {
                    nextStep()
                }
            }
        }
    }

    private fun nextStep() {
        if (V5Conf.hasAppRestoreData) {
            startFirstAppRestore(this)
        } else {
            openMainUI(this)
        }
    }

    /**
     * Page name used for this screen's click events and as the EventProperty of the restore task.
     */
    override fun pageNameReport(): String {
        return "Reconnect"
    }

    /**
     * Describes the restore to taskAssist as a non-backup task, using the same mode value as
     * doRestore and one status text for every progress state.
     */
    val taskDelegate = object: TaskProgressDialogAssist.ITaskDelegate {
        override fun getTaskMode(): Int {
            return 11
        }

        override fun getProgressTitle(): String {
            return getString(R.string.contact_restore_title)
        }

        override fun getStatusDiscription(progressStatus: Int): String {
            return getString(R.string.contact_syncing_tips_restore)
        }

        override fun isBackupTask(): Boolean {
            return false
        }

        override fun showFinishDialog(result: Int, msg: String?, detailMsg: String?) {
            // Only result -1 is logged as success; the dialog is shown either way, and its confirm
            // button continues with nextStep.
            val resultMessage = if (result == -1) "success" else "false"
            LogHelper.i("V5FirstConcactRestoreActivity restore $resultMessage")

            val dialog = IconMsgDialog(this@V5FirstContactRestoreActivity)
            dialog.setPositiveButton(R.string.dialog_confirm) { dialog, which ->
                nextStep()
            }
            DialogUtil.showDialog(dialog)
            dialog.setBtnTextColor(this@V5FirstContactRestoreActivity.resources.getColor(R.color.new_style_color))
        }
    }
}
