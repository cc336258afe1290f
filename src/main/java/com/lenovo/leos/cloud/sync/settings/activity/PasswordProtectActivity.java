/*
 * A four-digit PIN lock screen that can turn the lock on, turn it off, change the PIN, or unlock
 * the app, depending on the start type in the launching intent. Keypad taps in onClick build up
 * inputString and redraw the four hint boxes through changePasswordHints. When the fourth digit
 * arrives, checkPassword runs the step for the current mode and compares Adler-32 checksum strings
 * against the one stored under the settings key "LOCAL_SOME_CODE". Saving and clearing go through
 * SettingsViewModel, whose LiveData results come back to onSaveResult and onClearResult. In verify
 * mode, five failures within five minutes lock the keypad behind a 30-minute countdown; its start
 * time is persisted in settings, and onTimeout updates the display on each timer tick.
 */
package com.lenovo.leos.cloud.sync.settings.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextUtils;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewStub;
import android.view.Window;
import android.view.WindowManager;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.StandardDialogFragment;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.v4.BaseActivity;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.NetworksUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.v3.SyncTaskWindow;
import com.lenovo.leos.cloud.sync.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.sync.settings.model.SettingsViewModel;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

/**
 * Handles every keypad button as the click listener and reports its page name for tracking; the
 * activity carries per-screen state, apart from the static start type.
 */
public class PasswordProtectActivity extends BaseActivity implements View.OnClickListener, ISupportPageReport {

    @Override
    public String pageNameReport() {
        // Same page name that the trace calls in this class pass as their page argument.
        return "SafeLock";
    }

    // 保险箱启动方向
    public static final String START_TYPE = "start_type";
    /**
     * Intent extra set to true on the splash launch after the lock has been cleared successfully
     * in onClearResult.
     */
    public static final String FROM_CLEAR_SAFE_LOOK = "FROM_CLEAR_SAFE_LOOK";
    // 启动方式打开
    public static final int TYPE_START = 0;
    // 关闭
    public static final int TYPE_STOP = 1;
    // 修改
    public static final int TYPE_CHANGE = 2;
    // 验证
    public static final int TYPE_VERIFY = 3;

    private static final String TAG = "PasswordProtectActivity";

    /**
     * Failure limit in verify mode; the remaining-tries tip shows this value minus
     * mInputErrorTimes, so it counts down 4, 3, 2, 1, 0.
     */
    private static final long LOCK_INPUT_ERROR_TIMES = 5;

    /**
     * 5 * 60 * 1000 = 300,000 ms. This is the delay before the counter-reset runnable fires and
     * also the window in which the fifth failure must fall to trigger a lockout.
     */
    private static final long LOCK_INPUT_ERROR_TIME_SCOPE = 5 * 60 * 1000;
    /**
     * Default lockout length of 30 minutes and 0 seconds; the mCD fields start from these values
     * and are reset to them on each new lockout.
     */
    private static final int MINUTE = 30;
    private static final int SECOND = 0;

    private RelativeLayout mErrorTimesOutOfLimitView;
    private TextView mTvErrorTimesOutOfLimit;
    private TextView mTvLeftTimesTips;

    /**
     * Failed unlock attempts in the current window; it only grows in verify mode and is zeroed by
     * any non-error prompt.
     */
    private int mInputErrorTimes;
    /**
     * Time of the first failure in the current window; the lockout check measures from here rather
     * than from the latest failure.
     */
    private long mLastInputErrorTime;

    private ViewStub mVSErrorTipsView;
    /**
     * Pending HintRunnables that mask freshly typed digits; they are kept so they can be cancelled
     * when input is cleared or checked.
     */
    private List<HintRunnable> mHintRunnableList;

    private TextView messageTextView;
    private List<TextView> passwordHints;
    /**
     * Digits typed so far; onClick never lets it stay longer than four characters.
     */
    private StringBuilder inputString;
    /**
     * Checksum string to compare against. It starts as the stored value; in the start and change
     * flows it becomes the checksum of the first entry while that entry awaits confirmation, and
     * it is set to null once the old PIN has been accepted in change mode.
     */
    private String userCurrentPassword;

    /**
     * Static, so it is shared by every instance and readable from getCurrentType; the most recent
     * onCreate overwrites it.
     */
    private static int currentStartType;

    /**
     * Maps the current mode to the label used in trace events; a value outside the four types
     * gives an empty string.
     */
    public static String getCurrentType() {
        String currentType = "";
        switch (currentStartType) {
            case TYPE_START:
                currentType = "open";
                break;
            case TYPE_STOP:
                currentType = "close";
                break;
            case TYPE_CHANGE:
                currentType = "modify";
                break;
            case TYPE_VERIFY:
                currentType = "unlock";
                break;
        }
        return currentType;
    }

