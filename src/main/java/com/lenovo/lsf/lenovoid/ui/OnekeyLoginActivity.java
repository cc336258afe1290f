/*
 * Runs one-key login as an account authenticator screen. onCreate checks airplane mode and SIM
 * state, reads the caller's extras, clamps the timeout and starts an OnekeyLoginTask. It passes
 * the supplied username and password, or, when either is missing, runs in automatic mode after a
 * usage-count, availability and SMS-permission check. A Timer runs a dot task every 980 ms, and
 * updateLoadingText builds the staged loading message with cycling dots. The static helpers take
 * the activity as an argument: finishLogin returns the account name and token to AccountManager,
 * and showNotification posts a notice that opens AccountInfoActivity. onDestroy stops both the
 * task and the timer.
 */
package com.lenovo.lsf.lenovoid.ui;

import android.Manifest;
import android.accounts.Account;
import android.accounts.AccountAuthenticatorActivity;
import android.accounts.AccountManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lenovo.lsf.account.PsUserSettingActivity;
import com.lenovo.lsf.lenovoid.analytics.AnalyticsTracker;
import com.lenovo.lsf.lenovoid.login.AccountHelper;
import com.lenovo.lsf.lenovoid.login.onekey.OnekeyLoginTask;
import com.lenovo.lsf.lenovoid.ui.widget.KeyboardLayout;
import com.lenovo.lsf.lenovoid.util.LogUtil;
import com.lenovo.lsf.lenovoid.util.LoginRecordUtil;
import com.lenovo.lsf.lenovoid.util.OnekeyLoginUtil;
import com.lenovo.lsf.lenovoid.util.PhoneStateUtil;
import com.lenovo.lsf.lenovoid.util.ResourceUtil;
import com.lenovo.lsf.lenovoid.util.SourceUtil;

import java.util.Timer;

/**
 * Class function: 一键登录界面
 */
public class OnekeyLoginActivity extends AccountAuthenticatorActivity implements View.OnClickListener {
    private Context activityContext;

    private RelativeLayout toastLayout;

    private String rid = null;

    TextView keyloginNameView;

    String username;
    private String password;

	private String appPackageName;
	private String appSign;

    private Button accountManagerButton;

    String[] dotSuffixes = {
            ".", "..", "..."
    };

    private LoginListener listener;

    String loadingText;

    String[] stageMessages = null;

    int dotIndex = 0;

    int elapsedTicks = 0;

    /**
     * 根据已经过的时间显示当前阶段的提示，并在后面加上循环的省略点
     */
    static void updateLoadingText(OnekeyLoginActivity activity) {
        String stageMessage;
        // elapsedTicks 0 to 5 picks the first stage message, 6 to 10 the second, and anything
        // above that the third. stageMessages must already be filled by onCreate.
        if (activity.elapsedTicks <= 5) {
            stageMessage = activity.stageMessages[0];
        } else if (activity.elapsedTicks <= 10) {
            stageMessage = activity.stageMessages[1];
        } else {
            stageMessage = activity.stageMessages[2];
        }
        // dotIndex only grows, and taking it modulo 3 cycles the suffix. For example, dotIndex 4
        // gives 4 % 3 = 1 and the text ends in "..".
        activity.loadingText = stageMessage + activity.dotSuffixes[activity.dotIndex++ % 3];
        activity.keyloginNameView.setText(activity.loadingText);
    }

