/* Stand-in for the old WeChat SDK (com.tencent.mm.sdk), which no registry serves; the message is handed on as the served open SDK's WXMediaMessage. */
package com.tencent.mm.sdk.openapi;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** A message for WeChat: title, description, thumbnail and one media object. */
public final class WXMediaMessage {
    public String title;
    public String description;
    public byte[] thumbData;
    public IMediaObject mediaObject;

    public WXMediaMessage() {
    }

    public WXMediaMessage(IMediaObject mediaObject) {
        this.mediaObject = mediaObject;
    }

    /** Stores the bitmap as JPEG bytes in thumbData. */
    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }

    com.tencent.mm.opensdk.modelmsg.WXMediaMessage toOpenSdk() {
        com.tencent.mm.opensdk.modelmsg.WXMediaMessage msg = new com.tencent.mm.opensdk.modelmsg.WXMediaMessage(
                mediaObject == null ? null : mediaObject.toOpenSdk());
        msg.title = title;
        msg.description = description;
        msg.thumbData = thumbData;
        return msg;
    }

    /** The content a message carries. */
    public interface IMediaObject {
        com.tencent.mm.opensdk.modelmsg.WXMediaMessage.IMediaObject toOpenSdk();
    }
}
