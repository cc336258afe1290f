/*
 * Decodes an image file at a reduced sample size in RGB_565, then draws its centred square onto a
 * new bitmap of exactly the requested width and height. The public entry point passes straight to
 * the square path. That path reads only the bounds first to pick inSampleSize, then decodes, then
 * scales through a filtered Canvas. The caller's scaling logic affects only the sample size,
 * because the drawing step is always given FIT.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;

import com.lenovo.leos.cloud.sync.common.util.ScalingUtilities.ScalingLogic;

public class ImageThumbnailUtils {
	public static Bitmap createThumbnailScaledBitmapWithSpecialSize(
			String imageFile, ScalingLogic scalingLogic, int width, int height) {
		Options option = new Options();
		option.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile, option);
		option.inJustDecodeBounds = false;
		return createSquareThumbnailScaledBitmap(imageFile, scalingLogic,
				width, height);
	}

	private static Bitmap createSquareThumbnailScaledBitmap(String imageFile,
			ScalingLogic scalingLogic, int width, int height) {
		Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile, options);

		// The sample size follows the caller's scaling logic, applied to the bounds read above; a
		// result of 0 or 1 decodes at full size, since BitmapFactory treats values below 1 as 1.
		options.inSampleSize = calculateSampleSize(options.outWidth,
				options.outHeight, width, height, scalingLogic);
		options.inPreferredConfig = Config.RGB_565;
		options.inJustDecodeBounds = false;
		Bitmap unscaledBitmap = BitmapFactory.decodeFile(imageFile, options);

		if (unscaledBitmap != null) {
			Bitmap scaledBitmap = createSquareScaledBitmap(unscaledBitmap,
					width, height, ScalingLogic.FIT);
			// The full decode is freed once it has been drawn into a different bitmap, while the
			// returned bitmap stays usable; a null decode, from a missing or unreadable file, is
			// passed straight back.
			if (!unscaledBitmap.equals(scaledBitmap)) {
				unscaledBitmap.recycle();
			}
			return scaledBitmap;
		} else {
			return unscaledBitmap;
		}
	}

	/**
	 * Integer-divides one source side by the matching destination side: FIT uses the relatively
	 * longer side and the other logic uses the shorter one. Example: 4000x3000 into 200x200 has
	 * aspect 1.33 > 1, so FIT returns 4000/200 = 20 and the other logic returns 3000/200 = 15.
	 */
	private static int calculateSampleSize(int srcWidth, int srcHeight,
			int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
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

	private static Bitmap createSquareScaledBitmap(Bitmap unscaledBitmap,
			int dstWidth, int dstHeight, ScalingLogic scalingLogic) {

		Rect srcRect = calculateSquareSrcRect(unscaledBitmap.getWidth(),
				unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);
		Rect dstRect = calculateSquareDstRect(unscaledBitmap.getWidth(),
				unscaledBitmap.getHeight(), dstWidth, dstHeight, scalingLogic);

		// ARGB_8888 is used only when the source reports no config; otherwise the output is
		// RGB_565, which has no alpha.
		Bitmap scaledBitmap = Bitmap.createBitmap(dstRect.width(),
				dstRect.height(),
				unscaledBitmap.getConfig() == null ? Bitmap.Config.ARGB_8888
						: Bitmap.Config.RGB_565);
		Canvas canvas = new Canvas(scaledBitmap);
		Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
		paint.setFilterBitmap(true);
		paint.setAntiAlias(true);
		canvas.drawBitmap(unscaledBitmap, srcRect, dstRect, paint);

		return scaledBitmap;
	}

	/**
	 * CROP cuts a centred region with the destination's aspect, and any other logic cuts the
	 * largest centred square. Example: 4000x3000 under FIT gives Rect(500, 0, 3500, 3000); under
	 * CROP into 200x100 the source is relatively taller, so height 4000/2 = 2000 and top 500 give
	 * Rect(0, 500, 4000, 2500).
	 */
	private static Rect calculateSquareSrcRect(int srcWidth, int srcHeight,
			int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		if (scalingLogic == ScalingLogic.CROP) {
			final float srcAspect = (float) srcWidth / (float) srcHeight;
			final float dstAspect = (float) dstWidth / (float) dstHeight;
			if (srcAspect > dstAspect) {
				final int srcRectWidth = (int) (srcHeight * dstAspect);
				final int srcRectLeft = (srcWidth - srcRectWidth) / 2;
				return new Rect(srcRectLeft, 0, srcRectLeft + srcRectWidth,
						srcHeight);
			} else {
				final int srcRectHeight = (int) (srcWidth / dstAspect);
				final int scrRectTop = (srcHeight - srcRectHeight) / 2;
				return new Rect(0, scrRectTop, srcWidth, scrRectTop
						+ srcRectHeight);
			}
		} else {
			int minLength = (srcWidth > srcHeight) ? srcHeight : srcWidth;
			int left = (srcWidth > srcHeight) ? (srcWidth - srcHeight) / 2 : 0;
			int top = (srcWidth <= srcHeight) ? (srcHeight - srcWidth) / 2 : 0;

			return new Rect(left, top, left + minLength, top + minLength);
		}
	}

	private static Rect calculateSquareDstRect(int srcWidth, int srcHeight,
			int dstWidth, int dstHeight, ScalingLogic scalingLogic) {
		if (scalingLogic == ScalingLogic.FIT) {
			return new Rect(0, 0, dstWidth, dstHeight);
		}
		return new Rect(0, 0, dstWidth, dstHeight);
	}

}