    static void showNotification(OnekeyLoginActivity activity, String message) {
        // Ticker and content text are both the notification_msg string followed by message. The
        // notification id and the request code are the same constant, so a newer notice replaces
        // an earlier one, and FLAG_ONE_SHOT lets its tap intent be used once.
        Notification.Builder builder = new Notification.Builder(activity);
        builder.setSmallIcon(ResourceUtil.getIdentifier(activity, "drawable", "lenovo_account_icon"));
        builder.setTicker(activity.getString(ResourceUtil.getIdentifier(activity, "string", "notification_msg"))
                + message);
        builder.setWhen(System.currentTimeMillis());
        // Tapping opens AccountInfoActivity for the current username, bringing an existing
        // instance to the front instead of stacking a new one.
        Intent intent = new Intent(activity, AccountInfoActivity.class);
        intent.putExtra("account", activity.username);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
        PendingIntent contentIntent = PendingIntent.getActivity(activity, 12345678, intent,
                PendingIntent.FLAG_ONE_SHOT);
        builder.setAutoCancel(true);
        builder.setContentTitle(activity.getString(ResourceUtil.getIdentifier(activity, "string",
                "lenovouser_app_name")));
        builder.setContentText(activity.getString(ResourceUtil.getIdentifier(activity, "string", "notification_msg"))
                + message);
        builder.setContentIntent(contentIntent);
        NotificationManager notificationManager =
                (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(12345678, builder.getNotification());
        LogUtil.logDebug("KeyLoginActivity", "Notification:::MSG:::" + message);
    }

    /**
     * Ends a successful login. It prefers the name of the matching device account over the passed
     * username, gives name, account type and token to AccountManager and the caller with
     * RESULT_OK, records the first-quick-login flag, then finishes.
     */
    static void finishLogin(OnekeyLoginActivity activity, String username, String authToken) {
        LogUtil.logDebug("KeyLoginActivity", "username in finishLogin:" + username);
        Intent intent = new Intent();
        Account account = AccountHelper.findAccount(activity, username);
        intent.putExtra(AccountManager.KEY_ACCOUNT_NAME, account != null ? account.name : username);
        intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.lenovo.lsf.account");
        intent.putExtra(AccountManager.KEY_AUTHTOKEN, authToken);
        activity.setAccountAuthenticatorResult(intent.getExtras());
        activity.setResult(RESULT_OK, intent);
        SharedPreferences.Editor editor = activity.getSharedPreferences("frist_flag", Context.MODE_PRIVATE).edit();
        editor.putBoolean("frist_quick_login", true);
        // commit writes the flag synchronously, so it is stored before the activity finishes.
        editor.commit();
        activity.finish();
    }

    /**
     * Converts 30 dp to pixels with rounding. Density 2.0 gives 30 * 2.0 + 0.5 = 60.5, truncated
     * to 60; density 1.5 gives 45.
     */
    private int getTopMargin() {
        final float scale = getResources().getDisplayMetrics().density;
        return (int) (30 * scale + 0.5f);
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        RelativeLayout.LayoutParams params;
        WindowManager windowManager = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        // Landscape leaves a fifth of the screen width on each side of the toast area, portrait a
        // tenth. For example, a 1080 px wide portrait screen gives 108 px margins.
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = windowManager.getDefaultDisplay().getWidth() / 5;
            params.rightMargin = windowManager.getDefaultDisplay().getWidth() / 5;
            params.topMargin = getTopMargin();
            toastLayout.setLayoutParams(params);
        } else {
            params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.WRAP_CONTENT);
            params.leftMargin = windowManager.getDefaultDisplay().getWidth() / 10;
            params.rightMargin = windowManager.getDefaultDisplay().getWidth() / 10;
            params.topMargin = getTopMargin();
            toastLayout.setLayoutParams(params);
        }

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        LogUtil.log("KeyLoginActivity", "HHHHHHHHH onCreate");
        activityContext = this;
        AnalyticsTracker.init(activityContext);
        // requestWindowFeature has to come before setContentView below, or Android throws.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // 处于飞行模式或没有Sim卡时，传回出错信息
        if (PhoneStateUtil.isAirplaneModeOn(this) || !PhoneStateUtil.hasSimCard(this)) {
            LogUtil.log("KeyLoginActivity", "no sim card and air mode");
            // The caller gets RESULT_CANCELED with errorCode USS-0x0301 and the account type but
            // no token. The return skips building the UI, the timer and the login task.
            Intent intent = new Intent();
            intent.removeExtra(AccountManager.KEY_AUTHTOKEN);
            intent.putExtra("errorCode", "USS-0x0301");
            intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.lenovo.lsf.account");
            setAccountAuthenticatorResult(intent.getExtras());
            setResult(RESULT_CANCELED, intent);
            finish();
            return;
        }
        uiHandler = new UiHandler(this);

        // The three stage texts that updateLoadingText chooses from by elapsedTicks.
        stageMessages = (new String[]{
                getString(ResourceUtil.getIdentifier(this, "string", "onekey_connecting_server")), getString(
                ResourceUtil.getIdentifier(this, "string", "onekey_authorizing")), getString(
                ResourceUtil.getIdentifier(this, "string", "onekey_logining"))
        });

        Intent mIntent = getIntent();
        // rid and appName are passed on to the settings screen opened from onClick. rid,
        // appPackageName and appSign also go to the login task.
        rid = mIntent.getStringExtra("rid");
        LogUtil.log("KeyLoginActivity", "HHHHH onCreate  rid === " + rid);
        String fromSource = mIntent.getStringExtra("source");
        if (fromSource != null) {
            SourceUtil.setSource(fromSource);
        }

        appName = mIntent.getStringExtra("appName");
		appPackageName = mIntent.getStringExtra("appPackageName");
		appSign = mIntent.getStringExtra("appSign");

        String un = mIntent.getStringExtra("username");
        String psw = mIntent.getStringExtra("password");

        // A username counts only if it is not blank after trimming. A password is taken only
        // together with such a username, so a lone password is ignored.
        if (un != null && un.trim().length() > 0) {
            username = un;
            if (psw != null && psw.length() > 0) {
                password = psw;
            }
        }
        listener = new LoginListener(this);
        setContentView((KeyboardLayout) getLayoutInflater().inflate(
                ResourceUtil.getIdentifier(this, "layout", "uilayout_okb"), null));

