/*
 * Screen for backing the device up to the cloud. It shows the last backup time, a switch for
 * scheduled background backup, a button for an immediate backup and a link to a management screen.
 * On creation it listens for the backup-finished broadcast and runs RefreshTimeTask, which fetches
 * per-device backup records, stores this device's update time under "lbs_lastbacktime" and redraws
 * the time text. An immediate backup stamps backupTime and hands that stamp to a
 * LeBackupProgressListener, whose callbacks drop themselves once a newer request has replaced the
 * stamp. The switch state lives in "lbs_bgenabled", and each change schedules or cancels the
 * background job.
 */
package com.lenovo.leos.cloud.sync.lebackup.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.base.lib.util.LeAsyncTask;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.BaseCardMainActivity;
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel;
import com.lenovo.leos.cloud.sync.common.service.BgJobServiceHelper;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase;
import com.lenovo.leos.cloud.sync.lebackup.manager.LeBackupCloudManager;
import com.lenovo.leos.cloud.sync.lebackup.manager.LeBackupManager;
import com.lenovo.leos.cloud.sync.lebackup.model.BackupDeviceInfo;
import com.lenovo.leos.cloud.sync.lebackup.util.LeBackupConstants;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.List;
import java.util.Map;

public class LeBackupMainActivity extends BaseCardMainActivity<BaseEntryViewModel> implements ISupportPageReport{
    private static final String TAG = "LeBackupMainActivity";
    private TextView backupBtn;
    private SettingItemBase syncSettingView;
    private TextView syncTimeTxt;
    /**
     * Used only from RefreshTimeTask's background step.
     */
    private LeBackupCloudManager backupCloudManager = new LeBackupCloudManager();
    /**
     * Stamp of the most recent immediate-backup request. Each progress listener compares its own
     * stamp with this one to tell current callbacks from stale ones.
     */
    private long backupTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registering before the first refresh means a finish broadcast during the fetch triggers
        // one more refresh rather than being missed.
        registerCommonReceiver();
        new RefreshTimeTask().execute();
    }

    @Override
    protected void onDestroy() {
        // Pairs with the registration in onCreate, so the receiver does not outlive the activity.
        unregisterCommonReceiver();
        super.onDestroy();
    }

    @Override
    protected boolean needStatisticsInfo() {
        return false;
    }

    /**
     * These base-class hooks do nothing or return fixed values here. The screen's behaviour comes
     * from initUI, onClick, the receiver and the two inner classes.
     */
    @Override
    protected void checkLoginState(CheckLoginStateListener listener,boolean needCheckMerge) {

    }

    @Override
    protected int getTaskMod() {
        return 0;
    }

    @Override
    protected void onRefreshNumber(int panelID,
                                   Map<String, String> bizPaths) {
    }

    @Override
    protected void onClearCachedData()
    {

    }

    @Override
    protected void preloadData() {

    }

    @Override
    protected void onClickCloudNumber() {

    }

    @Override
    protected void onClickLocalNumber() {

    }

    @Override
    protected void onClickRestore() {

    }

    @Override
    protected void onClickBackup() {

    }

    @Override
    protected boolean shouldShowTaskListButton() {
        return false;
    }

    @Override
    protected void initUI() {
        // The activity itself is the click listener for all three views, and onClick dispatches on
        // their ids.
        syncTimeTxt = (TextView) findViewById(R.id.sync_txt);
        backupBtn = (TextView) findViewById(R.id.backup_btn);
        backupBtn.setOnClickListener(this);
        syncSettingView = (SettingItemBase) findViewById(R.id.sync_item);
        syncSettingView.setOnClickListener(this);
        findViewById(R.id.sync_manage).setOnClickListener(this);
    }

    @Override
    protected int getTitleId() {
        return R.string.lebackup_title;
    }

    @Override
    protected int getTopImgId() {
        return R.drawable.lebackup_top_log;
    }

    @Override
    protected int getContentViewId() {
        return R.layout.v5_lebackup_main;
    }

    /**
     * Null means not registered. Both register and unregister test it, so calling either twice
     * does no harm.
     */
    private BroadcastReceiver mFinishBackupReceiver = null;

    private void registerCommonReceiver() {
        if (mFinishBackupReceiver == null) {
            mFinishBackupReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }
                    String action = intent.getAction();
                    // The action is built from a context, and the same call is used for the
                    // filter, so the comparison matches what was registered.
                    if (LeBackupConstants.getLeBackupFinishAction(context).equals(action) ) {
                        new RefreshTimeTask().execute();
                    }
                }
            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(LeBackupConstants.getLeBackupFinishAction(getApplicationContext()));
            registerReceiver(mFinishBackupReceiver, filter);
        }
    }

    private void unregisterCommonReceiver() {
        if (mFinishBackupReceiver != null) {
            unregisterReceiver(mFinishBackupReceiver);
            mFinishBackupReceiver = null;
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The switch and the time text are reloaded from stored settings each time the screen
        // comes to the front.
        refreshStatus();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.backup_btn:
                V5TraceEx.INSTANCE.clickEventPage(pageNameReport(), "Immed_Backup", null, null, null);
                // A new stamp makes any earlier listener stale. For example, a request at 1000
                // followed by one at 2000 leaves the first listener holding 1000 against
                // backupTime 2000, so its callbacks return early.
                backupTime = System.currentTimeMillis();
                LeBackupManager.getInstance().requestBackup(this, new LeBackupProgressListener(backupTime));
                break;
            case R.id.sync_item:
                // Turning the switch on needs the BACKUP permission; without it a toast appears
                // and the switch stays off. Turning it off goes through a confirmation dialog
                // instead.
                if (!syncSettingView.isChecked()) {
                    if (!PermissionM.isGranted(this, Manifest.permission.BACKUP)) {
                        ToastUtil.showMessage(this, R.string.lebackup_backup_error_permission);
                    } else {
                        syncItemStatusChange();
                    }
                } else {
                    CustomDialog dialog = new CustomDialog(this);
                    dialog.setMessage(R.string.v52_close_system_setting_sync_button_content);
                    dialog.setTitle(R.string.v52_close_system_setting_sync_button_title);
                    // This button only dismisses the dialog and logs the choice, leaving the
                    // switch on. The negative button below is the one that turns it off.
                    dialog.setPositiveButton(
                            getResources().getString(R.string.v52_close_sync_button_cancle),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogUtil.dismissDialog();
                                    V5TraceEx.INSTANCE.clickEventWindow("ZsystemSet", "Still_Open","ZsystemSet", "Confirm_Close");
                                }
                            });
                    dialog.setNegativeButton(
                            getResources().getString(R.string.v52_close_sync_button_confirm),
                            new android.content.DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogUtil.dismissDialog();
                                    V5TraceEx.INSTANCE.clickEventWindow("ZsystemSet",
                                            "Still_Shut", "ZsystemSet", "Confirm_Close");
                                    // Toggling here flips the switch from on to off, saves it and
                                    // cancels the background job.
                                    syncItemStatusChange();
                                }
                            });
                    DialogUtil.showDialog(dialog);
                    dialog.setBtnTextColor(Color.parseColor("#333333"), getResources()
                            .getColor(R.color.new_style_color));
                    V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "ZsystemSet", "Confirm_Close","ZsystemSet", null);
                }
                break;
            case R.id.sync_manage:
                V5TraceEx.INSTANCE.clickEventPage(pageNameReport(), "M_Backup", null, null, null);
                Intent intent = new Intent(this, LeBackupManageActivity.class);
                startActivity(intent);
                break;
        }
    }

    private void refreshStatus() {
        // Defaults to off when the setting has never been written.
        syncSettingView.setChecked(SettingTools.readBoolean("lbs_bgenabled", false));
        refreshSyncTime();
    }

    private void refreshSyncTime() {
        long lastBackupTime = SettingTools.readLong("lbs_lastbacktime",0L);
        String showBackupTime;
        // Zero, the default when nothing is stored, or any negative value shows the "none" text
        // instead of a formatted time.
        if(lastBackupTime <= 0){
            showBackupTime = getString(R.string.last_backup_time_none);
        }else {
            showBackupTime = getString(R.string.last_backup_time, StringUtils.getBackupFormatTime(lastBackupTime));
        }
        syncTimeTxt.setText(showBackupTime);
    }

    private class LeBackupProgressListener implements ProgressListener, LeBackupManager.LeBackupProgressListener {
        /**
         * Set once when the user taps cancel. It blocks repeated cancel calls and, in onFinish,
         * suppresses the result dialog.
         */
        private boolean userCancel = false;
        private Context mContext = LeBackupMainActivity.this;
        private long time;

        private LeBackupProgressListener(long time) {
            this.time = time;
        }

        @Override
        public void onStart(final Bundle bundle) {
            LeBackupMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Callbacks are posted to the UI thread, and this stale check runs there
                    // against the current backupTime.
                    if (time != backupTime) {
                        return;
                    }
                    String title = getString(R.string.backup_to_cloud);
                    String loadingMessage = getString(R.string.lebackup_start_backup);
                    DialogUtil.showProgressBarDialog(mContext, title, loadingMessage,
                            RUtil.getString(R.string.exit_dialog_cancel), null,
                            new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (!userCancel) {
                                        userCancel = true;
                                        LeBackupManager.getInstance().cancelBackup();
                                        DialogUtil.dismissDialog();
                                    }
                                }
                            }, null, false, 0);
                }
            });
        }

        @Override
        public void onProgress(final long current, long total, Bundle bundle) {
            LeBackupMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (time != backupTime) {
                        return;
                    }
                    // Only current is passed to the bar, truncated to int; total is not used.
                    DialogUtil.setProgressBarProgress((int) current);
                }
            });
        }

        @Override
        public void onSubProgress(long current, long total, Bundle bundle) {

        }

        @Override
        public void onReject() {
            // Unlike the other callbacks, this one has no stale-request check.
            ToastUtil.showMessage(mContext, R.string.lebackup_restore_working);
        }

        @Override
        public void onFinish(final Bundle bundle) {
            LeBackupMainActivity.this.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (time != backupTime) {
                        return;
                    }
                    DialogUtil.dismissDialog();
                    // After a user cancel the progress dialog is still dismissed, but no result
                    // dialog is shown.
                    if (userCancel) {
                        return;
                    }
                    String message;
                    // A "result" of 0 means success and any other value means failure. A non-empty
                    // "errorMsg" is added to the failure text.
                    boolean success = bundle.getInt("result") == 0;
                    if (success) {
                        message = getString(R.string.lebackup_backup_done);
                    } else {
                        String errorMsg = bundle.getString("errorMsg");
                        if (TextUtils.isEmpty(errorMsg)) {
                            message = getString(R.string.lebackup_backup_failed);
                        } else {
                            message = getString(R.string.lebackup_backup_failed_reason, errorMsg);
                        }
                    }
                    // Success gets the confirm label, failure the return label.
                    String btn_text = RUtil.getString(success ? R.string.exit_dialog_confirm : R.string.exit_dialog_return);
                    DialogUtil.showTipDialog(mContext, getString(R.string.backup_to_cloud), message, btn_text, null,
                            false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    DialogUtil.dismissDialog();
                                    LogHelper.d(TAG, "message is :" + message);
                                    // Success is recognised by comparing the shown text with the
                                    // done string, so only a successful backup can lead to the
                                    // sync offer.
                                    if (message.equalsIgnoreCase(getString(R.string.lebackup_backup_done))) {
                                        // For example, if the offer was last shown 90000000 ms ago
                                        // (25 hours) and the switch is off, it is shown again. At
                                        // 80000000 ms, or with the switch on, it is not. A stored
                                        // 0 means it was never shown.
                                        long lastShowTime =
                                                SettingTools.readLong("LAST_TIME_SYSTEM_SETTING_SYNC_DIALOG_SHOW", 0L);
                                        // offer the background sync dialog at most once a day
                                        if ((lastShowTime == 0L ||
                                                System.currentTimeMillis() - lastShowTime > 86400000L) &&
                                                !SettingTools.readBoolean("lbs_bgenabled", false)) {
                                            showSyncDialog(LeBackupMainActivity.this);
                                        }
                                    }
                                }
                            });
                }
            });
        }
    }

    private class RefreshTimeTask extends LeAsyncTask<Void, Void, List<BackupDeviceInfo>> {

        @Override
        protected List<BackupDeviceInfo> doInBackground(Void... voids) {
            // Runs off the UI thread. A null or empty list leaves the stored time untouched in
            // onPostExecute.
            return backupCloudManager.getBackupDevicesInfo();
        }

        @Override
        protected void onPostExecute(List<BackupDeviceInfo> backupDeviceInfos) {
            if (backupDeviceInfos == null || backupDeviceInfos.size() <= 0) {
                return;
            }
            String currentDeviceId = LSFUtil.getDeviceId();
            // Without a device id no record can match, so the stored time is kept.
            if (TextUtils.isEmpty(currentDeviceId)) {
                return;
            }
            for (int i = 0; i < backupDeviceInfos.size(); i++) {
                // The first record whose deviceId equals this device's id wins. Its updateTime
                // replaces the stored time, and the text is redrawn from the stored value.
                if (TextUtils.equals(backupDeviceInfos.get(i).deviceId, currentDeviceId)) {
                    SettingTools.saveLong("lbs_lastbacktime",backupDeviceInfos.get(i).updateTime);
                    refreshSyncTime();
                    break;
                }
            }
        }
    }

    /**
     * The context argument is not used; the dialog is built on this activity.
     */
    private void showSyncDialog(Context context) {
        CustomDialog dialog = new CustomDialog(this);
        dialog.setTitle(R.string.v52_system_setting_open_title);
        dialog.setMessage(R.string.v52_system_setting_open_content);
        dialog.setNegativeButton(getResources().getString(R.string.v52_sync_open_cancle),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        DialogUtil.dismissDialog();
                        V5TraceEx.INSTANCE.clickEventWindow("ZsystemSet", "No_Open", "ZsystemSet", "Self_Operate");

                    }
                });
        dialog.setPositiveButton(
                getResources().getString(R.string.v52_sync_open_confirm),
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        V5TraceEx.INSTANCE.clickEventWindow("ZsystemSet", "Immed_Open", "ZsystemSet", "Self_Operate");
                        // Confirming goes through syncItemStatusChange, which flips the switch,
                        // saves it and schedules or cancels the job.
                        DialogUtil.dismissDialog();
                        if (!syncSettingView.isChecked()) {
                            syncItemStatusChange();
                        } else {
                            syncItemStatusChange();
                        }
                    }
                });
        // 记录弹出时间
        SettingTools.saveLong("LAST_TIME_SYSTEM_SETTING_SYNC_DIALOG_SHOW", System.currentTimeMillis());
        // The show time is saved before showing, so the daily limit counts this offer even if the
        // user declines it.
        DialogUtil.showDialog(dialog);
        dialog.setBtnTextColor(Color.parseColor("#333333"),
                getResources().getColor(R.color.new_style_color));
        V5TraceEx.INSTANCE
                .contentShowEvent("__WINDOW__", "ZsystemSet", "Self_Operate", "ZsystemSet", null);
    }

    private void syncItemStatusChange() {
        // The new state is read back after toggling. It is saved to "lbs_bgenabled", which
        // refreshStatus and the offer check in onFinish both read. On schedules the background job
        // and off cancels it.
        syncSettingView.toggle();
        boolean isChecked = syncSettingView.isChecked();
        SettingTools.saveBoolean("lbs_bgenabled", isChecked);
        if (isChecked) {
            BgJobServiceHelper.scheduleLeBackupJob(this);
        } else {
            BgJobServiceHelper.cancelLeBackupJob(this);
        }
    }

    @Override
    public String pageNameReport() {
        // This page name tags the click and display events sent through V5TraceEx on this screen.
        return "ZsystemSet";
    }
}
