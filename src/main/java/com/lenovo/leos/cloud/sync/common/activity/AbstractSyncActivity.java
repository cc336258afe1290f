/*
 * Provides the shared base for sync screens: subclasses supply the content view, the task to run
 * and how cloud data is redrawn, while this class handles login, loading dialogs, the top bar and
 * live statistics updates. onCreate calls setCustomContentView and then creates
 * loginAuthenticator; onResume registers a statistics listener keyed by the runtime class name and
 * onPause removes it, with stackTop tracking the state in between. The entry points execute(),
 * execute(type, moudle) and autoLoginAndExecute() show a loading dialog, ask loginAuthenticator
 * whether the user is logged in, call startTask with the realm and token on success and pass
 * failures to processAuthFail. Loading dialogs use the managed showDialog path, with their text
 * carried in the static _loadingDialogText.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.app.layout.SoftwaremoreActivity;
import com.lenovo.leos.cloud.sync.app.utils.Networks;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.MainTopBar;
import com.lenovo.leos.cloud.sync.common.compnent.SyncButton;
import com.lenovo.leos.cloud.sync.common.util.AppManagerUtil;
import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.WakeLockUtil;
import com.lenovo.leos.cloud.sync.common.view.FinishDialog;
import com.lenovo.leos.cloud.sync.common.view.LoadingDialog;
import com.lenovo.leos.cloud.sync.common.view.NetworkTipDialog;
import com.lenovo.leos.cloud.sync.common.view.SystemExceptionDialog;
import com.lenovo.lsf.account.PsAuthenServiceL;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractSyncActivity extends SyncReaperActivity {
    public static final String TYPE = "TYPE";
    public static final String PHOTO_TYPE = "PHOTO";
    public static final String APP_TYPE = "APP";
    public static final String ONEKEY_TYPE = "ONEKEY";
    public static final String REGAIN_TYPE = "REGAIN";
    public static final String BACKUP_TYPE = "BACKUP";

    public static final String REGAIN_OPERATION = "REGAIN_OPERATION";
    public static final String BACKUP_OPERATION = "BACKUP_OPERATION";

    /**
     * Latest statistics map; the listener replaces the whole map on the UI thread and then calls
     * refreshCloudData.
     */
    protected Map<String, String> statisticsData = new HashMap<String, String>();
    /**
     * Assigned on each onResume and dereferenced in onPause, so it relies on onResume having run
     * first.
     */
    protected StatisticsInfoDataSource dataSource;
    protected TextView contactLocalNumberLabel;
    protected TextView contactLocalNumberChangeLabel;
    protected TextView contactCloudNumberLabel;
    protected TextView contactCloudNumberChangeLabel;

    protected TextView smsLocalNumberLabel;
    protected TextView smsCloudNumberLabel;

    protected TextView calllogLocalNumberLabel;
    protected TextView calllogCloudNumberLabel;

    protected FinishDialog finishDialog;
    protected SystemExceptionDialog systemErrorDialog;
    protected NetworkTipDialog networkTipDialog;
    protected LoginAuthenticator loginAuthenticator;

    /**
     * Cloud button handler: with no network it shows the net dialog; otherwise it confirms login
     * with an empty realm string, runs Networks.checkNetwork, and only in onGoing opens the cloud
     * page with the login token. An unreachable server is ignored.
     */
    protected class CloudInfoClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            if (!Utility.isNetworkConnected(AbstractSyncActivity.this)) {
                Utility.getNetDialog(AbstractSyncActivity.this).show();
            } else {
                loginAuthenticator.hasLogin(
                        "",
                        new LoginAuthenticator.Callback() {
                            @Override
                            public void onSuccess(final String lpsust,
                                    String realmId) {
                                Networks.checkNetwork(
                                        AbstractSyncActivity.this,
                                        new Networks.NetworkCallback() {
                                            @Override
                                            public void onGoing() {
                                                AppManagerUtil.requestCloud(
                                                        AbstractSyncActivity.this,
                                                        lpsust);
                                            }
                                        });
                            }

                            @Override
                            public void onFail(int errorCode,
                                    String errorMessage) {
                                processAuthFail(errorCode, errorMessage);
                            }

                            @Override
                            public void onServerUnReachable() {
                            }
                        });
            }
        }
    }

    /**
     * Keyed by the runtime class name, so each subclass registers under its own key and
     * unregisterStatisticsListener removes with that same key. Changes may arrive on another
     * thread, so the map swap and refresh are posted with runOnUiThread.
     */
    private void registerStatisticsListener() {
        dataSource = StatisticsInfoDataSource
                .getInstance(AbstractSyncActivity.this);
        dataSource.addDataChangeListener(
                AbstractSyncActivity.this.getClass().getName(),
                new StatisticsInfoDataSource.DataChangeListener() {
                    @Override
                    public void onDataChange(int type, Map<String, String> statisticsData2) {
                        // Copied to a final local so the anonymous Runnable can capture it.
                        final Map<String, String> statisticsData = statisticsData2;
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                AbstractSyncActivity.this.statisticsData = statisticsData;
                                refreshCloudData();
                            }
                        });
                    }
                });
    }

    private void unregisterStatisticsListener() {
        dataSource
                .removeDataChangeListener(AbstractSyncActivity.this.getClass()
                        .getName());
    }

    /**
     * Looks up the same view id inside each given root and shows the one name in all of them; with
     * no views nothing happens.
     */
    protected void showAccountName(String myString, int id, View... views) {
        for (int i = 0; i < views.length; i++) {
            TextView settingAccount = (TextView) views[i].findViewById(id);
            showAccountName(settingAccount, myString);
        }
    }

    /**
     * TextUtils.isEmpty covers both null and "", and either one shows the default setting_account
     * text instead.
     */
    protected void showAccountName(TextView settingAccount, String accountname) {
        if (TextUtils.isEmpty(accountname)) {
            settingAccount.setText(getString(R.string.setting_account));
        } else {
            settingAccount.setText(accountname);
        }
    }

    protected class SettingAccountClickListener implements View.OnClickListener {
        @Override
        public void onClick(View v) {
            // Opens the account page for the contact realm.
            PsAuthenServiceL.showAccountPage(AbstractSyncActivity.this,
                    "contact.cloud.lps.lenovo.com");
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setCustomContentView runs before loginAuthenticator is created, so code inside it must
        // not call execute or any other login path.
        setCustomContentView();
        loginAuthenticator = new LoginAuthenticator(AbstractSyncActivity.this);
    }

    /**
     * The framework calls this once per id and then reuses the dialog, while every showDialog
     * passes through onPrepareDialog. DIALOG_LOADING builds LoadingDialog(this),
     * DIALOG_LOADING_LOGIN builds LoadingDialog(this, false), and other ids go to the superclass.
     */
    @Override
    protected Dialog onCreateDialog(int id, Bundle bundle) {
        Dialog dlg;
        if (id == DIALOG_LOADING) {
            System.out.println("true**********");
            dlg = createLoadingDialog();
        } else if (id == DIALOG_LOADING_LOGIN) {
            dlg = new LoadingDialog(AbstractSyncActivity.this, false);
        } else {
            System.out.println("false**********");
            dlg = super.onCreateDialog(id, bundle);
        }
        return dlg;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        System.out.println("onprepare");
        // Both ids share the loadingDialog field, so it points at whichever dialog was prepared
        // last. The message comes from _loadingDialogText, which is set just before showDialog,
        // and cancel is turned off on every show.
        if (id == DIALOG_LOADING || id == DIALOG_LOADING_LOGIN) {
            loadingDialog = (LoadingDialog) dialog;
            loadingDialog.setMessage(_loadingDialogText);
            loadingDialog.setCancelable(false);
        } else {
            super.onPrepareDialog(id, dialog, args);
        }
    }

    static final int DIALOG_LOADING = 1;
    static final int DIALOG_LOADING_LOGIN = 111;
    /**
     * Static, so it is shared by every instance of every subclass; each show method writes it
     * right before showDialog so onPrepareDialog reads the matching text.
     */
    private static String _loadingDialogText = "";
    private LoadingDialog loadingDialog;

    /**
     * Any exception, such as an unknown resId, is swallowed and no dialog appears.
     */
    public void showLoadingDialog(int resId) {
        try {
            _loadingDialogText = getResources().getString(resId);
            showDialog(DIALOG_LOADING);
        } catch (Exception e) {
        }
    }

    public void showLoginLoadingDialog(int resId) {
        try {
            _loadingDialogText = getResources().getString(resId);
            showDialog(DIALOG_LOADING_LOGIN);
        } catch (Exception e) {
        }
    }

    /**
     * Before the first show the field is still null and the block is skipped; onPrepareDialog
     * turns cancel off in either case.
     */
    public void showLoadingDialog(int resId, boolean isModal) {
        try {
            _loadingDialogText = getResources().getString(resId);
            if (loadingDialog != null) {
            loadingDialog.setCancelable(false);
            loadingDialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialog) {
                }
            });
            }
            showDialog(DIALOG_LOADING);
        } catch (Exception e) {
        }
    }

    /**
     * dismissDialog throws for an id that was never shown, and the catch absorbs it, so calling
     * hide without a prior show has no effect.
     */
    public void hideLoadingDialog() {
        try {
            dismissDialog(DIALOG_LOADING);
        } catch (Exception e) {
        }
    }

    public void hideLoginLoadingDialog() {
        try {
            dismissDialog(DIALOG_LOADING_LOGIN);
        } catch (Exception e) {
        }
    }

    private Dialog createLoadingDialog() {

        LoadingDialog loadingDialog = new LoadingDialog(this);
        return loadingDialog;

    }

    /**
     * True from onResume until onPause.
     */
    boolean stackTop = true;

    public boolean isStackTop() {
        return stackTop;
    }

    @Override
    protected void onPause() {
        stackTop = false;
        // The listener is removed before super.onPause and added after super.onResume, so
        // statistics changes are not delivered to a paused screen.
        unregisterStatisticsListener();
        super.onPause();
    }

    @Override
    protected void onResume() {
        stackTop = true;
        super.onResume();
        registerStatisticsListener();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    protected MainTopBar _mainTopBar;

    protected void showTopBarLeftButton() {
        _mainTopBar.visibilityLeftButton();
    }

    protected void showTopBarRightButton() {
        _mainTopBar.visibilityRightButton();
    }

    protected void hiddenTopBarLeftButton() {
        _mainTopBar.unvisibilityLeftButton();
    }

    protected void hiddenTopBarRightButton() {
        _mainTopBar.unvisibilityRightButton();
    }

    protected void initLeftForMainTopBar() {
    }

    protected void initRightForMainTopBar() {
    }

    /**
     * Needs the content view in place, since it finds mainTopBar by id. The order is inflate,
     * title, then the left and right hooks that subclasses override; the show and hide helpers
     * above dereference _mainTopBar and need this to have run first.
     */
    protected void initMainTopBar() {
        _mainTopBar = (MainTopBar) findViewById(R.id.mainTopBar);
        _mainTopBar.initInflater(R.layout.main_top_bar);
        initMainTopBarTitle();
        initLeftForMainTopBar();
        initRightForMainTopBar();
    }

    protected void initMainTopBarTitle() {
        _mainTopBar.setTitle(R.string.le_sync);
    }

    /**
     * Both overloads fill the button from the field's icon, name and desc; they differ only in
     * whether the lookup starts at a view or at an activity.
     */
    protected SyncButton fillSyncButton(View root, int viewId, SyncButton.Field field) {
        SyncButton syncButton = (SyncButton) root.findViewById(viewId);
        syncButton.fillFeaturePart(field.icon, field.name, field.desc);
        return syncButton;
    }

    protected SyncButton fillSyncButton(Activity activity, int viewId,
            SyncButton.Field field) {
        SyncButton syncButton = (SyncButton) activity.findViewById(viewId);
        syncButton.fillFeaturePart(field.icon, field.name, field.desc);
        return syncButton;
    }

    protected abstract void setCustomContentView();

    protected abstract void initStatisticsData();

    protected abstract void startTask(final String realmId, final String lpsust);

    protected abstract void initSyncButton();

    protected abstract void refreshCloudData();

    protected abstract void showAccountName(String account);

    /**
     * Takes a wake lock and shows the loading dialog before asking about login; every callback
     * hides the dialog and releases the lock, and on success this happens only after startTask
     * returns.
     */
    protected void execute() { 
        WakeLockUtil.acquireWakeLock(getApplicationContext());
        showLoadingDialog(R.string.loading_dialog_text);
        loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com",
                new LoginAuthenticator.Callback() {
                    @Override
                    public void onSuccess(String lpsust, String realmId) {
                        startTask(realmId, lpsust);
                        hideLoadingDialog();
                        WakeLockUtil.releaseWakeLock();
                    }

                    @Override
                    public void onFail(int errorCode, String errorMessage) {
                        Log.e("AbstractSyncActivity", "errorCode:" + errorCode);
                        Log.e("AbstractSyncActivity", "errorMessage:"
                                + errorMessage);
                        processAuthFail(errorCode, errorMessage);
                        hideLoadingDialog();
                        WakeLockUtil.releaseWakeLock();
                    }

                    @Override
                    public void onServerUnReachable() {
                        // An unreachable server gets a network failure toast here, unlike
                        // autoLoginAndExecute, which only records it.
                        hideLoadingDialog();
                        Toast.makeText(getApplicationContext(),
                                R.string.photo_network_failure,
                                Toast.LENGTH_LONG).show();
                        WakeLockUtil.releaseWakeLock();
                    }
                });
    }

    /**
     * Takes no wake lock. For moudle 3 with type 0 the login dialog is shown and hidden at once
     * and SoftwaremoreActivity opens without a login check; for example execute(0, 3) opens it,
     * while execute(1, 3) or execute(0, 2) goes through login and startTask.
     */
    protected void execute(int type,int moudle) {
        
        showLoginLoadingDialog(R.string.loading_dialog_text);
        if(moudle == 3 && type ==0){
            hideLoginLoadingDialog();
            Intent operationIntent = new Intent(AbstractSyncActivity.this,
                    SoftwaremoreActivity.class);
            startActivity(operationIntent);
        } else {
        loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com",
                new LoginAuthenticator.Callback() {
                    @Override
                    public void onSuccess(String lpsust, String realmId) {
                        startTask(realmId, lpsust);
                        hideLoginLoadingDialog();
                    }

                    @Override
                    public void onFail(int errorCode, String errorMessage) {
                        Log.e("AbstractSyncActivity", "errorCode:" + errorCode);
                        Log.e("AbstractSyncActivity", "errorMessage:"
                                + errorMessage);
                        processAuthFail(errorCode, errorMessage);
                        hideLoginLoadingDialog();
                    }

                    @Override
                    public void onServerUnReachable() {
                        hideLoginLoadingDialog();
                        Toast.makeText(getApplicationContext(),
                                R.string.photo_network_failure,
                                Toast.LENGTH_LONG).show();
                    }
                });
        }
    }

    /**
     * Unlike execute(), the dialog and wake lock are released before startTask runs. Each outcome
     * is tracked with the milliseconds elapsed since start, cut to an int; a login that succeeds
     * after 1500 ms records "0" with 1500.
     */
    protected void autoLoginAndExecute() {
        WakeLockUtil.acquireWakeLock(getApplicationContext());
        showLoginLoadingDialog(R.string.loading_dialog_text_login);
        final long start = System.currentTimeMillis();
        loginAuthenticator.hasLogin(
                "contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
                    @Override
                    public void onSuccess(String lpsust, String realmId) {
                        hideLoginLoadingDialog();
                        WakeLockUtil.releaseWakeLock();
                        startTask(realmId, lpsust);
                        // The user name parameter is set only after a successful login.
                        ReaperUtil.setParam(1, "userName", Utility.getUserName(getApplicationContext()));
                        // login result codes: 0 success, 2 failure, 3 server unreachable
                        ReaperUtil.trackEvent("PCMGen", "LOGIN", String.valueOf(0), Long.valueOf(System.currentTimeMillis()-start).intValue());
                        
                    }

                    @Override
                    public void onFail(int errorCode, String errorMessage) {
                        hideLoginLoadingDialog();
                        WakeLockUtil.releaseWakeLock();
                        Log.e("AbstractSyncActivity", "errorCode:" + errorCode);
                        Log.e("AbstractSyncActivity", "errorMessage:"
                                + errorMessage);
                        processAuthFail(errorCode, errorMessage);
                        ReaperUtil.trackEvent("PCMGen", "LOGIN", String.valueOf(2), Long.valueOf(System.currentTimeMillis()-start).intValue());
                    }

                    @Override
                    public void onServerUnReachable() {
                        hideLoginLoadingDialog();
                        WakeLockUtil.releaseWakeLock();
                        // No toast here; the unreachable case is only tracked with code 3.
                        ReaperUtil.trackEvent("PCMGen", "LOGIN", String.valueOf(3), Long.valueOf(System.currentTimeMillis()-start).intValue());
                    }
                });
    }

    /**
     * Callbacks may arrive off the UI thread, so toasts and dialogs are posted with runOnUiThread.
     * Code 2 shows only the cancellation tip. Code 1 shows the network dialog and ignores
     * errorMessage; other codes show errorMessage when it is not empty.
     */
    protected void processAuthFail(final int errorCode, final String errorMessage) {
        final Activity activity = this;
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errorCode == 2) {
                    /**
                     * 用户取消登录操作
                     */
                    String tips = activity.getString(R.string.lenovouser_psauthen_error9);
                    Toast.makeText(AbstractSyncActivity.this, tips,
                            Toast.LENGTH_SHORT).show();
                } else if (errorCode == 1) {
                    // 没有网络
                    Dialog dialog = Utility
                            .getNetDialog(activity);
                    dialog.show();
                } else {
                    if (!TextUtils.isEmpty(errorMessage)) {
                        Toast.makeText(AbstractSyncActivity.this,
                                errorMessage, Toast.LENGTH_SHORT)
                                .show();
                    }
                }
            }
        });

    }
}
