/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; it hands on to the served open SDK (com.tencent.mm.opensdk). */
package com.tencent.mm.sdk.openapi;

import android.content.Context;
import android.content.Intent;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

/** Makes the app's link to WeChat. */
public final class WXAPIFactory {
    private WXAPIFactory() {
    }

    public static IWXAPI createWXAPI(Context context, String appId) {
        return wrap(com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(context, appId));
    }

    public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
        return wrap(com.tencent.mm.opensdk.openapi.WXAPIFactory.createWXAPI(context, appId, checkSignature));
    }

    private static IWXAPI wrap(final com.tencent.mm.opensdk.openapi.IWXAPI api) {
        return new IWXAPI() {
            @Override
            public boolean sendReq(BaseReq req) {
                if (!(req instanceof SendMessageToWX.Req)) {
                    return false;
                }
                return api.sendReq(((SendMessageToWX.Req) req).toOpenSdk());
            }

            @Override
            public int getWXAppSupportAPI() {
                return api.getWXAppSupportAPI();
            }

            @Override
            public boolean registerApp(String id) {
                return api.registerApp(id);
            }

            @Override
            public boolean handleIntent(Intent intent, final IWXAPIEventHandler handler) {
                return api.handleIntent(intent, new com.tencent.mm.opensdk.openapi.IWXAPIEventHandler() {
                    @Override
                    public void onReq(com.tencent.mm.opensdk.modelbase.BaseReq req) {
                        handler.onReq(new BaseReq(req.getType()));
                    }

                    @Override
                    public void onResp(com.tencent.mm.opensdk.modelbase.BaseResp resp) {
                        handler.onResp(new BaseResp(resp.getType(), resp.errCode, resp.errStr));
                    }
                });
            }
        };
    }
}
