package com.lenovo.leos.cloud.sync.common.widget.subscaleview.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

/**
 * Interface for image decoding classes.
 */
public interface ImageDecoder {

    /**
     * Decode an image to a Bitmap instance.
     * @param context Application context.
     * @param uri URI of the image.
     */
    Bitmap decode(Context context, Uri uri) throws Exception;
}
