/*
 * Shares a ShareData to QQ by one of two routes. A non-null images list is sent as an explicit
 * intent straight to QQ's JumpActivity. Otherwise a Bundle is built from shareType and passed to
 * Tencent.shareToQQ together with the shared listener. When thumbData is present, it is first
 * written to a temporary PNG whose path is kept in tempImagePath. handleActivityResult, which
 * ShareHelper calls only after a QQ share, deletes that file and hands the result to the Tencent
 * SDK so the listener's callbacks run.
 */
package com.lenovo.leos.cloud.sync.common.openapi.qq;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.openapi.IShareAPI;
import com.lenovo.leos.cloud.sync.common.openapi.ShareData;
import com.lenovo.leos.cloud.sync.common.util.ToastUtil;
import com.tencent.connect.share.QQShare;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

public class QQShareAPI implements IShareAPI {

    private Tencent tencent;
    private Activity activity;
    private String tempImagePath;
    /**
     * One listener serves every shareToQQ call and onActivityResultData. An error shows the SDK's
     * error message in a long toast, completion is only logged, and warnings and cancels are
     * ignored.
     */
    private IUiListener listener = new IUiListener() {

        @Override
        public void onWarning(int code) {

        }

        @Override
        public void onError(UiError error) {
            Toast.makeText(activity,
                    activity.getString(R.string.disk_file_tip_share_fail, error.errorMessage), Toast.LENGTH_LONG).show();

        }

        @Override
        public void onComplete(Object result) {
            LogUtil.w("QQShareAPI", "result " + result);
        }

        @Override
        public void onCancel() {

        }
    };

    public QQShareAPI(Activity activity) {
        // The SDK instance is built from the application context, while the Activity itself is
        // kept for starting intents and showing toasts.
        tencent = Tencent.createInstance(Constants.APP_ID, activity.getApplicationContext());
        this.activity = activity;
    }

    @Override
    public void shareContent(ShareData shareData) {
        // A non-null images list takes precedence over shareType. mimeType must be set because it
        // becomes the intent type, and read permission is granted on the URIs.
        if (shareData.images != null) {
            Intent intent = new Intent();
            //这里设置了跳转到qq的JumpActivity
            intent.setComponent(new ComponentName("com.tencent.mobileqq", "com.tencent.mobileqq.activity.JumpActivity"));
            intent.setType(shareData.mimeType);
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            // One URI goes out as ACTION_SEND with a single stream extra. Any other count, zero
            // included, uses ACTION_SEND_MULTIPLE, and the cast there requires images to be an
            // ArrayList or it throws ClassCastException.
            if (shareData.images.size() == 1) {
                intent.setAction(Intent.ACTION_SEND);
                intent.putExtra(Intent.EXTRA_STREAM, shareData.images.get(0));
            } else {
                intent.setAction(Intent.ACTION_SEND_MULTIPLE);
                intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) shareData.images);
            }
            // The intent starts only when the SDK reports QQ as installed; otherwise a message is
            // shown and nothing is sent.
            if (tencent.isQQInstalled(activity)) {
                activity.startActivity(intent);
            } else {
                ToastUtil.showMessage(activity, R.string.qq_not_installed);
            }
            return;
        }

        String imagePath = null;
        // Cleared here so that a Bundle-based share without thumbData gives handleActivityResult
        // no file to delete.
        tempImagePath = null;
        try {
            // thumbData takes priority over imageContentLocalPath. Its bytes go to a file named
            // like qq_share_temp_<millis>.png in the app's external files directory. With neither
            // field set, imagePath stays null.
            if (shareData.thumbData != null) {
                tempImagePath = this.activity.getExternalFilesDir(null) + File.separator + "qq_share_temp_" + System.currentTimeMillis() + ".png";
                IOUtil.fromTo(new ByteArrayInputStream(shareData.thumbData), new FileOutputStream(tempImagePath), true);
                imagePath = tempImagePath;
            } else if (shareData.imageContentLocalPath != null) {
                imagePath = shareData.imageContentLocalPath;
            }
        } catch (Exception e)
        {
            // A failed write is logged, the partial file is removed, and sharing continues
            // without an image.
            LogUtil.e(e);
            if (tempImagePath != null) {
                new File(tempImagePath).delete();
                tempImagePath = null;
            }
        }


        Bundle params = new Bundle();
        switch (shareData.shareType) {
            // Image shares pass only a local file path, so they rely on thumbData or
            // imageContentLocalPath being set.
            case ShareData.SHARE_TYPE_IMAGE: {
                params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_IMAGE);
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_LOCAL_URL, imagePath);
                params.putString(QQShare.SHARE_TO_QQ_APP_NAME, this.activity.getString(R.string.zui_app_name));
                params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);
                tencent.shareToQQ(this.activity, params, listener);
                break;
            }
            // Music shares use webPageUrl as the click target and musicUrl as the image URL, so
            // the temporary file is not used here.
            case ShareData.SHARE_TYPE_MUSIC: {
                params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_AUDIO);
                params.putString(QQShare.SHARE_TO_QQ_TITLE, shareData.title);
                params.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareData.description);
                params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareData.webPageUrl);
                params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, shareData.musicUrl);
                params.putString(QQShare.SHARE_TO_QQ_APP_NAME, this.activity.getString(R.string.zui_app_name));
                params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);
                tencent.shareToQQ(this.activity, params, listener);
                break;
            }
            // Plain text is sent as description, not textContent, directly to QQ's JumpActivity.
            // If starting it throws, the error is logged and control falls through to the default
            // Bundle share.
            case ShareData.SHARE_TYPE_TEXT:
                try {
                    Intent intent = new Intent(Intent.ACTION_SEND);
                    intent.setType("text/plain");
                    intent.putExtra(Intent.EXTRA_TEXT, shareData.description);
                    intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    intent.setComponent(new ComponentName("com.tencent.mobileqq","com.tencent.mobileqq.activity.JumpActivity"));
                    this.activity.startActivity(intent);
                    return;
                }catch (Exception e)
                {
                    LogUtil.e("QQShare", "SHARE_TYPE_TEXT " + e);
                }
                // 直接发送失败时按默认方式分享
        default:
            // Also covers web page, video and text-with-image types; imagePath is sent as the
            // image url.
            params.putInt(QQShare.SHARE_TO_QQ_KEY_TYPE, QQShare.SHARE_TO_QQ_TYPE_DEFAULT);
            params.putString(QQShare.SHARE_TO_QQ_TITLE, shareData.title);
            params.putString(QQShare.SHARE_TO_QQ_SUMMARY, shareData.description);
            params.putString(QQShare.SHARE_TO_QQ_TARGET_URL, shareData.webPageUrl);
            params.putString(QQShare.SHARE_TO_QQ_IMAGE_URL, imagePath);
            params.putString(QQShare.SHARE_TO_QQ_APP_NAME, this.activity.getString(R.string.zui_app_name));
            params.putInt(QQShare.SHARE_TO_QQ_EXT_INT, QQShare.SHARE_TO_QQ_FLAG_QZONE_ITEM_HIDE);
            tencent.shareToQQ(this.activity, params, listener);
            break;
        }

    }

    /**
     * Deletes the thumbnail file from the last Bundle share, if there is one, then lets the SDK
     * route the result to the listener.
     */
    public void handleActivityResult(int requestCode, int resultCode, Intent data) {
        if (tempImagePath != null) {
            new File(tempImagePath).delete();
        }
        Tencent.onActivityResultData(requestCode, resultCode, data, this.listener);
    }

}
