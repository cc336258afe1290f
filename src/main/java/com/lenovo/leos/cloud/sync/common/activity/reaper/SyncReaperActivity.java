/*
 * Base activity that the app's screens extend for shared behaviour. It keeps one dialog slot under
 * the tag "dialog_tag", sets theme, orientation and status bar, and finishes itself when a local
 * broadcast arrives. It also tracks a click session that resets on home presses, sends the user to
 * password protection, and runs the privacy and CTA consent flow. Its photo download-then-share
 * flow goes through a subclass's PhotoViewModel when one exists, or else through a fallback
 * AsyncTask. onCreate registers the receiver and home watcher, onResume and onPause start and stop
 * the watcher, onStop may clear the password-passed flag, and onDestroy unregisters the receiver
 * and cancels the task.
 */
package com.lenovo.leos.cloud.sync.common.activity.reaper;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentUris;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextUtils;
import android.text.style.ClickableSpan;
import android.view.Display;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ui.StatusBarUtil;
import com.lenovo.base.lib.util.JavaTypeUtils;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;
import com.lenovo.leos.cloud.lcp.msgcenter.inter.MessageCenter;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.CloudImageChoose;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageChooser;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.MediaScanner;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoRestorePreTask;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoRestoreSyncTask;
import com.lenovo.leos.cloud.lcp.task.PhotoTask.PhotoTaskInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper;
import com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity;
import com.lenovo.leos.cloud.sync.UIv5.util.CTADialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.UIv5.util.LoadingDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.PrivacyDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.ProgressBarDialogFragment;
import com.lenovo.leos.cloud.sync.UIv5.util.TipDialogFragment;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.ExternalStorageHelper;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.PermissionActivity;
import com.lenovo.leos.cloud.sync.common.activity.ShareActivity;
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel;
import com.lenovo.leos.cloud.sync.common.receiver.HomeListener;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.common.util.TextUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.photo.activity.PhotoCloudActivity;
import com.lenovo.leos.cloud.sync.photo.model.PhotoViewModel;
import com.lenovo.leos.cloud.sync.settings.activity.PasswordProtectActivity;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

/**
 * Subclasses customise it through the protected hooks appCompatTheme, emptyActivity,
 * needShowPrivacy, getPhotoViewModel and the login callbacks, all of which default to doing
 * nothing or returning false or null.
 */
public class SyncReaperActivity extends PermissionActivity implements DialogHelper, CTADialogFragment.CTACallbacks {

    /**
     * The trailing period is part of the action, so senders should use this constant rather than
     * retyping the string; each instance that has registered in onCreate finishes on receipt.
     */
    public static final String ACTION_FINISH_ALL_ACTIVITY = "ACTION_FINISH_ALL_ACTIVITY.";
    /**
     * Created at most once by regReceiver and set back to null by unregReceiver, so a second
     * unregister does nothing.
     */
    private BroadcastReceiver finishReceiver;
    /**
     * Created in onCreate, started in onResume and stopped in onPause, so home presses are only
     * reported while this activity is in the foreground.
     */
    private HomeListener mHomeWatcher;
    /**
     * Distinct action names tracked since the last reset; its size is the value that trackQuit
     * reports.
     */
    private HashSet<String> mTrackedAction;
    /**
     * Random number in [0, 1000000) added to hashCode to form the session key; it is redrawn on
     * every reset.
     */
    private int mRandomCode;
    /**
     * When true, needPwdProtect returns false and onStop leaves the password-passed flag alone.
     */
    private boolean ignorePasswordVerify = false;
    
    public void setIgnorePasswordVerify(boolean ignore) {
        ignorePasswordVerify = ignore;
    }

    /**
     * Hook: returning true makes onCreate choose a Zui theme from the screen rotation before
     * super.onCreate runs.
     */
    protected boolean appCompatTheme() {
        return false;
    }

    /**
     * Hook: returning true skips the translucent status bar and the navigation bar colour.
     */
    protected boolean emptyActivity() {
        return false;
    }

    /**
     * Dismiss the dialog currently shown, if any
     */
    public void dismissDialog() {
        // Removal is committed at once and allows state loss, so it works even after
        // onSaveInstanceState and the tag is free as soon as this returns.
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("dialog_tag");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
    }

    /**
     * Show the given dialog
     */
    public void showDialog(DialogFragment fragmentType) {
        // Passing a null bundle leaves any arguments already set on the fragment as they are.
        showDialog(fragmentType, null);
    }

    public void showDialog(DialogFragment fragmentType, String title, String msg, String neg, String pos, String anchor) {
        // The anchor is the same string that a @DialogEvent annotation names, as with
        // "privacyDialog" and onPrivacyDialogClick further down.
        Bundle bundle = new ArgsBuilder().title(title).message(msg).negativeBtn(neg).positiveBtn(pos).anchor(anchor).build();
        showDialog(fragmentType, bundle);
    }

