/* Stand-in for the account SDK's sign-in service (not served by any registry): the one-key sign-in result: a success finishes the page with the account and ticket, a
 * failure tells it in a notification and closes the page. */
package com.lenovo.lsf.lenovoid.ui;

public class LoginListener {
    private final OnekeyLoginActivity activity;

    LoginListener(OnekeyLoginActivity activity) {
        this.activity = activity;
    }

    public void onLoginSuccess(final String username, final String authToken) {
        activity.uiHandler.post(() -> {
            activity.username = username;
            OnekeyLoginActivity.showNotification(activity, username);
            OnekeyLoginActivity.finishLogin(activity, username, authToken);
        });
    }

    public void onLoginFailed(final String errorCode) {
        activity.uiHandler.post(() -> {
            OnekeyLoginActivity.showNotification(activity, errorCode);
            activity.finish();
        });
    }
}
