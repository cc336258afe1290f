/*
 * Decodes images from resources, streams, byte arrays and files into bitmaps, scaled down by a
 * sample size so that they come close to a target width and height, and wraps the results in
 * drawables. Each sized decode makes a bounds-only pass to read the image size, computes a sample
 * size from it, then makes the real decode. Every decode writes to one static options object, so
 * the bounds and decode passes of one call must not overlap with those of another. Further helpers
 * test brightness, centre-trim, round corners and cross-fade drawables.
 */
package com.lenovo.base.lib.img;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Xfermode;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.text.TextUtils;
import android.util.DisplayMetrics;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.TheApp;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;

public final class ImageUtil {
	private static final String TAG = "ImageUtil";

	/**
	 * Shared by all decode methods; each call resets the sample size and bounds flag it relies on
	 * before decoding.
	 */
	private final static BitmapFactory.Options opts = new BitmapFactory.Options();

	private static final Xfermode mXferMode = new PorterDuffXfermode(PorterDuff.Mode.SRC_IN);

	private static final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.DITHER_FLAG);
	static {
		mPaint.setFilterBitmap(false);
		mPaint.setXfermode(mXferMode);
		mPaint.setColor(Color.BLACK);

		// RGB_565 stores 16 bits per pixel with no alpha channel, so decoded bitmaps take half the
		// memory of ARGB_8888.
		opts.inScreenDensity = 160;
		opts.inPurgeable = false;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
	}

	/**
	 * Falls back to the constructor without resources when none are given.
	 */
	public static Drawable createDrawable(Resources resources, Bitmap bitmap) {
		if (resources != null) {
			return new BitmapDrawable(resources, bitmap);
		} else {
			return new BitmapDrawable(bitmap);
		}
	}
	
	public static Drawable createDrawable(Bitmap bitmap) {
		return createDrawable(TheApp.getResources(), bitmap);
	}
	
	/**
	 * The bitmap is decoded with the given resources, but the drawable is wrapped with the
	 * application's resources through the single-bitmap overload.
	 */
	public static Drawable createDrawable(Resources resources, int resId) {
		Bitmap bitmap = decodeResource(resources, resId);
		if (bitmap == null)
			return null;
		return createDrawable(bitmap);
	}

	public static Drawable createDrawable(Resources resources, int resId,
			int forceWidth, int forceHeight) {
		Bitmap bitmap = decodeResource(resources, resId, forceWidth, forceHeight);
		if (bitmap == null)
			return null;
		return createDrawable(bitmap);
	}

	public static Drawable createDrawable(InputStream is) {
		Bitmap bitmap = decodeStream(is);
		if (bitmap == null)
			return null;
		return createDrawable(bitmap);
	}

	public static Drawable createDrawable(InputStream is, int forceWidth, int forceHeight) {
		Bitmap bitmap = decodeStream(is, forceWidth, forceHeight);
		if (bitmap == null)
			return null;
		return createDrawable(bitmap);
	}

	public static Drawable createDrawable(byte[] buf) {
		Bitmap bitmap = decodeByteArray(buf);
		if (bitmap == null)
			return null;
		return createDrawable(bitmap);
	}

	public static Drawable createDrawable(byte[] buf, int forceWidth, int forceHeight) {
		Bitmap bitmap = decodeByteArray(buf, forceWidth, forceHeight);
		if (bitmap == null)
			return null;
		return createDrawable(bitmap);
	}
	
	/**
	 * Uses the smaller of the two ratios, rounded up and never below 1. For 1600x1200 into 400x400
	 * the ratios are 4.0 and 3.0, giving 3; for 1000x1000 into 400x400 the ratio 2.5 becomes 3.
	 */
	private static int calcSampleSize(BitmapFactory.Options opts, int forceWidth, int forceHeight) {
		double widthDivisor = (opts.outWidth * 1.0) / forceWidth;
		double heightDivisor =  (opts.outHeight * 1.0) /forceHeight;
		double out = Math.min(widthDivisor, heightDivisor);
		return Math.max(1, (int) Math.ceil(out));
	}

	public static final Bitmap decodeResource(Resources res, int id, int forceWidth,
			int forceHeight) {
		// Rejecting sizes below 1 keeps calcSampleSize from dividing by zero.
		if (res == null || forceWidth < 1 || forceHeight < 1)
			return null;
		opts.inSampleSize = 1;
		opts.inJustDecodeBounds = true;
		// With inJustDecodeBounds set, this call only fills outWidth and outHeight and returns no
		// bitmap.
		BitmapFactory.decodeResource(res, id, opts);
		opts.inJustDecodeBounds = false;

		opts.inSampleSize = calcSampleSize(opts, forceWidth, forceHeight);

		return BitmapFactory.decodeResource(res, id, opts);
	}

	public static final Bitmap decodeResource(Resources res, int id) {
		if (res == null)
			return null;
		opts.inSampleSize = 1;
		return BitmapFactory.decodeResource(res, id, opts);
	}

	public static final Bitmap decodeResource(Resources res, int id, int width) {
		if (res == null)
			return null;
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, id, opts);
		// Here width acts as a divisor of both dimensions: an 800x600 image with width 4 gives a
		// 200x150 target and a sample size of 4.
		int newOpts = opts.outWidth / width;
		int height = opts.outHeight / width;
		opts.inJustDecodeBounds = false;

		opts.inSampleSize = calcSampleSize(opts, newOpts, height);

		return BitmapFactory.decodeResource(res, id, opts);

	}

	public static final Bitmap decodeStream(InputStream src, Rect outPadding, int optsLevel) {
		opts.inSampleSize = optsLevel;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inDither = true;
		try {
			return BitmapFactory.decodeStream(src, outPadding, opts);
		} catch (OutOfMemoryError e) {

			// Each OutOfMemoryError doubles the sample size and retries; starting from 1 this
			// tries 1, 2, 4 and 8, then returns null.
			if (optsLevel < 8)
				return decodeStream(src, outPadding, optsLevel * 2);
			return null;
		}
	}

	public static final Bitmap decodeStream(InputStream src, Rect outPadding, int forceWidth,
			int forceHeight) {
		if (src == null || forceWidth < 1 || forceHeight < 1) {
			return null;
		}
		opts.inSampleSize = 1;
		opts.inJustDecodeBounds = true;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inDither = true;

		// The bounds pass reads the stream, so it is marked here and reset for the real decode.
		src = new BufferedInputStream(src);
		// The mark limit of Integer.MAX_VALUE lets the buffer keep every byte read by the bounds
		// pass, so reset can always return to the start.
		src.mark(Integer.MAX_VALUE);
		BitmapFactory.decodeStream(src, outPadding, opts);

		opts.inJustDecodeBounds = false;
		try {
			src.reset();
		} catch (IOException e) {
			// If the stream cannot be rewound, no decode is attempted.
			return null;
		}

		return decodeStream(src, outPadding, calcSampleSize(opts, forceWidth, forceHeight));
	}

	public static final Bitmap decodeStream(InputStream src, int forceWidth, int forceHeight) {
		return decodeStream(src, null, forceWidth, forceHeight);
	}

	public static final Bitmap decodeStream(InputStream src) {

		// Uses the screen's pixel size as the target, so the image is sampled down toward
		// full-screen size.
		DisplayMetrics dm = TheApp.getResources().getDisplayMetrics();
		return decodeStream(src, null, dm.widthPixels, dm.heightPixels);
	}

	public static final Bitmap decodeByteArray(byte[] buf, int optsLevel) {

		opts.inSampleSize = optsLevel;
		try {
			// A null buf throws here; only the sized and single-argument overloads check for null
			// or empty input.
			return BitmapFactory.decodeByteArray(buf, 0, buf.length, opts);
		} catch (OutOfMemoryError e) {
			if (optsLevel < 8)
				return decodeByteArray(buf, optsLevel * 2);
			return null;
		}

	}

	public static final Bitmap decodeByteArray(byte[] buf, int forceWidth, int forceHeight) {
		if (buf == null || buf.length == 0 || forceWidth < 1 || forceHeight < 1)
			return null;

		opts.inSampleSize = 1;
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeByteArray(buf, 0, buf.length, opts);

		opts.inJustDecodeBounds = false;

		return decodeByteArray(buf, calcSampleSize(opts, forceWidth, forceHeight));

	}

	public static final Bitmap decodeByteArray(byte[] buf) {
		if (buf == null || buf.length == 0)
			return null;

		return decodeByteArray(buf, 1);
	}

	public static final Bitmap decodeFile(String file, int optsLevel) {

		opts.inSampleSize = optsLevel;
		opts.inPreferredConfig = Bitmap.Config.RGB_565;
		opts.inDither = true;
		try {
			return BitmapFactory.decodeFile(file, opts);
		} catch (OutOfMemoryError e) {

			if (optsLevel < 8)
				return decodeFile(file, optsLevel * 2);
			return null;
		}

	}

	public static final Bitmap decodeFile(String file, int forceWidth, int forceHeight) {
		// Missing, empty or nonexistent paths return null before any decode is tried.
		if (TextUtils.isEmpty(file) || !new File(file).exists() || forceWidth < 1
				|| forceHeight < 1)
			return null;

		opts.inSampleSize = 1;
		opts.inJustDecodeBounds = true;

		BitmapFactory.decodeFile(file, opts);
		opts.inJustDecodeBounds = false;

		return decodeFile(file, calcSampleSize(opts, forceWidth, forceHeight));

	}

	public static final Bitmap decodeFile(String file) {
		DisplayMetrics dm = TheApp.getResources().getDisplayMetrics();
		return decodeFile(file, dm.widthPixels, dm.heightPixels);
	}

	private static int gray(int pixel) {
		// Weights red, green and blue by 2, 4 and 1 out of 7; white gives 1785/7 = 255, pure red
		// gives 510/7 = 72.
		return (Color.red(pixel) * 2 + Color.green(pixel) * 4 + Color.blue(pixel)) / 7;
	}

	/**
	 * The rectangle is clipped to the bitmap, and the result is true when the mean gray value
	 * exceeds 128.
	 */
	public static final boolean checkBright(Bitmap bmp, int x, int y, int right, int bottom) {
		int bw = bmp.getWidth();
		int bh = bmp.getHeight();
		if (x >= bw || y >= bh)
			return false;
		x = Math.max(x, 0);
		y = Math.max(y, 0);
		int r = Math.min(right, bw);
		int b = Math.min(bottom, bh);
		int width = r - x;
		int height = b - y;
		int g = 0;
		for (int i = x; i < r; i++) {
			int h = 0;
			for (int j = y; j < b; j++) {
				int p = bmp.getPixel(i, j);
				h += gray(p);
			}
			// Each column is averaged first, then the column averages are averaged, both with
			// integer division.
			g += h / height;
		}
		int gg = g / width;

		LogHelper.i(TAG, "checkBright:"+gg);
		return gg > 128;
	}

	private static final Bitmap buildBitmap(Drawable originDrawable) {
		Bitmap output;
		if (originDrawable instanceof BitmapDrawable) {
			Bitmap bitmap = ((BitmapDrawable) originDrawable).getBitmap();
			// A copy is returned because trim recycles its input; this keeps the drawable's own
			// bitmap intact.
			output = bitmap.copy(Bitmap.Config.ARGB_8888, true);
			if (output == null)
				return null;

		} else {
			// Other drawables are rendered at their intrinsic size onto a new ARGB_8888 bitmap.
			output = Bitmap.createBitmap(originDrawable.getIntrinsicWidth(),
					originDrawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
			if (output == null)
				return null;

			Canvas canvas = new Canvas(output);
			originDrawable.setBounds(0, 0, output.getWidth(), output.getHeight());
			originDrawable.draw(canvas);
		}
		return output;
	}

	public static final Bitmap trim(Bitmap origin, int forceWidth, int forceHeight) {

		if (origin == null)
			return null;
		Bitmap cut = null;
		try {
			int width = origin.getWidth();
			int height = origin.getHeight();
			try {
				// If the source is smaller in either dimension, it is stretched to exactly the
				// target size, which can change its aspect ratio.
				if (height < forceHeight || width < forceWidth) {
					cut = Bitmap.createScaledBitmap(origin, forceWidth, forceHeight, false);
				} else {
					// crop the centre area
					int ox = (width - forceWidth) / 2;
					// For a 500x400 source trimmed to 300x300, the crop starts at (100, 50).
					int oy = (height - forceHeight) / 2;

					cut = Bitmap.createBitmap(origin, ox, oy, forceWidth, forceHeight);
				}
			} catch (OutOfMemoryError e) {

			}
			// On OutOfMemoryError, cut stays null and null is returned.
			return cut;
		} finally {
			// The source is recycled whenever the result is a different object, including when the
			// result is null; callers must not use it afterwards.
			if (cut != origin && origin != null)
				origin.recycle();
		}
	}

	public static final Bitmap trim(Drawable drawable, int forceWidth, int forceHeight) {
		Bitmap input = buildBitmap(drawable);
		return trim(input, forceWidth, forceHeight);
	}

	/**
	 * Returns the centre-trimmed bitmap from trim, or null when trimming yields none.
	 */
	public static final Bitmap blur(Context context, Drawable drawable, int forceWidth,
			int forceHeight) {

		Bitmap bitmap = trim(drawable, forceWidth, forceHeight);

		if (bitmap == null)
			return null;

		return bitmap;
	}

	/**
	 * 取得圆角位图
	 * 
	 * @param bitmap
	 *            原位图
	 * @param roundPx
	 *            圆角的弧度
	 * @return 圆角位图
	 */
	public static Bitmap roundCornerBitmap(Bitmap bitmap, int roundPx) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
				Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint();
		Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
		RectF rectF = new RectF(rect);
		paint.setAntiAlias(true);
		canvas.drawARGB(0, 0, 0, 0);
		paint.setColor(0xFF424242);
		// Under SRC_IN, only the alpha of this rounded rectangle matters: the bitmap drawn next
		// keeps its own colours where the rectangle is opaque, and the corners stay transparent.
		canvas.drawRoundRect(rectF, roundPx, roundPx, paint);
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, rect, rect, paint);
		return output;
	}

	/**
	 * 利用BitmapFactory.Options的inJustDecodeBounds参数 可以获得图片大小而无需将整张的图片载入到内存中，防止OOM
	 */
	public static BitmapFactory.Options getImgBound(Context context, int draweableId) {
		Resources res = context.getResources();
		// A fresh options object is used here, so the shared static options are left unchanged.
		BitmapFactory.Options bp = new BitmapFactory.Options();
		bp.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(res, draweableId, bp);
		return bp;
	}

	/**
	 * Cross-fades between its layers. It needs at least two layers, because the constructor reads
	 * layer 1.
	 */
	static class MyTransitionDrawable extends TransitionDrawable {
		int hashCode = 0;

		public MyTransitionDrawable(Drawable[] layers) {
			super(layers);
			setCrossFadeEnabled(true);
			// The hash is fixed to that of the second layer, so two transitions that end on the
			// same drawable hash alike.
			hashCode = super.getDrawable(1).hashCode();
		}

		@Override
		public void setBounds(int left, int top, int right, int bottom) {
			super.setBounds(left, top, right, bottom);
			// Every layer gets the same bounds, so both images line up during the fade.
			for (int i = 0; i < super.getNumberOfLayers(); i++) {
				super.getDrawable(i).setBounds(left, top, right, bottom);
			}
		}

		@Override
		public int hashCode() {
			return hashCode;
		}
	}

}
