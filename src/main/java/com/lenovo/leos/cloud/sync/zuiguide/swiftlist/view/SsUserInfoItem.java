/*
 * Row holder that shows the account name and cloud space usage; clicks lead to the account page or
 * to a space usage web page. findViews registers this item as the click listener for the root and
 * several children. bindOnMainThread fills in the name, the space text and the progress bar from
 * an SsUserInfoData. Every click first checks login through the bound activity, so clicks depend
 * on a prior bind. The avatar and name path hands onThirdLoginListener to the account page, which
 * starts a third-party login through ThirdLoginHelper when a platform is chosen.
 */
package com.lenovo.leos.cloud.sync.zuiguide.swiftlist.view;

import android.app.Activity;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper;
import com.lenovo.leos.cloud.sync.common.Config;
import com.lenovo.leos.cloud.sync.common.util.IntentUtil;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.lenovo.leos.cloud.sync.common.util.UserSpace;
import com.lenovo.leos.cloud.sync.zuiguide.swiftlist.data.SsUserInfoData;
import com.lenovo.leos.cloud.v5track.V5TraceEx;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class SsUserInfoItem extends SsListItem implements View.OnClickListener
{

    private static final String TAG = "SsUserInfoItem";
    private SsUserInfoData ssUserInfoData;
    private TextView tvUserName;
    private TextView tvSpaceInfo;
    private ProgressBar spaceBar;
    private ImageView headIcon;

    @Override
    protected void findViews()
    {
        getRootView().setOnClickListener(this);
        // user_space_info matches no case in onClick, so a click there only runs the login check.
        findViewById(R.id.user_space_info).setOnClickListener(this);
        findViewById(R.id.tv_spacedetail).setOnClickListener(this);
        tvUserName=(TextView) findViewById(R.id.tv_userName);
        tvSpaceInfo=(TextView) findViewById(R.id.tv_spaceinfo);
        tvSpaceInfo.setOnClickListener(this);
        spaceBar = (ProgressBar) findViewById(R.id.spaceBar);
        spaceBar.setOnClickListener(this);
        headIcon=(ImageView) findViewById(R.id.iv_avatar);
        headIcon.setOnClickListener(this);
        findViewById(R.id.tv_userName).setOnClickListener(this);
    }

    @Override
    protected void bindOnMainThread(Object object)
    {
        if (object instanceof SsUserInfoData)
        {
            this.ssUserInfoData = (SsUserInfoData) object;
            setAccount(ssUserInfoData.userName);
            // An empty name skips userSpace entirely and shows dash placeholders, so userSpace is
            // read, and must be non-null, only when a name is present.
            if (!TextUtils.isEmpty(ssUserInfoData.userName))
            {
                setAccountInfo(ssUserInfoData.userSpace);	
            }
            else
            {
                LogUtil.i(TAG, "update user space failed,username is null!");
                setAccountInfo(ssUserInfoData.activity.getString(R.string.v5_freespace_tip_msg_v52,"-", "-"),"-/-", -1, 0);
            }
        }

    }


    @Override
    public void onClick(View v)
    {
        int id = v.getId();
        Activity activity = ssUserInfoData.activity;
        // Runs for every registered view before the id switch, so a logged-out user gets only the
        // toast.
        if (!LsfWrapper.isUserLogin(activity))
        {
            ToastUtil.showMessage(activity, R.string.v52_please_login);
            return;
        }
        String vCardUrl;
        switch (id)
        {
            case R.id.iv_avatar:
            case R.id.tv_userName:
                // Host string passed to the account page together with onThirdLoginListener.
                vCardUrl = "contact.cloud.lps.lenovo.com";
                LsfWrapper.showAccountPage(activity, vCardUrl, onThirdLoginListener);
                break;
            case R.id.tv_spacedetail:
            case R.id.tv_spaceinfo:
            case R.id.spaceBar:
                String warn = "";
                String detail = "";
                // warn is "red" when progress is above the threshold, otherwise "non". detail is
                // used and total space joined by a slash, or "0" when no space info is bound.
                warn = (ssUserInfoData.userSpace != null && ssUserInfoData.userSpace.getProgress() > ssUserInfoData.userSpace.getThreshold()) ? "red" : "non";
                detail = (ssUserInfoData.userSpace != null) ? String.format("%s/%s", ssUserInfoData.userSpace.getUsedSpace(), ssUserInfoData.userSpace.getAllSpace()) : "0";
                V5TraceEx.INSTANCE.clickEvent("__Page__", "ZuiSyncSettingActivity", "SpaceProgressBar", warn, detail, null);
                // Opens the configured space usage URL with from=5 appended as its query.
                IntentUtil.onClickGoTarget(activity, Config.getSpaceUseUrl() + "?from=5");
                break;
            default:
                break;
        }
    }

    /**
     * Maps the platform chosen on the account page to a login. "qq" uses the qqsns channel and
     * "weibo" the sina channel. "wechat" creates and registers a WeChat API instance before
     * handing it to ThirdLoginHelper. Any other name is ignored.
     */
    private LenovoPsService.LsfOnThirdLoginListener onThirdLoginListener = new LenovoPsService.LsfOnThirdLoginListener()
    {
        @Override
        public void chooseThridPlatform(String platform)
        {
            switch (platform)
            {
                case "qq":
                    LogHelper.d("devdebug", "qq login");
                    ThirdLoginHelper.startThirdLogin("qqsns", ssUserInfoData.activity);
                    break;
                case "wechat":
                    LogHelper.d("devdebug", "wechat login");
                    IWXAPI wxApi = WXAPIFactory.createWXAPI(ssUserInfoData.activity, "YOUR_WECHAT_APP_ID", false);
                    wxApi.registerApp("YOUR_WECHAT_APP_ID");
                    ThirdLoginHelper.startWeChatLogin(ssUserInfoData.activity, wxApi);
                    break;
                case "weibo":
                    LogHelper.d("devdebug", "weibo login");
                    ThirdLoginHelper.startThirdLogin("sina", ssUserInfoData.activity);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Writes the space text, then splits progress between the bar's two layers by comparing it
     * with the threshold, and records a show event of the form "warn;space". For example, progress
     * 90 with threshold 80 sets primary 0, secondary 90 and warn "red"; progress 40 gives primary
     * 40, secondary 0 and "non".
     */
    private void setAccountInfo(String firstStr, String space, int spaceProgress, int spaceThreshold)
    {
        if (!TextUtils.isEmpty(firstStr))
            this.tvSpaceInfo.setText(firstStr);
        else
            this.tvSpaceInfo.setText("");
        // A progress of 0 is raised to 1 before the comparison. The placeholder call with -1 and 0
        // takes the primary branch, since -1 ≤ 0.
        spaceProgress = spaceProgress == 0 ? 1 : spaceProgress;
        String warn = "";
        if (spaceProgress <= spaceThreshold)
        {
            spaceBar.setProgress(spaceProgress);
            spaceBar.setSecondaryProgress(0);
            warn = "non";
        }
        else
        {
            spaceBar.setProgress(0);
            spaceBar.setSecondaryProgress(spaceProgress);
            warn = "red";
        }
        V5TraceEx.INSTANCE.contentShowEvent("ZuiSyncSettingActivity", "Item", "SpaceProgressBar", warn + ";" + space);
    }

    private void setAccountInfo(UserSpace userSpace)
    {
        // A total size of -999 leads to the same dash placeholders used when no user name is
        // bound.
        if (userSpace.getAllSpaceSize() != -999)
        {
            setAccountInfo(
                    ssUserInfoData.activity.getString(R.string.v5_freespace_tip_msg_v52, userSpace.getUsedSpace(), userSpace.getAllSpace()),
                    String.format("%s/%s", userSpace.getUsedSpace(), userSpace.getAllSpace()),
                    userSpace.getProgress(),
                    userSpace.getThreshold());
            LogUtil.i(TAG, "cloud space is success");
        }
        else
        {
            LogUtil.i(TAG, "cloud space is aviliable");
            setAccountInfo(ssUserInfoData.activity.getString(R.string.v5_freespace_tip_msg_v52, "-", "-"),"-/-", -1, 0);
        }
    }

    private void setAccount(String userName)
    {
        // A null or empty name shows "--".
        if (!TextUtils.isEmpty(userName))
        {
            tvUserName.setText(userName);
        }
        else
        {
            tvUserName.setText("--");
        }
    }

    /**
     * Row layout; findViews expects every id it looks up to exist in it.
     */
    @Override
    public int layoutResId()
    {
        return R.layout.ss_userinfo_row;
    }
}
