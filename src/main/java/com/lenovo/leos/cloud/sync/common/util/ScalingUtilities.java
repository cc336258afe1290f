package com.lenovo.leos.cloud.sync.common.util;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.IOException;
import java.io.InputStream;

/**
 * Static helpers that decode images with a sample size and then draw them into a bitmap of the
 * requested size, recycling the intermediate bitmap whenever a new one was created.
 */
public class ScalingUtilities {

    /**
	 * This enum specifies the scaling mode to use.
	 * It is used when the source image (that is scaled) is not exactly of the same aspect as the image that shall
	 * be scaled into
	 */
    public enum ScalingLogic {
        /**
		 * CROP: Scale the image uniformly (maintain the image's aspect ratio) so that both dimensions
		 * (width and height) of the image will be equal to or larger than the corresponding dimension
		 * of the view (minus padding). The image is then centered in the view and cropped.
		 * 
		 */
        CROP,
        /**
		 * FIT: Scale the image uniformly (maintain the image's aspect ratio)
		 * so that the image is fully contained in the view (minus padding).
		 * This may result in "letter boxing" on the left and right or on the top and bottom.
		 */
        FIT
    };

    /**
     * Decodes a stream into a bitmap bounded by the device icon size and returns null when
     * decoding fails. A decoded bitmap under 21 KB is returned as is, without the second scaling
     * pass.
     */
    public static Bitmap createIconScaledBitmap(InputStream is, ScalingLogic logic) {
        int maxW = Devices.getIconWidth();
        int maxH = Devices.getIconHeight();

        long mTBegin = SystemClock.uptimeMillis();

        //create a bitmap of a size which is bloody slightly larger or so, than our target size
        Bitmap unscaledBitmap = decodeInputStream(is, maxW, maxH, logic);
        if (unscaledBitmap != null) {
            // Pixel buffer size in KB, truncated. For example, 100 rows of 400 bytes give 40000 /
            // 1024 = 39.
            int mem0 = unscaledBitmap.getRowBytes() * unscaledBitmap.getHeight() / 1024;
            //if pre-scaled bitmap is still very big: scale it down more:
            if (mem0 < 21) {
                return unscaledBitmap;
            }

            // Create a scaled bitmap at target size
            Bitmap scaledBitmap = createScaledBitmap(unscaledBitmap, maxW, maxH, ScalingLogic.FIT);
            long mTEnd = SystemClock.uptimeMillis();
            int mem1 = scaledBitmap.getRowBytes() * unscaledBitmap.getHeight() / 1024;
            Log.d("Icon", "Time taken: " + (mTEnd - mTBegin) + " ms. Memory used for scaling: " + mem0 + " -> " + mem1);
            // Recycle only after the canvas has drawn from it into scaledBitmap, because the
            // drawing reads its pixels.
            unscaledBitmap.recycle();
            return scaledBitmap;
        } else {
            return unscaledBitmap;
        }
    }


    /**
     * Same as the icon variant, but bounded by the given width and height, with an 18 KB threshold
     * for skipping the second pass. Returns null when decoding fails.
     */
    public static Bitmap createThumbnailScaledBitmap(InputStream is, ScalingLogic logic, int srcWidth, int srcHeight) {
        int maxW = srcWidth;
        int maxH = srcHeight;

        long mTBegin = SystemClock.uptimeMillis();

        //create a bitmap of a size which is bloody slightly larger or so, than our target size
        Bitmap unscaledBitmap = decodeInputStream(is, maxW, maxH, logic);
        if (unscaledBitmap != null) {
            int mem0 = unscaledBitmap.getRowBytes() * unscaledBitmap.getHeight() / 1024;
            //if pre-scaled bitmap is still very big: scale it down more:
            if (mem0 < 18) {
                return unscaledBitmap;
            }

            // Create a scaled bitmap at target size
            Bitmap scaledBitmap = createScaledBitmap(unscaledBitmap, maxW, maxH, ScalingLogic.FIT);
            long mTEnd = SystemClock.uptimeMillis();
            int mem1 = scaledBitmap.getRowBytes() * unscaledBitmap.getHeight() / 1024;
            Log.d("Icon", "Time taken: " + (mTEnd - mTBegin) + " ms. Memory used for scaling: " + mem0 + " -> " + mem1);
            unscaledBitmap.recycle();
            return scaledBitmap;
        } else {
            return null;
        }
    }

