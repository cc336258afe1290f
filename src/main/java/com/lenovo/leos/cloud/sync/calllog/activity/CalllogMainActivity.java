/*
 * Runs the call-log screen: it shows local and cloud counts from the view model, the last backup
 * time from the switch settings, and an auto-sync toggle. A backup or restore goes through a
 * permission check (or PermissionDialogFragment, resumed in onPermissionResult), then doStart's
 * running-task guards, then checkSpace. checkSpace's result comes back through onActionResult to
 * doStartTask, which starts the task through TaskHoldersManager with taskAssist's progress
 * listener. showFinishDialog records the outcome, and the finish dialog's confirm may offer auto
 * sync. A second template path, used only when getBackupSyncButton is non-null, hides those
 * controls, takes counts from StatisticsInfoDataSource and shows its own progress and result
 * dialogs.
 */
package com.lenovo.leos.cloud.sync.calllog.activity;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.DialogFragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TaskResultCodeUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.TrackResolverUtil;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.NeverShowAgainDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.calllog.model.CallLogViewModel;
import com.lenovo.leos.cloud.sync.calllog.util.MobileGeoLocationCache;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.EventProperty;
import com.lenovo.leos.cloud.sync.common.activity.BaseCardMainActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask;
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel;
import com.lenovo.leos.cloud.sync.common.task.assist.TaskProgressDialogAssist;
import com.lenovo.leos.cloud.sync.common.task.assist.TaskProgressDialogFragmentAssist;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.common.task.TaskHolder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.common.view.LeProgressDialog;
import com.lenovo.leos.cloud.sync.common.view.MessageResultDialog;
import com.lenovo.leos.cloud.sync.common.view.NetworkTipDialog;
import com.lenovo.leos.cloud.sync.common.view.ResultDialog;
import com.lenovo.leos.cloud.sync.common.view.SingleTaskSuccessDialog;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase;
import com.lenovo.leos.cloud.sync.common.view.v54.PayFinishCallBack;
import com.lenovo.leos.cloud.sync.common.view.v54.SpaceWebViewDialogFragment;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class CalllogMainActivity extends BaseCardMainActivity<CallLogViewModel> implements TaskProgressDialogAssist.ITaskDelegate,
        ISupportPageReport, PayFinishCallBack, PermissionDialogFragment.PermissionCallbacks {

    private static final String TAG = CalllogMainActivity.class.getSimpleName();
    /**
     * Direction of the next or current task: it picks the click and finish track events, the
     * progress title, the status texts, and which action onPermissionResult resumes. With no saved
     * state it starts as backup.
     */
    private boolean mIsBackup = true;
    private TextView syncText;
    private SettingItemBase autoSyncItem;
    private SharedPreferences mSharedPreferences;
    /**
     * Starts false, so the first onResume after creation does not reload; onStop, or a resume
     * without read permission, sets it so the next permitted resume calls loadData once.
     */
    private boolean needReloadData = false;
    /**
     * Supplies the progress listener handed to every task started in doStartTask; it is created at
     * the end of onCreate, so no task may start before that.
     */
    @DialogEvent(anchor = "ProgressDialog", func = "cancel")
    private TaskProgressDialogFragmentAssist taskAssist;

    /**
     * Reacts only to the auto-backup time key and re-reads it through SyncSwitcherManager. It is
     * registered only between onResume and onPause, so the label follows changes, such as
     * doStartTask stamping the time, only while the screen is in front.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (sharedPreferences, key) -> {
        if (key.equalsIgnoreCase("LAST_CALLLOG_AUTO_BACKUP_TIME")) {
            long tempcallLogPauseTime = SyncSwitcherManager.readLong(
                    "LAST_CALLLOG_AUTO_BACKUP_TIME", 0);
            TheApp.runOnMainThread(() -> setBackUpTime(tempcallLogPauseTime));
        }
    };

    @Override
    protected CallLogViewModel viewModel() {
        // Resolves CallLogViewModel from the global Koin context, scoped to this activity, with no
        // qualifier and no parameters.
        return KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(CallLogViewModel.class), null, null);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        curpage = "CallLogs";
        // The three flags come back from the bundle after recreation; with no bundle they default
        // to no pending reset, no pending sync click, and backup.
        needResetSyncDialog = savedInstanceState != null
                && savedInstanceState.getBoolean("RESET_SYNC", false);
        isClickedSyncItem = savedInstanceState != null
                && savedInstanceState.getBoolean("CLICK_SYNC", false);
        mIsBackup = savedInstanceState == null
                || savedInstanceState.getBoolean("IS_BACKUP", true);
        // The local count is not clickable, which matches onClickLocalNumber ignoring clicks.
        setLocalClickable(false);
        initView();
        // Must run before the observers below, because they read boxTemplate, which is set here.
        initBoxTemplate();

        mSharedPreferences = getSharedPreferences(
                "sync_switch_setting_pref",
                Context.MODE_PRIVATE);
        // On the template path the counts come from the statistics source, so view-model counts
        // are ignored there. A cloud count of "-1" leaves the cloud label as it was, while the
        // local count is always applied.
        viewModel.getCount().observe(this, callLogCount -> {
            if (boxTemplate) return;
            if (!Objects.equals(callLogCount.getCloudNum(),  "-1")) {
               setCloudNumber(callLogCount.getCloudNum());
            }
            setLocalNumber(callLogCount.getLocalNum());
        });
        // Both action streams share onActionResult, which re-subscribes itself after each result
        // it handles.
        viewModel.getAction("BACKUP").observe(this, res -> onActionResult(res));
        viewModel.getAction("RESTORE").observe(this, res -> onActionResult(res));
        taskAssist = TaskProgressDialogFragmentAssist.Companion.observe(this, this);
    }

    @Override
    protected boolean needStatisticsInfo() {
        return false;
    }

    private void initView() {
        // 当前模块项目根据不同的横竖屏方向，选项排列方向是不同的
        LinearLayout calllogLayout = (LinearLayout) findViewById(R.id.calllog_layout);
        int extraConfig = getResources().getInteger(R.integer.main_extra_content);
        // A main_extra_content value of 1 lays the options side by side; any other value stacks
        // them.
        calllogLayout.setOrientation(extraConfig == 1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        syncText = (TextView) findViewById(R.id.sync_txt);
        TextView syncImage = (TextView) findViewById(R.id.sync_image);
        syncImage.setVisibility(View.VISIBLE);
        // onClickViewId maps sync_image to onClickBackup, so this control goes through the
        // read-permission check.
        syncImage.setOnClickListener(this);

        autoSyncItem = findViewById(R.id.auto_sync);
        autoSyncItem.setNoteText("");
        // Its click listener is attached in onResume, not here.
        autoSyncItem.setContentText(getResources().getString(
                R.string.auto_sync_calllog));
    }

    @Override
    public void onClick(View v) {
        // The base class handles its own views first; only the auto-sync item is handled here,
        // through syncItemClick.
        super.onClick(v);
        final int viewId = v.getId();
        if (viewId == R.id.auto_sync) {
            syncItemClick();
        }
    }

    @Override
    public void onDestroy() {
        // 清理
        ContactNameCache.clear();
        // Both caches are static and cleared when this screen is destroyed.
        MobileGeoLocationCache.clear();
        super.onDestroy();
    }

    @Override
    protected void onClickCloudNumber() {
        // Tapping the cloud count opens CalllogManageActivity and reports a "SeeOnline" page event
        // with this screen as the source.
        Intent intent = new Intent(this, CalllogManageActivity.class);
        startActivity(intent);

        Map<String, String> maps = new HashMap<>();
        maps.put("source",curpage);
        maps.put("cn", "SeeOnline");
        V5TraceEx.INSTANCE.submit("C","__Page__",maps);
    }

    @Override
    protected void onClickLocalNumber() {
        // 话单模块不响应
    }

    @Override
    public void onPermissionCancel(String[] permission) {
        // The pending toggle is dropped. If the prompt came from the auto-sync offer, the offer is
        // re-armed: SHOULD_SHOW set to true and last-shown set to 0 make finishDialogClick's check
        // pass at the next successful finish.
        isClickedSyncItem = false;
        if (needResetSyncDialog) {
            SettingTools.saveBoolean("SHOULD_SHOW_CALLLOG_SYNC", true);
            SettingTools.saveLong("LAST_TIME_CALLLOG_SYNC_DIALOH_SHOW", 0);
            needResetSyncDialog = false;
        }
        // 拒绝授权
        V5TraceEx.INSTANCE.clickEventWindow("calllogs","Give_Up","calllogs","NO_Authority",null);
    }

    @Override
    public void onPermissionResult(String[] permissions, Boolean[] grantResults) {
        LogUtil.d(TAG, "onPermissionResult "
                .concat(String.valueOf(isClickedSyncItem)).concat(" ")
                .concat(String.valueOf(mIsBackup)).concat(" ")
                .concat(String.valueOf(needResetSyncDialog)));
        // Grant means every result is true; an empty results array counts as granted.
        boolean granted = true;
        for (Boolean aResult : grantResults)
            granted = granted && aResult;
        //判断用户是不是同意了授权，同意
        if (granted) {
            // 同意授权
            V5TraceEx.INSTANCE.clickEventWindow("calllogs","To_Authorize","calllogs","NO_Authority",null);
            // A pending auto-sync click takes precedence over the backup or restore direction held
            // in mIsBackup.
            if (isClickedSyncItem) {
                syncItemStatusChange();
            } else {
                if (mIsBackup) doBackup();
                else onRestore();
            }
        } else {
            // Same reset as onPermissionCancel, so a denied grant re-arms the auto-sync offer in
            // the same way.
            isClickedSyncItem = false;
            if (needResetSyncDialog) {
                SettingTools.saveBoolean("SHOULD_SHOW_CALLLOG_SYNC", true);
                SettingTools.saveLong("LAST_TIME_CALLLOG_SYNC_DIALOH_SHOW", 0);
                needResetSyncDialog = false;
            }
            // 拒绝授权
            V5TraceEx.INSTANCE.clickEventWindow("calllogs","To_Authorize","calllogs","NO_Authority",null);
        }
    }

    @Override
    protected void onRefreshNumber(int count, Map<String, String> params) {
        // The count argument is unused; values come from the params map, and a missing key passes
        // null to the setter.
        if (!PermissionHelper.isCalllogCanRead(this)) {
            setLocalNumber(getResources().getString(R.string.v53_no_permission));
        } else {
            setLocalNumber(params.get("CALLLOG_LOCAL"));
        }
        setCloudNumber(params.get("CALLLOG_REMOTE"));
    }

    @Override
    protected int getTitleId() {
        // Goes through getTitleRes so the template's title resource decides the screen title.
        return getTitleRes();
    }

    @Override
    protected int getContentViewId() {
        return R.layout.v52_callog_card_view;
    }

    @Override
    protected int getTopImgId() {
        return R.drawable.calllog_top_logo;
    }

    @Override
    protected void onClickRestore() {
        // Restore writes call logs, so it needs read and write permission.
        if (PermissionHelper.isCalllogCanReadAndWrite(this)) {
            onRestore();
        } else {
            // 显示授权窗口
            Bundle bundle = new Bundle();
            bundle.putInt("Type", 4);  /* 权限弹窗：通话记录授权 */
            showDialog(new PermissionDialogFragment(), bundle);
            // The direction is set after the dialog is requested, so a later grant in
            // onPermissionResult resumes with onRestore.
            mIsBackup = false;
            V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__","calllogs","NO_Authority","calllogs",null);
        }
    }

    /** The screen's backup control (sync_image): the backup needs read permission, as restore needs both. */
    @Override
    protected void onClickBackup() {
        if (PermissionHelper.isCalllogCanRead(this)) {
            doBackup();
        } else {
            Bundle bundle = new Bundle();
            bundle.putInt("Type", 4);
            showDialog(new PermissionDialogFragment(), bundle);
            mIsBackup = true;
        }
    }

    private void onRestore() {
        // The direction must be set before doStart, because checkSpace reads it through
        // isBackupTask.
        mIsBackup = false;
        doStart();

        Map<String, String> maps = new HashMap<>();
        maps.put("source", curpage);
        maps.put("cn", "Down");
        V5TraceEx.INSTANCE.submit("C","__Page__",maps);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Stores an explicit false when the key is absent, so the setting exists before it is
        // first read.
        if (!SyncSwitcherManager.existsConfigItem("CALLLOG_IS_AUTO_SYNC")) {
            SyncSwitcherManager.saveBoolean("CALLLOG_IS_AUTO_SYNC", false);
        }
        boolean IsChecked = SyncSwitcherManager.readBoolean(
                "CALLLOG_IS_AUTO_SYNC", false);
        autoSyncItem.setChecked(IsChecked);
        autoSyncItem.setOnClickListener(this);
        // While a task of this mode runs, the floating task window is hidden on this screen.
        if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
            SyncTaskWindow.setSyncTaskWindowVisible(this, false);
        }
        long tempcallLogPauseTime = SyncSwitcherManager.readLong(
                "LAST_CALLLOG_AUTO_BACKUP_TIME", 0);
        setBackUpTime(tempcallLogPauseTime);
        mSharedPreferences
                .registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        // Paired with the removal in onPause, so statistics changes reach the labels only while
        // the screen is in front.
        if (boxTemplate) registerBoxStatistics(true);

        // Example: the user leaves (onStop sets the flag) and returns with permission, so loadData
        // runs once and the flag clears. Returning without permission keeps the flag for a later
        // resume.
        if (PermissionHelper.isCalllogCanRead(this)){
            // 有权限，可能需要刷新
            if (needReloadData) viewModel.loadData();
            needReloadData = false;
        } else {
            needReloadData = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        needReloadData = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // Unregistered on every pause, matching the registration on every resume.
        mSharedPreferences
                .unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
        if (boxTemplate) registerBoxStatistics(false);
    }

    /**
     * 设置本地通话记录备份时间
     */
    private void setBackUpTime(long time) {
        // A time of 0 means never backed up. Otherwise the stored milliseconds are formatted with
        // the fixed pattern in the device's default time zone; the string is built even for 0 but
        // is not used then.
        Date date = new Date(time);
        SimpleDateFormat format = new SimpleDateFormat(
                "yyyy年MM月dd日  HH:mm");
        String timeStr = format.format(date);
        if (time == 0) {
            syncText.setText(R.string.calllog_not_backup);
        } else {
            syncText.setText(String.format(getResources().getString(
                    R.string.moudle_last_backup_time), timeStr));
        }
    }

    @Override
    protected int getTaskMod() {
        // Must stay equal to getTaskMode: this value starts and clears tasks, getTaskMode checks
        // whether one runs, and finishDialogClick clears the literal mode 2.
        return 2;
    }

    @Override
    public int getTaskMode() {
        return 2;
    }

    @Override
    protected boolean shouldShowTaskListButton() {
        return false;
    }

    @Override
    protected void checkLoginState(CheckLoginStateListener checkLoginStateListener, boolean showProgressDialog) {
        // A signed-in user succeeds at once and the optional loading dialog is closed. Otherwise
        // the view model checks the account, and onCheckAccountResult closes the dialog before the
        // login callbacks below run.
        if (showProgressDialog) showLoadingDialog(getString(R.string.guide_login_loading));
        if (LsfWrapper.isUserLogin(this)) {
            if (showProgressDialog) dismissDialog();
            checkLoginStateListener.onSuccess();
        } else {
            viewModel.checkAccountLoginState("contact.cloud.example", this);
        }
    }

    @Override
    protected void onCheckAccountResult(BaseEntryViewModel.LoginState loginState) {
        super.onCheckAccountResult(loginState);
        dismissDialog();
    }

    @Override
    protected void onLoginSuccess(String mTicket, String mError) {
        // Calls the stored checkLoginStateListener field, which is the one syncButtonHandler
        // passes in.
        checkLoginStateListener.onSuccess();
    }

    @Override
    protected void onLoginFailed(int mLoginState, String mError) {
        processAuthFail(mLoginState, mError);
        // Result 4 is reported for a failed login; the event is the backup one only when the last
        // clicked control was sync_image, and the restore one for any other control.
        LcpConfigHub.init().getTrackService().trackClickEvent(mCurClickBtnId == R.id.sync_image ? "V1_CALLLOG_BACKUP_MAINPAGE_CLICK" : "V1_CALLLOG_RESTORE_MAINPAGE_CLICK", 4);
    }

    @Override
    protected void onServerUnReachable() {
        ToastUtil.showMessage(this, R.string.net_not_connect, Toast.LENGTH_LONG);
        // Same event choice as login failure, with result 5 when the server cannot be reached.
        LcpConfigHub.init().getTrackService().trackClickEvent(mCurClickBtnId == R.id.sync_image ? "V1_CALLLOG_BACKUP_MAINPAGE_CLICK" : "V1_CALLLOG_RESTORE_MAINPAGE_CLICK", 5);
    }

    @Override
    protected void preloadData() {
        viewModel.loadCloudCallLog();
    }

    private void doStart() {
        // First guard: a task of this mode held by TaskHoldersManager. Second guard: the status
        // kept by TaskStatusManager. Either one shows a toast, reports result 15 and stops before
        // the space check.
        if (TaskHoldersManager.isTaskRunning(getTaskMode())) {
            ToastUtil.showMessage(this, R.string.onekey_running_msg, Toast.LENGTH_LONG);
            trackClickEvent(getClickEvent(), 15);
            return;
        }
        if (TaskStatusManager.getTaskStatus(getBaseContext(), getTaskMode())) {
            ToastUtil.showMessage(this, R.string.v54_task_is_running__by_others_tips, Toast.LENGTH_LONG);
            trackClickEvent(getClickEvent(), 15);
            return;
        }
        checkSpace();
    }

    private void doStartTask(boolean isBackup) {
        // Hides the floating window and clears any earlier task of this mode before the new one
        // starts.
        SyncTaskWindow.setSyncTaskWindowVisible(this, false);

        TaskHoldersManager.clearTask(getTaskMod());
        trackClickEvent(getClickEvent(), 0);
        if (isBackup) {
            TaskHoldersManager.startBackup(getTaskMod(), taskAssist.getProgressListener(), TrackResolverUtil.buildResolver(getFinishEvent()), new EventProperty(curpage));
            // The backup time is stamped when the backup starts, not when it finishes. Through the
            // preference listener this updates the label at once; a restore leaves the time
            // unchanged.
            SyncSwitcherManager.saveLong("LAST_CALLLOG_AUTO_BACKUP_TIME", System.currentTimeMillis());
        } else {
            TaskHoldersManager.startRestore(getTaskMod(), taskAssist.getProgressListener(), TrackResolverUtil.buildResolver(getFinishEvent()), new EventProperty(curpage));
        }
    }

    protected void trackClickEvent(String event, int result) {
        // An empty or null event name is not reported.
        if(TextUtils.isEmpty(event)) return;
        LcpConfigHub.init().getTrackService().trackClickEvent(event, result);
    }

    private String getClickEvent() {
        return mIsBackup ? "V1_CALLLOG_BACKUP_MAINPAGE_CLICK" : "V1_CALLLOG_RESTORE_MAINPAGE_CLICK";
    }

    private String getFinishEvent() {
        return mIsBackup ? "V1_CALLLOG_BACKUP_MAINPAGE_FINISH" : "V1_CALLLOG_RESTORE_MAINPAGE_FINISH";
    }

    @Override
    public String getProgressTitle() {
        return mIsBackup ? RUtil.getString(R.string.backup_to_cloud) : RUtil.getString(R.string.restore_to_local);
    }

    @Override
    public String getStatusDiscription(int progressType) {
        // Maps a progress type to a label for the current direction. Types 51 and 52 share the
        // check text, 53 and 54 reuse SMS texts in both directions, 55 and 56 share the doing
        // text, and any other type yields an empty string.
        Resources res = getResources();
        if (mIsBackup) {
            switch (progressType) {
                case 51:
                case 52:
                    return res.getString(R.string.progress_contact_backup_check);
                case 53:
                    return res.getString(R.string.progress_sms_encrpty);
                case 54:
                    return res.getString(R.string.progress_sms_gzip);
                case 55:
                case 56:
                    return res.getString(R.string.progress_calllog_backup_doing);
                default:
                    return "";
            }
        } else {
            switch (progressType) {
                case 51:
                case 52:
                    return res.getString(R.string.progress_contact_restore_check);
                case 53:
                    return res.getString(R.string.progress_sms_encrpty);
                case 54:
                    return res.getString(R.string.progress_sms_gzip);
                case 55:
                case 56:
                    return res.getString(R.string.progress_calllog_restore_doing);
                default:
                    return "";
            }
        }
    }

    @Override
    public boolean isBackupTask() {
        return mIsBackup;
    }

    @DialogEvent(anchor = "FinishDialog")
    void finishDialogClick(DialogFragment dialog, int which) {
        // Only the confirm button of a successful result goes further. It clears the finished task
        // of mode 2 and may offer auto sync; the dialog is dismissed in every case.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            Bundle resultArgs = dialog.getArguments();
            if (resultArgs != null && TaskResultCodeUtil.isResultOk(resultArgs.getInt("result"))) {
                TaskHoldersManager.clearTask(2, true);

                boolean isShouldShowCalllgoSync = SettingTools.readBoolean(
                        "SHOULD_SHOW_CALLLOG_SYNC", false);
                long lastTimeShowAutoSyncDialog = SettingTools.readLong(
                        "LAST_TIME_CALLLOG_SYNC_DIALOH_SHOW", 0);
                // Example: last-shown 0 is eligible; shown two hours ago is not, because more than
                // DAY_IN_MILLIS (86,400,000 ms) must have passed. SHOULD_SHOW must also be true
                // and auto sync still off; if SHOULD_SHOW was never stored it defaults to false
                // and no offer appears.
                if ((lastTimeShowAutoSyncDialog == 0
                        || System.currentTimeMillis()
                        - lastTimeShowAutoSyncDialog > DateUtils.DAY_IN_MILLIS)
                        && isShouldShowCalllgoSync
                        && !SyncSwitcherManager.readBoolean("CALLLOG_IS_AUTO_SYNC", false)) {
                    showSyncDialog(this);
                }
            }
        }
        dialog.dismiss();
    }

    @Override
    public void showFinishDialog(int resultCode, String title, String akthMessage) {
        String message = akthMessage;
        // A successful result gets the confirm label; any other result gets the return label.
        String btnText = RUtil.getString(TaskResultCodeUtil.isResultOk(resultCode) ? R.string.exit_dialog_confirm : R.string.exit_dialog_return);

        if (TaskResultCodeUtil.isResultOk(resultCode)) {
            SyncSwitcherManager.saveBoolean("LAST_CALLLOG_OPERATE_RESULT", true);
        } else {
            SyncSwitcherManager.saveBoolean("LAST_CALLLOG_OPERATE_RESULT", false);
        }
        Bundle args = new DialogHelper.ArgsBuilder().title(title).message(message)
                .positiveBtn(btnText).anchor("FinishDialog").build();
        // finishDialogClick reads this "result" value back from the dialog's arguments, and the
        // "FinishDialog" anchor routes the click there.
        args.putInt("result", resultCode);
        showTipDialog(args);
        // The local broadcast goes out after every finish, for backup and restore, successful or
        // not.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent("ACTION_CALLLOG_BACKUP_FINISHED_NOTIFY"));
    }

    @Override
    protected void onClearCachedData() {
        viewModel.clearCache();
    }

    @Override
    public String pageNameReport() {
        return "CallLogs";
    }

    @Override
    public void onPayFinish(int result, String context, Object data) {
        // After any payment outcome the space check runs again, starting the task if the view
        // model now allows it.
        checkSpace();
    }

    private void showSpaceFullTipDialog(long possibleSize, long cloudSpace, boolean iBackup) {
        new SpaceWebViewDialogFragment()
                .setSpaceInfo(possibleSize, cloudSpace)
                .setEventType(iBackup ? 1 : 3)
                .setPageFrom("calllogs")
                .show(getSupportFragmentManager(), SpaceWebViewDialogFragment.class.getSimpleName());
    }

    private void onActionResult(BaseEntryViewModel.ActionResult result) {
        // A null result only returns, with nothing else done.
        if (result == null) {
            if (result != null && result.getKey() != null) {
                viewModel.getAction(result.getKey()).removeObservers(this);
                viewModel.resetVersion(viewModel.getAction(result.getKey()));
                viewModel.getAction(result.getKey()).observe(this, res -> onActionResult(res));
            }
            return;
        }
        try {
            // A NETWORK result throws; the finally block still re-subscribes before the exception
            // leaves this method.
            if (result.getAction() == BaseEntryViewModel.Action.NETWORK) {
                throw new IllegalArgumentException("no network check");
            }
            if (result.getAction() == BaseEntryViewModel.Action.USERSPACE) {
                // A USERSPACE result opens the space dialog with the sizes the view model
                // reported, and takes the direction from a Boolean extra, else from mIsBackup. Any
                // other result that carries a Boolean extra starts the task in that direction.
                showSpaceFullTipDialog(result.getPossibleSize(), result.getAvailableCloudSpace(), result.getExtra() instanceof Boolean ? (boolean) result.getExtra() : isBackupTask());
            } else if (result.getExtra() instanceof Boolean){
                doStartTask((boolean) result.getExtra());
            }
        } finally {
            // The observer is removed, the action's version reset and the observer added again, in
            // that order, on the key the result came from.
            if (result != null && result.getKey() != null) {
                viewModel.getAction(result.getKey()).removeObservers(this);
                viewModel.resetVersion(viewModel.getAction(result.getKey()));
                viewModel.getAction(result.getKey()).observe(this, res -> onActionResult(res));
            }
        }
    }

    private void checkSpace() {
        // Asks for a USERSPACE check of 50 * 1024 * 1024 = 52,428,800 bytes, keyed "BACKUP" or
        // "RESTORE" to match the observers set up in onCreate. The direction goes along as the
        // Boolean extra that onActionResult reads back.
        viewModel.startAction(50 * 1024 * 1024,  BaseEntryViewModel.Action.USERSPACE, 0,  isBackupTask() ? "BACKUP" : "RESTORE", isBackupTask());
    }


    @DialogEvent(anchor = "promptSync")
    void onSyncDialogClick(DialogFragment dialog, int which) {
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("calllogs","Immed_Open","calllogs","Self_Operate");
            // Nothing happens if auto sync is already on. Without read and write permission both
            // flags are set, so a grant toggles the item and a denial re-arms the offer.
            if (!autoSyncItem.isChecked()) {
                if (PermissionHelper.isCalllogCanReadAndWrite(this)) {
                    syncItemStatusChange();
                } else {
                    isClickedSyncItem = true;
                    needResetSyncDialog = true;
                    // 显示授权窗口
                    Bundle bundle = new Bundle();
                    bundle.putInt("Type", 4);  /* 权限弹窗：通话记录授权 */
                    showDialog(new PermissionDialogFragment(), bundle);
                    V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__","calllogs","NO_Authority","calllogs",null);
                }
            }
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            // Declining closes the dialog through DialogUtil and reports "No_Open"; this dialog is
            // dismissed below as well.
            DialogUtil.dismissDialog();
            V5TraceEx.INSTANCE.clickEventWindow("calllogs","No_Open","calllogs","Self_Operate");
        }
        dialog.dismiss();
    }

    private void showSyncDialog(Context context) {
        NeverShowAgainDialogFragment dialog = new NeverShowAgainDialogFragment();
        Bundle bundle = new DialogHelper.ArgsBuilder().title(getResources().getString(R.string.v52_calllog_sync_open_title)).message(getResources().getString(R.string.v52_calllog_sync_open_content))
                .negativeBtn(getResources().getString(R.string.v52_sync_open_cancle)).positiveBtn(getResources().getString(R.string.v52_sync_open_confirm)).anchor("promptSync").build();
        // NeverShowAgainDialogFragment is given this preference name, and that same name is the
        // one checked below.
        bundle.putString("PrefName", "com_lenovo_lesync_calllog_sync_setting_dlg");
        bundle.putInt("BtnStyle", 1);
        // Shown only while the never-show-again preference is unset. Before showing, SHOULD_SHOW
        // is cleared and the time stamped, so the offer comes at most once until a permission
        // denial re-arms it.
        if (!SettingTools.readBoolean("com_lenovo_lesync_calllog_sync_setting_dlg", false)) {
            SettingTools.saveBoolean("SHOULD_SHOW_CALLLOG_SYNC", false);
            SettingTools.saveLong("LAST_TIME_CALLLOG_SYNC_DIALOH_SHOW", System.currentTimeMillis());
            showDialog(dialog, bundle);
            V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__","calllogs","Self_Operate","calllogs",null);
        }
    }

    /**
     * Both flags survive recreation through onSaveInstanceState and are restored in onCreate.
     */
    private boolean isClickedSyncItem = false;
    private boolean needResetSyncDialog = false;

    private void syncItemClick() {
        // Turning auto sync on needs read and write permission, or a permission prompt with
        // isClickedSyncItem set. Turning it off asks for confirmation first.
        if (!autoSyncItem.isChecked()) {
            if (PermissionHelper.isCalllogCanReadAndWrite(this)) {
                syncItemStatusChange();
            } else {
                isClickedSyncItem = true;
                // 显示授权窗口
                Bundle bundle = new Bundle();
                bundle.putInt("Type", 4);
                showDialog(new PermissionDialogFragment(), bundle);
                V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__","calllogs","NO_Authority","calllogs",null);
            }
        } else {
            Bundle bundle = new DialogHelper.ArgsBuilder().title(getResources().getString(R.string.v52_close_calllog_sync_button_title)).message(getResources().getString(R.string.v52_close_calllog_sync_button_content))
                    .negativeBtn(getResources().getString(R.string.v52_close_sync_button_confirm)).positiveBtn(getResources().getString(R.string.v52_close_sync_button_cancle)).anchor("ClosePromt").build();
            bundle.putInt("BtnStyle", 1);
            showTipDialog(bundle);
            V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__","calllogs","Confirm_Close","calllogs",null);
        }
    }

    @DialogEvent(anchor = "ClosePromt")
    void onCloseDialogClick(DialogFragment dialog, int which) {
        // Negative is the confirm-close text set in syncItemClick, so it turns sync off; positive
        // keeps it on.
        if (which == DialogInterface.BUTTON_NEGATIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("calllogs","Still_Shut","calllogs","Confirm_Close");
            syncItemStatusChange();
        } else if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("calllogs","Still_Open","calllogs","Confirm_Close");
        }
        dialog.dismiss();
    }

    private void syncItemStatusChange() {
        // Clears the pending click, flips the item and stores its new state. Switching it on also
        // starts a call-log backup through AutoBackupTask.
        isClickedSyncItem = false;
        autoSyncItem.toggle();
        SyncSwitcherManager.saveBoolean("CALLLOG_IS_AUTO_SYNC", autoSyncItem.isChecked());
        if (autoSyncItem.isChecked()) {
            AutoBackupTask.getIntance(this).startBackupCalllogWhenOpenSetting();
        }
    }

    private void doBackup() {
        // Sets the direction before doStart, which reads it through checkSpace, then reports an
        // "Up" page event.
        mIsBackup = true;
        doStart();

        Map<String, String> maps = new HashMap<>();
        maps.put("source", curpage);
        maps.put("cn", "Up");
        V5TraceEx.INSTANCE.submit("C","__Page__",maps);
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saves the three flags that onCreate restores.
        outState.putBoolean("IS_BACKUP", mIsBackup);
        outState.putBoolean("RESET_SYNC", needResetSyncDialog);
        outState.putBoolean("CLICK_SYNC", isClickedSyncItem);
    }

    // The older template of this screen, which CalendarMainActivity fills: its SyncButtons
    // (getBackupSyncButton/getRestoreSyncButton; this screen has none) start onStartBackup or
    // onStartRestore once the user is signed in, the task runs as TaskHoldersManager's current task
    // with progressListeners, its progress shows in a dialog and its end in a result dialog; the
    // counts come from the statistics (onRefreshCloudData).
    protected int taskType;
    protected TextView localNumberLabel;
    protected TextView cloudNumberLabel;
    private boolean boxTemplate;
    private LeProgressDialog progressDialog;
    private ResultDialog resultDialog;

    protected int getTitleRes() {
        return R.string.calllog_title;
    }

    protected SyncButton getBackupSyncButton() {
        // Null here keeps boxTemplate false, so this screen uses its own call-log controls.
        return null;
    }

    protected SyncButton getRestoreSyncButton() {
        return null;
    }

    protected SyncButton fillSyncButton(int viewId, SyncButton.Field field) {
        // The view must be a SyncButton, otherwise the cast throws.
        SyncButton syncButton = (SyncButton) findViewById(viewId);
        syncButton.fillFeaturePart(field.icon, field.name, field.desc);
        return syncButton;
    }

    protected void onStartBackup() {
        doBackup();
    }

    protected void onStartRestore() {
        onRestore();
    }

    protected void onRefreshCloudData(Map<String, String> statisticsData) {
        // The count argument is passed as 0 because onRefreshNumber ignores it; the counts come
        // from the statistics map.
        onRefreshNumber(0, statisticsData);
    }

    /** A SyncButton click: the sign-in check first, then onClickViewId starts the task. */
    private final Handler syncButtonHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // msg.what carries the clicked view id, which the login-failure and server-unreachable
            // tracking read. The login check runs without a loading dialog.
            mCurClickBtnId = msg.what;
            checkLoginState(checkLoginStateListener, false);
        }
    };

    private void initBoxTemplate() {
        // Aliases the base class's count labels under the template's names.
        localNumberLabel = localNumber;
        cloudNumberLabel = cloudNumber;
        SyncButton backupBtn = getBackupSyncButton();
        SyncButton restoreBtn = getRestoreSyncButton();
        // The template is switched on by the backup button alone; a restore button without a
        // backup button is wired but leaves the screen as it is.
        boxTemplate = backupBtn != null;
        if (boxTemplate) {
            // The call log's own controls (its backup time, backup control and auto sync) stay off
            // the screens that fill this template.
            for (int id : new int[] {R.id.sync_txt, R.id.sync_image, R.id.auto_sync}) findViewById(id).setVisibility(View.GONE);
        }
        if (backupBtn != null) backupBtn.setSyncButtonHandler(syncButtonHandler);
        if (restoreBtn != null) restoreBtn.setSyncButtonHandler(syncButtonHandler);
    }

    @Override
    protected void onClickViewId(int viewId) {
        // backupBtn and restoreBtn start directly, without the permission checks; sync_image goes
        // through onClickBackup's read check.
        if (viewId == R.id.backupBtn) {
            onStartBackup();
        } else if (viewId == R.id.sync_image) {
            onClickBackup();
        } else if (viewId == R.id.restoreBtn) {
            onStartRestore();
        } else {
            super.onClickViewId(viewId);
        }
    }

    private final StatisticsInfoDataSource.DataChangeListener boxStatisticsListener = (type, data) ->
            runOnUiThread(() -> onRefreshCloudData(data));

    /** The counts the statistics hold now, then each change while the screen shows. */
    private void registerBoxStatistics(boolean register) {
        StatisticsInfoDataSource source = StatisticsInfoDataSource.getInstance(this);
        if (register) {
            // The current snapshot is applied first, so the labels are filled before any change
            // arrives. The listener is keyed by class name, and the same key removes it.
            onRefreshCloudData(source.getStatisticsData());
            source.addDataChangeListener(getClass().getName(), boxStatisticsListener);
        } else {
            source.removeDataChangeListener(getClass().getName());
        }
    }

    /** The task's progress goes to the dialog, its end to the result dialog. */
    protected final com.lenovo.leos.cloud.sync.common.task.ProgressListener progressListeners =
            new com.lenovo.leos.cloud.sync.common.task.ProgressListener() {
        @Override
        public void onProgress(int status, int[] progressFactor, Bundle bundle) {
            // The first factor is the progress value; a null or empty array throws here.
            final int progress = progressFactor[0];
            runOnUiThread(() -> {
                if (progressDialog != null) progressDialog.changeProgress(progress);
            });
        }

        @Override
        public void onTransferProgress(int status, int[] progressFactor, Bundle bundle) {
        }

        @Override
        public void onFinish(final Bundle bundle) {
            runOnUiThread(() -> {
                hideProgressDialog();
                // Builds TaskInfo from the current holder's module id and task type; with no
                // current holder, no result dialog appears.
                TaskHolder current = TaskHoldersManager.getCurrent();
                if (current != null) {
                    TaskInfo taskInfo = TaskInfoBuilder.build(bundle, current.getCurrentStatus().moduleId,
                            current.getCurrentStatus().taskType);
                    // A cancel (result 1) shows nothing.
                    if (taskInfo.result != 1) {
                        showResultDialog(taskInfo);
                    }
                }
            });
        }
    };

    public void initProgressDialog(LeProgressDialog dialog) {
        // Not cancelable; progress resets to 0 and the message clears, with the title following
        // the current direction.
        dialog.setCancelable(false);
        dialog.changeProgress(0, true);
        dialog.setMessage("");
        dialog.setTitle(getProgressTitle());
    }

    public void showProgressDialog() {
        // The dialog is created once and reused. Its cancel confirmation cancels and clears the
        // current task, then hides the dialog.
        if (progressDialog == null) {
            progressDialog = new LeProgressDialog(this);
            progressDialog.setOnCancelYesClickListener(v -> {
                TaskHoldersManager.cancelCurrentTask();
                TaskHoldersManager.clearCurrentTask();
                hideProgressDialog();
            });
        }
        initProgressDialog(progressDialog);
        progressDialog.show();
    }

    public void hideProgressDialog() {
        if (progressDialog != null) progressDialog.dismiss();
    }

    protected DialogInterface.OnCancelListener resultDialogCancelListener = dialog -> {
        // Cancelling or clicking a result dialog clears the current task before hiding it.
        TaskHoldersManager.clearCurrentTask();
        hideResultDialog();
    };

    private final DialogInterface.OnClickListener resultDialogClick = (dialog, which) -> {
        TaskHoldersManager.clearCurrentTask();
        hideResultDialog();
    };

    protected SingleTaskSuccessDialog createSuccessDialog(TaskInfo taskInfo) {
        // The success dialog is built from the task and operation types, with the shared click and
        // cancel handlers.
        SingleTaskSuccessDialog dialog = new SingleTaskSuccessDialog(this, taskInfo.taskType, taskInfo.operationType);
        dialog.setButtonClickListener(resultDialogClick);
        dialog.setOnCancelListener(resultDialogCancelListener);
        return dialog;
    }

    /** Success has its own dialog; a slow or missing network the network tip; the rest the finish dialog. */
    private void showResultDialog(TaskInfo taskInfo) {
        // Any earlier result dialog is dismissed first, so only one is held at a time.
        hideResultDialog();
        if (taskInfo.result == 0) {
            resultDialog = createSuccessDialog(taskInfo);
        } else {
            // Results -3, 3 and 6 use NetworkTipDialog; every other non-zero result uses
            // FinishDialog.
            MessageResultDialog dialog = taskInfo.result == -3 || taskInfo.result == 3 || taskInfo.result == 6
                    ? new NetworkTipDialog(this) : new FinishDialog(this);
            dialog.setButtonClickListener(resultDialogClick);
            dialog.setOnCancelListener(resultDialogCancelListener);
            resultDialog = dialog;
        }
        TaskMessageBuilder builder = new TaskMessageBuilder(this, taskInfo.operationType);
        String title = builder.buildResultTitle(taskInfo);
        // An empty built title leaves the dialog's own title in place.
        if (!TextUtils.isEmpty(title)) resultDialog.setTitle(title);
        // The builder words the results of the modules it knows (SMS, call log, contacts); for the
        // others (the calendar) the dialog keeps its own message.
        if (taskInfo.taskType == 1 || taskInfo.taskType == 2 || taskInfo.taskType == 11) {
            String message = builder.buildResultMessage(taskInfo);
            if (!TextUtils.isEmpty(message)) resultDialog.setMessage(message);
        }
        resultDialog.show();
    }

    public void hideResultDialog() {
        if (resultDialog != null) {
            resultDialog.dismiss();
            // Nulling the field lets the next showResultDialog build a fresh dialog and makes
            // repeat calls do nothing.
            resultDialog = null;
        }
    }
}
