/*
 * Runs the app's main screen: a TabHost with four embedded activities tagged contact, sms, photo
 * and more, a left slider menu, and an account header showing the user name and cloud space.
 * onCreate runs init, which builds the tab descriptors, binds views, adds the tabs and picks the
 * starting tab from the launch intent. It then starts background checks that light tip dots and
 * registers with StatisticsInfoDataSource, whose callbacks are posted to mHandler so the header is
 * updated on the handler's thread. Slider menu clicks act only while the slider is open, and
 * several go through LoginAuthenticator first when no user is logged in. onStart chooses between
 * the first-entry setup screen and a data reload plus a one-time network check that can lead to a
 * backup tip.
 */
package com.lenovo.leos.cloud.sync.launch;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ImageView;
import android.widget.TabHost;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.appv2.holder.RemoteTask;
import com.lenovo.leos.cloud.sync.appv2.http.result.RemoteResult;
import com.lenovo.leos.cloud.sync.combine.activitys.CombineSelectActivity2;
import com.lenovo.leos.cloud.sync.combine.service.MergeContactDao;
import com.lenovo.leos.cloud.sync.combine.service.entity.ContactSimpleInfo;
import com.lenovo.leos.cloud.sync.combine.util.MergerContactDaoFactory;
import com.lenovo.leos.cloud.sync.common.activity.BaseMainActivity;
import com.lenovo.leos.cloud.sync.common.activity.MoreFunctionActivity;
import com.lenovo.leos.cloud.sync.common.activity.StatisticsInfoDataSource;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.common.compnent.preload.PreloadTask;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.task.BackupTipTask;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager.TaskStatus;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.DeviceUtil;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.DrawableUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.RestartFailedTaskUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.UserSpace;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.util.VersionUpdateUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.contact.activity.ContactRevertActivity;
import com.lenovo.leos.cloud.sync.contact.activity.v4.ContactMainActivityV2;
import com.lenovo.leos.cloud.sync.contact.icc.activity.IccContactActivity;
import com.lenovo.leos.cloud.sync.contact.icc.task.IccContactCheckTask;
import com.lenovo.leos.cloud.sync.disk.task.DiskSyncDataChooser;
import com.lenovo.leos.cloud.sync.disk.util.DiskAccountUtil;
import com.lenovo.leos.cloud.sync.launch.view.LeTabHost;
import com.lenovo.leos.cloud.sync.launch.view.LeftSlideBelowView;
import com.lenovo.leos.cloud.sync.launch.view.LeftSliderLayout;
import com.lenovo.leos.cloud.sync.photo.activity.PhotoMainActivity;
import com.lenovo.leos.cloud.sync.settings.activity.FirstEntrySettingActivity;
import com.lenovo.leos.cloud.sync.settings.activity.MainSyncSettingActivitiy;
import com.lenovo.leos.cloud.sync.settings.activity.SafeLockSetting;
import com.lenovo.leos.cloud.sync.settings.activity.SyncSettingActivity;
import com.lenovo.leos.cloud.sync.settings.lottery.util.LotteryUtil;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsMainActivity;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONException;

/**
 * Serves as the click listener for the slider menu items and the two bottom menu buttons; every
 * such click is routed to onClick below.
 */
public class MainActivity extends SuperTabActivity implements View.OnClickListener {

    private final String TAG = MainActivity.class.getSimpleName();
    /**
     * The only message code mHandler acts on; any other code falls to its empty default branch.
     */
    private final int MSG_UPDATE_USERDATA = 2;

    /**
     * Each index is both a position in mTabViewItemArray and the TabHost tab position, because
     * initTab adds the tabs in array order. Each must also match the entry at the same position in
     * tabNames.
     */
    public static final int TAB_INDEX_CONTACT = 0;
    public static final int TAB_INDEX_SMS = 1;
    public static final int TAB_INDEX_PHOTO = 2;
    public static final int TAB_INDEX_MORE = 3;
    private final int TAB_COUNT = 4;

    /**
     * Index of the tab last selected through setCurrentTab. It is the fallback tab when an intent
     * carries no usable tab information, and the default for notification launches.
     */
    private int mCurIndex = 0;
    private TabViewItem[] mTabViewItemArray = null;

