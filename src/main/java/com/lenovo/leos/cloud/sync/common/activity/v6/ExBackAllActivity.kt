/*
 * Drives the full-backup screen: it confirms the account is logged in, rebuilds the progress
 * display, starts one backup task per checked category, and relays task callbacks to the two
 * views. exContent and exSelection are linked to each other in onCreate, and every state change or
 * progress update goes to both through the same calls. A fresh start runs checkLogin. The login
 * result comes back through viewModel.loginState, and a successful login leads to checkTasksState,
 * which fills the views from ExBackupTaskManager or from notification extras. A backup request
 * goes from the button to an optional mobile-data dialog, then to a viewModel action check, and
 * then to doBackOperation, which calls startSingleTask for each checked entry. isCheckingLogin and
 * pendingLoginReport survive recreation through the saved-instance bundle.
 */
package com.lenovo.leos.cloud.sync.common.activity.v6

import android.content.BroadcastReceiver
import android.content.Context
import android.content.DialogInterface
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.text.TextUtils
import android.util.AndroidRuntimeException
import android.widget.TextView
import android.widget.Toast
import androidx.fragment.app.DialogFragment
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport
import com.lenovo.leos.cloud.lcp.LcpConfigHub
import com.lenovo.leos.cloud.lcp.TaskCenterManager
import com.lenovo.leos.cloud.lcp.common.TaskParams
import com.lenovo.leos.cloud.lcp.common.TaskParams.Default
import com.lenovo.leos.cloud.lcp.common.util.LogUtil
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.cloud.util.AppChooserUtils
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.UploadRuleUtil
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.AlbumUtils
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.ChooserUtils
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoBackupPreTask
import com.lenovo.leos.cloud.lcp.taskcenter.inter.TaskHolder
import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper
import com.lenovo.leos.cloud.sync.R
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent
import com.lenovo.leos.cloud.sync.UIv5.util.ZuiStandardDialogFragment
import com.lenovo.leos.cloud.sync.common.Config
import com.lenovo.leos.cloud.sync.common.DialogHelper.ArgsBuilder
import com.lenovo.leos.cloud.sync.common.EventProperty
import com.lenovo.leos.cloud.sync.common.clear
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager
import com.lenovo.leos.cloud.sync.common.auto.NotifyUtils
import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry
import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry.AlbumEntry
import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry.AppEntry
import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry.EntryType
import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry.OtherEntry
import com.lenovo.leos.cloud.sync.common.entry.CategoryEntry.State
import com.lenovo.leos.cloud.sync.common.fragment.ZuiProgressDialogXFragment
import com.lenovo.leos.cloud.sync.common.model.BackupAllViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel.ActionResult
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel.LoginState
import com.lenovo.leos.cloud.sync.common.receiver.AppAutoBackupBroadcastHelper
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper
import com.lenovo.leos.cloud.sync.common.task.persist.dao.TaskInfoDao
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools
import com.lenovo.leos.cloud.sync.common.util.IntentUtil
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil
import com.lenovo.leos.cloud.sync.common.util.StringUtils
import com.lenovo.leos.cloud.sync.common.util.ToastUtil
import com.lenovo.leos.cloud.sync.common.util.Utility
import com.lenovo.leos.cloud.sync.common.view.ExBackContent
import com.lenovo.leos.cloud.sync.common.view.ExBackSelection
import com.lenovo.leos.cloud.sync.common.webview.LeWebViewHelper
import com.lenovo.leos.cloud.sync.contact.activity.v5.V52BaseActivity
import com.lenovo.leos.cloud.sync.lebackup.manager.LeBackupManager
import com.lenovo.leos.cloud.sync.settings.util.GlobalBroadcastHelper
import com.lenovo.leos.cloud.v5track.V5TraceEx
import java.util.UUID
import org.koin.androidx.viewmodel.ext.android.getViewModel

class ExBackAllActivity : V52BaseActivity(), ISupportPageReport, ViewPresenter, ExBackAllListener {

    /**
     * Contract for a view that shows full-backup state; the Int values passed to switchTo are the
     * companion constants below.
     */
    interface ViewBinder {
        companion object {
            /**
             * How this class uses these states: SELECTED when no task has run, DOING while tasks
             * report progress, FINISH when every copied entry is finished, CANCELING right after a
             * stop is requested, and CANCELED once pendingCancel finds nothing running. RETRY is
             * never passed from this class.
             */
            const val SELECTED = 0
            const val DOING = 1
            const val FINISH = 2
            const val CANCELING = 3
            const val CANCELED = 4
            const val RETRY = 5
        }

        /**
         * 设置presenter
         */
        fun setup(presenter: ViewPresenter)

        /**
         * 返回备份项
         */
        fun getCheckedEntries(): ArrayList<CategoryEntry>?

        /**
         * 返回分类备份状态
         */
        fun isFinish(): Boolean

        /**
         * 更新备份项
         */
        fun updateEntry(entry: CategoryEntry?)

        /**
         * Takes one of the companion constants; the activity always sends the same status to both
         * views.
         */
        fun switchTo(status: Int)

