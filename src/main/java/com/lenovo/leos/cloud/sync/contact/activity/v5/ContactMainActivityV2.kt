/*
 * Drives the contact sync screen. It shows local and cloud contact counts, pending-change text and
 * the auto-sync switch, and it starts manual, automatic and baseline-driven sync tasks through
 * TaskHoldersManager. The Koin-provided ContactViewModel does the background work and posts
 * results to LiveData streams that onCreate observes; each handler updates the SyncStat state
 * through the stat* methods, which also set the button and status row. Most clicks go through
 * doIfGotPermission, which stores an action name, asks the view model about contact permission
 * and, once permission is granted, runs that action in doAfterPermissionGranted. When no sync
 * baseline exists, the user is sent to V52BaseLineActivity, and the outcome is handled in
 * onActivityResult and onResume, while pending permission and baseline flags are saved to the
 * instance bundle so a recreated activity resumes the same flow.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v5

import android.Manifest
import android.content.DialogInterface
import android.content.Intent
import android.os.Build
import android.os.Bundle
import android.text.TextUtils
import android.view.View
import android.view.ViewStub
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast

import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.lenovo.base.lib.LogHelper
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.biz.trans.ShowCodeActivity
import com.lenovo.leos.cloud.lcp.LcpConfigHub
import com.lenovo.leos.cloud.lcp.common.ProgressListener
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.common.util.SettingTools
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.NeverShowAgainDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment
import com.lenovo.leos.cloud.sync.UIv5.util.V5AppMeta
import com.lenovo.leos.cloud.sync.combine.activitys.CombineSelectActivity2
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.DialogHelper.ArgsBuilder
import com.lenovo.leos.cloud.sync.common.EventProperty
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.activity.BaseCardMainActivity
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper
import com.lenovo.leos.cloud.sync.common.task.assist.TaskProgressDialogAssist
import com.lenovo.leos.cloud.sync.common.task.assist.TaskProgressDialogFragmentAssist
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfo
import com.lenovo.leos.cloud.sync.common.util.Devices
import com.lenovo.leos.cloud.sync.common.util.IntentUtil
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer
import com.lenovo.leos.cloud.sync.common.util.RUtil
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil
import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment
import com.lenovo.leos.cloud.sync.contact.activity.ContactRevertActivity
import com.lenovo.leos.cloud.sync.contact.fragment.SyncPreViewDialogFragment
import com.lenovo.leos.cloud.sync.contact.icc.activity.IccContactActivity
import com.lenovo.leos.cloud.sync.contact.icc.task.IccContactQueryTask
import com.lenovo.leos.cloud.sync.contact.model.ContactViewModel
import com.lenovo.leos.cloud.sync.contact.protocol.v2.ExecuteProxy
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager
import com.lenovo.leos.cloud.v5track.V5TraceEx

import java.text.SimpleDateFormat
import java.util.Date

import org.koin.androidx.viewmodel.ext.android.getViewModel

/**
 * Passes itself as both owner and delegate to TaskProgressDialogFragmentAssist in onCreate, so the
 * progress UI can call back into getProgressTitle, onCanceled and showFinishDialog. As a
 * PayFinishCallBack, it re-runs the cloud space check after a successful payment.
 */
