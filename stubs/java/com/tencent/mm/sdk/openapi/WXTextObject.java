/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; handed on as the served open SDK's WXTextObject. */
package com.tencent.mm.sdk.openapi;

/** Plain text carried by a WeChat message. */
public final class WXTextObject implements WXMediaMessage.IMediaObject {
    public String text;

    @Override
    public com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject toOpenSdk() {
        return new com.tencent.mm.opensdk.modelmsg.WXTextObject(text);
    }
}