        /**
         * Called from onDestroy after the task listener is unregistered.
         */
        fun cancel()

        /**
         * This class passes reason 0 when it restores an entry that was paused while the network
         * was available.
         */
        fun onPause(type: EntryType ,reason: Int)

        fun onPause()

        /**
         * Called only after the user accepts continuing over mobile data.
         */
        fun forceContinue()

        fun onResume(type: EntryType?)

        fun onResume()

        fun update(type: EntryType, parentProgress: Int, name: String?, childProcess: Int)

        fun onFinish(type: EntryType, status: State)

        fun onSubFinish(type: EntryType, name: String, status: State)

        /**
         * result is true when the retry may go ahead (no mobile connection, or the user accepted
         * the data warning). It is false when no network is available or the user cancelled the
         * warning.
         */
        fun onRetryTaskCondition(result: Boolean, entry: CategoryEntry?)

        fun onRetry()
    }

    /**
     * Obtained through Koin in onCreate; its loginState and action LiveData are the only ways
     * login and pre-backup checks report back.
     */
    private lateinit var viewModel: BackupAllViewModel

    /**
     * Set in checkLogin and cleared when the account result arrives or when the system-dialog
     * broadcast is received. While it is true, resumeIfNeeded does nothing and the receiver may
     * close the screen.
     */
    private var isCheckingLogin = false

    /**
     * True only when the user was logged out as the check began, so loginEndTrackEvent reports
     * only logins that actually had to happen.
     */
    private var pendingLoginReport = false

    /**
     * Lazy, so the views are looked up on first use in onCreate, after setContentView. Both views
     * receive the same action button.
     */
    private val exSelection: ExBackSelection by lazy {
        ExBackSelection(
            this,
            findViewById(R.id.ex_back_selection),
            findViewById(R.id.ex_back_all_btn)
        )
    }

    private val exContent: ExBackContent by lazy {
        ExBackContent(
            this,
            findViewById(R.id.ex_back_content),
            findViewById(R.id.ex_back_all_btn)
        )
    }

    companion object {
        /**
         * Intent extras written by a notification: a flag marking that entrance and the list of
         * CategoryEntry objects to display.
         */
        const val KEY_NOTIFICATION_ENTRANCE = "key_notification_entrance"
        const val KEY_NOTIFICATION_ENTRANCE_FLAG = "key_notification_entrance_flag"

        /**
         * Values of the action button's tag that select what a click does.
         */
        const val RECOVER = "recover"
        const val COMPLETE = "complete"
        const val STOP = "stop"
        const val DO_BACK = "doBack"
        private const val PAGE_NAME = "FullBackup"
        const val TAG = "ExBackAllActivity"
        /**
         * Reports that a dialog of the given type was shown.
         */
        private fun windowTrackEvent(type: String) {
            V5TraceEx.contentShowEvent("__WINDOW__", PAGE_NAME, type, null, null)
        }

        /**
         * Reports a button click inside a dialog; cn is the button and type is the dialog.
         */
        private fun clickWindowTrackEvent(cn: String, type: String) {
            V5TraceEx.clickEventWindow(PAGE_NAME, cn, null, type)
        }

        /**
         * Reports a click on the page itself, with optional flag, info and content fields.
         */
        private fun clickPageTrackEvent(
            cn: String,
            flag: String? = null,
            info: String? = null,
            content: String? = null
        ) {
            V5TraceEx.clickEventPage(PAGE_NAME, cn, flag, info, content, null)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_ex_back_all)

        // Restores the login flags saved in onSaveInstanceState; they default to false on a fresh
        // start.
        isCheckingLogin = savedInstanceState?.getBoolean("IS_CHECKING_LOGIN_STATE", false) ?: false

        pendingLoginReport = savedInstanceState?.getBoolean("NEED_REPORT_LOGIN", false) ?: false

        viewModel = getViewModel()

        // onCheckAccountResult clears and re-attaches this observer after each result.
        viewModel.loginState.observe(this) { onCheckAccountResult(it) }

        viewModel.getAction().observe(this) { onActionResult(it) }

        setTitleTextColor(resources.getColor(R.color.text_title_zui))

        // 修改返回键icon
        setLeftBtnDrawable(resources.getDrawable(R.drawable.pt_left_arrow_selector_zui))
        setStartTitle(R.string.action_backup)

        // The click is routed by the button's current tag, so one button serves every phase; a tag
        // matching none of the four values does nothing.
        findViewById<TextView>(R.id.ex_back_all_btn).setOnClickListener { target ->
            LogUtil.d(TAG, "btn click ${target.tag}")

            when (target.tag) {
                DO_BACK -> {
                    tryDoBackOperation()
                }
                STOP -> {
                    tryStopBackTask()
                }
                COMPLETE -> {
                    finish()
                }
                RECOVER -> {
                    recover()
                }
            }
        }

        // The views are set up and cross-linked before any state is pushed to them by
        // checkTasksState or by task callbacks.
        exSelection.setup(this)

        exContent.assignSelection(exSelection)
        exContent.setup(this)

        exSelection.assignContent(exContent)

        // Marks the start-up origin for tracking before any tracked action on this screen.
        V5TraceEx.startUpOrigin = V5TraceEx.StartUpOrigin.from_recover

        // The receiver uses this broadcast to notice the user leaving the login UI; onDestroy
        // unregisters it.
        registerReceiver(receiver, IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS))