    public void showDialog(DialogFragment fragmentType, Bundle bundle) {
        FragmentManager fm = getSupportFragmentManager();
        // Any dialog already in the slot is removed first, so a new dialog replaces the old one
        // instead of stacking on it.
        Fragment fragment = fm.findFragmentByTag("dialog_tag");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
        // Once state is saved or the manager is destroyed, show cannot commit its transaction, so
        // the new dialog is dropped silently; the old one is still removed.
        if (fm.isStateSaved() || fm.isDestroyed()) {
            return;
        }
        // The bundle is merged into existing arguments, and its keys overwrite keys of the same
        // name; a loading dialog's message survives unless the bundle also carries one.
        if (bundle != null) {
            Bundle args = fragmentType.getArguments();
            if (args != null) {
                args.putAll(bundle);
            } else {
                fragmentType.setArguments(bundle);
            }
        }
        fragmentType.show(fm, "dialog_tag");
    }

    /**
     * Same replace-then-show steps as showDialog; args is set as given and may be null.
     */
    public void showTipDialog(Bundle args) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("dialog_tag");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
        if (fm.isStateSaved() || fm.isDestroyed()) {
            return;
        }
        DialogFragment tipDialog = new TipDialogFragment();
        tipDialog.setArguments(args);
        tipDialog.show(fm, "dialog_tag");
    }

    /**
     * Defaults the message gravity to centred.
     */
    public void showTipDialog(String title, CharSequence msg, String neg, String pos, String anchor) {
        showTipDialog(title, msg, neg, pos, anchor, Gravity.CENTER);
    }

    @Override
    public void showLoadingDialog(String msg) {
        // A null msg leaves the fragment without arguments.
        LoadingDialogFragment fragment = new LoadingDialogFragment();
        if (msg != null) {
            Bundle bundle = new ArgsBuilder().message(msg).build();
            fragment.setArguments(bundle);
        }
        // Goes through showDialog, so it replaces any dialog in the slot, including a progress
        // dialog.
        showDialog(fragment);
    }

    /**
     * Repeats the steps of showDialog but builds the bundle itself so that gravity can be set.
     */
    public void showTipDialog(String title, CharSequence msg, String neg, String pos, String anchor, int gravity) {
        FragmentManager fm = getSupportFragmentManager();
        Fragment fragment = fm.findFragmentByTag("dialog_tag");
        if (fragment != null) {
            fm.beginTransaction().remove(fragment).commitNowAllowingStateLoss();
        }
        if (fm.isStateSaved() || fm.isDestroyed()) {
            return;
        }
        Bundle b = new ArgsBuilder().title(title).message(msg).negativeBtn(neg).positiveBtn(pos).gravity(gravity).anchor(anchor).build();
        DialogFragment tipDialog = new TipDialogFragment();
        tipDialog.setArguments(b);
        tipDialog.show(fm, "dialog_tag");
    }

    /**
     * Find the dialog currently shown
     *
     * @return the shown dialog fragment, or null
     */
    public DialogFragment findDialog() {
        // Anything added under "dialog_tag" must be a DialogFragment, because the lookup result is
        // cast; returns null when the slot is empty.
        FragmentManager fm = getSupportFragmentManager();
        DialogFragment fragment = (DialogFragment) fm.findFragmentByTag("dialog_tag");
        return fragment;
    }
    
    /**
     * Maps a platform id string to the matching third-party login flow; ids other than qq, weibo
     * and wechat do nothing. onCheckAccountResult calls it for result code 5.
     */
    public LenovoPsService.LsfOnThirdLoginListener onThirdLoginListener=new LenovoPsService.LsfOnThirdLoginListener(){
        @Override
        public void chooseThridPlatform(String thirdPlatformID) {
            switch (thirdPlatformID){
                //腾讯qq
                case "qq":{
                    LogHelper.d("thirdlogindebug","qq login");
                    ThirdLoginHelper.startThirdLogin("qqsns", SyncReaperActivity.this);
                    break;
                }
                //微博
                case "weibo":{
                    LogHelper.d("thirdlogindebug","weibo login");
                    ThirdLoginHelper.startThirdLogin("sina", SyncReaperActivity.this);
                    break;
                }
                //微信
                case "wechat":{
                    LogHelper.d("thirdlogindebug","wechat login");
                    // The API object is registered with the same app id before ThirdLoginHelper
                    // starts the login through it.
                    IWXAPI api= WXAPIFactory.createWXAPI(SyncReaperActivity.this,"WECHAT_APP_ID_PLACEHOLDER",false);
                    // 将该app注册到微信
                    api.registerApp("WECHAT_APP_ID_PLACEHOLDER");
                    ThirdLoginHelper.startWeChatLogin(SyncReaperActivity.this,api);
                    break;
                }
            }


        }
    };

    protected int getStatusBarHeight() {
        int statusBarHeight = 0;
        // Looks up the platform's status_bar_height dimension by name; getIdentifier gives 0 when
        // it is absent, and the method then returns 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen", "android");
        if (resourceId > 0) {
            statusBarHeight = getResources().getDimensionPixelSize(resourceId);
        }
        return statusBarHeight;
    }

    // if true, when user press BACK button, finish this
    // activity and return to LeCloud's main activity
    protected boolean notifyNeedBackToMain = false;
    // if this activity is called from the notification panel
    protected boolean isFromNotification = false;
    // if this activity's target is "Main" and it will return to LeCloud's main activity
    protected String returnTarget = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme has to be set before super.onCreate so that views inflate with it; rotation 90
        // or 270 outside multi-window mode gets the horizontal theme.
        if(appCompatTheme()){
            Display display = getWindowManager().getDefaultDisplay();
            int rotation = display.getRotation();
            if((rotation == Surface.ROTATION_90 || rotation == Surface.ROTATION_270) && !isInMultiWindowMode()){
                setTheme(R.style.Theme_Zui_Horizontal);
            }else{
                setTheme(R.style.Theme_Zui);
            }
        }
        super.onCreate(savedInstanceState);
        // Phones are locked to portrait; devices where R.bool.is_pad is true keep free rotation.
        if (!this.getResources().getBoolean(R.bool.is_pad)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        if(!emptyActivity()){
            // FLAG_TRANSLUCENT_STATUS exists only from API 19 on.
            if (android.os.Build.VERSION.SDK_INT >= 19) {
                getWindow().addFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            }
            XUIUtil.setNavbarColor(this);
        }
        // Registered here so that a finish broadcast reaches this activity even while it sits in
        // the back stack, until onDestroy unregisters it.
        regReceiver();
        mHomeWatcher = new HomeListener(this);
        // Both home press kinds start a new tracking session through clearTrackAction.
        mHomeWatcher.setOnHomePressedListener(new HomeListener.OnHomePressedListener() {
            @Override
            public void onHomePressed() {
                SyncReaperActivity.this.onHomePress();
            }

            @Override
            public void onHomeLongPressed() {
                SyncReaperActivity.this.onHomeLongPress();
            }
        });

        // The set has to exist before clearTrackAction, which also draws the first random code.
        mTrackedAction = new HashSet<String>();
        clearTrackAction();
        checkIntent();
    }

    private void checkIntent() {
        Intent intent = getIntent();
        if (intent != null) {
            // ReturnTarget comes from the extra, or from the data URI's query parameter when the
            // extra is empty; isHierarchical is checked because getQueryParameter throws on opaque
            // URIs.
            notifyNeedBackToMain = intent.getBooleanExtra("NotifyNeedBackToMain", false);
            isFromNotification = intent.getBooleanExtra("isFromNotification", false);
            returnTarget = intent.getStringExtra("ReturnTarget");
            if (TextUtils.isEmpty(returnTarget)) {
                Uri u = intent.getData();
                if (u != null && u.isHierarchical()) {
                    returnTarget = u.getQueryParameter("ReturnTarget");
                }
            }

            // Launches from a local notification report the notification id and info to V5TraceEx
            // and set the start-up origin to notification.
            boolean isLocalNotification = intent.getBooleanExtra("Localnotify", false);

            if (isLocalNotification) {
                Map<String, String> eventValues = new HashMap<String, String>();
                eventValues.put("id", intent.getExtras().getString("localnotifyid"));
                eventValues.put("info", String.valueOf(intent.getExtras().getInt("localnotiftinfo")));
                V5TraceEx.INSTANCE.submit("C", "__NOTI__", eventValues);
                V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_notification);
            }
        }
    }

    private void backToMain() {
        // A "main" target, in any letter case, wins over notifyNeedBackToMain and opens the main
        // screen through IntentUtil.
        if(!TextUtils.isEmpty(returnTarget) && "main".equalsIgnoreCase(returnTarget)) {
            IntentUtil.startMain(this);
            return;
        }

        LogHelper.d("BaseCardMainActivity", "Notify-backToMain-," + notifyNeedBackToMain);
        // Otherwise the splash activity is started with returnNoSplash set to true.
        if (notifyNeedBackToMain) {
            Intent backToMain = new Intent(this, V5SplashActivity.class);
            backToMain.putExtra("returnNoSplash", true);
            startActivity(backToMain);
        }
    }

    @Override
    public void onBackPressed() {
        // The return target is started before super finishes this activity.
        backToMain();
        super.onBackPressed();
    }

    private void regReceiver() {
        if (finishReceiver == null) {
            // The receiver ignores the intent's content; any broadcast that matches the filter
            // finishes this activity.
            finishReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    finish();
                }

            };
            IntentFilter filter = new IntentFilter();
            filter.addAction(ACTION_FINISH_ALL_ACTIVITY);
            // LocalBroadcastManager only delivers broadcasts sent inside this app's process.
            LocalBroadcastManager.getInstance(this).registerReceiver(finishReceiver, filter);
        }
    }

    private void unregReceiver() {
        // Exceptions are printed and not rethrown, so onDestroy goes on to cancel the task and
        // call super.
        try {
            if (finishReceiver != null) {
                LocalBroadcastManager.getInstance(this).unregisterReceiver(finishReceiver);
                finishReceiver = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void clearTrackAction() {
        if (mTrackedAction != null) {
            mTrackedAction.clear();
        }
        // A new random code gives a new session_key, so clicks after a home press count as a
        // separate session.
        mRandomCode = new Random().nextInt(1000000);
    }

    protected void onHomePress() {
        clearTrackAction();
    }

    protected void onHomeLongPress() {
        clearTrackAction();
    }

    protected void trackQuit(String action, String quitType) {
        // Reports the number of distinct actions as a string, "0" when there are none; after three
        // different actions it sends "3". That count travels as the label, while the numeric value
        // stays 0.
        String value = mTrackedAction.isEmpty() ? "0" : (mTrackedAction.size() + "");
        TrackParamMap param = new TrackParamMap();
        // hashCode plus mRandomCode is int arithmetic and may wrap, which still yields a stable
        // key within one session.
        param.put(4, "session_key", String.valueOf(this.hashCode() + mRandomCode));
        param.put(5, "quit_type", quitType);
        trackClick(action, value, 0, param);
    }

    protected void trackClick(String action) {
        // Passes an empty label.
        trackClick(action, "");
    }

    protected void trackClick(String action, String label) {
        TrackParamMap param = new TrackParamMap();
        param.put(4, "session_key", String.valueOf(this.hashCode() + mRandomCode));
        if (label == null) {
            label = "";
        }
        trackClick(action, label, 0, param);
    }

    private void trackClick(String action, String label, int value, TrackParamMap param) {
        // Blank or whitespace-only actions are neither counted nor sent.
        if (TextUtil.isNullOrEmptyWithTrim(action)) {
            return;
        }
        // Added before sending so that trackQuit counts it; repeated actions count only once.
        mTrackedAction.add(action);
        LcpConfigHub.init().getTrackService().trackEvent(action, label, value, param);
    }

    protected void trackOnCreate(Activity paramActivity, String paramString) {
        // Only launches from another package are tracked, with that package as the label; an empty
        // or own calling package is skipped.
        String fromPkg = Utility.getActivityCallingPackage(paramActivity);
        if ((TextUtils.isEmpty(fromPkg)) || (fromPkg.equals(paramActivity.getPackageName())))
            return;
        LcpConfigHub.init().getTrackService().trackEvent(paramString, fromPkg , 0, null);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Home presses are not watched while paused.
        mHomeWatcher.stopWatch();
    }

    /**
     * True only when all hold: verification is not ignored, the password has not been passed this
     * session, protection is enabled, and this activity is not the splash class.
     */
    public boolean needPwdProtect() {
        return !ignorePasswordVerify && !ApplicationUtil.isPasswordPassed() && PasswordProtectActivity.isPasswordProtected(this) && !Config.sSPLASH_ACTIVITY
                .isInstance(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        mHomeWatcher.startWatch();
        // Cancels the upgrade notification on every resume.
        NotificationUtil.cancelUpgradeNotification(this);
    }
    
    @Override
    protected void onStart() {
        super.onStart();

        // Subclasses that return a PhotoViewModel receive download results through
        // onDownloadNotify; LiveData delivers them only while this activity is started.
        PhotoViewModel model = getPhotoViewModel();
        if(model!= null) {
            model.getDownloadForeground().observe(this, this::onDownloadNotify);
        } else {
            LogUtil.e("PermissionActivity", "onStart getPhotoViewModel " + getPhotoViewModel());
        }

        // The password screen is started with start_type 3 on every start while needPwdProtect
        // holds.
        if (needPwdProtect()) {
            Intent intent = new Intent(this, PasswordProtectActivity.class);
            intent.putExtra("start_type", 3);
            startActivity(intent);
        }
    }

    /**
     * Hook: the base class returns null, which makes downloadPhoto use its AsyncTask path.
     */
    protected PhotoViewModel getPhotoViewModel() {
        return null;
    }
    
    /**
     * Result code 0 reports success, 1 an unreachable server, 2 and 3 a failure with a message,
     * and 5 a third-party platform choice; any other code is ignored and a null state is only
     * logged.
     */
    protected void onCheckAccountResult(BaseEntryViewModel.LoginState state) {
        if (state == null) {
            LogUtil.w("onCheckAccountResult", "state == null");
            return;
        }
        switch (state.getResultCode()) {
            case 0:
                onLoginSuccess(state.getLpsust(), state.getRealmId());
                break;
            case 1:
                onServerUnReachable();
                break;
            case 2:
            case 3:
                onLoginFailed(state.getResultCode(), state.getErrMsg());
                break;
            case 5:
                onThirdLoginListener.chooseThridPlatform(state.getPlatform());
            default:
        }
    }
    
    /**
     * Hook with an empty default for result code 1.
     */
    protected void onServerUnReachable() {
        
    }
    
    /**
     * Hook with an empty default for result codes 2 and 3.
     */
    protected void onLoginFailed(int resultCode, String errMsg) {
        
    }
    
    /**
     * Hook with an empty default for result code 0.
     */
    protected void onLoginSuccess(String lpsust, String realmId) {
        
    }

    @Override
    protected void onStop() {
        super.onStop();
        // The check is posted to run on a later turn of the main loop, after onStop returns. When
        // the app is no longer on top and no default-SMS intent is being sent, the password pass
        // is cleared, so the next start asks for the password again.
        new Handler().post(new Runnable() {
            @Override
            public void run() {
                if (!ignorePasswordVerify && !Utility.isTopApp(SyncReaperActivity.this) && !DefaultSMSUtil.isSendDefaultSmsIntent()) {
                    ApplicationUtil.setPasswordPassed(false);
                }
            }
        });
    }


    @Override
    protected void onDestroy() {
        LogUtil.e(getLocalClassName());
        unregReceiver();
        // cancel(true) may interrupt the worker; doInBackground also checks isCancelled between
        // items and between query attempts.
        if(asyncTask != null) {
            asyncTask.cancel(true);
        }
        super.onDestroy();
    }

    protected void setStatusBarBlue() {
        // Uses new_style_color with the dark status bar style.
        StatusBarUtil.setStatusBarDark(getWindow(), getResources().getColor(R.color.new_style_color));
    }

    protected void setSatusBarColor(String colorValue) {
        StatusBarUtil.setStatusBarColor(getWindow(), colorValue);
    }

    protected void setStatusBarWhite() {
        StatusBarUtil.setStatusBarWhite(getWindow());
    }

    @Override
    public void onCTAGranted() {
        // Records CTA acceptance under "system_paramter_get", then forces both background data
        // initialisations.
        SettingTools.saveBoolean("system_paramter_get", true);
        BackgroundDataTools.CTAImeiForceInit();
        BackgroundDataTools.CTAReaperForceInit();
    }

    @Override
    public void onCTADenied() {

    }

    @DialogEvent(anchor = "privacyDialog")
    void onPrivacyDialogClick(DialogFragment fragment, int which) {
        if(which == DialogInterface.BUTTON_POSITIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("Privacy_agreement", "System", "agree", null, null);
            BackgroundDataTools.setConfirmHidden(true);
            BackgroundDataTools.setAllowSYNCitBackgroundData(true);
            SettingTools.saveBoolean("PRIVACY_DIALOG", true);
            onCTAGranted();
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            V5TraceEx.INSTANCE.clickEventWindow("Privacy_agreement", "System", "Cancel", null, null);
            onCTADenied();
        }
        fragment.dismiss();
    }

    private void showPrivacyDialogIfNeed() {
        // The dialog is shown until PRIVACY_DIALOG is saved as true; after that the else branch
        // grants CTA straight away.
        if (!SettingTools.readBoolean("PRIVACY_DIALOG", false)) {
            String privacyPart = getResources().getString(R.string.privacy_dialog_content_privacy);
            String servicePart = getResources().getString(R.string.privacy_dialog_content_service);
            // The two parts are formatted into the template, and the first occurrence of each in
            // the result is made clickable.
            String privacy = getResources().getString(R.string.privacy_dialog_content, privacyPart, servicePart);
            SpannableString ss = new SpannableString(privacy);
            int privacyStart = privacy.indexOf(privacyPart);
            ClickableSpan privacySpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    IntentUtil.onClickGoTarget(view.getContext(), "file:///android_asset/www/privacy.html");
                    LogUtil.d("SyncReaperActivity", "privacySpan");
                }
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // The links drop the underline and use new_style_color instead.
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.new_style_color));
                }
            };
            ss.setSpan(privacySpan, privacyStart, privacyStart + privacyPart.length(), SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
            int serviceStart = privacy.indexOf(servicePart);
            ClickableSpan serviceSpan = new ClickableSpan() {
                @Override
                public void onClick(View view) {
                    LogUtil.d("SyncReaperActivity", "serviceSpan");
                    IntentUtil.onClickGoTarget(view.getContext(), "https://docs.example/android/html/agreement.html");
                }

                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setUnderlineText(false);
                    ds.setColor(getResources().getColor(R.color.new_style_color));
                }
            };
            ss.setSpan(serviceSpan, serviceStart, serviceStart + servicePart.length(), SpannableString.SPAN_EXCLUSIVE_INCLUSIVE);
            // The "privacyDialog" anchor ties the buttons to onPrivacyDialogClick.
            Bundle args = new ArgsBuilder().anchor("privacyDialog")
                    .title(getResources().getString(R.string.privacy_dialog_title))
                    .message(ss)
                    .negativeBtn(getResources().getString(R.string.privacy_dialog_negative_button))
                    .positiveBtn(getResources().getString(R.string.privacy_dialog_positive_button)).build();
            showDialog(new PrivacyDialogFragment(), args);
            // Records that the privacy window was shown.
            V5TraceEx.INSTANCE.windowShowEvent("Privacy_agreement", "System", null, null);
        } else {
            SettingTools.saveBoolean("PRIVACY_DIALOG", true);
            onCTAGranted();
        }
    }

    /**
     * Hook: the base class returns false, so checkCTA uses CTAConfirm rather than the privacy
     * dialog.
     */
    protected boolean needShowPrivacy() {
        return false;
    }

    /**
     * When cancel is false and storage permission is missing, CTA is granted without any dialog.
     * Otherwise the privacy dialog or CTAConfirm is shown; for example, cancel false with
     * permission granted shows a dialog.
     */
    protected void checkCTA(boolean cancel) {
        if(!cancel && !ExternalStorageHelper.hasStoragePermissions(this)) {
            LogUtil.w("SyncReaperActivity", "cta ignord on nopreload ");
            onCTAGranted();
        } else {
            if (needShowPrivacy()) {
                showPrivacyDialogIfNeed();
            } else {
                BackgroundDataTools.CTAConfirm(getSupportFragmentManager(), this);
            }
        }
    }


    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // ExternalStorageHelper handles the result first; super still runs so PermissionActivity's
        // handling is kept.
        ExternalStorageHelper.onRequestPermissionsResult(this, requestCode, () -> LogUtil.d(getClass().getName(), "onRequestPermissionsResult"));
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // ExternalStorageHelper sees the result before super.
        ExternalStorageHelper.onActivityResult(this, requestCode, false, () -> LogUtil.d(getClass().getName(), "onActivityResult"));
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * Used only by the fallback path; each downloadPhoto call without a model replaces it, and
     * onDestroy cancels the current one.
     */
    private AsyncTask<Void, String, ArrayList<String>> asyncTask = null;

    /**
     * infoList selects a single restore, else cloudImageChoose a whole-library batch, else
     * chooserList an album batch; with all three null the task returns null and a failure toast
     * follows.
     */
    public void downloadPhoto(final List<ImageChooser> chooserList,
                              final CloudImageChoose cloudImageChoose,
                              final ArrayList<ImageInfo> infoList) {

        PhotoViewModel model = getPhotoViewModel();
        if (model != null) {
            model.getDownloadForeground().observe(this, this::onDownloadNotify);
            showProgressDialog(true);
            // Passes "6" when isFromManager is true and "5" otherwise; the result comes back
            // through onDownloadNotify.
            model.downloadPicInForeground(chooserList, cloudImageChoose, infoList, isFromManager() ? "6" : "5");
            return;
        }

        // Fallback for subclasses without a PhotoViewModel: restore each item, collect shareable
        // content URIs, then open ShareActivity.
        asyncTask = new AsyncTask<Void, String, ArrayList<String>>() {

            @Override
            protected void onPreExecute() {
                super.onPreExecute();
                showProgressDialog(true);
            }

            @Override
            protected ArrayList<String> doInBackground(Void... voids) {
                // A fresh restore id per run; startTime drives the minimum duration further down.
                String restoreId = UUID.randomUUID().toString();
                long startTime = System.currentTimeMillis();
                PhotoRestorePreTask restorePreTask = null;
                if (infoList != null) {
                    restorePreTask = new PhotoRestorePreTask(SyncReaperActivity.this, "", "", chooserList, cloudImageChoose,
                            infoList, restoreId, PhotoRestorePreTask.RESTORE_SINGLE);
                } else if (cloudImageChoose != null) {
                    restorePreTask = new PhotoRestorePreTask(SyncReaperActivity.this, "", null, chooserList, cloudImageChoose,
                            infoList, restoreId, PhotoRestorePreTask.RESTORE_ALL_PHOTOS_BATCH);
                } else if (chooserList != null) {
                    restorePreTask = new PhotoRestorePreTask(SyncReaperActivity.this, "", null, chooserList, cloudImageChoose,
                            infoList, restoreId, PhotoRestorePreTask.RESTORE_ALBUM_BATCH);
                } else {
                    return null;
                }
                restorePreTask.type(MessageCenter.HolderType.PHOTO);
                try {
                    // The pre-task expands the selection into per-item tasks; a null or empty list
                    // makes the method return null.
                    List<PhotoTaskInfo> photoTaskInfos = restorePreTask.getSyncResult();
                    if (photoTaskInfos != null && photoTaskInfos.size() > 0) {
                        final ArrayList<String> tmpSharedImage = new ArrayList<>();
                        final ArrayList<String> tmpSharedVideo = new ArrayList<>();
                        final int total = photoTaskInfos.size();
                        for (int i = 0; i < total; i++) {
                            // Cancellation is checked before each item, so at most the current
                            // item finishes after cancel.
                            if(isCancelled()) {
                                return null;
                            }
                            final int index = i;
                            PhotoRestoreSyncTask restoreSyncTask =
                                    new PhotoRestoreSyncTask(SyncReaperActivity.this, photoTaskInfos.get(i), integer -> {
                                        publishProgress(String.valueOf(integer),
                                                (index + 1) + "/" + total);
                                        return null;
                                    });
                            restoreSyncTask.type(MessageCenter.HolderType.PHOTO);
                            boolean isSuccess = restoreSyncTask.execute();
                            if (isSuccess) {
                                // A restored file is scanned into the media store so the queries
                                // below can find it; an empty path is neither scanned nor shared.
                                PhotoTaskInfo restoredTaskInfo = PhotoTaskInfo.getPhotoTaskInfo(restoreSyncTask.getExtra());
                                if (restoredTaskInfo != null) {
                                    String tmpUploadFilePath = restoredTaskInfo.getImageInfo().tmpUploadFilePath;
                                    MediaScanner scanner = new MediaScanner(SyncReaperActivity.this);
                                    if (tmpUploadFilePath != null) {
                                        scanner.scan(new File(tmpUploadFilePath));
                                    }
                                    // Videos and images are told apart by the ImageInfo subtype,
                                    // since they are queried from different tables.
                                    boolean isVideo = restoredTaskInfo.getImageInfo() instanceof VideoImageInfo;
                                    if (!TextUtils.isEmpty(tmpUploadFilePath)) {
                                        if(isVideo) {
                                            tmpSharedVideo.add(tmpUploadFilePath);
                                        } else {
                                            tmpSharedImage.add(tmpUploadFilePath);
                                        }
                                    }
                                }
                            }
                        }
                        // The label is the image count over the video count, for example "2/1".
                        V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum", "Share"
                                , null
                                , tmpSharedImage.size() + "/" + tmpSharedVideo.size()
                                , isFromManager() ? "6" : "5");

                        final ArrayList<String> result = new ArrayList<>();
                        // Up to three tries: the IN clause has one placeholder per path, "_data in
                        // (?,?)" for two videos. A row count that differs from the path count
                        // sleeps 200 ms and retries, and a match collects the URIs and stops.
                        // Three mismatches add no video URIs.
                        for (int i = 3; i > 0 && tmpSharedVideo.size() > 0; i--) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(MediaStore.Video.VideoColumns.DATA).append(" in (");
                            for (int j = 0; j < tmpSharedVideo.size(); j++) {
                                if(j > 0) {
                                    builder.append(",");
                                }
                                builder.append("?");
                            }
                            builder.append(")");
                            String[] selectionArgs = tmpSharedVideo.toArray(new String[0]);
                            try (Cursor cursor = getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Video.VideoColumns._ID}, builder.toString(), selectionArgs, null)) {
                                if ((cursor==null ? 0 : cursor.getCount()) != tmpSharedVideo.size()) {//过滤掉数据环境未准备好时的数据
                                    try {
                                        Thread.sleep(200);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    while (cursor != null && cursor.moveToNext()) {
                                        result.add(ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString());
                                    }
                                    break;
                                }

                                if(isCancelled()) {
                                    return null;
                                }
                            }
                        }

                        // The same retry for images; video URIs come first in the result.
                        for (int i = 3; i > 0 && tmpSharedImage.size() > 0; i--) {
                            StringBuilder builder = new StringBuilder();
                            builder.append(MediaStore.Images.ImageColumns.DATA).append(" in (");
                            for (int j = 0; j < tmpSharedImage.size(); j++) {
                                if(j > 0) {
                                    builder.append(",");
                                }
                                builder.append("?");
                            }
                            builder.append(")");
                            String[] selectionArgs = tmpSharedImage.toArray(new String[0]);
                            try (Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.ImageColumns._ID}, builder.toString(), selectionArgs, null)) {
                                if ((cursor==null ? 0 : cursor.getCount()) != tmpSharedImage.size()) {//过滤掉数据环境未准备好时的数据
                                    try {
                                        Thread.sleep(200);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    while (cursor != null && cursor.moveToNext()) {
                                        result.add(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cursor.getLong(0)).toString());
                                    }
                                    break;
                                }

                                if(isCancelled()) {
                                    return null;
                                }
                            }
                        }

                        // Pads the run to at least 500 ms; after 180 ms it sleeps a further 320.
                        long diff = System.currentTimeMillis() - startTime;
                        if (diff < 500) {
                            try {
                                Thread.sleep(500 - diff);
                            } catch (Exception e) {
                                // An interruption from cancel(true) ends with null; any other
                                // exception still returns the result.
                                if(isCancelled()) {
                                    return null;
                                }
                            }
                        }

                        return result;
                    }
                } catch (Exception e) {
                    // Any exception leads to a null result and the failure toast.
                    LogUtil.e("downloadPhoto", "downloadPhoto " + e);
                }
                return null;
            }

            @Override
            protected void onProgressUpdate(String... values) {
                super.onProgressUpdate(values);
                // values[0] is the percentage and values[1] the position, shown after the
                // downloading text.
                if(values != null && values.length > 1) {
                    updateProgressDialog(JavaTypeUtils.convertInteger(values[0]),
                            getResources().getString(R.string.downdloading) + " " + values[1]);
                }
            }

            @Override
            protected void onPostExecute(ArrayList<String> s) {
                super.onPostExecute(s);
                // The dialog is dismissed before sharing or the toast.
                showProgressDialog(false);
                if (s != null && s.size() > 0) {
                    if(!isFinishing()) {
                        // Share mode is 1 for exactly one info item, else 0; sharing is skipped if
                        // the activity is finishing.
                        ShareActivity.share(SyncReaperActivity.this, s, infoList != null && infoList.size() == 1 ? 1 : 0, isFromManager());
                    }
                } else {
                    ToastUtil.showMessageZui(SyncReaperActivity.this, getString(R.string.photo_finish_dialog_auth_fail_restore));
                }
            }
        };

        asyncTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Progress updates the dialog. Success with URIs shares them, with traceInfo read as an
     * integer and 1 as the default. Empty success and any other result show the failure toast.
     * Both end by dismissing the dialog and calling clear.
     */
    private void onDownloadNotify(Result<ArrayList<String>> result) {
        if(result instanceof Result.Progress) {
            Result.Progress<ArrayList<String>> progress = (Result.Progress<ArrayList<String>>) result;
            Object desc = progress.getExtra();
            updateProgressDialog(progress.getProgress(), desc != null ? desc.toString() : null);
        } else if(result instanceof Result.Success) {
            Result.Success<ArrayList<String>> success = (Result.Success<ArrayList<String>>) result;
            ArrayList<String> share = success.getData();
            String rStr = success.getTraceInfo();
            if(share != null && !share.isEmpty()) {
                ShareActivity.share(this, share, JavaTypeUtils.convertInteger(rStr, 1), isFromManager());
            } else {
                LogUtil.e("PermissionActivity", "onDownloadNotify " + result);
                ToastUtil.showMessageZui(this, getString(R.string.photo_finish_dialog_auth_fail_restore));
            }
            showProgressDialog(false);
            clear();
        } else {
            ToastUtil.showMessageZui(this, getString(R.string.photo_finish_dialog_auth_fail_restore));
            LogUtil.e("PermissionActivity", "onDownloadNotify " + result);
            showProgressDialog(false);
            clear();
        }
    }

    /**
     * Only reached after a final result, never after Progress; it does nothing without a model.
     */
    private void clear() {
        PhotoViewModel model = getPhotoViewModel();
        if(model != null) {
            LiveDataKt.clear(model.getDownloadForeground(), this);
        }
    }

    /**
     * Only acts when the slot holds a ProgressBarDialogFragment; a null message keeps the current
     * text.
     */
    private void updateProgressDialog(int progress, String message) {
        DialogFragment fragment = findDialog();
        if (fragment instanceof ProgressBarDialogFragment) {
            if(message != null) {
                ((ProgressBarDialogFragment)fragment).updateMessage(message);
            }
            ((ProgressBarDialogFragment)fragment).setProgress(progress);
        }
    }

    /**
     * Showing uses the loading dialog with the disk_download_tips text; hiding dismisses whatever
     * dialog the slot holds.
     */
    private void showProgressDialog(boolean show) {
        if(show) {
            showLoadingDialog(getString(R.string.disk_download_tips));
        } else {
            dismissDialog();
        }
    }

    /**
     * True when the launch intent carries album_id or this activity is a PhotoCloudActivity.
     */
    private boolean isFromManager() {
        return getIntent().getStringExtra("album_id")!=null || this instanceof PhotoCloudActivity;
    }

}
