/*
 * Shows a QR code that another device scans to start a data transfer, then follows the transfer
 * status and hands over to the restore status page. Once consent is granted, startGetConfig asks
 * the view model for a transfer config. showCodeReady caches that config, makes a fresh transfer
 * id, draws the download link carrying that id as a QR bitmap and starts the status timer with the
 * same id. Status values come back through the view model's timeout observer into
 * handleTransferStatus. The current step lives in the view model, and showStepUI both switches the
 * visible views and sends page-timing trace events.
 */
package com.lenovo.leos.cloud.biz.trans;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.base.lib.ui.StatusBarUtil;
import com.lenovo.leos.cloud.biz.trans.model.QRViewModel;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.Result;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.CodeCreator;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.RestoreStatusHelper;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.TransferConfig;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.UUID;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

//QR码页
public class ShowCodeActivity extends SyncReaperActivity implements View.OnClickListener {
    /**
     * Intent extra read by parseIntent. A launch with COME_FROM_RETRY or COME_FROM_TRANSFERCOVER
     * shows the code as step 3 instead of step 2. That matters only for onResume and onCTAGranted,
     * which restart polling from step 3 on.
     */
    public static final String KEY_COME_FROM = "comefrom";
    public static final int COME_FROM_UNKNOWN = 0;
    public static final int COME_FROM_RETRY = 2;
    public static final int COME_FROM_TRANSFERCOVER = 3;
    public static final int COME_FROM_NEWUSER_NOTIFY = 4;
    private static final String TAG = "ShowCodeActivity";
    private QRViewModel viewModel;
    /**
     * Wall-clock start, in milliseconds, of the page being timed for trace events. It stays 0
     * until a code is first shown and is carried across recreation through onSaveInstanceState.
     */
    private long pageStart;
    private View stepCodeContainer;
    private View stepDataContainer;
    private View loadingView;
    private View errorView;
    private ImageView codeView;
    private int comeFrom = COME_FROM_UNKNOWN;
    private int currentTransStatusCode = -1;
    /**
     * Checked by startGetConfig to skip a new request; showCodeReady clears it whenever a result
     * arrives.
     */
    private boolean getingConfig;

    @Override
    public void onCTAGranted() {
        super.onCTAGranted();
        startGetConfig();
        // startGetConfig leaves a code already shown (step 2 or later) as it is; from step 3 on
        // the status timer is started again.
        if (viewModel.getCurrentStep() >= 3) {
            delayQueryTransferStatus();
        }
    }

    @Override
    public void onCTADenied() {
        super.onCTADenied();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Restores the timing start so that a recreated page still reports the whole scan time in
        // onDestroy.
        if (savedInstanceState != null) {
            pageStart = savedInstanceState.getLong("PAGE_START", 0);
        } else {
            pageStart = 0;
        }

        setContentView(R.layout.zuiguide_showcode);
        StatusBarUtil.setStatusBarColor(getWindow(), getResources().getColor(R.color.pt_bg_color), true);
        ShowCodeActivity activity = this;
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this, JvmClassMappingKt.getKotlinClass(QRViewModel.class), null, null);
        viewModel.getQRConfig().observe(this, qrConfigResult -> activity.showCodeReady(qrConfigResult));
        viewModel.getTimeOut().observe(this, timeout -> activity.handleTransferStatus((int) timeout));

