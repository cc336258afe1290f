/* Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.auth;

import android.os.Bundle;

import com.sina.weibo.sdk.exception.WeiboException;

/** Told how a Weibo sign-in ended; onComplete gets the token values. */
public interface WeiboAuthListener {
    void onComplete(Bundle values);

    void onWeiboException(WeiboException e);

    void onCancel();
}
