/*
 * Fills the main page's account row with the user's name, avatar, cloud-space usage bar and VIP
 * state, and turns taps on it into tracking events plus navigation to the space or purchase pages.
 * findViews wires up the normal layout, and bindOnMainThread then takes a UserInfoData. If the
 * user counts as VIP, it inflates the VIP layout once and rebinds every view field to it. It then
 * fills the space info and fetches name and avatar asynchronously, posting the results to the main
 * thread. Clicks, dialogs and the delayed content report all read the last bound userInfoData, so
 * a bind must happen before any of them. A daily lottery path (luckDraw, LuckDrawTask) stores each
 * day's result in settings.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.text.Html;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;
import com.lenovo.base.lib.img.LaxImage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.SettingTools;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip.BackupRestoreUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.RecommendAppInfo;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper;
import com.lenovo.leos.cloud.sync.UIv5.swiftlist.data.UserInfoData;
import com.lenovo.leos.cloud.sync.appv2.holder.RemoteTask;
import com.lenovo.leos.cloud.sync.appv2.http.result.RemoteResult;
import com.lenovo.leos.cloud.sync.appv2.util.icon.AsyncImageLoader;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.exception.BadHttpCodeException;
import com.lenovo.leos.cloud.sync.common.exception.ResourceNotFoundException;
import com.lenovo.leos.cloud.sync.common.exception.STAuthorizationException;
import com.lenovo.leos.cloud.sync.common.exception.ServiceException;
import com.lenovo.leos.cloud.sync.common.exception.UserCancelException;
import com.lenovo.leos.cloud.sync.common.system.HandlerHelper;
import com.lenovo.leos.cloud.sync.common.util.CommonHelper;
import com.lenovo.leos.cloud.sync.common.util.DialogUtil;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.RUtil;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.UserSpace;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;
import com.lenovo.leos.cloud.sync.settings.lottery.util.LotteryUtil;
import com.lenovo.leos.cloud.sync.wxapi.WeiXinUser;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.lenovo.lsf.lenovoid.LenovoIDApi;
import com.lenovo.lsf.lenovoid.OnUkiInfoListener;
import com.lenovo.lsf.lenovoid.UkiInfo;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Random;

public class UserInfoItem extends MainListItem implements View.OnClickListener {
    private static final String TAG = "UserInfoItem";

    private TextView tvUserName;
    private TextView tvSpaceInfo;
    private ProgressBar spaceBar;

    private ImageView vipIcon, headIcon;
    private TextView vip_name;
    private TextView normalTip;

    /**
     * The layout shown at first; it is hidden for good once the VIP layout is inflated.
     */
    private View normalView;
    /**
     * Stays null until changeToVip runs, and doubles as the guard that keeps the stub from being
     * inflated twice.
     */
    private ViewStub vipViewStub;

    /**
     * The last bound data; onClick, the dialogs, contentReport and the lottery path all read its
     * activity and userSpace.
     */
    private UserInfoData userInfoData;
    private Bitmap iconHolder;

    /**
     * Index into textArray, chosen once so that both layouts show the same price text.
     */
    private int random = 0;
    private String[] textArray = null;

    /**
     * Set on the first bind, so the activity-show event is considered at most once per item
     * instance.
     */
    private boolean reportActivityShow = false;

    /**
     * Loads the price strings lazily and picks a random index in 0..length-1; for example, a
     * 3-entry array yields 0, 1 or 2. An empty array would make Random.nextInt throw
     * IllegalArgumentException.
     */
    private void ensureTextArray() {
        if (textArray == null) {
            textArray = ContextUtil.getContext().getResources().getStringArray(R.array.vip_price_desc_array);
            random = new Random().nextInt(textArray.length);
        }
    }

    /**
     * Only the normal row is bound here; the VIP row is bound later, by changeToVip.
     */
    @Override
    protected void findViews() {
        normalView = findViewById(R.id.v6_main_userinfo_row_normal);
        initView(normalView);
    }

    /**
     * Runs for both layouts and overwrites the view fields each time, so after changeToVip every
     * field points into the VIP layout. The buy button, hint and price views are null-checked
     * because they may exist in only one layout. The other ids are used without a check.
     */
    private void initView(View view) {
        view.findViewById(R.id.tv_spacedetail).setOnClickListener(this);
        view.findViewById(R.id.iv_avatar).setOnClickListener(this);

        tvUserName = (TextView)view.findViewById(R.id.tv_userName);
        tvSpaceInfo = (TextView)view.findViewById(R.id.tv_spaceinfo);
        spaceBar = (ProgressBar)view.findViewById(R.id.spaceBar);
        vipIcon = (ImageView)view.findViewById(R.id.user_vip_level);
        headIcon = (ImageView) view.findViewById(R.id.iv_avatar);
        normalTip = (TextView) view.findViewById(R.id.normal_tip);
        vip_name = (TextView)view.findViewById(R.id.vip_name);

        View buyView = view.findViewById(R.id.buy_vip);
        if(buyView != null) {
            buyView.setOnClickListener(this);
        }
        View hintView = view.findViewById(R.id.main_user_vip_hint);
        if(hintView != null) {
            hintView.setOnClickListener(this);
        }

        spaceBar.setOnClickListener(this);

        ensureTextArray();
        TextView vipPrice = (TextView) view.findViewById(R.id.vip_price);
        if (vipPrice != null) {
            vipPrice.setText(Html.fromHtml(textArray[random]));
        }

        // Runs after the click listener is set, so the altered buy button still routes to onClick.
        showDouble11IfNeed(buyView);
    }

    /**
     * Inside the CommonHelper.isIn1111 window, swaps the buy button background and removes its
     * children, so only the background image is left. onClick then checks the same window to
     * choose the target URL.
     */
    private void showDouble11IfNeed(View buyView) {
        if (buyView != null && CommonHelper.isIn1111()) {
            buyView.setBackgroundResource(R.drawable.main_user_normal_bg11);
            if (buyView instanceof ViewGroup) {
                ((ViewGroup) buyView).removeAllViews();
            }
        }
    }
    
    private void reportActivityShow(boolean isVip) {
        // The flag is set before the VIP and window checks, so only the first bind decides. If
        // that bind is VIP or falls outside the window, this item never sends the event.
        if(!reportActivityShow) {
            reportActivityShow = true;
            if(isVip || !CommonHelper.isIn1111()) {
                return;
            }
            V5TraceEx.INSTANCE.contentShowEvent("Mainpage", "Activity", null, Config.getInActivityUseUrl());
        }
    }

    /**
     * One-way: there is no path back to the normal layout. After the first inflation the stub
     * leaves the hierarchy, which is why the null guard must stay in front of findViewById and
     * inflate.
     */
    private void changeToVip() {
        if(vipViewStub == null) {
            vipViewStub = (ViewStub)findViewById(R.id.v6_main_userinfo_row_vip);
            View view = vipViewStub.inflate();
            ViewGroup.MarginLayoutParams mlp = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
            if(mlp != null) {
                // The top margin comes from a dimension resource and is applied only when the
                // inflated view already has margin layout params.
                mlp.topMargin = TheApp.getApp().getResources().getDimensionPixelOffset(R.dimen.main_function_margin);
                view.setLayoutParams(mlp);
            }
            initView(view);
            normalView.setVisibility(View.GONE);
        }
    }

    /**
     * Data that is not a UserInfoData is ignored.
     */
    @Override
    protected void bindOnMainThread(Object data) {
        if(data instanceof UserInfoData) {
            UserInfoData userInfoData = (UserInfoData)data;
            this.userInfoData = userInfoData;
            final UserSpace dv = userInfoData.userSpace;
            // Counts as VIP when the global flag says so, or when the space data is present, its
            // total size is not -999, and its VIP level is above 0.
            if(CommonHelper.isVip() || (dv != null && dv.getAllSpaceSize() != -999L && dv.getViplevel() > 0)) {
                changeToVip();
                reportActivityShow(true);
            } else {
                reportActivityShow(false);
            }
            // Without a user name, the space text shows "-" placeholders and the bar is given
            // progress -1 with threshold 0, and no name or avatar lookup happens.
            if(TextUtils.isEmpty(userInfoData.userName)){
                LogUtil.i(TAG, "update user space failed,"
                        + "username is null!");
                setAccountInfo(
                        userInfoData.activity.getString(R.string.v5_freespace_tip_msg, "-",
                                "-"), "-/-", -1, 0);
            }else{
                
                setAccountInfo(dv);
                // This preference chooses where the name and avatar come from: a fixed account
                // label plus the third-party user's image, or the account SDK's info.
                if(SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)){
                    setAccount(userInfoData.activity.getString(R.string.v54_weixin_user_account_name));
                    // The user-info lookup runs on a new thread, and only the image load is posted
                    // back to the main thread. A missing user or image URL leaves the avatar
                    // unchanged.
                    ThreadUtil.runOnNewThread(new Runnable() {
                        
                        @Override
                        public void run() {
                            final WeiXinUser user = ThirdLoginHelper.getWeiXinUserInfo();
                            if(user == null || user.getHeadimgurl() == null) return;
                            TheApp.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    LaxImage.me().load(user.getHeadimgurl(), headIcon);
                                }
                            });
                        }
                    });
                }else{
                    // The result callback is forwarded to the main thread before views are
                    // touched. Inside, UserInfoItem.this.userInfoData is read when the runnable
                    // runs, so it sees the latest bound data.
                    LenovoIDApi.getUkiInfo(userInfoData.activity, new OnUkiInfoListener() {
                        @Override
                        public void onResult(final UkiInfo ukiInfo) {
                            TheApp.runOnMainThread(new Runnable() {
                                @Override
                                public void run() {
                                    if (ukiInfo != null && ukiInfo.getAvatar() != null) {
                                        headIcon.setImageBitmap(ukiInfo.getAvatar());
                                    } else {
                                        headIcon.setImageDrawable(UserInfoItem.this.userInfoData.activity.getResources().getDrawable(
                                                R.drawable.main_default_icon));
                                    }

                                    String userNickName;
                                    // A null or empty alias falls back to a fixed string resource,
                                    // so setAccount always gets a non-empty name here.
                                    if (ukiInfo != null && ukiInfo.getAlias() != null && !TextUtils.isEmpty(ukiInfo.getAlias())) {
                                        LogHelper.e(TAG, "ukiInfo.getAlias(): " + ukiInfo.getAlias());
                                        userNickName = ukiInfo.getAlias();
                                    } else {
                                        LogHelper.e(TAG, "ukiInfo is null");
                                        userNickName = UserInfoItem.this.userInfoData.activity.getResources().getString(R.string.v54_no_user_nick_name);
                                    }
                                    setAccount(userNickName);
                                }
                            });
                        }
                    }, "contact.cloud.lps.example");
                }
            }
        }
    }
    

    /**
     * Assumes userInfoData has been bound, since the activity is read from it before the switch.
     */
    @Override
    public void onClick(View v) {
        UserInfoData data = userInfoData;
        int viewId = v.getId();
        Activity activity = data.activity;
        switch(viewId) {
        case R.id.tv_spacedetail:
        case R.id.tv_spaceinfo:
        case R.id.spaceBar:
        case R.id.layout_spaceinfo:
                String progress = "non";
                // The label is "red" only when progress is above the threshold; for example,
                // progress 92 with threshold 90 gives "red", and 90 gives "non".
                if(userInfoData.userSpace != null && userInfoData.userSpace.getProgress() > userInfoData.userSpace.getThreshold()) {
                    progress = "red";
                }
                String spaceInfo = "0";
                if(userInfoData.userSpace != null) {
                    // The event carries used/total as "used/all"; without space data it sends "0".
                    spaceInfo = String.format("%s/%s", userInfoData.userSpace.getUsedSpace(), userInfoData.userSpace.getAllSpace());
                }
                V5TraceEx.INSTANCE.clickEvent("__Page__", "Mainpage", "SpaceProgressBar", progress, spaceInfo , null);
                IntentUtil.onClickGoTarget(activity, Config.getSpaceUseUrl() + "?from=5");
            break;
        case R.id.iv_avatar:
            // In the preference-driven mode the avatar tap opens no account page, but the click
            // event is still logged.
            if (!SettingTools.readBoolean("V54_WE_CHAT_AUTHENTICATE", false)) {
                LsfWrapper.showAccountPage(activity, "contact.cloud.lps.example",onThirdLoginListener);
            }
            V5TraceEx.INSTANCE.clickEvent("__Page__", "Mainpage", "Avatar", null, null, null);
            break;
        case R.id.buy_vip:
            // Inside the campaign window the buy button goes to the activity URL; otherwise it
            // goes to the space page. Both append from=5.
            if(CommonHelper.isIn1111()) {
                V5TraceEx.INSTANCE.clickEventPage("Mainpage", "Activity", null, Config.getInActivityUseUrl(), null);
                IntentUtil.onClickGoTarget(activity, Config.getInActivityUseUrl() + "?from=5");
            } else {
                V5TraceEx.INSTANCE.clickEventPage("Mainpage", "vip_banner", null, null);
                IntentUtil.onClickGoTarget(activity, Config.getSpaceUseUrl() + "?from=5");
            }
            break;
        case R.id.main_user_vip_hint:
            V5TraceEx.INSTANCE.clickEventPage("Mainpage", "vip_interests", null, null);
            IntentUtil.onClickGoTarget(activity, Config.getSpaceUseUrl() + "?from=5");
            break;
        default:break;
        }
    }

    /**
     * Maps the account page's platform names to the values ThirdLoginHelper.startThirdLogin is
     * called with ("qq" to "qqsns", "weibo" to "sina"). Any other name does nothing.
     */
    private LenovoPsService.LsfOnThirdLoginListener onThirdLoginListener = new LenovoPsService.LsfOnThirdLoginListener() {
        
        @Override
        public void chooseThridPlatform(String platformName) {
            switch(platformName){
            case "qq":
                LogHelper.d("alexdebug", "qq login");
                ThirdLoginHelper.startThirdLogin("qqsns",userInfoData.activity);
                break;
            case "weibo":
                LogHelper.d("alexdebug", "weibo login");
                ThirdLoginHelper.startThirdLogin("sina", userInfoData.activity);
                break;
            }
        }
    };

    /**
     * The tip dialog is shown before the draw starts. A logged-in user runs the task at once;
     * otherwise the authenticator is asked first. Its failures go to processAuthFail, and an
     * unreachable server shows a generic error dialog.
     */
    private void luckDraw(Activity activity) {
        final Context context = activity.getApplicationContext();
        showMsgDialog(R.string.luck_draw_tip);
        if(LsfWrapper.isUserLogin(context)) {
            new LuckDrawTask(context).execute();
        } else {
            userInfoData.loginAuthenticator.hasLogin("", new LoginAuthenticator.Callback() {

                @Override
                public void onSuccess(String lCode, String token) {
                    new LuckDrawTask(context).execute();
                }

                @Override
                public void onFail(int errorCode, String errorMsg) {
                    processAuthFail(errorCode, errorMsg);
                }

                @Override
                public void onServerUnReachable() {
                    showMsgDialog(R.string.tip_common_system_error);
                }

            });
        }

    }

    private class LuckDrawTask extends RemoteTask {

        public LuckDrawTask(Context context) {
            super(context);
        }

        @Override
        protected String execute(Context context, String token) throws STAuthorizationException, ServiceException, ResourceNotFoundException, BadHttpCodeException, IOException {
            String response = "";
            String lastDrawDay = SettingTools.readString("lucky_draw_date", "");
            // A draw already recorded for today skips the server. A local JSON is built with
            // result 0, spaceadd 0 and lastspaceadd equal to the saved amount; for example, a
            // saved 50 yields lastspaceadd 50.
            if(!TextUtils.isEmpty(lastDrawDay) && lastDrawDay.equals(getTodayValue())){
                int space = SettingTools.readInt("lucky_draw_space", 0);
                response = "{\"result\":0,\"spaceadd\":0,\"lastspaceadd\":" + space + ",\"error\":\"用户今天已经添加过空间\"}";
            }else {
                LogUtil.devDebug("Dana", "LuckDrawTask:day=" + getTodayValue());
                long start = System.currentTimeMillis();
                // A UserCancelException is logged and swallowed, so execute then returns an empty
                // response. The finally block logs the elapsed time either way.
                try {
                    response = LotteryUtil.luckDrawDaily(context, token);
                } catch (UserCancelException e) {
                    LogUtil.w(e);
                } finally {
                    LogUtil.devDebug("Dana", "LuckDrawTask:response=" + response + ",cost="
                            + (System.currentTimeMillis() - start) + ",at=" + getTodayValue());
                }
            }
            return response;
        }

        @Override
        protected void runOnUi(RemoteResult result) {
            LogUtil.devDebug("Dana", "LuckDrawTask:resultCode=" + result.getResult());
            String msg;
            // Result 0 records today as drawn, whatever the award turns out to be. A positive
            // award is saved and announced. Zero shows the previously saved amount, or "0" if
            // there is none. A negative award shows the error text. Result 3 shows the
            // authorization error, and anything else the generic error.
            if (result.getResult() == 0) {
                Integer award = (Integer) result.getResult("spaceadd");
                LogUtil.devDebug("Robin", "luck draw success.award:" + award);
                SettingTools.saveString("lucky_draw_date", getTodayValue());
                if (award > 0) {
                    SettingTools.saveInt("lucky_draw_space", award);
                    msg = getContext().getString(R.string.setting_freespace_tip_noprized, String.valueOf(award));
                    showMsgDialog(msg);
                    // Stores null under user_space before the views are told to refresh.
                    SettingTools.saveString("user_space", null);
                    notifyViewChanged(getContext());
                } else if (award == 0) {
                    Object lastSpaceAdd = result.getResult("lastspaceadd");
                    if(lastSpaceAdd != null && (int)lastSpaceAdd > 0){
                        int lastSpace = (int)lastSpaceAdd;
                        SettingTools.saveInt("lucky_draw_space", lastSpace);
                        msg = getContext().getString(R.string.setting_freespace_tip_prized, String.valueOf(lastSpaceAdd));
                        showMsgDialog(msg);
                    }else {
                        msg = getContext().getString(R.string.setting_freespace_tip_prized, String.valueOf("0"));
                        showMsgDialog(msg);
                    }
                    notifyViewChanged(getContext());
                }else {
                    LogUtil.devDebug("Dana", "LuckDrawTask:award=" + award);
                    msg = getContext().getString(R.string.prize_free_space_error);
                    showMsgDialog(msg);
                }
            } else if (result.getResult() == 3) {
                msg = getContext().getString(R.string.prize_free_space_error_auth);
                showMsgDialog(msg);
            }else {
                msg = getContext().getString(R.string.prize_free_space_error);
                showMsgDialog(msg);
            }
            // Whichever message was shown is also sent as the lottery event's label.
            V5TraceEx.INSTANCE.extraEvent("__LOTTERY__", msg, null, null);
        }
    }

    /**
     * Gives the device-local date as yyyy-MM-dd. It is compared to lucky_draw_date as a plain
     * string, so "already drawn today" follows the device clock and time zone.
     */
    private String getTodayValue(){
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy-MM-dd", Locale.getDefault());
        return formatter.format(new Date());
    }

    private void showMsgDialog(int resid) {
        showMsgDialog(userInfoData.activity.getString(resid));
    }

    /**
     * Builds a dialog whose title is a single space and whose body is a centred 16sp text view.
     * Both showing and dismissing go through DialogUtil, which keeps track of the current dialog.
     */
    private void showMsgDialog(String msg) {
        Activity activity = userInfoData.activity;
        CustomDialog dlg = new CustomDialog(activity);
        dlg.setTitle(" ");
        TextView tv = new TextView(activity);
        tv.setText(msg);
        tv.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
        tv.setTextSize(16);
        tv.setTextColor(activity.getResources().getColor(R.color.page_font_def));
        dlg.setView(tv);

        dlg.setPositiveButton(userInfoData.activity.getString(R.string.dialog_confirm), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                DialogUtil.dismissDialog();
            }
        });
        DialogUtil.showDialog(dlg);
    }
    
    private void processAuthFail(final int errorCode, final String errorMsg) {
        final Activity activity = userInfoData.activity;
        // The authenticator callback may come from any thread, so the toast or network dialog is
        // posted to the activity's UI thread.
        activity.runOnUiThread(new Runnable() {
            
            @Override
            public void run() {
                // Code 2 shows only a fixed toast and code 1 only the network dialog. Other
                // codes show errorMsg when that is non-empty.
                if (errorCode == 2) {
                    String txt = RUtil.getString(R.string.lenovouser_psauthen_error9);
                    ToastUtil.showMessage(activity, txt);
                } else if (errorCode == 1) {
                    Utility.showNetDialog(activity);
                } else {
                    if (!TextUtils.isEmpty(errorMsg)) {
                        ToastUtil.showMessage(activity, errorMsg);
                    }
                }
            }
        });
    }

    /**
     * Empty text clears the label instead of leaving the old value.
     */
    private void setAccountInfo(String text, String infoText, int progressInt, int threshold) {
        if (!TextUtils.isEmpty(text)) {
            tvSpaceInfo.setText(text);
        } else {
            tvSpaceInfo.setText("");
        }

        // A progress of 0 is drawn as 1. Values at or below the threshold use primary progress;
        // above it they move to secondary progress, which has its own look. For example, 95 with
        // threshold 90 gives primary 0 and secondary 95. The placeholder -1 with threshold 0 goes
        // to setProgress(-1), which ProgressBar clamps to 0.
        int progressNonZero = progressInt == 0 ? 1 : progressInt;
        if (progressNonZero <= threshold) {
            spaceBar.setProgress(progressNonZero);
            spaceBar.setSecondaryProgress(0);
        } else {
            spaceBar.setProgress(0);
            spaceBar.setSecondaryProgress(progressNonZero);
        }

        // Removing before reposting debounces the report: several binds within one second yield a
        // single event, built from the data current when it runs.
        HandlerHelper.getMainHandler().removeCallbacks(contentReport);
        HandlerHelper.getMainHandler().postDelayed(contentReport, 1000);
    }

    /**
     * Sends no report when there is no data or the total size is -999; otherwise the label is
     * "red" or "non" plus ";used/all".
     */
    private Runnable contentReport = new Runnable() {

        public void run() {
            if(userInfoData != null && userInfoData.userSpace != null && userInfoData.userSpace.getAllSpaceSize() != -999L) {
                String progress = "non";
                if(userInfoData.userSpace.getProgress() > userInfoData.userSpace.getThreshold()) {
                    progress = "red";
                }
                V5TraceEx.INSTANCE.contentShowEvent("Mainpage", "Item", "SpaceProgressBar", progress + ";" + String.format("%s/%s", userInfoData.userSpace.getUsedSpace(), userInfoData.userSpace.getAllSpace()));
            }
        }
    };

    private void setAccountInfo(UserSpace dv) {
        // Valid data fills the text and bar. VIP name and icon are touched only when the current
        // layout has a VIP icon view.
        if (dv != null && dv.getAllSpaceSize() != -999L) {
            String allInfo = userInfoData.activity.getString(R.string.v5_freespace_tip_msg, dv.getUsedSpace(),
                    dv.getAllSpace());
            String integralInfo = String.format("%s/%s", dv.getUsedSpace(), dv.getAllSpace());
            setAccountInfo(allInfo, integralInfo, dv.getProgress(), dv.getThreshold());
            
            // Returning here also skips the success log below.
            if(vipIcon == null) return; 
            if(dv.getViplevel() > 0){
                if(vip_name != null){
                    vip_name.setText(dv.getViplevelName());
                    // Level 1 and level 2 get their own colours; every level above 2 uses the
                    // level 3 colour.
                    if(dv.getViplevel() == 1){
                        vip_name.setTextColor(userInfoData.activity.getResources().getColor(R.color.vip_color_level_1));
                    }else if (dv.getViplevel() == 2) {
                        vip_name.setTextColor(userInfoData.activity.getResources().getColor(R.color.vip_color_level_2));
                    }else {
                        vip_name.setTextColor(userInfoData.activity.getResources().getColor(R.color.vip_color_level_3));
                        
                    }
                }
                if(dv.getTitleIcon() != null){
                    // The image loader takes a RecommendAppInfo, so the icon URL is wrapped in
                    // one, with the URL's file name as the package name.
                    RecommendAppInfo appInfo = new RecommendAppInfo();
                    appInfo.setPackageName(BackupRestoreUtils.FileUtils.getFileNameWithPath(dv.getTitleIcon()));
                    appInfo.setIconUrl(dv.getTitleIcon());
                    // The tag holds the last requested URL. A load starts only when no tag is set
                    // or the tag is not the same object as the current URL.
                    if(vipIcon.getTag() == null){
                        AsyncImageLoader.getInstance(userInfoData.activity).loadImage(appInfo, vipIcon, null);
                        vipIcon.setTag(dv.getTitleIcon());
                    }else if(vipIcon.getTag() != dv.getTitleIcon()){
                        AsyncImageLoader.getInstance(userInfoData.activity).loadImage(appInfo, vipIcon, null);
                        vipIcon.setTag(dv.getTitleIcon());
                    }
                }else{
                    // No title icon, or a level of 0, clears the image so that a previous user's
                    // icon is not left showing.
                    vipIcon.setImageBitmap(null);
                }
            }else{
                vipIcon.setImageBitmap(null);
            }
            LogUtil.i(TAG, "cloud space is success");
        } else {
            LogUtil.i(TAG, "cloud space is aviliable");
            // Same placeholder as an empty user name: "-" text, progress -1, threshold 0.
            setAccountInfo(userInfoData.activity.getString(R.string.v5_freespace_tip_msg, "-",
                    "-"), "-/-", -1, 0);
        }
    }

    /**
     * An empty name shows "--" and hides the tip view. A real name shows the tip, in layouts that
     * have one.
     */
    private void setAccount(String account) {
        if (!TextUtils.isEmpty(account)) {
            tvUserName.setText(account);
            if(normalTip != null){
                normalTip.setVisibility(View.VISIBLE);
            }
        } else {
            tvUserName.setText("--");
            if(normalTip != null){
                normalTip.setVisibility(View.GONE);
            }
        }
    }

    /**
     * The row inflates this layout, which holds the normal row and the VIP stub that findViews and
     * changeToVip look up.
     */
    @Override
    public int layoutResId() {
        return R.layout.v6_main_userinfo_row;
    }
}
