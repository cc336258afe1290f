/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; a request is handed on as the served open SDK's SendMessageToWX.Req. */
package com.tencent.mm.sdk.openapi;

import com.tencent.mm.sdk.constants.ConstantsAPI;
import com.tencent.mm.sdk.modelbase.BaseReq;

/** Sending a message into a WeChat chat or the timeline. */
public final class SendMessageToWX {
    private SendMessageToWX() {
    }

    public static class Req extends BaseReq {
        public static final int WXSceneSession = com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneSession;
        public static final int WXSceneTimeline = com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req.WXSceneTimeline;

        public WXMediaMessage message;
        public int scene = WXSceneSession;

        public Req() {
            super(ConstantsAPI.COMMAND_SENDMESSAGE_TO_WX);
        }

        com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req toOpenSdk() {
            com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req req = new com.tencent.mm.opensdk.modelmsg.SendMessageToWX.Req();
            req.transaction = transaction;
            req.scene = scene;
            req.message = message == null ? null : message.toOpenSdk();
            return req;
        }
    }
}
