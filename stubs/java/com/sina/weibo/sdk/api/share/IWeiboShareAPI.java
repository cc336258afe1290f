/* Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.api.share;

import android.app.Activity;
import android.content.Intent;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.WeiboAuthListener;

/** The app's link to Weibo. */
public interface IWeiboShareAPI {
    boolean registerApp();

    boolean isWeiboAppInstalled();

    /** Hands the post to Weibo; false when it cannot be sent. */
    boolean sendRequest(Activity activity, SendMultiMessageToWeiboRequest request, AuthInfo authInfo,
                        String token, WeiboAuthListener authListener);

    /** Passes Weibo's answer in the intent to the handler; false when the intent holds none. */
    boolean handleWeiboResponse(Intent intent, IWeiboHandler.Response handler);
}
