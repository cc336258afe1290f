/*
 * Shares the app's download link as a web page card to a single Weixin chat. The constructor
 * creates the SDK handle with the app id. preShare registers the app and builds the request from
 * string and drawable resources, storing it in req, and doShare sends that stored request.
 * preShare therefore has to run before doShare, otherwise req is still null when it is sent.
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

public class WeixinShare extends ShareBase{
    private IWXAPI api;
    private SendMessageToWX.Req req;
    private String body;

    public WeixinShare(Context context) {
        super(context);
        api = WXAPIFactory.createWXAPI(context, Constants.APP_ID);
    }

    public WeixinShare(Context context, String body) {
        super(context);
        this.body = body;
        api = WXAPIFactory.createWXAPI(context, Constants.APP_ID);
    }

    @Override
    public void preShare() {
        api.registerApp(Constants.APP_ID);
        Bitmap bmp = BitmapFactory.decodeResource(context.getResources(), R.drawable.logo);
        // A null or empty body falls back to the default share text, which becomes the card's
        // description under the fixed default title.
        if(body == null || "".equals(body)){
            body = context.getString(R.string.share_dft_content);
        }

        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = context.getString(R.string.share_down_url);
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.thumbData = Util.bmpToByteArray(bmp, false);
        msg.title = context.getString(R.string.share_dft_title);
        msg.description = body;
        msg.setThumbImage(bmp);

        req = new SendMessageToWX.Req();
            req.transaction = buildTransaction("webpage");
          req.message = msg;
          // WXSceneSession targets a chat conversation rather than the timeline.
          req.scene = SendMessageToWX.Req.WXSceneSession;

    }

    @Override
    public void doShare() {
        api.sendReq(req);
    }

    /**
     * Appends the current time in milliseconds to the type, so "webpage" becomes, for example,
     * "webpage1700000000000"; a null type gives the time alone.
     */
    private String buildTransaction(final String type) {
        return (type == null) ? String.valueOf(System.currentTimeMillis()) : type + System.currentTimeMillis();
    }

}
