/*
 * Shares a web page link to the Weixin timeline through the SDK. As with the chat share, the
 * constructor creates the SDK handle, preShare registers the app and stores a ready request in
 * req, and doShare sends it, so preShare must come first.
 */
package com.lenovo.leos.cloud.sync.settings.share.weixin;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.settings.share.base.ShareBase;
import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

public class WeixinquanShare extends ShareBase{
    private IWXAPI api;
    private SendMessageToWX.Req req;
    private String body;

    public WeixinquanShare(Context context) {
        super(context);
        api = WXAPIFactory.createWXAPI(context, Constants.APP_ID);
    }

    public WeixinquanShare(Context context, String body) {
        super(context);
        this.body = body;
        api = WXAPIFactory.createWXAPI(context, Constants.APP_ID);
    }

    @Override
    public void preShare() {
        api.registerApp(Constants.APP_ID);
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
        // Without a body the default share text is used, and here it serves as the card title; no
        // description is set on this message.
        if(body == null || "".equals(body)){
            body = context.getString(R.string.share_dft_content);
        }

        WXWebpageObject webpage = new WXWebpageObject();
        // The link is a fixed literal here, not the share_down_url string resource that the chat
        // share reads.
        webpage.webpageUrl = "http://t.cn/zls0jkO";
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.thumbData = Util.bmpToByteArray(bmp, true);
        msg.title = body;

        req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");


         req.message = msg;
         // WXSceneTimeline posts to the user's timeline instead of a single chat.
         req.scene = SendMessageToWX.Req.WXSceneTimeline;
    }

    @Override
    public void doShare() {
        api.sendReq(req);
    }

    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
