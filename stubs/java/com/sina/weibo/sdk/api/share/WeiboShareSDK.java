/*
 * Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. No network: a post
 * is handed to the installed Weibo app as a share intent; without the app (the web path needs
 * Weibo's servers) the sign-in listener is told it was cancelled and the send is refused. Weibo's
 * answer comes back as extras of an intent to the app's activity.
 */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.text.TextUtils;

import com.sina.weibo.sdk.api.BaseMediaObject;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/** Makes the app's link to Weibo. */
public final class WeiboShareSDK {
    private static final String WEIBO_PACKAGE = "com.sina.weibo";
    static final String EXTRA_APP_KEY = "_weibo_appKey";
    static final String EXTRA_TRANSACTION = "_weibo_transaction";
    static final String EXTRA_RESP_ERRCODE = "_weibo_resp_errcode";
    static final String EXTRA_RESP_ERRSTR = "_weibo_resp_errstr";

    private WeiboShareSDK() {
    }

    public static IWeiboShareAPI createWeiboAPI(Context context, String appKey) {
        return new ShareAPI(context.getApplicationContext(), appKey);
    }

    private static final class ShareAPI implements IWeiboShareAPI {
        private final Context context;
        private final String appKey;
        private boolean registered;

        ShareAPI(Context context, String appKey) {
            this.context = context;
            this.appKey = appKey;
        }

        @Override
        public boolean registerApp() {
            registered = !TextUtils.isEmpty(appKey);
            return registered;
        }

        @Override
        public boolean isWeiboAppInstalled() {
            try {
                context.getPackageManager().getPackageInfo(WEIBO_PACKAGE, 0);
                return true;
            } catch (PackageManager.NameNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                                   String token, WeiboAuthListener authListener) {
            if (!registered || request == null || request.multiMessage == null
                    || request.multiMessage.mediaObject == null) {
                return false;
            }
            if (!isWeiboAppInstalled()) {
                if (authListener != null) {
                    authListener.onCancel();
                }
                return false;
            }
            BaseMediaObject media = request.multiMessage.mediaObject;
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setPackage(WEIBO_PACKAGE);
            intent.setType(media instanceof ImageObject ? "image/*" : "text/plain");
            intent.putExtra(Intent.EXTRA_SUBJECT, media.title);
            intent.putExtra(Intent.EXTRA_TEXT, media.actionUrl == null ? media.toPostText()
                    : media.toPostText() + " " + media.actionUrl);
            intent.putExtra(EXTRA_APP_KEY, appKey);
            intent.putExtra(EXTRA_TRANSACTION, request.transaction);
            try {
                activity.startActivity(intent);
                return true;
            } catch (ActivityNotFoundException e) {
                return false;
            }
        }

        @Override
        public boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler) {
            if (intent == null || handler == null || !intent.hasExtra(EXTRA_RESP_ERRCODE)) {
                return false;
            }
            BaseResponse response = new BaseResponse();
            response.errCode = intent.getIntExtra(EXTRA_RESP_ERRCODE, 2);
            response.errMsg = intent.getStringExtra(EXTRA_RESP_ERRSTR);
            response.transaction = intent.getStringExtra(EXTRA_TRANSACTION);
            handler.onResponse(response);
            return true;
        }
    }
}
