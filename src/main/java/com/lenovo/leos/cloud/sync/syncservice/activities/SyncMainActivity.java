/*
 * Shows a start screen with two ways into the cloud service: a start button that puts up a
 * progress spinner, and an account-login entry that opens the account page. The activity closes
 * itself whenever it resumes with a user already logged in. The login callback also closes it on
 * success, while its other outcomes only hide the spinner.
 */
package com.lenovo.leos.cloud.sync.syncservice.activities;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;

public class SyncMainActivity extends SyncReaperActivity {

    private TextView startService;
    private TextView lenovoAccountLogin;
    private ProgressBar loading;
    /**
     * Each outcome hides the spinner that autoRegistAndLogin shows; only a successful login also
     * finishes the activity, since the user then no longer needs this screen.
     */
    private LoginAuthenticator.Callback mCallback = new LoginAuthenticator.Callback() {

        @Override
        public void onServerUnReachable() {
            loading.setVisibility(View.GONE);
        }

        @Override
        public void onSuccess(String token, String tokenSec) {
            loading.setVisibility(View.GONE);
            finish();
        }

        @Override
        public void onFail(int responseCode, String responseMsg) {
            loading.setVisibility(View.GONE);
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.v4_system_setting_main);
        loading = (ProgressBar) findViewById(R.id.auto_login_progress);
        startService = (TextView) findViewById(R.id.start_cloud_service);
        startService.setOnClickListener(viewListener);
        lenovoAccountLogin = (TextView) findViewById(R.id.lenovo_account_login);
        lenovoAccountLogin.setOnClickListener(viewListener);
    }

    @Override
    public void onResume() {
        super.onResume();
        // This check runs on every resume, not only at creation, so coming back from the account
        // page after logging in dismisses this screen.
        if (LsfWrapper.isUserLogin(this)){
            finish();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    /**
     * One listener serves both views and branches on the clicked view's id; any other id falls
     * through to default and does nothing.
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
                    LsfWrapper.showAccountPage(SyncMainActivity.this, onThirdLoginListener);
                    break;
                default:
                    break;
            }
        }

    };


    /**
     * Only makes the loading spinner visible; in this class, only the callback methods set it back
     * to GONE.
     */
    private void autoRegistAndLogin() {
        loading.setVisibility(View.VISIBLE);
    }

}