    /**
     * Remaining countdown time. It is recomputed on restore in afterViewInitialized, reset to
     * 30:00 on a fresh lockout, and set to -1 in onDestroy.
     */
    private int mCDMinute = MINUTE;
    private int mCDSecond = SECOND;

    /**
     * True while waiting for the second, confirming entry of a new PIN in the start or change
     * flow.
     */
    private boolean needConfirm = false;

    private Activity mContext = this;

    /**
     * True while the lockout countdown is showing; in verify mode, pressing back while this is set
     * kills the process.
     */
    private boolean mIsCountingDownStatus = false;

    /**
     * Posted five minutes after the first failure, so failures spread over more than five minutes
     * never add up to a lockout; the count check skips the reset when the counter has already been
     * cleared.
     */
    private Runnable mErrorTipsResetRunnable = new Runnable() {
        @Override
        public void run() {
            LogUtil.d(TAG, " ErrorTipsResetRunnable : time to resetInputErrorTips.");
            if (mInputErrorTimes > 0) {
                resetInputErrorTips();
            }
        }
    };

    private ViewStub.OnInflateListener mOnInflateListener = new ViewStub.OnInflateListener() {
        @Override
        public void onInflate(ViewStub stub, View inflated) {
        }
    };

    /**
     * The no-argument Handler binds to the looper of the thread that constructs the activity (the
     * main thread); it runs the hint masks and the reset runnable, and onDestroy drops all of its
     * callbacks.
     */
    private Handler mHandler = new Handler();

    private SettingsViewModel viewModel;

