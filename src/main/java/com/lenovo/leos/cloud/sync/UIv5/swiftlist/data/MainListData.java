/*
 * Base for the main list cards. It holds the Activity and LoginAuthenticator handed to subclasses,
 * a closed flag that hides a card by default through needShow, and a one-shot flag reporting that
 * setClosed was called.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.data;

import android.app.Activity;

import com.lenovo.leos.cloud.sync.UIv5.MainV5Activity;
import com.lenovo.leos.cloud.sync.common.authenticator.LoginAuthenticator;

public abstract class MainListData implements MainV5Activity.IMainListData {
    private boolean closed = false;
    private boolean visibleChanged = false;

    public Activity activity;

    public LoginAuthenticator loginAuthenticator;

    public MainListData(Activity activity,LoginAuthenticator loginAuthenticator) {
        this.activity = activity;
        this.loginAuthenticator = loginAuthenticator;
    }

    public boolean isClosed() {
        return closed;
    }

    /**
     * Every call marks a change, even when closed keeps its value.
     */
    public void setClosed(boolean closed) {
        this.closed = closed;
        this.visibleChanged = true;
    }

    @Override
    public boolean isVisibleChanged() {
       // Read-and-clear: true once after any number of setClosed calls, then false until setClosed
       // runs again.
       boolean result = visibleChanged;
       visibleChanged = false;
       return result;
    }
    public boolean needShow() {
        return !isClosed();
    }
}
