/*
 * Shows a cloud-disk screen with a single login button; pressing it asks LoginAuthenticator
 * whether the user is logged in for a fixed service host. The activity finishes with RESULT_OK
 * only when tokens arrive and LsfWrapper also reports the user as logged in. Every other outcome
 * shows a login-failed toast and leaves the screen open. The lifecycle overrides only add debug
 * logging before delegating to the base class.
 */
package com.lenovo.leos.cloud.sync.clouddisk;

import android.app.Activity;
import android.os.Bundle;
import android.widget.Button;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.clouddisk.base.BaseObserverActivity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;

public class CloudLoginActivity extends BaseObserverActivity {
    private static final String TAG = "CloudLoginActivity";
    protected Button bt_login;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before findViewById, otherwise bt_login is null and initClick
        // throws.
        setContentView(R.layout.activity_cloudlogin);
        bt_login = (Button) findViewById(R.id.btnLogin);
        setActionBar();
        setTitle(R.string.cloud_disk);
        initClick();
    }

    private void initClick() {
        bt_login.setOnClickListener(v -> checkLoginStatus());
    }

    private void checkLoginStatus() {
        // A new authenticator is built on every press and bound to this activity.
        LoginAuthenticator loginAuth = new LoginAuthenticator(this);
        loginAuth.hasLogin("contact.cloud.lps.lenovo.com", new LoginAuthenticator.Callback() {

            @Override
            public void onSuccess(String lsfToken, String cloudToken) {
                // Tokens arrived but the user is still not reported as logged in, so the screen
                // stays open and the user can press login again.
                if (!LsfWrapper.isUserLogin(CloudLoginActivity.this)) {
                    ToastUtil.showMessage(CloudLoginActivity.this, R.string.login_failed);
                } else {
                    setResult(Activity.RESULT_OK);
                    finish();
                }
            }

            @Override
            public void onFail(int errorCode, String reason) {
                // Server errors, whatever their code and reason, and an unreachable server all end
                // in the same toast without closing the screen.
                ToastUtil.showMessage(CloudLoginActivity.this, R.string.login_failed);
            }

            @Override
            public void onServerUnReachable() {
                ToastUtil.showMessage(CloudLoginActivity.this, R.string.login_failed);
            }
        });
    }

    @Override
    protected void onStop() {
        LogUtil.d(TAG, "onStop::");
        super.onStop();
    }

    @Override
    protected void onPause() {
        LogUtil.d(TAG, "onPause::  ");
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        LogUtil.d(TAG, "onDestroy ::  ");
        super.onDestroy();
    }
}
