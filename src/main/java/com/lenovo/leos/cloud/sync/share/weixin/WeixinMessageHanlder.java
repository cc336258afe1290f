/*
 * Sends a text message to WeChat through one static API handle that is created and registered on
 * first use. sendReq wraps the text in a media message, tags the request with a millisecond
 * timestamp and passes it to that handle.
 */
package com.lenovo.leos.cloud.sync.share.weixin;

import android.content.Context;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXMediaMessage;
import com.tencent.mm.sdk.openapi.WXTextObject;

public class WeixinMessageHanlder {

	private static IWXAPI api = null;
	
	private static void regToWinxin(Context context){
		// Creation and registration run only while api is null, so the Context given on later
		// calls is ignored.
		if(api==null){
			api = WXAPIFactory.createWXAPI(context, "YOUR_WEIXIN_APP_ID", true);
			api.registerApp("YOUR_WEIXIN_APP_ID");
		}
	}
	
	//发送文本
	public static void sendReq(Context context,String msgContent){
		regToWinxin(context);
		WXTextObject txtObj = new WXTextObject();
		txtObj.text = msgContent;
		WXMediaMessage mmsg = new WXMediaMessage();
		mmsg.mediaObject = txtObj;
		mmsg.description = msgContent;
		SendMessageToWX.Req req = new SendMessageToWX.Req();
		req.transaction = String.valueOf(System.currentTimeMillis());
		req.message = mmsg;
		api.sendReq(req);
	}
}
