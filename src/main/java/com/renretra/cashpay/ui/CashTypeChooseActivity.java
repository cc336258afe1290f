/*
 * Payment-method chooser screen. onCreate parses the intent's charge parameters into the
 * ChargeParams singleton, loads configuration and starts fetching the channel list. Picking a
 * channel passes its entry to ChannelFetcher.startPay along with a loading dialog. Results return
 * either through onBaseResult, which starts an order check on code 0, or through onActivityResult
 * and onResume via PayResumeHandler. Terminal paths in this class report through finishWithResult,
 * which calls the static resultCallback and finishes; onDestroy then clears ChargeParams.
 */
package com.renretra.cashpay.ui;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import com.renretra.cashpay.ChargeParams;
import com.renretra.cashpay.LGCashPayAPI;
import com.renretra.cashpay.LGCashPayResult;
import com.renretra.cashpay.OrderChecker;
import com.renretra.cashpay.PayManager;
import com.renretra.cashpay.base.OnWeiXinCallBack;
import com.renretra.cashpay.payment.ChannelFetcher;
import com.renretra.cashpay.payment.ConfigLoader;
import com.renretra.cashpay.payment.LoadingDialog;
import com.renretra.cashpay.payment.PayResumeHandler;
import com.renretra.cashpay.util.Logger;
import com.renretra.cashpay.util.PriceFormatter;
import com.renretra.cashpay.util.ResourceUtil;
import com.tencent.mm.opensdk.modelbase.BaseResp;

import java.util.ArrayList;
import java.util.HashMap;

public class CashTypeChooseActivity extends Activity implements OnWeiXinCallBack {

    private TextView payButton;
    TextView errorView;

    private String chargeParams;

    int payMode;
    int payType;

    LoadingDialog loadingDialog;

    /**
     * The static references let other components reach the current screen and callback; the
     * callback must be set before a result is produced, since finishWithResult skips a null
     * callback.
     */
    static Activity activityInstance;

    static LGCashPayResult resultCallback;

    private boolean chargeWechat;
    /**
     * Shared by all instances because isRapidClick is static; it holds the time of the last click
     * that was let through.
     */
    private static long lastClickTime;

    // Used by the listener classes to reach private members.
    static void selectChannel(CashTypeChooseActivity activity, int location) {
        activity.onChannelSelected(location);
    }

    static void requestChannelOrder(CashTypeChooseActivity activity, String payType) {
        activity.loadChannelOrder(payType);
    }

    public static void setResultCallback(LGCashPayResult callback) {
        resultCallback = callback;
    }

