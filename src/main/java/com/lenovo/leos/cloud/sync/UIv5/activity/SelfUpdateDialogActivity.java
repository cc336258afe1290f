/*
 * Shows a self-update dialog with three panels (update notice, download progress, install prompt),
 * picked by the "type" int extra, for a SelfUpgradeInfo detached from the launching intent.
 * Choosing to upgrade calls SelfUpdateMaster.startDownload with a listener. The listener posts
 * each callback to the UI thread, where it either moves the progress bar or, on success, closes
 * the dialog. Forced updates hide the cancel buttons in the cloud-service layout, need a quick
 * double back press, and send a local ACTION_FINISH_ALL_ACTIVITY. broadcast when the dialog
 * closes. Shows and clicks are reported through V5TraceEx with a page from the "pageReport" extra
 * and a source label from the upgrade info.
 */
package com.lenovo.leos.cloud.sync.UIv5.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.SystemClock;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.base.lib.ex.ApkEx;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.BuildInfo;
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpdateDownloader;
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpdateInstaller;
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpdateMaster;
import com.lenovo.leos.cloud.sync.common.upgrade.SelfUpgradeInfo;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

/**
 * 自更新的提示、下载和安装界面
 */
public class SelfUpdateDialogActivity extends Activity implements View.OnClickListener{

