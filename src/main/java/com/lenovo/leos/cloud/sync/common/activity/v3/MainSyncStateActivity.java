/*
 * Abstract base activity that shows one sync task's progress and result and lets the user cancel,
 * minimise or leave it. onCreate registers a finish-broadcast receiver, reads the intent extras,
 * builds the views, and then starts or reattaches to the task for the mode given by getTaskMode(),
 * restoring saved task state on a background thread first if needed. The listener converts task
 * callbacks into Handler messages, so the abstract hooks and onTaskFinish run on the handler's
 * thread. mState, set by updateView, decides how the bottom buttons and back key behave. The
 * listener is attached in onResume and detached in onPause.
 */
package com.lenovo.leos.cloud.sync.common.activity.v3;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.ProgressListener;
import com.lenovo.leos.cloud.lcp.common.util.DeviceUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.autosync.util.Networks;
import com.lenovo.leos.cloud.lcp.sync.modules.common.util.NetWorkUtil;
import com.lenovo.leos.cloud.lcp.task.TaskStatusManager;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskInfoManager;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskInfoBuilder;
import com.lenovo.leos.cloud.sync.common.task.builder.TaskMessageBuilder;
import com.lenovo.leos.cloud.sync.common.task.vo.TaskInfo;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.Devices;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.syncservice.SyncSwitcherManager;

public abstract class MainSyncStateActivity extends SyncReaperActivity {
    /**
     * Values stored in mState by updateView; onBottomBtnClick and onBackPressed branch on
     * STATE_ONGOING and STATE_FAILED, and only STATE_SUCCESS changes views in updateView itself.
     */
    public static final int STATE_ONGOING = 1;
    public static final int STATE_SUCCESS = 2;
    public static final int STATE_FAILED = 3;
    public static final int STATE_FINISH = 4;

    /**
     * Intent extra key whose boolean becomes mIsBackup; it defaults to false when the extra is
     * absent.
     */
    public static final String DATA_IS_BACKUP = "data_is_backup";

    /**
     * Intent extra key whose string is copied into both trackClickEvent and trackClickEventOri.
     */
    public static final String TRACK_CLICK_EVENT = "TRACK_CLICK_EVENT";

    public static final String SUB_PAGE_SELECTED_ITEMS = "sub_page_selected_items";
    public static final String SUB_PAGE_SMS_LIST = "smsList";
    public static final String SUB_PAGE_APP_OPERATION_STORAGE = "operation_storage";
    public static final String SUB_PAGE_SMS_CHOOSER_RESULT = "chooserResult";
    public static final String SUB_PAGE_SMS_BOOLEANCHECK = "booleanCheck";

    /**
     * Message codes sent by progressListener and handled by mHandler; MSG_DELAY_CANCLE_DIALOG is
     * posted only by the cancel button, 30 seconds after the click.
     */
    public static final int MSG_START = 1;
    public static final int MSG_PROGRESS = 2;
    public static final int MSG_SUB_PROGRESS = 3;
    public static final int MSG_FINISH = 4;

    public static final int MSG_DELAY_CANCLE_DIALOG = 5;

    /**
     * Current displayed state, one of the STATE_ constants; it is written only by updateView.
     */
    protected int mState;
    protected boolean mIsBackup;
    /**
     * Chooses the app-and-data labels in getModeName and showErrorTip; it stays false unless
     * assigned elsewhere, because this class never writes it.
     */
    protected boolean mIsAppData;

    /**
     * Reset to false at each registerOrStartTask and set to true only when reattaching to a task
     * whose status is 2.
     */
    protected boolean mNeedClearTask;

    /**
     * One-shot guards: each dialog they cover is shown at most once per activity instance, even if
     * more paused progress events arrive.
     */
    protected boolean mobileDialogShowed;
    protected boolean waitDialogShowed;

    /**
     * Created lazily in registerReceiver, registered in onCreate and unregistered in onDestroy.
     */
    private MainSyncReceiver mMainSyncReceiver;
    /**
     * A broadcast with ACTION_FINISH_TASK closes this activity through MainSyncReceiver;
     * ACTION_RETURN_HOME is the settings key that backToHome sets to true.
     */
    public static final String ACTION_FINISH_TASK = "action_finish_task";
    public static final String ACTION_RETURN_HOME = "action_return_home";

