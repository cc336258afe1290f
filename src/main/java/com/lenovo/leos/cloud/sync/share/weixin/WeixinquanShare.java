/*
 * Prepares and sends a WeChat webpage share to the timeline scene. preShare registers the app,
 * defaults an empty body and builds the request into a field, which doShare then sends. So
 * preShare has to be called first. The flow matches the chat-session share, except that the body
 * is used as the title and no description is set.
 */
package com.lenovo.leos.cloud.sync.share.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.settings.share.weixin.Util;
import com.lenovo.leos.cloud.sync.share.base.ShareBase;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

public class WeixinquanShare extends ShareBase {
	private static final int THUMB_SIZE = 150;
	

	private IWXAPI api;
	private String body;
	private SendMessageToWX.Req req;

	
	public WeixinquanShare(Context context) {
		super(context);
		api = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID");
	}

	public WeixinquanShare(Context context, String body) {
		super(context);
		this.body = body;
		api = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID");
	}

	@Override
	public void preShare() {
		api.registerApp("YOUR_WEIXIN_APP_ID");
		Bitmap thumb = BitmapFactory.decodeResource(this.context
				.getResources(), R.drawable.share_logo);
		// A null or empty body falls back to the default content string. That value is kept in the
		// field and becomes the title below.
		if (body == null || "".equals(body)) {
			body = this.context.getString(R.string.share_dft_content);
		}

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = this.context.getString(
				R.string.share_down_url);

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		// The body is used as the title and no description is set, so the timeline entry shows
		// only the body text.
		msg.title = body;
		msg.setThumbImage(thumb);

		req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// The timeline scene posts the share to the user's timeline instead of a single chat.
		req.scene = SendMessageToWX.Req.WXSceneTimeline;

	}

	@Override
	public void doShare() {
		api.sendReq(req);
	}

	/**
	 * The prefix is joined to the current time in milliseconds. For example, "webpage" at 1234 ms
	 * gives "webpage1234", and a null type yields "1234".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}

}
