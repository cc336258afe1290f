/* Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** What every piece of a Weibo message has: link, title, description and thumbnail. */
public abstract class BaseMediaObject {
    public String identify;
    public String actionUrl;
    public String title;
    public String description;
    public byte[] thumbData;

    /** Stores the bitmap as JPEG bytes in thumbData. */
    public void setThumbImage(Bitmap bitmap) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        thumbData = out.toByteArray();
    }

    /** The text a post of this object carries. */
    public String toPostText() {
        if (title == null) {
            return description;
        }
        return description == null ? title : title + ":" + description;
    }
}
