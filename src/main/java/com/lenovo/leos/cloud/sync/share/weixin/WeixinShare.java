/*
 * Prepares and sends a WeChat webpage share to a chat session in two steps, preShare and doShare,
 * as ShareBase splits them. The constructor creates the API handle. preShare registers the app,
 * fills in the defaults and builds the request into a field, and doShare sends whatever that field
 * holds. So preShare must run before doShare, or doShare sends a null request.
 */
package com.lenovo.leos.cloud.sync.share.weixin;

import android.content.Context;
import android.content.Intent;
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

public class WeixinShare extends ShareBase {
	private IWXAPI api;
	private String body;
	private Intent intent;
	private SendMessageToWX.Req req;

	public WeixinShare(Context context) {
		super(context);
		api = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID");
	}

	public WeixinShare(Context context, String body) {
		super(context);
		this.body = body;
		api = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID");
	}

	@Override
	public void preShare() {
		api.registerApp("YOUR_WEIXIN_APP_ID");
		Bitmap thumb = BitmapFactory.decodeResource(this.context
				.getResources(), R.drawable.share_logo);
		// A null or empty body is replaced by the default content string. The replacement stays in
		// the field, so later preShare calls reuse it.
		if (body == null || "".equals(body)) {
			body = this.context.getString(R.string.share_dft_content);
		}

		WXWebpageObject webpage = new WXWebpageObject();
		webpage.webpageUrl = this.context.getString(
				R.string.share_down_url);

		WXMediaMessage msg = new WXMediaMessage(webpage);
		msg.thumbData = Util.bmpToByteArray(thumb, true);
		// Here the title is always the fixed default title and the body becomes the description,
		// unlike the timeline variant.
		msg.title = this.context.getString(R.string.share_dft_title);
		msg.description = this.body;
		msg.setThumbImage(thumb);

		req = new SendMessageToWX.Req();
		req.transaction = buildTransaction("webpage");
		req.message = msg;
		// The session scene sends the share to a chat conversation rather than to the timeline.
		req.scene = SendMessageToWX.Req.WXSceneSession;

	}

	@Override
	public void doShare() {
		api.sendReq(req);
	}

	/**
	 * Builds the type prefix followed by the current time in milliseconds. For example, "webpage"
	 * at 1234 ms gives "webpage1234", and a null type gives just "1234".
	 */
	private String buildTransaction(final String type) {
		return (type == null) ? String.valueOf(System.currentTimeMillis())
				: type + System.currentTimeMillis();
	}
}