    // view control
    protected TextView mTitleText;

    private RelativeLayout mSyncProgressContent;

    protected LinearLayout mSyncViewLayout;

    protected ProgressBar mSyncProgressBar;

    /**
     * Wraps the progress image; showSuccessTip hides it together with the bar.
     */
    private View progressLayout;
    protected ImageView mSyncProgressImg;
    protected TextView mSyncProgressBarTips;
    protected LinearLayout mSyncProgressLayout;

    protected View successTipLayout;
    protected TextView successTipText;
    protected TextView successTipFlow;

    protected LinearLayout mSyncMsgTipsLayout;
    protected TextView mSyncMsgTipsText;

    protected TextView mBottomBtnLeft;
    protected View mBottomBtnMiddleLine;
    protected TextView mBottomBtnRight;

    // for track
    protected String trackClickEvent;
    /**
     * Keeps the extra's original value, so trackClickEvent can be changed while this copy stays as
     * received.
     */
    protected String trackClickEventOri;
    protected String trackTaskFinishEvent;

    abstract protected int getTitleResId();

    abstract protected String getErrorTipMiddleText();

    abstract protected String getErrorTipEndText();

    abstract protected String getStatusDiscription(int errorCode);

    abstract protected void doRestartTask();

    abstract protected void startTask();

    abstract protected int getTaskMode();

    abstract protected void setUploadRule();

    abstract protected boolean isShowWaitDialog();

    abstract protected void initTaskTrackEvent();

    abstract protected String getClickTrackEventLabel();

    abstract protected void onTaskStart(Bundle data);

    abstract protected void onSubProgress(long current, long total, Bundle data);

    abstract protected void onFinish(Bundle data, boolean isSuccess);

    abstract protected void setShowWaitDialog(boolean isShow);

    /**
     * Bundle keys for the long progress sizes, because Message.arg1/arg2 only hold ints.
     */
    private final String KEY_CUR_PROGRESS = "key_cur_progress";
    private final String KEY_TAL_PROGRESS = "key_tal_progress";

