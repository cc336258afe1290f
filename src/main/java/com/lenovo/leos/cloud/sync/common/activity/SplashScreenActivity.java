/*
 * Startup screen that checks for a duplicate launch, obtains GET_ACCOUNTS, starts background
 * initialisation and asks the user to confirm through BackgroundDataTools.CTAConfirm. Once
 * confirmed, a logged-out user gets login buttons. A logged-in user, or one who has just logged
 * in, goes either to the cloud-disk account check (when EXTRA_REDIRECT_TO_DISK_MAIN is set) or to
 * the runtime-permission check that ends in the main activity. The usual order is onCreate,
 * create, start, checkPermissionAndStartMainActivity, checkDangerousPermissions, the handler,
 * onRequestPermissionsResult, checkPermissionsFinish and startMainActivity. Along that path the
 * code shares the delay field, the dangerousPermissions list and a process-wide flag that lets the
 * permission check run only once.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.os.Parcelable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.telephony.TelephonyManager;
import android.text.Html;
import android.util.Log;
import android.view.View;

import com.lenovo.leos.cloud.biz.trans.ISupportPageReport;
import com.lenovo.leos.cloud.biz.trans.PTCaptureActivity;
import com.lenovo.leos.cloud.biz.trans.PTTracer;
import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.root.RootUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.AppUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.pilot.LeSyncPilotApi;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.manager.impl.ContactMetadataManagerImpl;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskHoldersManager;
import com.lenovo.leos.cloud.sync.common.activity.taskrel.TaskInfoManager;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.auto.Activation;
import com.lenovo.leos.cloud.sync.common.auto.LeSyncAppInitWork;
import com.lenovo.leos.cloud.sync.common.auto.configure.AutoBackupConfigDownloader;
import com.lenovo.leos.cloud.sync.common.pipeline.IoJobStep;
import com.lenovo.leos.cloud.sync.common.pipeline.Job;
import com.lenovo.leos.cloud.sync.common.pipeline.UiJobStep;
import com.lenovo.leos.cloud.sync.common.task.BackupTipTask;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.common.util.OperationEnableTimer;
import com.lenovo.leos.cloud.sync.common.util.PermissionUtil;
import com.lenovo.leos.cloud.sync.common.util.ServerAppConfig;
import com.lenovo.leos.cloud.sync.common.util.SimCardUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.disk.activity.DiskMainActivity;
import com.lenovo.leos.cloud.sync.disk.util.DiskAccountUtil;
import com.lenovo.leos.cloud.sync.disk.util.DiskReaperUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageDateVarifyTask;
import com.lenovo.leos.cloud.sync.photo.util.checksum.AutoImageChecksumFactory;
import com.lenovo.leos.cloud.sync.settings.activity.PasswordProtectActivity;
import com.lenovo.leos.cloud.sync.settings.util.LogAnalyzer;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class SplashScreenActivity extends SyncReaperActivity implements ISupportPageReport {

    public static final String TAG = "SplashScreenActivity";
    /**
     * Request code for the single GET_ACCOUNTS request made in onCreate and repeated from the
     * retry dialog. onRequestPermissionsResult tells it apart from the 0xFF code used for the
     * broader runtime-permission request.
     */
    private static final int REQUEST_CODE_ASK_PERMISSIONS_ACCOUNTMANAGER = 1;

    public final static String DATE_STYLE = "yyyyMMdd";
    public static final String SHOW_INTRODUCE = "show_introduce";
    public static final String AUTO_CREATED_SHORTCUT = "auto_created_shorcut";
    public final static String PREFERENCE_NAME = "sync_helper_preference";

    public static final String EXTRA_REDIRECT_TO_DISK_MAIN = "EXTRA_REDIRECT_TO_DISK_MAIN";
    /**
     * Fixed list that checkPermissionsFinish checks after the runtime request returns. It is not
     * the list that was actually requested. Only the first missing entry is logged before the
     * not-granted dialog appears, and that dialog's button still opens the main screen.
     */
    private static String[] PERMISSIONS = new String[] {
            Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.RECEIVE_SMS,
            Manifest.permission.SEND_SMS,
            Manifest.permission.READ_SMS,
            Manifest.permission.GET_ACCOUNTS,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.READ_CALL_LOG,
            Manifest.permission.READ_CONTACTS,
            Manifest.permission.WRITE_CALL_LOG,
            Manifest.permission.WRITE_CONTACTS,
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };
    /**
     * Pattern that reaperDaily uses to turn the current day into an eight-digit year-month-day
     * key, so a single value changes exactly once per calendar day.
     */
    private final String DATE_STYLE_SDF = "yyyyMMdd";

    /**
     * True while a login attempt is in flight. onBackPressed ignores back presses during that
     * time, and each of mCallback's three callbacks sets it back to false.
     */
    private boolean isClickLogin = false;
    /**
     * Result handler passed to LoginAuthenticator.hasLogin from otherAccountLogin. On success it
     * records the first-entry flag and continues the way start does for a logged-in user, but with
     * a zero delay. On failure or an unreachable server it hides the spinner and shows a toast,
     * leaving the login buttons in place for another try.
     */
    private LoginAuthenticator.Callback mCallback = new LoginAuthenticator.Callback() {

        @Override
        public void onSuccess(String userName, String token) {
            isClickLogin = false;
            SettingTools.saveBoolean("app_first_entry", true);
            Intent intent = getIntent();
            if(intent.getBooleanExtra(EXTRA_REDIRECT_TO_DISK_MAIN, false)){
                showNoYunpanTip();
            }else {
                checkPermissionAndStartMainActivity(0L);
            }
        }

        @Override
        public void onFail(int errorCode, String msg) {
            isClickLogin = false;
            findViewById(R.id.auto_login_progress).setVisibility(View.GONE);
            ToastUtil.showMessage(SplashScreenActivity.this, R.string.login_fail);
        }

        @Override
        public void onServerUnReachable() {
            isClickLogin = false;
            findViewById(R.id.auto_login_progress).setVisibility(View.GONE);
            ToastUtil.showMessage(SplashScreenActivity.this, R.string.net_not_connect);
        }

    };

    private View.OnClickListener mLoginClickListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            // Clicks are dropped while OperationEnableTimer is disabled. Each accepted click
            // disables it for 2000 ms, so a quick double tap on either button starts only one
            // login.
            if(!OperationEnableTimer.isEnable()){
                return;
            }
            OperationEnableTimer.disableOperation(2000);
            // The auto-login button falls back to the other-account flow when SimCardUtil reports
            // no ready SIM. The other-login button always uses that flow.
            if (v.getId() == R.id.auto_login_btn) {
                if (SimCardUtil.isSimReady(SplashScreenActivity.this)) {
                    autoRegistAndLogin();
                } else {
                    otherAccountLogin();
                }
            } else if (v.getId() == R.id.other_login_btn) {
                otherAccountLogin();
            }
        }
    };

    public void onBackPressed() {
        // A back press exits only when no login is running. Otherwise it is swallowed, so the
        // pending login callback can still move the screen on.
        if (!isClickLogin) doOnExitApp();
    }

    private void doOnExitApp() {
        // Clears the UI-running flag before finishing, so the next onCreate does not treat the UI
        // as already open.
        LeSyncAppInitWork.getInstance(getApplicationContext()).setUiRuning(false);
        finish();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        trackOnCreate(this, "V2_EXTERNAL_MAIN_CLICK");
        super.onCreate(savedInstanceState);
        SettingTools.saveLong("lastOperationTime", System.currentTimeMillis());
        Intent intent = getIntent();
        // Duplicate-launch guard. In an ordinary launch (neither the disk redirect nor the
        // FROM_CLEAR_SAFE_LOOK extra) while the UI is marked running, this instance finishes at
        // once if the main activity was already started. A disk-redirect launch instead finishes
        // if disk main was already started. In every other case startup continues below.
        if (!intent.getBooleanExtra(EXTRA_REDIRECT_TO_DISK_MAIN, false)
                && !intent.getBooleanExtra("FROM_CLEAR_SAFE_LOOK", false)
                & LeSyncAppInitWork.getInstance(getApplicationContext()).isUiRuning()) {
            if (LeSyncAppInitWork.getInstance(getApplicationContext()).isStartMainActivity()) {
                finish();
                return;
            }
        } else if (intent.getBooleanExtra(EXTRA_REDIRECT_TO_DISK_MAIN, false)) {
            if (LeSyncAppInitWork.getInstance(getApplicationContext()).isStartDiskMainActivity()) {
                finish();
                return;
            }
        }

        // Runs the shared init and marks the UI as running before any layout work. The
        // duplicate-launch guard above reads that flag on later launches.
        LeSyncAppInitWork.getInstance(getApplicationContext()).init();

        LeSyncAppInitWork.getInstance(getApplicationContext()).setUiRuning(true);
        this.setContentView(R.layout.v4_main_loading1);
        String versionName = Utility.getAppVersionName(ApplicationUtil.getAppContext());
        if (versionName.contains("beta")) {
            findViewById(R.id.beta_copyright).setVisibility(View.VISIBLE);
            findViewById(R.id.normal_copyright).setVisibility(View.GONE);
        }

        // GET_ACCOUNTS gates everything else. If it is granted, create runs now. Otherwise create
        // runs from onRequestPermissionsResult once the permission is granted, and until then only
        // the loading layout is shown.
        if (PermissionUtil.checkPermissionGranted(this, Manifest.permission.GET_ACCOUNTS)) {
            create();
        } else {
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_ASK_PERMISSIONS_ACCOUNTMANAGER);
        }
    }

    private void create() {
        // Starts environment initialisation right away, then waits 500 ms on the main-thread
        // Handler before asking CTAConfirm. Declining exits the app through doOnExitApp; accepting
        // calls start.
        initRuntimeEnvironment();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                BackgroundDataTools.CTAConfirm(SplashScreenActivity.this,new BackgroundDataTools.ConfirmEven() {
                    @Override
                    public void nogo() {
                        doOnExitApp();
                    }

                    @Override
                    public void go() {
                        start();
                    }
                });
            }
        }, 500);
    }

    private void start() {
        if (!LsfWrapper.isUserLogin(SplashScreenActivity.this)) { // 未登录
            findViewById(R.id.auto_login_layout).setVisibility(View.VISIBLE);
            findViewById(R.id.pt_layout).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    PTTracer.INSTANCE.clickBtn("switch", pageNameReport(), null);
                    startActivity(new Intent().setClass(SplashScreenActivity.this, PTCaptureActivity.class));
                }
            });
            findViewById(R.id.normal_copyright).setVisibility(View.GONE);
            findViewById(R.id.auto_login_btn).setOnClickListener(mLoginClickListener);
            findViewById(R.id.other_login_btn).setOnClickListener(mLoginClickListener);
        } else {
            // An already logged-in user waits 1000 ms before the main activity. The fresh-login
            // path in mCallback uses no delay.
            Intent intent = getIntent();
            if(intent.getBooleanExtra(EXTRA_REDIRECT_TO_DISK_MAIN, false)){
                showNoYunpanTip();
            }else {
                checkPermissionAndStartMainActivity(1000L);
            }
        }
    }

    private void autoRegistAndLogin() {
        isClickLogin = true;
        findViewById(R.id.auto_login_progress).setVisibility(View.VISIBLE);
    }

    private void otherAccountLogin() {
        // Marks the login in progress and shows the spinner before handing off to
        // LoginAuthenticator. The result comes back through mCallback, which clears the flag.
        isClickLogin = true;
        findViewById(R.id.auto_login_progress).setVisibility(View.VISIBLE);
        new LoginAuthenticator(this).hasLogin("contact.cloud.example", mCallback);
    }

    /**
     * 初始化环境
     */
    private void initRuntimeEnvironment() {
        // The checksum factory instance is obtained first, but its computation is started last,
        // after the other tasks below have been launched.
        AutoImageChecksumFactory imageCsFactory = AutoImageChecksumFactory.getInstance();

        NotificationUtil.cancelNotification(ApplicationUtil.getAppContext(), 102);
        BackgroundDataTools.CTAReaperInit();
        BackupTipTask.getInstance().initCheck();

        // 确保重启应用的时候，初始值为没有新版本
        SettingTools.saveBoolean("hasNewVersion", false);

        //刷新媒体库
        forceRefreshMedia();

        // Both init methods spawn their own threads, so this method returns without waiting for
        // them. ImageDateVarifyTask and checksum computation run alongside them.
        initBaseData();
        initContactData();

        new ImageDateVarifyTask().start();

        imageCsFactory.startChecksumCompute();
    }

    private void initContactData() {
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                // Runs the contact metadata call on a separate thread and discards its result.
                ContactMetadataManagerImpl.getInstance().getLastestLocalChange(null);
            }
        });
    }

    private void initBaseData() {
        // All of these steps run in order on one worker thread, so a slow network step delays root
        // init, task restore, the daily report and log analysis behind it.
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {

                //获取最新的保险柜密码
                PasswordProtectActivity.querySafeLockPassword(ApplicationUtil.getAppContext());

                Activation.checkAndRun(ApplicationUtil.getAppContext(), false);

                ServerAppConfig.refreshServerAppConfig(getApplicationContext());

                // Pilot init and the forced auto-backup configuration download happen only for a
                // logged-in user. Any exception is logged, so the remaining steps still run.
                try {
                    if (LsfWrapper.isUserLogin(getApplicationContext())) {
                        LeSyncPilotApi.getIntance().init();
                        AutoBackupConfigDownloader.getInstance(getApplicationContext()).forceStart();
                    }
                } catch (Exception e) {
                    LogUtil.e(e);
                }


                // Root init runs only when AppUtil.checkMemorySize returns true.
                if (AppUtil.checkMemorySize()){
                    RootUtils.getInstance().initRoot();
                }
                TaskInfoManager infoManager = new TaskInfoManager(ApplicationUtil.getAppContext());
                // The last task state is restored only if TaskHoldersManager is not already in
                // restore state.
                if(!TaskHoldersManager.isRestoreState()) {
                    infoManager.restoreLastTaskState();
                }

                // reaperDaily runs on this worker thread, so its package and telephony lookups and
                // the tracking call stay off the UI thread.
                SplashScreenActivity.this.reaperDaily();

                LogAnalyzer.analyzeAndFeedback();
            }
        });
    }

    private void forceRefreshMedia() {
        // Only below API 19 does this broadcast MEDIA_SCANNER_SCAN_DIR for the whole external
        // storage root; on API 19 and later nothing is sent. Any failure while sending is logged
        // and ignored.
        if (Build.VERSION.SDK_INT < 19) {
            try {
                Uri localUri = Uri.parse("file://" + Environment.getExternalStorageDirectory());
                Intent localIntent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_DIR", localUri);
                ApplicationUtil.getAppContext().sendBroadcast(localIntent);
            } catch (Exception e) {
                Log.d("splashlog", "MEDIA_SCANNER_SCAN_DIR exception", e);
            }
        }
    }

    private void tryCreateShortcut() {
        // The flag is saved even when addShortcut returns false, so shortcut creation is attempted
        // only once for a given settings store.
        boolean done = SettingTools.readBoolean(AUTO_CREATED_SHORTCUT, false);
        if (!done) {
            addShortcut();
            SettingTools.saveBoolean(AUTO_CREATED_SHORTCUT, true);
        }
    }

    @Override
    protected void onDestroy() {
        System.gc();
        super.onDestroy();
    }

    private void startMainActivity(long delay) {
        // After the given delay, on the UI thread, this opens Config.sMAIN_ACTIVITY with all of
        // the launch intent's extras copied over. It sets the start-main flag that makes later
        // ordinary launches finish at once, then closes this screen.
        ThreadUtil.runOnUiThread(delay, new Runnable() {
            @Override
            public void run() {
                Intent intent = new Intent(SplashScreenActivity.this, Config.sMAIN_ACTIVITY);
                // 将启动时的 extras 传给主界面
                Intent launcherIntent = SplashScreenActivity.this.getIntent();
                if (launcherIntent != null) {
                    Bundle bundle = launcherIntent.getExtras();
                    if (bundle != null) {
                        intent.putExtras(bundle);
                    }
                }
                LeSyncAppInitWork.getInstance(getApplicationContext()).setStartMainActivity(true);
                startActivity(intent);
                finish();
            }
        });
    }

    /**
     * Delay saved by checkPermissionAndStartMainActivity and read later by every startMainActivity
     * call in the permission flow, which can run after an asynchronous permission dialog. Each new
     * call overwrites it.
     */
    private long delay;
    private void checkPermissionAndStartMainActivity(long delay){
        this.delay = delay;
        checkDangerousPermissions();
    }

    private void startDiskActivity(long delay){
        // Sets the same start-main flag as startMainActivity (not a disk-specific one), opens
        // DiskMainActivity, finishes, and then reports the shortcut entry.
        ThreadUtil.runOnUiThread(delay, new Runnable() {
            @Override
            public void run() {
                LeSyncAppInitWork.getInstance(getApplicationContext()).setStartMainActivity(true);
                final Intent intent = new Intent(getApplicationContext(), DiskMainActivity.class);
                startActivity(intent);
                finish();
                DiskReaperUtil.reaperDiskEnterFromShorcut(SplashScreenActivity.this);
            }
        });
    }

    private static int getSystemVersion() {
        return Build.VERSION.SDK_INT;
    }

    protected boolean addShortcut() {
        // Returns true only when isShortCutExists finds no matching row and the install broadcast
        // is sent. It returns false if the shortcut exists or if any exception from the check or
        // the broadcast is caught and printed. The duplicate=false extra asks the launcher not to
        // add a second copy.
        try {
            if (!isShortCutExists()) {
                Intent shortcut = new Intent();
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.lesync_app_name));
                shortcut.putExtra("duplicate", false);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_INTENT, getIntentShortcut());
                Parcelable iconResource = Intent.ShortcutIconResource.fromContext(this, R.drawable.logo);
                shortcut.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconResource);
                shortcut.setAction("com.android.launcher.action.INSTALL_SHORTCUT");
                sendOrderedBroadcast(shortcut, null);
                return true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return false;
    }

    public String pageNameReport(){
        // Fixed page name used for ISupportPageReport and for the PTTracer click recorded in
        // start.
        return "start";
    }

    /**
     * 用于打开此进程对应的APK文件
     */
    protected Intent getIntentShortcut() {
        // A launcher-style main intent aimed at this activity's own component. NEW_TASK with
        // RESET_TASK_IF_NEEDED makes a shortcut tap behave like a tap in the app list.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.setComponent(getComponentName());
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.addFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);

        return intent;
    }

    protected boolean isShortCutExists() {
        Cursor cursor = null;
        try {
            String uriStr;
            // Above API 8 the launcher2 settings provider is queried, otherwise the older launcher
            // provider. Any favorites row whose title equals the app name counts as an existing
            // shortcut. The cursor is closed in finally on every path, and query exceptions reach
            // the caller.
            if (getSystemVersion() > 8) {
                uriStr = "content://com.android.launcher2.settings/favorites?notify=true";
            } else {
                uriStr = "content://com.android.launcher.settings/favorites?notify=true";
            }
            final Uri CONTENT_URI = Uri.parse(uriStr);
            cursor = this.getContentResolver().query(CONTENT_URI, null, "title = '" + getString(R.string.lesync_app_name) + "'", null, null);
            if (cursor != null && cursor.getCount() > 0) {
                return true;
            }
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return false;
    }

    private static final String REAPER_DAILY_DATE = "REAPER_DAILY_DATE";
    /**
     * Sends one tracking event per calendar day. The stored default "-1" never equals a date key,
     * so the first run always reports. The date is saved only after trackEvent returns normally,
     * so a failed day is retried on the next launch.
     */
    private void reaperDaily() {
        SimpleDateFormat sdf = new SimpleDateFormat(DATE_STYLE_SDF, Locale.getDefault());
        String strDate = sdf.format(new Date());
        if (!strDate.equals(SettingTools.readString(REAPER_DAILY_DATE, "-1"))) {
            try {
                String appChannel = ApplicationUtil.getMetaData(this, "lenovo:channel");
                TrackParamMap trackParamMap = new TrackParamMap();
                try {
                    // If package info is not found, the version fields are left out but the event
                    // is still sent.
                    PackageInfo packageInfo = ApplicationUtil.getCurPackageInfo(this);
                    trackParamMap.put(1, "versionCode", String.valueOf(packageInfo.versionCode));
                    trackParamMap.put(2, "versionName", String.valueOf(packageInfo.versionName));
                } catch (PackageManager.NameNotFoundException e) {
                    e.printStackTrace();
                }
                // Any exception from here on, including one from the telephony lookup, skips both
                // the event and the saving of the date, and is printed by the outer catch.
                TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                trackParamMap.put(3, "deviceId", telephonyManager.getDeviceId());
                trackParamMap.put(4, "deviceModel", Build.MODEL);
                trackParamMap.put(5, "userName", LsfWrapper.getUserName(this));
                trackParamMap.putExtra("APP_CHANNEL", appChannel);
                LcpConfigHub.init().getTrackService().trackEvent("V1_CLIENT_DAILY_ICON_CLICK", String.valueOf(0), 0, trackParamMap);
                SettingTools.saveString(REAPER_DAILY_DATE, strDate);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showNoYunpanTip(){
        // Two-step job. The IO step checks synchronously for a disk account. The UI step then
        // opens the disk activity at once, or shows a tip dialog whose button falls back to the
        // normal permission check and main activity with no delay.
        new Job().addFirstSetp(new IoJobStep<Void, Boolean>() {
            @Override
            public Boolean execute(Void in) {
                return DiskAccountUtil.checkDiskAccountExistSync();
            }
        }, null).addNextStep(new UiJobStep<Boolean, Void>() {
            @Override
            public Void execute(Boolean result) {
                if(result){
                    startDiskActivity(0L);
                }else {
                    DialogUtil.showTipDialog(SplashScreenActivity.this,
                            getString(R.string.disk_file_delte_confirm_title),
                            Html.fromHtml(getString(R.string.disk_tip_no_disk_account)),
                            getString(R.string.disk_tip_no_disk_account_use_sync),
                            null, false, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    checkPermissionAndStartMainActivity(0L);
                                }
                            });
                }
                return null;
            }
        }).beginJob();
    }

    @SuppressLint("Override")
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // CHECK_DANGEROUS_PERMISSIONS has the same value (0xFF) as the
        // REQUEST_DANGEROUS_PERMISSIONS code used in the handler, so results of that request
        // arrive here. Each permission is logged with its result, then checkPermissionsFinish
        // re-checks the actual grant state whatever the user chose.
        if (requestCode == CHECK_DANGEROUS_PERMISSIONS) {
            if (permissions != null && permissions.length > 0) {
                int i = 0;
                for (String permission : permissions) {
                    Log.d("splashlog", "onRequestPermissionsResult "
                            + permission + " : "
                            + grantResults[i++]);
                }
            } else {
                Log.d("splashlog", "onRequestPermissionsResult permissions is empty: "
                        + permissions);
            }
            checkPermissionsFinish();
        } else if (REQUEST_CODE_ASK_PERMISSIONS_ACCOUNTMANAGER == requestCode) {
            // The actual GET_ACCOUNTS state is re-checked rather than grantResults being read. A
            // denial shows a dialog: retry asks again and comes back here, and cancel finishes the
            // activity. A grant continues with create.
            if (!PermissionUtil.checkPermissionGranted(this, Manifest.permission.GET_ACCOUNTS)) {
                DialogUtil.showTipDialog(this, getText(R.string.dialog_reminder),
                        getText(R.string.permission_account_need),
                        getText(R.string.lenovouser_btn_retry),
                        getText(R.string.text_cancel),
                        false, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (DialogInterface.BUTTON_POSITIVE == which) {
                                    ActivityCompat.requestPermissions(SplashScreenActivity.this, new String[]{Manifest.permission.GET_ACCOUNTS}, REQUEST_CODE_ASK_PERMISSIONS_ACCOUNTMANAGER);
                                } else {
                                    SplashScreenActivity.this.finish();
                                }
                            }
                        }
                );
            } else {
                create();
            }
        }
    }

    protected void checkPermissionsFinish() {
        // The fixed PERMISSIONS list is checked and the loop stops at the first missing entry. If
        // all are granted, the main activity opens with the saved delay; if not, the user is told
        // first, and the dialog's button still opens it.
        boolean allGranted = true;
        for (String permission: PERMISSIONS) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                Log.d("splashlog", "not granted: " + permission);
                allGranted = false;
                popupPermissionNotGranted();
                break;
            }
        }
        if (allGranted) {
            startMainActivity(delay);
        }
    }

    private void popupPermissionNotGranted() {
        // The dialog's OK button continues to the main activity with the stored delay, so missing
        // permissions never block entry.
        DialogUtil.showTipDialog(this, getString(R.string.dialog_reminder),
                getString(R.string.permission_not_granted_tip),
                getString(R.string.text_ok), null, false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startMainActivity(delay);
                    }
                }
        );
    }

    /**
     * Both codes are 0xFF. The request is sent with one and matched with the other in
     * onRequestPermissionsResult.
     */
    private final int CHECK_DANGEROUS_PERMISSIONS = 0xFF;
    private final int REQUEST_DANGEROUS_PERMISSIONS = 0xFF;

    /**
     * Process-wide flag set before the check runs. After the first attempt in a process, even one
     * that returned early or threw, later calls skip straight to the main activity, including from
     * recreated instances of this screen.
     */
    private static volatile boolean checkDangerousPermissionsed;

    @TargetApi(Build.VERSION_CODES.M)
    private void checkDangerousPermissions() {
        // Below API 23 runtime permissions are granted at install, so the main activity opens
        // directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (checkDangerousPermissionsed) {
                startMainActivity(delay);
                return;
            }

            boolean start = false;
            try {
                checkDangerousPermissionsed = true;
                Log.d("splashlog", "checkDangerousPermissions start");
                PackageInfo packageInfo = getPackageManager().getPackageInfo(getPackageName(), PackageManager.GET_PERMISSIONS);
                // Returning here leaves start false, so the finally block still opens the main
                // activity.
                if (packageInfo == null || packageInfo.requestedPermissions == null) {
                    Log.d("splashlog", "checkDangerousPermissions packageinfo is null or requestedPermissions is null "
                            + packageInfo + " , " + (packageInfo != null ? packageInfo.requestedPermissions : null));
                    return;
                }
                List<String> notGrantedPermissions = new ArrayList<String>();
                // Every permission in the manifest is checked. Normal-protection ones are already
                // granted at install on API 23 and later, so only those still needing a runtime
                // grant land in the list.
                for (String permission : packageInfo.requestedPermissions) {
                    if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) {
                        notGrantedPermissions.add(permission);
                        Log.d("splashlog", "not granted: " + permission);
                    }
                }

                // With missing permissions, the list is stored and the request is posted through
                // the handler. Setting start to true stops finally from opening the main activity,
                // so it opens only after the result arrives. For example, if only CAMERA and
                // READ_SMS are missing, the system asks for those two, and checkPermissionsFinish
                // then checks the fixed PERMISSIONS list.
                if (notGrantedPermissions.size() > 0) {
                    dangerousPermissions = notGrantedPermissions;
                    start = true;
                    handler.sendEmptyMessage(CHECK_DANGEROUS_PERMISSIONS);
                }
            } catch (Exception e) {
                // An exception is only logged. Because start is still false, finally opens the
                // main activity anyway.
                Log.d("splashlog", "checkDangerousPermissions exception", e);
            } finally {
                Log.d("splashlog", "checkDangerousPermissions finish");
                if (!start) {
                    startMainActivity(delay);
                }
            }
        } else {
            startMainActivity(delay);
        }
    }

    /**
     * Created when the activity is constructed, so it runs on the main looper and the permission
     * request fires after the current work on that thread finishes. It returns false, which lets
     * Handler also call its own handleMessage, a no-op by default.
     */
    Handler handler = new Handler(new Handler.Callback() {
        @Override
        public boolean handleMessage(Message msg) {
            if (msg.what == CHECK_DANGEROUS_PERMISSIONS) {
                ActivityCompat.requestPermissions(SplashScreenActivity.this, dangerousPermissions.toArray(new String[dangerousPermissions.size()]), REQUEST_DANGEROUS_PERMISSIONS);
            }
            return false;
        }
    });
    /**
     * Filled by checkDangerousPermissions before the message is posted, and read by the handler to
     * build the request array. It stays null until the first non-empty check.
     */
    List<String> dangerousPermissions = null;
}
