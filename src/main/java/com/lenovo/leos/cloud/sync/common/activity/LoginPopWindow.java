/*
 * Hosts a login dialog screen offering a phone-account login and a WeChat login, then sends the
 * user on to the page chosen by the "type" intent extra. The account path may first ask for
 * GET_ACCOUNTS, then asks the view model to check login state. The WeChat path sets a static flag
 * that onResume reads when the user comes back. Both paths end in onLoginResult, which may run a
 * user check before showActivity opens the target page. The same "type" also picks the tracking
 * source tag that getFrom gives to each page-view, click and login event.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.permission.PermissionM;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.MainV5Activity;
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper;
import com.lenovo.leos.cloud.sync.UIv5.V5Conf;
import com.lenovo.leos.cloud.sync.UIv5.util.V5Misc;
import com.lenovo.leos.cloud.sync.appv2.activity.AppMainActivityV56;
import com.lenovo.leos.cloud.sync.calllog.activity.CalllogMainActivity;
import com.lenovo.leos.cloud.sync.clouddisk.CloudMainActivity;
import com.lenovo.leos.cloud.sync.common.LiveDataKt;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.ad.AdViewModel;
import com.lenovo.leos.cloud.sync.common.model.BaseEntryViewModel;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.contact.activity.v5.ContactMainActivityV2;
import com.lenovo.leos.cloud.sync.onekey.activity.CloudOnekeyBackupActivity;
import com.lenovo.leos.cloud.sync.onekey.activity.CloudOnekeyRestoreActivity;
import com.lenovo.leos.cloud.sync.photo.activity.PhotoMainActivityV6;
import com.lenovo.leos.cloud.sync.photo.activity.PhotosBackupActivity;
import com.lenovo.leos.cloud.sync.smsv2.activity.SmsMainActivity;
import com.lenovo.leos.cloud.sync.verify.VerifyUserHelper;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import kotlin.jvm.JvmClassMappingKt;

import org.koin.androidx.viewmodel.koin.KoinExtKt;
import org.koin.core.context.KoinContextHandler;

public class LoginPopWindow extends SyncReaperActivity implements View.OnClickListener {
    /**
     * Values of the "type" int extra; when the extra is missing, type is 0, which matches none of
     * them and falls to the default branches.
     */
    public static final int HOME_PAGE = 1;
    public static final int CONTACT = 2;
    public static final int MESSAGE = 3;
    public static final int PHOTO = 4;
    public static final int CALLLOG = 5;
    public static final int APP = 6;
    public static final int ALL_BACK = 7;
    public static final int ALL_RESTORE = 8;
    public static final int INTRODUCE = 9;
    public static final int CONTACT_CHANGE = 10;
    public static final int PHOTO_MAIN = 11;
    public static final int CLOUD_DISK = 12;
    private static final String TAG ="LoginPopWindow";
    /**
     * Created and registered once in onCreate; startWeixinLogin skips the WeChat call while it is
     * null.
     */
    private IWXAPI api = null;
    /**
     * Time of the last click that isDoubleClick accepted or rejected; it starts at 0, so the first
     * click is never treated as a double click.
     */
    private Long lastClickTime=0L;
    /**
     * Set by tranceLoginStart in onCreate; tranceLoginEnd subtracts it to report how long the
     * screen was open.
     */
    private Long timeStamp=0L;
    /**
     * Static so that it outlives this instance while the WeChat screen is in front;
     * startWeixinLogin sets it and onResume reads and clears it.
     */
    public static boolean isWeixinLogin = false;
    private RelativeLayout weiXinLogin;
    private TextView lenovoLogin;
    /**
     * Flips on each half-account check in onLoginResult: false opens the bind page, true logs out
     * and shows the dialog again.
     */
    private Boolean showBindPage = false;
    private View rootView;
    private int type;
    public static final String SERVICE_ITEM_URL ="https://agreement.example/android/html/agreement.html";
    public static final String PRIVACY_URL = "file:///android_asset/www/privacy.html";
    private AdViewModel viewModel;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.login_window);
        // The view model comes from the Koin container; its login state feeds
        // onCheckAccountResult.
        viewModel = KoinExtKt.getViewModel(KoinContextHandler.INSTANCE.get(), this,
                JvmClassMappingKt.getKotlinClass(AdViewModel.class), null, null);
        viewModel.getLoginState().observe(this, this::onCheckAccountResult);
        type = getIntent().getIntExtra("type", 0);
        // onCreate runs once per instance, so this check only guards against a second create of
        // the API object.
        if (null == api) {
            api = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);
            api.registerApp("YOUR_WECHAT_APP_ID");
        }
        tranceLoginStart(type);
        initView();
    }

    @Override
    public void onBackPressed() {
        // While a user is logged in, back does nothing, so the dialog only closes through the
        // close controls or after navigation.
        if (!LsfWrapper.isUserLogin(this)) {
            super.onBackPressed();
        }
    }

    private void initView() {
        TextView policy = (TextView) findViewById(R.id.pop_window_policy_txt);
        ImageView close = (ImageView)findViewById(R.id.login_window_close);
        weiXinLogin = (RelativeLayout) findViewById(R.id.pop_window_weixinLogin_layout);
        lenovoLogin = (TextView)findViewById(R.id.pop_window_login_btn);
        RelativeLayout login_close_relayout = (RelativeLayout) findViewById(R.id.login_close_relayout);
        // Pads hide the close row; the close image still closes the dialog.
        login_close_relayout.setVisibility(getResources().getBoolean(R.bool.is_pad) ? View.GONE : View.VISIBLE);
        rootView = findViewById(R.id.root);
        // The policy text holds HTML links whose ids pick the page: "jump:to:privacy" opens the
        // local privacy page and "jump:to:policy" opens the service terms; any other id is
        // ignored.
        V5Misc.onClickLinkInHtml(policy, getString(R.string.splash_policy), id -> {
            if ("jump:to:privacy".equals(id)) {
                IntentUtil.onClickGoTarget(this, PRIVACY_URL);
            } else if ("jump:to:policy".equals(id)) {
                IntentUtil.onClickGoTarget(this, SERVICE_ITEM_URL);
            }

        });
        close.setOnClickListener(this);
        weiXinLogin.setOnClickListener(this);
        lenovoLogin.setOnClickListener(this);
        login_close_relayout.setOnClickListener(this);
        // Must run after the listeners are set, since it may change the id that onClick switches
        // on.
        changeToWeixinIfNeed();
    }

    /**
     * 若intent 中携带Weixin参数，代表需要显示微信登录
     */
    private void changeToWeixinIfNeed(){
        if(getIntent().getBooleanExtra("Weixin",false)){
            lenovoLogin.setText(R.string.v54_weixin_login);
            // Giving the account button the WeChat layout's id sends its clicks to the WeChat case
            // in onClick.
            lenovoLogin.setId(R.id.pop_window_weixinLogin_layout);
        }
    }

    @Override
    public void onClick(View v) {
        // Views are told apart by id, so a button whose id was swapped in changeToWeixinIfNeed
        // takes the WeChat case.
        switch (v.getId()) {
            case R.id.login_close_relayout:
            case R.id.login_window_close:
                finish();
                break;
            case R.id.pop_window_weixinLogin_layout:
                startWeixinLogin();
                break;
            case R.id.pop_window_login_btn:
                startLenovoLogin();
                break;
        }
    }

    @Override
    protected void onCheckAccountResult(BaseEntryViewModel.LoginState state) {
        // After the base class handles the result, the login-state observer is cleared for this
        // owner and this method is observed again.
        super.onCheckAccountResult(state);
        LiveDataKt.clear(viewModel.getLoginState(), this);
        viewModel.getLoginState().observe(this, this::onCheckAccountResult);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // startWeixinLogin sets this custom bean flag to false, so this branch runs only after a
        // WeChat login attempt from this screen.
        boolean isContact = LenovoIDApi.getCustomBean(this, "contact.cloud.lps.lenovo.com").is_contect_apk;
        if(!isContact && isWeixinLogin){
            onLoginResult();
            // Reset so the result is handled once, not again on each later resume.
            isWeixinLogin = false;
        }
    }

    private void onLoginResult() {
        // The dialog is hidden while the account outcome is worked out and shown again if the flow
        // goes back to login.
        if (LsfWrapper.isUserLogin(this)) {
            rootView.setVisibility(View.GONE);
            // A saved WeChat account binding means the login is complete, and it is reported as a
            // successful WeChat login.
            boolean isBindAccount = SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false);

            if (isBindAccount) {
                ToastUtil.showMessage(this,R.string.v54_tryout_login_success);
                extraEvent(true,type,"weixin");
                checkVerifyEnable();
            } else if (SettingTools.readBoolean("V54_IS_HALF_COUNT",false)) {
                // isHalfAccount runs on a worker thread, and all view and toast work is posted
                // back to the UI thread.
                ThreadUtil.runOnNewThread(() -> {
                    if (LsfWrapper.isHalfAccount(LoginPopWindow.this)) {
                        ThreadUtil.runOnUiThread(() -> {
                            // The first pass opens the account page to finish binding; when the
                            // user comes back still half-bound, the second pass logs out and shows
                            // the dialog again. For example, false → bind page, then true →
                            // logout, then false again.
                            if (showBindPage) {
                                boolean isSuccess = LenovoIDApi.setLogout(LoginPopWindow.this);
                                if (isSuccess) {
                                    rootView.setVisibility(View.VISIBLE);
                                }
                                showBindPage = false;
                            } else {
                                // onThirdLoginListener is not a field of this class, so it comes
                                // from the base activity.
                                LsfWrapper.showAccountPage(LoginPopWindow.this,
                                    "contact.cloud.lps.lenovo.com", onThirdLoginListener);
                                showBindPage = true;
                            }
                        });
                    } else {
                        ThreadUtil.runOnUiThread(()->{
                            ToastUtil.showMessage(this,R.string.v54_tryout_login_success);
                            checkVerifyEnable();
                        });
                    }
                });

            } else {
                ToastUtil.showMessage(this,R.string.v54_tryout_login_success);
                checkVerifyEnable();
            }
        } else {
            rootView.setVisibility(View.VISIBLE);
            // On a failed login the WeChat binding mark is dropped, so the next result does not
            // take the bound branch.
            SettingTools.remove("V54_WE_CHAT_AUTHENTICATE");
        }
    }

    private void startWeixinLogin() {
        // Lowering this flag lets onResume treat the next return to this screen as the end of a
        // WeChat login.
        LenovoIDApi.getCustomBean(this, "contact.cloud.lps.lenovo.com").is_contect_apk = false;
        if (LsfWrapper.isUserLogin(this)) {
            LogHelper.d(TAG, "startWeixinLoginuser has login");
        }else {
            // Taps within 500 ms of the previous one are ignored, which keeps the WeChat screen
            // from opening twice.
            if (api != null && !isDoubleClick()) {
                // The flag holds whatever startWeChatLogin returns, so if it returns false
                // onResume will not handle a result.
                isWeixinLogin = ThirdLoginHelper.startWeChatLogin(this, api);
                btnEvent(type,"weixin");
            }
        }
    }

    @Override
    public void onPermissionResult(String[] permissions, Boolean[] grantResults) {
        super.onPermissionResult(permissions, grantResults);
        boolean isAccount = false;
        // Only results of a request that includes GET_ACCOUNTS belong to the account login; other
        // permission results are left to the base class.
        for(String str : permissions){
            if ("android.permission.GET_ACCOUNTS".equals(str)) {
                isAccount = true;
                break;
            }
        }
        if (!isAccount) {
            return;
        }
        // A single denied permission fails the login, adds a failure event and stops; only when
        // all are granted does the login check go on.
        for (Boolean item : grantResults) {
            if (!item) {
                ToastUtil.showMessage(this, R.string.login_fail);
                extraEvent(false, type, "lenovo");
                return;
            }
        }
        viewModel.checkAccountLoginState("contact.cloud.lps.lenovo.com", this);
    }

    private void startLenovoLogin() {
        btnEvent(type,"Login");
        // Where account permission applies, the login check waits for onPermissionResult;
        // otherwise it starts at once.
        if (PermissionM.isAccountSupport(this)) {
            requestPermissions(new String[]{"android.permission.GET_ACCOUNTS"}, false);
        } else {
            viewModel.checkAccountLoginState("contact.cloud.lps.lenovo.com", this);
        }
    }

    @Override
    protected void onLoginSuccess(String userId, String authST) {
        super.onLoginSuccess(userId, authST);
        LogUtil.d(TAG, "onSuccess " + userId);
        // onLoginResult runs before the success event, so the event is still recorded after it has
        // started navigation.
        onLoginResult();
        extraEvent(true,type,"lenovo");
    }

    @Override
    protected void onLoginFailed(int result, String msg){
        super.onLoginFailed(result, msg);
        ToastUtil.showMessage(this,R.string.login_fail);
        extraEvent(false,type,"lenovo");
    }

    @Override
    protected void onServerUnReachable() {
        super.onServerUnReachable();
        extraEvent(false,type,"lenovo");
        ToastUtil.showMessage(this,R.string.login_fail);
    }

    @Override
    protected boolean emptyActivity() {
        return true;
    }

    private void extraEvent(boolean isSuccess, int type, String login_type){
        // "0" marks a first entry and "1" a later one; the status argument is "T" on success and
        // "F" on failure.
        String needGuide = V5Conf.INSTANCE.isFirstIn() ? "0" : "1";
        String from = getFrom(type);

        if (isSuccess) {
            V5TraceEx.INSTANCE.extraEvent("__LOGIN__", "T",
                needGuide, "Wel_Login", from, login_type);
        } else {
            V5TraceEx.INSTANCE.extraEvent("__LOGIN__", "F",
                needGuide, "Wel_Login", from, login_type);
        }
    }

    @Override
    protected void onDestroy() {
        // The end event is sent before super.onDestroy, and it reports the milliseconds since
        // onCreate, e.g. 12000 for a screen open for 12 seconds.
        tranceLoginEnd(type);
        super.onDestroy();
        // If no one logged in, the custom bean flag goes back to true so that onResume of a later
        // dialog does not act on a WeChat login it did not start.
        if (!LsfWrapper.isUserLogin()) {
            LenovoIDApi.getCustomBean(this, "contact.cloud.lps.lenovo.com").is_contect_apk = true;
        }

    }

    private void checkVerifyEnable() {
        Bundle extra = new Bundle();
        // getNextPageWithExtra fills the bundle with ReturnTarget, so the verify helper gets the
        // same target page that showActivity would open.
        String nextPage = getNextPageWithExtra(extra);
        VerifyUserHelper.INSTANCE.isNeedVerify(this, true, nextPage, extra,
            it -> {
                // A null result counts as false, so no verification leads to finishing without
                // opening a target page.
                if (it != null && it) {
                    showActivity();
                } else {
                    SettingTools.saveBoolean("app_first_entry",true);
                    Intent intent = new Intent();
                    intent.setAction("V54_FINISH_ACTIVITY");
                    // Other screens listening for "V54_FINISH_ACTIVITY" can close too before this
                    // dialog finishes.
                    sendBroadcast(intent);
                    finish();
                }
                // The callback is a Kotlin function returning Unit, so Java has to return null.
                return null;
            });
    }

    private String getNextPageWithExtra(Bundle extra) {
        String page;
        // Every target gets ReturnTarget "main", the same extra showActivity puts on its intents.
        extra.putString("ReturnTarget","main");
        if (type == HOME_PAGE) {
            page = "com.lenovo.leos.cloud.sync.UIv5.MainV5Activity";
        } else if (type == CONTACT) {
            page = "com.lenovo.leos.cloud.sync.contact.activity.v5.ContactMainActivityV2";
        } else if (type == MESSAGE) {
            page = "com.lenovo.leos.cloud.sync.smsv2.activity.SmsMainActivity";
        }else if(type == PHOTO){
            page = "com.lenovo.leos.cloud.sync.photo.activity.PhotoMainActivityV6";
        }else if(type == CALLLOG){
            page = "com.lenovo.leos.cloud.sync.calllog.activity.CalllogMainActivity";
        }else if(type == APP){
            page = AppMainActivityV56.class.getCanonicalName();
        }else if(type == ALL_BACK){
            page = "com.lenovo.leos.cloud.sync.onekey.activity.CloudOnekeyBackupActivity";
        }else if(type == ALL_RESTORE){
            page = "com.lenovo.leos.cloud.sync.onekey.activity.CloudOnekeyRestoreActivity";
        }else if(type == INTRODUCE){
            page = "com.lenovo.leos.cloud.sync.UIv5.MainV5Activity";
        }else if(type == CONTACT_CHANGE){
            page = "com.lenovo.leos.cloud.sync.contact.activity.v5.ContactMainActivityV2";
        }else if(type == CLOUD_DISK){
            page = CloudMainActivity.class.getCanonicalName();
        }else {
            page = "com.lenovo.leos.cloud.sync.UIv5.MainV5Activity";
        }
        return page;
    }

    private void showActivity(){
        // The first-entry flag is saved before navigation, on this path as well as in the verify
        // callback's else branch.
        SettingTools.saveBoolean("app_first_entry",true);
        Intent intent = null;
        if (type == HOME_PAGE) {
            intent = new Intent(LoginPopWindow.this, MainV5Activity.class);
            intent.putExtra("ReturnTarget","main");
            startActivity(intent);
        } else if (type == CONTACT) {
            intent = new Intent(LoginPopWindow.this, ContactMainActivityV2.class);
            intent.putExtra("ReturnTarget","main");
            startActivity(intent);
        } else if (type == MESSAGE) {
            intent = new Intent(LoginPopWindow.this, SmsMainActivity.class);
            intent.putExtra("ReturnTarget","main");
            startActivity(intent);
        }else if(type == PHOTO){
            intent = new Intent(LoginPopWindow.this, PhotoMainActivityV6.class);
            intent.putExtra("ReturnTarget","main");
            startActivity(intent);
        }else if(type == CALLLOG){
            intent = new Intent(LoginPopWindow.this, CalllogMainActivity.class);
            intent.putExtra("ReturnTarget","main");
            startActivity(intent);
        }else if(type == APP){
            intent = new Intent(LoginPopWindow.this, AppMainActivityV56.class);
            intent.putExtra("ReturnTarget","main");
            startActivity(intent);
        }else if(type == ALL_BACK){
            intent = new Intent(LoginPopWindow.this, CloudOnekeyBackupActivity.class);
            intent.putExtra("ReturnTarget","main");
            startActivity(intent);
        }else if(type == ALL_RESTORE){
            intent = new Intent(LoginPopWindow.this, CloudOnekeyRestoreActivity.class);
            intent.putExtra("ReturnTarget","main");
            startActivity(intent);
        }else if(type == INTRODUCE){
            intent = new Intent(LoginPopWindow.this, MainV5Activity.class);
            intent.putExtra("ReturnTarget","main");
            startActivity(intent);
        }else if(type == CONTACT_CHANGE){
            intent = new Intent(LoginPopWindow.this, ContactMainActivityV2.class);
            intent.putExtra("ReturnTarget","main");
            startActivity(intent);
        }else if(type == PHOTO_MAIN){
            intent = new Intent(LoginPopWindow.this, PhotosBackupActivity.class);
            intent.putExtra("ReturnTarget","main");
            startActivity(intent);
        }else if(type == CLOUD_DISK){
            intent = new Intent(LoginPopWindow.this, CloudMainActivity.class);
            intent.putExtra("ReturnTarget","main");
            startActivity(intent);
        }else{
            intent = new Intent(LoginPopWindow.this, MainV5Activity.class);
            intent.putExtra("ReturnTarget","main");
            startActivity(intent);
            LogHelper.d(TAG, "unknown type");
        }
        // After the target page starts, the same intent variable is reused for the finish
        // broadcast, and then this dialog closes.
        intent = new Intent();
        intent.setAction("V54_FINISH_ACTIVITY");
        sendBroadcast(intent);
        finish();
    }
    //防止连续点击事件
    private boolean isDoubleClick() {
        boolean flag;
        // Example: clicks at 1000 and 1400 ms give 400 ≤ 500, so true; lastClickTime is updated
        // even for a rejected click, so steady taps 300 ms apart keep being rejected.
        long currentTimeMillis = System.currentTimeMillis();
        long l = currentTimeMillis - lastClickTime;
        flag = l <= 500;
        lastClickTime = currentTimeMillis;
        return flag;
    }

    private void tranceLoginStart(int type){
        timeStamp = System.currentTimeMillis();
        String from = getFrom(type);
        // Unknown types give an empty source, so no page-view event is sent and only a debug line
        // is logged.
        if (!TextUtils.isEmpty(from)) {
            V5TraceEx.INSTANCE.pageViewEvent("Wel_Login",
                "2", null, null, from);
        } else {
            LogHelper.d(TAG, "tranceLoginStartunknown login type:"+type);
        }
    }

    private void tranceLoginEnd(int type){
        String from = getFrom(type);
        // Uses the start timestamp from tranceLoginStart; if the type is unknown the duration is
        // never sent.
        if (!TextUtils.isEmpty(from)) {
            V5TraceEx.INSTANCE.pageViewEvent("Wel_Login",
                "3", String.valueOf(System.currentTimeMillis() - timeStamp), null, from);
        } else {
            LogHelper.d(TAG, "tranceLoginendunknown login type:"+type);
        }
    }

    private void btnEvent(int type, String target){
        String from = getFrom(type);
        // target is "weixin" for the WeChat button and "Login" for the account button.
        if (!TextUtils.isEmpty(from)) {
            V5TraceEx.INSTANCE.clickEventPage("Wel_Login", target,
                null, from);
        } else {
            LogHelper.d(TAG, "btnEventunknown login type:"+type);
        }

    }

    /**
     * Maps each type constant to its tracking source name; unknown types, including 0, return "",
     * which each caller checks before sending an event.
     */
    private String getFrom(int type){
        String from  = "";
        if (type == HOME_PAGE) {
            from  = "HeadHot";
        } else if (type == CONTACT) {
            from  = "Addressbook";
        } else if (type == MESSAGE) {
            from  = "Message";
        }else if(type == PHOTO){
            from  = "PhotoAlbum";
        }else if(type == CALLLOG){
            from  = "calllogs";
        }else if(type == APP){
            from  = "App";
        }else if(type == ALL_BACK){
            from  = "FullBackup";
        }else if(type == ALL_RESTORE){
            from  = "FullRecovery";
        }else if(type == INTRODUCE){
            from  = "introduce";
        }else if(type == CONTACT_CHANGE){
            from  = "StartSync";
        }else if(type == PHOTO_MAIN){
            from  = "UpPhoto";
        }else if(type == CLOUD_DISK){
            from  = "cloud_disk";
        }else {
            LogHelper.d(TAG, "getFromunknown login type:"+type);
        }
        return from;
    }
}
