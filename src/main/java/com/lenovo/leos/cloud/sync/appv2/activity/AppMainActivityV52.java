/*
 * Builds a card-style app backup and restore screen on BaseCardMainActivity, with an AppViewModel
 * as dataSource. It reloads app data on create and on each resume. It shows the last backup time
 * from settings and the local and cloud app counts pushed into onRefreshNumber. It routes card and
 * button taps to the backup, restore and manage screens; backup, local and restore taps are gated
 * behind a storage-permission dialog. A system broadcast ending in ".app.backupFinish" refreshes
 * the backup-time text.
 */
package com.lenovo.leos.cloud.sync.appv2.activity;

import android.Manifest;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.widget.TextView;

import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.PermissionHelper;
import com.lenovo.leos.cloud.sync.appv2.model.AppViewModel;
import com.lenovo.leos.cloud.sync.common.activity.BaseCardMainActivity;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.Map;

/**
 * 应用备份恢复主界面
 */
@Deprecated
public class AppMainActivityV52 extends BaseCardMainActivity<AppViewModel> implements ISupportPageReport {
    private static final String TAG = "AppMainActivityV52";

    private TextView syncTimeTxt;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Loads app data once at creation; the preloadData call that follows is an empty override
        // here.
        dataSource.reloadApp();

        preloadData();

