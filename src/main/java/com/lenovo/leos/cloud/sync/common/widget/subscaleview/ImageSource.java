package com.lenovo.leos.cloud.sync.common.widget.subscaleview;

import android.graphics.Bitmap;

/**
 * What a {@link PhotoView} shows. A cached bitmap belongs to a cache and is never recycled by the
 * view; a plain one is the view's to recycle when replaced.
 */
public final class ImageSource {
    private final Bitmap bitmap;
    private final boolean cached;

    private ImageSource(Bitmap bitmap, boolean cached) {
        this.bitmap = bitmap;
        this.cached = cached;
    }

    public static ImageSource bitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("Bitmap must not be null");
        }
        return new ImageSource(bitmap, false);
    }

    public static ImageSource cachedBitmap(Bitmap bitmap) {
        if (bitmap == null) {
            throw new NullPointerException("Bitmap must not be null");
        }
        return new ImageSource(bitmap, true);
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public boolean isCached() {
        return cached;
    }
}
