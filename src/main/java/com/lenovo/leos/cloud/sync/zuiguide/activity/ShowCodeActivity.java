/*
 * Loads a transfer configuration from a server, draws a QR code pointing at its download URL
 * tagged with a fresh random transfer id, and then polls a status URL every two seconds until the
 * other device reports the transfer finished. The work starts only after the background-data
 * confirmation in onCreate accepts. The config fetch runs on ConcurrentExecutor and returns to the
 * UI thread to cache the config and call showCodeReady, which draws the code and starts polling
 * through the main handler. Each poll result goes to handleTransferStatus, which changes the
 * visible step and reschedules the poll until status 3 opens RestoreStatusActivity or the poll
 * times out. currentStepUI, currentTransStatusCode and the timeSpan marks are shared by the UI,
 * polling and tracking code.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity;

import android.Manifest;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.base.lib.ex.ApkEx;
import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.leos.cloud.lcp.common.httpclient.HttpRequestMachine;
import com.lenovo.leos.cloud.lcp.common.httpclient.URIRoller;
import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap;
import com.lenovo.leos.cloud.lcp.common.util.ConcurrentExecutor;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.TimeSpan;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.util.BackgroundDataTools;
import com.lenovo.leos.cloud.sync.common.util.NotificationUtil;
import com.lenovo.leos.cloud.sync.common.util.StringUtils;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.CodeCreator;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.RestoreStatusHelper;
import com.lenovo.leos.cloud.sync.zuiguide.activity.util.TransferConfig;

import java.io.IOException;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 页面流程: 加载合建配置，显示二维码，并查询传输完成情况
 */
public class ShowCodeActivity extends ZuiGuideBaseActivity implements View.OnClickListener {
    private static final String TAG = "ShowCodeActivity";

    
    /**
     * Values for comeFrom, read from the KEY_COME_FROM extra. In this class only RETRY and
     * TRANSFERCOVER change behaviour: they make showCodeReady skip the ready step and go straight
     * to the scan step.
     */
    public static final int COME_FROM_UNKNOWN = 0;
    public static final int COME_FROM_RETRY = 2;
    public static final int COME_FROM_TRANSFERCOVER = 3;
    // 从新机领取数据通知栏过来
    public static final int COME_FROM_NEWUSER_NOTIFY = 4;
    // 来自跳转的 activity
    public static final String KEY_COME_FROM = "comefrom";      // 跳转过来的字段
    
    
    /**
     * Page steps in display order. The numeric order matters because onCreate, onResume and
     * handleTransferStatus compare steps with >= and <; for example, polling resumes only from
     * STEP_CODE_SCAN onward, and STEP_DATA is the last step.
     */
    private static final int STEP_CODE_LOADING = 0;
    private static final int STEP_CODE_ERROR = 1;
    private static final int STEP_CODE_READY = 2;
    private static final int STEP_CODE_SCAN = 3;
    private static final int STEP_DATA = 4;
    private int currentStepUI = STEP_CODE_LOADING;
    
    /**
     * Codes read from the server's "statuscode" field. UNKNOW is never sent by the server; it is
     * used locally when the request throws or "result" is false. delayQueryTransferStatus relies
     * on the numeric order to decide which failure to track.
     */
    private static final int TRANSFER_STATUS_UNKNOW = -1;
    private static final int TRANSFER_STATUS_UNSCAN = 0;    // 未扫描二维码
    private static final int TRANSFER_STATUS_SCANED = 1;    // 已扫描二维码
    private static final int TRANSFER_STATUS_BREAK = 2;     // 传输过程中断
    private static final int TRANSFER_STATUS_READY = 3;     // 传输完成
    
    
    private View stepCodeContainer;
    private View stepDataContainer;
    private View loadingView;
    private View errorView;
    private View loadingDesc;
    private View codeDesc;
    private ImageView codeView;
    private View stepButton;
    
    private boolean uiInited;
    /**
     * The marks are "0" when config loading ends, "1" when the connection is tracked and "3" when
     * the upload is tracked. startGetConfig restarts the clock, so a retry measures only the
     * latest attempt.
     */
    private TimeSpan timeSpan=TimeSpan.start();         // 以开始获取配置为零点打点
    