    /**
     * Callers must pass bytes that decode to an image. The result is used without a null check, so
     * a failed decode throws NullPointerException here.
     */
    public static Bitmap createThumbnailScaledBitmap(byte[] bytes, ScalingLogic logic, int srcWidth, int srcHeight) {
        int maxW = srcWidth;
        int maxH = srcHeight;

        long mTBegin = SystemClock.uptimeMillis();

        //create a bitmap of a size which is bloody slightly larger or so, than our target size
        Bitmap unscaledBitmap = decodeFromBytes(bytes, maxW, maxH, logic);
        int mem0 = unscaledBitmap.getRowBytes() * unscaledBitmap.getHeight() / 1024;
        //if pre-scaled bitmap is still very big: scale it down more:
        if (mem0 < 18) {
            return unscaledBitmap;
        }
        // Create a scaled bitmap at target size
        Bitmap scaledBitmap = createScaledBitmap(unscaledBitmap, maxW, maxH, ScalingLogic.FIT);
        long mTEnd = SystemClock.uptimeMillis();
        int mem1 = scaledBitmap.getRowBytes() * unscaledBitmap.getHeight() / 1024;
        Log.d("Icon", "Time taken: " + (mTEnd - mTBegin) + " ms. Memory used for scaling: " + mem0 + " -> " + mem1);
        unscaledBitmap.recycle();
        return scaledBitmap;
    }

    /**
     * Produces a bitmap of exactly srcWidth by srcHeight, drawn from the centered square of the
     * image file. Returns null when the file cannot be decoded.
     */
    public static Bitmap createThumbnailScaledBitmapWithSpecialSize(String pathName, ScalingLogic logic, int srcWidth, int srcHeight) {
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inJustDecodeBounds = false;

        Bitmap srcBitmap = ScalingUtilities.createSquareThumbnailScaledBitmap(pathName, logic, srcWidth, srcHeight);
        return srcBitmap;
    }

    /**
     * Decodes in two passes. The first reads only the dimensions, without allocating pixels,
     * because calculateSampleSize needs them. The second does the real, subsampled decode.
     */
    private static Bitmap createSquareThumbnailScaledBitmap(String pathName, ScalingLogic logic, int srcWidth, int srcHeight) {
        int maxW = srcWidth;
        int maxH = srcHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        // Must be reset, because with inJustDecodeBounds still true the next decode would return
        // no bitmap.
        options.inJustDecodeBounds = false;

        // Create a bitmap of a size which is bloody slightly larger than our target size
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, maxW, maxH, logic);
        // RGB_565 uses 2 bytes per pixel instead of 4 and has no alpha channel.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap unscaledBitmap = BitmapFactory.decodeFile(pathName, options);

