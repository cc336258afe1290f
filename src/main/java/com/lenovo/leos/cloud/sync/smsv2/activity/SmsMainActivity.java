/*
 * Drives the SMS card screen: it shows local and cloud message counts from the view model, the
 * last automatic backup time and an auto-sync switch, and routes backup, restore and count taps
 * either to other screens or to permission prompts. Three flags, toBackupPage, syncDialog and
 * ignoredPermissionResult, are set just before a permission dialog is shown. onPermissionResult
 * and onPermissionCancel read them back to decide what a grant or refusal leads to, and they are
 * saved with the instance state so a recreated activity keeps the same route. Switch changes made
 * in this file go through syncItemStatusChange, and onResume may raise a prompt to turn sync on at
 * most once a day.
 */
package com.lenovo.leos.cloud.sync.smsv2.activity;

import android.Manifest;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.NeverShowAgainDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.activity.BaseCardMainActivity;
import com.lenovo.leos.cloud.sync.common.auto.backup.AutoBackupTask;
import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase;
import com.lenovo.leos.cloud.sync.smsv2.model.SmsViewModel;
import com.lenovo.leos.cloud.sync.smsv2.util.ContactNameCache;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

/**
 * @ClassName SmsMainActivity
 * @Description 短信模块入口
 */
public class SmsMainActivity extends BaseCardMainActivity<SmsViewModel>
        implements ISupportPageReport {
    /**
     * Intent extra key; onClickCloudNumber sets it to true when it opens SmsRestoreActivityV2 from
     * the cloud count.
     */
    public static final String IS_MANAGEMENT = "isManagement";
    private SettingItemBase autoSyncItem;

    private boolean toBackupPage;//点击备份是否申请了权限
    /**
     * Set in onStop, or in onResume when SMS cannot be read; the next onResume that finds SMS
     * readable calls loadData once and then clears it.
     */
    private boolean needReloadData = false;
    /**
     * True when the permission prompt came from the sync-guide dialog. A refusal then re-arms the
     * guide, and a grant stamps the shown time before turning sync on.
     */
    private boolean syncDialog;
    /**
     * Set just before the contacts permission request from the cloud-count prompt, so the next
     * permission callback only clears it and returns, skipping the SMS tracking and routing.
     */
    private boolean ignoredPermissionResult;
    private TextView syncText;
    private SharedPreferences mSharedPreferences;

    /**
     * Refreshes the backup-time label when LAST_SMS_AUTO_BACKUP_TIME changes in the preferences
     * opened in onCreate. The key match ignores case, the value is read again through
     * SyncSwitcherManager, and the label update is posted through TheApp.runOnMainThread. It is
     * registered only between onResume and onPause.
     */
    private SharedPreferences.OnSharedPreferenceChangeListener onSharedPreferenceChangeListener = (preferences, key) -> {
        if (key.equalsIgnoreCase("LAST_SMS_AUTO_BACKUP_TIME")) {
            long currentBackTime = SyncSwitcherManager.readLong("LAST_SMS_AUTO_BACKUP_TIME", 0);
            TheApp.runOnMainThread(() -> setBackUpTime(currentBackTime));
        }
    };

    @Override
    protected SmsViewModel viewModel() {
        // Resolves SmsViewModel through Koin's current context, scoped to this activity, so the
        // count data survives configuration changes with it.
        return KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(SmsViewModel.class), null, null);
    }

    @Override
    protected int getTaskMod() {
        return 1;
    }

    @Override
    protected boolean needStatisticsInfo() {
        return false;
    }

    @Override
    protected int getTopImgId() {
        return R.drawable.sms_top_logo;
    }

    @Override
    protected int getTitleId() {
        return R.string.sms_title;
    }

    @Override
    protected boolean shouldShowTaskListButton() {
        return false;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.v52_sms_card_view;
    }

    @Override
    protected void preloadData() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The routing flags are restored here so the permission callbacks after a recreation see
        // the same values that onSaveInstanceState stored.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            toBackupPage = savedInstanceState.getBoolean("TO_BACKUP", false);
            syncDialog = savedInstanceState.getBoolean("SYNC_DIALOG", false);
            ignoredPermissionResult = savedInstanceState.getBoolean("IGNORED_PERMISSION_RESULT", false);
        }
        // curpage is sent as the "source" value in every page report below.
        curpage = "Message";
        setLocalClickable(true);
        initView();
        // Must be assigned before onResume registers the listener on it.
        mSharedPreferences = getSharedPreferences("sync_switch_setting_pref", MODE_PRIVATE);
        // Each count update from the view model overwrites both numbers. The observer follows this
        // activity's lifecycle.
        viewModel.getCount().observe(SmsMainActivity.this, smsCount -> {
            setLocalNumber(smsCount.getLocalNum());
            setCloudNumber(smsCount.getCloudNum());
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean("TO_BACKUP", toBackupPage);
        outState.putBoolean("SYNC_DIALOG", syncDialog);
        outState.putBoolean("IGNORED_PERMISSION_RESULT", ignoredPermissionResult);
    }

    /**
     * The integer resource picks the layout per configuration: a value of 1 lays the children out
     * horizontally, and any other value stacks them vertically.
     */
    private void initView() {
        ((LinearLayout) findViewById(R.id.sms_layout)).setOrientation(
                getResources().getInteger(R.integer.main_extra_content) == 1 ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);

        syncText = (TextView) findViewById(R.id.sync_txt);
        syncText.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13);
        TextView bottomLayout = (TextView) findViewById(R.id.statistics_info_id);
        bottomLayout.setVisibility(View.VISIBLE);
        // Taps on the statistics text go to onClick, which hands every id except the toggle to the
        // base class.
        bottomLayout.setOnClickListener(this);

        autoSyncItem = (SettingItemBase) findViewById(R.id.toggle_item);
        autoSyncItem.setNoteText("");
        autoSyncItem.setContentText(getResources().getString(R.string.auto_sync_message));
    }

    @Override
    public void onClick(View v) {
        super.onClick(v);
        switch (v.getId()) {
            case R.id.toggle_item:
                syncItemClick();
                break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Writes an explicit false the first time so the setting exists before it is read or
        // shown.
        if (!SyncSwitcherManager.existsConfigItem("SMS_IS_AUTO_SYNC"))
            SyncSwitcherManager.saveBoolean("SMS_IS_AUTO_SYNC", false);

        autoSyncItem.setChecked(SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC", false));
        // The click listener is attached here rather than in initView, so taps only reach
        // syncItemClick after the stored state has been applied.
        autoSyncItem.setOnClickListener(this);
        long currentBackTime = SyncSwitcherManager.readLong("LAST_SMS_AUTO_BACKUP_TIME", 0);
        setBackUpTime(currentBackTime);
        // Paired with the unregister in onPause.
        mSharedPreferences.registerOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);

        //短信需要打开同步开关的引导弹框
        boolean shouldShowSync = SettingTools.readBoolean("SHOULD_SHOW_SMS_SYNC", false);
        long syncDialogLastTime = SettingTools.readLong("LAST_TIME_SMS_SYNC_DIALOH_SHOW", 0);
        long delttaTime = System.currentTimeMillis() - syncDialogLastTime;
        // 24 * 60 * 60 * 1000 is 86,400,000 ms. For example, if the prompt was last shown at 10:00
        // one day and the screen resumes at 11:00 the next, the gap is 25 h and the prompt shows.
        // A stored time of 0, written after a refused permission, skips the wait. The prompt never
        // shows while sync is already on.
        if ((syncDialogLastTime == 0 || delttaTime > 24 * 60 * 60 * 1000)
                && shouldShowSync && !SyncSwitcherManager.readBoolean("SMS_IS_AUTO_SYNC", false)) {
            showSyncDialog(this);
        }
        //如果用户手动取消通讯录/短信权限，我们可能没有机会得到回调
        //通过重新读取系统授权状态手动更新
        if (PermissionHelper.isSmsCanRead(this)) {
            if (needReloadData) {
                viewModel.loadData();
            }
            needReloadData = false;
        } else {
            needReloadData = true;
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Forces a reload on the next resume, provided SMS can be read then.
        needReloadData = true;
    }

    @Override
    public void onPause() {
        super.onPause();
        mSharedPreferences.unregisterOnSharedPreferenceChangeListener(onSharedPreferenceChangeListener);
    }

    /**
     * A time of 0 means no backup has been recorded and shows the not-backed-up text. Any other
     * value is formatted in the default time zone and put into the last-backup string.
     */
    private void setBackUpTime(long currentBakTime) {
        Date currentTime = new Date(currentBakTime);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy\u5e74MM\u6708dd\u65e5  HH:mm");
        String dateString = formatter.format(currentTime);
        if (currentBakTime == 0) {
            syncText.setText(R.string.sms_not_backup);
        } else {
            String value = String.format(getResources().getString(R.string.moudle_last_backup_time), dateString);
            syncText.setText(value);
        }
    }

    @Override
    protected void onClickRestore() {
        Intent intent = new Intent(SmsMainActivity.this, SmsRestoreActivityV2.class);
        startActivity(intent);
        // The page report is sent after the restore screen is started, tagged "Down".
        Map<String, String> pageReport = new HashMap<String, String>();
        pageReport.put("source", curpage);
        pageReport.put("cn", "Down");
        V5TraceEx.INSTANCE.submit("C", "__Page__", pageReport);
    }

    @Override
    public void onPermissionCancel(String[] permissions) {
        super.onPermissionCancel(permissions);
        // Consumes a cancel that belongs to the contacts request and skips the SMS handling.
        if (ignoredPermissionResult) {
            ignoredPermissionResult = false;
            return;
        }
        V5TraceEx.INSTANCE.clickEventWindow("Message", "Give_Up", "Message", "NO_Authority", null);
        //点击备份时权限没有授权的情况直接拉起授权框，不显示同步设置开关引导弹框
        if (!toBackupPage && syncDialog) {
            SettingTools.saveBoolean("SHOULD_SHOW_SMS_SYNC", true);
            SettingTools.saveLong("LAST_TIME_SMS_SYNC_DIALOH_SHOW", 0);
        }
    }

    @Override
    public void onPermissionResult(String[] permissions, Boolean[] results){
        super.onPermissionResult(permissions, results);
        if (ignoredPermissionResult) {
            ignoredPermissionResult = false;
            return;
        }
        // Any false entry counts as a refusal and returns at the first one. An empty results array
        // skips the loop and is handled as a grant.
        for (boolean result : results) {
            if (!result) {
                V5TraceEx.INSTANCE.clickEventWindow("Message", "To_Authorize", "Message", "NO_Authority", null);
                //点击备份时权限没有授权的情况直接拉起授权框，如果用户没有授权，不显示同步设置开关引导弹框
                if (!toBackupPage && syncDialog) {
                    SettingTools.saveBoolean("SHOULD_SHOW_SMS_SYNC", true);
                    SettingTools.saveLong("LAST_TIME_SMS_SYNC_DIALOH_SHOW", 0);
                }
                return;
            }
        }
        V5TraceEx.INSTANCE.clickEventWindow("Message", "To_Authorize", "Message", "NO_Authority", null);
        // Routes the grant: a backup request opens the backup screen. A sync-guide request stamps
        // the guide time and turns sync on. A tap on the switch only turns sync on.
        if (toBackupPage) {
            Intent intent = new Intent(SmsMainActivity.this, SmsBackupActivity.class);
            startActivity(intent);
        } else if (syncDialog) {
            // Stamping the current time starts a fresh 24-hour gap before the guide can appear
            // again.
            SettingTools.saveLong("LAST_TIME_SMS_SYNC_DIALOH_SHOW", System.currentTimeMillis());
            syncItemStatusChange();
        } else {
            syncItemStatusChange();
        }
    }

    @Override
    protected void onClickBackup() {
        // Without SMS read access, the permission dialog is shown and toBackupPage makes a later
        // grant open the backup screen. The page report tagged "Up" is sent in both branches.
        if (!PermissionHelper.isSmsCanRead(this)) {
            toBackupPage = true;
            ignoredPermissionResult = false;
            showDialog(new PermissionDialogFragment(),
                    new DialogHelper.ArgsBuilder()
                            .permissionType(2)
                            .build());
            V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "Message", "NO_Authority", "Message", null);
        } else {
            Intent intent = new Intent(SmsMainActivity.this, SmsBackupActivity.class);
            startActivity(intent);
        }
        Map<String, String> pageReport = new HashMap<String, String>();
        pageReport.put("source", curpage);
        pageReport.put("cn", "Up");
        V5TraceEx.INSTANCE.submit("C", "__Page__", pageReport);
    }

    @Override
    protected void onRefreshNumber(int status, final Map<String, String> countInfo) {
        // Without SMS read access the local count is replaced by a no-permission text. The cloud
        // count is shown either way.
        if (!PermissionHelper.isSmsCanRead(this))//没有权限，显示暂无权限
            setLocalNumber(getResources().getString(R.string.v53_no_permission));
        else
            setLocalNumber(countInfo.get("SMS_LOCAL"));

        setCloudNumber(countInfo.get("SMS_REMOTE"));
    }


    @Override
    protected void onClickLocalNumber() {
        // Follows the same route as onClickBackup, so a grant here also lands on the backup
        // screen.
        if (!PermissionHelper.isSmsCanRead(this)) {
            toBackupPage = true;
            ignoredPermissionResult = false;
            showDialog(new PermissionDialogFragment(),
                    new DialogHelper.ArgsBuilder()
                            .permissionType(2)
                            .build());
            V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "Message", "NO_Authority", "Message", null);
        } else {
            Intent intent = new Intent(SmsMainActivity.this, SmsBackupActivity.class);
            startActivity(intent);
        }
        V5TraceEx.INSTANCE.clickEventPage("Message", "SeeLocal", null, null, null);
    }

    @DialogEvent(anchor = "PermissionPrompt")
    void onPermissionPromptDialogConfirmed(DialogFragment dialog, int which){
        dialog.dismiss();
        if(which == DialogInterface.BUTTON_POSITIVE){
            ignoredPermissionResult = true;
            requestPermissions(new String[]{ Manifest.permission.READ_CONTACTS }, false);
        }
    }

    @Override
    protected void onClickCloudNumber() {
        // The cloud management screen needs contacts access. Without it a reminder anchored
        // "PermissionPrompt" is shown instead, and its confirm handler makes the request.
        if (!PermissionHelper.isContactCanRead(this)) {
            showDialog(new StandardDialogFragment(),
                    new DialogHelper.ArgsBuilder().title(getResources()
                                    .getString(R.string.dialog_reminder))
                            .message(getResources().getString(
                                    R.string.permission_needed_tip, getString(R.string.sms_manage_title)))
                            .positiveBtn(getResources().getString(
                                    R.string.v52_contact_permission_dialog_confirm))
                            .negativeBtn(getResources().getString(
                                    R.string.text_cancel))
                            .anchor("PermissionPrompt")
                            .build());
        } else {
            Intent intent = new Intent(SmsMainActivity.this, SmsRestoreActivityV2.class);
            intent.putExtra(IS_MANAGEMENT, true);
            startActivity(intent);
        }
        Map<String, String> pageReport = new HashMap<String, String>();
        pageReport.put("source", curpage);
        pageReport.put("cn", "SeeOnline");
        V5TraceEx.INSTANCE.submit("C", "__Page__", pageReport);
    }

    @Override
    protected void onClearCachedData() {
        viewModel.clearCache();
    }

    @Override
    public String pageNameReport() {
        return "Message";
    }

    @Override
    public void onDestroy() {
        // The contact-name cache is cleared before the base class tears the screen down.
        ContactNameCache.clear();
        super.onDestroy();
    }

    @DialogEvent(anchor = "promptSync")
    void onSyncDialogClick(DialogFragment dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("Message", "Immed_Open", "Message", "Self_Operate");
            if (!autoSyncItem.isChecked()) {
                if (!PermissionHelper.isSmsCanRead(this)) {
                    toBackupPage = false;
                    syncDialog = true;
                    ignoredPermissionResult = false;
                    showDialog(new PermissionDialogFragment(),
                            new DialogHelper.ArgsBuilder()
                                    .permissionType(2)
                                    .build());
                    V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "Message", "NO_Authority", "Message", null);
                } else {
                    syncItemStatusChange();
                }
            }
        } else {
            V5TraceEx.INSTANCE.clickEventWindow("Message", "No_Open", "Message", "Self_Operate");
        }
    }

    private void showSyncDialog(Context context) {
        // The same key is handed to NeverShowAgainDialogFragment as PrefName. While it reads true,
        // the guide is skipped entirely.
        if (!SettingTools.readBoolean("com_lenovo_lesync_sms_sync_setting_dlg", false)) {
            // The flag is cleared and the time stamped before the dialog shows, so dismissing it
            // without an answer still waits 24 hours.
            SettingTools.saveBoolean("SHOULD_SHOW_SMS_SYNC", false);
            SettingTools.saveLong("LAST_TIME_SMS_SYNC_DIALOH_SHOW", System.currentTimeMillis());

            NeverShowAgainDialogFragment fragment = new NeverShowAgainDialogFragment();
            Bundle data = new Bundle();
            data.putString("PrefName", "com_lenovo_lesync_sms_sync_setting_dlg");
            data.putInt("BtnStyle", 1);
            fragment.setArguments(data);

            showDialog(fragment,
                    getString(R.string.v52_sms_sync_open_title),
                    getString(R.string.v52_sms_sync_open_content),
                    context.getResources().getString(R.string.v52_sync_open_cancle),
                    getResources().getString(R.string.v52_sync_open_confirm),
                    "promptSync");

            V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "Message", "Self_Operate", "Message", null);
        }
    }

    /**
     * With the switch off, a tap turns it on after checking SMS access, with both routing flags
     * cleared so a grant only toggles. With it on, a confirmation dialog anchored "promptClose" is
     * shown instead of switching off.
     */
    private void syncItemClick() {
        if (!autoSyncItem.isChecked()) {
            if (!PermissionHelper.isSmsCanRead(this)) {
                syncDialog = false;
                toBackupPage = false;
                ignoredPermissionResult = false;
                showDialog(new PermissionDialogFragment(),
                        new DialogHelper.ArgsBuilder()
                                .permissionType(2)
                                .build());
                V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "Message", "NO_Authority", "Message", null);
            } else {
                syncItemStatusChange();
            }
        } else {
            StandardDialogFragment fragment = new StandardDialogFragment();
            Bundle data = new Bundle();
            data.putInt("BtnStyle", 1);
            fragment.setArguments(data);

            showDialog(fragment,
                    getString(R.string.v52_close_sms_sync_button_title),
                    getString(R.string.v52_close_sms_sync_button_content),
                    getResources().getString(R.string.v52_close_sync_button_confirm),
                    getResources().getString(R.string.v52_close_sync_button_cancle),
                    "promptClose");
            V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "Message", "Confirm_Close", "Message", null);
        }
    }

    @DialogEvent(anchor = "promptClose")
    void onCloseSyncClick(DialogFragment dialog, int which) {
        // The positive button keeps sync on and only reports it. Any other button turns sync off
        // through syncItemStatusChange.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("Message", "Still_Open", "Message", "Confirm_Close");
        } else {
            V5TraceEx.INSTANCE.clickEventWindow("Message", "Still_Shut", "Message", "Confirm_Close");
            syncItemStatusChange();
        }
        dialog.dismiss();
    }

    private void syncItemStatusChange() {
        // The view is toggled first and its new state then stored, so the saved setting always
        // matches the switch. Turning on also starts an SMS backup and refreshes the time label;
        // turning off only saves.
        autoSyncItem.toggle();
        SyncSwitcherManager.saveBoolean("SMS_IS_AUTO_SYNC", autoSyncItem.isChecked());
        if (autoSyncItem.isChecked()) {
            AutoBackupTask.getIntance(this).startBackupSmsWhenOpenSetting();
            long currentBakTime = SyncSwitcherManager.readLong("LAST_SMS_AUTO_BACKUP_TIME", 0);
            setBackUpTime(currentBakTime);
        }
    }

}