        parseIntent(getIntent());
        initUI();
        // onCTAGranted starts the config request and onCTADenied closes the page; onCreate itself
        // neither fetches nor polls.
        checkCTA(true);
    }

    private void parseIntent(Intent intent) {
        if (null != intent) {
            comeFrom = intent.getIntExtra(KEY_COME_FROM, COME_FROM_UNKNOWN);
        }
        LogUtil.d(TAG, "come from:" + comeFrom);
    }

    protected void initUI() {
        stepCodeContainer = findViewById(R.id.step_code);
        stepDataContainer = findViewById(R.id.step_data);
        findViewById(R.id.left_image_btn).setOnClickListener(this);
        loadingView = findViewById(R.id.loading_view);
        errorView = findViewById(R.id.error_view);
        codeView = findViewById(R.id.iv_code);
        findViewById(R.id.error_refresh).setOnClickListener(this);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Restarts the status timer with the stored transfer id each time the page returns, but
        // only from step 3 on and only when background data is allowed.
        if (BackgroundDataTools.isEnable() && viewModel.getCurrentStep() >= 3) {
            delayQueryTransferStatus();
        }

        NotificationUtil.cancelNotification(this, 3001);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    private void startGetConfig() {
        // Once a code is shown (step 2 or later) its transfer id stays; a grant again on the
        // recreated page must not reset the step and make a new id the polling never asks about.
        if (!getingConfig && viewModel.getCurrentStep() < 2) {
            // Step 0 shows the loading view; the error view's refresh button also comes through
            // here after a failed step 1.
            showStepUI(0);
            viewModel.queryQRConfig();
        }
    }

    private void showCodeReady(Result<TransferConfig> config) {

        // Cleared on success and on failure alike, so the refresh button can ask again.
        getingConfig = false;
        if (config instanceof Result.Success) {
            // startGetConfig resets the step to 0 before each request, so any higher step means a
            // result was already handled. Going on would make a new transfer id while the timer
            // still polls the old one.
            if (viewModel.getCurrentStep() > 0) {
                LogUtil.w(TAG, "had show QR");
                return;
            }

            // 成功获取配置，生成二维码，查询迁移状态
            TransferConfig.setCachdeConfig((TransferConfig) ((Result.Success) config).getData());
            // A new random id for each shown code. It is appended to the download URL as the
            // transferid argument, and it is stored for the timer only if the bitmap is drawn.
            String transferId = UUID.randomUUID().toString();

            if (setCodeToImage(StringUtils.appendArgToUrl(TransferConfig.getCachdeConfig().syncitDownloadUrl, "transferid", transferId))) {
                TransferConfig.setTransferId(transferId);
                if (comeFrom == COME_FROM_RETRY || comeFrom == COME_FROM_TRANSFERCOVER) {
                    showStepUI(3);
                } else {
                    showStepUI(2);
                }

                delayQueryTransferStatus();
            } else {
                LogUtil.w(TAG, "createQRCode error");
                showStepUI(1);
            }
        } else {
            LogUtil.e(TAG, "showCodeReady " + config);
            //get config fail
            showStepUI(1);
        }
    }

    private void delayQueryTransferStatus() {
        // Uses whatever id TransferConfig holds, so it must follow showCodeReady storing one;
        // onResume and onCTAGranted call it again.
        viewModel.startStatusTimer(TransferConfig.getTransferId());
    }

    private void handleTransferStatus(int status) {
        // Status 3 marks the restore done and then leaves. From a lower step the connected view
        // (step 4) is shown for 2000 ms first; from step 4 it leaves at once.
        if (status == 3) {

            handleRestoreOk();

            if (viewModel.getCurrentStep() < 4) {
                showStepUI(4);

                Runnable r = () -> {
                    onDataStatusReady();
                };
                ThreadUtil.runOnUiThread(2000L, r);
            } else {
                onDataStatusReady();
            }
        } else if (status == 1) {

            // Status 1 shows the connected view and marks the restore done but stays on this page;
            // any other status changes nothing on screen.
            showStepUI(4);
            handleRestoreOk();
        }

        if ((status != currentTransStatusCode)) {
            currentTransStatusCode = status;
        }
    }

    private void handleRestoreOk() {
        RestoreStatusHelper.handleRestoreDone(this);
    }

    private void onDataStatusReady() {
        goNextActivity();
    }

    private void goNextActivity() {
        // Resets the shared restore helper before opening the restore status page, then finishes
        // so that back does not return to the code.
        RestoreStatusHelper.instance().reset();
        Intent intent = new Intent(this, RestoreStatusActivity.class);
        intent.putExtra("source", 0);
        startActivity(intent);
        finish();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.left_image_btn) {
            onBackClick();
        } else if (id == R.id.error_refresh) {
            startGetConfig();
        }
    }

    private void onBackClick() {
        finish();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("PAGE_START", pageStart);
    }

    @Override
    protected void onDestroy() {
        // A configuration change is not the user leaving, so timing is closed only on a real
        // destroy. The event follows the last step, and nothing is sent from steps 0 or 1.
        // Example: with pageStart 10000 and destroy at 42000, "32000" is sent.
        if (!isChangingConfigurations()) {
            if (viewModel.getCurrentStep() == 2 || viewModel.getCurrentStep() == 3) {
                V5TraceEx.INSTANCE.pageReplacement("newScan", "3",
                        "" + (System.currentTimeMillis() - pageStart));
            } else if (viewModel.getCurrentStep() == 4) {
                V5TraceEx.INSTANCE.pageReplacement("newConnected", "3",
                        "" + (System.currentTimeMillis() - pageStart));
            }
        }
        super.onDestroy();
    }

    private void showStepUI(int step) {
        // These checks read the old step, so they must run before setCurrentStep. Going from 0 to
        // 2 or 3 starts the scan timer, and going from 2 or 3 to 4 ends it and starts the
        // connected timer. Example: a code shown at 10000 ms and status 1 at 25000 ms reports
        // "15000" for the scan page, and pageStart becomes 25000.
        if ((viewModel.getCurrentStep() == 0) && (step == 2 || step == 3)) {
            pageStart = System.currentTimeMillis();
            V5TraceEx.INSTANCE
                    .pageReplacement("newScan", "2", null);
        } else if (step == 4 && (viewModel.getCurrentStep() == 2 || viewModel.getCurrentStep() == 3)) {
            V5TraceEx.INSTANCE.pageReplacement("newScan", "3",
                    "" + (System.currentTimeMillis() - pageStart));
            pageStart = System.currentTimeMillis();
            V5TraceEx.INSTANCE
                    .pageReplacement("newConnected", "2", null);
        }
        viewModel.setCurrentStep(step);

        // Steps 2 and 3 look the same. Case 4 leaves the loading, error and code views as they
        // were, because their container is hidden. Unknown steps fall back to the loading view.
        switch (step) {
            case 1:
                stepCodeContainer.setVisibility(View.VISIBLE);
                stepDataContainer.setVisibility(View.GONE);

                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.VISIBLE);
                codeView.setVisibility(View.GONE);
                break;
            case 2:
            case 3:
                stepCodeContainer.setVisibility(View.VISIBLE);
                stepDataContainer.setVisibility(View.GONE);

                loadingView.setVisibility(View.GONE);
                errorView.setVisibility(View.GONE);
                codeView.setVisibility(View.VISIBLE);
                break;
            case 4:
                stepCodeContainer.setVisibility(View.GONE);
                stepDataContainer.setVisibility(View.VISIBLE);
                break;
            case 0:
            default:
                stepCodeContainer.setVisibility(View.VISIBLE);
                stepDataContainer.setVisibility(View.GONE);

                loadingView.setVisibility(View.VISIBLE);
                errorView.setVisibility(View.GONE);
                codeView.setVisibility(View.GONE);
        }
    }

    private boolean setCodeToImage(String url) {

        // The QR is drawn square at the dimension's pixel size. An encoder exception or a null
        // bitmap gives false and leaves the image view unchanged.
        int wh = getResources().getDimensionPixelSize(R.dimen.pt_show_qr_code_view_size);
        Bitmap bmp = null;
        try {
            bmp = CodeCreator.createQRCode(url, wh, wh, null);
        } catch (Exception e) {
            LogUtil.e(e);
        }

        if (null != bmp) {
            codeView.setImageBitmap(bmp);
            return true;
        }
        return false;
    }

    @Override
    protected boolean needShowPrivacy() {
        return true;
    }
}