        // Only a fresh start checks login. After recreation the restored flags stand and no new
        // check is issued.
        if (savedInstanceState == null) {
            checkLogin()
        }

        // Runs on every creation, including recreation.
        checkNotifyTrackEvent()
    }

    /**
     * Saves both login flags so a recreated activity keeps the same check and report state.
     */
    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        outState.run {
            putBoolean("IS_CHECKING_LOGIN_STATE", isCheckingLogin)
            putBoolean("NEED_REPORT_LOGIN", pendingLoginReport)
        }
    }

    /**
     * Submits a notification-click event only when the intent carries both notifyID 302 and
     * non-null content text.
     */
    private fun checkNotifyTrackEvent() {
        val notifyID = intent.getIntExtra("notifyID", -1)
        val notifyText = intent.getStringExtra("content")
        if (notifyText != null && notifyID == 302) {
            val params = HashMap<String, String>().apply {
                this["id"] = "302"
                this["info"] = "302"
                this["text"] = notifyText
            }
            V5TraceEx.submit("C", "__NOTI__", params)
        }
    }

    /**
     * The progress dialog stays up until hideLoading, which runs on the account result, on the
     * action result and in onDestroy.
     */
    private fun showLoading() {
        showDialog(ZuiProgressDialogXFragment())
    }

    private fun hideLoading() {
        dismissDialog()
    }

    /**
     * Rebuilds the views from whichever source exists. It copies from ExBackupTaskManager if a
     * task is running, copies from notification extras if the screen was opened that way, and
     * otherwise shows SELECTED. A paused entry either shows the data warning at once or, when
     * offline, starts the one-second pendingNetWarning poll.
     */
    private fun checkTasksState() {

        if (ExBackupTaskManager.isTaskRunning()) {
            // 任务在进行中

            LogUtil.i(TAG, "task is running")
            // do copy
            var isFinish = true
            // Each entry is pushed into both views. For example, two entries where only one is
            // finished leave isFinish false, so the listener is registered and the screen stays in
            // DOING.
            ExBackupTaskManager.getCategoryEntries()?.forEach { entry ->
                LogUtil.d(TAG, "copy entry form ExBackupTaskManager ${entry.entryType}")
                switchTo(ViewBinder.DOING)
                exContent.updateEntry(entry)
                exSelection.updateEntry(entry)
                if (entry.isPause) {

                    LogUtil.d(TAG, "ExBackupTaskManager copy")
                    if (NetworksUtil.isNetworkAvailable(this)) {
                        onPause(entry.entryType, 0)
                    } else {
                        // The earlier callback is removed before posting, so at most one poll is
                        // pending.
                        HandlerHelper.getMainHandler().removeCallbacks(pendingNetWarning)
                        HandlerHelper.getMainHandler().postDelayed(pendingNetWarning, 1000)
                    }
                }

                if (!entry.isFinish) {
                    isFinish = false
                }
            }

            // 任务尚未完成
            if (!isFinish && ExBackupTaskManager.isTaskRunning()) {
                // 注册监听, 更新任务ui
                registerListener()
            } else {
                // 任务已完成
                switchTo(ViewBinder.FINISH)
            }
        } else {
            // 任务已完成
            LogUtil.i(TAG, "task had done")

            // Nothing is registered as a listener in this branch; the views show only the state
            // carried by the intent.
            if (isFromNotification()) {
                // 从通知进入ex back all
                // copy
                var isFinished = true
                // A null list skips the loop and leaves isFinished true, so the screen switches to
                // FINISH.
                getDataWithNotification()?.forEach { entry ->
                    switchTo(ViewBinder.DOING)
                    exContent.updateEntry(entry)
                    exSelection.updateEntry(entry)
                    if (entry.isPause) {
                        LogUtil.d(TAG, "Notification copy")

                        if (NetworksUtil.isNetworkAvailable(this)) {
                            onPause(entry.entryType, 0)
                        } else {
                            HandlerHelper.getMainHandler().removeCallbacks(pendingNetWarning)
                            HandlerHelper.getMainHandler().postDelayed(pendingNetWarning, 1000)
                        }
                    }

                    if (!entry.isFinish) {
                        isFinished = false
                    }
                }

                if (isFinished) {
                    switchTo(ViewBinder.FINISH)
                }
            } else {
                // 任务从未进行过
                switchTo(ViewBinder.SELECTED)
            }
        }
    }

    /**
     * Sends the login-end event with T or F, and the status is 0 when
     * NotifyUtils.CloudServiceStart returns true, otherwise 1. It returns early unless checkLogin
     * found the user logged out.
     */
    private fun loginEndTrackEvent(isSuccess: Boolean) {
        if (!pendingLoginReport) return
        val params = HashMap<String, String>().apply {
            this["info"] = if (isSuccess) "T" else "F"
            this["source"] = "FullBackup"
            this["status"] = if (NotifyUtils.CloudServiceStart(this@ExBackAllActivity)) "0" else "1"
        }
        V5TraceEx.submit("A", "__LOGIN__", params)
    }

    /**
     * setIntent comes first so that isFromNotification and getDataWithNotification read the new
     * extras. The state is rebuilt only for a logged-in user.
     */
    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)

        setIntent(intent)

        if (LsfWrapper.isUserLogin(this)) {
            LogUtil.i(TAG, "onNewIntent")
            checkTasksState()
        }
    }

    /**
     * Resumes both views only when no login check is pending and the user is logged in.
     */
    private fun resumeIfNeeded() {

        if (!isCheckingLogin && LsfWrapper.isUserLogin(this)) {
            LogUtil.i(TAG, "resumeIfNeeded ")
            exContent.onResume()
            exSelection.onResume()
        }
    }

    /**
     * False when there is no intent or no flag extra.
     */
    private fun isFromNotification(): Boolean {
        intent?.let {
            return it.getBooleanExtra(KEY_NOTIFICATION_ENTRANCE_FLAG, false)
        }
        return false
    }

    private fun getDataWithNotification(): ArrayList<CategoryEntry>? {
        return intent?.getParcelableArrayListExtra(KEY_NOTIFICATION_ENTRANCE)
    }

    /**
     * If the system dialogs close while a login check is pending and the user is still logged out,
     * the screen closes. The pending flag is cleared in every case.
     */
    internal var receiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS == intent.action) {
                if (isCheckingLogin && !LsfWrapper.isUserLogin(this@ExBackAllActivity)) {
                    finish()
                }
                isCheckingLogin = false
            }
        }
    }

    /**
     * A failed login reports F and closes the screen.
     */
    override fun onLoginFailed(errCode: Int, errMsg: String?) {
        super.onLoginFailed(errCode, errMsg)
        loginEndTrackEvent(false)
        finish()
    }

    /**
     * Reports success and clears the pending check before rebuilding state. The isFinishing guard
     * skips view work on a screen that is closing.
     */
    override fun onLoginSuccess(lpsust: String?, realmId: String?) {
        super.onLoginSuccess(lpsust, realmId)
        loginEndTrackEvent(true)
        isCheckingLogin = false

        if (!isFinishing) {
            LogUtil.i(TAG, "checkLogin success")
            checkTasksState()
            resumeIfNeeded()
        }
    }

    /**
     * An unreachable server is handled like a failed login: it reports F and closes the screen.
     */
    override fun onServerUnReachable() {
        super.onServerUnReachable()
        loginEndTrackEvent(false)
        finish()
    }

    override fun appCompatTheme(): Boolean {
        return true
    }

    /**
     * The finally block hides the loading dialog and clears the check flag even if the base
     * handler throws. It then clears the observer for this owner and attaches it again before the
     * next check.
     */
    override fun onCheckAccountResult(result: LoginState) {
        try {
            super.onCheckAccountResult(result)
        } finally {
            hideLoading()
            isCheckingLogin = false
            viewModel.loginState.clear(this)
            viewModel.loginState.observe(this) { onCheckAccountResult(it) }
        }
    }

    /**
     * Records whether the user was logged out before the check, so only those logins are reported,
     * then starts the account check behind the loading dialog.
     */
    private fun checkLogin() {
        isCheckingLogin = true
        pendingLoginReport = !LsfWrapper.isUserLogin(this)
        showLoading()
        viewModel.checkAccountLoginState("contacts.sync.example", this)
    }

    override fun pageNameReport(): String {
        return PAGE_NAME
    }

    override fun onResume() {
        super.onResume()
        resumeIfNeeded()
    }

    /**
     * When data access is allowed, the cookie refresh is posted to the business handler rather
     * than run on the main thread.
     */
    override fun onPostResume() {
        super.onPostResume()
        if (BackgroundDataTools.canConnectInternet()) {
            HandlerHelper.getBusinessHandler().post {
                LeWebViewHelper.refreshLpsustInCookies(this, false)
            }
        }
    }

    /**
     * Always pauses both views, even while a login check is pending.
     */
    override fun onPause() {
        super.onPause()
        exContent.onPause()
        exSelection.onPause()
    }

    /**
     * Stops the pending network poll. A toast is shown only if a backup is still running, another
     * activity is on top, and this stop is not a configuration change.
     */
    override fun onStop() {
        super.onStop()
        HandlerHelper.getMainHandler().removeCallbacks(pendingNetWarning)

        if (ExBackupTaskManager.isTaskRunning() &&
            !Utility.isTopActivity(ExBackAllActivity::class.java.name) &&
            !isChangingConfigurations
        ) {
            Toast.makeText(this, R.string.ex_back_go_background, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * The cleanup is wrapped because unregisterReceiver throws IllegalArgumentException for a
     * receiver that is not registered. If it throws, the remaining cleanup steps in the block are
     * skipped.
     */
    override fun onDestroy() {
        super.onDestroy()
        hideLoading()

        try {
            LogUtil.i(TAG, "onDestroy unregisterReceiver")
            unregisterReceiver(receiver)
            unRegisterListener()
            HandlerHelper.getMainHandler().removeCallbacks(pendingCancel)
            exSelection.cancel()
            exContent.cancel()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Keeps both views in the same display state.
     */
    private fun switchTo(status: Int) {
        exContent.switchTo(status)
        exSelection.switchTo(status)
    }

    override fun needPwdProtect(): Boolean {
        return false
    }

    override fun onRightCheckChange(isChecked: Boolean): Boolean {
        return false
    }

    /**
     * Task callbacks may arrive off the main thread, so this and the following callbacks post
     * their view work with runOnUiThread.
     */
    override fun onResume(type: EntryType?) {
        runOnUiThread {
            switchTo(ViewBinder.DOING)
            exSelection.onResume(type)
            exContent.onResume(type)
        }
    }

    /**
     * Every progress update also forces DOING, so a view in another state switches back once
     * progress arrives.
     */
    override fun update(
        type: EntryType,
        parentProgress: Int,
        name: String?,
        childProcess: Int
    ) {
        runOnUiThread {
            switchTo(ViewBinder.DOING)
            exContent.update(type, parentProgress, name, childProcess)
            exSelection.update(type, parentProgress, name, childProcess)
        }
    }

    override fun onFinish(type: EntryType, status: State) {
        runOnUiThread {
            exContent.onFinish(type, status)
            exSelection.onFinish(type, status)
        }
    }

    override fun onSubFinish(type: CategoryEntry.EntryType, name: String, status: State) {
        runOnUiThread {
            exContent.onSubFinish(type, name, status)
            exSelection.onSubFinish(type, name, status)
        }
    }

    /**
     * Resets both views for a retry.
     */
    private fun onRetry() {
        exSelection.onRetry()
        exContent.onRetry()
    }

    /**
     * Both arguments are null when called by pendingNetWarning; then only the dialog is shown.
     * Every pause call shows the data-traffic dialog with the NeedContinueBackup action.
     */
    override fun onPause(type: EntryType?, reason: Int?) {
        runOnUiThread {
            LogUtil.d(TAG, "onPause $type reason $reason")

            if (type != null && reason != null) {
                exContent.onPause(type, reason)
                exSelection.onPause(type, reason)
            }

            showNetWarningDialog("NeedContinueBackup")
            LogUtil.d(TAG, "show netWarningDialog when pause")

        }
    }

    /**
     * The listener is given the current entries of exContent, so it reports only for the
     * categories shown there.
     */
    private fun registerListener() {
        ExBackupTaskManager.registerTaskListener(exContent.getEntries(), this)
    }

    private fun unRegisterListener() {
        ExBackupTaskManager.unRegisterTaskListener()
    }

    /**
     * Closes any open dialog first so the stop confirmation is the only one.
     */
    private fun showStopConfirmDialog() {
        dismissDialog()
        showDialog(
            ZuiStandardDialogFragment(),
            ArgsBuilder()
                .title(getString(R.string.v61_ex_back_all_stop_confirm_dialog_title))
                .negativeBtn(getString(R.string.cancel))
                .positiveBtn(getString(R.string.stop_confirm))
                .anchor("Confirm_stop")
                .build()
        )
        windowTrackEvent("Confirm_stop")
    }

    /**
     * Receives the button clicks of the dialog whose anchor is Confirm_stop; only the positive
     * button stops the backup.
     */
    @DialogEvent(anchor = "Confirm_stop")
    fun onStopDialogConfirmed(dialog: DialogFragment, which: Int) {
        dialog.dismiss()
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                clickWindowTrackEvent("Confirm", "Confirm_stop")
                stopBackTask()
            }
            else -> {
                clickWindowTrackEvent("Cancel", "Confirm_stop")
            }
        }
    }

    /**
     * Both byte counts are formatted for display, for example a needed size and the space left in
     * the cloud.
     */
    private fun showSpaceLimitDialog(need: Long, surplus: Long) {
        dismissDialog()
        showDialog(
            ZuiStandardDialogFragment(),
            ArgsBuilder()
                .title(getString(R.string.v61_ex_back_all_need_space_dialog_title))
                .message(
                    getString(
                        R.string.v61_ex_back_all_need_space_dialog_content,
                        StringUtils.formatFileSize(need),
                        StringUtils.formatFileSize(surplus)
                    )
                )
                .negativeBtn(getString(R.string.cancel))
                .positiveBtn(getString(R.string.space))
                .anchor("Space_lack")
                .build()
        )
        windowTrackEvent("Space_lack")
    }

    /**
     * Declining to buy space goes through cancelBackOperation. Before a backup has started,
     * stopBackTask returns early once exContent reports finished.
     */
    @DialogEvent(anchor = "Space_lack")
    fun onSpaceLackDialogConfirmed(dialog: DialogFragment, which: Int) {
        dialog.dismiss()
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                clickWindowTrackEvent("Up_space", "Space_lack")
                buySpace()
            }
            else -> {
                cancelBackOperation()
            }
        }
    }

    /**
     * The action type, and for a retry the entry, are stored in the dialog arguments so that
     * onDataTrafficDialogConfirmed can choose the follow-up.
     */
    private fun showNetWarningDialog(type: String, entry: CategoryEntry? = null) {
        showDialog(
            ZuiStandardDialogFragment(),
            ArgsBuilder()
                .title(getString(R.string.v61_ex_back_all_net_warning_dialog_title))
                .message(getString(R.string.v61_ex_back_all_net_warning_dialog_content))
                .negativeBtn(getString(R.string.cancel))
                .positiveBtn(getString(R.string.contine_back))
                .anchor("DataTraffic")
                .build()
                .apply {
                    putString("ActionType", type)
                    entry?.let {
                        putParcelable("CategoryEntry", it)
                    }
                }
        )
        windowTrackEvent("Remind_flow")
    }

    /**
     * On confirm, DoBackup checks space, NeedContinueBackup forces continuation, and Retry allows
     * the retry. On cancel, NeedContinueBackup stops the backup and Retry refuses the retry.
     * Cancelling DoBackup falls into the else branch and is only logged.
     */
    @DialogEvent(anchor = "DataTraffic")
    fun onDataTrafficDialogConfirmed(dialog: DialogFragment, which: Int) {
        dialog.dismiss()

        val type = dialog.requireArguments().getString("ActionType")
        when (which) {
            DialogInterface.BUTTON_POSITIVE -> {
                clickWindowTrackEvent("Continue", "Remind_flow")
                when (type) {
                    "DoBackup" -> checkSpace()
                    "NeedContinueBackup" -> forceContinue()
                    "Retry" -> {
                        val entry = dialog.requireArguments().getParcelable<CategoryEntry>("CategoryEntry")
                        exContent.onRetryTaskCondition(true, entry)
                        exSelection.onRetryTaskCondition(true, entry)
                    }
                    else -> {
                        LogUtil.e(TAG, "onDataTrafficDialogConfirmed confirm type $type")
                    }
                }
            }
            else -> {
                clickWindowTrackEvent("Cancel", "Remind_flow")
                when (type) {
                    "NeedContinueBackup" -> cancelBackOperation()
                    "Retry" -> {
                        val entry = dialog.requireArguments().getParcelable<CategoryEntry>("CategoryEntry")
                        exContent.onRetryTaskCondition(false, entry)
                        exSelection.onRetryTaskCondition(false, entry)
                    }
                    else -> {
                        LogUtil.e(TAG, "onDataTrafficDialogConfirmed cancel type $type")
                    }
                }
            }
        }
    }

    /**
     * Does nothing once exContent reports finished. Otherwise it shows CANCELING, asks the manager
     * to cancel, and checks again two seconds later.
     */
    private fun stopBackTask() {

        LogUtil.d(TAG, "stopBackTask")

        if (exContent.isFinish()) {

            LogUtil.d(TAG, "stopBackTask when none task running")

            return
        }

        // 切换状态
        switchTo(ViewBinder.CANCELING)

        // 取消任务
        ExBackupTaskManager.doCancel()

        // 延迟检查任务是否已停止
        pendingCancel.run {
            // pendingCancel runs only once; if tasks are still running at that point, it is not
            // posted again and the views stay in CANCELING.
            HandlerHelper.getMainHandler().postDelayed(
                this, 2000
            )
        }

    }

    private fun cancelBackOperation() {

        LogUtil.d(TAG, "cancelBackOperation")

        stopBackTask()
    }

    /**
     * Both views and the manager are told to continue. The task holders and the photo task are
     * told only when a mobile connection is active.
     */
    private fun forceContinue() {
        LogUtil.d(TAG, "forceContinue")
        // 允许继续
        exContent.forceContinue()
        exSelection.forceContinue()
        ExBackupTaskManager.forceContinue()
        if (NetworksUtil.isMobileConnected(this)) {
            LogUtil.d(TAG, "forceContinue done")
            TaskHoldersManager.forceContinue(3)
            var photo = TaskParams.Photo(this)
            photo.taskType = TaskHolder.TaskType.BACK
            TaskCenterManager.forceContinue(photo)
        } else {
            LogUtil.d(TAG, "forceContinue canceled")
        }
    }

    /**
     * Opens the space purchase URL only for a logged-in user; otherwise it shows a login prompt.
     */
    private fun buySpace() {

        if (LsfWrapper.isUserLogin(this)) {
            IntentUtil.onClickGoTarget(this, "${Config.getSpaceBuyUrl()}?from=8")
        } else {
            ToastUtil.showMessage(this, R.string.v52_please_login)
        }
    }

    /**
     * The listener is registered and the selection is passed to the manager before any task
     * starts, then one task is started per checked entry.
     */
    private fun doBackOperation() {
        LogUtil.d(TAG, "doBackOperation")

        // 注册任务监听
        registerListener()

        // 更新选择项, 多选检查
        ExBackupTaskManager.updateSelection(exContent.getCheckedEntries())

        // 执行备份操作
        exContent.getCheckedEntries()?.forEach { entry ->
            switchTo(ViewBinder.DOING)

            LogUtil.d(TAG, "doBackOperation ${entry.entryType}")

            startSingleTask(entry)
        }
    }

    /**
     * Sends the retry decision straight to both views, unless the connection is mobile. In that
     * case the data warning decides, and its dialog handler calls onRetryTaskCondition.
     */
    override fun checkRetryTaskCondition(entry: CategoryEntry) {
        clickPageTrackEvent("Retry")
        if (!NetworksUtil.isNetworkAvailable(this)) {
            exContent.onRetryTaskCondition(false, entry)
            exSelection.onRetryTaskCondition(false, entry)
            showNetWarningToast()
            return
        }
        if (NetworksUtil.isMobileConnected(this)) {
            showNetWarningDialog("Retry", entry)
        } else {
            exContent.onRetryTaskCondition(true, entry)
            exSelection.onRetryTaskCondition(true, entry)
        }
    }

    /**
     * Restarts a single entry with isRetry set; it registers the listener and updates the
     * selection first, in the same order as doBackOperation.
     */
    override fun retrySingleTask(entry: CategoryEntry) {

        // 注册任务监听
        registerListener()

        // 更新选择项, 多选检查
        ExBackupTaskManager.updateSelection(exContent.getCheckedEntries())
        startSingleTask(entry, true)
    }

    /**
     * Starts the task that matches the entry type. For ALBUM, APP and OTHER, nothing happens
     * unless the entry is of the matching subclass. Any type not listed throws
     * AndroidRuntimeException.
     */
    private fun startSingleTask(categoryEntry: CategoryEntry, isRetry: Boolean = false) {
        when (categoryEntry.entryType) {
            EntryType.ALBUM ->
                if (categoryEntry is AlbumEntry) {
                    ChooserUtils.setChoosers(categoryEntry.getChoosers())
                    val trackEvent = TrackEvent()
                    trackEvent.paramSourcePN = PAGE_NAME
                    trackEvent.isRetry = isRetry
                    val taskParams = Default(this, trackEvent)
                    taskParams.taskType = TaskHolder.TaskType.BACK
                    taskParams.isAuto = false
                    // networkEnv is 0 on a mobile connection and 1 otherwise.
                    taskParams.networkEnv = if (NetworksUtil.isMobileConnected(this)) {
                        0
                    } else {
                        1
                    }
                    LogUtil.d(TAG, "Album networkEnv ${taskParams.networkEnv}")

                    LcpConfigHub.init().trackService.trackClickEvent(
                        "V1_PHOTO_BACKUP_AUTO_START",
                        0
                    )

                    // A fresh UUID is registered with the manager, and its listener control is
                    // set, before the photo pre-task is started with the same UUID.
                    val uuid = UUID.randomUUID().toString()
                    ExBackupTaskManager.addUuidSet(uuid)
                    ExBackupTaskManager.controlListener(taskParams, true)
                    TaskCenterManager.startSync(
                        taskParams, PhotoBackupPreTask(
                            this, AlbumUtils.getAutoAlbum().albumId, categoryEntry.getChoosers(), null, uuid, 2
                        )
                    )
                }

            EntryType.CONTACT ->
                TaskHoldersManager.startSync(
                    11,
                    ExBackupTaskManager.getOldTaskManagerProgressListener(),
                    EventProperty(pageNameReport()).apply {
                        this.isRetry = isRetry
                    }
                )

            EntryType.APP ->
                if (categoryEntry is AppEntry) {
                    // A stored task record is deleted, the chosen apps are stored, and the
                    // just-Wi-Fi rule for apps is set to true unless a mobile connection is
                    // active. All of this happens before startBackup.
                    TaskInfoDao(ApplicationUtil.getAppContext()).delete(3)
                    LogUtil.d(TAG, "startSingleTask start app")
                    AppChooserUtils.setAppList(categoryEntry.selectedApp)
                    UploadRuleUtil.setJustWifi(UploadRuleUtil.APP, !NetworksUtil.isMobileConnected(this))

                    LogUtil.d(TAG, "App justWifi ${UploadRuleUtil.justWifi(UploadRuleUtil.APP)}")

                    TaskHoldersManager.startBackup(
                        3,
                        ExBackupTaskManager.getOldTaskManagerProgressListener(),
                        TrackResolverUtil.buildResolver("V1_APP_BACKUP_ONEKEY_FINISH"),
                        EventProperty(pageNameReport()).apply {
                            this.isRetry = isRetry
                        })
                }

            EntryType.SMS ->
                TaskHoldersManager.startBackup(
                    1,
                    ExBackupTaskManager.getOldTaskManagerProgressListener(),
                    TrackResolverUtil.buildResolver("V1_SMS_BACKUP_ONEKEY_FINISH"),
                    EventProperty(pageNameReport()).apply {
                        this.isRetry = isRetry
                    }
                )

            EntryType.CALLLOG ->
                TaskHoldersManager.startBackup(
                    2,
                    ExBackupTaskManager.getOldTaskManagerProgressListener(),
                    TrackResolverUtil.buildResolver("V5_CALLLOG_BACKUP_MAINPAGE_FINISH"),
                    EventProperty(pageNameReport()).apply {
                        this.isRetry = isRetry
                    }
                )

            EntryType.DESKTOP ->
                GlobalBroadcastHelper.startDesktopBackUp(this, false, isRetry, PAGE_NAME)

            EntryType.CALENDER ->
                AppAutoBackupBroadcastHelper.notifyAppTimeToAutoBackup(
                    this,
                    EntryType.CALENDER.packageName
                )

            EntryType.NOTE ->
                AppAutoBackupBroadcastHelper.notifyAppTimeToAutoBackup(
                    this,
                    EntryType.NOTE.packageName
                )

            EntryType.OTHER ->
                if (categoryEntry is OtherEntry) {
                    LogUtil.d(TAG, "startSingleTask start other")
                    val uuids = ArrayList<String>()
                    // Only checked children with a non-empty UUID are collected. A merged value
                    // such as "a@merge:b" is split and adds both "a" and "b".
                    categoryEntry.getSubEntries()?.forEach { child ->
                        if (child.isChecked && !TextUtils.isEmpty(child.getUUID())) {
                            if (child.getUUID()!!.contains("@merge:")) {
                                uuids.addAll(child.getUUID()!!.split("@merge:"))
                            } else {
                                uuids.add(child.getUUID()!!)
                            }
                        }
                    }
                    LeBackupManager.getInstance().requestBackupBackgound(
                        this, uuids, false, isRetry, PAGE_NAME
                    )
                }

            else -> throw AndroidRuntimeException("do not support entry ${categoryEntry.entryType}")
        }
    }

    /**
     * The required space goes to the viewModel with the USERSPACE action; the outcome comes back
     * through onActionResult.
     */
    private fun checkSpace() {
        showLoading()
        viewModel.startAction(getRequiredSpace(), BaseEntryViewModel.Action.USERSPACE)
    }

    /**
     * Routes by the returned action: USERSPACE shows the space dialog, NETWORK shows the offline
     * toast, and any other action starts the backup. The finally block clears and re-attaches the
     * observer, the same way the login observer is handled.
     */
    private fun onActionResult(result: ActionResult) {
        hideLoading()
        try {

            when (result.action) {
                BaseEntryViewModel.Action.USERSPACE -> {
                    showSpaceLimitDialog(result.possibleSize, result.availableCloudSpace)
                }
                BaseEntryViewModel.Action.NETWORK -> {
                    showNetWarningToast()
                }
                else -> {
                    doBackOperation()
                }
            }
        } finally {
            viewModel.getAction().clear(this)
            viewModel.getAction().observe(this) { onActionResult(it) }
        }

    }

    /**
     * Same as checkSpace but without an explicit action; it is used when no mobile-data warning
     * was needed.
     */
    private fun checkNetWork() {
        showLoading()
        viewModel.startAction(getRequiredSpace())
    }

    /**
     * No toast is shown while the activity is finishing.
     */
    private fun showNetWarningToast() {
        if (!isFinishing) {
            Toast.makeText(this, R.string.ex_back_net_reachunable, Toast.LENGTH_SHORT).show()
        }
    }
    /**
     * The size of the checked entries, as reported by exContent.
     */
    private fun getRequiredSpace(): Long {
        return exContent.getCheckedSize()
    }

    /**
     * Only logs and reports the click.
     */
    private fun recover() {
        LogUtil.d(TAG, "recover")
        clickPageTrackEvent("Restore_fs")
    }

    /**
     * The stop takes effect only after the user confirms in the dialog.
     */
    private fun tryStopBackTask() {
        clickPageTrackEvent("Pause")
        showStopConfirmDialog()
    }

    /**
     * Reports the click with on or off depending on whether every entry is checked. A mobile
     * connection first shows the data warning, whose confirm leads to checkSpace.
     */
    private fun tryDoBackOperation() {
        clickPageTrackEvent("Up", if (exContent.isAllChecked()) "on" else "off", exContent.getTrackEvent())
        // 检查是否为流量
        if (NetworksUtil.isMobileConnected(this)) {
            showNetWarningDialog("DoBackup")
        } else {
            checkNetWork()
        }
    }

    /**
     * 停止回调
     */
    private val pendingCancel = Runnable {
        val photo = TaskParams.Photo(this)
        photo.taskType = TaskHolder.TaskType.BACK
        if (!TaskCenterManager.isTaskRunning(photo) && !TaskHoldersManager.isTaskRunning(true)) {

            // 更新IU
            switchTo(ViewBinder.CANCELED)

            ExBackupTaskManager.cancel()
        }
    }

    /**
     * 网络告警
     */
    private val pendingNetWarning = object : Runnable {
        override fun run() {
            LogUtil.d(TAG, "pendingNetWarning")
            if (NetworksUtil.isNetworkAvailable(this@ExBackAllActivity)) {
                this@ExBackAllActivity.onPause(null, null)
            } else {
                HandlerHelper.getMainHandler().postDelayed(this, 1 * 1000)
            }
        }
    }
}
