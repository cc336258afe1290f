/*
 * Abstract base for a card-style screen that shows local and cloud counts, with backup, restore,
 * local and cloud click targets. onCreate builds the title bar and views, optionally gets the
 * shared StatisticsInfoDataSource, and, if a subclass supplies a view model, loads its data and
 * observes its login state. A click on any of the four targets is throttled and its view id
 * stored. checkLoginState then confirms that no task of getTaskMod() is running and that the user
 * is logged in, and only then does onClickViewId dispatch to the onClick* hooks. Count updates
 * come through a statistics listener registered in onResume and removed in onPause, and reach
 * onRefreshNumber on the UI thread.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.base.lib.ui.StatusBarUtil;
import com.lenovo.leos.cloud.biz.trans.view.PTLightTitleView;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.TextUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.MainPagerTheme;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.HashMap;
import java.util.Map;

/**
 * T is the view model type a subclass returns from viewModel(); viewModel stays null when the
 * default is kept.
 */
public abstract class BaseCardMainActivity<T extends BaseEntryViewModel> extends SyncReaperActivity
        implements OnClickListener {
    protected PTLightTitleView titleView;
    protected ImageView topLogo;
    protected View backupButton;
    protected View restoreButton;

    protected View localView;
    protected TextView localNumber;

    protected View cloudView;
    protected TextView cloudNumber;

    protected LoginAuthenticator loginAuthenticator;
    protected StatisticsInfoDataSource dataSource;
    /**
     * Id of the last clicked view, kept across recreation under the "CurClickBtn" bundle key so a
     * login check that finishes later can still dispatch it.
     */
    protected int mCurClickBtnId;
    protected boolean mIsFirstBtnAnim;
    /**
     * Page name for task-list tracking; gotoTaskList submits its event only when a subclass has
     * set this.
     */
    protected String curpage = null;
    protected T viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restores the pending click id before the UI is rebuilt.
        if (savedInstanceState != null) {
            mCurClickBtnId = savedInstanceState.getInt("CurClickBtn");
        }
        setContentView(getContentViewId());

        // dataSource is created only when needStatisticsInfo() is true, and the listener methods
        // test the same flag. A subclass must therefore return the same value for the whole
        // lifetime of the activity, or those methods would use a null dataSource.
        if (needStatisticsInfo()) {
            dataSource = StatisticsInfoDataSource.getInstance(this);
        }
        loginAuthenticator = new LoginAuthenticator(this);
        initTopBar();
        initUI();
        StatusBarUtil.setStatusBarColor(getWindow(), getResources().getColor(R.color.pt_bg_color), false);
        // The default viewModel() returns null, which skips both the data load and the login-state
        // observer.
        viewModel = viewModel();
        LogUtil.d("", "viewmodel "+viewModel);
        if (viewModel != null) {
            if (loadDataEnable()) {
                viewModel.loadData();
            }
            viewModel.getLoginState().observe(this, this::onCheckAccountResult);
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("CurClickBtn", mCurClickBtnId);
    }

    @Override
    protected void onCheckAccountResult(BaseEntryViewModel.LoginState state) {
        super.onCheckAccountResult(state);
        // After each login-state result, this removes the activity's observers from that LiveData
        // with LiveDataKt.clear and then observes again with the same callback.
        if (viewModel != null) {
            LiveDataKt.clear(viewModel.getLoginState(), this);
            viewModel.getLoginState().observe(this, this::onCheckAccountResult);
        }
    }

    protected boolean loadDataEnable() {
        return true;
    }

    protected T viewModel() {
        return null;
    }

    protected MainPagerTheme getMainPagerTheme() {
        return MainPagerTheme.getTheme();
    }

    @Override
    public void onBackPressed() {
        // Cached data is cleared before super finishes the activity; onTopBackClick routes through
        // here, so the title-bar back button gets the same cleanup.
        onClearCachedData();
        super.onBackPressed();
    }

    protected abstract void onClearCachedData();

    protected boolean needStatisticsInfo() {
        return true;
    }

    protected void onTopBackClick() {
        onBackPressed();
    }

    protected void setLocalClickable(boolean enable) {
        localView.setClickable(enable);
    }

    protected void setCloudClickable(boolean enable) {
        cloudView.setClickable(enable);
    }

    private void initTopBar() {
        titleView = (PTLightTitleView) findViewById(R.id.title_layout);
        titleView.setTitleBgColor(R.color.pt_btn_transparent);
        titleView.setTitleName(getString(getTitleId()));
        titleView.titleName.setTextColor(Color.parseColor("#333333"));
        titleView.titleBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                onTopBackClick();
            }
        });
        titleView.rightImgBtn.setVisibility(View.VISIBLE);
        titleView.rightImgBtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                gotoTaskList();
            }
        });
        // This replaces the VISIBLE set above; a subclass hides the task-list button by returning
        // false from shouldShowTaskListButton().
        if (shouldShowTaskListButton()) {
            titleView.rightImgBtn.setVisibility(View.VISIBLE);
        } else {
            titleView.rightImgBtn.setVisibility(View.GONE);
        }
    }

    protected abstract int getTitleId();

    protected void gotoTaskList() {
        // The list is started in a new task, and the "action_finish_task" broadcast is sent after
        // it is launched.
        Intent intent = new Intent(this, TaskStatusListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        sendBroadcast(new Intent("action_finish_task"));
        if (curpage != null) {
            Map<String, String> map = new HashMap<String, String>();
            map.put("source", curpage);
            map.put("cn", "Detail");
            V5TraceEx.INSTANCE.submit("C", "__Page__", map);
        }
    }

    protected int getContentViewId() {
        return R.layout.v5_main_card_view;
    }

    protected abstract int getTopImgId();

    protected void initUI() {
        topLogo = (ImageView) findViewById(R.id.ptlayout_lightimg_img);
        topLogo.setImageResource(getTopImgId());

        backupButton = findViewById(R.id.backup_button);
        restoreButton = findViewById(R.id.restore_button);

        localView = findViewById(R.id.local_layout);
        cloudView = findViewById(R.id.cloud_layout);
        localNumber = (TextView) findViewById(R.id.number_local);
        cloudNumber = (TextView) findViewById(R.id.number_cloud);
        backupButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);

        localView.setOnClickListener(this);
        cloudView.setOnClickListener(this);
    }

    /**
     * Default listener used by onClick. Only a successful check acts, by replaying the stored
     * click; the failure paths are left to the messages checkLoginState shows itself.
     */
    protected CheckLoginStateListener checkLoginStateListener = new CheckLoginStateListener() {

        @Override
        public void onSuccess() {
            onClickViewId(mCurClickBtnId);
        }

        @Override
        public void onServerUnReachable() {
            // nothing to do
        }

        @Override
        public void onFailed() {
            // nothing to do
        }
    };

    public interface CheckLoginStateListener {
        void onSuccess();

        void onServerUnReachable();

        void onFailed();
    }

    protected boolean shouldShowTaskListButton() {
        return true;
    }

    protected void preloadData() {
    }

    @Override
    public void onPause() {
        // The listener is removed before super.onPause, so a paused screen receives no count
        // updates; onResume registers it again.
        unregisterStatisticsListener();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        registerStatisticsListener();
        StatusBarUtil.setDarkStatusIcon3_0(getWindow(), true);
    }

    private void registerStatisticsListener() {
        if (!needStatisticsInfo()) {
            return;
        }
        // Listeners are keyed by the concrete class name, so unregisterStatisticsListener removes
        // the same entry. The hop to runOnUiThread lets onRefreshNumber update views whatever
        // thread delivers the change.
        dataSource.addDataChangeListener(getClass().getName(), new StatisticsInfoDataSource.DataChangeListener() {
            @Override
            public void onDataChange(final int type, final Map<String, String> statisticsData) {
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        onRefreshNumber(type, statisticsData);
                    }
                });
            }

        });
    }

    private void unregisterStatisticsListener() {
        if (!needStatisticsInfo()) {
            return;
        }
        dataSource.removeDataChangeListener(getClass().getName());
    }

    protected abstract void onRefreshNumber(int type, Map<String, String> statisticsData);

    @Override
    public void onClick(View v) {
        // Shared throttle: the first click passes and disables the static OperationEnableTimer
        // with 1000, so further taps are ignored until it enables again.
        if (!OperationEnableTimer.isEnable()) {
            return;
        }
        OperationEnableTimer.disableOperation(1000);

        // Stored before the possibly asynchronous login check, so
        // checkLoginStateListener.onSuccess dispatches the right view.
        mCurClickBtnId = v.getId();
        // false means no progress dialog is shown during the check.
        checkLoginState(checkLoginStateListener, false);
    }

    /**
     * Ids other than the four targets fall to the default branch and do nothing.
     */
    protected void onClickViewId(int viewId) {
        switch (viewId) {
            case R.id.backup_button:
                onClickBackup();
                break;
            case R.id.cloud_layout:
                onClickCloudNumber();
                break;
            case R.id.local_layout:
                onClickLocalNumber();
                break;
            case R.id.restore_button:
                onClickRestore();
                break;
            default:
                break;
        }
    }

    /**
     * Module id passed to TaskHoldersManager.isTaskRunning for the running-task guard.
     */
    protected abstract int getTaskMod();

    /**
     * These click and number hooks do nothing by default; subclasses override the ones they use.
     */
    protected void onClickBackup() {
    }

    protected void onClickRestore() {
    }

    protected void onClickLocalNumber() {
    }

    protected void onClickCloudNumber() {
    }

    protected void setChangeNumberListener(OnClickListener listener) {
    }

    public void setLocalNumber(String number) {
        // Null, empty or "-1" is shown as a single space: "-1" displays blank while "0" displays
        // 0. Only the local count is treated this way; setCloudNumber shows the text as given.
        if (TextUtil.isNullOrEmptyWithoutTrim(number) || "-1".equals(number)) {
            number = " ";
        }
        localNumber.setText(number);
    }

    public void setCloudNumber(String number) {
        cloudNumber.setText(number);
    }

    public void setLocalChangeNumber(String number) {

    }

    public void setCloudChangeNumber(String number) {
    }

    public void setChangeNumberVisible(boolean isVisible) {

    }

    protected void trackToggleMenu() {
    }

    protected void trackClickAccountPage() {
    }

    /**
     * The running-task check comes first and rejects the action with a toast before any dialog or
     * login check. An already-logged-in user gets onSuccess at once. Otherwise
     * loginAuthenticator.hasLogin decides through its callback, and a dialog shown here is
     * dismissed on every callback path.
     */
    protected void checkLoginState(final CheckLoginStateListener checkLoginStateListener,
                                   final boolean showProgressDialog) {
        // checkTaskRunning() lets a subclass skip this guard; otherwise a running task of
        // getTaskMod() blocks the action, and the toast joins the screen title with the
        // running-task message.
        if (checkTaskRunning() && TaskHoldersManager.isTaskRunning(getTaskMod())) {
            String taskName = RUtil.getString(getTitleId());
            taskName += RUtil.getString(R.string.onekey_running_msg);
            ToastUtil.showMessage(BaseCardMainActivity.this, taskName);
            return;
        }
        if (showProgressDialog) {
            DialogUtil.showProgressDialog(this, null, null, null, null, false);
        }
        if (LsfWrapper.isUserLogin(this)) {
            if (showProgressDialog) {
                DialogUtil.dismissDialog();
            }
            checkLoginStateListener.onSuccess();
        } else {
            loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {

                @Override
                public void onSuccess(String username, String password) {
                    // 表示已经登录
                    if (showProgressDialog) {
                        DialogUtil.dismissDialog();
                    }
                    checkLoginStateListener.onSuccess();
                }

                @Override
                public void onFail(int errCode, String errorMsgFromServer) {
                    // 请重新登录
                    processAuthFail(errCode, errorMsgFromServer);
                    if (showProgressDialog) {
                        DialogUtil.dismissDialog();
                    }
                }

                @Override
                public void onServerUnReachable() {
                    // When the server is unreachable, only a long toast is shown and the caller's
                    // listener gets no callback.
                    ToastUtil.showMessage(BaseCardMainActivity.this, R.string.net_not_connect, Toast.LENGTH_LONG);
                    if (showProgressDialog) {
                        DialogUtil.dismissDialog();
                    }
                }
            });
        }
    }

    /**
     * Synchronous variant that returns true only when the user is already logged in. When login
     * has to be checked remotely it returns false at once and reports a later success through
     * onCheckLoginStateLogin instead of through the return value.
     */
    protected boolean checkLoginState() {
        if (checkTaskRunning() && TaskHoldersManager.isTaskRunning(getTaskMod())) {
            String taskName = RUtil.getString(getTitleId());
            taskName += RUtil.getString(R.string.onekey_running_msg);
            ToastUtil.showMessage(BaseCardMainActivity.this, taskName);
            return false;
        } else {
            if (LsfWrapper.isUserLogin(this)) {
                return true;
            } else {
                loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {

                    @Override
                    public void onSuccess(String username, String password) {
                        // 表示已经登录
                        onCheckLoginStateLogin();
                    }

                    @Override
                    public void onFail(int errCode, String errorMsgFromServer) {
                        // 请重新登录
                        processAuthFail(errCode, errorMsgFromServer);
                    }

                    @Override
                    public void onServerUnReachable() {
                        ToastUtil.showMessage(BaseCardMainActivity.this, R.string.net_not_connect, Toast.LENGTH_LONG);
                    }
                });
                return false;
            }
        }
    }

    protected void onCheckLoginStateLogin() {
    }

    /**
     * The message or dialog is posted with runOnUiThread, so this works from the auth callbacks
     * whatever thread they run on. errCode 2 shows a fixed resource message; any code other than 1
     * or 2 shows the server's text, or nothing when that text is empty.
     */
    protected void processAuthFail(final int errCode, final String errorMsgFromServer) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errCode == 2) {
                    String text = RUtil.getString(R.string.lenovouser_psauthen_error9);
                    ToastUtil.showMessage(BaseCardMainActivity.this, text);
                } else if (errCode == 1) { // error code 1: network problem
                    Utility.showNetDialog(BaseCardMainActivity.this);
                } else {
                    if (!TextUtils.isEmpty(errorMsgFromServer)) {
                        ToastUtil.showMessage(BaseCardMainActivity.this, errorMsgFromServer);
                    }
                }
            }
        });
    }

    protected void showPermissionTip(String moduleName) {
        PermissionUtil.showPermissionTip(this, moduleName);
    }

    /**
     * Returning false turns off the running-task guard in both checkLoginState variants.
     */
    protected boolean checkTaskRunning() {
        return true;
    }

}
