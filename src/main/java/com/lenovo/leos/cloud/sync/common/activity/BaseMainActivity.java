/*
 * Base screen for a sync module that shows three action buttons (backup, restore, manage), local
 * and cloud count labels with optional change labels, and themes them all from a MainPagerTheme.
 * Subclasses supply the title and description resource ids, a task mode and the click handlers. A
 * click is throttled first, then passed through checkLoginState, which refuses while a task of
 * this mode runs and makes sure a user is logged in. After that it dispatches on the clicked view
 * id. Statistics updates reach onRefreshNumber only between onResume and onPause, always on the UI
 * thread. A one-time layout listener can reveal the buttons with an animation, after which a
 * delayed message lets a hosting MainActivity accept tab clicks again.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.compnent.v4.MainTopBar;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.MainPagerTheme;
import com.lenovo.leos.cloud.sync.common.view.v4.MainButton;
import com.lenovo.leos.cloud.sync.launch.MainActivity;

import java.util.Map;

/**
 * Subclasses fill in the abstract getters and handlers. This class owns view lookup, theming, the
 * top bar, click throttling and login gating.
 */
public abstract class BaseMainActivity extends SyncReaperActivity implements
        View.OnClickListener {

    /**
     * All views below are looked up in initView. initTheme and the setters dereference them, so
     * they must not run before onCreate has reached initView.
     */
    private View backgroundLayout;
    private MainButton backupButton;
    private MainButton restoreButton;
    private MainButton manageButton;
    private TextView localNumber;
    private TextView cloudNumber;
    private TextView localChangeNumber;
    private TextView cloudChangeNumber;
    private ImageView bottomCloud;
    private View mainContentLayout;

    /**
     * Statistics source for this context. The change listener is registered under the concrete
     * subclass name.
     */
    protected StatisticsInfoDataSource dataSource;
    protected MainTopBar topBar;
    /**
     * Entrance animation for the button area, loaded once in onCreate and reset before each reuse
     * in setButtonVisible.
     */
    private Animation mAnimation;

    protected LoginAuthenticator loginAuthenticator;
    /**
     * Task badge in the top bar. onResume shows it only while TaskHoldersManager reports a running
     * task.
     */
    private View mBadgeView;
    private View mFileSyncView;

    /**
     * Message 1 arrives 180 ms after showMainButton reveals the buttons. It re-enables tab clicks
     * on the parent, but only when this activity is hosted inside a MainActivity. Otherwise the
     * message is ignored.
     */
    private Handler mHandler = new Handler() {
       @Override
       public void handleMessage(Message msg) {
           switch (msg.what) {
               case 1: {
                   Activity parent = BaseMainActivity.this.getParent();
                   if (parent != null && parent instanceof MainActivity) {
                       ((MainActivity)parent).setCanClickTab(true);
                   }
                   break;
               }
           }
       }
    };

    /**
     * 是否等待首次按钮出现动画
     */
    protected boolean mIsFirstBtnAnim;
    /**
     * Runs once login is confirmed and routes on mCurClickBtnId, which onClick records. The number
     * labels fall through to onClickLocalNumber and onClickCloudNumber, which map to backup and
     * restore unless overridden. checkLoginState only ever calls onSuccess, so the two empty
     * methods here are not reached from this class.
     */
    private CheckLoginStateListener checkLoginStateListener = new CheckLoginStateListener() {
        @Override
        public void onSuccess() {
            switch (mCurClickBtnId) {
                case R.id.backup_button:
                    onClickBackup();
                    break;
                case R.id.manage_button:
                    onClickManage();
                    break;
                case R.id.number_cloud:
                    onClickCloudNumber();
                    break;
                case R.id.number_local:
                    onClickLocalNumber();
                    break;
                case R.id.restore_button:
                    onClickRestore();
                    break;
                default:
                    break;
            }
        }

        @Override
        public void onFailed() {
        }

        @Override
        public void onServerUnReachable() {
        }
    };
    /**
     * Set in onClick before checkLoginState. It must be set first because onSuccess may fire
     * synchronously or later from the login callback.
     */
    protected int mCurClickBtnId; // 点击的按钮Id

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_main_pager);
        this.mAnimation = AnimationUtils.loadAnimation(this, R.anim.alpha_translate_right_in);
        dataSource = StatisticsInfoDataSource.getInstance(this);
        loginAuthenticator = new LoginAuthenticator(this);

        initFirstBtnAnim();

        clipPadding();

        initTopBar();
        
        initView();
        initTheme();
    }

	/**
	 * By default there is no first-appearance animation. A subclass that sets the flag true makes
	 * showMainButton a no-op until the first global layout clears it and reveals the buttons
	 * animated.
	 */
	protected void initFirstBtnAnim() {
        mIsFirstBtnAnim = false;
    }

    protected void showClipTop(){
        topBar.showClipTop();
    }

    /**
     * 4.4新特性，沉浸式状态栏
     */
    protected void clipPadding() {
        // On API 19 and above the content root fits system windows, so it is padded below a
        // translucent status bar, and clipToPadding false lets children still draw into that
        // padding.
        if (Build.VERSION.SDK_INT >= 19 ) {
            RelativeLayout content = (RelativeLayout) findViewById(R.id.base_main_pager_content);
            content.setClipToPadding(false);
            content.setFitsSystemWindows(true);
        }
    }

    /**
     * Applies the theme's background, bottom cloud and per-button icons, and the number label
     * styling. The change-number labels keep their layout styling.
     */
    private void initTheme() {
        MainPagerTheme theme = getMainPagerTheme();
        backgroundLayout.setBackgroundResource(theme.getBackground());
        bottomCloud.setImageResource(theme.getBottomCloud());
        
        backupButton.setTheme(theme);
        backupButton.setIcon(theme.getBackupIcon());
        restoreButton.setTheme(theme);
        restoreButton.setIcon(theme.getRestoreIcon());
        manageButton.setTheme(theme);
        manageButton.setIcon(theme.getManageIcon());

        localNumber.setBackgroundResource(theme.getNumberBackground());
        localNumber.setTextColor(theme.getNumberTextColor(this));
        localNumber.setCompoundDrawables(theme.getLocalNumberIcon(this), null, null, null);
        cloudNumber.setBackgroundResource(theme.getNumberBackground());
        cloudNumber.setTextColor(theme.getNumberTextColor(this));
        cloudNumber.setCompoundDrawables(theme.getCloudNumberIcon(this), null, null, null);
    }
       
    protected MainPagerTheme getMainPagerTheme() {
        return MainPagerTheme.getTheme();
    }

    @Override
    public void onBackPressed() {
        // Cached data is cleared on the hardware back key just as on the top bar back button.
        onClearCachedData();
        super.onBackPressed();
    }

    /**
     * 子类点击顶部栏返回键需要做额外的操作，就实现此方法
     */
    protected void onTopBackClick() {
    }

    /**
     * The top bar's left button runs the subclass hook, clears cached data, then finishes. The
     * task list button is first made visible and then immediately set by shouldShowTaskListButton,
     * which hides it by default.
     */
    private void initTopBar() {
        topBar = (MainTopBar) findViewById(R.id.main_top_bar);
        topBar.initInflater();
        topBar.setTitle(getTitleId());
        topBar.setOnClickLeftlistener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onTopBackClick();
                onClearCachedData();
                finish();
            }
        });
        mBadgeView = topBar.findViewById(R.id.task_badge_view);
        mFileSyncView = findViewById(R.id.task_list_image_btn);
        mFileSyncView.setVisibility(View.VISIBLE);
        mFileSyncView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                gotoTaskList();
            }
        });

        if (shouldShowTaskListButton()) {
            mFileSyncView.setVisibility(View.VISIBLE);
        } else {
            mFileSyncView.setVisibility(View.GONE);
        }
    }

    protected boolean shouldShowTaskListButton(){
        return false;
    }

    /**
     * Opens the task status list in a new task, then sends a broadcast with action
     * "action_finish_task".
     */
    private void gotoTaskList(){
        Intent intent = new Intent(this, TaskStatusListActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        sendBroadcast(new Intent("action_finish_task"));
    }

    /**
     * String resource id used both for the top bar title and as the prefix of the "task running"
     * toast.
     */
    protected abstract int getTitleId();

    protected abstract int getBackupTitle();

    protected abstract int getBackupDesc();

    protected abstract int getRestoreTitle();

    protected abstract int getRestoreDesc();

    protected abstract int getManageTitle();

    protected abstract int getManageDesc();

    /**
     * Task mode passed to TaskHoldersManager to check for and clear a running task before any
     * click proceeds.
     */
    protected abstract int getTaskMod();

    protected abstract void preloadData();

    protected abstract void onClearCachedData();

    protected abstract void onRefreshNumber(Map<String, String> statisticsInfo);

    protected abstract void onClickBackup();

    protected abstract void onClickRestore();

    protected abstract void onClickManage();

    /**
     * The data source may call back on any thread, so the refresh is posted with runOnUiThread
     * before reaching onRefreshNumber.
     */
    private void registerStatisticsListener() {
        dataSource.addDataChangeListener(this.getClass().getName(),
                new StatisticsInfoDataSource.DataChangeListener() {
                    @Override
                    public void onDataChange(final int dataType,
                            final Map<String, String> statisticsInfo) {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                onRefreshNumber(statisticsInfo);
                            }
                        });
                    }
                });
    }

    private void unregisterStatisticsListener() {
        // Uses the same class-name key as registerStatisticsListener, so the pair made in onResume
        // and onPause matches.
        dataSource.removeDataChangeListener(this.getClass().getName());
    }

    /**
     * 切换侧滑菜单
     */
    private void toggleMenu() {
        // This only has an effect when the activity is embedded in a MainActivity parent.
        // getParent is null for a standalone activity.
        Activity parent = getParent();
        if (parent != null && parent instanceof MainActivity) {
            ((MainActivity) parent).toggleSlide(true);
        }
    }

    /**
     * toggles the slide menu
     */
    protected View.OnClickListener toggleMenuListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toggleMenu();
            trackToggleMenu();
        }
    };

    /**
     * 子类继承点击导航那按钮，统计需求
     */
    protected void trackToggleMenu() {
    }

    /**
     * Button texts come from the subclass getters. Only the two number labels, not the change
     * labels, use this class as click listener. The change labels get theirs through
     * setChangeNumberListener.
     */
    private void initView() {
        backgroundLayout = findViewById(R.id.background_layout);
        mainContentLayout = findViewById(R.id.main_content_layout);
        bottomCloud = (ImageView) findViewById(R.id.bottom_cloud);
        backupButton = (MainButton) findViewById(R.id.backup_button);
        restoreButton = (MainButton) findViewById(R.id.restore_button);
        manageButton = (MainButton) findViewById(R.id.manage_button);
        backupButton.setText(getBackupTitle(), getBackupDesc());
        restoreButton.setText(getRestoreTitle(), getRestoreDesc());
        manageButton.setText(getManageTitle(), getManageDesc());

        localNumber = (TextView) findViewById(R.id.number_local);
        cloudNumber = (TextView) findViewById(R.id.number_cloud);
        localChangeNumber = (TextView) findViewById(R.id.number_local_change);
        cloudChangeNumber = (TextView) findViewById(R.id.number_cloud_change);

        backupButton.setOnClickListener(this);
        restoreButton.setOnClickListener(this);
        manageButton.setOnClickListener(this);
        localNumber.setOnClickListener(this);
        cloudNumber.setOnClickListener(this);
        backgroundLayout.getViewTreeObserver().addOnGlobalLayoutListener(onGlobalLayoutListener);
    }

    @Override
    public void onPause() {
        unregisterStatisticsListener();
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registering on resume and removing on pause means count updates only reach a visible
        // screen.
        registerStatisticsListener();
        
        if (TaskHoldersManager.isTaskRunning(true)) {
            mBadgeView.setVisibility(View.VISIBLE);
        } else {
            mBadgeView.setVisibility(View.GONE);
        }
    }

    /**
     * 按钮出现动画
     */
    private ViewTreeObserver.OnGlobalLayoutListener onGlobalLayoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
        @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
        @Override
        public void onGlobalLayout() {
            if (ApplicationUtil.getSDKVersion() >= Build.VERSION_CODES.JELLY_BEAN) {
                backgroundLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            } else {
                backgroundLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            if (mIsFirstBtnAnim) {
                mIsFirstBtnAnim = false;
                showMainButton(true, true);
            }
        }
    };

    @Override
    public void onClick(View v) {
        // Throttles clicks. Once one is accepted, further clicks on any of these views are ignored
        // for 1000 ms.
        if (!OperationEnableTimer.isEnable()) {
            return;
        } else {
            OperationEnableTimer.disableOperation(1 * 1000);
        }

        mCurClickBtnId = v.getId();
        checkLoginState(checkLoginStateListener, false);
    }

    protected void onClickLocalNumber() {
        onClickBackup();
    }

    protected void onClickCloudNumber() {
        onClickRestore();
    }

    /**
     * The value "-1" is shown as a single space instead. The cloud count has no such mapping.
     */
    public void setLocalNumber(String number) {
        if ("-1".equals(number)) {
            number = " ";
        }
        localNumber.setText(number);
    }

    public void setCloudNumber(String number) {
        cloudNumber.setText(number);
    }

    /**
     * Null hides the label. Any other string, including an empty one, shows it.
     */
    public void setLocalChangeNumber(String changeNumber) {
        if (changeNumber != null) {
            localChangeNumber.setText(changeNumber);
            localChangeNumber.setVisibility(View.VISIBLE);
        } else {
            localChangeNumber.setVisibility(View.GONE);
        }
    }

    public void setCloudChangeNumber(String changeNumber) {
        if (changeNumber != null) {
            cloudChangeNumber.setText(changeNumber);
            cloudChangeNumber.setVisibility(View.VISIBLE);
        } else {
            cloudChangeNumber.setVisibility(View.GONE);
        }
    }

    protected void setChangeNumberListener(View.OnClickListener viewListener) {
        localChangeNumber.setOnClickListener(viewListener);
        cloudChangeNumber.setOnClickListener(viewListener);
    }

    public void setChangeNumberVisible(boolean isVisible) {
        localChangeNumber.setVisibility(isVisible ? View.VISIBLE : View.GONE);
        cloudChangeNumber.setVisibility(isVisible ? View.VISIBLE : View.GONE);
    }

    /**
     * 控制按钮显隐，主要用于按钮出现动画
     * 
     * @param isVisible
     *            是否显示
     * @param isAnimate
     *            是否需要动画效果
     */
    public void setButtonVisible(boolean isVisible, boolean isAnimate) {
        if (isVisible) {
            if (mainContentLayout.getVisibility() != View.VISIBLE) {
                if (isAnimate) {
                    mAnimation.reset();
                    mainContentLayout.startAnimation(mAnimation);
                }
                mainContentLayout.setVisibility(View.VISIBLE);
            }
        } else {
            if (mainContentLayout.getVisibility() != View.INVISIBLE) {
                mainContentLayout.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * 控制按钮显隐，主要用于按钮出现动画
     * 
     * @param isOpen
     *            是否显示
     * @param isAnimate
     *            是否需要动画效果
     */
    public void showMainButton(boolean isOpen, boolean isAnimate) {
        // Forcing the area hidden before showing it makes the animation replay even when it is
        // already visible. Example: with the content visible, showMainButton(true, true) sets
        // INVISIBLE, then starts the animation and sets VISIBLE, and 180 ms later message 1
        // re-enables tabs. Nothing happens while the first-appearance animation is still pending.
        if (!mIsFirstBtnAnim) {
            setButtonVisible(false, false);
            setButtonVisible(isOpen, isAnimate);
            if (isOpen) {
                mHandler.sendEmptyMessageDelayed(1, 180);
            }
        }
    }

    /**
     * When a task of this mode is running, it toasts the title plus the running message and stops.
     * Otherwise it clears any task record for the mode. A logged-in user gets onSuccess
     * synchronously. If no user is logged in, the login check runs asynchronously against a fixed
     * host, and failures are handled here rather than through the listener. When hasDialog is set,
     * the progress dialog is dismissed on every outcome.
     */
    protected void checkLoginState(final CheckLoginStateListener stateListener, final boolean hasDialog) {
        if (TaskHoldersManager.isTaskRunning(getTaskMod())) {
            ToastUtil.showMessage(this,
                    RUtil.getString(getTitleId()) + RUtil.getString(R.string.onekey_running_msg));
            return;
        } else {
            TaskHoldersManager.clearTask(getTaskMod(), true);
        }
        if (hasDialog) {
            DialogUtil.showProgressDialog(this, null, null, null, null, false);
        }
        if (LsfWrapper.isUserLogin(this)) {
            if (hasDialog) {
                DialogUtil.dismissDialog();
            }
            stateListener.onSuccess();
        } else {
            loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
                @Override
                public void onSuccess(String userId, String userName) {
                    if (hasDialog) {
                        DialogUtil.dismissDialog();
                    }
                    stateListener.onSuccess();
                }

                @Override
                public void onFail(int failCode, String errorMsg) {
                    processAuthFail(failCode, errorMsg);

                    if (hasDialog) {
                        DialogUtil.dismissDialog();
                    }
                }

                @Override
                public void onServerUnReachable() {
                    ToastUtil.showMessage(BaseMainActivity.this, R.string.net_not_connect,
                            Toast.LENGTH_LONG);
                    if (hasDialog) {
                        DialogUtil.dismissDialog();
                    }
                }

            });
        }

    }

    /**
     * Callback for checkLoginState. Only onSuccess is invoked by this class.
     */
    public interface CheckLoginStateListener {
        public void onSuccess();

        public void onFailed();

        public void onServerUnReachable();
    }

    /**
     * The work is posted to the UI thread, so a login callback can report a failure from whatever
     * thread it runs on.
     */
    protected void processAuthFail(final int failCode, final String error) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Code 2 shows the password error toast. Code 1 shows the network dialog instead
                // of the error text. Any other code with a non-empty error message toasts that
                // message.
                if (failCode == 2) {
                    String msg = RUtil.getString(R.string.lenovouser_psauthen_error9);
                    ToastUtil.showMessage(BaseMainActivity.this, msg);
                } else if (failCode == 1) {
                    Utility.showNetDialog(BaseMainActivity.this);
                } else if(!TextUtils.isEmpty(error)){
                    ToastUtil.showMessage(BaseMainActivity.this, error);
                }
            }
        });
    }

    protected void updateLoginState(String userName) {
        // A null or empty user name shows the offline icon. Any other name shows the online icon.
        if (TextUtils.isEmpty(userName)) {
            topBar.setRightImageButtonDrawable(R.drawable.v4_right_icon_offline);
        } else {
            topBar.setRightImageButtonDrawable(R.drawable.v4_right_icon_online);
        }
    }

    protected void showPermissionTip(String opName) {
        PermissionUtil.showPermissionTip(this, opName);
    }

    /**
     * opens the account page
     */
    protected View.OnClickListener loginClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            Activity parent = BaseMainActivity.this.getParent();
            if (parent != null && parent instanceof MainActivity) {
                ((MainActivity) parent).toAccountPageFromMain();
            } else {
                if (!LsfWrapper.isUserLogin()) {
                    MainActivity.NEED_ENTRY_FIRST = true;
                }
                ApplicationUtil.setPasswordPassed(false);
                LsfWrapper.showAccountPage(BaseMainActivity.this);
                BaseMainActivity.this.overridePendingTransition(R.anim.common_slide_right_in, R.anim.common_slide_left_out);
            }
            BaseMainActivity.this.trackClickAccountPage();
        }
    };

    /**
     * do nothing by default
     */
    protected void trackClickAccountPage() {
    }
}
