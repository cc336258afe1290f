package com.lenovo.leos.cloud.sync.common.widget.subscaleview.decoder;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Point;
import android.graphics.Rect;
import android.net.Uri;

/**
 * Interface for image region decoding classes.
 */
public interface ImageRegionDecoder {

    /**
     * Initialise a decoder.
     * @param context Application context.
     * @param uri URI of the image.
     * @return Dimensions of the image.
     */
    Point init(Context context, Uri uri) throws Exception;

    /**
     * Decode a region of the image with the given sample size.
     * @param sRect the region to be extracted from the original image.
     * @param sampleSize sample size for the new bitmap.
     * @return extracted bitmap.
     */
    Bitmap decodeRegion(Rect sRect, int sampleSize);

    /**
     * A value indicating if there is a working region decoder.
     * @return true if ready for use.
     */
    boolean isReady();

    /**
     * Clean up resources here.
     */
    void recycle();

}
