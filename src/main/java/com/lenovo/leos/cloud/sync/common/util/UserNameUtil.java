/*
 * Caches the signed-in user's name in a process-wide instance and refreshes it when the account
 * logs in or out. Each refresh prefers the account user name and falls back to the contact token.
 * The result is passed to Devices.setUserId.
 */
package com.lenovo.leos.cloud.sync.common.util;

import android.content.Context;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.wrap.LsfWrapper;
import com.lenovo.leos.cloud.sync.common.auto.LenovoUserStatusReceiver;

public final class UserNameUtil {

    private String currentUserName;
    private Context mContext = null;
    /**
     * Created by the first getInstance call, whose context is kept for all later lookups; context
     * arguments on later calls are ignored.
     */
    private static UserNameUtil instance;

    private UserNameUtil(Context context) {
        this.mContext = context;
        // Registers for login and logout notifications, so the cache follows account changes
        // without callers asking.
        LenovoUserStatusReceiver.LsfUserStatusObserver.getInstance()
                .addObservable(new LenovoUserStatusReceiver.LsfUserStatusObservable() {

                    @Override
                    public void onLsfLogin() {
                        refreshUserName();
                    }

                    @Override
                    public void onLsfLogout() {
                        refreshUserName();
                    }
                });
    }

    public static UserNameUtil getInstance(Context context) {
        if (instance == null) {
            instance = new UserNameUtil(context);
        }
        return instance;
    }

    public String getUserName() {
        // An empty cache triggers a refresh on each call, so while no name is available every call
        // queries LsfWrapper again.
        if (TextUtils.isEmpty(currentUserName)) {
            refreshUserName();
        }
        return currentUserName;
    }

    private void refreshUserName() {
        String userName = null;
        try {
            userName = LsfWrapper.getUserName(mContext);
            if (TextUtils.isEmpty(userName)) {
                userName = LsfWrapper.getST_Contact(mContext);
                // A null token becomes an empty string, so once this branch completes the cache
                // holds a non-null value.
                if (userName == null) {
                    userName = "";
                }
                currentUserName = userName;
            } else {
                currentUserName = userName;
            }
        } finally {
            // Runs even if a lookup throws, passing whatever userName held at that point, which
            // can be null.
            Devices.setUserId(userName);
        }
    }

}