    /**
     * Set and cleared on the UI thread, so a second startGetConfig call during a fetch only shows
     * the loading step and starts no new request.
     */
    private boolean getingConfig;                       // 防止重复获取配置
    /**
     * Becomes true on the first tap of the error refresh button and is never reset. It is reported
     * as "retry" in every later makeCode event.
     */
    private boolean getCodeRetried=false;
    /**
     * Last status handled. It is updated only at the end of handleTransferStatus, so inside the
     * switch it still holds the previous poll's status.
     */
    private int currentTransStatusCode=TRANSFER_STATUS_UNKNOW;
    /**
     * True while a status request is in flight. A poll that fires during that time does nothing;
     * the request in flight reschedules polling when it returns.
     */
    private boolean queryingStatus;
    
    
    private int comeFrom = COME_FROM_UNKNOWN;
    
    /**
     * Number of status requests since the status code last changed. It is sent as "loop" with the
     * connected and uploaded events.
     */
    private int loopCount=0;
    /**
     * lastStepUI and queryCount let queryTimeOut count poll attempts per step. Changing the step
     * restarts the count.
     */
    private int lastStepUI=STEP_CODE_LOADING;
    private int queryCount;
    
    // 设置2s 查询一下状态
    private static final long QUERY_INTERVAL=2000;
    // 最长等待 1800s
    private static final long MAX_QUERY_TIME=1000*60*30;
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.zuiguide_showcode);
        initUI();
        // comeFrom must be set before showCodeReady runs. That is ensured here because
        // showCodeReady is reached only through the confirmation callback below.
        parseIntent(getIntent());
        // The config fetch and the permission request wait for this confirmation. If the user
        // declines, the page closes without fetching anything.
        BackgroundDataTools.CTAConfirmTitle(this, new BackgroundDataTools.ConfirmEven() {
            @Override
            public void nogo() {
                if (!isFinishing()) {
                    finish();
                }
            }

            @Override
            public void go() {
                // Runs the start sequence on the UI thread, where the view fields and the
                // getingConfig and currentStepUI flags are touched.
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        startGetConfig();
                        checkSmsermission();
                        // A cached config lets startGetConfig reach the scan step synchronously.
                        // The extra call is harmless because delayQueryTransferStatus removes any
                        // pending poll before posting, although it does add one to queryCount.
                        if (currentStepUI >= STEP_CODE_SCAN) {
                            delayQueryTransferStatus();
                        }
                    }
                });
            }
        }, getString(R.string.permisson_notify_title_other));

    }
      

    private void parseIntent(Intent intent) {
        if(intent!=null){
        	comeFrom = intent.getIntExtra(KEY_COME_FROM, COME_FROM_UNKNOWN);
        }
        LogUtil.d(TAG, "come from:"+comeFrom);
        
    }



    @Override
    protected void initUI() {
        // Repeat calls return early, so listeners are attached and views are looked up only once.
        if (uiInited) {
            return;
        }
        uiInited = true;
        stepCodeContainer = findViewById(R.id.step_code);
        stepDataContainer = findViewById(R.id.step_data);
        
        findViewById(R.id.left_image_btn).setOnClickListener(this);
        loadingView = findViewById(R.id.loading_view);
        errorView = findViewById(R.id.error_view);
        loadingDesc = findViewById(R.id.loading_desc);
        codeDesc = findViewById(R.id.code_desc);

        stepButton = findViewById(R.id.step_btn);
        stepButton.setOnClickListener(this);
        codeView = (ImageView) findViewById(R.id.iv_code);

        findViewById(R.id.error_refresh).setOnClickListener(this);
        
        
    }

    @Override
    protected void onResume() {
        super.onResume();
        // onPause removed the pending poll, so it is restarted here, but only when background data
        // is enabled and the code has reached the scan step or later.
        if(BackgroundDataTools.isEnable()){
            if(currentStepUI>=STEP_CODE_SCAN){
                delayQueryTransferStatus();
            }
        }
        trackService.trackPageResume(this.getPageName(), null);
        NotificationUtil.cancelNotification(this, 3001);
        
    }

    @Override
    protected void onPause() {
        super.onPause();
        trackService.trackPagePause(this.getPageName());
        // Cancelling the pending poll stops the loop while the page is paused. A request already
        // in flight still completes, but queryTransferStatus drops its result unless the page is
        // resumed.
        HandlerHelper.getMainHandler().removeCallbacks(queryTransferStatusRunnable);
    }

    @Override
    protected void onStop() {
        super.onStop();
    }
    
    /**
     * Asks for contacts, call-log and storage write/read permissions. Both callbacks do nothing,
     * so the outcome does not change the page flow.
     */
    private void checkSmsermission() {
        String[] permission = new String[]{
                Manifest.permission.WRITE_CONTACTS,
                Manifest.permission.WRITE_CALL_LOG,
                Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE
        };
        PermissionM.checkGranted_OrRequest(this, new PermissionM.PermissionCallBack() {
            @Override
            public void onGranted() {
            }

            @Override
            public void onDenied() {
            }
        }, permission);

    }
    
    /**
     * With a cached config this goes straight to showCodeReady, so a retry after an earlier
     * success only draws a new code with a new transfer id. Otherwise it shows the loading step
     * and fetches the config in the background.
     */
    private void startGetConfig() {
        timeSpan=TimeSpan.start();
        
        if(TransferConfig.hasCachedConfig()){
            showCodeReady();
            return ;
        }

        showStepUI(STEP_CODE_LOADING);
        if(!getingConfig){
            getingConfig=true;
            ConcurrentExecutor.execute(new Runnable() {
                @Override
                public void run() {
                    // The fields keep their defaults if "result" is false or parsing throws.
                    // Because getString throws on a missing key, fields after a missing key stay
                    // unset; reporturl uses optString and may be absent without error.
                    final TransferConfig transferConfig=new TransferConfig();
                    try {
                        JSONObject json=getConfigJson();
                        if(json.optBoolean("result", false)){
                            JSONObject data = json.getJSONObject("data");
                            transferConfig.syncitDownloadUrl = data.getString("syncitdldurl");
                            transferConfig.queryUrl =  data.getString("queryurl");
                            transferConfig.reportUrl =  data.optString("reporturl");
                            transferConfig.revertFileUrl = data.getString("reverturl");
                        }
                    } catch (Exception e) {
                        LogUtil.w(e);
                    }
                    ThreadUtil.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Only a config that passes TransferConfig.valid is cached.
                            // showCodeReady runs either way and shows the error step when nothing
                            // is cached.
                            if(TransferConfig.valid(transferConfig)){
                                TransferConfig.setCachdeConfig(transferConfig);
                            }
                            getingConfig=false;
                            showCodeReady();
                        }
                    });
                    
                }
            });
        }
    }
    
    /**
     * Records mark "0", so time is the config-loading duration since startGetConfig. Each call
     * builds a new UUID, making every displayed code a separate transfer. The id is stored with
     * TransferConfig.setTransferId only after the bitmap is built, so polling always queries the
     * id shown on screen.
     */
    private void showCodeReady() {
        timeSpan.record("0");
        long time = timeSpan.span("0");
        
        if(TransferConfig.hasCachedConfig()){
            String transferId = UUID.randomUUID().toString();
            boolean setCodeSuccess = setCodeToImage(StringUtils.appendArgToUrl(TransferConfig.getCachdeConfig().syncitDownloadUrl,"transferid",transferId));
            if(setCodeSuccess){
                TransferConfig.setTransferId(transferId);
                
                // 从 retry 过来或者直接从信号传输架覆盖过来的，直接请求读取数据步骤
                if (comeFrom == COME_FROM_RETRY || comeFrom == COME_FROM_TRANSFERCOVER) { 
                    showStepUI(STEP_CODE_SCAN);
                } else {
                    showStepUI(STEP_CODE_READY);
                }
                
                // Polling starts even at the ready step, before the user taps the step button, so
                // a scan can be detected early.
                delayQueryTransferStatus();
                
                trackQrCode(true, "", time, getCodeRetried, transferId);
            }else{
                showStepUI(STEP_CODE_ERROR);
                trackQrCode(false, "gen img failed", time, getCodeRetried, transferId);
            }
            
        }else{
            showStepUI(STEP_CODE_ERROR);
            
            trackQrCode(false, "getConfig failed", time, getCodeRetried,"");
        }
    }
    
    /**
     * Requests the config for the reverter role with the app version code. Network and JSON errors
     * propagate to the catch in startGetConfig.
     */
    private JSONObject getConfigJson() throws IOException, JSONException{
        String  uriTemplate="https://api.example/onekeymigt/v1/getconfig?role=reverter&cver=" + ApkEx.getVersionCode();        
        URIRoller.DefaultURIRoller uriRoller=new URIRoller.DefaultURIRoller(uriTemplate);
        HttpRequestMachine httpRequestMachine=new HttpRequestMachine();
        String json=httpRequestMachine.getForText(uriRoller);
        return new JSONObject(json);
    }
    
    /**
     * A single instance is kept so removeCallbacks can cancel exactly the pending poll.
     */
    private Runnable queryTransferStatusRunnable=new Runnable() {
        
        @Override
        public void run() {
            queryTransferStatus();
        }
    };
    
    
    /**
     * Switching to the scan step makes queryTimeOut restart its count at the next call, giving
     * this step its own full waiting time.
     */
    private void onStepButtonClick() {
        showStepUI(STEP_CODE_SCAN);
        delayQueryTransferStatus();
    }
    
    
    
    /**
     * On timeout, one failure event is tracked according to how far the transfer got: status below
     * 1 tracks a connected failure, and status 1 or 2 tracks an uploaded failure. Nothing is
     * posted after that, so polling stops until onResume or a user action schedules it again.
     */
    private void delayQueryTransferStatus() {
        
        if(queryTimeOut()){
            if(currentTransStatusCode<TRANSFER_STATUS_SCANED){
                trackConnected(false, "timeOut");
            }else if(currentTransStatusCode<TRANSFER_STATUS_READY){
                trackReady(false, "timeOut");
            }
            return ;
        }
        
        // Removing the runnable before posting keeps at most one poll queued, however many paths
        // call this method.
        HandlerHelper.getMainHandler().removeCallbacks(queryTransferStatusRunnable);
        HandlerHelper.getMainHandler().postDelayed(queryTransferStatusRunnable, QUERY_INTERVAL);
    }
    
    /**
     * Counts calls, not elapsed time, and increments on every call. With 1,800,000 ms / 2000 ms =
     * 900, the 901st call in the same step returns true, so each step allows up to 900 scheduled
     * polls.
     */
    private boolean queryTimeOut() {
        if(lastStepUI!=currentStepUI){
            lastStepUI=currentStepUI;
            queryCount=0;
        }
        queryCount++;
        return (queryCount*QUERY_INTERVAL>MAX_QUERY_TIME);
    }

    private void queryTransferStatus() {
        if(!queryingStatus){
            queryingStatus =true;
            // loopCount grows for each request actually sent. Polls skipped because a request is
            // in flight are not counted.
            loopCount++;
            // The id is read on the UI thread before the background request, so the whole request
            // uses one id.
            final String transferId = TransferConfig.getTransferId();

            ConcurrentExecutor.execute(new Runnable() {
                
                @Override
                public void run() {
                    // The status stays UNKNOW when the request or parsing throws or "result" is
                    // false. handleTransferStatus treats that as "try again later".
                    int statusTemp=TRANSFER_STATUS_UNKNOW;
                    try {
                        JSONObject json=getTransferStatusJson(transferId);
                        if(json.getBoolean("result")){
                            statusTemp = json.getInt("statuscode");
                         }
                    } catch (Exception e) {
                        LogUtil.w(e);
                    }
                    final int statusCode=statusTemp;
                    ThreadUtil.runOnUiThread(new Runnable() {

                        @Override
                        public void run() {
                        	// The flag is cleared before the resume check so polling can run again
                        	// after onResume, even when this result is dropped.
                        	queryingStatus = false;
                            if(isPageRusumed()){
                                handleTransferStatus(statusCode);
                            }
                        }
                    });
                    
                }
            });
            
        }
    }

    /**
     * Builds the status URL from the cached queryUrl and appends the transfer id, version code and
     * device id as query parameters. It depends on a cached config, which showCodeReady required
     * before polling started.
     */
    private JSONObject getTransferStatusJson(String transferId) throws IOException, JSONException{
        String  uriTemplate=TransferConfig.getCachdeConfig().queryUrl 
                + "?transferid=" + transferId + "&cver="+ApkEx.getVersionCode()+"&deviceid="+LsfWrapper.getDeviceId();
        URIRoller.DefaultURIRoller uriRoller=new URIRoller.DefaultURIRoller(uriTemplate);
        HttpRequestMachine httpRequestMachine=new HttpRequestMachine();
        
        
        String json=httpRequestMachine.getForText(uriRoller);
                
        return new JSONObject(json);
    }
    
    /**
     * UNKNOW, UNSCAN, BREAK and any unlisted code only reschedule the poll. SCANED moves to the
     * data step and keeps polling. READY ends polling by leaving the page. Example: statuses 0, 0,
     * 0, then 1 track a connected event with loop 3, because loopCount was reset to 0 after the
     * first 0 and counted up to 3 by the poll that returned 1.
     */
    private void handleTransferStatus(int statusCode){
        switch (statusCode) {
        
        case TRANSFER_STATUS_UNKNOW:
            delayQueryTransferStatus();
            break;
            
        case TRANSFER_STATUS_UNSCAN:
            delayQueryTransferStatus();
            break;
        // The connected event is tracked only before the data step is shown; the other calls run
        // on every poll that returns 1.
        case TRANSFER_STATUS_SCANED:
            
            if(currentStepUI<STEP_DATA){
                trackConnected(true, "");
            }
            showStepUI(STEP_DATA);
            // Called on every SCANED poll and again on READY, so
            // RestoreStatusHelper.handleRestoreDone may run many times for one transfer.
            handleRestoreOk();
            delayQueryTransferStatus();
            break;
            
        case TRANSFER_STATUS_BREAK:
            // 传输中断时继续查询
            delayQueryTransferStatus();
            
            break;
        case TRANSFER_STATUS_READY:
            
            // Upload time is measured from mark "1" to mark "3".
            trackReady(true, "");
            handleRestoreOk();
            // If the code step is still showing, the data step is displayed for 2000 ms before
            // leaving; otherwise the page leaves at once. Neither branch reschedules the poll.
            if(currentStepUI<STEP_DATA){
                showStepUI(STEP_DATA);
                ThreadUtil.runOnUiThread(2000L, new Runnable() {
                    @Override
                    public void run() {
                        onDataStatusReady();
                    }
                });
            }else{
                onDataStatusReady();
            }
            break;

        default:
            delayQueryTransferStatus();
            break;
        }
        
        // Resetting here makes loopCount count only the requests made since the status last
        // changed.
        if(statusCode!=currentTransStatusCode){
            loopCount=0;
            currentTransStatusCode=statusCode;
        }
    }
    
    /**
     * 已经收到的数据开始执行恢复
     */
    private void handleRestoreOk() {
        RestoreStatusHelper.handleRestoreDone(this);
    }

    private void onDataStatusReady() {
        goNextActivity();
    }

    private void goNextActivity() {
        // Clears the shared RestoreStatusHelper state before the status screen opens. finish()
        // means Back from that screen does not return to the QR code.
        RestoreStatusHelper.instance().reset();
        Intent intent=new Intent(this, RestoreStatusActivity.class);
        intent.putExtra("source", 0);
        startActivity(intent);
        finish();
    }

    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.left_image_btn:
            trackService.trackEvent("Z1_BASE_ACT_CLICK_LEFT_BTN", getClass().getSimpleName(), 0, 0);
        	onBackClick();
            break;
        case R.id.step_btn:
            trackClickNext();
            onStepButtonClick();
            break;
            
        case R.id.error_refresh:
            trackClickRetry();
            // Marks the attempt as a retry for tracking, then reruns the fetch. A cached config
            // skips the request and only draws a new code.
            getCodeRetried=true;
            startGetConfig();
            break;

        default:
            break;
        }
    }


    private void onBackClick() {
        finish();
    }
    
    /**
     * currentStepUI is set before the views change because queryTimeOut and the polling checks
     * read it. Unknown values fall into the loading case. STEP_DATA only swaps the two containers
     * and leaves the inner views as they were.
     */
    private void showStepUI(int stepUI) {
        currentStepUI=stepUI;
        switch (stepUI) {
        case STEP_CODE_READY:
            stepCodeContainer.setVisibility(View.VISIBLE);
            stepDataContainer.setVisibility(View.GONE);
            
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            codeView.setVisibility(View.VISIBLE);
            
            loadingDesc.setVisibility(View.VISIBLE);
            codeDesc.setVisibility(View.GONE);
            
            stepButton.setVisibility(View.VISIBLE);
            stepButton.setEnabled(true);
            
            break;
        
        case STEP_CODE_ERROR:
            stepCodeContainer.setVisibility(View.VISIBLE);
            stepDataContainer.setVisibility(View.GONE);
            
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.VISIBLE);
            codeView.setVisibility(View.GONE);
            
            loadingDesc.setVisibility(View.VISIBLE);
            codeDesc.setVisibility(View.GONE);
            
            stepButton.setVisibility(View.VISIBLE);
            stepButton.setEnabled(false);
            
            break;
        case STEP_CODE_LOADING:
        default:
            stepCodeContainer.setVisibility(View.VISIBLE);
            stepDataContainer.setVisibility(View.GONE);
            
            loadingView.setVisibility(View.VISIBLE);
            errorView.setVisibility(View.GONE);
            codeView.setVisibility(View.GONE);
            
            loadingDesc.setVisibility(View.VISIBLE);
            codeDesc.setVisibility(View.GONE);
            
            stepButton.setVisibility(View.VISIBLE);
            stepButton.setEnabled(false);
            
            break;
        case STEP_CODE_SCAN:
            stepCodeContainer.setVisibility(View.VISIBLE);
            stepDataContainer.setVisibility(View.GONE);
            
            loadingView.setVisibility(View.GONE);
            errorView.setVisibility(View.GONE);
            codeView.setVisibility(View.VISIBLE);
            
            loadingDesc.setVisibility(View.GONE);
            codeDesc.setVisibility(View.VISIBLE);
            
            stepButton.setVisibility(View.GONE);
            
            break;
        
        case STEP_DATA:
            stepCodeContainer.setVisibility(View.GONE);
            stepDataContainer.setVisibility(View.VISIBLE);
            
            break;
        }
    }
    
    
    private boolean setCodeToImage(String url) {
        // Draws a square code of the dimension size. Any exception or a null bitmap returns false
        // and leaves the previous image in place.
        int codeSize=getResources().getDimensionPixelSize(R.dimen.zuiguide_code_size);
        Bitmap bitmap=null;
        try {
            bitmap=CodeCreator.createQRCode(url, codeSize, codeSize, null);
        } catch (Exception e) {
            LogUtil.e(e);
        }
        
        if(bitmap!=null){
            codeView.setImageBitmap(bitmap);
            return true;
        }else{
            return false;
        }
    }
    
    
    // ========================================= tracker ========================================
    private void trackQrCode(boolean success, String reason, long time, boolean retry, String transferId) {
        // The boolean flags are sent as "1" or "0". chphsid is the generated transfer id, or empty
        // when no config was available.
        TrackParamMap param=new TrackParamMap();
        param.putExtra("pc", this.getPageName());
        param.putExtra("rc", String.valueOf(success?1:0));
        param.putExtra("rm", reason);
        param.putExtra("time", ""+time);
        param.putExtra("retry", String.valueOf(retry?1:0));
        param.putExtra("chphsid", transferId);
        
        trackService.trackEvent("R", "makeCode", param);
    }
    
    private void trackClickNext() {
        TrackParamMap param=new TrackParamMap();
        param.putExtra("pc", this.getPageName());
        param.putExtra("chphsid", TransferConfig.getTransferId());
        trackService.trackEvent("C", "next", param);
    }
    
    private void trackClickRetry() {
        TrackParamMap param=new TrackParamMap();
        param.putExtra("pc", this.getPageName());
        trackService.trackEvent("C", "retry", param);
    }
    
    private void trackConnected(boolean success, String reason) {
        // Connection time runs from mark "0" (config loaded) to mark "1".
        timeSpan.record("1");
        trackTransferStatus("connected", timeSpan.span("0","1"), loopCount,success, reason);
    }
    
    private void trackReady(boolean success, String reason) {
        // Records mark "3" each time it is called, including on a timeout failure.
        timeSpan.record("3");
        trackTransferStatus("uploaded", timeSpan.span("1","3"), loopCount,success, reason);
    }
    
    private void trackTransferStatus(String action, long time, int loop, boolean success, String reason) {
        // Shared payload for the connected and uploaded events, tagged with the current transfer
        // id.
        TrackParamMap param=new TrackParamMap();
        param.putExtra("pc", this.getPageName());
        param.putExtra("rc", success?"1":"0");
        param.putExtra("rm", reason);
        param.putExtra("time", ""+time);
        param.putExtra("loop", String.valueOf(loop));
        param.putExtra("chphsid", TransferConfig.getTransferId());
        trackService.trackEvent("R", action, param);
    }
    
    @Override
    protected String getPageName() {
        return "connectOldPhone";
    }

    @Override
    protected TrackParamMap getTrackParamMap() {
        return null;
    }
}
