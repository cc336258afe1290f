/*
 * Shows the logged-in user's settings: a header with the user name, which opens the account page
 * when tapped, and a nested settings fragment in its own container. The account page gets a
 * listener that sends a chosen third-party platform (qq, weibo or wechat) to the matching login
 * flow. The user name is re-read on every resume, so it shows changes made on the account page.
 */
package com.lenovo.leos.cloud.sync.syncservice.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper;
import com.lenovo.leos.cloud.sync.common.activity.v4.fragment.MainSettingFragment;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class SettingFragmet extends Fragment {
    private RelativeLayout headerLayout;
    private TextView userName;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.v4_system_setting, null);
        userName = (TextView) view.findViewById(R.id.user_name);
        headerLayout = (RelativeLayout) view.findViewById(R.id.header_layout);

        headerLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                LsfWrapper.showAccountPage(getActivity(), onThirdLoginListener);
            }
        });
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The child fragment manager ties the nested fragment to this fragment's lifecycle. It
        // fills content_frame_setting, which is in the view already built by onCreateView.
        FragmentTransaction fragmentTransaction = getChildFragmentManager().beginTransaction();
        MainSettingFragment settingFragment = new MainSettingFragment();
        // Page and title are set on the instance before the transaction commits.
        settingFragment.setPage(2);
        settingFragment.setTitleText(getResources().getString(R.string.bw_syc_data));
        fragmentTransaction.replace(R.id.content_frame_setting, settingFragment);
        fragmentTransaction.commitAllowingStateLoss();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on each resume rather than once in onCreateView, because the name can change
        // while the account page is in front.
        userName.setText(LsfWrapper.getUserName(getActivity()));

    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
    }

    /**
     * Maps the platform string from the account page to a login start. qq and weibo pass the
     * identifiers "qqsns" and "sina" to ThirdLoginHelper, and any other string is ignored.
     */
    private LenovoPsService.LsfOnThirdLoginListener onThirdLoginListener = new LenovoPsService.LsfOnThirdLoginListener() {
        @Override
        public void chooseThridPlatform(String platform) {
            switch (platform) {
                case "qq":
                    LogHelper.d("logindebug", "qq login");
                    ThirdLoginHelper.startThirdLogin("qqsns",getActivity());
                    break;
                case "weibo":
                    LogHelper.d("logindebug", "weibo login");
                    ThirdLoginHelper.startThirdLogin("sina",getActivity());
                    break;
                case "wechat":
                    LogHelper.d("logindebug", "wechat login");
                    // The WeChat API object is created and registered with the app id before it is
                    // handed to startWeChatLogin.
                    IWXAPI  msgApi = WXAPIFactory.createWXAPI(getActivity(), "YOUR_WECHAT_APP_ID", false);
                    msgApi.registerApp("YOUR_WECHAT_APP_ID");
                    ThirdLoginHelper.startWeChatLogin(getActivity(), msgApi);
                    break;
                default:
                    break;
            }
        }
    };
}
