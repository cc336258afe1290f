/*
 * Shares a ShareData to WeChat. Each call creates and registers a fresh IWXAPI and stops with a
 * toast if WeChat is not installed. An image share that carries a URI list bypasses the SDK with
 * an explicit intent to a WeChat activity. Every other share passes a version gate, is packed into
 * a WXMediaMessage according to shareType, and is sent with sendReq, with a toast when sending is
 * refused.
 */
package com.lenovo.leos.cloud.sync.common.openapi.wechat;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.widget.Toast;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.openapi.IShareAPI;
import com.lenovo.leos.cloud.sync.common.openapi.ShareData;
import com.lenovo.leos.cloud.sync.common.util.BitmapUtil;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXImageObject;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXMusicObject;
import com.tencent.mm.opensdk.modelmsg.WXTextObject;
import com.tencent.mm.opensdk.modelmsg.WXVideoObject;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.util.ArrayList;

public class WechatShareAPI implements IShareAPI {

	private Activity activity;

	public WechatShareAPI(Activity activity) {
		this.activity = activity;
	}

    /**
     * 对微信版本做校验
     * @param api 微信API
     * @return 微信版本是否正常
     */
    public boolean checkVersionValid(IWXAPI api) {
        int wechatSDKVersion = api.getWXAppSupportAPI();
        // Returns true when the API level reported by the installed WeChat is at least this
        // constant; a lower value fails the check.
        if (wechatSDKVersion >= 0x27000D00) {
            return true;
        } else {//微信版本不支持
            return false;
        }
    }

    /**
     * 检测Android Version是否为N及以上
     * @return android version 是否为N及以上
     */
    public boolean checkAndroidNotBelowN() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            return true;
        } else {
            return false;
        }
    }

	@Override
	public void shareContent(ShareData shareData) {
		final IWXAPI api = WXAPIFactory.createWXAPI(activity,
				Constants.APP_KEY);
		api.registerApp(Constants.APP_KEY);
		if (!api.isWXAppInstalled()) {
			Toast.makeText(activity, R.string.disk_tip_weixin_not_installed,
					Toast.LENGTH_SHORT).show();
			return;
		}

		// The intent route is taken only for SHARE_TYPE_IMAGE with a non-null images list; for
		// other types the list is ignored.
		if (ShareData.SHARE_TYPE_IMAGE == shareData.shareType && shareData.images != null) {
			// Several images cannot go to the timeline scene, so that case is refused with a
			// toast. One image to the timeline is allowed.
			if(shareData.images.size() > 1 && shareData.scene == SendMessageToWX.Req.WXSceneTimeline) {
				Toast.makeText(activity, R.string.share_weixin_not_support,
						Toast.LENGTH_SHORT).show();
				return;
			}
			Intent intent = new Intent();
			// The timeline scene opens ShareToTimeLineUI. Session and any other scene, favorites
			// included, open ShareImgUI.
			intent.setComponent(new ComponentName("com.tencent.mm", shareData.scene == SendMessageToWX.Req.WXSceneTimeline ? "com.tencent.mm.ui.tools.ShareToTimeLineUI" : "com.tencent.mm.ui.tools.ShareImgUI"));
			//组件：com.tencent.mm.ui.tools.ShareImgUI
			//朋友圈：com.tencent.mm.ui.tools.ShareToTimeLineUI
			intent.setType(shareData.mimeType);
			if (shareData.images.size() == 1) {
				intent.setAction(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_STREAM, shareData.images.get(0));
			} else {
				intent.setAction(Intent.ACTION_SEND_MULTIPLE);
				intent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, (ArrayList<Uri>) shareData.images);
			}
            intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
			activity.startActivity(intent);
			return;
		}

        // Blocked only when the version check fails and the device runs Android N or later. On
        // older Android the send goes ahead even with an older WeChat.
        if (!this.checkVersionValid(api) && checkAndroidNotBelowN()){
            Toast.makeText(activity, R.string.share_weixin_failed, Toast.LENGTH_SHORT)
                .show();
            return;
        }

		WXMediaMessage msg = new WXMediaMessage();
		// SHARE_TYPE_TEXT_IMAGE and unknown types have no case, so mediaObject stays null while
		// thumb, title and description are still set.
		switch (shareData.shareType) {
		case ShareData.SHARE_TYPE_TEXT:
			msg.mediaObject = new WXTextObject(shareData.textContent);
			break;
		case ShareData.SHARE_TYPE_IMAGE:
			WXImageObject imageObject = new WXImageObject();
			// Source priority is bitmap, then local path, then URL. A bitmap is compressed with
			// the 32768-byte limit into imageData, and a URL goes into imagePath, the same field
			// used for a local path.
			if (shareData.imageContent != null) {
				imageObject.imageData = BitmapUtil.compress(shareData.imageContent, Constants.MAX_THUMB_IMAGE_SIZE);
			} else if (shareData.imageContentLocalPath != null) {
				imageObject.imagePath = shareData.imageContentLocalPath;
			} else if (shareData.imageContentURL != null){
				imageObject.imagePath = shareData.imageContentURL;
			}
			msg.mediaObject = imageObject;
			break;
		case ShareData.SHARE_TYPE_WEB_PAGE:
			WXWebpageObject webObj = new WXWebpageObject();
			webObj.webpageUrl = shareData.webPageUrl;
			msg.mediaObject = webObj;
			break;
		case ShareData.SHARE_TYPE_MUSIC:
		    WXMusicObject music = new WXMusicObject();
		    music.musicUrl = shareData.musicUrl;
		    music.musicDataUrl = shareData.musicDataUrl;
		    // The low-bandwidth URLs simply repeat the normal ones, as the video case does below.
		    music.musicLowBandDataUrl = shareData.musicDataUrl;
		    music.musicLowBandUrl = shareData.musicUrl;
		    msg.mediaObject = music;
		    
		    break;
		case ShareData.SHARE_TYPE_VIDEO:
			WXVideoObject video = new WXVideoObject();
			video.videoUrl = shareData.videoUrl;
			video.videoLowBandUrl = shareData.videoUrl;
			msg.mediaObject = video;
			break;
		}

		msg.thumbData = shareData.thumbData;
		msg.title = shareData.title;
		msg.description = shareData.description;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.message = msg;
		req.transaction = shareData.transaction;
		req.scene = shareData.scene;
		// A false return from sendReq is the only failure reported here; a request that is
		// accepted gets no feedback from this method.
		if(!api.sendReq(req)) {
			Toast.makeText(activity, R.string.disk_tip_weixin_share_send_failed,
					Toast.LENGTH_SHORT).show();
		}
	}
}