    private static final String TAG = "SelfUpdateDialogActivity";
    /**
     * Chooses the layout and which widgets are looked up. In the other layout updateMsgOkForce,
     * updateInstallOk and updateInstallCancel stay null, so every use of them is guarded by this
     * flag.
     */
    private boolean cloudService;
    /**
     * Starts true and is cleared only in onDestroy, so progress callbacks that arrive after
     * destruction are dropped. onResume and onPause leave it alone.
     */
    private boolean resumed = true;
    private View updateMsgView;
    private View updateInstallDescView;
    private TextView updateMsgTitle;
    private TextView versionOld;
    private TextView versionNew;
    private TextView versionDesc;
    private TextView updateInstallTitle;
    private TextView updateInstallDesc;
    private TextView updateDownloadStatus;
    private ProgressBar updateDownloadProgressbar;
    private View updateInstallView;
    private TextView updateMsgOk;
    private TextView updateMsgCancel;
    private TextView updateInstallOk;
    private TextView updateMsgOkForce;
    private TextView updateInstallOkForce;
    private TextView updateInstallCancel;
    private View updateDownloadView;
    private SelfUpgradeInfo selfUpgradeInfo;
    private String source;
    /**
     * Makes initUI a one-time step even if it is called again.
     */
    private boolean uiInited;
    /**
     * Both callbacks hop to the UI thread with runOnUiThread before touching any view.
     */
    private SelfUpdateDownloader.ProgressListener progressListener = new SelfUpdateDownloader.ProgressListener() {
        @Override
        public void onProgress(final long current, final long total) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if(resumed){
                        // The product is computed in long before the cast. For example, current
                        // 512 of total 2048 gives 25. A total of 0 or less gives 0 instead of
                        // dividing by zero.
                        int percent = total > 0 ? (int)(current * 100 /total) : 0;
                        showDownloadProgress(percent);
                    }
                }
            });
        }

        @Override
        public void onResult(final boolean downloadSuccess) {
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike progress, the result is not gated by resumed.
                    showDownloadResult(downloadSuccess);
                }
            });
        }
    };
    /**
     * Last percent drawn. It survives a failed download so the failure view can show it as
     * secondary progress.
     */
    private int currentPercent = 0;
    /**
     * Time of the first back press in forced mode; 0 means no press is pending.
     */
    private long lastClickTime = 0;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        cloudService = BuildInfo.isCloudService();
        if (cloudService) {
            setContentView(R.layout.v5_selfupdatedialog_cloudservice);
        } else {
            setContentView(R.layout.v5_selfupdatedialog);
        }
        // Views must exist before handleIntent, because handleDialogType and the show methods
        // write to them.
        initUI();
        handleIntent(getIntent());
    };
    
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // The activity can be reused. A new intent carrying upgrade info replaces the current one
        // and its panel. One without info keeps what is shown.
        handleIntent(intent);
    }
    
    protected void onDestroy() {
        super.onDestroy();
        resumed = false;
    };

    protected void initUI() {
        if (uiInited) {
            return;
        }
        uiInited = true;
        updateMsgView = findViewById(R.id.update_msg_view);
        updateMsgTitle = (TextView) findViewById(R.id.update_msg_title);
        versionOld = (TextView) findViewById(R.id.update_msg_version_old);
        versionNew = (TextView) findViewById(R.id.update_msg_version_new);
        versionDesc = (TextView) findViewById(R.id.update_msg_desc);
        updateMsgCancel = (TextView) findViewById(R.id.update_msg_cancel);
        updateMsgCancel.setOnClickListener(this);
        updateMsgOk = (TextView) findViewById(R.id.update_msg_ok);
        updateMsgOk.setOnClickListener(this);
        if (cloudService) {
            updateMsgOkForce = (TextView) findViewById(R.id.update_msg_ok_force);
            // The layout may lack this button, hence the null check.
            if (updateMsgOkForce != null) {
                updateMsgOkForce.setOnClickListener(this);
            }
        }

        updateInstallView = findViewById(R.id.update_install_view);
        updateInstallTitle = (TextView) findViewById(R.id.update_install_title);
        updateInstallDescView = findViewById(R.id.update_install_desc_view);
        updateInstallDesc = (TextView) findViewById(R.id.update_install_desc);
        if (cloudService) {
            updateInstallCancel = (TextView) findViewById(R.id.update_install_cancel);
            updateInstallCancel.setOnClickListener(this);
            updateInstallOk = (TextView) findViewById(R.id.update_install_ok);
            updateInstallOk.setOnClickListener(this);
        }
        // Looked up in both layouts, so the forced install button is always wired.
        updateInstallOkForce = (TextView) findViewById(R.id.update_install_ok_force);
        updateInstallOkForce.setOnClickListener(this);

        updateDownloadView = findViewById(R.id.update_downlaod_view);
        updateDownloadStatus = (TextView) findViewById(R.id.update_download_status);
        // The status text doubles as a retry button. It is enabled only after a failure.
        updateDownloadStatus.setOnClickListener(this);
        updateDownloadProgressbar = (ProgressBar) findViewById(R.id.update_download_progress);
    }
    
    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void handleIntent(Intent intent) {
        if(intent != null){
            // If the intent has no upgrade info, the earlier info and panel stay. The activity
            // closes only when no info has ever arrived. A missing "type" defaults to 0, which
            // matches no panel case.
            SelfUpgradeInfo intentSelfUpgradeInfo = SelfUpgradeInfo.detach(intent);
            source = intent.getStringExtra("pageReport");
            if(intentSelfUpgradeInfo != null){
                selfUpgradeInfo = intentSelfUpgradeInfo;
                int type = intent.getIntExtra("type", 0);
                handleDialogType(type);
            }
        }
        if(selfUpgradeInfo == null){
            finish();
        }
    }
    
    /**
     * Type 1 shows the notice, 2 the install prompt, 3 the download panel. Each case makes exactly
     * one panel visible, and any other value changes nothing.
     */
    private void handleDialogType(int type) {
        switch(type){
        case 1:
            updateMsgView.setVisibility(View.VISIBLE);
            updateInstallView.setVisibility(View.GONE);
            updateDownloadView.setVisibility(View.GONE);
            showUpdateMsg();
            break;
        case 2:
            updateMsgView.setVisibility(View.GONE);
            updateInstallView.setVisibility(View.VISIBLE);
            updateDownloadView.setVisibility(View.GONE);
            showInstallView();
            break;
        case 3:
            updateMsgView.setVisibility(View.GONE);
            updateInstallView.setVisibility(View.GONE);
            updateDownloadView.setVisibility(View.VISIBLE);
            break;
        }
    }
    
    private void showUpdateMsg() {
        V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", resolvePage(), "Update_version", resolveSource(), null);
        if (cloudService) {
            versionNew.setText(getString(R.string.sudialog_cloudservice_hasnew, selfUpgradeInfo.getAppVersionName()));
        } else {
            updateMsgTitle.setText(getString(R.string.sudialog_title, ApkEx.getAppName()));
            versionOld.setText(ApkEx.getVersion());
            versionNew.setText(selfUpgradeInfo.getAppVersionName());
        }
        
        // The description is treated as HTML markup.
        versionDesc.setText(Html.fromHtml(selfUpgradeInfo.getUpgradeDesc()));
        
        // Forced updates swap the OK/cancel pair for the single force button.
        if (cloudService) {
            if(selfUpgradeInfo.isForce()){
                updateMsgOk.setVisibility(View.GONE);
                updateMsgCancel.setVisibility(View.GONE);
                updateMsgOkForce.setVisibility(View.VISIBLE);
            }else{
                updateMsgOk.setVisibility(View.VISIBLE);
                updateMsgCancel.setVisibility(View.VISIBLE);
                updateMsgOkForce.setVisibility(View.GONE);
            }
        }
    }

    private void showInstallView() {
        V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", resolvePage(), "Xpress_install", resolveSource(), null);
        if (cloudService) {
            updateInstallTitle.setText(Html.fromHtml(getString(R.string.sudialog_install_desc_cloudservice, selfUpgradeInfo.getAppVersionName())));
        } else {
            updateInstallTitle.setText(Html.fromHtml(getString(R.string.sudialog_install_desc, ApkEx.getAppName(), selfUpgradeInfo.getAppVersionName())));
        }
        // The changelog appears on the install prompt only for forced updates.
        if(selfUpgradeInfo.isForce()){
            updateInstallDescView.setVisibility(View.VISIBLE);
            updateInstallDesc.setText(Html.fromHtml(selfUpgradeInfo.getUpgradeDesc()));
        }else{
            updateInstallDescView.setVisibility(View.GONE);
        }
        
        if (cloudService) {
            if(selfUpgradeInfo.isForce()){
                updateInstallCancel.setVisibility(View.GONE);
                updateInstallOk.setVisibility(View.GONE);
                updateInstallOkForce.setVisibility(View.VISIBLE);
            }else{
                updateInstallCancel.setVisibility(View.VISIBLE);
                updateInstallOk.setVisibility(View.VISIBLE);
                updateInstallOkForce.setVisibility(View.GONE);
            }
        }
    }
    
    private void showDownloadProgress(int percent){
        // Redraws only when the value changes. Resetting secondary progress to 0 clears the marker
        // left by a failed attempt.
        if(currentPercent != percent){
            currentPercent = percent;
            updateDownloadProgressbar.setProgress(percent);
            updateDownloadProgressbar.setSecondaryProgress(0);
        }
    }
    
    private void showDownloadResult(boolean downloadSuccess){
        // On success a forced update also tells all activities to close. On failure the error text
        // is shown and retry is enabled. The reached percent moves to secondary progress, so a
        // failure at 40 shows an empty bar with a 40 marker.
        if(downloadSuccess){
            if(selfUpgradeInfo.isForce()){
                sendExitBroadCast();
            }
            finish();
        }else{
            updateDownloadStatus.setText(Html.fromHtml(getString(cloudService ? R.string.sudialog_download_error_cloudservice : R.string.sudialog_download_error)));
            updateDownloadStatus.setEnabled(true);
            updateDownloadProgressbar.setProgress(0);
            updateDownloadProgressbar.setSecondaryProgress(currentPercent);
        }
    }
    
    private void startDownload() {
        handleDialogType(3);
        showDownloadProgress(currentPercent);
        // Disabling the status text stops a second tap from starting another download while one
        // runs.
        updateDownloadStatus.setEnabled(false);
        updateDownloadStatus.setText(cloudService ? getString(R.string.sudialog_download_desc_cloudservice) : getString(R.string.sudialog_download_desc, ApkEx.getAppName()));
        SelfUpdateMaster.startDownload(4, selfUpgradeInfo, progressListener);
    }

    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Only the back key is handled here; every other key returns false and is left unconsumed.
        if(keyCode == KeyEvent.KEYCODE_BACK){
            return onBack();
        }
        return false;
    }
    
    // 强制更新时需在500ms内连按两次返回键才退出
    private boolean onBack(){
        // Without a forced update the first press closes. With one, a first press at 1000 ms is
        // stored. A second press at 1300 ms (before 1500) exits and broadcasts. A press at 1700 ms
        // restarts the window from 1700.
        boolean finish = true;
        if(selfUpgradeInfo.isForce()){
            finish = false;
            if(lastClickTime == 0){
                lastClickTime = SystemClock.elapsedRealtime();
            }else{
                if(SystemClock.elapsedRealtime() < lastClickTime + 500){
                    finish = true;
                    sendExitBroadCast();
                }else{
                    lastClickTime = SystemClock.elapsedRealtime();
                }
            }
        }
        if(finish){
            // Closing runs after 100 ms and is skipped if the activity is already finishing.
            // Returning true always keeps the default back handling from running.
            ThreadUtil.runOnUiThread(100, new Runnable(){
                public void run() {
                    if (!isFinishing()) {
                        finish();
                    }
                }
            });
        }
        return true;
    }
    
    private void sendExitBroadCast(){
        // Sent after a 100 ms delay. Receivers must register the exact action string, trailing dot
        // included.
        ThreadUtil.runOnUiThread(100, new Runnable(){
            public void run() {
                LocalBroadcastManager.getInstance(SelfUpdateDialogActivity.this).sendBroadcast(new Intent("ACTION_FINISH_ALL_ACTIVITY."));
            }
        });
    }

    /**
     * Maps source codes to tracking labels: 1 enter, 2 exit, 3 noti, anything else check, and no
     * info at all gives unknown.
     */
    private String resolveSource(){
        if (selfUpgradeInfo == null){
            return "unknown";
        }
        int src = selfUpgradeInfo.getSource();
        switch (src){
            case 1:
                return "enter";
            case 2:
                return "exit";
            case 3:
                return "noti";
            default:
                return "check";
        }
    }

    private String resolvePage(){
        // Pages that pass no "pageReport" extra are reported as "About".
        return TextUtils.isEmpty(source) ? "About" : source;
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
            case R.id.update_msg_cancel:
                V5TraceEx.INSTANCE.clickEvent("__WINDOW__", resolvePage(), "No_upgrade", resolveSource(), "Update_version", null);
                // Declining a forced update closes the whole app through the broadcast, not just
                // this dialog.
                if(selfUpgradeInfo.isForce()){
                    sendExitBroadCast();
                }
                finish();
                break;
            case R.id.update_msg_ok:
            case R.id.update_msg_ok_force:
                V5TraceEx.INSTANCE.clickEvent("__WINDOW__", resolvePage(), "Upgrade", resolveSource(), "Update_version", null);
                startDownload();
                break;
            case R.id.update_install_cancel:
                // Cancelling the install prompt only closes this dialog, even for a forced update.
                V5TraceEx.INSTANCE.clickEvent("__WINDOW__", resolvePage(), "Cancel", resolveSource(), "Xpress_install", null);
                finish();
                break;
            case R.id.update_install_ok:
            case R.id.update_install_ok_force:
                V5TraceEx.INSTANCE.clickEvent("__WINDOW__", resolvePage(), "Express_install", resolveSource(), "Xpress_install", null);
                // The installer runs first; then a forced update also closes the other activities.
                SelfUpdateInstaller.install(this, selfUpgradeInfo);
                if(selfUpgradeInfo.isForce()){
                    sendExitBroadCast();
                }
                finish();
                break;
            case R.id.update_download_status:
                // Retry after a failed download restarts it with the same upgrade info.
                startDownload();
                break;
        }
    }
}