        // Registered in onCreate and removed in onDestroy, so the backup-time text updates even
        // while the screen is paused.
        registerCommonReceiver();
    }

    @Override
    protected void onDestroy() {
        unregisterCommonReceiver();
        super.onDestroy();
    }

    @Override
    protected void initUI() {
        // Assigns the localView, cloudView and number fields used by the base class. The ids
        // registered here are the ones onClickViewId switches on.
        syncTimeTxt = (TextView) findViewById(R.id.sync_txt);
        findViewById(R.id.btn_start_bakup).setOnClickListener(this);
        findViewById(R.id.backup_manage).setOnClickListener(this);
        findViewById(R.id.restore_button).setOnClickListener(this);
        localView = findViewById(R.id.local_layout);
        cloudView = findViewById(R.id.cloud_layout);
        localNumber = (TextView) findViewById(R.id.number_local);
        cloudNumber = (TextView) findViewById(R.id.number_cloud);

        localView.setOnClickListener(this);
        cloudView.setOnClickListener(this);
    }

    /**
     * Set when read-storage permission was missing on a resume. The next resume with permission
     * granted performs an extra reload, on top of the reload refreshStatus always does.
     */
    private boolean needReloadData = false;
    @Override
    public void onResume() {
        super.onResume();
        if (PermissionM.isAllGrantedEx(AppMainActivityV52.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
            if (needReloadData) {
                dataSource.reloadApp();
            }
            needReloadData = false;
        }else {
            needReloadData = true;
        }
        // Runs on every resume, so the backup time and app data are refreshed whenever the screen
        // returns to the foreground.
        refreshStatus();
    }

    private void refreshStatus() {
        refreshSyncTime();
        dataSource.reloadApp();
    }

    private void refreshSyncTime() {
        // A missing setting defaults to 0. Any value of 0 or less shows the "none" text; a
        // positive value is formatted by StringUtils.getBackupFormatTime.
        long readLong = SettingTools.readLong("app_last_backup_time", 0);
        String syncText;
        if (readLong <= 0) {
            syncText = getString(R.string.last_backup_time_none);
        } else {
            syncText = getString(R.string.last_backup_time, StringUtils.getBackupFormatTime(readLong));
        }
        syncTimeTxt.setText(syncText);
    }

    @Override
    protected void onClickViewId(int viewId) {
        // backup_manage and cloud_layout both open the manage screen. local_layout goes through
        // the permission-gated backup path with isBackup false.
        switch (viewId) {
            case R.id.btn_start_bakup:
                onClickBackup();
                break;
            case R.id.backup_manage:
                goBackupManage();
                break;
            case R.id.cloud_layout:
                goBackupManage();
                break;
            case R.id.restore_button:
                onClickRestore();
                break;
            case R.id.local_layout:
                onClickLocalNumber();
                break;
            default:
                break;
        }
    }

    /**
     * Registered with registerReceiver rather than LocalBroadcastManager. The action is prefixed
     * with the package name.
     */
    private BroadcastReceiver mFinishBackupReceiver = null;
    private void registerCommonReceiver() {
        if (mFinishBackupReceiver == null) {
            mFinishBackupReceiver = new BroadcastReceiver() {
                public void onReceive(Context context, Intent intent) {
                    if (intent == null) {
                        return;
                    }

                    if(getBackupFinishAction().equals(intent.getAction())) {
                        refreshSyncTime();
                    }
                }
            };

            IntentFilter filter = new IntentFilter();
            filter.addAction(getBackupFinishAction());
            registerReceiver(mFinishBackupReceiver, filter);
        }
    }

    private String getBackupFinishAction() {
        // Example: for package "a.b", the action becomes "a.b.app.backupFinish"; the filter and
        // the receiver's check both call this method.
        return getPackageName() + ".app.backupFinish";
    }

    private void unregisterCommonReceiver() {
        if(mFinishBackupReceiver != null) {
            unregisterReceiver(mFinishBackupReceiver);
            // Cleared so a second call is harmless and a later registration starts fresh.
            mFinishBackupReceiver = null;
        }
    }

    @Override
    protected void onClickLocalNumber() {
        // Opens the same backup screen as the backup button, but is tracked as "SeeLocal".
        showPermission(false);
    }

    @Override
    protected void onClickCloudNumber() {
        V5TraceEx.INSTANCE.clickEvent("__Page__", "App",
            "SeeOnline", null, null, null);
        Intent intent = new Intent(this, AppManageActivityV52.class);
        startActivity(intent);
    }

    @Override
    protected void onClickRestore() {
        // Requires both read and write storage permissions. The restore screen opens only from
        // onGetPermission or when both permissions are already granted.
        if (!PermissionM.isAllGrantedEx(this,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHelper.showPermission(this,getResources().getString(R.string.v52_photo_permission_dialog_title),
                    getResources().getString(R.string.v53_app_restore_permisssion_dilog_content),
                    5, new PermissionHelper.PermissionDialogInterface() {
                        @Override
                        public void onCancleAppDialog() {
                            V5TraceEx.INSTANCE.clickEventWindow("App", "Give_Up",
                                "App", "NO_Authority", null);
                        }

                        @Override
                        public void onCancleSystemDialog() {
                            V5TraceEx.INSTANCE.clickEventWindow("App",
                                "To_Authorize", "App", "NO_Authority", null);
                        }

                        @Override
                        public void onGetPermission() {
                            V5TraceEx.INSTANCE.clickEventWindow("App",
                                "To_Authorize", "App", "NO_Authority", null);
                            V5TraceEx.INSTANCE.clickEvent("__Page__", "App",
                                "Down", null, null, null);
                            Intent intent = new Intent(AppMainActivityV52.this, AppRestoreActivityV52.class);
                            startActivity(intent);
                        }
                    });
            // The dialog-shown event is logged each time the permission prompt is requested.
            V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__",
                "App", "NO_Authority", "App", null);
        }else {
            V5TraceEx.INSTANCE.clickEvent("__Page__", "App",
                "Down", null, null, null);
            Intent intent = new Intent(this, AppRestoreActivityV52.class);
            startActivity(intent);
        }

    }

    @Override
    protected void onClickBackup() {
        showPermission(true);
    }

    @Override
    protected void gotoTaskList() {
        // The tracking event is sent after the base class has started the task list.
        super.gotoTaskList();
        V5TraceEx.INSTANCE.clickEvent("__Page__", "App",
            "Detail", null, null, null);
    }

    @Override
    protected void onClearCachedData() {

    }

    @Override
    protected void onRefreshNumber(int menuId, Map<String, String> dataMap) {
        // menuId 0 refreshes both counts, 11 refreshes only the local count and 17 only the cloud
        // count. Example: 17 updates the cloud number alone.
        if(menuId == 11 || menuId == 0) {
            // 应用未授权， 本地应用数目显示“未授权”
            if (!PermissionM.isAllGrantedEx(AppMainActivityV52.this, Manifest.permission.READ_EXTERNAL_STORAGE)) {
                // Without read-storage permission, the local card shows the "no permission" text
                // instead of the count from dataMap.
                setLocalNumber(getResources().getString(R.string.v53_no_permission));
            } else {
                setLocalNumber(dataMap.get("APP_LOCAL"));
            }
        }
        if(menuId == 17 || menuId == 0) {
            setCloudNumber(dataMap.get("APP_REMOTE"));
        }
    }

    @Override
    protected void preloadData() {
        // No need to preload app
    }

    @Override
    protected int getTaskMod() {
        return 3;
    }

    // 获取显示界面
    protected int getContentViewId() {
        return R.layout.v52_app_main;
    }

    protected boolean shouldShowTaskListButton() {
        return false;
    }

    protected int getTopImgId() {
        return R.drawable.app_top_logo;
    }

    protected int getTitleId() { return R.string.app_title; }

    private void doBackup(boolean isBackup) {
        // Both cases open AppBackupActivityV52. isBackup only switches the event name between "Up"
        // and "SeeLocal".
        V5TraceEx.INSTANCE.clickEvent("__Page__", "App",
            isBackup ?  "Up" : "SeeLocal", null, null, null);
        Intent intent = new Intent(this, AppBackupActivityV52.class);
        startActivity(intent);
    }

    private void goBackupManage() {
        V5TraceEx.INSTANCE.clickEvent("__Page__", "App",
            "SeeOnline", null, null, null);
        Intent intent = new Intent(this, AppManageActivityV52.class);
        startActivity(intent);
    }

    private void showPermission(final boolean isBackup) {
        // Uses the same two-permission check as onClickRestore, but with the default dialog text.
        if (!PermissionM.isAllGrantedEx(this,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
            PermissionHelper.showPermission(this, 5,
                    new PermissionHelper.PermissionDialogInterface() {
                        @Override
                        public void onCancleAppDialog() {
                            V5TraceEx.INSTANCE.clickEventWindow("App", "Give_Up",
                                "App", "NO_Authority", null);
                        }

                        @Override
                        public void onCancleSystemDialog() {
                            V5TraceEx.INSTANCE.clickEventWindow("App",
                                "To_Authorize", "App", "NO_Authority", null);
                        }

                        @Override
                        public void onGetPermission() {
                            V5TraceEx.INSTANCE.clickEventWindow("App",
                                "To_Authorize", "App", "NO_Authority", null);
                            // App data is reloaded right after the grant, before the backup screen
                            // opens, so counts can reflect the newly granted access.
                            dataSource.reloadApp();
                            doBackup(isBackup);
                        }
                    });
            V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__",
                "App", "NO_Authority", "App", null);
        }else {
            doBackup(isBackup);
        }
    }

    @Override
    public String pageNameReport() {
        return "App";
    }


}
