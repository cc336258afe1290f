/*
 * Shows the progress of a restore run that the RestoreStatusHelper singleton drives, and turns it
 * into a status screen with follow-up actions. onCreate reads the source extra, binds the views
 * once and shows the in-progress layout. onStart registers this activity as the helper's listener
 * and onStop clears it. onResume cancels the guide notification, refreshes the app-store row and
 * starts the restore at most once. Progress callbacks fill four slots that are summed into a
 * percentage. The finish callback switches to the done or error layout and sends a background
 * report request; leaving early posts a notification that reopens this screen.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity;

import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lenovo.base.lib.ex.ApkEx;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.MainV5Activity;
import com.lenovo.leos.cloud.sync.UIv5.MainV5ActivityKt;
import com.lenovo.leos.cloud.sync.UIv5.V5SplashActivity;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.common.util.PlatformUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.smsv2.util.DefaultSMSUtil;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.RestoreStatusHelper;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.TransferConfig;
import com.lenovo.leos.cloud.sync.zuiguide.activity.view.StatusBar;

public class RestoreStatusActivity extends ZuiGuideBaseActivity implements View.OnClickListener,
        RestoreStatusHelper.StatusListener
{
    private static final String TAG = "RestoreStatusActivity";

    /**
     * Intent extra key for how the screen was opened; showRestoreNotification puts
     * SOURCE_NOTIFICATION into it, and only SOURCE_SHOWCODE makes startRestore begin work.
     */
    public static final String KEY_SOURCE = "source";
    public static final int SOURCE_UNKNOWN = -1;
    public static final int SOURCE_SHOWCODE = 0;
    public static final int SOURCE_NOTIFICATION = 1;
    /**
     * Values for currentStep; btn_backup reads it to choose between retry (STEP_ERROR) and local
     * backup (anything else).
     */
    private static final int STEP_START = 0;
    private static final int STEP_ERROR = 1;
    private static final int STEP_DONE = 2;

    private ImageView ivStatus;
    private TextView tvStatus;
    private TextView tvAppDesc;
    private TextView tvAppBtn;
    private StatusBar statusBar;

    private TextView tvHideBtn;

    private View doneBtnLayout;
    private TextView tvBackupBtn;

    /**
     * uiInited makes initUI run its body once; restoreCalled limits startRestore to the first
     * onResume of this instance.
     */
    private boolean uiInited;
    private boolean restoreCalled;

    private int currentStep = STEP_START;
    private int source = SOURCE_UNKNOWN;

    /**
     * lastLeStoreInstalled and leStoreInstalledReported let refreshLeStoreStatue send the
     * detection event on the first check and again only when the installed state flips.
     */
    private boolean leStoreInstalled = false;
    private boolean lastLeStoreInstalled = false;
    private boolean leStoreInstalledReported = false;

    /**
     * One slot per progress step index, each holding that step's latest current value;
     * onProgressChange sums all four.
     */
    private long[] progresses = new long[] { 0, 0, 0, 0 };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zuiguide_restorestatus);
        source = getIntent().getIntExtra(KEY_SOURCE, SOURCE_UNKNOWN);

        initUI();

        // Resets the layout to the in-progress state (restoring image, hide button shown, done
        // buttons hidden) before any finish callback can arrive.
        runOnUiThread(new Runnable() {
            public void run() {
                showStepUI(STEP_START);
            }
        });
    }

    @Override
    protected void initUI() {
        if (!uiInited) {
            uiInited = true;

            ivStatus = (ImageView) findViewById(R.id.iv_status);
            tvStatus = (TextView) findViewById(R.id.tv_status);
            tvAppDesc = (TextView) findViewById(R.id.tv_app_desc);
            tvAppBtn = (TextView) findViewById(R.id.tv_app_btn);
            tvBackupBtn = (TextView) findViewById(R.id.btn_backup);
            tvAppBtn.setOnClickListener(this);
            tvHideBtn = (TextView) findViewById(R.id.btn_hide);
            tvHideBtn.setOnClickListener(this);
            doneBtnLayout = findViewById(R.id.btn_layout);
            findViewById(R.id.btn_desktop).setOnClickListener(this);
            tvBackupBtn.setOnClickListener(this);

            statusBar = (StatusBar) findViewById(R.id.status_contact);

            // Inside the guard, so the login status is tracked once per instance even if initUI is
            // called again.
            trackLoginStatus();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Listening from onStart to onStop only, so helper callbacks reach the activity only while
        // it is visible; passing null in onStop clears the registration.
        RestoreStatusHelper.instance().registListener(this);
        trackService.trackPageResume(getPageName(), getTrackParamMap());
    }

    @Override
    protected void onResume() {
        super.onResume();
        NotificationUtil.cancelZuiGuideNotification(this);
        // Rechecked on every resume because the user may have installed the store through the
        // install link while away.
        refreshLeStoreStatue();
        startRestore();
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        RestoreStatusHelper.instance().registListener(null);
        trackService.trackPagePause(getPageName());
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        // These exit paths post a notification if the restore is still running, then close the
        // screen.
        if (id == R.id.left_image_btn) {
            trackService.trackEvent("Z1_BASE_ACT_CLICK_LEFT_BTN",
                    getClass().getSimpleName(), 0, 0);
            showRestoreNotification();
            finish();

        } else if (id == R.id.tv_app_btn) {
            onAppBtnClick();

        } else if (id == R.id.btn_hide) {
            trackClickHide();
            showRestoreNotification();
            finish();

        } else if (id == R.id.btn_desktop) {
            trackClickDesktop();
            finish();

        } else if (id == R.id.btn_backup) {
            // On error this acts as retry and returns to ShowCodeActivity with comefrom 2.
            // Otherwise it opens the main screen if it has already been shown, or the splash
            // screen if not.
            if (currentStep == STEP_ERROR) {
                trackClickRetry();
                Intent intent = new Intent(RestoreStatusActivity.this, ShowCodeActivity.class);
                intent.putExtra("comefrom", 2);
                startActivity(intent);

            } else {
                trackClickBackupLocal();
                if (MainV5ActivityKt.getShowedMain()) {
                    startActivity(new Intent(RestoreStatusActivity.this, MainV5Activity.class));

                } else {
                    startActivity(new Intent(RestoreStatusActivity.this, V5SplashActivity.class));
                }

            }
            finish();
        }

    }

    private void startRestore() {
        if (!restoreCalled) {
            restoreCalled = true;
            // A reopen from the notification leaves restoreCalled true but skips this branch, so
            // the running restore is not started again. The permission check reports through
            // checkSMSWritePermissionCallback.
            if (source == SOURCE_SHOWCODE) {
                DefaultSMSUtil.hasWriteSMSPermission(checkSMSWritePermissionCallback);
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // 5: request code of the default SMS app check
        if (5 == requestCode) {
            // Reached after the default-SMS prompt that the permission callback opens with code 5;
            // the restore starts whatever resultCode the prompt returned.
            RestoreStatusHelper.instance().start(this, this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    private void showRestoreNotification() {
        // Once the helper reports the run finished there is nothing to resume, so no notification
        // is posted.
        if (!RestoreStatusHelper.instance().isFinished()) {
            String title = getString(R.string.zuiguide_restorestatus_noti_title);
            String desc = getString(R.string.zuiguide_restorestatus_noti_desc);
            Bundle bundle = new Bundle();
            // The notification reopens this activity with SOURCE_NOTIFICATION, which keeps
            // startRestore from starting the run a second time.
            bundle.putInt(KEY_SOURCE, SOURCE_NOTIFICATION);
            NotificationUtil.showZuiGuideNotification(this, RestoreStatusActivity.class, title,
                    title, desc, "", bundle);
            RestoreStatusHelper.trackShowNotify("progressResume",
                    TransferConfig.getTransferId());
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            showRestoreNotification();
            finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * The result may arrive off the main thread, so it is posted to the UI thread. True starts the
     * restore right away; false asks to become the default SMS app, with request code 5 that
     * onActivityResult matches.
     */
    private DefaultSMSUtil.Callback checkSMSWritePermissionCallback = new DefaultSMSUtil.Callback() {
        @Override
        public void onCallback(final boolean result) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (result) {
                        RestoreStatusHelper.instance().start(RestoreStatusActivity.this,
                                RestoreStatusActivity.this);
                    } else {
                        SmsUtil.checkDefaultSmsApplication(RestoreStatusActivity.this, 5);
                    }
                }

            });
        }
    };

    private void onAppBtnClick() {
        refreshLeStoreStatue();

        if (leStoreInstalled) {
            trackClickOpenLestore();
            RestoreStatusHelper.goLestoreManage(RestoreStatusActivity.this);
        } else {
            trackClickInstallLestore();
            // Starting the view intent can throw when no app handles it; the error is logged and
            // the click is otherwise ignored.
            try {
                String url = "http://www.lenovomm.com/appstore/psl/com.lenovo.leos.appstore";
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    private void refreshLeStoreStatue() {
        // Sets both the description and the button label to match the current state, so
        // onAppBtnClick's branch always agrees with the text shown.
        leStoreInstalled = PlatformUtil.isSetupApp("com.lenovo.leos.appstore");
        if (leStoreInstalled) {
            tvAppDesc.setText(R.string.zuiguide_restorestatus_item_app_open_desc);
            tvAppBtn.setText(R.string.zuiguide_restorestatus_item_app_open);
        } else {
            tvAppDesc.setText(R.string.zuiguide_restorestatus_item_app_install_desc);
            tvAppBtn.setText(R.string.zuiguide_restorestatus_item_app_install);
        }
        // Example: not installed on first resume → event sent; installed on the next resume →
        // state changed, event sent again; installed again → nothing sent.
        if (!leStoreInstalledReported || leStoreInstalled != lastLeStoreInstalled) {
            leStoreInstalledReported = true;
            lastLeStoreInstalled = leStoreInstalled;
            trackLestoreInstalled();
        }
    }

    /**
     * The parameter shadows the field, so the field is updated first for onClick to read later.
     */
    private void showStepUI(int currentStep) {
        this.currentStep = currentStep;
        if (currentStep == STEP_ERROR || currentStep == STEP_DONE) {
            // The error state reuses the default done image with failure text, and the backup
            // button becomes a retry button.
            ivStatus.setImageResource(currentStep == STEP_DONE ? R.drawable.zuiguide_status_restoredone : R.drawable.pt_done_default_image);
            tvStatus.setText(currentStep == STEP_DONE ? R.string.zuiguide_restorestatus_desc_done : R.string.pt_transfer_restore_failed);
            tvHideBtn.setVisibility(View.GONE);
            doneBtnLayout.setVisibility(View.VISIBLE);
            if (currentStep == STEP_ERROR) {
                tvBackupBtn.setText(R.string.zuiguide_restorestatus_btn_retry);
            } else {
                tvBackupBtn.setText(R.string.zuiguide_restorestatus_btn_backup);
            }
        } else {
            ivStatus.setImageResource(R.drawable.zuiguide_status_restoring);
            tvStatus.setText(R.string.zuiguide_restorestatus_desc_start);
            tvHideBtn.setVisibility(View.VISIBLE);
            doneBtnLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgressChange(int step, RestoreStatusHelper.Status progress) {
        // Out-of-range step indexes are ignored, but the total is still recomputed and pushed.
        if (step >= 0 && step < progresses.length) {
            progresses[step] = progress.current;
        }
        // Summed as long and multiplied before dividing by 400. Example: slots 100, 50, 0, 0 give
        // 150*100/400 = 37; if each slot spans 0 to 100, the bar spans 0 to 100.
        long totolCount = progresses[0] + progresses[1] + progresses[2] + progresses[3];
        int totalMax = 400;
        int total = (int) (totolCount * 100 / totalMax);
        if (statusBar != null) {
            statusBar.setProgress(total);
        }
    }

    @Override
    public void onProgressFinish(boolean success) {
        trackRestoreDoneUI();
        showStepUI(success ? STEP_DONE : STEP_ERROR);
        // Passes 2 on success and 1 on failure, the same numbers as STEP_DONE and STEP_ERROR.
        statusBar.setStatus(success ? 2 : 1);
        reportFinish();
    }

    private void reportFinish() {
        // Fire-and-forget: the task's result is never read and the UI does not wait for it.
        new ReportFinishTask().execute();
    }

    @Override
    public void onShowDataDialog() {
        RestoreStatusHelper.instance().showDataDialog(this, null, null);
    }

    /**
     * Static nested class, so the background request holds no reference to the activity.
     */
    private static class ReportFinishTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... params) {

            try {
                StringBuilder sb = new StringBuilder();
                // The URL is built from the cached transfer config plus the app version code and
                // device id, with event fixed at 4. Any exception, including one from the config
                // lookup or the request, is caught and logged.
                sb.append(TransferConfig.getCachdeConfig().reportUrl)
                        .append("?transferid=").append(TransferConfig.getCachdeConfig().transferId)
                        .append("&cver=").append(ApkEx.getVersionCode())
                        .append("&deviceid=").append(LSFUtil.getDeviceId())
                        .append("&event=").append(4);

                URIRoller roller = new URIRoller.DefaultURIRoller(sb.toString());
                HttpRequestMachine requestMac = new HttpRequestMachine();
                // The response text is discarded; only sending the request matters.
                requestMac.getForText(roller);

            } catch (Exception e) {
                LogUtil.e(e);
            }

            return null;
        }
    }

    private void trackLestoreInstalled() {
        TrackParamMap map = getTrackParamMap();
        // Reports 1 or 0 for whether the store is installed, tagged with the page name and
        // transfer id.
        map.putExtra("isHaveLeStore", String.valueOf(leStoreInstalled ? 1 : 0));
        map.putExtra("pc", getPageName());
        map.putExtra("chphsid", TransferConfig.getTransferId());
        trackService.trackEvent("R", "lestoreDetecte", map);
    }

    private void trackClickHide() {
        TrackParamMap map = getTrackParamMap();
        trackService.trackEvent("C", "hideToNotify", map);
    }

    private void trackClickOpenLestore() {
        TrackParamMap map = getTrackParamMap();
        trackService.trackEvent("C", "viewApps", map);
    }

    private void trackClickInstallLestore() {
        TrackParamMap map = getTrackParamMap();
        trackService.trackEvent("C", "installStore", map);
    }

    /**
     * Called from onProgressFinish before the layout changes, on success and failure alike.
     */
    private void trackRestoreDoneUI() {
        TrackParamMap map = getTrackParamMap();
        trackService.trackEvent("P", "resumed", map);
    }

    private void trackClickDesktop() {
        TrackParamMap map = getTrackParamMap();
        trackService.trackEvent("C", "backToDesktop", map);
    }

    private void trackClickRetry() {
        TrackParamMap map = getTrackParamMap();
        trackService.trackEvent("C", "retryBackup", map);
    }

    private void trackClickBackupLocal() {
        TrackParamMap map = getTrackParamMap();
        trackService.trackEvent("C", "backupLocalData", map);
    }

    @Override
    protected TrackParamMap getTrackParamMap() {
        TrackParamMap map = new TrackParamMap();
        map.putExtra("pc", getPageName());
        map.putExtra("chphsid", TransferConfig.getTransferId());
        return map;
    }

    @Override
    protected String getPageName() {
        // Used as the "pc" value on every tracking event and for the page resume and pause
        // tracking.
        return "resume";
    }

}