    private static final int REQUEST_CODE_MERGE_CONTACT = 5;
    /**
     * Set in init before the tabs are added. onTabChangeListener uses it to skip the first
     * tab-change callback, so that only later tab changes reach notifyTabActivity.
     */
    private boolean isCreate;
    private MergeContactDao mergeContactDao;
    /**
     * True between onStart and onStop. It is handed to BackupTipTask.startBackupTip, so the tip
     * logic knows whether this screen is currently started.
     */
    private boolean isStart = true;
    /**
     * Holds the result of the last backup-tip check. It is replaced by whatever startBackupTip
     * returns.
     */
    private boolean mCanBeTip = false;
    /**
     * Makes the network check in onStart run at most once per activity instance. It is cleared the
     * first time the check starts.
     */
    private boolean firstTip = true;
    /**
     * May be called on whatever thread the data source uses. It only wraps the user data map in a
     * message, so that mHandler applies it to the views.
     */
    StatisticsInfoDataSource.DataChangeListener dataChangeListener =
            new StatisticsInfoDataSource.DataChangeListener() {
                @Override
                public void onDataChange(int event, Map<String, String> userdata) {
                    Message message = mHandler.obtainMessage(MSG_UPDATE_USERDATA);
                    message.obj = userdata;
                    message.sendToTarget();
                }
            };
    private StatisticsInfoDataSource mDataSource;
    private TextView mAccountInfo;
    private View mImportSimDot;
    private TextView mAccountTV;
    private LeftSliderLayout mLeftSliderLayout;
    /**
     * Tab tags indexed by the TAB_INDEX constants. Each tag is used both as the TabSpec id and as
     * its indicator label.
     */
    private static final String[] tabNames = {"contact", "sms", "photo", "more"};
    /**
     * Both actions are honoured only when the intent's component is MainActivity itself; see
     * setCurIntent.
     */
    public static final String ACTION_MORE = "com.lenovo.leos.cloud.sync.more";
    public static final String ACTION_CONTACT_BACKUP = "com.lenovo.leos.cloud.sync.contact.backup";
    /**
     * Gate for the tab container clicks. createTabViewItem clears it when switching to any tab
     * except more, and clicks stay ignored until setCurrentTab(true) is called through
     * setCanClickTab.
     */
    private boolean mCanClickTab;
    private LoginAuthenticator loginAuthenticator;
    private View.OnClickListener mAccountClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            toAccountPageFromMain();
        }
    };
    /**
     * Shrinks the tab host as the slider opens, pivoting on the left edge at half height. At
     * percentOpen 0 the scale is 1.0; at 1 it is 0.85; at 0.5 it is 0.925.
     */
    private LeftSliderLayout.OnLeftSliderLayoutStateListener mAboveStateListener = new LeftSliderLayout.OnLeftSliderLayoutStateListener() {
        @Override
        public void transformCanvas(Canvas canvas, float percentOpen) {
            float scale = (float) ((1 - percentOpen) * 0.15 + 0.85);
            canvas.scale(scale, scale, 0, canvas.getHeight() >> 1);
        }

        @Override
        public void OnLeftSliderLayoutStateChanged(boolean bIsOpen) {
        }
    };

    /**
     * Grows and slides in the view below as the slider opens. The scale runs from 0.75 when closed
     * to 1.0 when fully open, pivoting on the left edge at half height.
     */
    private LeftSliderLayout.OnLeftSliderLayoutStateListener mBelowStateListener = new LeftSliderLayout.OnLeftSliderLayoutStateListener() {
        // Cubic ease-out, f(t) = (t - 1)^3 + 1. For example f(0) = 0, f(0.5) = 0.875 and f(1) = 1,
        // so most of the motion happens early.
        Interpolator interp = new Interpolator() {
            @Override
            public float getInterpolation(float t) {
                t -= 1.0f;
                return t * t * t + 1.0f;
            }
        };

        @Override
        public void transformCanvas(Canvas canvas, float percentOpen) {
            float scale = (float) (0.75 + percentOpen * 0.25);
            canvas.scale(scale, scale, 0, canvas.getHeight() >> 1);
            // Shifts left by a quarter of the width, scaled by how far the ease-out has left to
            // go. On a 1000 px canvas the shift is -250 at percentOpen 0, about -31 at 0.5 and 0
            // when fully open.
            canvas.translate(-(canvas.getWidth() >> 2) * (1f - interp.getInterpolation(percentOpen)), 0);
        }

        @Override
        public void OnLeftSliderLayoutStateChanged(boolean bIsOpen) {
        }
    };

    /**
     * Swallows the first callback after init by clearing isCreate. Every later tab change asks the
     * newly shown embedded activity to show its main button with animation.
     */
    private TabHost.OnTabChangeListener onTabChangeListener = new TabHost.OnTabChangeListener() {
        @Override
        public void onTabChanged(String tabId) {
            if (isCreate) {
                isCreate = false;
            } else {
                notifyTabActivity(true, true);
            }
        }
    };
    /**
     * Created with the no-argument constructor, so it is bound to the looper of the thread that
     * constructs the activity. The header text updates therefore run there, whatever thread raised
     * the data change.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case MSG_UPDATE_USERDATA:
                    // Expects the keys USERNAME and USER_SPACE. The name always updates the
                    // account label; the space line appears only for a non-empty name.
                    Map<String, String> userdata = (Map<String, String>) msg.obj;
                    String username = userdata.get("USERNAME");
                    setAccount(username);
                    //判断登陆用户
                    if (!TextUtils.isEmpty(username)) {
                        String space = userdata.get("USER_SPACE");
                        UserSpace userSpace = new UserSpace(space);
                        // UserSpace parsed from the stored string. Any total other than -999 shows
                        // the used and total space through a format string; -999 clears the info
                        // line.
                        if (userSpace.getAllSpaceSize() != -999L) {
                            setAccountInfo(getString(R.string.setting_freespace_tip_msg,
                                    userSpace.getUsedSpace(), userSpace.getAllSpace()));
                            LogUtil.i(TAG, "cloud space is success");
                        } else {
                            LogUtil.i(TAG, "cloud space is aviliable");
                            setAccountInfo(null);
                        }
                    } else {
                        LogUtil.i(TAG, "update user space failed,username is null!");
                        setAccountInfo(null);
                    }
                    break;
                default:
                    break;
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main);
        init();
    }

    /**
     * Set by toAccountPageFromMainReal when the account page is opened while logged out. If the
     * user is logged in by the next onStart, the first-entry screen is shown once, and the flag is
     * then cleared.
     */
    public static boolean NEED_ENTRY_FIRST=false;
    @Override
    protected void onStart() {
        // Starts every visible session with a fresh back-press count, so one press made before
        // leaving never counts toward exit.
        quitCount=0;
        isStart = true;
        super.onStart();
        DiskAccountUtil.createDiskShortcutIfNeed(this);
        // app_first_entry defaults to true, so the setup screen is shown until that setting has
        // been written false. The second operand covers a login made from the account page.
        if (SyncSwitcherManager.readBoolean("app_first_entry", true) || (NEED_ENTRY_FIRST && LsfWrapper.isUserLogin())) {
            Intent intent = new Intent(this, FirstEntrySettingActivity.class);
            startActivity(intent);
        } else {
            if (mDataSource != null) {
                mDataSource.reloadUserSpaceData();
                mDataSource.loadUsername();
            }
            // Skipped while password protection is required. Otherwise CheckNetworkTask runs only
            // on the first onStart of this instance; it shows a dialog when the server is
            // unreachable and checks the backup tip when it is reachable.
            if (!needPwdProtect() && firstTip) {
                firstTip = false;
                new CheckNetworkTask().execute();
            }
        }
        // Always cleared, whichever branch ran, so the login-triggered first entry happens at most
        // once per trip to the account page.
        NEED_ENTRY_FIRST = false;
    }

    @Override
    protected void onStop() {
        isStart = false;
        super.onStop();
    }

    @Override
    protected void onResume() {
        super.onResume();
        SyncTaskWindow.setSyncTaskWindowVisible(this.getApplication(), true);

    }

    @Override
    public void finish() {
        LogUtil.devDebug("feier", " main finish ");
        super.finish();
    }

    @Override
    public void onDestroy() {
        LogUtil.devDebug("feier", " main onDestroy ");
        // Mirrors the flag set in initOther, marking the UI as no longer running.
        LeSyncAppInitWork.getInstance(getApplicationContext()).setUiRuning(false);
        // The key is the class name, the same key used with addDataChangeListener in initOther, so
        // this removes exactly that listener.
        mDataSource.removeDataChangeListener(MainActivity.this.getClass().getName());
        super.onDestroy();

    }
    private int quitCount;
    /**
     * Schedules a reset of quitCount after 3000 ms on a new Timer thread. A second back press
     * after that window counts as a first press again.
     */
    private void countThreeSecondForNextBackPress(){
        Timer timer = new Timer("name");
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                quitCount=0;
            }
        },3000);
    }
    /**
     * Clears the UI-running and password-passed flags, then finishes the activity. Before
     * finishing it either keeps a task-list notification alive for running tasks or, when none
     * run, calls killBackgroudProcess.
     */
    private void doOnExitApp() {
        LeSyncAppInitWork.getInstance(getApplicationContext()).setUiRuning(false);
        ApplicationUtil.setPasswordPassed(false);
        // With tasks still running, the notification is shown now. The listener below shows it
        // again from onFinish once TaskHoldersManager reports nothing running.
        if (TaskHoldersManager.isTaskRunning(false)) {
            NotificationUtil.showTaskListNotification(getApplicationContext());
            TaskHoldersManager.registerMasterListener(new TaskHoldersManager.MasterHolderListener() {
                @Override
                public void onStart(List<TaskStatus> infos) {

                }

                @Override
                public void onProgress(int currentProg, List<TaskStatus> infos) {
                }

                @Override
                public void onFinish(int currentProg, List<TaskStatus> infos) {
                    if (!TaskHoldersManager.isTaskRunning(false)) {
                        NotificationUtil.showTaskListNotification(getApplicationContext());
                    }
                }
            });
        } else {
            ApplicationUtil.killBackgroudProcess(getApplicationContext());
        }
        SyncTaskWindow.closeSyncTaskWindow(this);
        finish();
        LogUtil.devDebug("feier", " doOnExitApp ");
    }

    @Override
    protected void onBackKeyPressed() {
        // Example: the first press makes quitCount 1, shows the confirm toast and starts the 3 s
        // reset. A second press within 3 s makes it 2, which exceeds 1, so the app exits.
        quitCount++;
        if (quitCount>1) {
            doOnExitApp();
        } else {
            ToastUtil.showMessage(this, R.string.comfirm_exit_app);
            countThreeSecondForNextBackPress();
        }
    }


    /**
     * Does nothing while the slider is disabled; otherwise flips it between open and closed.
     */
    public void toggleSlide(boolean anim) {
        LogUtil.devDebug("feier", " toggleSlide " + mLeftSliderLayout.isOpen());
        if (mLeftSliderLayout.isEnabled()) {
            if (mLeftSliderLayout.isOpen()) {
                mLeftSliderLayout.close(anim);
            } else {
                mLeftSliderLayout.open(anim);
            }
        }
    }

    /**
     * Acts only when the requested state differs from the current one, so repeated calls are
     * harmless.
     */
    public void openSlide(boolean open, boolean anim) {
        if (open && !mLeftSliderLayout.isOpen()) {
            mLeftSliderLayout.open(anim);
        } else if (!open && mLeftSliderLayout.isOpen()) {
            mLeftSliderLayout.close(anim);
        }

    }
    /**
     * Asks BackupTipTask for an asynchronous check. The answer arrives in onFinish and may lead to
     * startBackupTip showing a tip.
     */
    private void checkBackupTip() {
        BackupTipTask.getInstance().startCheckBackupTip(new PreloadTask.PreloadCallback() {
            @Override
            public void onFinish(PreloadTask.PreloadData data) {
                // A missing result or missing payload leaves mCanBeTip unchanged and shows
                // nothing.
                if (data == null || data.getData() == null) {
                } else {
                    mCanBeTip = (Boolean) data.getData();
                    LogUtil.devDebug("feier", " onFinish mCanBeTip " + mCanBeTip);
                    boolean canTip = true;
                    Activity activity = getCurrentActivity();
                    // When the current tab activity is a SyncReaperActivity that still needs
                    // password protection, the tip is held back. Any other activity, or none,
                    // allows it.
                    if (activity != null && activity instanceof SyncReaperActivity) {
                        if (((SyncReaperActivity)activity).needPwdProtect()) {
                            canTip = false;
                        } else {
                            canTip = true;
                        }
                    }
                    if (canTip) {
                        // startBackupTip receives isStart and the checked flag, and its return
                        // value becomes the new mCanBeTip.
                        mCanBeTip = BackupTipTask.getInstance().startBackupTip(MainActivity.this, isStart, mCanBeTip);
                    } else {
                        LogUtil.devDebug("feier", " isInPwdActivity ");
                    }
                }
            }
        });
    }


    /**
     * The order matters. initTab reads mTabViewItemArray and may call setCurrentTab and openSlide,
     * which need the tab items and mLeftSliderLayout from initUI. initOther uses mImportSimDot
     * from initUI.
     */
    private void init() {
        isCreate = true;
        initTabViewItem();
        initUI();
        initTab();

        initOther();
    }

    /**
     * Starts the background and global work: the merge-contact check, the SIM import check, the
     * sync task window and the data source listener. It also sets the UI-running flag, which
     * onDestroy and doOnExitApp clear.
     */
    private void initOther(){
        mergeContactDao=MergerContactDaoFactory.getMergeContactDao(getApplicationContext());
        // Its result only shows or hides the merge tip dot in onPostExecute.
        new CheckMergeContactTask().execute();
        // Tabs become clickable only here, after the first tab has been chosen in initTab.
        mCanClickTab=true;
        checkwhetherImportSim();
        DeviceUtil.logScreenInfo(this);

        SyncTaskWindow.initSyncTaskWindow(this);
        loginAuthenticator = new LoginAuthenticator(this);
        mDataSource = StatisticsInfoDataSource.getInstance(ApplicationUtil.getAppContext());
        mDataSource.addDataChangeListener(getClass().getName(), dataChangeListener);
        LeSyncAppInitWork.getInstance(getApplicationContext()).setUiRuning(true);
        RestartFailedTaskUtil.restartFailedTaskByWifi(getApplicationContext());
        VersionUpdateUtil.autoUpdateVersion(this);
    }

    public void setCanClickTab(boolean canClick) {
        mCanClickTab = canClick;
    }

    private void initTab() {
        getTabHost().setOnTabChangedListener(onTabChangeListener);
        // One TabSpec per descriptor, using its tag and an intent for its activity class. The add
        // order fixes each tab's index.
        for (int i = 0; i < TAB_COUNT; i++) {
            Intent intent = new Intent(this, mTabViewItemArray[i].getmIntentClass());
            TabHost.TabSpec tabSpec = getTabHost().newTabSpec(mTabViewItemArray[i].getmTag()).setIndicator(mTabViewItemArray[i].getmTag());
            tabSpec.setContent(intent);
            getTabHost().addTab(tabSpec);
        }
        // When the launch intent carries no tab extras, its action decides the tab instead.
        if (!parserIntent(this.getIntent())) {
            setCurIntent(this.getIntent());
        }
    }

    /**
     * Null and empty input both clear the line rather than leaving stale text.
     */
    private void setAccountInfo(String info) {
        if (!TextUtils.isEmpty(info)) {
            mAccountInfo.setText(info);
        } else {
            mAccountInfo.setText("");
        }

    }

    /**
     * Names longer than 15 characters are cut to 15 plus "...". A 20-character name shows as 18
     * characters. An empty name shows the account_setting string instead.
     */
    private void setAccount(String account) {
        if (!TextUtils.isEmpty(account)) {
            if (account.length()>15) {
                account = account.substring(0,15) + "...";
            }
            mAccountTV.setText(account);
        } else {
            mAccountTV.setText(getString(R.string.account_setting));
        }
    }

    /**
     * Counts running disk sync tasks for the two kinds (true and false). If any run,
     * DiskAccountUtil prompts first and continues only through the Runnable; otherwise the account
     * page opens at once.
     */
    public void toAccountPageFromMain() {

        int cntContact=DiskSyncDataChooser.getRunningCount(true);
        int cntMusic=DiskSyncDataChooser.getRunningCount(false);
        if(cntContact+cntMusic>0) {
            DiskAccountUtil.promtAccountQuit(this,new Runnable() {
                @Override
                public void run() {
                    toAccountPageFromMainReal();
                }
            });
        }else{
            toAccountPageFromMainReal();
        }
    }

    private void toAccountPageFromMainReal(){
        // Marks that a login may happen on the account page, so the next onStart can show the
        // first-entry screen.
        if(!LsfWrapper.isUserLogin()){
            NEED_ENTRY_FIRST=true;
        }
        ApplicationUtil.setPasswordPassed(false);
        LsfWrapper.showAccountPage(this);
        this.overridePendingTransition(R.anim.common_slide_right_in, R.anim.common_slide_left_out);
    }

    /**
     * Skips the check once the CONTACT_SIM_HAS_AUTO_IMPORT_FLAG setting is true, which the import
     * SIM menu item writes. Otherwise the check runs on a new thread because it reads SIM
     * contacts.
     */
    private void checkwhetherImportSim() {
        boolean needImportSim=SettingTools.readBoolean("CONTACT_SIM_HAS_AUTO_IMPORT_FLAG", false);
        if (!needImportSim) {
            ThreadUtil.runOnNewThread(new Runnable() {
                @Override
                public void run() {
                    boolean need = false;
                    IccContactCheckTask checkTask = new IccContactCheckTask(getApplicationContext());
                    try {
                        // Any exception leaves need false, so a failed check shows no dot.
                        need = checkTask.checkSimContactNeedImport();
                    } catch (JSONException e) {
                        LogUtil.e(e);
                    } catch (UserCancelException e) {
                        e.printStackTrace();
                    } catch (Exception e) {
                        LogUtil.e(e);
                    }
                    LogUtil.devDebug("feier", " checkimportsim " + need);
                    if (need) {
                        // View changes must run on the UI thread, hence the hop back from the
                        // worker thread.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                mImportSimDot.setVisibility(View.VISIBLE);
                            }
                        });
                    }
                }
            });
        }
    }

    /**
     * 6 dp and 20 dp converted to pixels. They pad the two bottom menu buttons.
     */
    private int padding;
    private int paddingLarge;
    private void initUI() {

        mAccountTV = (TextView) findViewById(R.id.main_tab_account);
        mAccountTV.setOnClickListener(mAccountClickListener);
        findViewById(R.id.main_tab_account_img).setOnClickListener(mAccountClickListener);
        findViewById(R.id.main_tab_space_info).setOnClickListener(mAccountClickListener);
        mImportSimDot = findViewById(R.id.import_sim_tip_dot);

        mAccountInfo = (TextView) findViewById(R.id.main_tab_space_info);
        mLeftSliderLayout = (LeftSliderLayout) findViewById(R.id.main_slider_layout);
        // Canvas transform listeners are attached only on API 14 and above; below that the slider
        // moves without scaling.
        if(Build.VERSION.SDK_INT >= 14) ((LeTabHost)getTabHost()).setListener(mAboveStateListener);
        // left slider above view menu item
        findViewById(R.id.tab_menu_item_syncsetting).setOnClickListener(this);
        findViewById(R.id.tab_menu_item_lottery).setOnClickListener(this);
        findViewById(R.id.tab_menu_item_safesetting).setOnClickListener(this);
        findViewById(R.id.tab_menu_item_merge).setOnClickListener(this);
        findViewById(R.id.tab_menu_item_importsim).setOnClickListener(this);
        findViewById(R.id.tab_menu_item_findcontact).setOnClickListener(this);
        if(Build.VERSION.SDK_INT >= 14) {
            LeftSlideBelowView leftSlideBelowView = (LeftSlideBelowView) findViewById(R.id.main_left_slide_below_view);
            leftSlideBelowView.setListener(mBelowStateListener);
        }
        // left slider below view menu item
        padding = ApplicationUtil.dip2px(getApplicationContext(), 6);
        paddingLarge = ApplicationUtil.dip2px(getApplicationContext(), 20);
        TextView setBtn = (TextView) findViewById(R.id.main_tab_menu_setting);
        // The state drawable is set as the left compound drawable of the setting button.
        setBtn.setCompoundDrawables(DrawableUtil.getStateDrawable(getApplicationContext(), R.drawable.main_tab_menu_setting), null, null, null);
        setBtn.setPadding(0, padding, paddingLarge, padding);
        setBtn.setOnClickListener(this);

        TextView updateBtn = (TextView) findViewById(R.id.main_tab_menu_update);
        updateBtn.setCompoundDrawables(DrawableUtil.getStateDrawable(getApplicationContext(), R.drawable.main_tab_menu_update), null, null, null);
        updateBtn.setPadding(paddingLarge, padding, paddingLarge, padding);
        updateBtn.setOnClickListener(this);

        if (Build.VERSION.SDK_INT >= 19) {
            findViewById(R.id.top_clip_padding).setVisibility(View.VISIBLE);
        }

    }


    /**
     * Only embedded activities that extend BaseMainActivity are told to show or hide their main
     * button; any other current activity is left alone.
     */
    private void notifyTabActivity(boolean isShowMainButton, boolean needAnim) {
        Activity curActivity = getCurrentActivity();
        if (curActivity != null && curActivity instanceof BaseMainActivity) {
            ((BaseMainActivity) curActivity).
                    showMainButton(isShowMainButton, needAnim);
        }
    }

    /**
     * Fills the array in TAB_INDEX order, pairing each index with its tag, views, activity class
     * and normal and pressed icons.
     */
    private void initTabViewItem() {

        mTabViewItemArray = new TabViewItem[TAB_COUNT];

        mTabViewItemArray[TAB_INDEX_CONTACT] = createTabViewItem(TAB_INDEX_CONTACT,
                tabNames[TAB_INDEX_CONTACT],
                R.id.tab_contact,
                R.id.tab_contact_txt,
                R.id.tab_contact_container,
                ContactMainActivityV2.class,
                R.drawable.tab_icon_contact_nor,
                R.drawable.tab_icon_contact_press);

        mTabViewItemArray[TAB_INDEX_SMS] = createTabViewItem(TAB_INDEX_SMS,
                tabNames[TAB_INDEX_SMS],
                R.id.tab_sms,
                R.id.tab_sms_txt,
                R.id.tab_sms_container,
                SmsMainActivity.class,
                R.drawable.tab_icon_sms_nor,
                R.drawable.tab_icon_sms_press);


        mTabViewItemArray[TAB_INDEX_PHOTO] = createTabViewItem(TAB_INDEX_PHOTO,
                tabNames[TAB_INDEX_PHOTO],
                R.id.tab_photo,
                R.id.tab_photo_txt,
                R.id.tab_photo_container,
                PhotoMainActivity.class,
                R.drawable.tab_icon_photo_nor,
                R.drawable.tab_icon_photo_press);

        mTabViewItemArray[TAB_INDEX_MORE] = createTabViewItem(TAB_INDEX_MORE,
                tabNames[TAB_INDEX_MORE],
                R.id.tab_more,
                R.id.tab_more_txt,
                R.id.tab_more_container,
                MoreFunctionActivity.class,
                R.drawable.tab_icon_more_nor,
                R.drawable.tab_icon_more_press);

    }

    /**
     * The container's click handler reads the tab index from the view's tag, so each container
     * must carry an Integer tag equal to its index. A click on the tab already shown does nothing.
     */
    private TabViewItem createTabViewItem(int index, String tag,
                                          int tabButtonId, int tabDetailId,
                                          int tabTabContainerId, Class<?> intentClass,
                                          int bgNormalResId, int bgPressedResId) {

        TabViewItem tabViewItem = new TabViewItem();
        tabViewItem.setmIndex(index);
        tabViewItem.setmTag(tag);
        tabViewItem.setmTabButton((ImageView) findViewById(tabButtonId));
        tabViewItem.setmTabDetail((TextView) findViewById(tabDetailId));
        View v = findViewById(tabTabContainerId);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mCanClickTab) {
                    int index = (Integer) v.getTag();
                    int curTab = getTabHost().getCurrentTab();
                    if (curTab != index) {
                        // Switching to contact, sms or photo blocks further tab clicks until
                        // setCanClickTab(true) is called. Switching to more leaves tabs clickable.
                        if (index != TAB_INDEX_MORE) {
                            setCanClickTab(false);
                        }
                        setCurrentTab(index);
                    }
                }
            }
        });
        tabViewItem.setmTabContainer(v);
        tabViewItem.setmIntentClass(intentClass);
        tabViewItem.setmBgNormal(bgNormalResId);
        tabViewItem.setmBgPressed(bgPressedResId);
        return tabViewItem;
    }

    private void setCurrentTab(int index) {
        setCurrentTab(index, null);
    }

    /**
     * A non-null intent first replaces the activity's intent. Any exception from the switch is
     * logged, and then mCurIndex and the tab icons keep their old state.
     */
    private void setCurrentTab(int index, Intent intent) {
        try {
            if (intent != null) {
                setIntent(intent);
            }
            getTabHost().setCurrentTab(index);
            mCurIndex = index;
            updateTabState();
        } catch (Exception e) {
            LogUtil.e(e.getMessage());
        }
    }

    /**
     * Marks only mCurIndex as selected; every other tab is drawn unselected.
     */
    private void updateTabState() {
        for (int i = 0; i < TAB_COUNT; i++) {
            mTabViewItemArray[i].updateTabState(i == mCurIndex);
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        if (!parserIntent(intent)) {
            setCurIntent(intent);
        }
    }

    /**
     * The intent carries only start_tab_index, so parserIntent handles it in its third branch and
     * opens that tab directly.
     */
    public static Intent prepareOpenTab(Context ctx, int tabIdx) {
        Intent intent = new Intent(ctx, MainActivity.class);
        intent.putExtra("start_tab_index", tabIdx);
        return intent;
    }

    /**
     * Returns true when a tab was chosen. A system icon launch defaults to the contact tab, a
     * notification launch defaults to the current tab, and any other intent with start_tab_index
     * uses that value. For example, start_by_notify with no index keeps mCurIndex.
     */
    private boolean parserIntent(Intent intent) {
        if (intent.getBooleanExtra("start_by_system_icon", false)) {
            int index = intent.getIntExtra("start_tab_index", TAB_INDEX_CONTACT);
            setCurrentTab(index);
            return true;
        } else if (intent.getBooleanExtra("start_by_notify", false)) {
            int index = intent.getIntExtra("start_tab_index", mCurIndex);
            setCurrentTab(index);
            return true;
        } else if (intent.hasExtra("start_tab_index")) {
            int index = intent.getIntExtra("start_tab_index", TAB_INDEX_CONTACT);
            setCurrentTab(index);
            return true;
        }
        return false;
    }

    /**
     * A null intent or null action reselects mCurIndex. With a known action and a matching
     * component, the slider is closed without animation before the tab switch. Any other action
     * leaves the current tab unchanged.
     */
    private void setCurIntent(Intent intent) {

        if (intent == null) {
            setCurrentTab(mCurIndex);
            return;
        }
        String action = intent.getAction();
        if (action == null) {
            setCurrentTab(mCurIndex);
            return;
        }
        String componentName = intent.getComponent().getClassName();
        if (getClass().getName().equals(componentName)) {
            if (ACTION_CONTACT_BACKUP.equals(action)) {
                openSlide(false, false);
                setCurrentTab(TAB_INDEX_CONTACT);
                startContactBackup();
            } else if (ACTION_MORE.equals(action)) {
                openSlide(false, false);
                setCurrentTab(TAB_INDEX_MORE);
            }
        }

    }

    private void startContactBackup() {
        // Runs right after the tab switch. startBackup is called only if the embedded activity now
        // shown is ContactMainActivityV2.
        Activity currentActivity = getLocalActivityManager().getCurrentActivity();
        if (currentActivity instanceof ContactMainActivityV2) {
            ((ContactMainActivityV2)currentActivity).startBackup();
        }
    }


    @Override
    public void onClick(View v) {
        // Menu clicks are ignored unless the slider is open. Cases that set intent are started at
        // the end; the others act directly.
        if (mLeftSliderLayout.isOpen()) {
            Intent intent = null;
            switch (v.getId()) {
                case R.id.tab_menu_item_syncsetting:
                    if(LsfWrapper.isUserLogin(this)) {
                        intent = new Intent(MainActivity.this, MainSyncSettingActivitiy.class);
                    }else{
                        // For a user who is not logged in, the settings screen opens only from
                        // onSuccess. Failures go to processAuthFail, and an unreachable server
                        // shows a long toast.
                        loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
                            @Override
                            public void onSuccess(String st, String ust) {
                                startActivity(new Intent(MainActivity.this, MainSyncSettingActivitiy.class));
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                                processAuthFail(errCode, errMsg);
                            }

                            @Override
                            public void onServerUnReachable() {
                                ToastUtil.showMessage(MainActivity.this, R.string.net_not_connect,Toast.LENGTH_LONG);
                            }
                        });
                    }
                    break;
                case R.id.tab_menu_item_safesetting:

                    trackClick("V2_SAFE_LOCK");
                    // Without READ_PHONE_STATE granted, a permission tip is shown and nothing is
                    // started, because intent stays null.
                    if(!PermissionUtil.checkPermissionGranted(this, Manifest.permission.READ_PHONE_STATE)) {
                        PermissionUtil.showPermissionTip(this,
                                getString(R.string.setting_title)+getString(R.string.setting_safe_lock));
                        break;
                    }
                    if(LsfWrapper.isUserLogin(this)) {
                        intent = new Intent(MainActivity.this, SafeLockSetting.class);
                    }else{
                        loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
                            @Override
                            public void onSuccess(String st, String ust) {
                                startActivity(new Intent(MainActivity.this, SafeLockSetting.class));
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                                processAuthFail(errCode, errMsg);
                            }

                            @Override
                            public void onServerUnReachable() {
                                ToastUtil.showMessage(MainActivity.this, R.string.net_not_connect,Toast.LENGTH_LONG);
                            }
                        });
                    }
                    break;
                case R.id.tab_menu_item_merge:
                    // A running contact task blocks the merge screen entirely, and the tip dot
                    // stays visible. A running auto merge only skips the screen, but the dot is
                    // still hidden.
                    if (isContactTaskRunning()) return;
                    if (!isAutoMergeRunning()) {
                        intent = new Intent(MainActivity.this, CombineSelectActivity2.class);
                        startActivityForResult(intent, REQUEST_CODE_MERGE_CONTACT);
                        // Cleared because the merge screen was already started for a result; the
                        // shared startActivity below must not open it a second time.
                        intent = null;
                    }
                    View mergeTip = findViewById(R.id.merge_dot_tip);
                    if (mergeTip != null) {
                        mergeTip.setVisibility(View.GONE);
                    }
                    break;
                case R.id.tab_menu_item_findcontact:

                    if (isContactTaskRunning()|| isAutoMergeRunning()) return;
                    if(LsfWrapper.isUserLogin(this)) {
                        intent = new Intent(MainActivity.this, ContactRevertActivity.class);
                    }else{
                        loginAuthenticator.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {
                            @Override
                            public void onSuccess(String st, String ust) {
                                startActivity(new Intent(MainActivity.this, ContactRevertActivity.class));
                            }

                            @Override
                            public void onFail(int errCode, String errMsg) {
                                processAuthFail(errCode, errMsg);
                            }

                            @Override
                            public void onServerUnReachable() {
                                ToastUtil.showMessage(MainActivity.this, R.string.net_not_connect,Toast.LENGTH_LONG);
                            }
                        });
                    }
                    break;
                case R.id.tab_menu_item_importsim:
                    if (isContactTaskRunning() || isAutoMergeRunning()) return;
                    // Writing the flag stops checkwhetherImportSim from checking again and hides
                    // the dot at once.
                    SettingTools.saveBoolean("CONTACT_SIM_HAS_AUTO_IMPORT_FLAG", true);
                    mImportSimDot.setVisibility(View.INVISIBLE);
                    intent = new Intent(MainActivity.this, IccContactActivity.class);
                    break;
                case R.id.tab_menu_item_lottery:
                    // 抽奖
                    luckDraw();

                    break;
                case R.id.main_tab_menu_setting:
                    intent = new Intent(MainActivity.this, SyncSettingActivity.class);
                    break;
                case R.id.main_tab_menu_update:
                    // Version checking is triggered here directly, so intent stays null.
                    VersionUpdateUtil.autoVersionByMenu(this);
                    break;
                default:
                    break;
            }
            if (intent != null) {
                startActivity(intent);
            }
        }
    }
    /**
     * Checks task type 13 with the extra true argument and shows a toast when it is running, so
     * callers can simply return.
     */
    private boolean isAutoMergeRunning(){
        boolean taskRunning = TaskHoldersManager.isTaskRunning(13, true);
        if (taskRunning) {
            ToastUtil.showMessage(this, R.string.contact_auto_merge_running);
        }
        return taskRunning;
    }
    /**
     * Checks task type 11 and shows a toast naming the contact module when it is running.
     */
    private boolean isContactTaskRunning(){
        boolean taskRunning=TaskHoldersManager.isTaskRunning(11);
        if(taskRunning) {
            ToastUtil.showMessage(this, RUtil.getString(R.string.contact_title) + RUtil.getString(R.string.onekey_running_msg));
        }
        return taskRunning;
    }

    /**
     * The tip toast shows before any login. The draw task runs directly when a user is logged in,
     * and otherwise only after a successful hasLogin.
     */
    private void luckDraw() {
        Toast.makeText(this,R.string.luck_draw_tip,Toast.LENGTH_SHORT).show();
        if(LsfWrapper.isUserLogin(getApplicationContext())) {
            new LuckDrawTask(getApplicationContext()).execute();
        }else{
            loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {
                @Override
                public void onSuccess(String st, String ust) {
                    new LuckDrawTask(getApplicationContext()).execute();
                }

                @Override
                public void onFail(int errCode, String errMsg) {
                    processAuthFail(errCode, errMsg);
                }

                @Override
                public void onServerUnReachable() {
                    ToastUtil.showMessage(MainActivity.this.getApplicationContext(),R.string.tip_common_system_error);
                }
            });
        }

    }

    /**
     * Performs the daily draw at most once per calendar day. The date and prize stored in settings
     * on success let a repeat draw on the same day be answered locally.
     */
    private class LuckDrawTask extends RemoteTask {

        public LuckDrawTask(Context context) {
            super(context);
        }

        @Override
        protected String execute(Context context, String cmd) throws STAuthorizationException, UserCancelException, ServiceException, ResourceNotFoundException, BadHttpCodeException, IOException {
            String day = SettingTools.readString("lucky_draw_date", "");
            String result = "";
            // Same-day repeat: no network call is made, and the local JSON reports spaceadd 0 with
            // lastspaceadd set to the stored prize. For example, after a prize of 50 earlier
            // today, runOnUi takes the space 0 branch and shows 50.
            if (!TextUtils.isEmpty(day) && day.equals(getTodayValue())) {
                int space = SettingTools.readInt("lucky_draw_space", 0);
                result = "{\"result\":0,\"spaceadd\":0,\"lastspaceadd\":"+space+",\"error\":\"用户今天已经添加过空间\"}";
            } else {
                LogUtil.devDebug("Cai", "LuckDrawTask:day=" + getTodayValue());
                long t=System.currentTimeMillis();
                try {
                    // The finally block logs the response and elapsed time even when the call
                    // throws; the exception still propagates.
                    result = LotteryUtil.luckDrawDaily(context, cmd);
                } finally {
                    LogUtil.devDebug("Cai", "LuckDrawTask:response=" + result+",cost="+(System.currentTimeMillis()-t)+",at="+getTodayValue());
                }
            }

            return result;
        }

        @Override
        protected void runOnUi(RemoteResult result) {
            LogUtil.devDebug("Cai", "LuckDrawTask:resultCode=" + result.getResult());
            // Result 0 saves today's date before the prize is inspected, so any successful answer
            // blocks further draws until the date changes.
            if(result.getResult()==0){
                Integer space=(Integer)result.getResult("spaceadd");
                LogUtil.devDebug("feier", "luck draw success."+"award:"+space);
                SettingTools.saveString("lucky_draw_date", getTodayValue());
                if (space>0) {
                    SettingTools.saveInt("lucky_draw_space", space);
                    ToastUtil.showMessage(MainActivity.this.getApplicationContext(), MainActivity.this.getString(R.string.setting_freespace_tip_noprized, space));
                    // Clears the cached user_space setting before the reload, so the header picks
                    // up the added space rather than the old figure.
                    SettingTools.saveString("user_space", null);
                    mDataSource.reloadUserSpaceData();
                }else if(space==0){
                    Object tmp=result.getResult("lastspaceadd");
                    if(tmp!=null&&(Integer)tmp>0){
                        SettingTools.saveInt("lucky_draw_space", (Integer)tmp);
                        ToastUtil.showMessage(MainActivity.this.getApplicationContext(),
                                MainActivity.this.getString(R.string.setting_freespace_tip_prized, (Integer)tmp));
                    }else {
                        ToastUtil.showMessage(MainActivity.this.getApplicationContext(),
                                MainActivity.this.getString(R.string.setting_freespace_tip_prized, 0));
                    }
                    mDataSource.reloadEmptyUserSpaceData();
                }else {
                    LogUtil.devDebug("Cai","LuckDrawTask:"+"award="+space);
                    ToastUtil.showMessage(MainActivity.this.getApplicationContext(), R.string.prize_free_space_error);
                }

            }else if(result.getResult()== 3){
                ToastUtil.showMessage(MainActivity.this.getApplicationContext(), R.string.prize_free_space_error_auth);
            }else{
                ToastUtil.showMessage(MainActivity.this.getApplicationContext(), R.string.prize_free_space_error);
            }
        }
    }

    /**
     * Formats the current date as yyyy-MM-dd in the default locale. This is the value compared
     * with lucky_draw_date.
     */
    private String getTodayValue() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        Date date = new Date();
        return sdf.format(date);
    }

    /**
     * Posted to the UI thread because login callbacks may arrive elsewhere. Code 2 shows a fixed
     * message and then also falls into the else branch, so a non-empty errMsg is shown too. Code 1
     * shows only the network dialog.
     */
    private void processAuthFail(final int errCode, final String errMsg) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (errCode == 2) {
                    String msg = RUtil.getString(R.string.lenovouser_psauthen_error9);
                    ToastUtil.showMessage(MainActivity.this, msg);
                }
                if (errCode == 1) {
                    Utility.showNetDialog(MainActivity.this);
                } else {

                    if (!TextUtils.isEmpty(errMsg)) {
                        ToastUtil.showMessage(MainActivity.this, errMsg);
                    }
                }
            }
        });

    }

    /**
     * Loads merge candidates off the UI thread and shows the merge tip dot only when at least one
     * auto or manual group exists.
     */
    private class CheckMergeContactTask extends AsyncTask<Void, Void, Map<String, List<List<ContactSimpleInfo>>>> {

        @Override
        protected Map<String, List<List<ContactSimpleInfo>>> doInBackground(Void... voids) {
            Map<String, List<List<ContactSimpleInfo>>> value=null;
            try {
               // A failure returns null, which hasData treats as no data, so the dot is hidden.
               value= mergeContactDao.getAllMergeContactsBySimple();
            }catch (Exception e) {
              LogUtil.e("merge contact dao cursur not initial");

            }
            return value;
        }

        @Override
        protected void onPostExecute(Map<String, List<List<ContactSimpleInfo>>> value) {
            super.onPostExecute(value);
            final View mergeTip = findViewById(R.id.merge_dot_tip);
            if (mergeTip != null) {
                if (hasData(value)) {
                    mergeTip.setVisibility(View.VISIBLE);
                } else {
                    mergeTip.setVisibility(View.GONE);
                }
            }
        }

        /**
         * A null or empty map, or a map whose two known lists are missing or empty, counts as no
         * data. One group in either list is enough.
         */
        private boolean hasData(Map<String, List<List<ContactSimpleInfo>>> value){
            if(value==null||value.size()==0) return false;
            List<List<ContactSimpleInfo>> autoList=value.get("auto_merge_list");
            List<List<ContactSimpleInfo>> manualList=value.get("manual_merge_list");
            if((autoList!=null&&autoList.size()>0)||(manualList!=null&&manualList.size()>0)){
                return true;
            }
            return false;
        }
    }

    /**
     * Checks server reachability in the background. Any exception counts as unreachable.
     */
    private class CheckNetworkTask extends AsyncTask<Void, Void, Boolean> {
        boolean isCoon=false;
        @Override
        protected Boolean doInBackground(Void... params) {
            try{
                isCoon = NetWorkUtil.isServerReachable();
            } catch(Exception e) {
                isCoon = false;
            }
            return isCoon;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            super.onPostExecute(result);
            if (result) {
                checkBackupTip();
            } else {
                // The dialog is skipped when the activity is already finishing. With the dialog
                // shown, the positive button opens network settings.
                if (!isFinishing()) {
                    DialogUtil.showTipDialog(MainActivity.this, getString(R.string.net_title), getString(R.string.net_not_connect), getString(R.string.netsetting),
                            getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // -1 is DialogInterface.BUTTON_POSITIVE, the network settings
                                    // button. Both buttons dismiss through DialogUtil.
                                    if (-1 == which) {
                                        NetworksUtil.opentNetworkSettingActivity(MainActivity.this);
                                    }
                                    DialogUtil.dismissDialog();
                                }
                            });
                }
            }
        }
    }

}