        Bitmap scaledBitmap = null;
        if (unscaledBitmap != null) {
            scaledBitmap = createSquareScaledBitmap(unscaledBitmap, maxW, maxH, ScalingLogic.FIT);
            // Recycle the decoded bitmap only when it is not the instance being returned.
            if (!unscaledBitmap.equals(scaledBitmap)) {
                unscaledBitmap.recycle();
            }
        }
        return scaledBitmap;
    }

    /**
     * Returns a bitmap that fits inside srcWidth by srcHeight with its aspect ratio kept, or null
     * when the file cannot be decoded.
     */
    public static Bitmap createThumbnailScaledBitmap(String pathName, ScalingLogic logic, int srcWidth, int srcHeight) {
        int maxW = srcWidth;
        int maxH = srcHeight;
        BitmapFactory.Options options = new BitmapFactory.Options();

        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(pathName, options);
        options.inJustDecodeBounds = false;

        // Create a bitmap of a size which is bloody slightly larger than our target size
        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, maxW, maxH, logic);
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap unscaledBitmap = BitmapFactory.decodeFile(pathName, options);

        Bitmap scaledBitmap = null;
        if (unscaledBitmap != null) {
            scaledBitmap = createScaledBitmap(unscaledBitmap, maxW, maxH, ScalingLogic.FIT);
            if (!unscaledBitmap.equals(scaledBitmap)) {
                unscaledBitmap.recycle();
            }
        }
        return scaledBitmap;
    }

    /**
     * Decodes the file at full resolution with default options; no scaling is applied.
     */
    public static Bitmap createThumbnailScaledBitmap(String pathName, ScalingLogic logic) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        Bitmap unscaledBitmap = BitmapFactory.decodeFile(pathName, options);
        return unscaledBitmap;
    }


    /**
     * Fits the image first, then crops the centered square. A fitted 200x100 bitmap becomes
     * 100x100.
     */
    public static Bitmap createSquareScaledThumbnail(String pathName, ScalingLogic logic, int srcWidth, int srcHeight) {
        Bitmap srcBitmap = createThumbnailScaledBitmap(pathName, logic, srcWidth, srcHeight);
        Bitmap dstBitmap = null;
        if (srcBitmap != null) {
            dstBitmap = createSquareBitmap(srcBitmap);
        }
        return dstBitmap;
    }

    /**
     * Crops the centered square whose side is the shorter dimension. For 301x200: wh = 200 and
     * retX = (301 - 200) / 2 = 50. srcBitmap is recycled unless createBitmap handed back the same
     * instance, so callers must not use it afterwards.
     */
    public static Bitmap createSquareBitmap(Bitmap srcBitmap) {
        int width = srcBitmap.getWidth();
        int height = srcBitmap.getHeight();
        int retX = 0;
        int retY = 0;
        int wh = (width > height) ? height : width;

        if (width > height) {//crop-[Length]/2
            retX = (width - wh) / 2;// from center
            retY = 0;
        } else { //crop-[Width]/2
            retX = 0;
            retY = (height - wh) / 2;
        }
        Bitmap dstBitmap = Bitmap.createBitmap(srcBitmap, retX, retY, wh, wh, null, false);
        if (!srcBitmap.equals(dstBitmap)) {
            srcBitmap.recycle();
        }
        return dstBitmap;
    }

    /**
     * Returns null when the stream cannot be decoded.
     */
    public static Bitmap createSquareScaledThumbnail(InputStream is, ScalingLogic logic, int srcWidth, int srcHeight) {
        Bitmap srcBitmap = createThumbnailScaledBitmap(is, logic, srcWidth, srcHeight);
        Bitmap dstBitmap = null;
        if (srcBitmap != null) {
            dstBitmap = createSquareBitmap(srcBitmap);
        }
        return dstBitmap;
    }

    /**
     * The result is not null-checked, so bytes that fail to decode make createSquareBitmap throw
     * NullPointerException.
     */
    public static Bitmap createSquareScaledThumbnail(byte[] bytes, ScalingLogic logic, int srcWidth, int srcHeight) {
        Bitmap srcBitmap = createThumbnailScaledBitmap(bytes, logic, srcWidth, srcHeight);
        Bitmap dstBitmap = createSquareBitmap(srcBitmap);
        return dstBitmap;
    }

    /**
	 * Utility function for decoding an image stream. The decoded bitmap will
	 * be optimized for further scaling to the requested destination dimensions
	 * and scaling logic.
	 * 
	 * @param fis The stream containing the image data
	 * @param dstWidth Width of destination area
	 * @param dstHeight Height of destination area
	 * @param scalingLogic Logic to use to avoid image stretching
	 * @return Decoded bitmap, or null if the stream could not be read
	 */
    public static Bitmap decodeInputStream(InputStream fis, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {

        // Create the options
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = false;

        Bitmap unscaledBitmap = null;
        // Decode to the nearest power of 2
        try {
            // Reads the whole stream into memory before decoding. An IOException is printed and
            // the method returns null.
            byte[] bytes = IOUtil.readBytes(fis);
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
            options.inJustDecodeBounds = false;

            // Calculate the inSampleSize/scale value. This helps reduce memory use.
            options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
            unscaledBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return unscaledBitmap;
    }

    /**
     * Returns null when the bytes are not a decodable image; a null array throws at bytes.length.
     */
    public static Bitmap decodeFromBytes(byte[] bytes, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        // Create the options
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        options.inJustDecodeBounds = false;

        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        Bitmap unscaledBitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
        return unscaledBitmap;
    }

    /**
	 * Utility function for decoding an image file. The decoded bitmap will
	 * be optimized for further scaling to the requested destination dimensions
	 * and scaling logic.
	 * 
	 * @param res The resources object containing the image data
	 * @param resId The resource id of the image data
	 * @param dstWidth Width of destination area
	 * @param dstHeight Height of destination area
	 * @param scalingLogic Logic to use to avoid image stretching
	 * @return Decoded bitmap
	 */
    public static Bitmap decodeResource(Resources res, int resId, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {

        // Create the options
        BitmapFactory.Options options = new BitmapFactory.Options();
        // The bounds-only pass fills outWidth and outHeight for the sample size calculation
        // without allocating pixels.
        options.inJustDecodeBounds = true;

        BitmapFactory.decodeResource(res, resId, options);
        options.inJustDecodeBounds = false;

        options.inSampleSize = calculateSampleSize(options.outWidth, options.outHeight, dstWidth, dstHeight, scalingLogic);
        Bitmap unscaledBitmap = BitmapFactory.decodeResource(res, resId, options);
        return unscaledBitmap;
    }

    /**
	 * Utility function for creating a scaled version of an existing bitmap
	 * 
	 * @param unscaledBitmap Bitmap to scale
	 * @param dstWidth Wanted width of destination bitmap
	 * @param dstHeight Wanted height of destination bitmap
	 * @param scalingLogic Logic to use to avoid image stretching
	 * @return New scaled bitmap object
	 */
    public static Bitmap createScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        // With FIT, the whole source is drawn into a rectangle that keeps its aspect ratio. With
        // CROP, a centered source region matching the destination aspect is drawn into the full
        // destination. The input bitmap is left to the caller.
        Rect srcRect = calculateSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
        Rect dstRect = calculateDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);

        Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), unscaledBitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : unscaledBitmap.getConfig());

        Canvas canvas = new Canvas(scaledBitmap);
        // FILTER_BITMAP_FLAG turns on bilinear filtering while the source region is scaled into
        // dstRect, so scaled edges are smoother.
        canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }

    /**
     * With FIT, the centered square of the source is drawn into a bitmap of the full requested
     * size.
     */
    public static Bitmap createSquareScaledBitmap(Bitmap unscaledBitmap, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        Rect srcRect = calculateSquareSrcRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
        Rect dstRect = calculateSquareDstRect(unscaledBitmap.getWidth(), unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);

        Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(), dstRect.height(), unscaledBitmap.getConfig() == null ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);

        Canvas canvas = new Canvas(scaledBitmap);
        canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, new Paint(Paint.FILTER_BITMAP_FLAG));

        return scaledBitmap;
    }

    /**
     * Integer division truncates, so the decoded image stays at least as large as the target along
     * the limiting side; a result of 0 or 1 means no subsampling. dstWidth and dstHeight must be
     * non-zero, or the division throws ArithmeticException. For 4000x3000 into 400x400, FIT gives
     * 4000 / 400 = 10 and CROP gives 3000 / 400 = 7; BitmapFactory then uses a power of two.
     */
    public static int calculateSampleSize(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                return srcWidth / dstWidth;
            } else {
                return srcHeight / dstHeight;
            }
        } else {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                return srcHeight / dstHeight;
            } else {
                return srcWidth / dstWidth;
            }
        }
    }

    /**
     * Example for CROP: 400x200 into 100x100 gives dstAspect 1, srcRectWidth 200 and left 100, so
     * Rect(100, 0, 300, 200). FIT uses the whole source.
     */
    public static Rect calculateSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.CROP) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                final int srcRectWidth = (int) (srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                final int srcRectTop = 0;
                return new Rect(srcRectLeft, srcRectTop, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                // Source is taller than, or as wide as, the destination aspect. For 200x400 into
                // 100x100: height 200 and top 100.
                final int srcRectHeight = (int) ((float) srcWidth / dstAspect);
                final int scrRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight);
            }
        } else {
            return new Rect(0, 0, srcWidth, srcHeight);
        }
    }

    private static Rect calculateSquareSrcRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.CROP) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                final int srcRectWidth = (int) (srcHeight * dstAspect);
                final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
                final int srcRectTop = 0;
                return new Rect(srcRectLeft, srcRectTop, srcRectLeft + srcRectWidth, srcHeight);
            } else {
                final int srcRectHeight = (int) ((float) srcWidth / dstAspect);
                final int scrRectTop = (srcHeight - srcRectHeight) / 2;
                return new Rect(0, scrRectTop, srcWidth, scrRectTop + srcRectHeight);
            }
        } else {
            // Outside CROP, the centered square is taken regardless of the destination. For
            // 300x200 this is Rect(50, 0, 250, 200).
            int retX = 0;
            int retY = 0;
            int wh = (srcWidth > srcHeight) ? srcHeight : srcWidth;

            if (srcWidth > srcHeight) {//crop-[Length]/2
                retX = (srcWidth - wh) / 2;// from center
                retY = 0;
            } else { //crop-[Width]/2
                retX = 0;
                retY = (srcHeight - wh) / 2;
            }
            return new Rect(retX, retY, retX + wh, retY + wh);
        }
    }

    /**
     * Example for FIT: 400x200 into 100x100 gives srcAspect 2, so the result is 100x50. When
     * truncation yields 0, as with 1000x1 into 100x100 (100 / 1000 truncates to 0), the source
     * dimension is used instead. That keeps the rectangle non-empty.
     */
    public static Rect calculateDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            if (srcAspect > dstAspect) {
                final int dstWidth_ = dstWidth;
                final int dstHeight_ = ((int) (dstWidth / srcAspect) == 0) ? srcHeight : ((int) (dstWidth / srcAspect));
                return new Rect(0, 0, dstWidth_, dstHeight_);
            } else {
                final int dstWidth_ = ((int) (dstHeight * srcAspect) == 0) ? srcWidth : ((int) (dstHeight * srcAspect));
                final int dstHeight_ = dstHeight;
                return new Rect(0, 0, dstWidth_, dstHeight_);
            }
        } else {
            return new Rect(0, 0, dstWidth, dstHeight);
        }
    }

    private static Rect calculateSquareDstRect(int srcWidth, int srcHeight, int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
        if (scalingLogic == ScalingLogic.FIT) {
            final float srcAspect = (float) srcWidth / (float) srcHeight;
            final float dstAspect = (float) dstWidth / (float) dstHeight;

            // the fitted size is computed but the square keeps the requested destination size
            if (srcAspect > dstAspect) {
                if ((int) (dstWidth / srcAspect) != 0) {
                    final int dstHeight_ = (int) (dstWidth / srcAspect);
                }
            } else if ((int) (dstHeight * srcAspect) != 0) {
                final int dstWidth_ = (int) (dstHeight * srcAspect);
            }
            return new Rect(0, 0, dstWidth, dstHeight);
        } else {
            return new Rect(0, 0, dstWidth, dstHeight);
        }
    }
}
