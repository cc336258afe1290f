/*
 * Shows the progress and outcome of a content restore, which it drives through the
 * RestoreStatusHelper singleton; the activity registers itself as the helper's listener while it
 * is started. On the first resume, when opened from the show-code screen, it asks the view model
 * for SMS permission. The observed answer either starts the restore or sends the user to choose
 * the default SMS app, and the result of that screen then starts it. Progress callbacks update one
 * combined bar, and the finish callback switches the layout to done or error, sends a completion
 * report on a background task and records page timings. Leaving before completion posts a
 * notification that reopens this screen.
 */
package com.lenovo.leos.cloud.biz.trans;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Html;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.lenovo.base.lib.ex.ApkEx;
import com.lenovo.base.lib.ui.StatusBarUtil;
import com.lenovo.leos.cloud.biz.trans.model.QRViewModel;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.FileUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.installer.LeStoreAppInstaller;
import com.lenovo.leos.cloud.lcp.sync.modules.smsv2.util.SmsUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.util.DialogEvent;
import com.lenovo.leos.cloud.sync.common.DialogHelper;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.common.util.PlatformUtil;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.RestoreStatusHelper;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.TransferConfig;
import com.lenovo.leos.cloud.sync.zuiguide.activity.view.StatusBar;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

/**
 * 进行各项内容恢复.
 */
public class RestoreStatusActivity extends SyncReaperActivity implements View.OnClickListener, RestoreStatusHelper.StatusListener {

    /**
     * 当前显示的界面状态.
     */
    private static final int STEP_START = 0;
    private static final int STEP_ERROR = 1;
    private static final int STEP_DONE = 2;

    /**
     * Keys under which the step, the restore-started flag and the page start time survive
     * recreation.
     */
    private static final String CURRENT_STEP = "Current_Step";
    private static final String DOING_SAVE_INSTANCE_KEY = "DOING_RESTORE";
    private static final String PAGE_START = "PAGE_START";

    /**
     * Values of the KEY_SOURCE extra. Only SOURCE_SHOWCODE triggers the permission check and the
     * restore start, while SOURCE_NOTIFICATION marks a reopen from the progress notification.
     */
    public static final int SOURCE_UNKNOWN = -1;
    public static final int SOURCE_SHOWCODE = 0;
    public static final int SOURCE_NOTIFICATION = 1;
    public static final String KEY_SOURCE = "source";

    /**
     * 对应的顶部图片.
     */
    private ImageView ivStatus;

    /**
     * 对应的状态说明.
     */
    private TextView tvStatus;

    /**
     * 完成时对应的应用区域的说明.
     */
    private TextView tvAppDesc;

    /**
     * 完成时提供的直接安装乐商店或者打开乐商店.
     */
    private TextView tvAppBtn;

    /**
     * 完成时的重试或回到桌面按钮.
     */
    private TextView tvBackupBtn;

    /**
     * 隐藏按钮.
     */
    private TextView tvHideBtn;

    /**
     * 完成时的按钮区域.
     */
    private View doneBtnLayout;

    /**
     * 完成时的应用区域.
     */
    private View appView;

    private boolean isPad;
    private ImageView ivStatusIcon;

    private StatusBar statusBar;

    /**
     * Start time in milliseconds of the page being timed; it is reset when the step leaves
     * STEP_START, so each page's duration is measured separately.
     */
    private long pageStart;

    /**
     * Set once the restore has been kicked off, and saved with the instance state so that rotation
     * or a later resume does not start it again.
     */
    private boolean restoreCalled;

    private QRViewModel viewModel;

    private int source = SOURCE_UNKNOWN;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        long current = System.currentTimeMillis();
        // Keeping the saved start time means a rotation does not reset the measured duration.
        pageStart = savedInstanceState != null ? savedInstanceState.getLong(PAGE_START, current) : current;
        restoreCalled = savedInstanceState != null ? savedInstanceState.getBoolean(DOING_SAVE_INSTANCE_KEY, false) : false;
        isPad = getResources().getBoolean(R.bool.is_pad);

        initViewModel();

        // 确认一下是第几步
        currentStep = savedInstanceState != null ? savedInstanceState.getInt(CURRENT_STEP, STEP_START) : STEP_START;
        setContentView(R.layout.zuiguide_restorestatus);
        StatusBarUtil.setStatusBarColor(getWindow(), getResources().getColor(R.color.pt_bg_color), true);

        // 根据Intent，来源区分是应用内生成还是通知启动的。
        source = getIntent().getIntExtra(KEY_SOURCE, SOURCE_UNKNOWN);
        initUI();

