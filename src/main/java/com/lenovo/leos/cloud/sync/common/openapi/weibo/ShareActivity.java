/*
 * Posts a ShareData item from the launching intent to Sina Weibo and reports the outcome with
 * toasts. onCreate registers with the Weibo SDK and, on a fresh start, builds a message either for
 * the installed Weibo client (shareToApp, shaped by shareType) or as plain text (shareToBrowser).
 * Both paths end in sendReq, which attaches the stored OAuth token. Replies come back through
 * handleWeiboResponse, called from onCreate after re-creation or from onNewIntent, and land in
 * onResponse. The activity closes itself on any resume after the first.
 */
package com.lenovo.leos.cloud.sync.common.openapi.weibo;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.widget.Toast;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.openapi.ShareData;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;
import com.sina.weibo.sdk.api.ImageObject;
import com.sina.weibo.sdk.api.MusicObject;
import com.sina.weibo.sdk.api.TextObject;
import com.sina.weibo.sdk.api.VideoObject;
import com.sina.weibo.sdk.api.WeiboMultiMessage;
import com.sina.weibo.sdk.api.share.BaseResponse;
import com.sina.weibo.sdk.api.share.IWeiboHandler;
import com.sina.weibo.sdk.api.share.IWeiboShareAPI;
import com.sina.weibo.sdk.api.share.SendMultiMessageToWeiboRequest;
import com.sina.weibo.sdk.api.share.WeiboShareSDK;
import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.exception.WeiboException;
import com.sina.weibo.sdk.utils.Utility;

import java.io.IOException;
import java.io.InputStream;

public class ShareActivity extends Activity implements IWeiboHandler.Response {

    /**
     * The same key creates the share API in onCreate and the AuthInfo in sendReq, so both calls
     * use one app identity.
     */
    private static final String APP_KEY = "YOUR_WEIBO_APP_KEY";
    private static final String REDIRECT_URL = " https://api.weibo.com/oauth2/default.html";
    /**
     * Permissions requested during OAuth, joined into one comma-separated string.
     */
    private static final String SCOPE = "email,direct_messages_read,direct_messages_write,"
            + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
            + "follow_app_official_microblog," + "invitation_write";

    /** 微博微博分享接口实例 */
    private IWeiboShareAPI mWeiboShareAPI;
    /**
     * Only a completed authorization does anything: the bundle's token is parsed and saved through
     * AccessTokenKeeper, where sendReq reads it on later shares. Errors and cancellation are
     * ignored.
     */
    private WeiboAuthListener authListener = new WeiboAuthListener() {

        @Override
        public void onWeiboException(WeiboException e) {
        }

        @Override
        public void onComplete(Bundle bundle) {
            Oauth2AccessToken newToken = Oauth2AccessToken.parseAccessToken(bundle);
            AccessTokenKeeper.writeAccessToken(ShareActivity.this, newToken);
        }

        @Override
        public void onCancel() {
        }
    };
    /**
     * False until the first onResume; onResume uses it to tell the first resume from later ones.
     */
    private boolean hasResume = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        XUIUtil.setNavbarColor(this);
        // 创建微博分享接口实例
        mWeiboShareAPI = WeiboShareSDK.createWeiboAPI(this, APP_KEY);

        // 注册到新浪微博
        mWeiboShareAPI.registerApp();

