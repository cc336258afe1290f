/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; handed on as the served open SDK's WXWebpageObject. */
package com.tencent.mm.sdk.openapi;

/** A web page link carried by a WeChat message. */
public final class WXWebpageObject implements WXMediaMessage.IMediaObject {
    public String webpageUrl;

    @Override
    public com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject toOpenSdk() {
        return new com.tencent.mm.opensdk.modelmsg.WXWebpageObject(webpageUrl);
    }
}
