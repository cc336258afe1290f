package com.lenovo.leos.cloud.sync.settings.share.weixin;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;

/**
 * Turns a share thumbnail into the bytes WeChat takes.
 */
public class Util {
    /** PNG bytes of the bitmap; needRecycle frees the bitmap once it is written. */
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
        if (needRecycle) {
            bmp.recycle();
        }
        return out.toByteArray();
    }
}
