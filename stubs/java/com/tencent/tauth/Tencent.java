/*
 * Stand-in for the QQ open SDK (com.tencent.tauth.Tencent), which no registry serves. No network:
 * a share is checked and handed to the installed QQ app, whose activity result is reported to the
 * listener as completed or cancelled; without QQ the listener is told of the error.
 */
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.TextUtils;

import com.tencent.connect.share.QQShare;

/** The app's link to QQ. */
public class Tencent {
    private static final String QQ_PACKAGE = "com.tencent.mobileqq";
    private static final String QQ_SHARE_ACTION = "com.tencent.mobileqq.action.SHARE_TO_QQ";
    /** Request code of the QQ share screen, answered through onActivityResultData. */
    private static final int REQUEST_SHARE_TO_QQ = 10103;
    private static final int ERROR_PARAM = -5;
    private static final int ERROR_NOT_INSTALLED = -6;

    private final String appId;

    private Tencent(String appId) {
        this.appId = appId;
    }

    public static Tencent createInstance(String appId, Context context) {
        return new Tencent(appId);
    }

    public boolean isQQInstalled(Context context) {
        try {
            context.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
            return true;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Hands the share to QQ; the outcome reaches listener now (errors) or through onActivityResultData. */
    public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
        int type = params.getInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
        String missing = null;
        if (type == QQShare.SHARE_TO_QQ_TYPE_IMAGE) {
            if (TextUtils.isEmpty(params.getString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL))) {
                missing = QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL;
            }
        } else if (TextUtils.isEmpty(params.getString(QQShare.SHARE_TO_QQ_TARGET_URL))) {
            missing = QQShare.SHARE_TO_QQ_TARGET_URL;
        } else if (TextUtils.isEmpty(params.getString(QQShare.SHARE_TO_QQ_TITLE))
                && TextUtils.isEmpty(params.getString(QQShare.SHARE_TO_QQ_SUMMARY))) {
            missing = QQShare.SHARE_TO_QQ_TITLE;
        }
        if (missing != null) {
            listener.onError(new UiError(ERROR_PARAM, "missing " + missing));
            return;
        }
        if (!isQQInstalled(activity)) {
            listener.onError(new UiError(ERROR_NOT_INSTALLED, "QQ is not installed"));
            return;
        }
        Intent intent = new Intent(QQ_SHARE_ACTION);
        intent.setPackage(QQ_PACKAGE);
        intent.putExtras(params);
        intent.putExtra("appid", appId);
        try {
            activity.startActivityForResult(intent, REQUEST_SHARE_TO_QQ);
        } catch (ActivityNotFoundException e) {
            listener.onError(new UiError(ERROR_NOT_INSTALLED, e.getMessage()));
        }
    }

    /**
     * Reports QQ's answer to a share: RESULT_OK is completion (with the answer's extras), anything
     * else a cancel. False when the result is not QQ's.
     */
    public static boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
        if (requestCode != REQUEST_SHARE_TO_QQ || listener == null) {
            return false;
        }
        if (resultCode == Activity.RESULT_OK) {
            listener.onComplete(data == null || data.getExtras() == null ? new Bundle() : data.getExtras());
        } else {
            listener.onCancel();
        }
        return true;
    }
}