    ArrayList<HashMap<String, Object>> channelList;
    ChannelListAdapter listAdapter;

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        activityInstance = this;
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Immersive mode is turned on only when the package name contains one of the two listed
        // substrings, and onResume repeats the same check.
        if (!TextUtils.isEmpty(getPackageName())) {
            if (getPackageName().contains("com.syteza") || getPackageName().contains("com.lenovo.lsf.pay.test")) {
                setImmersiveMode(true);
            }
        }
        this.activityInstance = this;
        Logger.info("vbsdkversion", "sdk version code= 20181213  version name = V1.3");
        if (activityInstance == null) {
            finish();
        }
        setContentView(ResourceUtil.getLayoutId(activityInstance, "com_renretra_cashpay_activity_typechoose"));
        // Defaults to true when the extra is absent, and is passed on to requestOrder with each
        // channel order request.
        chargeWechat = getIntent().getBooleanExtra("chargewechat", true);
        chargeParams = getIntent().getStringExtra("charge_params");
        // ChargeParams must be filled before initViews, which reads the product name and price
        // from it.
        ChargeParams.getInstance().parse(chargeParams);
        loadConfig();
        initViews();
    }

    private void loadConfig() {
        ConfigLoader.INSTANCE.load(this);
    }

    private void initViews() {
        ((ImageView) findViewById(ResourceUtil.getId(activityInstance, "iv_back"))).
                setOnClickListener(new BackIconListener(this));

        ((TextView) findViewById(ResourceUtil.getId(activityInstance, "tv_info_name")))
                .setText(ChargeParams.getInstance().getProductName());
        ((TextView) findViewById(ResourceUtil.getId(activityInstance, "tv_info_price")))
                .setText(PriceFormatter.format(ChargeParams.getInstance().getPrice()) + " "
                        + getString(ResourceUtil.getStringId(activityInstance, "com_renretra_cashpay_choose_info_price_unit")));
        payButton = (TextView) findViewById(ResourceUtil.getId(activityInstance, "button"));
        payButton.setOnClickListener(new PayClickListener(this));
        errorView = (TextView) findViewById(ResourceUtil.getId(activityInstance, "neterror"));
        ChannelFetcher.INSTANCE.fetchChannels(this, new ChannelLoadCallback(this));

    }

    private void loadChannelOrder(String payType){
        ChannelFetcher.INSTANCE.requestOrder(this,payType,chargeWechat,new OrderCallback(this));
    }

    @SuppressLint("InlinedApi") public void setImmersiveMode(boolean immersiveMode) {
        View view = getWindow().getDecorView();
        if (view != null) {
            int flags = view.getSystemUiVisibility();
            // Sets or clears only the light-status-bar bit and keeps the other UI visibility
            // flags.
            flags = immersiveMode ? (flags | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR) : (flags & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
            view.setSystemUiVisibility(flags);
        }
    }
    /**
     * Returns true for a click within 500 ms of the last accepted click, and only accepted clicks
     * update lastClickTime. For example, clicks at 1000, 1300 and 1600 ms give false, true and
     * false, because the click at 1300 is never recorded.
     */
    public static boolean isRapidClick() {
        long time = System.currentTimeMillis();
        if (time - lastClickTime < 500) {
            return true;
        }
        lastClickTime = time;
        return false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!TextUtils.isEmpty(getPackageName())) {
            if (getPackageName().contains("com.syteza") || getPackageName().contains("com.lenovo.lsf.pay.test")) {
                setImmersiveMode(true);
            }
        }
        Logger.verbose("WXPayEntryActivity", "------onResume------");
        // onActivityResult sets resumePending for request code 200. If the returning intent
        // carries data, PayResumeHandler decides the result; otherwise the payment is reported as
        // cancelled (2). The flag is cleared on every resume, so this check runs once per return.
        if (PayResumeHandler.INSTANCE.resumePending) {
            Intent intent = getIntent();
            if (intent != null && !TextUtils.isEmpty(intent.getDataString())) {
                Logger.verbose("WXPayEntryActivity", "------onResume------getDataString:"+intent.getDataString());
                PayResumeHandler.INSTANCE.handleResume(activityInstance, resultCallback);
            }else{
                finishWithResult(2, "");
            }
        }
        PayResumeHandler.INSTANCE.resumePending = false;
    }
    public void finishWithResult(int code, String info) {
        Logger.verbose("PayManager", "callback:" + resultCallback);
        if (resultCallback != null) {
            resultCallback.onResult(code,info);
        }
        finish();
    }


    private void onChannelSelected(int location) {
        // Ignores positions outside the loaded list and calls made before the channels have
        // loaded; the entry's "type" value must be an Integer or the cast throws.
        if(channelList != null && location < channelList.size()){
            createLoadingDialog();
            HashMap<String,Object> map = channelList.get(location);
            payType = (Integer) map.get("type");
            ChannelFetcher.INSTANCE.startPay(activityInstance,map,loadingDialog);
        }
    }

    private void createLoadingDialog() {
        loadingDialog = new PrepareDialog(this, activityInstance,activityInstance.getResources()
                .getString(ResourceUtil.getStringId(this, "com_renretra_cashpay_prepare_pay")));
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }

    @Override
    public void onBackPressed() {

        super.onBackPressed();
        // Reports a cancel (2) to the caller after the default back handling.
        finishWithResult(2, "");
    }

    @Override
    public void onBaseResult(int code) {
        Logger.debug("WXPayEntryActivity", "onBaseResult statuscode = " + code);
        handlePayStatus(code);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 200) {
            PayResumeHandler.INSTANCE.resumePending = true;
            Logger.verbose("WXPayEntryActivity", "------onActivityResult------requestCode="+requestCode);
        }
    }

    private void handlePayStatus(int code) {
        // Code 0 still needs the server to confirm the order, so the outcome is left to
        // PayResultCallback. A user cancel gives 2, and any other code gives failure 1 with
        // INFO_CHANNEL_CHARGE_FAIL.
        if (code == 0) {
            new OrderChecker(this).checkOrder(PayManager.getInstance().getAppId(),
                    ChargeParams.getInstance().getOrderId(),ChargeParams.getInstance().getOrderToken(),new PayResultCallback(this));

        } else if (code == BaseResp.ErrCode.ERR_USER_CANCEL) {
            finishWithResult(2, "");
        } else {
            finishWithResult(1, LGCashPayAPI.INFO_CHANNEL_CHARGE_FAIL);
        }
    }
    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // Empties the shared ChargeParams when the screen goes away, so the next payment runs on
        // parameters parsed afresh in onCreate.
        ChargeParams.getInstance().clear();
    }

}
