/*
 * A menu screen whose buttons open other features: app, app-data and call-log screens, one-key
 * cloud backup and restore, SD card backup, disk backup, and a 2D barcode scanner. onCreate builds
 * the top bar and wires the buttons. Each onResume registers a statistics listener that swaps the
 * top-bar account icon, runs a four-step Job that shows or hides the disk item and fills in its
 * quota text, and refreshes the task badge. onPause removes the listener again. The cloud backup
 * and restore buttons are gated by LoginAuthenticator, and login failures are reported through
 * processAuthFail.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.biz.trans.PTCaptureActivity;
import com.lenovo.leos.cloud.biz.trans.PTTracer;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.activity.AppDataMainActivity;
import com.lenovo.leos.cloud.sync.appv2.activity.AppMainActivity;
import com.lenovo.leos.cloud.sync.calllog.activity.CalllogMainActivity;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.v4.LeNoteDownloadActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.v4.MainTopBar;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.v4.SettingItemBase;
import com.lenovo.leos.cloud.sync.disk.activity.DiskMainActivity;
import com.lenovo.leos.cloud.sync.disk.manager.impl.CloudDiskMgrImpl;
import com.lenovo.leos.cloud.sync.disk.mode.YPUserInfo;
import com.lenovo.leos.cloud.sync.disk.task.DiskSyncDataChooser;
import com.lenovo.leos.cloud.sync.disk.util.DiskAccountUtil;
import com.lenovo.leos.cloud.sync.disk.util.DiskReaperUtil;
import com.lenovo.leos.cloud.sync.launch.MainActivity;
import com.lenovo.leos.cloud.sync.onekey.activity.CloudOnekeyBackupActivity;
import com.lenovo.leos.cloud.sync.onekey.activity.CloudOnekeyRestoreActivity;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;
import com.lenovo.leos.cloud.sync.sdcard.activity.SDCardMainActivity;
import com.lenovo.leos.cloud.sync.sdcard.manager.SdcardTaskHolderManager;

import java.util.Map;

/**
 * Serves as the click listener for its own menu items, and reports the page name "more" for
 * tracing.
 */
