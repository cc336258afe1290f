/*
 * Base screen for a backup/restore box. Subclasses supply the layout, title, label ids and sync
 * buttons, and onCreate wires them together. Every SyncButton shares syncExecuteHandler, which
 * treats msg.what as a button id. It passes a running-task check, a network check and a login
 * check before it calls onStartBackup, onStartRestore or onStartOperate. A statistics listener is
 * registered in onResume and removed in onPause, and it forwards each data map to
 * onRefreshCloudData on the UI thread. Login failures from the handler and from
 * CloudInfoClickListener go through processAuthFail.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.LoadingDialog;
import com.lenovo.lsf.account.PsAuthenServiceL;

import java.util.Map;

public abstract class BaseBoxActivity extends Activity {

    /**
     * Created in onCreate. The sync handler and both click listeners use it, so they only work
     * once onCreate has run.
     */
    protected LoginAuthenticator loginAuthenticator;

    protected TextView localNumberLabel;
    protected TextView cloudNumberLabel;

    protected SyncButton backupBtn;
    protected SyncButton restoreBtn;
    protected SyncButton operateBtn;

    protected MainTopBar mainTopBar;

    /**
     * Assigned on every onResume. unregisterStatisticsListener in onPause depends on it being set
     * there first.
     */
    private StatisticsInfoDataSource dataSource;

    /**
     * Holds only the most recently shown dialog, which is the one hideLoadingDialog dismisses.
     */
    private LoadingDialog loadingDialog;

    protected abstract int getContentViewRes();

    protected abstract int getTitleRes();

    protected abstract int getLocalNumberRes();

    protected abstract int getCloudNumberRes();

    /**
     * Reached through refreshCloudData, and always on the UI thread, with the map given by
     * StatisticsInfoDataSource.
     */
    protected abstract void onRefreshCloudData(Map<String, String> statisticsData);

    /**
     * Must not return null, because initSyncButton calls setSyncButtonHandler on the result
     * without a check.
     */
    protected abstract SyncButton getBackupSyncButton();

    protected abstract SyncButton getRestoreSyncButton();

    protected abstract void onStartBackup();

    protected abstract void onStartRestore();

    /**
     * The dialog cannot be cancelled, so it stays up until one of the login callbacks in
     * syncExecuteHandler calls hideLoadingDialog.
     */
    protected void showLoadingDialog(int loadingDialogText) {
        loadingDialog = new LoadingDialog(this, loadingDialogText);
        loadingDialog.setCancelable(false);
        loadingDialog.show();
    }

    protected void hideLoadingDialog() {
        if (loadingDialog != null) {
            // Exceptions from dismiss are swallowed, so this method can be called when the dialog
            // is already gone.
            try {
                loadingDialog.dismiss();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Built with the no-argument Handler constructor, so it is bound to the looper of the thread
     * that creates the activity. The backup, restore and operate buttons all share it.
     */
    private Handler syncExecuteHandler = new Handler() {
        public void handleMessage(Message msg) {
            // The gates run in a fixed order: a task still running, then no network, and only then
            // the loading dialog and login. A rejected click never shows the dialog.
            if (!OperationEnableTimer.isEnable()) {
                Toast.makeText(BaseBoxActivity.this, getString(R.string.task_state_runing_message),
                        Toast.LENGTH_SHORT).show();
            } else if (!Utility.isNetworkConnected(BaseBoxActivity.this)) {
                Utility.getNetDialog(BaseBoxActivity.this).show();
            } else {
                showLoadingDialog(R.string.loading_dialog_text);
                // Copied into a final local because the login callback runs later and needs the
                // id.
                final int taskType = msg.what;
                // Each of the three callbacks hides the loading dialog opened just above it.
                loginAuthenticator
                        .hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
                            @Override
                            public void onSuccess(String lpsust, String realmId) {
                                // An id other than the three buttons starts nothing, but the
                                // dialog is still hidden.
                                if (taskType == R.id.backupBtn) {
                                    onStartBackup();
                                } else if (taskType == R.id.restoreBtn) {
                                    onStartRestore();
                                } else if (taskType == R.id.operateBtn) {
                                    onStartOperate();
                                }
                                // Hidden only after the start method returns, so that method runs
                                // while the dialog is showing.
                                hideLoadingDialog();
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                                // processAuthFail posts its UI work to the UI thread. The dialog
                                // is dismissed directly on this callback's thread.
                                processAuthFail(errCode, errMsg);
                                hideLoadingDialog();
                            }

                            @Override
                            public void onServerUnReachable() {
                                hideLoadingDialog();
                                Toast.makeText(getApplicationContext(), R.string.photo_network_failure, Toast.LENGTH_LONG).show();
                                
                            }
                        });
            }
        }
    };

    /**
     * Default does nothing. It is reached only when a subclass also returns a button from
     * getOperateSyncButton.
     */
    protected void onStartOperate() {
    }

    /**
     * Returning null means there is no third button, and initSyncButton then skips it.
     */
    protected SyncButton getOperateSyncButton() {
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The content view must be set before the findViewById calls and before the top bar and
        // button setup, because those look views up in this layout.
        super.onCreate(savedInstanceState);
        setContentView(getContentViewRes());
        loginAuthenticator = new LoginAuthenticator(this);
        localNumberLabel = (TextView) findViewById(getLocalNumberRes());
        cloudNumberLabel = (TextView) findViewById(getCloudNumberRes());
        initMainTopbar();
        initSyncButton();
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Registered again on every resume, to match the removal in onPause.
        registerStatisticsListener();
        // Task status is restored only when TaskHoldersManager reports a current holder.
        if (TaskHoldersManager.getCurrent() != null) {
            resumeTaskStatus();
        }
    }

    /**
     * Hook that does nothing by default. It runs from onResume while a task is current.
     */
    protected void resumeTaskStatus() {

    }

    @Override
    protected void onPause() {
        super.onPause();
        unregisterStatisticsListener();
    }

    private void registerStatisticsListener() {
        dataSource = StatisticsInfoDataSource.getInstance(this);
        // The listener is keyed by the runtime class name, the same key
        // unregisterStatisticsListener removes. The type argument is ignored.
        dataSource.addDataChangeListener(getClass().getName(),
                new StatisticsInfoDataSource.DataChangeListener() {

                    @Override
                    public void onDataChange(int type,
                            final Map<String, String> statisticsData) {
                        // The change may arrive off the UI thread, so the refresh is posted to
                        // touch views safely.
                        runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                               refreshCloudData(statisticsData);
                            }
                        });
                    }
                });
    }

    private void unregisterStatisticsListener() {
        dataSource.removeDataChangeListener(getClass().getName());
    }

    /**
     * Overridable step between the listener and the abstract onRefreshCloudData.
     */
    protected void refreshCloudData(Map<String, String> statisticsData) {
        onRefreshCloudData(statisticsData);
    }
    

    private void initSyncButton() {
        backupBtn = getBackupSyncButton();
        backupBtn.setSyncButtonHandler(syncExecuteHandler);

        restoreBtn = getRestoreSyncButton();
        restoreBtn.setSyncButtonHandler(syncExecuteHandler);
        
        operateBtn = getOperateSyncButton();
        if(operateBtn!=null)
        operateBtn.setSyncButtonHandler(syncExecuteHandler);
    }

    /**
     * Looks up the view by id and casts it to SyncButton, then fills its icon, name and
     * description from the field. The id must name a SyncButton in the current layout.
     */
    protected SyncButton fillSyncButton(int contactbackup,
	    SyncButton.Field field) {
	SyncButton syncButton = (SyncButton) findViewById(contactbackup);
	syncButton.fillFeaturePart(field.icon, field.name, field.desc);
	return syncButton;
    }

    /**
     * 顶部栏处理
     */
    protected void initMainTopbar() {
        // The content layout must contain a MainTopBar with this id.
        mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
        mainTopBar.initInflater(R.layout.photo_top_bar);
        mainTopBar.setTitle(getTitleRes());
        mainTopBar.unvisibilityRightButton();
        mainTopBar.visibilityLeftButton();
        // The left button closes the activity.
        mainTopBar.setOnClickLeftListener(false, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        }, R.string.top_bar_left_button);
    };


    /**
     * Listener for the cloud info entry. It checks the network, runs a login check with an empty
     * realm string, then runs Networks.checkNetwork. Only when that reaches onGoing does it open
     * the cloud through AppManagerUtil with the returned token.
     */
    protected class CloudInfoClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            if (!Utility.isNetworkConnected(BaseBoxActivity.this)) {
                Utility.getNetDialog(BaseBoxActivity.this).show();

            } else {
                loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                    @Override
                    public void onSuccess(final String lpsust, String realmId) {
                        Networks.checkNetwork(BaseBoxActivity.this, new Networks.NetworkCallback() {
                            @Override
                            public void onGoing() {
                                AppManagerUtil.requestCloud(BaseBoxActivity.this, lpsust);
                            }
                        });
                    }

                    @Override
                    public void onFail(int errCode, String errMsg) {
                        processAuthFail(errCode, errMsg);
                    }

                    // An unreachable server is ignored here, and no message is shown.
                    @Override
                    public void onServerUnReachable() {
                        
                    }
                });
            }
        }
    }

    /**
     * Opens the account page for the same realm that the sync handler logs in against.
     */
    protected class SettingAccountClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            PsAuthenServiceL.showAccountPage(BaseBoxActivity.this,
                    "contact.cloud.lps.lenovo.com");
        }
    }

    /**
     * Safe to call from any thread because the work is posted to the UI thread. Code 2 shows only a
     * fixed message, code 1 only the network dialog, and any other code shows errMsg when it is
     * non-empty.
     */
    protected void processAuthFail(final int errCode, final String errMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errCode == 2) {
                    String message = getString(R.string.lenovouser_psauthen_error9);
                    Toast.makeText(BaseBoxActivity.this, message, Toast.LENGTH_SHORT).show();
                } else if (errCode == 1) {
                    Utility.getNetDialog(BaseBoxActivity.this).show();
                } else {
                    // A null or empty message shows nothing at all.
                    if (!TextUtils.isEmpty(errMsg)) {
                        Toast.makeText(BaseBoxActivity.this, errMsg, Toast.LENGTH_SHORT).show();
                    }
                }
            }
        });

    }
}