        ShareData shareData = (ShareData)getIntent().getSerializableExtra(
                "EXTRA_NAME_SHARE_DATA");
        // A non-null saved state means the activity was re-created, so the intent is handled as a
        // reply from Weibo instead of starting the share again, which would send it twice.
        if (savedInstanceState != null) {
            mWeiboShareAPI.handleWeiboResponse(getIntent(), this);
        } else if (shareData != null) {
            // Only the client path carries video, music or image objects; without the client, just
            // a title:url text is sent.
            if (mWeiboShareAPI.isWeiboAppInstalled()) {
                shareToApp(shareData);
            } else {
                shareToBrowser(shareData);
            }
        }
    }

    private void shareToApp(ShareData shareData) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage(); // 初始化微博的分享消息
        // shareType picks the media object: 5 video, 4 music, 3 text, 2 image, 0 empty text. Each
        // case sets weiboMessage.mediaObject, which the steps after the switch fill in further.
        switch (shareData.shareType) {
            case 5:
                VideoObject mediaObject = new VideoObject();
                mediaObject.dataUrl = shareData.videoUrl;
                mediaObject.dataHdUrl = shareData.videoUrl;
                weiboMessage.mediaObject = mediaObject;
                break;
            case 4:
                MusicObject musicObject = new MusicObject();
                musicObject.dataUrl = shareData.musicDataUrl;
                musicObject.dataHdUrl = shareData.musicDataUrl;
                weiboMessage.mediaObject = musicObject;
                break;
            case 3:
                TextObject text = new TextObject();
                weiboMessage.mediaObject = text;
                // Title and page URL are joined with a colon, so title Photo and URL u give
                // Photo:u.
                weiboMessage.mediaObject.description = shareData.title + ":" + shareData.webPageUrl;
                text.text = shareData.title + ":" + shareData.webPageUrl;
                // A fresh GUID is generated on every share.
                text.identify = Utility.generateGUID();
                break;
            case 2:
                ImageObject image = new ImageObject();
                image.imagePath = shareData.imageContentLocalPath;
                image.setImageObject(shareData.imageContent);
                weiboMessage.mediaObject = image;
                break;
            case 0:
                weiboMessage.mediaObject = new TextObject();
                break;
        }
        // These fields apply to every media type, so they are set once after the switch.
        weiboMessage.mediaObject.actionUrl = shareData.webPageUrl;
        weiboMessage.mediaObject.thumbData = shareData.thumbData;
        // Without a caller thumbnail, the bundled asset disk_shorcut.png is decoded and used. The
        // stream is closed in finally even if decoding throws, and an IOException is only logged,
        // leaving the message without a thumbnail.
        if (weiboMessage.mediaObject.thumbData == null) {
            try {
                InputStream in = getAssets().open("disk_shorcut.png");
                Bitmap bmp;
                try {
                    bmp = BitmapFactory.decodeStream(in);
                } finally {
                    in.close();
                }
                weiboMessage.mediaObject.setThumbImage(bmp);
            } catch (IOException e) {
                LogUtil.e(e);
            }
        }
        weiboMessage.mediaObject.description = shareData.description;
        weiboMessage.mediaObject.title = shareData.title;

        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = shareData.transaction;
        request.multiMessage = weiboMessage;

        sendReq(request);
    }

    private void shareToBrowser(ShareData shareData) {
        WeiboMultiMessage weiboMessage = new WeiboMultiMessage(); // 初始化微博的分享消息
        TextObject mediaObject = new TextObject();
        weiboMessage.mediaObject = mediaObject;
        mediaObject.text = shareData.title + ":" + shareData.webPageUrl;

        // 初始化从第三方到微博的消息请求
        SendMultiMessageToWeiboRequest request = new SendMultiMessageToWeiboRequest();
        request.transaction = shareData.transaction;
        request.multiMessage = weiboMessage;

        sendReq(request);
    }

    /**
     * Builds AuthInfo for every send and reads the saved token. With none stored, an empty string
     * is passed together with authListener, which saves whatever token comes back. A false result
     * from sendRequest shows a short failure toast, and the activity stays open.
     */
    private void sendReq(SendMultiMessageToWeiboRequest request) {
        AuthInfo authInfo = new AuthInfo(this, APP_KEY, REDIRECT_URL, SCOPE);
        Oauth2AccessToken accessToken = AccessTokenKeeper.readAccessToken(getApplicationContext());
        String token = "";
        if (accessToken != null) {
            token = accessToken.getToken();
        }
        boolean sendSuccess = mWeiboShareAPI.sendRequest(this, request, authInfo, token,
                authListener);
        if (!sendSuccess) {
            Toast
                    .makeText(this, R.string.disk_tip_weibo_share_send_failed, Toast.LENGTH_SHORT)
                    .show();
        }
    }

    /**
     * Null responses are ignored. errCode 0 shows a short success toast, and 2 shows a long toast
     * with errMsg filled into the failure string. Any other code shows nothing.
     */
    @Override
    public void onResponse(BaseResponse baseResp) {
        if (baseResp == null) {
            return;
        }

        switch (baseResp.errCode) {
            case 0:
                Toast.makeText(this, R.string.disk_file_tip_share_success, Toast.LENGTH_SHORT)
                        .show();
                break;
            case 2:
                Toast.makeText(this, getString(R.string.disk_file_tip_share_fail, baseResp.errMsg),
                        Toast.LENGTH_LONG).show();
                break;
        }
    }

    /**
     * The first resume follows onCreate and only sets the flag. Any later resume, such as
     * returning from the share screen, finishes the activity so it does not remain on screen by
     * itself.
     */
    @Override
    protected void onResume() {
        super.onResume();
        if (hasResume) {
            finish();
        } else {
            hasResume = true;
        }
    }

    /**
     * Replies that arrive while this activity still exists come in as a new intent. They are
     * passed to the SDK with this activity as the handler, so they reach onResponse.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        LogUtil.e("onNewIntent");
        mWeiboShareAPI.handleWeiboResponse(intent, this);
    }
}