        toastLayout = (RelativeLayout) findViewById(ResourceUtil.getIdentifier(this, "id", "keylogin_toast_ui"));
        keyloginNameView = (TextView) findViewById(ResourceUtil.getIdentifier(this, "id", "keylogin_name"));
        // The dot task starts at once and repeats every 980 ms. It is scheduled only after
        // stageMessages and keyloginNameView are set.
        timer.schedule(dotTask, 0L, 980L);
        accountManagerButton = (Button) findViewById(ResourceUtil.getIdentifier(this, "id", "account_manager"));
        accountManagerButton.setOnClickListener(this);

        long time = mIntent.getLongExtra("auto_onekey_login_time_out", 0);

        LogUtil.log("KeyLoginActivity", "[apk onekey background] limitTime:" + time);

        // A timeout that is missing or outside 5 to 40 falls back to 40: the default 0 becomes 40,
        // 3 becomes 40, and 20 stays 20.
        if (time < 5 || time > 40) {
            time = 40;
        }

        // Created on every path that gets past the early return above, so onDestroy's null check
        // only matters after that return.
        oneKeyLoginTask = new OnekeyLoginTask(this, listener, username, password,
                time, rid, "auto", appPackageName, appSign);

        int times = LoginRecordUtil.getOnekeyLoginTimes(this);
        LogUtil.log("KeyLoginActivity", "[apk onekey background] times:" + times);
        // Without both credentials, the task runs automatically (start(true)) only when fewer than
        // 40 one-key logins are recorded, OnekeyLoginUtil reports it available and, from Android M
        // on, SEND_SMS is granted. Otherwise the activity finishes, setting errorCode USS-0x0302
        // only for the count limit.
        if (TextUtils.isEmpty(username) || TextUtils.isEmpty(password)) {
            if (times < 40){
                if(OnekeyLoginUtil.isAvailable(this) ) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        // From M on the permission is checked at runtime. When it is missing, a
                        // toast is shown and the activity finishes without starting the task.
                        if (checkSelfPermission(Manifest.permission.SEND_SMS) != PackageManager.PERMISSION_GRANTED) {
                            Toast.makeText(this, ResourceUtil.getIdentifier(this, "string", "no_such_permission_sms"), Toast.LENGTH_SHORT).show();
                            finish();
                        } else {
                            AnalyticsTracker.trackEvent("lenovoid_login", "clk_login_onekey_auto");
                            oneKeyLoginTask.start(true);
                        }
                    } else {
                        AnalyticsTracker.trackEvent("lenovoid_login", "clk_login_onekey_auto");
                        oneKeyLoginTask.start(true);
                    }
                } else {
                    finish();
                }

            } else {
                // 一键登录次数过多，传回出错信息
                Intent intent = new Intent();
                intent.removeExtra(AccountManager.KEY_AUTHTOKEN);
                intent.putExtra("errorCode", "USS-0x0302");
                intent.putExtra(AccountManager.KEY_ACCOUNT_TYPE, "com.lenovo.lsf.account");
                setAccountAuthenticatorResult(intent.getExtras());
                setResult(RESULT_CANCELED, intent);
                finish();
            }

        } else {
            // Both credentials were passed in, so the task starts with false.
            oneKeyLoginTask.start(false);
        }
    }

    /**
     * Shared timer for the dot task. Once cancelled in onDestroy, it cannot schedule anything
     * again.
     */
    private Timer timer = new Timer();

    int spareCounter = 0;

    android.os.Handler uiHandler = null;

    private DotTimerTask dotTask = new DotTimerTask(this, (byte) 0);

    OnekeyLoginTask oneKeyLoginTask;

    /**
     * Cancels the login task if one was created, and cancels the timer so no further ticks are
     * scheduled after the activity is gone.
     */
    @Override
    protected void onDestroy() {
        if (oneKeyLoginTask != null) {
            oneKeyLoginTask.cancel();
        }
        timer.cancel();
        LogUtil.log("KeyLoginActivity", "HHHHHHHHHHHH onDestroy");
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        // View ids come from resources looked up by name, so the click is matched with the same
        // lookup used in onCreate.
        if (v.getId() == ResourceUtil.getIdentifier(this, "id", "account_manager")) {
            Intent intent = new Intent();
            intent.setClass(activityContext, PsUserSettingActivity.class);
            // Passes on appName and rid from the starting intent; either is null if the caller did
            // not send it.
            intent.putExtra("appName", appName);
            intent.putExtra("rid", rid);
            activityContext.startActivity(intent);
        }
    }

	private String appName;

}