public class MoreFunctionActivity extends SyncReaperActivity implements OnClickListener, ISupportPageReport {
    /**
     * Checks login before the one-key cloud backup and restore screens are opened.
     */
    private LoginAuthenticator loginAuthenticator;
    /**
     * Decides both whether the itnote item is visible and whether a click on it does anything;
     * checkLeNoteParam sets it before initView reads it.
     */
    private boolean mNeedLeNote;
    /**
     * Shared statistics source; this screen's listener is added and removed under the class name
     * as key.
     */
    private StatisticsInfoDataSource dataSource;
    private MainTopBar topBar;
    /**
     * Task badge in the top bar; its visibility is reset on every onResume.
     */
    private View mBadgeView;
    /**
     * Image button in the top bar that opens the task status list.
     */
    private View mFileSyncView;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // The order matters: checkLeNoteParam must run before initView reads mNeedLeNote, and
        // initTopBar must set topBar and mBadgeView before onResume or the statistics listener use
        // them.
        setContentView(R.layout.more_function_layout);
        dataSource = StatisticsInfoDataSource.getInstance(getApplicationContext());
        loginAuthenticator = new LoginAuthenticator(this);
        checkLeNoteParam();
        initTopBar();
        initView();
        
    }
    
    private void checkLeNoteParam() {
        // The LeNote entry is always disabled.
    	mNeedLeNote = false;
    }
    
    @Override
    protected void onStart() {
    	super.onStart();
    }
    
    /**
     * Wires the fixed menu items to onClick. backup_to_disk is left out here; onResume wires it
     * only when a disk account exists.
     */
    private void initView() {
        findViewById(R.id.app_btn).setOnClickListener(this);
        findViewById(R.id.calllog_btn).setOnClickListener(this);
        findViewById(R.id.appdata_btn).setOnClickListener(this);
        findViewById(R.id.backup_all).setOnClickListener(this);
        findViewById(R.id.restore_all).setOnClickListener(this);
        findViewById(R.id.sdcard_backup).setOnClickListener(this);
        
        findViewById(R.id.barcode2d_scan).setOnClickListener(this);
        if(mNeedLeNote){
        	findViewById(R.id.itnote).setVisibility(View.VISIBLE);
        	findViewById(R.id.itnote).setOnClickListener(this);
        }else{
        	findViewById(R.id.itnote).setVisibility(View.GONE);
        }
    }
    
    /**
     * Sets up the top bar with the offline account icon, which updateLoginState later swaps. The
     * right button opens the account page, the left one toggles the side menu, and the task-list
     * button opens the task list.
     */
    private void initTopBar(){
        topBar = (MainTopBar) findViewById(R.id.main_top_bar);
        topBar.initInflater();
        topBar.showClipTop();
        topBar.setTitle(R.string.more_function_title);
        topBar.setRightImageButtonDrawable(R.drawable.v4_right_icon_offline);
        topBar.showRightImageBtn(true);
        topBar.rightImageButton.setOnClickListener(loginClickListener);
        
        topBar.setLeftImageButtonDrawable(R.drawable.v4_menu_left_icon);
        topBar.setOnClickLeftlistener(new OnClickListener(){
            @Override
            public void onClick(View arg0) {
                toggleMenu();
            }
        });
        
        mBadgeView = topBar.findViewById(R.id.task_badge_view);
        mFileSyncView = findViewById(R.id.task_list_image_btn);
        mFileSyncView.setVisibility(View.VISIBLE);
        mFileSyncView.setOnClickListener(new OnClickListener(){
            @Override
            public void onClick(View v) {
                gotoTaskList();
            }
        });
    }
    
    /**
     * Starts the task status list in a new task, then sends the action_finish_task broadcast.
     */
    private void gotoTaskList(){
        Intent intent = new Intent(this, TaskStatusListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        sendBroadcast(new Intent("action_finish_task"));
    }
    
    /**
     * Acts only when this activity is hosted inside a MainActivity parent; with no parent or
     * another parent type, the left button does nothing.
     */
    private void toggleMenu(){
        Activity parent = getParent();
        if (parent != null){
            if (parent instanceof MainActivity){
                ((MainActivity)parent).toggleSlide(true);
            }
        }
    }
    
    /**
     * Adds the running counts for both argument values. For example, 1 + 0 = 1 is above zero, so
     * the user is first asked to confirm, with toAccountPageReal as the follow-up Runnable; 0 + 0
     * opens the account page at once.
     */
    protected OnClickListener loginClickListener = new OnClickListener() {
        @Override
        public void onClick(View arg0) {
            if ((DiskSyncDataChooser.getRunningCount(true) + DiskSyncDataChooser.getRunningCount(false)) > 0){
                DiskAccountUtil.promtAccountQuit(MoreFunctionActivity.this,new Runnable(){

                    @Override
                    public void run() {
                        toAccountPageReal();   
                    }
                });
            }else{
                toAccountPageReal();   
            }
        }
    };
    
    /**
     * Clears the password-passed flag before showing the account page, then applies the slide-in
     * animation for the transition.
     */
    private void toAccountPageReal(){
        ApplicationUtil.setPasswordPassed(false);
        LsfWrapper.showAccountPage(MoreFunctionActivity.this);
        this.overridePendingTransition(R.anim.common_slide_right_in, R.anim.common_slide_left_out);
    }
    
    /**
     * Removes the listener before super.onPause, pairing with the registration in onResume, so
     * account changes update the icon only while this screen is resumed.
     */
    @Override
    public void onPause() {
        unregisterStatisticsListener();
        super.onPause();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        registerStatisticsListener();
        
        // Captured as final so the Job steps below can change it after onResume returns.
        final SettingItemBase settingItemBase = (SettingItemBase) findViewById(R.id.backup_to_disk);
        
        // Four chained steps, each one's return value passed as the next one's input: check that a
        // disk account exists, show or hide the disk item, fetch account info only when one
        // exists, then write the quota text.
        new Job().addFirstSetp(new IoJobStep<Void, Boolean>(){

            @Override
            public Boolean execute(Void input) {
                return DiskAccountUtil.checkDiskAccountExistSync();
            }
            
        }, null).addNextStep(new UiJobStep<Boolean, Boolean>(){

            @Override
            public Boolean execute(Boolean input) {
                // With an account, the item becomes visible and clickable through onClick; without
                // one it is hidden, and its click listener is never set here.
                if(input){
                    settingItemBase.setVisibility(View.VISIBLE);
                    settingItemBase.setOnClickListener(MoreFunctionActivity.this);
                }else{
                    settingItemBase.setVisibility(View.GONE);
                }
                return input;
            }
            
        }).addNextStep(new IoJobStep<Boolean, YPUserInfo>(){

            @Override
            public YPUserInfo execute(Boolean input) {
                // Returns null when no account exists, so the last step leaves the tip text
                // untouched.
                return !input? null:CloudDiskMgrImpl.getInstance().getAccountInfo();
            }
            
        }).addNextStep(new UiJobStep<YPUserInfo, Void>(){

            @Override
            public Void execute(YPUserInfo input) {
                if(input != null){
                    // A negative quota counts as a failed info fetch. Otherwise the text is the
                    // formatted used size and quota, such as used 1 GB out of quota 5 GB.
                    if (input.getQuota() < 0) {
                            settingItemBase.setTipText(getString(R.string.disk_tip_get_info_failed));
                    } else {
                        settingItemBase.setTipText(String.format(getString(R.string.disk_info_format), 
                        		StringUtils.formatFileSize(input.getUsed()), StringUtils.formatFileSize(input.getQuota())));
                    }
                }
                return null;
            }
            
        }).beginJob();
        
        // The badge shows whenever TaskHoldersManager reports a running task for the true
        // argument, and is hidden otherwise.
        if(TaskHoldersManager.isTaskRunning(true)){
            mBadgeView.setVisibility(View.VISIBLE);
        }else{
            mBadgeView.setVisibility(View.GONE);
        }
    }
    
    /**
     * Registers under the class name, the same key that unregisterStatisticsListener removes. The
     * callback posts to the UI thread before touching topBar, because the thread it is called on
     * is not fixed here.
     */
    private void registerStatisticsListener() {
        dataSource.addDataChangeListener(getClass().getName(), new StatisticsInfoDataSource.DataChangeListener(){

            @Override
            public void onDataChange(final int type, final Map<String, String> statisticsData) {
                
                runOnUiThread(new Runnable() {
                    public void run() {
                        // type 1 is the account change notification
                        if (type == 1) {
                            String userName = statisticsData.get("USERNAME");
                            updateLoginState(userName);
                        }
                    }
                });
            }
        });
    }

    /**
     * A null or empty account name shows the offline icon; any other name shows the online icon.
     */
    protected void updateLoginState(String accountName) {
        if(TextUtils.isEmpty(accountName)){
            topBar.setRightImageButtonDrawable(R.drawable.v4_right_icon_offline);
        }else{
            topBar.setRightImageButtonDrawable(R.drawable.v4_right_icon_online);
        }
    }
    
    private void unregisterStatisticsListener() {
        dataSource.removeDataChangeListener(getClass().getName());
    }

    /**
     * Dispatches by view id; ids with no case are ignored.
     */
    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            case R.id.app_btn:
                Intent intent = new Intent(this, AppMainActivity.class);
                startActivity(intent);
                break;
            case R.id.appdata_btn:
                Intent intent_appdata = new Intent(this, AppDataMainActivity.class);
                startActivity(intent_appdata);
                break;
            case R.id.calllog_btn:
                Intent intent_calllog = new Intent(this, CalllogMainActivity.class);
                startActivity(intent_calllog);
                break;
            // Opens the note app by its launch intent. Any exception while getting or starting
            // that intent falls back to the download screen. With mNeedLeNote false this case does
            // nothing.
            case R.id.itnote:
                if(mNeedLeNote){
                    Intent intentNote;
                    try {
                        intentNote = this.getPackageManager().getLaunchIntentForPackage("com.lenovo.supernote");
                        startActivity(intentNote);
                    } catch (Exception e) {
                        startActivity(new Intent(this, LeNoteDownloadActivity.class));
                    }
                }
                break;
            case R.id.backup_all:
                // Passes an empty string to hasLogin. On success, it stops the automatic image
                // checksum comparison before opening the one-key backup screen; a failure goes to
                // processAuthFail.
                loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                    @Override
                    public void onSuccess(String token, String userName) {
                        AutoImageChecksumFactory.getInstance().stopCompare();
                        Intent backup_all = new Intent(MoreFunctionActivity.this, CloudOnekeyBackupActivity.class);
                        startActivity(backup_all);
                    }

                    @Override
                    public void onFail(int statusCode, String statusMsg) {
                        processAuthFail(statusCode,statusMsg);
                    }

                    @Override
                    public void onServerUnReachable() {
                    }
                });
                break;
            case R.id.restore_all:
                // Same login gate as backup_all, but it opens the one-key restore screen and does
                // not stop the checksum comparison.
                loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                    @Override
                    public void onSuccess(String token, String userName) {
                        Intent intent = new Intent(MoreFunctionActivity.this, CloudOnekeyRestoreActivity.class);
                        startActivity(intent);
                    }

                    @Override
                    public void onFail(int statusCode, String statusMsg) {
                        processAuthFail(statusCode,statusMsg);
                    }

                    @Override
                    public void onServerUnReachable() {
                    }
                });
                break;
            case R.id.sdcard_backup:
            	// Refuses to start while any SD card task, or any task counted by
            	// TaskHoldersManager for the true argument, is running; the user gets a toast
            	// instead.
            	if(SdcardTaskHolderManager.isTaskRunning() || TaskHoldersManager.isTaskRunning(true)){
            		ToastUtil.showMessage(this, getString(R.string.onekey_running_msg));
            		return;
            	}
                // Without write access to external storage, it shows the permission dialog and
                // stops there, so SDCardMainActivity is never opened.
                if(!PermissionUtil.checkPermissionGranted(getApplicationContext(), "android.permission.WRITE_EXTERNAL_STORAGE")){
                    String operation = getString(R.string.more_function_sdcard_backup);
                    showPermissionTip(operation);
                    return;
                }
                startActivity(new Intent(this, SDCardMainActivity.class));
                break;
            // Reachable only after onResume has found a disk account and attached this listener.
            // After starting DiskMainActivity it records the entry through DiskReaperUtil.
            case R.id.backup_to_disk:
                Intent backupDiskIntent = new Intent();
                backupDiskIntent.setClass(this, DiskMainActivity.class);
                startActivity(backupDiskIntent);
                this.overridePendingTransition(R.anim.common_slide_right_in, R.anim.common_slide_right_out);
                DiskReaperUtil.reaperDiskEnterFromMenu(this);
                break;
            case R.id.barcode2d_scan:
                // Logs the click as "switch" on the page named by pageNameReport before opening
                // the scanner.
                PTTracer.INSTANCE.clickBtn("switch", this.pageNameReport(), null);
                Intent intent2dScan = new Intent();
                intent2dScan.setClass(this, PTCaptureActivity.class);
                startActivity(intent2dScan);
                break;
        }
    }
    
    @Override
    public String pageNameReport() {
        return "more";
    }
    
    /**
     * Shows a tip dialog naming the blocked operation. Only the positive button acts, opening the
     * system's application-management settings; cancel just closes the dialog.
     */
    protected void showPermissionTip(String operationName) {
        
        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
            	if(DialogInterface.BUTTON_POSITIVE == which) {
            		Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_APPLICATIONS_SETTINGS);
                    startActivity(intent);
            	}
            }
        };
        
        DialogUtil.showTipDialog(this, getText(R.string.dialog_reminder), getString(R.string.permission_needed_tip, operationName),
                getText(R.string.netsetting), getText(R.string.text_cancel), false, listener);
    }
    
    /**
     * Posts to the UI thread because it may be called from a login callback on another thread. Any
     * code other than 1 or 2 shows statusMsg as a toast, and only when it is not empty.
     */
    protected void processAuthFail(final int statusCode,final String statusMsg){
    	runOnUiThread(new Runnable() {
            public void run() {
            	// Code 2 shows only this fixed message.
            	if(statusCode == 2) {
            		String msg = getString(R.string.lenovouser_psauthen_error9);
            		ToastUtil.showMessage(MoreFunctionActivity.this, msg);
            	} else if(statusCode == 1){ // 1 signals a network failure
                	Utility.showNetDialog(MoreFunctionActivity.this);
                }else{
                    if(!TextUtils.isEmpty(statusMsg))
                        ToastUtil.showMessage(MoreFunctionActivity.this, statusMsg);
                }
                
            }
        });
    }

}