class ContactMainActivityV2 : BaseCardMainActivity<ContactViewModel>(),
    TaskProgressDialogAssist.ITaskDelegate, ISupportPageReport, PayFinishCallBack {

    /**
     * Created in onCreate by TaskProgressDialogFragmentAssist.observe. Every manual, merge,
     * restore and backup start passes its progressListener to TaskHoldersManager, and this
     * activity also calls onStart and onFinish on it directly to open or close the progress UI.
     * Being lateinit, it must not be used before onCreate runs.
     */
    @DialogEvent(anchor = "ProgressDialog", func = "cancel")
    private lateinit var progressUIAssist: TaskProgressDialogFragmentAssist

    /**
     * Last known contact counts, where -1 means not yet known. onContactDataResult keeps the old
     * value when a negative count arrives, while onRefreshNumber overwrites it. A negative local
     * count is shown as the no-permission text. A count of 0 on either side sends switch-on and
     * sync-start to the baseline page.
     */
    private var localCount = -1
    private var cloudCount = -1
    /**
     * Pending changes per side, computed as adds plus deletes plus updates. They are shown in the
     * change text and summed in doStartTaskAction to decide whether to queue the auto-sync prompt.
     */
    private var localBubble = 0
    private var cloudBubble = 0
    /**
     * Pending deletions per side. Thirty or more forces the auto-sync switch off and makes
     * clickSyncSetting open the baseline page instead of enabling sync.
     */
    private var localDelCount = 0
    private var cloudDelCount = 0
    private var mIsLocalBackup = false

    /**
     * True after the permission dialog's positive button has sent a system request, and false
     * again once onPermissionResult sees both contact permissions. While it is true, a second
     * positive click does not request again. It is saved and restored across recreation.
     */
    @Volatile
    private var permissionChecking = false

    /**
     * True from first creation until the baseline check answers. onClickViewId ignores every click
     * while it is set. After recreation it comes from the bundle, defaulting to true when the key
     * is absent.
     */
    @Volatile
    private var isBaseLineNeeding = false

    /**
     * Previous value of syncStatus; only that property's setter writes it.
     */
    @Volatile
    var lastStatus: SyncStat = SyncStat.SyncDone

    /**
     * Current screen state. The setter moves the old value into lastStatus before storing the new
     * one, so Done to Ongoing leaves lastStatus as Done. The log call is wrapped so a logging
     * failure cannot block the assignment. Change this through the stat* methods, which also
     * update the views.
     */
    @Volatile
    var syncStatus = SyncStat.SyncDone
        set(value) {
            try {
                LogHelper.i(TAG, "lastSt:$lastStatus, currSt:$syncStatus -> lastSt:$syncStatus, currSt:$value")
            } catch (ig: Throwable) { }
            lastStatus = syncStatus
            field = value
        }

    /**
     * Name of the action to run once contact permission is confirmed, matched by string in
     * doAfterPermissionGranted; null means nothing is pending. It is cleared after running, on a
     * denied system request, and when the user declines the explanation dialog.
     */
    private var afterPermissionGrantedAction: String? = null
    /**
     * Set by onClearCachedData. It lets ifNotSkipJumpToBaseline drop the baseline jump for an
     * activity that is already finishing.
     */
    private var userCanceled = false

    /**
     * Guard used before contact features. It returns true and shows a toast when task 11 is
     * running as reported by isContactSyncing with containAutoTask left false. Callers return
     * early on true.
     */
    private fun isContactTaskRunning(): Boolean {
        if (isContactSyncing()) {
            LogHelper.w(TAG, "contact sync is running")
            ToastUtil.showMessage(
                this,
                RUtil.getString(R.string.contact_title) + RUtil.getString(R.string.onekey_running_msg)
            )
            return true
        }
        return false
    }

    /**
     * Guard for features that must not run during a merge. It returns true, with a toast, when
     * isContactMerging reports task 13 running.
     */
    private fun isAutoMergeRunning(): Boolean {
        if (isContactMerging()) {
            LogHelper.w(TAG, "contact auto merging is running")
            ToastUtil.showMessage(this, R.string.contact_auto_merge_running)
            return true
        }
        return false
    }

    /**
     * Resolves the screen's ContactViewModel through Koin.
     */
    override fun viewModel(): ContactViewModel = getViewModel()

    /**
     * Restores the pending permission action and the baseline flags before registering observers,
     * so handlers see the recreated state. The baseline check is requested only on a fresh start;
     * after recreation, isBaseLineNeeding comes from the bundle instead.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        afterPermissionGrantedAction = savedInstanceState?.getString(DO_AFTER_PERMISSION_GRANTED_ACTION)
        permissionChecking =
            savedInstanceState != null && savedInstanceState.getBoolean(IS_CHECKING_PERMISSION, false)
        buildBaseLineOnActivityCreate =
            savedInstanceState != null && savedInstanceState.getBoolean(BUILD_BASE_LINE_ONCREATE, false)
        // Must run before any sync can start, because every manual task path uses this lateinit
        // helper's progressListener.
        progressUIAssist = TaskProgressDialogFragmentAssist.observe(this, this)

        val start = System.currentTimeMillis()
        initExtraFunc()
        findViewById<Button>(R.id.backup_button).setOnClickListener(this)
        // Removes the button's default press elevation animation on API 21 and above, where
        // stateListAnimator exists.
        if (Build.VERSION.SDK_INT >= 21) {
            findViewById<Button>(R.id.backup_button).stateListAnimator = null
        }
        titleView.rightImgBtn.visibility = View.INVISIBLE

        isBaseLineNeeding = if (savedInstanceState == null) {
            true
        } else {
            savedInstanceState.getBoolean(BASE_LINE_NEED, true)
        }
        // Every asynchronous result from the view model reaches the screen through one of these
        // observers. Several handlers clear their stream and register again in a finally block
        // after handling a value.
        viewModel.baseLineLiveData.observe(this) { onBaseLineCheckResult(it) }
        viewModel.syncTime.observe(this) { onGetSyncTime(it) }
        viewModel.permissionCheck.observe(this) { onPermissionCheckResult(it) }
        viewModel.periodLiveData.observe(this) { onPeriodicExecute(it) }
        viewModel.execProxy.observe(this) { onProxyExecResult(it) }
        viewModel.deleteInfo.observe(this) { onCheckDeleteInfoResult(it) }
        viewModel.getAction().observe(this) { onActionResult(it) }
        viewModel.countLiveData.observe(this) { onContactDataResult(it) }
        viewModel.mergeAbleContacts.observe(this) { onCheckMergeResult(it) }

        if (savedInstanceState == null) {
            viewModel.checkBaseLine()
        }
    }

    /**
     * Sends the user to the baseline page when a baseline is needed. Otherwise it unblocks clicks,
     * and a new-phone result also drops the pending launch baseline flag and moves to the
     * SyncNewPhone state. The finally block clears the stream without registering again, unlike
     * the other handlers.
     */
    private fun onBaseLineCheckResult(entry: ContactViewModel.BaseLineEntry) {
        try {
            if (entry.isBaseLineNeeding) {
                ifNotSkipJumpToBaseline()
            } else {
                if (entry.isNew) {
                    buildBaseLineOnActivityCreate = false
                    isBaseLineNeeding = false
                    statNewPhone()
                } else {
                    isBaseLineNeeding = false
                }
            }
        } finally {
            viewModel.baseLineLiveData.clear(this)
        }
    }

    /**
     * Unblocks clicks first, then decides whether to open the baseline page. A finishing activity
     * continues unless the user cleared cached data. A launch whose data Uri is hierarchical with
     * a path containing contact.do skips the page, and so does a true skip extra. Otherwise it
     * sets buildBaseLineOnActivityCreate so onResume can check the outcome, and queues the
     * auto-sync prompt with reason FromNoBaseLine.
     */
    private fun ifNotSkipJumpToBaseline() {
        isBaseLineNeeding = false
        if (isFinishing) {
            LogUtil.e(TAG, "ifNotSkipJumpToBaseline ignored")
            if (userCanceled) {
                LogUtil.e(TAG, "ifNotSkipJumpToBaseline ignored  userCanceled")
                return
            }
        }
        var needSkip = false
        val intent = intent
        intent.data?.let {
            if (it.isHierarchical && it.path?.contains("contact.do") == true) {
                LogHelper.d(TAG, "come from scheme , no need baseline")
                needSkip = true
            }
        }
        if (needSkip) return
        // The safe call yields a nullable Boolean. A null intent, like a false extra, fails the ==
        // true test and takes the jump branch.
        intent?.getBooleanExtra("skip", false).let {
            if (it == true) {
                LogHelper.d(TAG, "skip from baseline")
            } else {
                LogHelper.w(TAG, "no baseline on create, jump to build baseline")
                runOnUiThread {
                    buildBaseLineOnActivityCreate = true
                    needPopSwitchOnSyncSetting = PopSwitchFrom.FromNoBaseLine
                    jumpToBaseLinePage(true, "", true, true)
                }
            }
        }
    }

    /**
     * Inflates the contact-specific rows into the base card's stub and sends their clicks to this
     * activity, which routes them in dispatchClick. The switch starts from the stored
     * CONTACT_IS_AUTO_SYNC value, default off. The Wi-Fi portrait row then follows the switch
     * without being reset.
     */
    private fun initExtraFunc() {
        // A main_extra_content resource value of 1 lays the cards side by side; any other value
        // stacks them.
        findViewById<LinearLayout>(R.id.main_card_layout).orientation =
            if (resources.getInteger(R.integer.main_extra_content) == 1) LinearLayout.HORIZONTAL else LinearLayout.VERTICAL
        val baseCard: ViewStub = findViewById(R.id.extra_func_in_base_card)
        baseCard.layoutResource = R.layout.contact_main_extra_func
        baseCard.inflate()
        // The SIM import row is shown only when the device version check returns -1, and only then
        // is the SIM contact count collected.
        if (Devices.getZuiVersion() != -1) {
            findViewById<RelativeLayout>(R.id.contact_extra_func_import).visibility = View.GONE
        } else {
            findViewById<RelativeLayout>(R.id.contact_extra_func_import).visibility = View.VISIBLE
            initSimData()
        }
        findViewById<RelativeLayout>(R.id.contact_extra_func_merge).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.contact_extra_func_recycle).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.contact_extra_func_import).setOnClickListener(this)
        findViewById<RelativeLayout>(R.id.contact_extra_func_clear).setOnClickListener(this)
        restoreButton.visibility = View.GONE
        findViewById<SettingItemBase>(R.id.sync_setting_item).setContentText(getString(R.string.v52_auto_sync_contacts))
        findViewById<SettingItemBase>(R.id.sync_setting_item).setNoteText(getString(R.string.v52_sync_contacts_note))
        findViewById<SettingItemBase>(R.id.sync_setting_item).isChecked =
            SyncSwitcherManager.readBoolean("CONTACT_IS_AUTO_SYNC", false)
        findViewById<SettingItemBase>(R.id.sync_setting_item).setOnClickListener(this)

        // The sync row takes no clicks itself; syncing starts from backup_button.
        findViewById<LinearLayout>(R.id.sync_button).isClickable = false

        findViewById<ImageView>(R.id.top_logo).setImageResource(R.drawable.v52_icon_contact)
        findViewById<Button>(R.id.backup_button).setText(R.string.sync_right_now)
        renderWifiPortraitSetting(false)
    }

    /**
     * Shows the last sync time only in the Done state, so a late answer cannot overwrite the
     * ongoing, pending or error text. A null TaskInfo or a non-zero resultCode hides the row. A
     * resultCode of 0 shows the task's startTime formatted by timeToStr.
     */
    private fun onGetSyncTime(result: TaskInfo?) {
        LogHelper.d(TAG, "refresh sync time ")
        if (syncStatus == SyncStat.SyncDone) {
            findViewById<TextView>(R.id.tips_txt).visibility = View.GONE
            if (result == null) {
                LogHelper.d(TAG, "got refreshed sync time, but taskinfo is null")
                findViewById<LinearLayout>(R.id.changed_info).visibility = View.INVISIBLE
            } else {
                if (result.resultCode == 0) {
                    LogHelper.d(
                        TAG,
                        "got refreshed sync time, startTime:${result.startTime}, finishTime:${result.finishTime}"
                    )
                    findViewById<LinearLayout>(R.id.changed_info).visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.info_img).visibility = View.GONE
                    findViewById<TextView>(R.id.backup_result).text =
                        getString(R.string.v52_contact_sync_time, timeToStr(result.startTime))
                } else {
                    findViewById<LinearLayout>(R.id.changed_info).visibility = View.INVISIBLE
                }
            }
        } else {
            LogHelper.d(TAG, "got refreshed sync time, but syncStatus is not done: ${syncStatus.name}")
        }
    }

    /**
     * Asks the view model for the latest TaskInfo; the answer arrives in onGetSyncTime.
     */
    private fun refreshSyncTime() {
        viewModel.querySyncTime()
    }

    /**
     * Keeps the Wi-Fi portrait row in step with the auto-sync switch. With the switch on,
     * reset=true forces the row on, while reset=false restores the stored value, default true.
     * Either way the result is saved back. With the switch off, the row is hidden and its stored
     * value is left as it was.
     */
    private fun renderWifiPortraitSetting(reset: Boolean = true) {
        if (findViewById<SettingItemBase>(R.id.sync_setting_item).isChecked) {
            findViewById<SettingItemBase>(R.id.wifi_portrait_setting_item).isChecked =
                if (!reset) SyncSwitcherManager.readBoolean(
                    "CONTACT_SYNC_PORTRAIT_ON_WIFI",
                    true
                ) else true
            SyncSwitcherManager.saveBoolean(
                "CONTACT_SYNC_PORTRAIT_ON_WIFI",
                findViewById<SettingItemBase>(R.id.wifi_portrait_setting_item).isChecked
            )
            findViewById<SettingItemBase>(R.id.wifi_portrait_setting_item).visibility = View.VISIBLE
            findViewById<SettingItemBase>(R.id.wifi_portrait_setting_item).setOnClickListener(this)
        } else {
            findViewById<SettingItemBase>(R.id.wifi_portrait_setting_item).visibility = View.GONE
        }
    }

    /**
     * Handles the extra rows and switches; ids not listed fall through, and onClickViewId handles
     * backup_button after this call. The Wi-Fi portrait row toggles and saves at once, while the
     * other rows pass through task or permission checks first.
     */
    private fun dispatchClick(view: Int) {
        when (view) {
            R.id.sync_setting_item -> {
                LogHelper.d(TAG, "onclick sync_setting_item")
                onClickSyncSetting()
            }
            R.id.wifi_portrait_setting_item -> {
                LogHelper.d(TAG, "onclick wifi_portrait_setting_item")
                findViewById<SettingItemBase>(R.id.wifi_portrait_setting_item).toggle()
                SyncSwitcherManager.saveBoolean(
                    "CONTACT_SYNC_PORTRAIT_ON_WIFI",
                    findViewById<SettingItemBase>(R.id.wifi_portrait_setting_item).isChecked
                )
            }
            R.id.contact_extra_func_merge -> {
                LogHelper.d(TAG, "onclick contact_extra_func_merge")
                onClickMerge()
            }
            R.id.contact_extra_func_recycle -> {
                LogHelper.d(TAG, "onclick contact_extra_func_recycle")
                onClickRecylebin()
            }
            R.id.contact_extra_func_import -> {
                LogHelper.d(TAG, "onclick contact_extra_func_import ")
                onClickImportFromSim()
            }
        }
    }

    /**
     * Answers the confirm dialog built in onClickSyncSetting with anchor SyncSettingTips. The
     * positive button keeps sync on. Any other button toggles the switch, which is checked at this
     * point, so sync turns off and the saved flag and Wi-Fi row follow.
     */
    @DialogEvent(anchor = "SyncSettingTips")
    fun syncSettingTips(dialog: DialogFragment, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.clickEventWindow("Addressbook", "Still_Open", "Addressbook", "Confirm_Close")
        } else {
            toggleSyncSetting(false)
            V5TraceEx.clickEventWindow("Addressbook", "Still_Shut", "Addressbook", "Confirm_Close")
        }
        dialog.dismiss()
    }

    /**
     * Turning the switch off asks for confirmation. Turning it on requires that no contact sync
     * runs and that the change check has finished, with checkSumRunning false. It then passes
     * through the permission check into clickSyncSetting.
     */
    private fun onClickSyncSetting() {
        if (isContactTaskRunning()) return
        val checked = findViewById<SettingItemBase>(R.id.sync_setting_item).isChecked
        if (checked) {
            showDialog(
                StandardDialogFragment(),
                ArgsBuilder().title(getString(R.string.v52_sync_setting_confirm))
                    .message(getString(R.string.v52_sync_setting_tips))
                    .positiveBtn(getString(R.string.v52_keep_sync_setting))
                    .negativeBtn(getString(R.string.v52_close_sync_setting))
                    .btnStyle(1)
                    .anchor("SyncSettingTips").build()
            )
            V5TraceEx.contentShowEvent("__WINDOW__", "Addressbook", "Confirm_Close", "Addressbook", null)
        } else {
            // checkSumRunning is true from field initialisation, and again after statDone, until
            // change counts arrive. While it is true, the switch cannot be turned on.
            if (checkSumRunning) {
                Toast.makeText(this, R.string.v53_contact_sync_setting_checking, Toast.LENGTH_SHORT).show()
                return
            }
            doIfGotPermission(
                "click sync setting",
                R.string.v52_contact_permission_dialog_content,
                R.string.v52_contact_permission_dialog_cancle_sync
            )
        }
    }

    /**
     * Set when switching sync on was diverted to the baseline page. onResume then turns the switch
     * on if a baseline now exists, and clears this flag either way.
     */
    private var claimedToggleSyncSetting = false
    /**
     * Delayed debug trace of the latest counts. It is replaced on each count update, so at most
     * one is queued.
     */
    private var debugRunnable: Runnable? = null

    /**
     * Runs after permission is granted to turn auto-sync on, and the first matching case wins. An
     * empty side opens the baseline page with the cleared tips. Thirty or more local, then cloud,
     * deletions open it with the deletion tips. A missing baseline opens it plain. In these cases
     * the switch stays off and claimedToggleSyncSetting lets onResume finish the job. Only when
     * every check passes is the switch toggled on and AutoSync requested. Example: local 120,
     * cloud 118, localDelCount 31 leads to LocalDelLot.
     */
    private fun clickSyncSetting() {
        if (this.localCount == 0 || this.cloudCount == 0) {//本地或云端没有联系人
            claimedToggleSyncSetting = true
            needPopSwitchOnSyncSetting = PopSwitchFrom.FromNoBaseLine
            LogHelper.i(TAG, "no contact on local = ${this.localCount} or cloud = ${this.cloudCount}")
            val dialogTopTips =
                getString(if (this.localCount == 0) R.string.v52_contact_localclear_baseline_tips else R.string.v52_contact_cloudclear_baseline_tips)
            jumpToBaseLinePage(
                true, dialogTopTips, false, false,
                if (this.localCount == 0) BaseLineSource.LocalCleared else BaseLineSource.CloudCleared
            )
        } else if (30 <= localDelCount) {
            claimedToggleSyncSetting = true
            needPopSwitchOnSyncSetting = PopSwitchFrom.FromTooMuchChange
            val dialogTopTips = getString(R.string.v52_contact_localdel_baseline_tips)
            jumpToBaseLinePage(true, dialogTopTips, true, false, BaseLineSource.LocalDelLot)
        } else if (30 <= cloudDelCount) {
            claimedToggleSyncSetting = true
            needPopSwitchOnSyncSetting = PopSwitchFrom.FromTooMuchChange
            val dialogTopTips = getString(R.string.v52_contact_clouddel_baseline_tips)
            jumpToBaseLinePage(true, dialogTopTips, true, false, BaseLineSource.CloudDelLot)
        } else if (!V52BaseLineActivity.isBuildBaseLine(this)) {
            claimedToggleSyncSetting = true
            needPopSwitchOnSyncSetting = PopSwitchFrom.FromNoBaseLine
            jumpToBaseLinePage(true, "", true, false)
        } else {
            // The switch is toggled before the running-task check, so it stays on even when
            // AutoSync is skipped because a sync is running.
            toggleSyncSetting(false)
            if (isContactTaskRunning()) {
                LogUtil.d(TAG, "Contact sync setting, contact is syncing, could not sync again")
                return
            }
            LogUtil.d(TAG, "Open contact sync setting , auto sync")
            viewModel.executeProxy("AutoSync")
        }
    }

    /**
     * Handles the space-full tip shown with anchor SpaceFull. The positive button opens the
     * configured space purchase URL with from=5 appended.
     */
    @DialogEvent(anchor = "SpaceFull")
    fun onSpaceFullDialogClick(dialog: DialogFragment, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            IntentUtil.onClickGoTarget(this, Config.getSpaceBuyUrl() + "?from=5")
        }
        dialog.dismiss()
    }

    /**
     * Dispatches view-model results by action name, and a result of 0 means proceed in each case.
     * AutoSync starts task 11 with a VirtualProgress listener that shows no UI. ManualSync starts
     * the task through progressUIAssist. AfterBuildBaseLine runs the baseline choice.
     */
    private fun onProxyExecResult(exec: ContactViewModel.ProxyExec) {
        try {
            when (exec.action) {
                "AutoSync" -> {
                    if (exec.result == 0) {
                        // Records the kind of sync that last started: 2 for automatic, 1 for
                        // manual and baseline runs.
                        SettingTools.saveInt("CONTACT_SYNC_TASK_TYPE", 2)
                        TaskHoldersManager.startSync(
                            11,
                            VirtualProgress(),
                            TrackResolverUtil.buildResolver("V1_CONTACT_SYNC_AUTO_FINISH"),
                            EventProperty(pageNameReport(), 1)
                        )
                    } else {
                        LogUtil.d(TAG, "AutoSync result ${exec.result}")
                    }
                }
                "ManualSync" -> {
                    if (exec.result == 0) {
                        SettingTools.saveInt("CONTACT_SYNC_TASK_TYPE", 1)
                        val taskMod = getTaskMod()
                        TaskHoldersManager.startSync(
                            taskMod,
                            progressUIAssist.progressListener,
                            EventProperty(pageNameReport(), 1)
                        )
                    } else if (exec.result == 8) {
                        // Result 8 is handled as a user cancel. It closes the progress UI with
                        // result 1 and the task mode, then returns the screen to Done.
                        LogUtil.d(TAG, "ManualSync canceled")
                        progressUIAssist.progressListener.onFinish(Bundle().apply {
                            putInt("taskModIntKey", getTaskMode())
                            putInt("result", 1)
                        })
                        statDone()
                    } else {
                        // Any other failure closes the progress UI with a result code. A result of
                        // 4 becomes 3446565, which showFinishDialog answers with the space-full
                        // tip instead of the finish dialog; every other value becomes 6. The
                        // network toast is shown in both cases.
                        val result =
                            if (exec.result != 4) 6 else 3446565
                        ToastUtil.showMessage(this, R.string.v53_network_error_when_sync)
                        progressUIAssist.progressListener.onFinish(Bundle().apply {
                            putInt("result", result)
                        })
                    }
                }
                "AfterBuildBaseLine" -> {
                    // extra carries the baseline page's choice as forwarded from onActivityResult.
                    // It is used only when the request succeeded and the value is an Int.
                    if (exec.result == 0 && exec.extra is Int) {
                        executeSyncForBaseLine(result = exec.extra as Int)
                    } else {
                        LogUtil.w(
                            TAG,
                            "AfterBuildBaseLine result ${exec.result} with extra ${exec.extra}"
                        )
                        // Result 4 shows the space-full tip here too, matching the ManualSync
                        // mapping above.
                        if (exec.result == 4) {
                            ExecuteProxy.showSpaceFullTip(this, this, anchor = "SpaceFull")
                        } else {
                            ToastUtil.showMessage(this, R.string.v53_network_error_when_sync)
                        }
                    }
                }
            }
        } finally {
            // Runs even if a branch throws: the stream is cleared and the handler registered
            // again, so the next result is still delivered here.
            viewModel.execProxy.clear(this)
            viewModel.execProxy.observe(this) { onProxyExecResult(it) }
        }
    }

    /**
     * toClose=false flips the switch and toClose=true forces it off. The new state is then saved
     * as CONTACT_IS_AUTO_SYNC, and the Wi-Fi row is re-rendered with reset, so turning sync on
     * also turns Wi-Fi portrait sync on.
     */
    private fun toggleSyncSetting(toClose: Boolean = false) {
        if (!toClose) {
            findViewById<SettingItemBase>(R.id.sync_setting_item).toggle()
        } else {
            findViewById<SettingItemBase>(R.id.sync_setting_item).isChecked = false
        }
        SyncSwitcherManager.saveBoolean(
            "CONTACT_IS_AUTO_SYNC",
            findViewById<SettingItemBase>(R.id.sync_setting_item).isChecked
        )
        renderWifiPortraitSetting()
    }

    /**
     * Click handlers of this shape only name an action and the dialog strings. The work itself
     * runs from doAfterPermissionGranted once permission is confirmed.
     */
    private fun onClickMerge() {
        doIfGotPermission(
            "click merge",
            R.string.v52_contact_permission_dialog_contact_merger,
            R.string.v52_contact_permission_dialog_contact_merger_cancle
        )
    }

    /**
     * Records the click, then opens the merge picker only when no contact sync and no auto-merge
     * is running.
     */
    private fun onMerge() {
        V5TraceEx.clickEvent("__List__", "Addressbook", "Combine", null, null, null)
        if (isContactTaskRunning()) return
        if (!isAutoMergeRunning()) {
            val intent = Intent(this, CombineSelectActivity2::class.java)
            startActivity(intent)
        }
    }

    private fun onClickRecylebin() {
        doIfGotPermission(
            "click recylebin",
            R.string.v52_contact_permission_dialog_recycle_contact,
            R.string.v52_contact_permission_dialog_recycle_contact_cancle
        )
    }

    /**
     * Same guards as onMerge, leading to the contact recycle bin screen.
     */
    private fun onClickRecycleAction() {
        V5TraceEx.clickEvent("__List__", "Addressbook", "Recyclebin", null, null, null)
        if (isContactTaskRunning()) return
        if (!isAutoMergeRunning()) {
            val intent = Intent(this, ContactRevertActivity::class.java)
            startActivity(intent)
        }
    }

    private fun onClickImportFromSim() {
        doIfGotPermission(
            "click import sim",
            R.string.v52_contact_permission_dialog_import_sim_contact,
            R.string.v52_contact_permission_dialog_import_sim_contact_cancle
        )
    }

    private fun onImportFromSimAction() {
        V5TraceEx.clickEvent("__List__", "Addressbook", "ImportSIM", null, null, null)
        if (isContactTaskRunning()) return
        if (!isAutoMergeRunning()) {
            // Marks SIM import as used before the import screen opens.
            SettingTools.saveBoolean("CONTACT_SIM_HAS_AUTO_IMPORT_FLAG", true)
            val intent = Intent(this, IccContactActivity::class.java)
            startActivity(intent)
        }
    }

    /**
     * Resolves a pending launch baseline trip first, then resets the screen state from whether a
     * contact sync is running. It also completes a diverted switch-on if a baseline now exists.
     * Because statDone reloads counts and sync time, each resume refreshes an idle screen.
     */
    override fun onResume() {
        super.onResume()
        val current = System.currentTimeMillis()
        val syncVer = SettingTools.readLong("CONTACT_LAST_SYNC_SERVER_VERSION2", -1L)
        // Finishes the activity, unless launched with skip=true, when it was sent to the baseline
        // page at launch and the return shows no built baseline or a stored server version of 0 or
        // less. Example: baseline built but CONTACT_LAST_SYNC_SERVER_VERSION2 still -1 leads to
        // finish. A built baseline with a positive version takes the next branch and may show the
        // auto-sync prompt.
        if (buildBaseLineOnActivityCreate && !(V52BaseLineActivity.isBuildBaseLine(this) && syncVer > 0)) {
            if (intent?.getBooleanExtra("skip", false) == true) {
                LogHelper.d(TAG, "skip from baseline")
            } else {
                buildBaseLineOnActivityCreate = false
                LogHelper.d(TAG, "onResume: finish")
                finish()
                return
            }
        } else if (buildBaseLineOnActivityCreate) {
            LogHelper.d(TAG, "onResume: pop switch on sync setting ")
            popSwitchOnSyncSetting()
        }
        buildBaseLineOnActivityCreate = false
        findViewById<Button>(R.id.backup_button).setText(R.string.sync_right_now)
        if (isContactSyncing()) {
            LogHelper.d(TAG, "onResume: sync is running ")
            statOngoing()
        } else {
            LogHelper.d(TAG, "onResume: sync NOT run ")
            statDone()
        }
        if (claimedToggleSyncSetting && V52BaseLineActivity.isBuildBaseLine(this)) {
            toggleSyncSetting(false)
        }
        claimedToggleSyncSetting = false
    }

    /**
     * Checks contact permission on every start with reset=true and no action attached, so
     * onPermissionCheckResult only logs the answer.
     */
    override fun onStart() {
        super.onStart()
        checkPermission(true)
    }

    /**
     * Set when permission was missing. The next granted check reloads the local count before
     * running the pending action.
     */
    var needReloadData = false

    /**
     * The extra goes to the view model's check; onPermissionCheckResult reads it back from
     * PermissionResult.extra to learn which action asked.
     */
    private fun checkPermission(reset: Boolean = false, extra: Any? = null) {
        viewModel.canReadAndWriteContact(reset, extra)
    }

    /**
     * Closes the loading dialog from doIfGotPermission, then acts only on results carrying a
     * PermissionDialogBtn. If granted, it reloads the local count after an earlier denial and runs
     * the pending action. If denied, it shows the explanation dialog with that action's texts and
     * sets needReloadData. The action is stored before either branch, so a later grant through the
     * system dialog still knows what to run.
     */
    private fun onPermissionCheckResult(result: ContactViewModel.PermissionResult) {
        dismissDialog()
        try {
            if (result.extra is ContactMainActivityV2.PermissionDialogBtn) {
                val (msgRes, negRes, action) = result.extra as PermissionDialogBtn
                afterPermissionGrantedAction = action
                needReloadData = if (result.granted) {
                    if (needReloadData) {
                        viewModel.queryLocalCount()
                    }
                    doAfterPermissionGranted()
                    false
                } else {
                    showDialog(
                        StandardDialogFragment(),
                        ArgsBuilder()
                            .title(getString(R.string.v52_contact_permission_dialog_title))
                            .message(getString(msgRes))
                            .positiveBtn(getString(R.string.v52_contact_permission_dialog_confirm))
                            .negativeBtn(getString(negRes))
                            .btnStyle(1)
                            .anchor("PermissionDialog")
                            .build()
                    )
                    V5TraceEx.contentShowEvent(
                        "__WINDOW__",
                        "Addressbook",
                        "NO_Authority",
                        "Addressbook",
                        null
                    )
                    true
                }
            } else {
                LogUtil.w(TAG, "onPermissionCheckResult ${result.granted}")
            }
        } finally {
            // The same clear-and-register step as the other handlers, placed in finally so a
            // throwing action does not stop later permission results.
            viewModel.permissionCheck.clear(this)
            viewModel.permissionCheck.observe(this) { onPermissionCheckResult(it) }
        }
    }

    /**
     * Each way of leaving the screen is tracked under the same event with its own label before the
     * base class handles it.
     */
    override fun onHomePress() {
        trackQuit("V2_CONTACT_MAIN_QUIT", "quit_home")
        super.onHomePress()
    }

    override fun onHomeLongPress() {
        trackQuit("V2_CONTACT_MAIN_QUIT", "quit_home_long")
        super.onHomeLongPress()
    }

    override fun onBackPressed() {
        trackQuit("V2_CONTACT_MAIN_QUIT", "quit_back")
        super.onBackPressed()
    }

    override fun onTopBackClick() {
        trackQuit("V2_CONTACT_MAIN_QUIT", "quit_top_back")
        super.onTopBackClick()
    }

    /**
     * Handles only BASELINE_SELECTED_RESULT. It forwards the raw resultCode with a mapped value:
     * BASELINE_BACK gives 7, BASELINE_COVER_LOCAL gives 4, and anything else gives 0. The view
     * model's answer comes back to onProxyExecResult as AfterBuildBaseLine.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        LogHelper.i(TAG, "on activity result ($requestCode, $resultCode)")
        if (requestCode == BASELINE_SELECTED_RESULT) {
            val result = when (resultCode) {
                BASELINE_BACK -> 7
                BASELINE_COVER_LOCAL -> 4
                else -> 0
            }
            viewModel.executeProxy("AfterBuildBaseLine", resultCode, result)
        }
        super.onActivityResult(requestCode, resultCode, data)
    }

    /**
     * Acts on the baseline page's choice. BACK leaves the state Pending with no text and cancels
     * the queued auto-sync prompt. MERGE starts a sync with task mode 11; COVER_LOCAL starts a
     * restore and COVER_CLOUD a backup, both with mode 15. Each start records a manual task type,
     * sets Ongoing and opens the progress UI. Any other value does nothing.
     */
    private fun executeSyncForBaseLine(result: Int) {
        LogHelper.i(TAG, "on activity result from BASELINE")
        when (result) {
            BASELINE_BACK -> {
                LogHelper.i(TAG, "do nothing BASELINE_BACK")
                statPending(null, 0, 0)
                dismissDialog()
                needPopSwitchOnSyncSetting = PopSwitchFrom.NoPopNeed
            }
            BASELINE_MERGE -> {
                LogHelper.i(TAG, "start BASELINE_MERGE")
                SettingTools.saveInt("CONTACT_SYNC_TASK_TYPE", 1)
                val taskMod = getTaskMod()
                TaskHoldersManager.startSync(
                    taskMod,
                    progressUIAssist.progressListener,
                    EventProperty(pageNameReport(), result)
                )
                statOngoing()
                progressUIAssist.progressListener.onStart(Bundle())
            }
            BASELINE_COVER_LOCAL -> {
                LogHelper.i(TAG, "start BASELINE_COVER_LOCAL")
                SettingTools.saveInt("CONTACT_SYNC_TASK_TYPE", 1)
                TaskHoldersManager.startRestore(
                    15,
                    progressUIAssist.progressListener,
                    EventProperty(pageNameReport(), result)
                )
                statOngoing()
                progressUIAssist.progressListener.onStart(Bundle())
            }
            BASELINE_COVER_CLOUD -> {
                LogHelper.i(TAG, "start BASELINE_COVER_CLOUD")
                SettingTools.saveInt("CONTACT_SYNC_TASK_TYPE", 1)
                TaskHoldersManager.startBackup(
                    15,
                    progressUIAssist.progressListener,
                    EventProperty(pageNameReport(), result)
                )
                statOngoing()
                progressUIAssist.progressListener.onStart(Bundle())
            }
        }
    }

    /**
     * Counts SIM contacts in the background and reports the count in a daily tracking event. A
     * null record list counts as 0, and a non-zero code reports nothing.
     */
    private fun initSimData() {
        IccContactQueryTask().queryIccContacts(applicationContext) { code, records ->
            if (code == 0) {
                LcpConfigHub.init().trackService.trackEvent(
                    "V1_CLIENT_DAILY_USERRINFO_REPORT",
                    "",
                    0,
                    records?.size ?: 0,
                )
            }
        }
    }

    override fun getTitleId(): Int {
        return R.string.contact_title
    }

    override fun getTopImgId(): Int {
        return R.drawable.contact_top_logo
    }

    /**
     * Both accessors return 11, the same task id used by isContactSyncing and
     * existsContactSyncTask.
     */
    override fun getTaskMod(): Int {
        return 11
    }

    override fun getTaskMode(): Int {
        return 11
    }

    override fun getProgressTitle(): String? {
        return null
    }

    override fun pageNameReport(): String {
        return "Addressbook"
    }

    /**
     * Left empty; this screen loads data through statDone and the view-model observers and starts
     * work from backup_button.
     */
    override fun preloadData() {
    }

    override fun onClickBackup() {
    }

    override fun onClickRestore() {
    }

    override fun gotoTaskList() {
        super.gotoTaskList()
        V5TraceEx.clickEvent("__Page__", "Addressbook", "Detail", null, null, null)
    }

    /**
     * Opening the local list needs contact permission; the cloud list below opens without that
     * check.
     */
    override fun onClickLocalNumber() {
        doIfGotPermission(
            "click local",
            R.string.v52_contact_permission_dialog_content,
            R.string.v52_contact_permission_dialog_cancle_backup
        )
    }

    private fun onClickLocalAction() {
        trackClick("V2_CONTACT_MAIN_LOCAL_CLICK")
        V5TraceEx.clickEvent("__Page__", "Addressbook", "SeeLocal", null, null, null)
        val intent = Intent(this, ContactListActivity::class.java)
        intent.putExtra("JUMP_TO", "LOCAL_CONTACT")
        startActivity(intent)
    }

    /**
     * The cloud list is refused, with a toast, while existsContactSyncTask reports a running task.
     */
    override fun onClickCloudNumber() {
        trackClick("V2_CONTACT_MAIN_CLOUD_CLICK")
        V5TraceEx.clickEvent("__Page__", "Addressbook", "SeeOnline", null, null, null)
        if (existsContactSyncTask()) {
            return
        }
        val intent = Intent(this, ContactListActivity::class.java)
        intent.putExtra("JUMP_TO", "CLOUD_CONTACT")
        startActivity(intent)
    }

    /**
     * After the shared auth-failure handling, tracks the failure as a backup or restore click,
     * chosen by the last clicked button id, with value 4.
     */
    override fun onLoginFailed(errCode: Int, errMsg: String?) {
        processAuthFail(errCode, errMsg)
        LcpConfigHub.init().trackService.trackClickEvent(
            if (mCurClickBtnId == R.id.backup_button) "V1_CONTACT_BACKUP_MAINPAGE_CLICK" else "V1_CONTACT_RESTORE_MAINPAGE_CLICK",
            4
        )
    }

    /**
     * Releases the wake lock and closes any dialog, so the screen is not left in a loading state.
     */
    override fun onServerUnReachable() {
        ToastUtil.showMessage(this, R.string.net_not_connect, Toast.LENGTH_LONG)
        WakeLockUtil.releaseWakeLock()
        dismissDialog()
    }

    override fun onLoginSuccess(lpsust: String?, realmId: String?) {
        checkLoginStateListener.onSuccess()
    }

    /**
     * A logged-in user succeeds at once, and the loading dialog is closed if it was shown.
     * Otherwise the view model is asked to check the account, and the loading dialog stays open.
     */
    override fun checkLoginState(checkLoginStateListener: CheckLoginStateListener, needShowDialog: Boolean) {
        if (needShowDialog) {
            showLoadingDialog(getString(R.string.guide_login_loading))
        }
        if (LsfWrapper.isUserLogin(this)) {
            if (needShowDialog) {
                dismissDialog()
            }
            checkLoginStateListener.onSuccess()
        } else {
            viewModel.checkAccountLoginState("realm.service.example")
        }
    }

    /**
     * Ignores every click while the baseline check is pending. Otherwise the base class handles
     * its own views, dispatchClick handles the contact rows, and backup_button starts a sync, or
     * opens the code screen in the SyncNewPhone state.
     */
    override fun onClickViewId(i: Int) {
        if (isBaseLineNeeding) {
            LogUtil.e(TAG, "onClickViewId isBaseLineNeeding")
            return
        }
        super.onClickViewId(i)
        dispatchClick(i)
        if (i == findViewById<Button>(R.id.backup_button).id) {
            if (syncStatus != SyncStat.SyncNewPhone) {
                onClickSync()
            } else {
                onClickNewPhone()
            }
        }
    }

    /**
     * Refuses, with a toast, in three cases: a contact sync running in this app, task mode 11
     * reported running by TaskStatusManager, or an auto-merge running.
     */
    private fun existsContactSyncTask(): Boolean {
        if (TaskHoldersManager.isTaskRunning(11)) {
            val contact = getString(R.string.head_contact)
            val tip = getString(R.string.onekey_running_msg)
            ToastUtil.showMessage(this, "$contact$tip")
            return true
        }

        if (TaskStatusManager.getTaskStatus(baseContext, getTaskMode())) {
            ToastUtil.showMessage(baseContext, R.string.v54_task_is_running__by_others_tips, Toast.LENGTH_SHORT)
            return true
        }

        return isAutoMergeRunning()
    }

    /**
     * Applies counts from the view model; negative counts keep the previous value. When diff data
     * is present and no sync runs, it updates bubbles and deletion counts, ends the change check
     * and forces auto-sync off at 30 or more deletions. It then chooses local, cloud or both-sides
     * change text, or the new-phone state when both counts are 0. Example: localDiff add 2, delete
     * 1, update 0 with no cloud diff gives localBubble 3 and local change text.
     */
    private fun onContactDataResult(count: ContactViewModel.Count) {
        localCount = if (count.local >= 0) count.local else localCount
        cloudCount = if (count.cloud >= 0) count.cloud else cloudCount
        // Removing the queued runnable first means a burst of updates within 2 seconds traces only
        // the last pair.
        debugRunnable?.let { HandlerHelper.getBusinessHandler().removeCallbacks(it) }
        debugRunnable = DebugRunnable(localCount.toString(), cloudCount.toString())
        HandlerHelper.getBusinessHandler().postDelayed(debugRunnable!!, 2000)
        if (localCount < 0) {
            setLocalNumber(resources.getString(R.string.v53_no_permission))
        } else {
            setLocalNumber(if (localCount >= 0) localCount.toString() else "")
        }
        setCloudNumber(if (cloudCount >= 0) cloudCount.toString() else "")
        LogHelper.d(TAG, "gotten contact numb : <local:${localCount}, cloud:$cloudCount>")
        // Count-only updates stop here; bubble and deletion values change only when a diff is
        // present.
        if (count.cloudDiff == null && count.localDiff == null) {
            return
        }
        // No change text while any contact sync, automatic ones included, is running, so the
        // Ongoing text is kept.
        if (isContactSyncing(true)) {
            return
        }
        count.cloudDiff?.let {
            cloudBubble = it.opAdd + it.opDelete + it.opUpdate
            cloudDelCount = it.opDelete
        }
        count.localDiff?.let {
            localBubble = it.opAdd + it.opDelete + it.opUpdate
            localDelCount = it.opDelete
        }
        // Clearing this lets the user turn the auto-sync switch on.
        checkSumRunning = false
        LogHelper.d(TAG, "gotten contact numb : <localDel:${localDelCount}, cloudDel:$cloudDelCount>")
        // DELETE_CHECK is 30. For example, 30 local deletions force the switch off and save that,
        // while 29 do not.
        if (DELETE_CHECK <= localDelCount || DELETE_CHECK <= cloudDelCount) {
            LogHelper.d(TAG, "gotten contact numb >=DELETE_CHECK: <localDel:${localDelCount}")
            toggleSyncSetting(true)
        }

        // The new-phone branch runs only when neither side has changes and both counts are exactly
        // 0. It returns before the pending step and leaves the state alone if a sync is ongoing or
        // the state is already NewPhone. Any other no-change case yields null and stops at the
        // empty-message check.
        val message = when {
            localBubble > 0 && cloudBubble <= 0 -> {
                getString(R.string.v52_contact_change_local, localBubble)
            }
            cloudBubble > 0 && localBubble <= 0 -> {
                getString(R.string.v52_contact_change_cloud, cloudBubble)
            }
            localBubble > 0 && cloudBubble > 0 -> {
                getString(R.string.v52_contact_change_both, localBubble, cloudBubble)
            }
            else -> {
                when (localCount) {
                    0 -> {
                        when (cloudCount) {
                            0 -> {
                                if (syncStatus != SyncStat.SyncOngoing && syncStatus != SyncStat.SyncNewPhone) {
                                    statNewPhone()
                                }
                                return
                            }
                            else -> null
                        }
                    }
                    else -> null
                }
            }
        }
        if (TextUtils.isEmpty(message)) {
            return
        }
        // New change text never replaces the Ongoing, Pending or Error states; it only moves Done
        // or NewPhone to Pending.
        if (syncStatus != SyncStat.SyncOngoing && syncStatus != SyncStat.SyncPending && syncStatus != SyncStat.SyncError) {
            statPending(message, localBubble, cloudBubble)
        }
    }

    /**
     * Same logic as onContactDataResult, fed from a notification map. Types 7 and 15 carry counts,
     * which always overwrite the fields, and missing or empty keys become -1. Type 3 carries
     * change statistics under the PREPARE_OPERATE and MODIFY keys. State changes are posted with
     * runOnUiThread.
     */
    override fun onRefreshNumber(notiType: Int, statistics: Map<String, String>) {
        if (notiType == 7 || notiType == 15) {
            localCount = strToInt(statistics["CONTACTS_LOCAL"])
            cloudCount = strToInt(statistics["CONTACTS_REMOTE"])
            debugRunnable?.let { HandlerHelper.getBusinessHandler().removeCallbacks(it) }
            debugRunnable = DebugRunnable(localCount.toString(), cloudCount.toString())
            HandlerHelper.getBusinessHandler().postDelayed(debugRunnable!!, 2000)
            if (localCount < 0) {
                setLocalNumber(resources.getString(R.string.v53_no_permission))
            } else {
                setLocalNumber(if (localCount >= 0) localCount.toString() else "")
            }
            setCloudNumber(if (cloudCount >= 0) cloudCount.toString() else "")
            LogHelper.d(TAG, "gotten contact numb : <local:${localCount}, cloud:$cloudCount>")
        }
        if (notiType == 3) {
            if (isContactSyncing(true)) {
                return
            }
            localBubble = strToInt(statistics["PREPARE_OPERATE_BACKUP"])
            cloudBubble = strToInt(statistics["PREPARE_OPERATE_RESTORE"])
            localDelCount = strToInt(statistics["MODIFY_C_DEL"])
            cloudDelCount = strToInt(statistics["MODIFY_S_DEL"])
            checkSumRunning = false
            LogHelper.d(TAG, "gotten contact numb : <localDel:${localDelCount}, cloudDel:$cloudDelCount>")
            LogHelper.d(
                TAG,
                "gotten contact change numb: <local add:${statistics["MODIFY_C_ADD"]}, del:${localDelCount}, diff:${statistics["MODIFY_C_DIFF"]}; cloud add:${statistics["MODIFY_S_ADD"]}, del:${cloudDelCount}, diff:${statistics["MODIFY_S_DIFF"]}>"
            )
            if (DELETE_CHECK <= localDelCount || DELETE_CHECK <= cloudDelCount) {
                LogHelper.d(TAG, "gotten contact numb >=DELETE_CHECK: <localDel:${localDelCount}")
                toggleSyncSetting(true)
            }
            val message = when {
                localBubble > 0 && cloudBubble <= 0 -> {
                    getString(R.string.v52_contact_change_local, localBubble)
                }
                cloudBubble > 0 && localBubble <= 0 -> {
                    getString(R.string.v52_contact_change_cloud, cloudBubble)
                }
                localBubble > 0 && cloudBubble > 0 -> {
                    getString(R.string.v52_contact_change_both, localBubble, cloudBubble)
                }
                else -> {
                    when (localCount) {
                        0 -> {
                            when (cloudCount) {
                                0 -> {
                                    runOnUiThread {
                                        if (syncStatus != SyncStat.SyncOngoing && syncStatus != SyncStat.SyncNewPhone) {
                                            statNewPhone()
                                        }
                                    }
                                    return
                                }
                                else -> null
                            }
                        }
                        else -> null
                    }
                }
            }
            runOnUiThread {
                if (!TextUtils.isEmpty(message)) {
                    if (syncStatus != SyncStat.SyncOngoing && syncStatus != SyncStat.SyncPending && syncStatus != SyncStat.SyncError) {
                        statPending(message, localBubble, cloudBubble)
                    }
                }
            }
        }
    }

    /**
     * Listener for automatic syncs started by AutoSync; it shows nothing and only records times.
     * onStart stores LAST_CHECK_CONTACT_TIME. onFinish stores LAST_CONTACT_AUTO_BACKUP_TIME only
     * when TaskResultCodeUtil accepts the result, with a null bundle counted as -1. Exceptions in
     * onFinish are logged and swallowed.
     */
    class VirtualProgress : ProgressListener {
        override fun onStart(bundle: Bundle?) {
            SettingTools.saveLong("LAST_CHECK_CONTACT_TIME", System.currentTimeMillis())
        }

        override fun onFinish(bundle: Bundle?) {
            try {
                val result = if (bundle == null) -1 else bundle.getInt("result")
                if (TaskResultCodeUtil.isResultOk(result)) {
                    SyncSwitcherManager.saveLong(
                        "LAST_CONTACT_AUTO_BACKUP_TIME", System.currentTimeMillis()
                    )
                    LogHelper.d(ContactMainActivityV2.TAG, "Open contact sync setting, auto sync-成功，保存状态")
                } else {
                    LogHelper.d(ContactMainActivityV2.TAG, "Open contact sync setting, auto sync-失败，原因:$result")
                }
            } catch (e: Exception) {
                LogHelper.d(ContactMainActivityV2.TAG, "Open contact sync setting, auto sync-exception:", e)
            }
        }

        override fun onProgress(current: Long, total: Long, bundle: Bundle?) {}

        override fun onSubProgress(current: Long, total: Long, bundle: Bundle?) {}
    }

    /**
     * Passes firstLoad to the view model, and statDone uses false. Periodic ticks come back
     * through onPeriodicExecute.
     */
    private fun periodicallyReloadContactNumber(firstLoad: Boolean = true) {
        viewModel.periodicallyReloadContactData(firstLoad)
    }

    /**
     * A periodic tick reloads data only in the Done state, so counts are not refreshed while a
     * sync is pending, running or failed.
     */
    private fun onPeriodicExecute(count: Int) {
        LogHelper.d(TAG, "periodicallyReloadContactNumber $count")
        when (syncStatus) {
            SyncStat.SyncDone -> viewModel.loadData()
            else -> {
            }
        }
    }

    /**
     * Sends one debug trace of the count strings, scheduled 2 seconds after each count update.
     */
    private class DebugRunnable(private val local: String, private val cloud: String) : Runnable {
        override fun run() {
            V5TraceEx.traceDebug("contactNum", "local:$local,cloud:$cloud", null)
        }
    }

    /**
     * Parses a count string and returns def, -1 by default, for null or empty input. For example,
     * "12" gives 12 and null gives -1. Text that is not an integer makes toInt throw
     * NumberFormatException.
     */
    private fun strToInt(prepareCount: String?, def: Int = -1): Int {
        var count = def
        if (!TextUtils.isEmpty(prepareCount)) {
            count = prepareCount!!.toInt()
        }
        return count
    }

    /**
     * Ignores the progress status and returns the same ongoing text for every value.
     */
    override fun getStatusDiscription(progressStatus: Int): String {
        val result = RUtil.getString(R.string.v52_contact_sync_ongoing)
        return result
    }

    /**
     * Cancel from the progress UI stops the contact sync through the view model and returns the
     * screen to Done.
     */
    override fun onCanceled() {
        viewModel.cancelContactSync()
        statDone()
    }

    override fun isBackupTask(): Boolean {
        return mIsLocalBackup
    }

    /**
     * Called when a task ends. 3446565, produced by the ManualSync failure path from result 4,
     * shows the space-full tip. Otherwise the state becomes Error or Done. On success, a due
     * auto-sync prompt replaces the finish dialog and the method returns early, which also skips
     * the broadcast. The dialog uses the given title with the default text as message, or the
     * default text as title when no title is given.
     */
    override fun showFinishDialog(result: Int, title: String?, message: String?) {
        if (result == 3446565) {
            ExecuteProxy.showSpaceFullTip(this, this, anchor = "SpaceFull")
        } else {
            val isSuccess: Boolean = TaskResultCodeUtil.isResultOk(result)
            if (!isSuccess) {
                statError()
            } else {
                statDone()
                if (popSwitchOnSyncSetting()) return
            }
            val closeBtnMsg: String = RUtil.getString(
                if (isSuccess) R.string.exit_dialog_confirm
                else R.string.exit_dialog_return
            )
            val defaultMsg = RUtil.getString(
                if (isSuccess) R.string.sync_contact_success
                else R.string.sync_contact_failed
            )
            showTipDialog(
                ArgsBuilder()
                    .title(if (TextUtils.isEmpty(title)) defaultMsg else title)
                    .message(if (TextUtils.isEmpty(title)) null else defaultMsg)
                    .positiveBtn(closeBtnMsg)
                    .autoDismiss(true)
                    .build()
            )
        }
        // Tells other components that a contact task finished, except after the early return
        // above.
        LocalBroadcastManager.getInstance(this)
            .sendBroadcast(Intent("ACTION_CONTACT_BACKUP_FINISHED_NOTIFY"))
    }

    /**
     * Starts true, so the switch cannot be turned on until the first change counts arrive.
     */
    private var checkSumRunning = true

    override fun trackToggleMenu() {
        trackClick("V2_CONTACT_TOGGLE_MENU_CLICK")
    }

    /**
     * Records that the user cleared cached data, which ifNotSkipJumpToBaseline checks.
     */
    override fun onClearCachedData() {
        userCanceled = true
    }

    override fun trackClickAccountPage() {
        trackClick("V2_CONTACT_ACCOUNT_PAGE_CLICK")
    }

    override fun needStatisticsInfo(): Boolean {
        return false
    }

    override fun shouldShowTaskListButton(): Boolean {
        return false
    }

    /**
     * formPreview is true when called from the change preview dialog, and only changes the
     * tracking event. In Done with no baseline, it asks for permission and then opens the baseline
     * page. In Ongoing it only shows a toast. Any state that passes the running checks asks the
     * view model to check cloud space, and the answer arrives in onActionResult.
     */
    private fun onClickSync(formPreview: Boolean = false) {
        LogHelper.w(TAG, "onClickSync-text=${findViewById<Button>(R.id.backup_button).text}")
        when (syncStatus) {
            SyncStat.SyncDone -> {
                if (!V52BaseLineActivity.isBuildBaseLine(this)) {
                    LogHelper.d(TAG, "no baseline when syncstat= SyncDone")
                    doIfGotPermission(
                        "go base line",
                        R.string.v52_contact_permission_dialog_content,
                        R.string.v52_contact_permission_dialog_cancle_backup
                    )
                    return
                }
            }
            SyncStat.SyncOngoing -> {
                ToastUtil.showMessage(this, getString(R.string.v52_contact_syncing))
                LogHelper.w(TAG, "Syncing, no need to start task again")
                return
            }
            SyncStat.SyncPending -> {
                if (formPreview) {
                    V5TraceEx.clickEventWindow("Addressbook", "ImmedSync", null, "Cg_Contact")
                } else {//否则是直接走点“开始同步”按钮而来
                    V5TraceEx.clickEventPage("Addressbook", "StartSync", null, null, null)
                }
            }
            SyncStat.SyncError -> {
                V5TraceEx.clickEventPage("Addressbook", "StartSync", null, null, null)
            }
            else -> {
            }
        }
        // Counts automatic syncs as well, unlike isContactTaskRunning.
        if (isContactSyncing(true)) {
            LogHelper.w(TAG, "contact sync is running when click sync")
            ToastUtil.showMessage(
                this,
                RUtil.getString(R.string.contact_title) + RUtil.getString(R.string.onekey_running_msg)
            )
            return
        }
        if (TaskStatusManager.getTaskStatus(baseContext, getTaskMode())) {
            LogHelper.w(TAG, "contact sync is running in CloudService when click sync")
            ToastUtil.showMessage(baseContext, R.string.v54_task_is_running__by_others_tips, Toast.LENGTH_SHORT)
            return
        }
        // The size argument goes unchanged to the view model's space check; onPayFinish repeats
        // the same call.
        viewModel.startAction(52428800L, BaseEntryViewModel.Action.USERSPACE)
    }

    /**
     * USERSPACE shows the space dialog, and FINISH starts the permission-gated sync. Any other
     * action throws, but the finally block still registers the observer again.
     */
    private fun onActionResult(result: BaseEntryViewModel.ActionResult) {
        try {
            when (result.action) {
                BaseEntryViewModel.Action.USERSPACE -> {
                    showSpaceFullTipDialog(result.possibleSize, result.availableCloudSpace)
                }
                BaseEntryViewModel.Action.FINISH -> {
                    doStartTask()
                }
                else -> {
                    throw IllegalArgumentException("startAction with error arg ${result.action}")
                }
            }
        } finally {
            viewModel.getAction().clear(this)
            viewModel.getAction().observe(this) { onActionResult(it) }
        }
    }

    /**
     * Delete check before a manual sync. Thirty or more local deletions, then 30 or more cloud
     * deletions, force auto-sync off, close the dialog and open the baseline page with the
     * matching tips. Both counts at -1 means the check was canceled: the progress UI closes with
     * result 1 and the state returns to Done. Anything else starts ManualSync. Example: local 10,
     * cloud 40 takes the cloud branch.
     */
    private fun onCheckDeleteInfoResult(delInfo: ContactViewModel.DeleteNum) {
        try {
            if (delInfo.localDeleteNum >= DELETED_CONTACTS_ALARM_NUMBER) {
                LogHelper.d(TAG, "gotten contact numb-local del count ${delInfo.localDeleteNum} >= $DELETED_CONTACTS_ALARM_NUMBER")
                toggleSyncSetting(true)
                dismissDialog()
                val dialogTopTips = getString(R.string.v52_contact_localdel_baseline_tips)
                jumpToBaseLinePage(true, dialogTopTips, false, false, BaseLineSource.LocalDelLot)
            } else if (delInfo.cloudDeleteNum >= DELETED_CONTACTS_ALARM_NUMBER) {
                LogHelper.i(TAG, "cloud del count ${delInfo.cloudDeleteNum} >= $DELETED_CONTACTS_ALARM_NUMBER")
                toggleSyncSetting(true)
                dismissDialog()
                val dialogTopTips = getString(R.string.v52_contact_clouddel_baseline_tips)
                jumpToBaseLinePage(true, dialogTopTips, false, false, BaseLineSource.CloudDelLot)
            } else if (delInfo.cloudDeleteNum == -1 && delInfo.localDeleteNum == -1) {//用户取消同步
                LogHelper.i(TAG, "onCheckDeleteInfoResult canceled")
                progressUIAssist.progressListener.onFinish(Bundle().apply {
                    putInt("taskModIntKey", getTaskMode())
                    putInt("result", 1)
                })
                statDone()
            } else {
                LogHelper.i(TAG, "start sync contacts by default")
                viewModel.executeProxy("ManualSync")
            }
        } finally {
            viewModel.deleteInfo.clear(this)
            viewModel.deleteInfo.observe(this) { onCheckDeleteInfoResult(it) }
        }
    }

    /**
     * Runs after permission for the sync button, and only from Pending, Error or Done, so a repeat
     * while Ongoing does nothing. It sets Ongoing and opens progress before its checks, so each
     * early exit to the baseline page closes the dialog itself. With a baseline and both counts
     * non-zero, it starts the view model's pre-check.
     */
    private fun doStartTaskAction() {
        if (syncStatus == SyncStat.SyncPending || syncStatus == SyncStat.SyncError || syncStatus == SyncStat.SyncDone) {
            statOngoing()
            progressUIAssist.progressListener.onStart(Bundle())
            if (!V52BaseLineActivity.isBuildBaseLine(this)) {
                LogHelper.i(TAG, "no baseline")
                dismissDialog()
                jumpToBaseLinePage(true, "", false, false)
                return
            }
            // Queues the auto-sync prompt at most once per 10 days when more than 5 changes are
            // pending. Example: bubbles of 4 and 3 give 7, which is over 5. With no saved time the
            // stored value reads 0, so the elapsed time is far above 864,000,000 ms. The prompt is
            // then queued and the current time saved.
            if ((localBubble + cloudBubble) > 5
                && System.currentTimeMillis() - SettingTools.readLong("SETTING_SWITCH_ON_CONTACT_SYNC_TIME", 0L) > 10 * 24 * 60 * 60 * 1000L
            ) {
                needPopSwitchOnSyncSetting = PopSwitchFrom.FromTooMuchChange
                SettingTools.saveLong(
                    "SETTING_SWITCH_ON_CONTACT_SYNC_TIME",
                    System.currentTimeMillis()
                )
            }
            if (this.localCount == 0 || this.cloudCount == 0) {//本地或云端没有联系人
                LogHelper.i(TAG, "no contact on local = ${this.localCount} or cloud = ${this.cloudCount}")
                dismissDialog()
                val dialogTopTips =
                    getString(if (this.localCount == 0) R.string.v52_contact_localclear_baseline_tips else R.string.v52_contact_cloudclear_baseline_tips)
                jumpToBaseLinePage(true, dialogTopTips, false, false, if (this.localCount == 0) BaseLineSource.LocalCleared else BaseLineSource.CloudCleared)
            } else {
                viewModel.startTaskPreCheck()
            }
        }
    }

    private fun doStartTask() {
        doIfGotPermission(
            "click sync",
            R.string.v52_contact_permission_dialog_content,
            R.string.v52_contact_permission_dialog_cancle_backup
        )
    }

    /**
     * Opens V52BaseLineActivity for BASELINE_SELECTED_RESULT on the UI thread, so background
     * callbacks can call it. needLeftBtn and syncNow are added only when true, and topContent only
     * when non-empty. skip is added only when V5AppMeta.isCloudServicePkg() is also true. status
     * is the source's number as text unless the source is NoSource, and main is added when
     * returnTarget is main. setting and the caller's simple class name are always sent.
     */
    private fun jumpToBaseLinePage(
        leftBtn: Boolean,
        topText: String,
        syncNow: Boolean = false,
        skip: Boolean = false,
        comeFrom: BaseLineSource = BaseLineSource.NoSource
    ) {
        LogHelper.i(TAG, "jump to baseline page-leftBtn:$leftBtn，topText$topText")
        runOnUiThread {
            val intent = Intent(this, V52BaseLineActivity::class.java)
            if (leftBtn) {
                intent.putExtra("needLeftBtn", leftBtn)
            }
            if (syncNow) {
                intent.putExtra("syncNow", syncNow)
            }
            if (!TextUtils.isEmpty(topText)) {
                intent.putExtra("topContent", topText)
            }
            if (V5AppMeta.isCloudServicePkg() && skip) {
                intent.putExtra("skip", true)
            }
            intent.putExtra("setting", true)
            if (comeFrom != BaseLineSource.NoSource) {
                intent.putExtra("status", comeFrom.status.toString())
            }
            if (returnTarget == "main") {
                intent.putExtra("main", true)
            }
            intent.putExtra("request", this.javaClass.simpleName)
            startActivityForResult(intent, BASELINE_SELECTED_RESULT)
        }
    }

    /**
     * Formats with the default locale and time zone as yyyy-MM-dd HH:mm, so 2:05 pm shows as
     * 14:05.
     */
    private fun timeToStr(aTime: Long): String {
        val df = SimpleDateFormat("yyyy-MM-dd HH:mm")
        return df.format(Date(aTime))
    }

    /**
     * Confirming the change preview dialog starts a sync marked as coming from the preview.
     */
    @DialogEvent(anchor = "DiffDetails")
    private fun onDiffDetailsClick(dialog: DialogFragment, which: Int) {
        dialog.dismiss()
        onClickSync(true)
    }

    /**
     * Taps are throttled: after one opens the preview dialog, OperationEnableTimer blocks further
     * ones for 500 ms.
     */
    private fun onClickContactsChange(lCount: Int, cCount: Int) {
        V5TraceEx.clickEventPage("Addressbook", "Cabstract", null, null, null)
        if (!OperationEnableTimer.isEnable()) {
            return
        }
        OperationEnableTimer.disableOperation(500)
        showDialog(
            SyncPreViewDialogFragment(),
            ArgsBuilder().anchor("DiffDetails").build()
        )
    }

    /**
     * Both helpers pass their flag straight to TaskHoldersManager.isTaskRunning. 11 is the task id
     * this class syncs with, and 13 is the id it checks for merging.
     */
    private fun isContactSyncing(containAutoTask: Boolean = false): Boolean {
        return TaskHoldersManager.isTaskRunning(11, containAutoTask)
    }

    private fun isContactMerging(): Boolean {
        return TaskHoldersManager.isTaskRunning(13, true)
    }

    /**
     * Answers the prompt shown by popSwitchOnSyncSetting. The positive button takes the same path
     * as tapping the switch, including the running and change-check guards.
     */
    @DialogEvent(anchor = "SyncSettingPromt")
    fun onSyncSettingPrompt(dialog: DialogFragment, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            onClickSyncSetting()
            V5TraceEx.clickEventWindow("Addressbook", "Immed_Open", "Addressbook", "Self_Operate")
        } else {
            V5TraceEx.clickEventWindow("Addressbook", "No_Open", "Addressbook", "Self_Operate")
        }
        dialog.dismiss()
    }

    /**
     * Returns true when a reason is queued and the switch is off. The dialog is posted to the UI
     * thread and skipped there if the never-show-again preference is set, so true can come back
     * without a dialog appearing. The finally block always resets the reason, so the first call
     * consumes a queued prompt whether or not it shows.
     */
    private fun popSwitchOnSyncSetting(): Boolean {
        try {
            return if (needPopSwitchOnSyncSetting == PopSwitchFrom.NoPopNeed
                || findViewById<SettingItemBase>(R.id.sync_setting_item).isChecked
            ) {
                LogHelper.d(TAG, "no condition to pop contact sync setting reminder")
                false
            } else {
                LogHelper.d(TAG, "pop dialog to remind switch on contact sync setting, from: ${needPopSwitchOnSyncSetting.name}")
                V5TraceEx.contentShowEvent(
                    "__WINDOW__",
                    "Addressbook",
                    "Self_Operate",
                    "Addressbook",
                    needPopSwitchOnSyncSetting.reportInfo
                )
                runOnUiThread {
                    if (SettingTools.readBoolean(
                            "com_lenovo_lesync_contact_sync_setting_dlg",
                            false
                        )
                    ) return@runOnUiThread
                    val never = NeverShowAgainDialogFragment()
                    val args = ArgsBuilder().title(getString(R.string.v52_sync_setting_title))
                        .message(getString(R.string.v52_contact_sync_setting_tip))
                        .positiveBtn(getString(R.string.v52_switch_on_now))
                        .negativeBtn(getString(R.string.v52_not_now_setting))
                        .btnStyle(1)
                        .anchor("SyncSettingPromt")
                        .build()
                    // Hands NeverShowAgainDialogFragment the same preference key that the check
                    // above reads.
                    args.putString("PrefName", "com_lenovo_lesync_contact_sync_setting_dlg")
                    showDialog(never, args)
                }
                true
            }
        } finally {
            needPopSwitchOnSyncSetting = PopSwitchFrom.NoPopNeed
        }
    }

    /**
     * Reason the auto-sync prompt was queued; reportInfo is sent with the prompt's show event.
     */
    enum class PopSwitchFrom(val reportInfo: String) {
        NoPopNeed("0"),
        FromNoBaseLine("1"),
        FromTooMuchChange("2"),
    }

    /**
     * Tells the baseline page why it was opened; status is sent as a text extra.
     */
    enum class BaseLineSource(val status: Int) {
        NoSource(0),
        Both_L_C_0(2),
        CloudDelLot(3),
        LocalCleared(4),
        CloudCleared(5),
        LocalDelLot(6),
    }

    /**
     * Screen states, set only through the stat* methods. onClickViewId, onClickSync and the count
     * handlers branch on them.
     */
    enum class SyncStat {
        SyncDone,
        SyncOngoing,
        SyncPending,
        SyncError,
        SyncNewPhone,
    }

    /**
     * Returns the screen to idle. It refreshes the sync time and restarts the change check, which
     * blocks switch-on until counts return. It reloads data, restarts the periodic reload, hides
     * the status row, re-enables the button and asks for mergeable contacts to set the merge red
     * dot.
     */
    fun statDone() {
        syncStatus = SyncStat.SyncDone
        refreshSyncTime()
        checkSumRunning = true
        viewModel.loadData()//刷一下数据
        periodicallyReloadContactNumber(false)
        findViewById<LinearLayout>(R.id.changed_info).isClickable = false
        findViewById<LinearLayout>(R.id.changed_info).visibility = View.INVISIBLE
        findViewById<Button>(R.id.backup_button).isEnabled = true
        findViewById<Button>(R.id.backup_button).setText(R.string.sync_right_now)

        viewModel.queryMergeAbleContacts()
    }

    /**
     * Shows the red dot when at least one group of mergeable contacts exists; null or empty hides
     * it.
     */
    private fun onCheckMergeResult(list: List<List<ContactSimpleInfo>>?) {
        if (list.isNullOrEmpty()) {
            findViewById<ImageView>(R.id.merge_reddot).visibility = View.GONE
        } else {
            findViewById<ImageView>(R.id.merge_reddot).visibility = View.VISIBLE
        }
    }

    /**
     * Leaves the button as it is, so further taps reach onClickSync, which only shows a toast in
     * this state.
     */
    private fun statOngoing() {
        LogHelper.d(TAG, "statOngoing ....")
        syncStatus = SyncStat.SyncOngoing
        findViewById<LinearLayout>(R.id.changed_info).visibility = View.VISIBLE
        findViewById<LinearLayout>(R.id.changed_info).isClickable = false
        findViewById<TextView>(R.id.backup_result).text = getString(R.string.v52_contact_sync_ongoing)
        findViewById<ImageView>(R.id.info_img).visibility = View.GONE
    }

    /**
     * Keeps the button enabled so the user can retry; onClickSync tracks StartSync from this
     * state.
     */
    fun statError() {
        LogHelper.d(TAG, "statError")
        syncStatus = SyncStat.SyncError
        findViewById<Button>(R.id.backup_button).isEnabled = true
        findViewById<LinearLayout>(R.id.changed_info).isClickable = false
        findViewById<TextView>(R.id.backup_result).text =
            getString(R.string.v52_sync_error_please_try)
        findViewById<ImageView>(R.id.info_img).visibility = View.GONE
    }

    /**
     * Keeps the previous text when change is null or empty, and traces the show event only when
     * text is set. The status row becomes clickable and opens the change preview.
     */
    private fun statPending(change: String?, localChange: Int, cloudeChange: Int) {
        LogHelper.d(TAG, "statPending -> <localChange:$localChange, cloudeChange:$cloudeChange>")
        syncStatus = SyncStat.SyncPending
        findViewById<Button>(R.id.backup_button).isEnabled = true
        findViewById<Button>(R.id.backup_button).setText(R.string.sync_right_now)
        findViewById<ImageView>(R.id.info_img).visibility = View.VISIBLE
        if (!TextUtils.isEmpty(change)) {
            findViewById<TextView>(R.id.backup_result).text = change
            V5TraceEx.contentShowEvent("Addressbook", null, null, "local:$localChange;cloud:$cloudeChange")
        }
        findViewById<LinearLayout>(R.id.changed_info).isClickable = true
        findViewById<LinearLayout>(R.id.changed_info).setOnClickListener {
            onClickContactsChange(localChange, cloudeChange)
        }
    }

    /**
     * Reached when both sides have no contacts. The button is visible but disabled, and the status
     * row shows the new-phone tip.
     */
    private fun statNewPhone() {
        LogHelper.d(TAG, "statNewPhone")
        V5TraceEx.contentShowEvent("Addressbook", "Change", null, null)
        syncStatus = SyncStat.SyncNewPhone
        findViewById<LinearLayout>(R.id.changed_info).visibility = View.VISIBLE
        findViewById<TextView>(R.id.backup_result).setText(R.string.v52_new_phone_tips)
        findViewById<ImageView>(R.id.info_img).visibility = View.GONE
        findViewById<Button>(R.id.backup_button).visibility = View.VISIBLE
        findViewById<Button>(R.id.backup_button).isEnabled = false
        findViewById<Button>(R.id.backup_button).text = getString(R.string.sync_right_now)
    }

    /**
     * Opens the code screen with comefrom set to 3.
     */
    private fun onClickNewPhone() {
        V5TraceEx.clickEventPage("Addressbook", "C_Try", null, null, null)
        val intent = Intent(this, ShowCodeActivity::class.java)
        intent.putExtra("comefrom", 3)
        startActivity(intent)
    }

    override fun onPermissionResult(
        permissions: Array<String>,
        permissionState: Array<Boolean>
    ) {
        super.onPermissionResult(permissions, permissionState)
        // The pending action runs only when both contact permissions are in the result and all are
        // granted. A denial drops the pending action. This also clears the duplicate-request guard.
        if (permissions.contains("android.permission.WRITE_CONTACTS") &&
            permissions.contains("android.permission.READ_CONTACTS")
        ) {
            permissionChecking = false
            if (permissionState.all { it }) {
                doAfterPermissionGranted()
            } else {
                afterPermissionGrantedAction = null
            }
        }
    }

    /**
     * Runs the stored action once and then clears it, so a later permission result without a new
     * request does nothing. Names must match those passed to doIfGotPermission; a null or unknown
     * name only logs.
     */
    private fun doAfterPermissionGranted() {
        when (afterPermissionGrantedAction) {
            "click sync setting" -> {
                clickSyncSetting()
            }
            "go base line" -> {
                jumpToBaseLinePage(true, "", false, false)
            }
            "click merge" -> {
                onMerge()
            }
            "click local" -> {
                onClickLocalAction()
            }
            "click recylebin" -> {
                onClickRecycleAction()
            }
            "click import sim" -> {
                onImportFromSimAction()
            }
            "click sync" -> {
                doStartTaskAction()
            }
            else -> LogUtil.w(TAG, "doAfterPermissionGranted when action null")
        }
        afterPermissionGrantedAction = null
    }

    /**
     * Saves the four values onCreate restores, including the companion flag, so they survive
     * process death.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.putString(DO_AFTER_PERMISSION_GRANTED_ACTION, afterPermissionGrantedAction)
        outState.putBoolean(IS_CHECKING_PERMISSION, permissionChecking)
        outState.putBoolean(BASE_LINE_NEED, isBaseLineNeeding)
        outState.putBoolean(BUILD_BASE_LINE_ONCREATE, buildBaseLineOnActivityCreate)
    }

    /**
     * Carries the permission dialog's message and negative-button text plus the action name
     * through the view model. onPermissionCheckResult destructures it in this order.
     */
    data class PermissionDialogBtn(@StringRes val msgRes: Int, @StringRes val negRes: Int, val name: String)

    /**
     * The positive button requests both contact permissions unless a request is already out, then
     * marks one as out; the answer arrives in onPermissionResult. The negative button drops the
     * pending action.
     */
    @DialogEvent(anchor = "PermissionDialog")
    fun onPermissionDialogClick(dialog: DialogFragment, which: Int) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.clickEventWindow("Addressbook", "To_Authorize", "Addressbook", "NO_Authority", null)
            if (!permissionChecking) {
                requestPermissions(
                    arrayOf(Manifest.permission.WRITE_CONTACTS, Manifest.permission.READ_CONTACTS),
                    false
                )
            } else {
                LogHelper.w(
                    TAG,
                    "to prevent permission granting run tuo much, filter out the duplicated permission check"
                )
            }
            permissionChecking = true
        } else {
            afterPermissionGrantedAction = null
            V5TraceEx.clickEventWindow("Addressbook", "Give_Up", "Addressbook", "NO_Authority", null)
        }
        dialog.dismiss()
    }

    /**
     * Entry point for every permission-gated action. It shows a loading dialog, which
     * onPermissionCheckResult dismisses, and checks permission with the action attached.
     */
    private fun doIfGotPermission(action: String, @StringRes msgRes: Int, @StringRes negRes: Int) {
        LogHelper.d("run doIfGotPermission for $action")
        showLoadingDialog(getString(R.string.contact_permission_checking))
        checkPermission(false, PermissionDialogBtn(msgRes, negRes, action))
    }

    /**
     * A payment with code 0 re-runs the space check, so the interrupted sync can continue through
     * onActionResult.
     */
    override fun onPayFinish(code: Int, info: String?, extra: Any?) {
        if (code == 0) {
            viewModel.startAction(52428800L, BaseEntryViewModel.Action.USERSPACE)
        }
    }

    /**
     * Shows the space dialog with the sizes from the view model's check, tagged in the fragment
     * manager with the dialog's class name.
     */
    private fun showSpaceFullTipDialog(possibleSize: Long, availableCloudSpace: Long) {
        SpaceWebViewDialogFragment()
            .setSpaceInfo(possibleSize, availableCloudSpace)
            .setEventType(1)
            .setPageFrom("Addressbook")
            .show(this.supportFragmentManager, SpaceWebViewDialogFragment::class.java.simpleName)
    }

    /**
     * Constants, plus two flags shared by all instances. The flags live outside the instance, so
     * they outlast a single activity object within the process.
     */
    companion object {
        private const val TAG = "ContactMA"
        /**
         * Threshold for the pre-sync delete check. DELETE_CHECK and clickSyncSetting use the same
         * value, 30.
         */
        private const val DELETED_CONTACTS_ALARM_NUMBER = 30
        private const val DO_AFTER_PERMISSION_GRANTED_ACTION = "AfterPermissionGrantedAction"
        private const val IS_CHECKING_PERMISSION = "IS_CHECKING_PERMISSION"
        private const val BASE_LINE_NEED = "BASE_LINE_NEED"
        private const val BUILD_BASE_LINE_ONCREATE = "BUILD_BASE_LINE_ONCREATE"
        /**
         * Request code for the baseline page and the result codes it returns, read in
         * onActivityResult and executeSyncForBaseLine.
         */
        private const val BASELINE_SELECTED_RESULT = 77
        private const val BASELINE_BACK = 0
        private const val BASELINE_MERGE = 1
        private const val BASELINE_COVER_LOCAL = 2
        private const val BASELINE_COVER_CLOUD = 3
        val SHOW_RIGHTBTN_RESULT = 0x65
        val CONTACT_PREVIEW_REQUSET_CODE = 99

        // 如果无基线,在onCreate跳转基线页定标记,在结果回来时被消费
        @Volatile
        private var needPopSwitchOnSyncSetting = PopSwitchFrom.NoPopNeed

        var PATH_ACTION: String? = null

        /**
         * Set when the baseline page opens at launch. onResume uses it to finish the activity or
         * show the prompt, then clears it.
         */
        @Volatile
        private var buildBaseLineOnActivityCreate = false

        /**
         * Deletion count at which the count handlers force the auto-sync switch off.
         */
        private const val DELETE_CHECK = 30
    }
}
