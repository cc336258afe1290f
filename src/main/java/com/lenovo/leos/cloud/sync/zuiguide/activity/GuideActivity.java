/*
 * Runs a setup-wizard page where the user can log in, register or skip cloud setup, and reports
 * the outcome by broadcast. Login and register launch external account activities for a result.
 * Their outcome is checked in onActivityResult and again in onResume through the
 * onResumeCheckLogin flag; relaunchedLogin carries that flag over when registration hands off to
 * login. A receiver registered in onCreate finishes the page when setup completes and reacts to
 * account-status broadcasts. A successful sign-in goes to loginOrRegeditSuccess, which saves a
 * first-entry setting, broadcasts CLOUD_SUCCESS and starts restore tasks.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.AnimationDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.track.TrackService;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.boot.task.BootWizardTask;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

public class GuideActivity extends Activity implements View.OnClickListener {
    
    /**
     * Set after a login or register activity is launched, and cleared by whichever of
     * onActivityResult, onResume or the status receiver handles the outcome, so later resumes
     * don't check login again.
     */
    private boolean onResumeCheckLogin = false;
    // Set when login is relaunched from a registration result. The resume that follows that result
    // then leaves onResumeCheckLogin set for the relaunched login.
    private boolean relaunchedLogin = false;
    /**
     * True only while receiver is registered, so onDestroy unregisters it once and skips that if
     * registerReceiver threw.
     */
    private boolean regedit = false;
    private FinishBroadcastReceiver receiver = null;
    /**
     * CLOUD_SKIP and CLOUD_SUCCESS are sent, SETUP_COMPLETE and the status action are received,
     * and the register and login actions start activities.
     */
    private final String CLOUD_SKIP = "com.syteza.setupwizard.action.CLOUD_SKIP";
    private final String CLOUD_SUCCESS = "com.syteza.setupwizard.action.CLOUD_SUCCESS";
    private final String SETUP_COMPLETE = "com.syteza.setupwizard.action.SETUP_COMPLETE";
    private final String USERREGISTER = "com.lenovo.lsf.action.USERREGISTER";
    private final String USERLOGGIN = "com.lenovo.lsf.action.USERLOGIN";
    private final String LENOVOUSER_STATUS = "com.lenovo.lsf.action.LENOVOUSER_STATUS";
    private final String CURRENT_ACCOUNT = "current_account";
    /**
     * Request codes that onActivityResult uses to tell login results from registration results.
     */
    private final int REQ_REGISTER = 100;
    private final int REQ_LOGIN = 101;
    
    /**
     * Fetched once when the activity is constructed and used for all click and result tracking.
     */
    private TrackService trackService = LcpConfigHub.init().getTrackService();
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initTransparentStatusBar();
        setContentView(R.layout.zui_common_guide_no_sim);
        V5TraceEx.INSTANCE.setStartUpOrigin(V5TraceEx.StartUpOrigin.from_zui);
        // A registration failure is swallowed; regedit then stays false and onDestroy skips
        // unregistering.
        try {
            IntentFilter filters = new IntentFilter();
            filters.addAction(SETUP_COMPLETE);
            filters.addAction(LENOVOUSER_STATUS);
            receiver = new FinishBroadcastReceiver();
            registerReceiver(receiver, filters);
            regedit = true;
        } catch (Exception e) {
        }
        initView();
    }
    
    /**
     * On API 21 and later, lets the layout draw under a transparent status bar: it clears the
     * translucent flag, requests a fullscreen stable layout and lets the window paint the bar
     * background. On older versions nothing changes.
     */
    private void initTransparentStatusBar(){
        if (Build.VERSION.SDK_INT >= 21) {
            Window window = getWindow();
            window.clearFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS);
            window.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_LAYOUT_STABLE);
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }
    };
    
    /**
     * Sets or clears only the light-status-bar bit and keeps the other visibility flags; with
     * bDark true the status bar icons turn dark. Called on every resume.
     */
    private void setDarkStatusIcon(boolean bDark) {
        View decorView = getWindow().getDecorView();
        if (decorView != null) {
            int vis = decorView.getSystemUiVisibility();
            if (bDark) {
                vis |= View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            } else {
                vis &= ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR;
            }
            decorView.setSystemUiVisibility(vis);
        }

    }
    
    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (regedit) {
            regedit = false;
            unregisterReceiver(receiver);
        }
    }
    
    private void initView() {
        // The cloud animation starts 200 ms later through a Handler on the calling thread; the
        // ImageView's drawable must be an AnimationDrawable for the cast to succeed.
        Handler handler = new Handler();
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                ImageView v = (ImageView) findViewById(R.id.cloud_anim);
                AnimationDrawable mAnimationDrawable = (AnimationDrawable) v.getDrawable();
                mAnimationDrawable.start();
            }
        }, 200);
        // Views that aren't found are skipped here, so no listener is set for them.
        int ids[] = new int[] {R.id.left, R.id.right, R.id.register, R.id.login};
        for (int id : ids) {
            View v = findViewById(id);
            if (v != null) {
                v.setOnClickListener(this);
            }
        }
        TextView guidetips = findViewById(R.id.guide_tips);
        guidetips.setText(R.string.guide_desc_noserch_phone);
    }
    
    /**
     * Runs on each resume so the buttons match the current account. When logged in, the login
     * button shows the logged-in text and register is hidden but keeps its space (INVISIBLE).
     */
    private void initStatus() {
        if (LsfWrapper.isUserLogin(getApplicationContext())) {
            ((TextView) findViewById(R.id.login)).setText(R.string.guide_logined);
            findViewById(R.id.register).setVisibility(View.INVISIBLE);
        } else {
            ((TextView) findViewById(R.id.login)).setText(R.string.guide_login);
            findViewById(R.id.register).setVisibility(View.VISIBLE);
        }
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left: 
            onBackPressed();
            break;
        case R.id.login:
            boolean isLogin = LsfWrapper.isUserLogin(getApplicationContext());
            // Login and register both track 0 when the user is already logged in and 1 otherwise.
            // A logged-in user goes straight to success and no account screen opens.
            trackService.trackClickEvent("Z1_BOOT_WIZARD_LOGIN_OTHER",isLogin ? 0:1);
            if (isLogin) {
                loginOrRegeditSuccess();
            } else {
                try {
                    Intent intent = new Intent(USERLOGGIN);
                    startActivityForResult(intent, REQ_LOGIN);
                    overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
                    // Set only after startActivityForResult succeeds; if the launch throws, the
                    // flag keeps its value and the exception is only logged.
                    onResumeCheckLogin = true;

                    LogUtil.d("butnet", "startActivity " + USERLOGGIN);
                } catch (Exception e) {
                    LogUtil.d("butnet", "startActivity " + USERLOGGIN + " exception", e);
                }
            }
            break;
        case R.id.register:
            isLogin = LsfWrapper.isUserLogin(getApplicationContext());
            trackService.trackClickEvent("Z1_BOOT_WIZARD_REGISTER",isLogin ? 0:1);
            if (isLogin) {
                loginOrRegeditSuccess();
            } else {
                try {
                    Intent intent = new Intent(USERREGISTER);
                    startActivityForResult(intent, REQ_REGISTER);
                    overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
                    onResumeCheckLogin = true;
                    LogUtil.d("butnet", "startActivity " + USERREGISTER);
                } catch (Exception e) {
                    LogUtil.d("butnet", "startActivity " + USERREGISTER + " exception", e);
                }
            }
            break;
        case R.id.right:
            trackService.trackClickEvent("Z1_BOOT_WIZARD_SKIP",0);
            // Skip only broadcasts CLOUD_SKIP; this activity doesn't finish itself here.
            sendBroadcast(CLOUD_SKIP);
            break;
        }
        
    }
    
    @SuppressWarnings("unused")
    private void logout() {
        DialogUtil.dismissDialog();
        DialogUtil.showProgressDialog(this, null, getString(R.string.guide_is_logout), null, null,
                true);
        // Logout runs off the UI thread. Its result is posted back to dismiss the progress dialog
        // and either rebuild the view or show a failure toast.
        new Thread(new Runnable() {
            public void run() {
                final boolean logout = LsfWrapper.logout();
                
                ThreadUtil.runOnUiThread(new Runnable() {
                    public void run() {
                        DialogUtil.dismissDialog();
                        if (logout) {
                            initView();
                        } else {
                            ToastUtil.showMessage(ContextUtil.getContext(), R.string.logout_fail);
                        }
                    }
                });
            }
        }).start();
    }
    
    /**
     * Overload that takes an action string; a failure to send is logged and not rethrown.
     */
    private void sendBroadcast(String action) {
        try {
            Intent intent = new Intent(action);
            sendBroadcast(intent);
            LogUtil.d("butnet", "sendBroadcast " + action);
        } catch (Exception e) {
            LogUtil.d("butnet", "sendBroadcast " + action + " exception", e);
        }
    }
    
    @Override
    protected void onResume() {
        super.onResume();
        LogUtil.d("butnet", "onResume " + onResumeCheckLogin);
        setDarkStatusIcon(true);
        initStatus();
        // Skipped on the resume right after a relaunch from registration. Otherwise the flag is
        // cleared, and success runs if the user is now logged in.
        if (onResumeCheckLogin && !relaunchedLogin) {
            onResumeCheckLogin = false;
            if (LsfWrapper.isUserLogin(getApplicationContext())) {
                loginOrRegeditSuccess();
            }
        }
        // Cleared on every resume, so only the first resume after a relaunch skips the check.
        relaunchedLogin = false;
        // 设置导航栏颜色
        XUIUtil.setNavbarColor(this);

    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        LogUtil.d("butnet", "onActivityResult " + requestCode + " " + resultCode);
        // Handles only login or register results while the flag is set. onActivityResult runs
        // before onResume, so clearing the flag here keeps the resume check from repeating this
        // work.
        if (onResumeCheckLogin) {
            if (requestCode == REQ_LOGIN || requestCode == REQ_REGISTER) {
                onResumeCheckLogin = false;
                boolean isLogin = LsfWrapper.isUserLogin(getApplicationContext());
                if(requestCode == REQ_LOGIN){
                    trackService.trackClickEvent("Z1_BOOT_WIZARD_LOGIN_OTHER_RESULT",resultCode, "isLogin", String.valueOf(isLogin));
                }else if(requestCode == REQ_REGISTER){
                    trackService.trackClickEvent("Z1_BOOT_WIZARD_REGISTER_RESULT",resultCode, "isLogin", String.valueOf(isLogin));
                    // registration result asks to continue with login for the given account
                    if ((resultCode == 61)
                            || (resultCode == 62)) {
                        // Example: registration returns 61 with an account extra. Login opens
                        // again with that account, the flag is set again, and relaunchedLogin
                        // makes the next onResume skip its check, so the login result is handled
                        // here when it returns.
                        Intent intent = new Intent(USERLOGGIN);
                        intent.putExtra(CURRENT_ACCOUNT, data.getStringExtra(CURRENT_ACCOUNT));
                        startActivityForResult(intent, REQ_LOGIN);
                        overridePendingTransition(R.anim.in_from_bottom, R.anim.out_to_top);
                        onResumeCheckLogin = true;
                        relaunchedLogin = true;
                    }
                }
                // Success follows for either request code whenever the account reports logged in,
                // whatever the resultCode.
                if (isLogin) {
                    loginOrRegeditSuccess();
                }
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
    
    /**
     * Saves app_first_entry as true, broadcasts CLOUD_SUCCESS and starts the boot restore tasks.
     * It doesn't finish this activity, which closes when SETUP_COMPLETE arrives.
     */
    private void loginOrRegeditSuccess() {
        SettingTools.saveBoolean("app_first_entry", true);
        sendBroadcast(CLOUD_SUCCESS);
        BootWizardTask.startRestoreTasks();
    }

    /**
     * Runs on the main thread as a dynamically registered receiver. On a status broadcast with a
     * logged-in user it clears onResumeCheckLogin, so the next resume won't run success again.
     */
    private class FinishBroadcastReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (SETUP_COMPLETE.equals(action)) {
                finish();
            } else if (LENOVOUSER_STATUS.equals(action)) {
                boolean logged = LsfWrapper.isUserLogin(getApplicationContext());
                if (logged) {
                    onResumeCheckLogin = false;
                    loginOrRegeditSuccess();
                }
            }
        }
    }

    /**
     * Success goes to loginOrRegeditSuccess, failure and an unreachable server each show a toast,
     * and each outcome is tracked with its own event name.
     */
    private LoginAuthenticator.Callback mCallback = new LoginAuthenticator.Callback() {

        @Override
        public void onSuccess(String userid,String levoId) {
            LogUtil.d("butnet", "autoRegisterAndLogin onSuccess " + levoId);
            trackService.trackClickEvent("Z1_BOOT_WIZARD_QUICK_LOGIN_SUCCESS",0);
            loginOrRegeditSuccess();
        }

        @Override
        public void onFail(int errorCode, String msg) {
            LogUtil.d("butnet", "autoRegisterAndLogin onFail "+errorCode+" "+msg);
            trackService.trackClickEvent("Z1_BOOT_WIZARD_QUICK_LOGIN_FAIL",errorCode);
            ToastUtil.showMessage(GuideActivity.this, R.string.login_fail);
        }

        @Override
        public void onServerUnReachable(){
            LogUtil.d("butnet", "autoRegisterAndLogin onServerUnReachable");
            trackService.trackClickEvent("Z1_BOOT_WIZARD_QUICK_LOGIN_SERVER_UNREACHABLE",0);
            ToastUtil.showMessage(GuideActivity.this, R.string.net_not_connect);
        }
    };

    private void autoRegistAndLogin() {
    }
    
}
