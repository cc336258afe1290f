/*
 * Shows the sign-in screen inside the hosting activity: a start button and an account-login entry
 * that share one click listener. The start button disables itself and shows a spinner, and every
 * login-callback outcome hides the spinner and turns the button back on. The account page gets a
 * listener that starts qq or weibo third-party login and ignores other platforms. After a login,
 * the host activity's resume check switches to the settings screen.
 */
package com.lenovo.leos.cloud.sync.syncservice.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.lsf.LenovoPsService;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.UIv5.ThirdLoginHelper;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;

public class SyncMainFragment extends Fragment {
    private TextView startService;
    private TextView lenovoAccountLogin;
    private ProgressBar loading;
    /**
     * All three outcomes restore the same state, spinner hidden and start button enabled, so the
     * user can try again after a failure or an unreachable server.
     */
    private LoginAuthenticator.Callback mCallback = new LoginAuthenticator.Callback() {

        @Override
        public void onServerUnReachable() {
            loading.setVisibility(View.GONE);
            startService.setEnabled(true);
        }

        @Override
        public void onSuccess(String token, String tokenSec) {
            loading.setVisibility(View.GONE);
            startService.setEnabled(true);
        }

        @Override
        public void onFail(int responseCode, String responseMsg) {
            loading.setVisibility(View.GONE);
            startService.setEnabled(true);
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflated with a null parent, so the container's layout params are not applied to the
        // root view.
        View view = inflater.inflate(R.layout.v4_system_setting_main, null);
        loading = (ProgressBar) view.findViewById(R.id.auto_login_progress);
        startService = (TextView) view.findViewById(R.id.start_cloud_service);
        startService.setOnClickListener(viewListener);
        lenovoAccountLogin = (TextView) view.findViewById(R.id.lenovo_account_login);
        lenovoAccountLogin.setOnClickListener(viewListener);
        return view;
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * Dispatches on the clicked view's id; both views registered in onCreateView share this
     * listener, and an unknown id does nothing.
     */
    View.OnClickListener viewListener = new View.OnClickListener() {

        @Override
        public void onClick(View view) {
            int id = view.getId();
            switch (id) {
                case R.id.start_cloud_service:
                    autoRegistAndLogin();
                    break;
                case R.id.lenovo_account_login:
                    LsfWrapper.showAccountPage(getActivity(), onThirdLoginListener);
                    break;
                default:
                    break;
            }
        }
    };

    /**
     * Disabling the button first stops repeated taps while the spinner is visible; each callback
     * method enables it again.
     */
    private void autoRegistAndLogin() {
        startService.setEnabled(false);
        loading.setVisibility(View.VISIBLE);
    }

    /**
     * Unlike SettingFragmet's listener, this one has no wechat case, so choosing wechat here falls
     * to default and does nothing.
     */
    private LenovoPsService.LsfOnThirdLoginListener onThirdLoginListener = new LenovoPsService.LsfOnThirdLoginListener() {
        @Override
        public void chooseThridPlatform(String platform) {
            switch (platform) {
                case "qq":
                    LogHelper.d("logindebug", "qq login");
                    ThirdLoginHelper.startThirdLogin("qqsns", getActivity());
                    break;
                case "weibo":
                    LogHelper.d("logindebug", "weibo login");
                    ThirdLoginHelper.startThirdLogin("sina", getActivity());
                    break;
                default:
                    break;
            }
        }
    };
}