        // The entry trace is sent only on a fresh launch, not after recreation.
        if (currentStep == STEP_START && savedInstanceState == null) {
            V5TraceEx.INSTANCE.pageReplacement("newOnRecovery", "2", null);
        }
        // currentStep already equals the restored step here, so this call redraws it without
        // sending the step-change traces.
        showStepUI(currentStep);
    }

    private void initViewModel() {
        viewModel = KoinExtKt.getViewModel(
                KoinContextHandler.INSTANCE.get(),
                this,
                JvmClassMappingKt.getKotlinClass(QRViewModel.class),
                null, null);
        // Each permission answer from the view model is routed to onPermissionResult.
        viewModel.getSmsPermission().observe(RestoreStatusActivity.this, exist -> {
            onPermissionResult(exist);
        });
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt(CURRENT_STEP, currentStep);
        outState.putBoolean(DOING_SAVE_INSTANCE_KEY, restoreCalled);
        outState.putLong(PAGE_START, pageStart);
    }

    protected void initUI() {
        appView = findViewById(R.id.status_app);

        ivStatusIcon = findViewById(R.id.pt_transfer_complete);
        ivStatusIcon.setVisibility(isPad ? View.VISIBLE : View.GONE);

        // 同步界面背景.
        ivStatus = (ImageView) findViewById(R.id.iv_status);
        tvStatus = (TextView) findViewById(R.id.tv_status);

        // 乐商店入口.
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
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Progress and finish callbacks reach this activity only between onStart and onStop;
        // onStop passes null to detach it.
        RestoreStatusHelper.instance().registListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Dismisses any progress notification that was posted when the screen was left.
        NotificationUtil.cancelZuiGuideNotification(this);
        // Rechecked on every resume, so the store button text reflects an install made while the
        // screen was away.
        refreshLeStoreStatue();
        // startRestore returns at once after its first call, so repeated resumes start nothing
        // new.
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
    }

    @Override
    protected void onDestroy() {
        // do not trace on rotation
        if (isChangingConfigurations()) {

        } else if (currentStep == STEP_START) {
            V5TraceEx.INSTANCE.pageReplacement("newOnRecovery", "3", (System.currentTimeMillis() - pageStart) + "");
        } else {
            V5TraceEx.INSTANCE.pageReplacement("newFinish", "3", (System.currentTimeMillis() - pageStart) + "");
        }
        super.onDestroy();
    }

    @Override
    public void onClick(View view) {
        int id = view.getId();
        if (id == R.id.left_image_btn) {
            // 返回上一界面.
            showRestoreNotification();
            finish();
        } else if (id == R.id.tv_app_btn) {
            onAppBtnClick();
        } else if (id == R.id.btn_hide) {
            showRestoreNotification();
            finish();
        } else if (id == R.id.btn_desktop) {
            finish();
        } else if (id == R.id.btn_backup) {
            // 恢复失败时回到连接码界面.
            if (currentStep == STEP_ERROR) {
                // A retry after an error goes back to the code screen, tagged with comefrom 2; in
                // any other step the button just closes this screen.
                Intent intent = new Intent(this, ShowCodeActivity.class);
                intent.putExtra("comefrom", 2);
                startActivity(intent);
            }
            finish();
        }
    }

    private void startRestore() {
        if (restoreCalled) {
            return;
        }
        restoreCalled = true;

        // Other sources set the flag but start nothing here.
        if (source == SOURCE_SHOWCODE) {
            viewModel.checkSmsPermission();
        }
    }

    private void onPermissionResult(boolean exist) {
        try {
            // With permission, the helper starts restoring with this activity as both context and
            // listener; without it, the default-SMS-app prompt opens with request code 5, which
            // onActivityResult handles.
            if (exist) {
                RestoreStatusHelper.instance().start(RestoreStatusActivity.this, RestoreStatusActivity.this);
            } else {
                SmsUtil.checkDefaultSmsApplication(RestoreStatusActivity.this, 5);
            }
        } finally {
            LiveDataKt.clear(viewModel.getSmsPermission(), this);
            viewModel.getSmsPermission().observe(RestoreStatusActivity.this, exist2 -> {
                onPermissionResult(exist2);
            });
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Request 5 returns from the default-SMS-app prompt, and the restore starts whatever the
        // result code is.
        if (5 == requestCode) {
            RestoreStatusHelper.instance().start(RestoreStatusActivity.this, RestoreStatusActivity.this);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }


    private void showRestoreNotification() {
        // No notification is posted once the helper reports the restore as finished.
        if (RestoreStatusHelper.instance().isFinished()) return;
        String title = getString(R.string.zuiguide_restorestatus_noti_title);
        String desc = getString(R.string.zuiguide_restorestatus_noti_desc);
        Bundle params = new Bundle();
        // The notification relaunches this activity with SOURCE_NOTIFICATION, so that instance
        // does not check permission or start the restore again.
        params.putInt(KEY_SOURCE, SOURCE_NOTIFICATION);
        NotificationUtil.showZuiGuideNotification(this, RestoreStatusActivity.class, title, title, desc, "", params);
        RestoreStatusHelper.trackShowNotify("progressResume", TransferConfig.getTransferId());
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
     * Store install state from the latest refresh; the last/reported pair keeps the value last
     * seen.
     */
    private boolean leStoreInstalled = false;
    private boolean lastLeStoreInstalled = false;
    private boolean leStoreInstalledReported = false;

    private void onAppBtnClick() {
        // Refreshes first, so the branch uses the current install state rather than the one from
        // the last resume.
        refreshLeStoreStatue();
        if (leStoreInstalled) {
            RestoreStatusHelper.goLestoreManage(this);
        } else {
            try {
                String marketPackName = LeStoreAppInstaller.getLestorePackageName(this);
                // Opens a web page for the store package instead; failures such as having no
                // activity to handle the intent are only logged.
                Uri uri = Uri.parse("http://appstore.example/appstore/psl/" + marketPackName);
                Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                startActivity(intent);
            } catch (Exception e) {
                LogUtil.e(e);
            }
        }
    }

    private void refreshLeStoreStatue() {
        String marketPackName = LeStoreAppInstaller.getLestorePackageName(this);
        // The description and the button text switch between the open and install wording based on
        // this check.
        leStoreInstalled = PlatformUtil.isSetupApp(marketPackName);
        if (leStoreInstalled) {
            tvAppDesc.setText(R.string.zuiguide_restorestatus_item_app_open_desc);
            tvAppBtn.setText(R.string.zuiguide_restorestatus_item_app_open);
        } else {
            tvAppDesc.setText(R.string.zuiguide_restorestatus_item_app_install_desc);
            tvAppBtn.setText(R.string.zuiguide_restorestatus_item_app_install);
        }
        if (!leStoreInstalledReported || leStoreInstalled != lastLeStoreInstalled) {
            leStoreInstalledReported = true;
            lastLeStoreInstalled = leStoreInstalled;
        }
    }

    private int currentStep = STEP_START;
    /**
     * Last progress value for each of the four restore types, indexed by the type passed to
     * onProgressChange.
     */
    private long[] progresses = new long[]{0, 0, 0, 0};

    /**
     * 显示对应恢复步骤的信息.
     *
     * @param step STEP_START(0):通通未完成；STEP_DONE(2)：全部成功;STEP_ERROR(1)：失败提示.
     */
    private void showStepUI(int step) {
        // Leaving STEP_START closes the recovery page timing and starts the finish page timing
        // from now, so onDestroy later reports the finish page's duration on its own.
        if (currentStep == STEP_START && step > STEP_START) {
            V5TraceEx.INSTANCE.pageReplacement("newOnRecovery", "3", (System.currentTimeMillis() - pageStart) + "");
            pageStart = System.currentTimeMillis();
            V5TraceEx.INSTANCE.pageReplacement("newFinish", "2", null);
        }
        currentStep = step;
        // Error and done share the finish layout. Tablets show a separate result icon and hide the
        // app area on error; phones swap the main image and keep the status icon.
        if (step == STEP_ERROR || step == STEP_DONE) {
            if (isPad) {
                ivStatus.setImageResource(R.drawable.pt_done_default_image);
                ivStatusIcon.setImageResource(step == STEP_DONE ? R.drawable.pt_transfer_complete : R.drawable.pt_trans_done_failed);
                statusBar.showStatusIcon(false);
                statusBar.setIcon(R.drawable.pt_img_trans_fail_icon);

                if (step == STEP_ERROR) {
                    appView.setVisibility(View.GONE);
                    tvStatus.setText(R.string.pt_transfer_restore_failed);
                } else {
                    appView.setVisibility(View.VISIBLE);
                    tvStatus.setText(R.string.zuiguide_restorestatus_desc_done);
                }
            } else {
                statusBar.showStatusIcon(true);
                ivStatus.setImageResource(step == STEP_DONE ? R.drawable.zuiguide_status_restoredone : R.drawable.pt_done_default_image);
                tvStatus.setText(step == STEP_DONE ? R.string.zuiguide_restorestatus_desc_done : R.string.pt_transfer_restore_failed);
            }
            // The hide button applies only while restoring; the finish buttons replace it.
            tvHideBtn.setVisibility(View.GONE);
            doneBtnLayout.setVisibility(View.VISIBLE);
            if (step == STEP_ERROR) {
                // On error this button reads retry, and onClick then sends the user to the code
                // screen; on success it reads back to desktop.
                tvBackupBtn.setText(R.string.zuiguide_restorestatus_btn_retry);
            } else {
                tvBackupBtn.setText(R.string.zuiguide_restorestatus_btn_desktop);
            }
        } else {
            if (isPad) {
                ivStatus.setImageResource(R.drawable.pt_done_default_image);
                ivStatusIcon.setImageResource(R.drawable.pt_transfer_doing);
            } else {
                ivStatus.setImageResource(R.drawable.zuiguide_status_restoring);
            }
            tvStatus.setText(R.string.zuiguide_restorestatus_desc_start);
            tvHideBtn.setVisibility(View.VISIBLE);
            doneBtnLayout.setVisibility(View.GONE);
        }
    }

    @Override
    public void onProgressChange(int type, RestoreStatusHelper.Status status) {
        // A type outside 0 to 3 is not stored, but the bar is still redrawn from the stored
        // values.
        if (type >= 0 && type < progresses.length) {
            progresses[type] = status.current;
        }
        long total = progresses[0] + progresses[1] + progresses[2] + progresses[3];
        // Multiplying by 100 and dividing by 400 averages the four slots: for example, progress
        // 100, 50, 0, 0 gives 150 * 100 / 400 = 37 after integer division.
        total = total * 100 / (100*progresses.length);
        if(statusBar != null){
            statusBar.setProgress((int)total);
        }
    }

    @Override
    public void onProgressFinish(boolean successful) {

        //STEP_DONE = 2 STEP_ERROR = 1
        showStepUI((successful ? STEP_DONE : STEP_ERROR));

        //成功时状态为2，否则为1
        statusBar.setStatus(successful ? 2 : 1);

        // The completion report is sent after the UI has switched to its final state.
        reportFinish();
    }

    private void reportFinish() {
        new ReportFinishTask().execute();
    }

    /**
     * Static, so the running task holds no reference to the activity.
     */
    private static class ReportFinishTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                StringBuilder sb = new StringBuilder();
                // Builds a GET URL from the cached transfer config, adding the transfer id, the
                // app version code, the device id and event 4; any exception along the way is
                // caught and logged.
                sb.append(TransferConfig.getCachdeConfig().reportUrl);
                sb.append("?transferid=").append(TransferConfig.getCachdeConfig().transferId);
                sb.append("&cver=").append(ApkEx.getVersionCode());
                sb.append("&deviceid=").append(LSFUtil.getDeviceId());
                sb.append("&event=4");
                String url = sb.toString();
                URIRoller.DefaultURIRoller roller = new URIRoller.DefaultURIRoller(url);
                HttpRequestMachine machine = new HttpRequestMachine();
                machine.getForText(roller);
            } catch (Exception e) {
                LogUtil.e(e);
            }
            return null;
        }
    }

    @Override
    public void onShowDataDialog() {
        // The helper calls this through the listener; the user's choice is handled in
        // onDataTrafficDialogClick.
        showDataTrafficDialog();
    }

    @DialogEvent(anchor = "DataTraffic")
    private void onDataTrafficDialogClick(DialogFragment dialog, int which) {
        dialog.dismiss();
        // Positive sets download type 1 and negative sets 0; any other value leaves the type
        // unchanged, and the app install goes ahead in every case.
        if (which == DialogInterface.BUTTON_POSITIVE) {
            RestoreStatusHelper.instance().setDownloadType(1);
        } else if (which == DialogInterface.BUTTON_NEGATIVE) {
            RestoreStatusHelper.instance().setDownloadType(0);
        }
        RestoreStatusHelper.instance().installApps(this);
    }

    private void showDataTrafficDialog() {
        DialogHelper.ArgsBuilder builder = new DialogHelper.ArgsBuilder()
                .title(getString(R.string.zuiguide_showcode_data_dialog_title))
                .message(RestoreStatusHelper.instance().getRestoreAppsTotalSize() > 1024 ?
                        Html.fromHtml(getString(R.string.zuiguide_showcode_data_dialog_content,
                                FileUtils.getDisplaySize(RestoreStatusHelper.instance().getRestoreAppsTotalSize(), this)))
                        : Html.fromHtml(getString(R.string.zuiguide_showcode_data_dialog_content0)));
        builder.positiveBtn(getString(R.string.zuiguide_showcode_data_dialog_ok));
        builder.negativeBtn(getString(R.string.zuiguide_showcode_data_dialog_cancel));
        // The dialog is not cancelable, so it closes only through a button, and every button click
        // leads to installApps.
        builder.cancelable(false);
        builder.anchor("DataTraffic");

        Bundle params = builder.build();
        showTipDialog(params);
    }
}
