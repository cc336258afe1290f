/* Stand-in for the old Weibo SDK (com.sina.weibo.sdk), which no registry serves. */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/** A picture of a Weibo post, given as a local path or as a bitmap. */
public class ImageObject extends BaseMediaObject {
    public String imagePath;
    public byte[] imageData;

    /** Stores the bitmap as JPEG bytes; a null bitmap leaves the path alone to carry the picture. */
    public void setImageObject(Bitmap bitmap) {
        if (bitmap == null) {
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 85, out);
        imageData = out.toByteArray();
    }
}