    /**
     * Order matters: observers and views come first, afterViewInitialized needs the views from
     * initView and sets currentStartType, and initTopView runs after that because it reads the
     * start type.
     */
    @Override
    protected void onCreateBody(Bundle savedInstanceState) {
        setContentView(R.layout.v54_password_protect_layout);
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(SettingsViewModel.class), null, null);
        // The timer started by scheduleTimer in showErrorTimesOutOfLimitView reports the seconds
        // left here.
        viewModel.getTimeout().observe(this, this::onTimeout);
        viewModel.getSaveResult().observe(this, this::onSaveResult);
        viewModel.getClearResult().observe(this, this::onClearResult);
        viewModel.getLoginStatus().observe(this, it -> onLoginStatusChanged(it));
        setWhiteHeader();
        hideTitleLine();
        setTitle(R.string.safe_lock);
        inputString = new StringBuilder();
        mHintRunnableList = new ArrayList<>();
        initView();
        setListeners();
        afterViewInitialized();
        setIgnorePasswordVerify(true);
        this.initTopView();
    }

    /**
     * When the login status turns false, this sets the init work's start-main flag to false,
     * relaunches the splash in a new task and finishes. It tries the explicit splash class first,
     * falls back to the alias component, and finishes even if both launches fail.
     */
    private void onLoginStatusChanged(boolean status) {
        if (!status) {
            LeSyncAppInitWork.I().setStartMainActivity(false);
            Intent intent = new Intent();
            try {
                intent.setComponent(new ComponentName(getPackageName(), "com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity"));
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtil.e(TAG, "start splash " + e);
                try {
                    intent.setComponent(new ComponentName(getPackageName(), getPackageName() + ".AliasV5SplashActivity"));
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    startActivity(intent);
                } catch (ActivityNotFoundException e1) {
                    LogUtil.e(TAG, "start AliasV5SplashActivity " + e1);
                }
            }
            finish();
        }
    }

    /**
     * Only verify mode gets a right-hand clear button. If PermissionM.isAccountSupport returns
     * true, it shows the "ClearWarningID" dialog, whose confirm opens the account page; otherwise
     * it shows the "ClearWarning" dialog, whose confirm clears the lock through the view model.
     */
    private void initTopView() {
        if (TYPE_VERIFY == currentStartType) {
            titleView.rightTxtBtn.setVisibility(View.VISIBLE);
            titleView.rightTxtBtn.setText(getResources().getString(R.string.safe_lock_clear));
            titleView.rightTxtBtn.setTextColor(getResources().getColor(R.color.v5_text_color_gray));
            titleView.rightTxtBtn.setOnClickListener(v -> {
                V5TraceEx.INSTANCE.clickEventPage("SafeLock", "clean", null, null, null);
                if (PermissionM.isAccountSupport(this)) {
                    showDialog(new StandardDialogFragment(), new DialogHelper.ArgsBuilder().title(getString(R.string.clear_safe_lock_tips))
                            .message(getString(R.string.clear_safe_lock_content))
                            .contentGravity(Gravity.START)
                            .negativeBtn(getString(R.string.exit_dialog_cancel))
                            .positiveBtn(getString(R.string.exit_dialog_confirm))
                            .cancelable(false)
                            .btnStyle(3)
                            .anchor("ClearWarningID")
                            .build());
                } else {
                    showDialog(new StandardDialogFragment(), new DialogHelper.ArgsBuilder().title(getString(R.string.v54_safe_lock_clear_confirm_tips_title))
                            .message(getString(R.string.v54_safe_lock_clear_confirm_tips_content))
                            .contentGravity(Gravity.START)
                            .negativeBtn(getString(R.string.exit_dialog_cancel))
                            .positiveBtn(getString(R.string.exit_dialog_confirm))
                            .cancelable(false)
                            .btnStyle(3)
                            .anchor("ClearWarning")
                            .build());
                }
                V5TraceEx.INSTANCE.contentShowEvent("__WINDOW__", "SafeLock", "if_clean", null, null);
            });
        }
    }

    /**
     * The DialogEvent anchor must match the anchor string given to the dialog builder, so that
     * button presses are routed to this method.
     */
    @DialogEvent(anchor = "ClearWarning")
    private void onClearDialogConfirmed(DialogFragment dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("SafeLock", "Confirm", null, "if_clean", null);
            clearSecret();
        } else {
            V5TraceEx.INSTANCE.clickEventWindow("SafeLock", "Cancel", null, "if_clean", null);
        }
    }

    @DialogEvent(anchor = "ClearWarningID")
    private void onClearDialogIDConfirmed(DialogFragment dialog, int which) {
        dialog.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("SafeLock", "Confirm", null, "if_clean", null);
            LsfWrapper.showAccountPage(this, null);
        } else {
            V5TraceEx.INSTANCE.clickEventWindow("SafeLock", "Cancel", null, "if_clean", null);
        }
    }

    /**
     * Shows a loading dialog that onClearResult dismisses once the view model reports back.
     */
    private void clearSecret() {
        showLoadingDialog(getString(R.string.safe_lock_out));
        viewModel.clearSecret();
    }

    @Override
    protected void onResume() {
        XUIUtil.setNavbarColor(this);
        super.onResume();
    }

    /**
     * With no extra in the intent, the screen defaults to verify mode. Only the start and change
     * modes need their own prompt and title here.
     */
    private void afterViewInitialized() {
        currentStartType = this.getIntent().getIntExtra(START_TYPE, TYPE_VERIFY);
        userCurrentPassword = SettingTools.readString("LOCAL_SOME_CODE", null);
        switch (currentStartType) {
            case TYPE_START:
                messageTextView.setText(R.string.safe_lock_input_new);
                setTitle(R.string.safe_lock_start);
                break;
            case TYPE_CHANGE:
                messageTextView.setText(R.string.safe_lock_input_old);
                setTitle(R.string.safe_lock_change);
                break;
        }
        long lastOutLimitTime = SettingTools.readLong("safe_lock_last_error_input_times_out_limit", 0);
        // A missing timestamp reads as 0, which puts the end far in the past, so no lockout is
        // restored. A stored time plus (30 * 60 + 0) * 1000 = 1,800,000 ms gives the end of the
        // lockout.
        long countDownEndTime = lastOutLimitTime + (mCDMinute * 60 + mCDSecond) * 1000;
        if (System.currentTimeMillis() < countDownEndTime) {
            mIsCountingDownStatus = true;
            long leftTime = countDownEndTime - System.currentTimeMillis();
            // Despite its name, leftMillis holds whole seconds: for example, 1,234,567 ms
            // truncates to 1234 s, which gives 20 minutes (1234 / 60) and 34 seconds (1234 -
            // 1200).
            int leftMillis = (int) (leftTime / 1000);
            mCDMinute = leftMillis / 60;
            mCDSecond = leftMillis - mCDMinute * 60;
            LogHelper.d(TAG, " leftTime : " + leftTime
                    + " leftMillis : " + leftMillis
                    + " mCDMinute : " + mCDMinute
                    + " mCDSecond : " + mCDSecond);
            showErrorTimesOutOfLimitView();
        }
        LogHelper.d(TAG, " lastOutLimitTime : " + lastOutLimitTime
                + " countDownEndTime : " + countDownEndTime
                + " currentTimeMillis : " + System.currentTimeMillis());
    }

    /**
     * In verify mode the top-left button does nothing, so the lock cannot be dismissed that way;
     * the other modes simply finish.
     */
    private void setListeners() {
        setOnClickTopLeftlistener(
                v -> {
                    if (currentStartType != TYPE_VERIFY) {
                        finish();
                    }
                }
        );
    }

    private boolean verifyPassword(String password) {
        // Hashes the bytes of the typed PIN in the platform default charset. Because
        // String.equals(null) is false, a null userCurrentPassword never matches.
        return ChecksumUtil.adler32(password.getBytes()).equals(userCurrentPassword);
    }

    /**
     * Empties the buffer and hint boxes, then shows the prompt. Only the error prompt in verify
     * mode counts failures. Example: the first failure at time t0 starts the five-minute reset and
     * shows 4 tries left; the fifth failure shows 0 left, then resets the counter and locks out if
     * it came within five minutes of t0.
     */
    private void inputAgain(int messageId) {
        inputString.setLength(0);
        changePasswordHints(0, false);
        messageTextView.setText(messageId);
        if (messageId == R.string.safe_lock_input_error) {
            messageTextView.setTextColor(getResources().getColor(R.color.red));
            if (currentStartType == TYPE_VERIFY) {
                if (mInputErrorTimes == 0) {
                    mLastInputErrorTime = System.currentTimeMillis();
                    mHandler.removeCallbacks(mErrorTipsResetRunnable);
                    mHandler.postDelayed(mErrorTipsResetRunnable, LOCK_INPUT_ERROR_TIME_SCOPE);
                }
                mInputErrorTimes++;
                mTvLeftTimesTips.setVisibility(View.VISIBLE);
                mTvLeftTimesTips.setText(getResources().getString(
                        R.string.v54_safe_lock_left_times_tips, LOCK_INPUT_ERROR_TIMES - mInputErrorTimes));
                if (mInputErrorTimes >= LOCK_INPUT_ERROR_TIMES) {
                    mHandler.removeCallbacks(mErrorTipsResetRunnable);
                    // This re-enters inputAgain with the normal prompt, which takes the non-error
                    // branch: it restores the text colour, hides the tip and cancels the reset
                    // runnable.
                    resetInputErrorTips();
                    if (System.currentTimeMillis() - mLastInputErrorTime <= LOCK_INPUT_ERROR_TIME_SCOPE) {
                        mIsCountingDownStatus = true;
                        // Save to shared preferences for when user enters the activity again, the popup view will be display.
                        SettingTools.saveLong("safe_lock_last_error_input_times_out_limit", System.currentTimeMillis());

                        mCDMinute = MINUTE;
                        mCDSecond = SECOND;
                        showErrorTimesOutOfLimitView();
                    }
                }
            }
        } else {
            messageTextView.setTextColor(getResources().getColor(R.color.v5_text_color_balck));
            mInputErrorTimes = 0;
            mTvLeftTimesTips.setVisibility(View.GONE);
            mHandler.removeCallbacks(mErrorTipsResetRunnable);
        }
    }

    /**
     * Clears the counter and hint, and through inputAgain also clears the typed digits and any
     * pending reset.
     */
    private void resetInputErrorTips() {
        mInputErrorTimes = 0;
        mTvLeftTimesTips.setVisibility(View.GONE);
        inputAgain(R.string.safe_lock_input);
    }

    /**
     * A ViewStub can only be inflated once; inflating again throws because the stub has left its
     * parent. The catch then finds the already-inflated root by id and shows it through the stub.
     * It then starts the view model timer with the total seconds, for example 30:00 gives 1800.
     */
    private void showErrorTimesOutOfLimitView() {
        LogHelper.d(TAG, " inflate ViewStub, start.");
        try {
            mErrorTimesOutOfLimitView = (RelativeLayout) mVSErrorTipsView.inflate();
            mTvErrorTimesOutOfLimit = (TextView) mErrorTimesOutOfLimitView.findViewById(R.id.errorTips);
        } catch (Exception e) {
            LogHelper.d(TAG, " inflate ViewStub error, retry.");
            if (mErrorTimesOutOfLimitView == null){
                mErrorTimesOutOfLimitView = (RelativeLayout) findViewById(R.id.errorRootView);
            }
            if (mTvErrorTimesOutOfLimit == null) {
                mTvErrorTimesOutOfLimit = (TextView) mErrorTimesOutOfLimitView.findViewById(R.id.errorTips);
            }
            mVSErrorTipsView.setVisibility(View.VISIBLE);
        }
        mTvErrorTimesOutOfLimit.setText(buildCountDownString(mCDMinute, mCDSecond));
        viewModel.scheduleTimer(mCDMinute * 60 + mCDSecond, false);
    }

    private void hideErrorTimesOutOfLimitView() {
        // After inflation, setting the stub's visibility is forwarded to the inflated layout, so
        // this hides the countdown panel.
        if (mVSErrorTipsView != null) mVSErrorTipsView.setVisibility(View.GONE);
    }

    private String encodePassword(String password) {
        // Uses the same checksum as verifyPassword, so a value stored here and a later entry can
        // be compared directly.
        return ChecksumUtil.adler32(password.getBytes());
    }

    /**
     * Runs the step for the current mode on a complete four-digit entry. Start asks for the PIN
     * twice, stop checks the old PIN and then saves null, verify unlocks, and change checks the
     * old PIN and then asks for the new one twice. Saving passes the raw digits to the view model,
     * not the checksum.
     */
    private void checkPassword(String password) {
        switch (currentStartType) {
            case TYPE_START:
                if (needConfirm) {
                    if (verifyPassword(password)) {
                        V5TraceEx.INSTANCE.extraEvent("__ResultSafeLock__", "T", null, "open");
                        savePasswordAndReturn(password);
                        return;
                    } else {
                        V5TraceEx.INSTANCE.extraEvent("__ResultSafeLock__", "F", null, "open");
                        // A mismatched confirmation drops back to first entry; the next entry then
                        // overwrites userCurrentPassword with its own checksum.
                        needConfirm = false;
                        inputAgain(R.string.safe_lock_input_error);
                        showSetErrorDialog();
                        return;
                    }
                }
                // The first entry is only held in memory as a checksum until it is confirmed.
                userCurrentPassword = encodePassword(password);
                needConfirm = true;
                inputAgain(R.string.safe_lock_input_again);
                break;

            case TYPE_STOP:
                if (verifyPassword(password)) {
                    V5TraceEx.INSTANCE.extraEvent("__ResultSafeLock__", "T", null, "close");
                    savePasswordAndReturn(null);
                } else {
                    V5TraceEx.INSTANCE.extraEvent("__ResultSafeLock__", "F", null, "close");
                    inputAgain(R.string.safe_lock_input_error);
                }
                break;

            case TYPE_VERIFY:
                checkPasswordAndReturn(password);
                break;

            case TYPE_CHANGE:
                // Stage one of change mode: the old PIN is still held and no confirmation is
                // pending. Example: the stored PIN is 1234; typing 1234 clears the field, typing
                // 5678 stores its checksum, and typing 5678 again saves "5678".
                if (userCurrentPassword != null && !needConfirm) {
                    if (verifyPassword(password)) {
                        V5TraceEx.INSTANCE.extraEvent("__ResultSafeLock__", "T", null, "modifyold");
                        userCurrentPassword = null;
                        inputAgain(R.string.safe_lock_input_new);
                    } else {
                        V5TraceEx.INSTANCE.extraEvent("__ResultSafeLock__", "F", null, "modifyold");
                        inputAgain(R.string.safe_lock_input_error);
                    }
                } else if (!needConfirm) {
                    needConfirm = true;
                    userCurrentPassword = encodePassword(password);
                    inputAgain(R.string.safe_lock_input_again);
                } else {
                    if (verifyPassword(password)) {
                        V5TraceEx.INSTANCE.extraEvent("__ResultSafeLock__", "T", null, "modifynew");
                        savePasswordAndReturn(password);
                    } else {
                        V5TraceEx.INSTANCE.extraEvent("__ResultSafeLock__", "F", null, "modifynew");
                        // A failed confirmation nulls the field as well, so the next entry is
                        // taken as a new candidate rather than as the old PIN.
                        userCurrentPassword = null;
                        needConfirm = false;
                        inputAgain(R.string.safe_lock_input_error);
                        showModifyErrorDialog();
                    }
                }
                break;
        }
    }

    /**
     * Both the set-failure and modify-failure dialogs use this anchor. Positive restarts with the
     * new-PIN prompt; negative goes through onBackPressed, which finishes outside verify mode.
     */
    @DialogEvent(anchor = "ErrorDialog")
    private void onErrorDialogConfirmed(DialogFragment fragment, int which) {
        fragment.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            inputAgain(R.string.safe_lock_input_new);
        } else {
            onBackPressed();
        }
    }

    private void showSetErrorDialog() {
        showDialog(new StandardDialogFragment(), new DialogHelper.ArgsBuilder()
                .title(getString(R.string.v54_safe_lock_set_failed_tips_title))
                .message(getString(R.string.v54_safe_lock_set_failed_tips_content))
                .btnStyle(3)
                .cancelable(false)
                .negativeBtn(getString(R.string.v54_safe_lock_set_failed_tips_nagetive))
                .positiveBtn(getString(R.string.v54_safe_lock_set_failed_tips_positive))
                .anchor("ErrorDialog")
                .build());
    }

    private void showModifyErrorDialog() {
        showDialog(new StandardDialogFragment(), new DialogHelper.ArgsBuilder()
                .title(getString(R.string.v54_safe_lock_modify_failed_tips_title))
                .message(getString(R.string.v54_safe_lock_modify_failed_tips_content))
                .btnStyle(3)
                .cancelable(false)
                .negativeBtn(getString(R.string.v54_safe_lock_modify_failed_tips_nagetive))
                .positiveBtn(getString(R.string.v54_safe_lock_modify_failed_tips_positive))
                .anchor("ErrorDialog")
                .build());
    }

    /**
     * The positive button opens the system network settings and the negative button closes the
     * screen; both follow a failed save.
     */
    @DialogEvent(anchor = "NetError")
    private void onNetErrorDialogConfirmed(DialogFragment fragment, int which) {
        fragment.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            NetworksUtil.opentNetworkSettingActivity(mContext);
        } else {
            finish();
        }
    }

    /**
     * On success, marks the PIN as passed, shows a toast for turning off or for setting, and
     * finishes; in every non-success case it shows the network dialog. The finally block clears
     * the LiveData and observes it again so a later save result still reaches this method.
     */
    private void onSaveResult(Result<Boolean> result) {
        try {
            if (result instanceof Result.Success) {
                ApplicationUtil.setPasswordPassed(true);
                if (currentStartType == TYPE_STOP) {
                    ToastUtil.showMessage(getBaseContext(), getResources().getString(R.string.v54_safe_lock_password_shut_success));
                } else {
                    ToastUtil.showMessage(getBaseContext(), getResources().getString(R.string.v54_safe_lock_password_set_success));
                    LeSyncAppInitWork.I().UIRunning();
                }
                finish();
            } else {
                showTipDialog(new DialogHelper.ArgsBuilder().title(getString(R.string.net_title))
                        .message(getString(R.string.net_not_connect))
                        .negativeBtn(getString(R.string.cancel))
                        .positiveBtn(getString(R.string.photo_dialog_setting_net))
                        .cancelable(false)
                        .anchor("NetError")
                        .build());
            }
        } finally {
            LiveDataKt.clear(viewModel.getSaveResult(), this);
            viewModel.getSaveResult().observe(this, this::onSaveResult);
        }
    }

    private void savePasswordAndReturn(String password) {
        viewModel.saveSecret(password);
    }

    /**
     * Verify mode: a match marks the session as passed and finishes, revealing the screen
     * underneath; a mismatch counts a failure through inputAgain.
     */
    private void checkPasswordAndReturn(String password) {
        if (verifyPassword(password)) {
            V5TraceEx.INSTANCE.extraEvent("__ResultSafeLock__", "T", null, "unlock");
            ApplicationUtil.setPasswordPassed(true);
            finish();
        } else {
            V5TraceEx.INSTANCE.extraEvent("__ResultSafeLock__", "F", null, "unlock");
            needConfirm = false;
            inputAgain(R.string.safe_lock_input_error);
        }
    }

    /**
     * Change input view.
     *
     * @param len   The length of input.
     * @param clear Need to clear input.
     */
    private synchronized void changePasswordHints(int len, boolean clear) {
        LogHelper.d(TAG, " changePasswordHints count : " + len + " inputString : " + inputString);
        // Only index 0 is written and read; each pass copies one character there.
        char[] chars = new char[len];
        for (int i = 0; i < passwordHints.size(); i++) {
            TextView hint = passwordHints.get(i);
            if (i < len) {
                inputString.getChars(i, i + 1, chars, 0);
                if (i == len - 1 && !clear) {
                    hint.setText(String.valueOf(chars[0]));

                    HintRunnable hintRunnable = new HintRunnable(hint);
                    mHintRunnableList.add(hintRunnable);
                    mHandler.postDelayed(hintRunnable, 1000);
                } else {
                    hint.setText("*");
                }
            } else {
                hint.setText("");
            }
        }
        if (clear) {
            removeHintRunnable();
        }
    }

    /**
     * Finds the prompt, the lockout stub, the remaining-tries tip and the four hint boxes in
     * display order, and sends all twelve keypad buttons to onClick.
     */
    private void initView() {
        messageTextView = (TextView) findViewById(R.id.message_text_view);
        mVSErrorTipsView = (ViewStub) findViewById(R.id.errorTimesOutOfLimitView);
        mTvLeftTimesTips = (TextView) findViewById(R.id.tvLeftTimesTips);
        passwordHints = new ArrayList<>();
        passwordHints.add((TextView) findViewById(R.id.password_text_1));
        passwordHints.add((TextView) findViewById(R.id.password_text_2));
        passwordHints.add((TextView) findViewById(R.id.password_text_3));
        passwordHints.add((TextView) findViewById(R.id.password_text_4));
        findViewById(R.id.number_0).setOnClickListener(this);
        findViewById(R.id.number_1).setOnClickListener(this);
        findViewById(R.id.number_2).setOnClickListener(this);
        findViewById(R.id.number_3).setOnClickListener(this);
        findViewById(R.id.number_4).setOnClickListener(this);
        findViewById(R.id.number_5).setOnClickListener(this);
        findViewById(R.id.number_6).setOnClickListener(this);
        findViewById(R.id.number_7).setOnClickListener(this);
        findViewById(R.id.number_8).setOnClickListener(this);
        findViewById(R.id.number_9).setOnClickListener(this);
        findViewById(R.id.img_delete).setOnClickListener(this);
        findViewById(R.id.number_cancle).setOnClickListener(this);
        mVSErrorTipsView.setOnInflateListener(mOnInflateListener);
    }

    @Override
    public void onBackPressed() {
        // Exceptions from launching home or from the back stack are logged rather than allowed to
        // crash the lock screen.
        try {
            if (currentStartType == TYPE_VERIFY) {
                // 如果是v5自动启动安全锁，按返回键不应该返回到首页，这里直接回到手机首页
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.addCategory(Intent.CATEGORY_HOME);
                startActivity(intent);

                // 如果当前页面是倒计时状态，按返回键时需要销毁当前进程。
                if (mIsCountingDownStatus) {
                    android.os.Process.killProcess(android.os.Process.myPid());
                }
            } else {
                super.onBackPressed();
            }
        } catch (Exception e2) {
            LogUtil.e(e2);
        }
    }

    /**
     * The lock counts as on only for a logged-in user with a non-empty stored checksum.
     */
    public static boolean isPasswordProtected(Context context) {
        if (!LsfWrapper.isUserLogin(context)) {
            return false;
        } else {
            String localSomeCode = SettingTools.readString("LOCAL_SOME_CODE", null);
            return !TextUtils.isEmpty(localSomeCode);
        }
    }

    @Override
    protected void onPause() {
        SyncTaskWindow.setSyncTaskWindowVisible(this, true);
        hideSoftInputKeys();
        super.onPause();
    }

    /**
     * 关闭软键盘
     */
    private void hideSoftInputKeys() {
        Window window = getWindow();
        if (window != null) {
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
    }

    /**
     * When logged out, it removes the stored checksum so a later login starts without a lock; when
     * logged in, it only logs.
     */
    public static void querySafeLockPassword(Context context) {
        try {
            if (!LsfWrapper.isUserLogin(context)) {
                SettingTools.remove("LOCAL_SOME_CODE");
            } else {
                // only log whether a code is stored, never the stored value
                final String lsstcode = LsfWrapper.getUserName() + ", " + "querySafeLockPassword:"
                        + (TextUtils.isEmpty(SettingTools.readString("LOCAL_SOME_CODE", null)) ? "unset" : "set");
                LogUtil.i(TAG, lsstcode);
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
    }

    /**
     * Digits append to the buffer; delete removes the last digit and cancel removes all of them,
     * and both set bClean so no digit is shown plainly.
     */
    @Override
    public void onClick(View v) {
        boolean bClean = false;

        switch (v.getId()) {
            case R.id.number_0:
                inputString.append("0");
                break;
            case R.id.number_1:
                inputString.append("1");
                break;
            case R.id.number_2:
                inputString.append("2");
                break;
            case R.id.number_3:
                inputString.append("3");
                break;
            case R.id.number_4:
                inputString.append("4");
                break;
            case R.id.number_5:
                inputString.append("5");
                break;
            case R.id.number_6:
                inputString.append("6");
                break;
            case R.id.number_7:
                inputString.append("7");
                break;
            case R.id.number_8:
                inputString.append("8");
                break;
            case R.id.number_9:
                inputString.append("9");
                break;
            case R.id.img_delete:
                // 删除一个字符
                if (0 != inputString.length())
                    inputString.delete(inputString.length() - 1, inputString.length());
                bClean = true;
                break;
            case R.id.number_cancle:
                // 删除所有字符
                if (0 != inputString.length())
                    inputString.delete(0, inputString.length());
                bClean = true;
                break;
        }
        // 输入超过4，作后一个字符的删除
        if (inputString.length() > 4) {
            inputString.delete(inputString.length() - 1, inputString.length());
            return;
        }
        changePasswordHints(inputString.length(), bClean);

        if (inputString.length() == 4) {
            // Cancels the pending masks before the check, because the check clears the boxes
            // anyway.
            removeHintRunnable();
            // The 200 ms delay lets the fourth box draw first; the lambda reads inputString when
            // it runs, not when it is posted.
            ThreadUtil.runOnUiThread(200, () -> checkPassword(inputString.toString()));

        }
    }

    /**
     * Cancels every pending mask and forgets it, so no stale runnable writes '*' into a box that
     * has been cleared.
     */
    private void removeHintRunnable() {
        if (mHintRunnableList != null && !mHintRunnableList.isEmpty()) {
            for (HintRunnable hintRunnable : mHintRunnableList) {
                mHandler.removeCallbacks(hintRunnable);
            }
            mHintRunnableList.clear();
        }
    }

    /**
     * Replaces a briefly shown digit with '*' after the one-second delay posted in
     * changePasswordHints.
     */
    private class HintRunnable implements Runnable {
        private TextView hint;

        private HintRunnable(TextView hint) {
            this.hint = hint;
        }

        @Override
        public void run() {
            hint.setText("*");
        }
    }

    /**
     * Retry dialog shown by onClearResult when offline; confirming runs the clear again.
     */
    @DialogEvent(anchor = "ClearSecretDialog")
    private void onClearSecretDialogConfirmed(DialogFragment fragment, int which) {
        fragment.dismiss();
        if (which == DialogInterface.BUTTON_POSITIVE) {
            clearSecret();
        }
    }

    /**
     * Dismisses the loading dialog first. On success it opens the configured splash activity with
     * the cleared flag and finishes. On failure it shows a toast if the network is up, or
     * otherwise offers a retry dialog. The finally block re-observes the LiveData in the same way
     * as onSaveResult.
     */
    private void onClearResult(Result<Boolean> result) {
        dismissDialog();
        try {
            if (result instanceof Result.Success) {
                Intent intent = new Intent(this, Config.sSPLASH_ACTIVITY);
                intent.putExtra(FROM_CLEAR_SAFE_LOOK, true);
                startActivity(intent);
                finish();
            } else {
                if (NetworksUtil.isNetworkAvailable(this)) {
                    ToastUtil.showMessage(ContextUtil.getContext(), R.string.logout_fail);
                } else {
                    showTipDialog(new DialogHelper.ArgsBuilder().title(getString(R.string.cloud_space_not_enough))
                            .message(getString(R.string.net_not_connect))
                            .positiveBtn(getString(R.string.safe_lock_clear))
                            .negativeBtn(getString(R.string.cancel))
                            .cancelable(false)
                            .anchor("ClearSecretDialog")
                            .build());
                }
            }
        } finally {
            LiveDataKt.clear(viewModel.getClearResult(), this);
            viewModel.getClearResult().observe(this, this::onClearResult);
        }
    }


    /**
     * Opens the unlock screen only when the session has not passed yet and a lock is set; a null
     * activity does nothing.
     */
    public static void v5SecurityLockEnter(Activity act) {
        if (act != null) {
            if (!ApplicationUtil.isPasswordPassed() &&
                    PasswordProtectActivity.isPasswordProtected(act)) {
                Intent intent = new Intent(act, PasswordProtectActivity.class);
                intent.putExtra(PasswordProtectActivity.START_TYPE, PasswordProtectActivity.TYPE_VERIFY);
                act.startActivity(intent);
            }
        }
    }

    /**
     * Posting to the main handler defers the check until after the current message. If the app is
     * no longer on top and the default-SMS intent is not being sent, the passed flag is cleared so
     * the next enter asks for the PIN again.
     */
    public static void v5SecurityLockLeave(Activity act) {
        if (act != null) {
            TheApp.getMainHandler().post(() -> {
                boolean isTopApp = Utility.isTopApp(act);
                if (!isTopApp && !DefaultSMSUtil.isSendDefaultSmsIntent()) {
                    LogUtil.d("safelock_dev", " v5SecurityLockLeave() -----------> ");
                    ApplicationUtil.setPasswordPassed(false);
                }
            });
        }
    }

    /**
     * Zero or below ends the lockout and hides the panel. Otherwise the value is split into
     * minutes and seconds, for example 125 gives 2 and 5, shown as "02:05".
     */
    private void onTimeout(long seconds) {
        if (seconds <= 0) {
            mIsCountingDownStatus = false;
            hideErrorTimesOutOfLimitView();
        } else {
            mIsCountingDownStatus = true;
            int minute = (int) (seconds / 60);
            int second = (int) (seconds % 60);
            mTvErrorTimesOutOfLimit.setText(buildCountDownString(minute, second));
        }
    }

    /**
     * Pads each part to two digits. The span runs from a fixed offset of 14 to the length minus 3,
     * so the formatted resource text must have at least 17 characters or setSpan rejects the
     * range.
     */
    private SpannableStringBuilder buildCountDownString(int minute, int second) {
        String minuteS = "";
        if (minute >= 10) {
            minuteS = String.valueOf(minute);
        } else {
            minuteS = "0" + minute;
        }
        String secondS = "";
        if (second >= 10) {
            secondS = String.valueOf(second);
        } else {
            secondS = "0" + second;
        }

        String countDownTips = getResources().getString(R.string.v54_safe_lock_password_error_times_out_limit_tips,
                minuteS, secondS);
        int start = 14;
        int end = countDownTips.length() - 3;
        SpannableStringBuilder ssb = new SpannableStringBuilder(countDownTips);
        ssb.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.v5_text_color_balck)),
                start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        ssb.setSpan(new RelativeSizeSpan(1.2f), start, end, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        return ssb;
    }

    /**
     * Removes every pending handler callback so no hint mask or counter reset touches views after
     * destruction; the countdown fields are set to -1.
     */
    @Override
    protected void onDestroy() {
        mIsCountingDownStatus = false;
        mCDMinute = -1;
        mCDSecond = -1;
        mHandler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
}