    /**
     * Adapter registered with TaskHoldersManager for this mode. It turns each callback into an
     * mHandler message. onProgress and onSubProgress drop calls with a null bundle, while onStart
     * and onFinish forward null to the handler.
     */
    protected ProgressListener progressListener = new ProgressListener() {

        @Override
        public synchronized void onProgress(long currentSize, long totalSize, Bundle data) {
            if (data == null) {
                return;
            }

            Message msg = mHandler.obtainMessage(MSG_PROGRESS);
            // The sizes are written into the caller's own Bundle, and that Bundle becomes the
            // message data, so the handler reads them back from it.
            data.putLong(KEY_CUR_PROGRESS, currentSize);
            data.putLong(KEY_TAL_PROGRESS, totalSize);
            msg.setData(data);
            msg.sendToTarget();
        }

        @Override
        public synchronized void onSubProgress(long current, long total, Bundle data) {
            if (data == null) {
                return;
            }

            Message msg = mHandler.obtainMessage(MSG_SUB_PROGRESS);
            // The long values are narrowed to int to fit the message args, so counts outside int
            // range reach onSubProgress with altered values.
            msg.arg1 = (int) current;
            msg.arg2 = (int) total;
            msg.setData(data);
            msg.sendToTarget();
        }

        @Override
        public synchronized void onFinish(Bundle data) {
            Message msg = mHandler.obtainMessage(MSG_FINISH);
            msg.setData(data);
            msg.sendToTarget();
        }

        @Override
        public void onStart(Bundle data) {
            Message msg = mHandler.obtainMessage(MSG_START);
            msg.setData(data);
            msg.sendToTarget();
        }

    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity, so
     * every case runs there in the order the messages were posted.
     */
    private Handler mHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case MSG_START:
                onTaskStart(msg.getData());
                break;
            case MSG_PROGRESS: {
                Bundle data = msg.getData();
                // Calls the activity's own onProgress, not the listener's, passing the sizes
                // stored under KEY_CUR_PROGRESS and KEY_TAL_PROGRESS plus the full bundle.
                onProgress(data.getLong(KEY_CUR_PROGRESS), data.getLong(KEY_TAL_PROGRESS), data);
                break;
            }
            case MSG_SUB_PROGRESS: {
                Bundle data = msg.getData();
                onSubProgress(msg.arg1, msg.arg2, data);
                break;
            }
            case MSG_FINISH:
                onTaskFinish(msg.getData());
                break;
            case MSG_DELAY_CANCLE_DIALOG:
                // Fired 30 seconds after a cancel click; if a dialog is still showing, it becomes
                // cancellable so the user is not stuck waiting.
                if (DialogUtil.isDialogShowing()) {
                    DialogUtil.setDialogCanCancle(true);
                }
                break;
            }
        }
    };

    /**
     * Order matters: the extras must be read before the views are built, and checkTaskRegister
     * comes last because it calls updateView and startTask, which rely on the views and fields set
     * up before it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        registerReceiver();
        getDataFromIntent();
        setContentView(R.layout.v4_main_sync_state_layout);
        initView();
        checkTaskRegister();
    }

    @Override
    protected void onDestroy() {
        unRegisterReceiver();
        super.onDestroy();
    }

    /**
     * If saved task state has not been loaded yet, RestoreStateTask loads it off the main thread
     * and then calls registerOrStartTask; otherwise that call happens at once.
     */
    private void checkTaskRegister() {
        if (!TaskHoldersManager.isRestoreState()) {
            new RestoreStateTask().execute();
        } else {
            registerOrStartTask();
        }
    }

    /**
     * Decides between reattaching and starting. Status 2 attaches the listener and shows
     * STATE_FINISH with mNeedClearTask set. Status 1 attaches and shows STATE_ONGOING. Any other
     * status, or no status for the mode, calls startTask and shows STATE_ONGOING. For example, a
     * first launch with nothing stored for mode 4 starts a new task.
     */
    private void registerOrStartTask() {
        mNeedClearTask = false;
        int mode = getTaskMode();
        TaskStatusManager.TaskStatus status = TaskHoldersManager.getState(mode);

        if (status != null) {
            if (status.taskStatus == 2) {
                mNeedClearTask = true;
                registerListener();
                updateView(STATE_FINISH);
            } else if (status.taskStatus == 1) {
                registerListener();
                updateView(STATE_ONGOING);
            } else {
                startTask();
                updateView(STATE_ONGOING);
            }
        } else {
            startTask();
            updateView(STATE_ONGOING);
        }

    }

    /**
     * Attaches progressListener under the current mode; it is called from onResume and from the
     * reattach branches of registerOrStartTask.
     */
    private void registerListener() {
        LogUtil.i("Cai", "main registerListener");
        int mode = getTaskMode();
        TaskHoldersManager.registerListener(mode, progressListener);
    }

    private void unRegisterListener() {
        int mode = getTaskMode();
        TaskHoldersManager.unRegisterListener(mode);
    }

    /**
     * Ignores a null view and calls setVisibility only when the visibility actually changes.
     */
    public void setViewVisible(View view, int visibility) {
        if (view == null)
            return;
        if (view.getVisibility() != visibility) {
            view.setVisibility(visibility);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Pairs with onPause, so this activity gets task callbacks only while it is in the
        // foreground.
        registerListener();
    }

    @Override
    protected void onPause() {
        super.onPause();
        unRegisterListener();
    }

    /**
     * Sets the bar to the given value unchanged; updateView passes 100 on success.
     */
    public void setSyncProgress(int progress, boolean isRateVisible) {
        mSyncProgressBar.setProgress(progress);
        if (isRateVisible) {
            String rate = progress + "%";
            SpannableString span = new SpannableString(rate);
            span.setSpan(new RelativeSizeSpan(0.5f), span.length() - 1, span.length(),
                    Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        }
    }

    /**
     * Must run after setContentView, because it looks up views in that layout. The progress area
     * comes from the overridable initProgressContent and is added to fill its container.
     */
    protected void initView() {

        mSyncProgressContent = (RelativeLayout) findViewById(R.id.sync_progress_content);

        mTitleText = (TextView) findViewById(R.id.sync_state_title);
        mTitleText.setText(getTitleResId());

        mSyncViewLayout = (LinearLayout) findViewById(R.id.sync_view);

        mSyncMsgTipsLayout = (LinearLayout) findViewById(R.id.sync_msg_tips_view);
        mSyncMsgTipsText = (TextView) findViewById(R.id.sync_msg_tips_txt);

        mBottomBtnMiddleLine = findViewById(R.id.middle_line);
        mBottomBtnLeft = (TextView) findViewById(R.id.bottom_left_btn);
        mBottomBtnLeft.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBottomBtnClick(true);
            }
        });

        mBottomBtnRight = (TextView) findViewById(R.id.bottom_right_btn);
        mBottomBtnRight.setOnClickListener(new android.view.View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBottomBtnClick(false);
            }
        });

        mSyncProgressContent.addView(initProgressContent(), new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

    }

    /**
     * Inflated without a parent; initView supplies the MATCH_PARENT layout params when it adds the
     * view.
     */
    protected View initProgressContent() {
        View v = LayoutInflater.from(this).inflate(R.layout.v4_sync_state_progress_common, null);

        mSyncProgressLayout = (LinearLayout) v.findViewById(R.id.sync_progress_layout);
        mSyncProgressImg = (ImageView) v.findViewById(R.id.sync_progress_img);
        mSyncProgressBar = (ProgressBar) v.findViewById(R.id.sync_progress_bar);
        mSyncProgressBarTips = (TextView) v.findViewById(R.id.sync_progress_bar_tips);

        successTipLayout = v.findViewById(R.id.success_tip);
        successTipText = (TextView) v.findViewById(R.id.success_tip_text);
        successTipFlow = (TextView) v.findViewById(R.id.success_tip_flow_text);
        progressLayout = v.findViewById(R.id.sync_progress_img_layout);

        return v;
    }

    /**
     * Result codes 0, 110 and 100 count as success; every other code, including ones not listed,
     * counts as failure.
     */
    protected boolean isTaskOk(int resultCode) {
        if (resultCode == 0
                || resultCode == 110
                || resultCode == 100) {
            return true;
        }
        return false;
    }

    /**
     * Returns an empty string when the mode has no status or the built TaskInfo has result 1.
     * Otherwise it returns TaskMessageBuilder's text, with the error-code label and info.result
     * appended when the bundle's "result" is not an OK code. For example, a bundle result of 7
     * adds the label followed by info.result.
     */
    protected String buildErrorMessage(Bundle data) {

        TaskStatusManager.TaskStatus status = TaskHoldersManager.getState(getTaskMode());
        if (status == null)
            return "";
        TaskInfo info = TaskInfoBuilder.build(data, status.moduleId, status.taskType);
        if (info.result == 1) {
            return "";
        }

        TaskMessageBuilder builder = new TaskMessageBuilder(info.operationType);
        String msg = builder.buildResultMessage(info);

        if (!isTaskOk(data.getInt("result"))) {
            msg += (getString(R.string.error_code) + info.result);
        }
        return msg;
    }

    protected void getDataFromIntent() {

        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Without extras, mIsBackup and the tracking fields keep their defaults (false and null).
        if (bundle == null) {
            return;
        }

        mIsBackup = bundle.getBoolean(DATA_IS_BACKUP);
        String eventAction = bundle.getString(TRACK_CLICK_EVENT);
        trackClickEvent = eventAction;
        trackClickEventOri = eventAction;

        // The finish-event tracking value comes from a separate extra key, not from
        // TRACK_CLICK_EVENT.
        trackTaskFinishEvent = bundle.getString("PROBLEM_RESOVLER_TRACK_TYPE");

    }

    /**
     * Maps modes 1 to 4 to display names, with mode 3 depending on mIsAppData; any other mode
     * yields an empty string.
     */
    protected String getModeName() {
        int mode = getTaskMode();
        String modeName = "";
        switch (mode) {
        case 1:
            modeName = getString(R.string.navigation_sms);
            break;
        case 2:
            modeName = getString(R.string.calllog_text);
            break;
        case 3:
            modeName = getString(mIsAppData ? R.string.app_and_data : R.string.navigation_app);
            break;
        case 4:
            modeName = getString(R.string.navigation_photo);
            break;
        }
        return modeName;
    }

    /**
     * Shows the floating task window again and closes any open dialog, such as the cancel-wait
     * dialog, before the null check, so both happen even when data is null. Then the result code
     * picks success or failure; on failure each code maps to a message. For example, code 11 while
     * backing up shows photo_backup_no_space followed by error code 11.
     */
    private void onTaskFinish(Bundle data) {

        SyncTaskWindow.setSyncTaskWindowVisible(this, true);
        DialogUtil.dismissDialog();

        if (data == null) {
            return;
        }

        int resultCode = data.getInt("result");
        if (isTaskOk(resultCode)) {
            // Saves the outcome under LAST_APP_OPERATE_RESULT before the views change, for both
            // branches.
            SyncSwitcherManager.saveBoolean("LAST_APP_OPERATE_RESULT", true);
            updateView(STATE_SUCCESS);
            showSuccessTip(data);
            onFinish(data, true);
        } else {
            SyncSwitcherManager.saveBoolean("LAST_APP_OPERATE_RESULT", false);
            updateView(STATE_FAILED);
            if (resultCode == 1) {
                // Codes 1, 203 and 26 show their text without an error-code suffix; the other
                // branches append the code through showErrorMsg(int, int).
                showErrorMsg(getString(R.string.tip_cancel_error));
            } else if (resultCode == 7) {
                showErrorMsg(R.string.no_sdcard, resultCode);
            } else if (resultCode == 11
                    || resultCode == 403
                    || resultCode == 11009) {

                if (mIsBackup) {
                    showErrorMsg(R.string.photo_backup_no_space, resultCode);
                } else {
                    showErrorMsg(R.string.app_space_low_10m, resultCode);
                }
            } else if (resultCode == 699
                    || resultCode == 6) {
                showErrorMsg(R.string.tip_common_system_error, resultCode);
            } else if (resultCode == 405) {
                // Code 405 goes through the overridable showError405Msg instead of a fixed string.
                showError405Msg(resultCode);
            } else if (resultCode == 203) {
                showErrorMsg(getString(R.string.photo_backup_powerlevel));
            } else if (resultCode == 26) {
                showErrorMsg(getString(R.string.error_file_size_mismatch));
            } else {
                showErrorMsg(R.string.unknown_error, resultCode);
            }

            // Fills the success/failed counts line after the message, then gives the subclass its
            // failure hook.
            showErrorTip(data);

            onFinish(data, false);

        }

    }

    /**
     * Default text for result 405 with the code appended; it is protected so a subclass can show
     * something else.
     */
    protected void showError405Msg(int resultCode) {
        showErrorMsg(R.string.photo_backup_no_album, resultCode);
    }

    /**
     * The failed count is countOfTotal minus countOfAdd, and missing keys read as 0. For example,
     * a total of 10 with 7 added shows "7 " and "3 ". If only countOfAdd is present the failed
     * count comes out negative.
     */
    private void showErrorTip(Bundle data) {
        int successCount = data.getInt("countOfAdd");
        int totalCount = data.getInt("countOfTotal");
        int failedCount = totalCount - successCount;

        TextView alreadyText = ((TextView) findViewById(R.id.cancel_tip_text));
        // Backup uses one label; restore picks between two labels based on mIsAppData.
        alreadyText.setText(mIsBackup ? R.string.already_backup : (mIsAppData ? R.string.already_resotre : R.string.already_resotre_download));
        
        TextView successCountTextView = ((TextView) findViewById(R.id.cancel_tip_success_count));
        successCountTextView.setText(String.valueOf(successCount) + " ");

        TextView spaceText = ((TextView) findViewById(R.id.cancel_tip_middle_text));
        spaceText.setText(getErrorTipMiddleText());

        TextView failedCountTextView = ((TextView) findViewById(R.id.cancel_tip_failed_count));
        failedCountTextView.setText(String.valueOf(failedCount) + " ");

        TextView actionText = ((TextView) findViewById(R.id.cancel_tip_end_text));
        actionText.setText(getErrorTipEndText());

    }

    protected void showErrorMsg(int resId, int resultCode) {
        // Builds message + locale separator + error-code label + number, e.g. the unknown_error
        // text followed by the code 500.
        showErrorMsg(getString(resId) + getComma() + getString(R.string.error_code) + resultCode);
    }

    /**
     * English uses a plain space as the separator; any other language uses a full-width comma.
     */
    private String getComma() {
        boolean isEn = DeviceUtil.isEnglishLanguage();
        String comma = isEn ? " " : "，";
        return comma;
    }

    /**
     * The tips layout is made visible even for an empty message, in which case the text view keeps
     * whatever it showed before.
     */
    protected void showErrorMsg(String errorMsg) {
        setViewVisible(mSyncMsgTipsLayout, View.VISIBLE);

        if (!TextUtils.isEmpty(errorMsg)) {
            mSyncMsgTipsText.setText(errorMsg);
        }
    }

    /**
     * Hides the bar and image and shows the success text. The saved-traffic line appears only when
     * gzip_flow and real_flow are both positive and real exceeds gzip. For example, real 5000 and
     * gzip 2000 pass 3000 to Devices.toLargeUnit; otherwise the flow view keeps its previous text.
     */
    protected void showSuccessTip(Bundle data) {
        long gzipFlow = data.getLong("gzip_flow");
        long realFlow = data.getLong("real_flow");

        mSyncProgressBar.setVisibility(View.GONE);
        progressLayout.setVisibility(View.GONE);
        successTipLayout.setVisibility(View.VISIBLE);
        successTipText.setText(mIsBackup ? getString(R.string.backup_success) : getString(R.string.restore_success));
        if (gzipFlow > 0 && realFlow > 0) {
            long flow = realFlow - gzipFlow;
            if (flow > 0) {
                successTipFlow.setText(getString(R.string.success_tip_flow, Devices.toLargeUnit(flow, 1)));
            }
        }
    }

    /**
     * Adds a trailing space only in English, so callers can append a word directly in either
     * language.
     */
    protected String getSyncType() {
        String syncType = mIsBackup ? getString(R.string.action_backup) : getString(R.string.action_restore);
        boolean isEn = DeviceUtil.isEnglishLanguage();
        syncType = isEn ? syncType + " " : syncType;
        return syncType;
    }

    /**
     * Sets the return-home flag in settings before finishing this activity.
     */
    protected void backToHome() {
        SettingTools.saveBoolean(ACTION_RETURN_HOME, true);
        this.finish();
    }

    /**
     * Records the state for the button and back-key logic; here only STATE_SUCCESS touches views,
     * hiding the tips and filling the bar to 100.
     */
    protected void updateView(int state) {
        mState = state;

        if (state == STATE_SUCCESS) {
            setViewVisible(mSyncProgressBarTips, View.GONE);
            setSyncProgress(100, true);
        }
    }

    /**
     * While the task is ongoing, left cancels it and right minimises to the floating window and
     * goes home. After a failure, only right acts: it cancels the task for the mode and closes the
     * screen. In any other state both buttons do nothing here.
     */
    protected void onBottomBtnClick(boolean isLeft) {
        if (mState == STATE_ONGOING) {
            if (isLeft) {
                trackUserAction("CANCEL");
                // The wait dialog stays until onTaskFinish or a non-paused progress event
                // dismisses it; the delayed message below makes it cancellable after 30 seconds
                // (30 * 1000 ms) if it is still up.
                DialogUtil.showProgressDialog(this, null, getString(R.string.click_sync_cancle_watting_tips), null, null, true);
                // The floating window is hidden during cancellation; onTaskFinish shows it again.
                SyncTaskWindow.setSyncTaskWindowVisible(this, false);
                mHandler.sendEmptyMessageDelayed(MSG_DELAY_CANCLE_DIALOG, 30 * 1000);
                TaskHoldersManager.cancelTask(getTaskMode());
            } else {
                trackUserAction("MINIMIZE");
                SyncTaskWindow.openSyncTaskWindow(this);
                backToHome();
            }

        } else if (mState == STATE_FAILED) {
            if (!isLeft) {
                TaskHoldersManager.cancelTask(getTaskMode());
                finish();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // An ongoing task gets its floating window opened before the default back handling closes
        // the activity.
        if (mState == STATE_ONGOING) {
            SyncTaskWindow.openSyncTaskWindow(this);
        }
        super.onBackPressed();
    }

    /**
     * Reuses one receiver instance and listens only for ACTION_FINISH_TASK; it is called once,
     * from onCreate.
     */
    private void registerReceiver() {
        if (mMainSyncReceiver == null) {
            mMainSyncReceiver = new MainSyncReceiver();
        }

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(ACTION_FINISH_TASK);
        registerReceiver(mMainSyncReceiver, intentFilter);
    }

    /**
     * Called from onDestroy to match the registration made in onCreate; the field is not cleared
     * afterwards.
     */
    private void unRegisterReceiver() {
        if (mMainSyncReceiver != null) {
            unregisterReceiver(mMainSyncReceiver);
        }
    }

    /**
     * Reacts only to non-null bundles. A bundle with "paused" false dismisses any open dialog,
     * including the cancel-wait dialog. Paused reason 0 shows the wait dialog once, and only if
     * the subclass asks for it. Reason 1 asks once whether to continue over mobile data. Other
     * reasons do nothing.
     */
    protected void onProgress(long current, long total, Bundle data) {
        if (data != null) {
            if (data.getBoolean("paused")) {
                int pausedReason = data.getInt("pausedReason");
                switch (pausedReason) {
                case 0:
                    if (isShowWaitDialog()) {
                        // The subclass flag is cleared before the dialog shows, so later pause
                        // events do not ask for it again.
                        setShowWaitDialog(false);

                        // Skipped when another dialog is already open; waitDialogShowed then stays
                        // false, so a later pause event can still show it.
                        if (!DialogUtil.isDialogShowing() && !waitDialogShowed) {
                            waitDialogShowed = true;

                            DialogUtil.showTipDialog(this, getString(R.string.dialog_coutesy_reminder), getString(R.string.net_disconnected_photo_sync_tip), getString(R.string.background_run),
                                    getString(R.string.net_disconnected_wait_goon), false, new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                                // The positive choice keeps the task running in the
                                                // floating window and leaves this screen; any other
                                                // choice only closes the dialog.
                                                SyncTaskWindow.openSyncTaskWindow(MainSyncStateActivity.this);
                                                backToHome();
                                            }
                                        }
                                    });

                        }
                    }
                    break;
                case 1:
                    if (!mobileDialogShowed) {
                        mobileDialogShowed = true;
                        DialogUtil.showTipDialog(this, getString(R.string.dialog_coutesy_reminder), getString(R.string.dialog_tip_continue_on_mobile), getString(R.string.exit_dialog_continue),
                                getString(R.string.exit_dialog_pause), false, new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which) {

                                        // The dialog is closed for either choice; only the
                                        // positive choice tells the task to go on despite the
                                        // pause.
                                        DialogUtil.dismissDialog();

                                        if (which == DialogInterface.BUTTON_POSITIVE) {
                                            TaskHoldersManager.forceContinue(getTaskMode());
                                        }
                                    }
                                });
                    }
                    break;
                }
            } else {
                DialogUtil.dismissDialog();
            }

        }
    }

    /**
     * Shows a loading dialog, loads the last task state on a worker thread unless that was already
     * done, then dismisses the dialog and continues with registerOrStartTask back on the main
     * thread.
     */
    private class RestoreStateTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogUtil.showProgressDialog(MainSyncStateActivity.this, "", getString(R.string.loading_dialog_text), null, null, true);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Checked again in the background because the state may have been restored between
            // checkTaskRegister and this run.
            if (!TaskHoldersManager.isRestoreState()) {
                TaskInfoManager manager = new TaskInfoManager(ApplicationUtil.getAppContext());
                manager.restoreLastTaskState();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            DialogUtil.dismissDialog();
            registerOrStartTask();
        }
    }

    /**
     * Checks server reachability off the main thread. When reachable on Wi-Fi it restarts at once;
     * when reachable on another network it asks first. When unreachable it offers the network
     * settings, unless the activity is finishing, and logs click event 5.
     */
    protected class CheckNetworkTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            DialogUtil.showProgressDialog(MainSyncStateActivity.this, "", getString(R.string.loading_dialog_text), null, null, true);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            return doCheckNetworkTask();
        }

        @Override
        protected void onPostExecute(Boolean status) {
            super.onPostExecute(status);

            if (status) {
                if (Networks.isWIFI(MainSyncStateActivity.this)) {
                    doRestartTask();
                } else {
                    DialogUtil.showTipDialog(MainSyncStateActivity.this, getString(R.string.cloud_space_not_enough),
                            getString(mIsBackup ? R.string.photo_backup_dialog_wifi_model : R.string.photo_restore_dialog_wifi_model), getString(R.string.exit_dialog_continue),
                            getString(R.string.photo_dialog_setting_net), false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        DialogUtil.dismissDialog();
                                        DialogUtil.showProgressDialog(MainSyncStateActivity.this, "", getString(R.string.loading_dialog_text), null, null,
                                                true);

                                        // The upload rule is set before the restart so the
                                        // restarted task runs under it.
                                        setUploadRule();
                                        doRestartTask();
                                    } else if (DialogInterface.BUTTON_NEGATIVE == which) {
                                        NetworksUtil.opentNetworkSettingActivity(MainSyncStateActivity.this);
                                        DialogUtil.dismissDialog();
                                        // Records button id 1 for the open-network-settings
                                        // choice.
                                        LcpConfigHub.init().getTrackService().trackClickEvent(trackClickEvent, 1);

                                    }
                                }
                            }, true);
                }
            } else {
                // No dialog is shown once the activity is finishing, but the tracking call below
                // still runs.
                if (!MainSyncStateActivity.this.isFinishing()) {
                    DialogUtil.showTipDialog(MainSyncStateActivity.this, getString(R.string.net_title), getString(R.string.net_not_connect), getString(R.string.netsetting),
                            getString(R.string.cancel), false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {

                                    if (DialogInterface.BUTTON_POSITIVE == which) {
                                        NetworksUtil.opentNetworkSettingActivity(MainSyncStateActivity.this);
                                    }
                                    DialogUtil.dismissDialog();
                                }
                            });
                }
                LcpConfigHub.init().getTrackService().trackClickEvent(trackClickEvent, 5);
            }
        }
    }

    /**
     * Inner receiver that closes the activity on ACTION_FINISH_TASK; the filter only admits that
     * action.
     */
    class MainSyncReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(ACTION_FINISH_TASK)) {
                MainSyncStateActivity.this.finish();
            }
        }
    }

    /**
     * Does nothing for a null or empty event name, so a launch without the tracking extra sends no
     * events.
     */
    protected void trackClickEvent(String event, int buttonId) {
        if (TextUtils.isEmpty(event)) {
            return;
        }
        LcpConfigHub.init().getTrackService().trackClickEvent(event, buttonId);
    }

    /**
     * Any exception from the reachability probe counts as unreachable. CheckNetworkTask calls this
     * on its worker thread.
     */
    protected boolean doCheckNetworkTask() {
        boolean result;
        try {
            result = NetWorkUtil.isServerReachable();
        } catch (Exception e) {
            result = false;
        }
        return result;
    }

    /**
     * Sends the action name, such as CANCEL or MINIMIZE, with the subclass's label and value 0.
     */
    protected void trackUserAction(String action) {
        LcpConfigHub.init().getTrackService().trackEvent(action, getClickTrackEventLabel(), 0, null);
    }
}
