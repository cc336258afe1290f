/*
 * Builds preview drawables for local files. It sorts a file by its lowercased extension into
 * image, video or APK, using two static sets that the static initializer fills once. Image and
 * video previews first look up the media store row whose _data column equals the path and ask for
 * its thumbnail. When that lookup yields nothing, they decode or extract a preview from the file
 * itself. Decoded bitmaps are downsampled, shrunk so the longer side is at most 480 pixels, and
 * image previews are turned upright from their EXIF orientation. APK previews use the package
 * manager on SDK 26 and below and a bundled icon otherwise.
 */
package com.lenovo.leos.cloud.sync.clouddisk.utils;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.media.MediaMetadataRetriever;
import android.media.ThumbnailUtils;
import android.os.Build;
import android.provider.BaseColumns;
import android.provider.MediaStore;
import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.syteza.filemanager.sync.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class ThumbUtils {
    private static final String TAG = "ThumbUtils";
    /**
     * Lowercase extensions without the dot, compared against the lowercased result of
     * FileUtils.getFileExtension.
     */
    private static Set<String> sImageSet = new HashSet<>();
    private static Set<String> sVideoSet = new HashSet<>();

    static {
        // Runs when the class loads, so both sets are full before any getThumbnailType call.
        init();
    }

    /**
     * Rounds the raw sample size up: values up to 8 go to the next power of two (3 becomes 4, 5
     * becomes 8), and larger values go to the next multiple of 8. A raw value of 0 or 1 ends as 1,
     * because the loop never runs.
     */
    public static int computeSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength, maxNumOfPixels);
        int roundedSize;
        if (initialSize <= 8) {
            // Round up to the next power of two
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            // Integer division truncates before the multiply, so 9 gives (9+7)/8*8 = 16 and 17
            // gives 24.
            roundedSize = (initialSize + 7) / 8 * 8;
        }
        return roundedSize;
    }

    /**
     * Either limit may be -1, meaning no limit. It reads outWidth and outHeight, so a bounds-only
     * decode must have filled them first. Example for a 4000x3000 image with 230400 pixels
     * allowed: sqrt(12000000/230400) is about 7.22, giving a lower bound of 8. With no side limit
     * the upper bound is 128, so 8 is returned.
     */
    private static int computeInitialSampleSize(BitmapFactory.Options options, int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        int lowerBound = maxNumOfPixels == -1 ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = minSideLength == -1 ? 128 : (int) Math.min(Math.floor(w / minSideLength), Math.floor(h / minSideLength));
        if (upperBound < lowerBound) {
            return lowerBound;
        } else {
            // If both limits are -1, the result is 1. If only the pixel limit is set, the result
            // is lowerBound. Otherwise it is upperBound, which already passed the check above.
            return maxNumOfPixels != -1 || minSideLength != -1 ? minSideLength == -1 ? lowerBound : upperBound : 1;
        }
    }

    /**
     * postScale takes the x factor first and the y factor second; every caller here passes equal
     * factors. The source is recycled, so callers must use only the returned bitmap.
     */
    public static Bitmap zoomInOut(Bitmap source, float vzoom, float hzoom) {
        Matrix matrix = new Matrix();
        matrix.postScale(vzoom, hzoom);
        Bitmap resizeBmp = Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
        if (!source.isRecycled()) {
            source.recycle();
        }
        source = resizeBmp;
        return source;
    }

    /**
     * Returns null for an empty extension or an unlisted one; a file named photo.JPG matches
     * because of the lowercasing.
     */
    public static ThumbType getThumbnailType(File file) {
        String strExtension = FileUtils.getFileExtension(file).toLowerCase(Locale.ENGLISH);
        if (TextUtils.isEmpty(strExtension)) {
            return null;
        } else if (sImageSet.contains(strExtension)) {
            return ThumbType.IMAGE;
        } else if (sVideoSet.contains(strExtension)) {
            return ThumbType.VIDEO;
        } else if (strExtension.trim().toLowerCase(Locale.ENGLISH).equals("apk")) {
            return ThumbType.APK;
        } else {
            return null;
        }
    }

    private static void init(){
        sImageSet.add("bmp");
        sImageSet.add("gif");
        sImageSet.add("jpg");
        sImageSet.add("png");
        sImageSet.add("dng");
        sImageSet.add("webp");
        sImageSet.add("jpeg");
        sImageSet.add("wbmp");
        sVideoSet.add("3g2");
        sVideoSet.add("3gp");
        sVideoSet.add("avi");
        sVideoSet.add("f4v");
        sVideoSet.add("mkv");
        sVideoSet.add("mov");
        sVideoSet.add("mp4");
        sVideoSet.add("mpg");
        sVideoSet.add("rmvb");
        sVideoSet.add("webm");
        sVideoSet.add("3gpp");
        sVideoSet.add("ts");
    }

    /**
     * Returns null for any file that getThumbnailType does not classify. Video previews here ask
     * for a 96x96 fallback crop.
     */
    public static Drawable getDrawableForFile(Context context, String absoluteFilePath) {
        File file = new File(absoluteFilePath);
        Drawable drawable;
        if (getThumbnailType(file) == ThumbType.IMAGE) {
            drawable = getDrawableForImage(context, absoluteFilePath);
        } else if (getThumbnailType(file) == ThumbType.VIDEO) {
            drawable = getDrawableForVideo(context, absoluteFilePath, 96, 96);
        } else if (getThumbnailType(file) == ThumbType.APK) {
            drawable = getDrawableForApk(context, absoluteFilePath);
        } else {
            drawable = null;
        }
        return drawable;
    }

    /**
     * Returns null when the context or path is null or the file does not exist. Otherwise it tries
     * the media store thumbnail and then a direct decode.
     */
    public static Drawable getDrawableForImage(Context context, String absoluteFilePath) {
        if (context == null || absoluteFilePath == null) {
            return null;
        }
        File file = new File(absoluteFilePath);
        if (!file.exists()) return null;
        Drawable drawable = null;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The path is embedded in the selection text inside single quotes after passing through
        // SqlUtils.sqlEscapeString, and no selection arguments are passed.
        String where = "(_data) = '" + SqlUtils.sqlEscapeString(absoluteFilePath) + "'";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}
                    , where, null, null);
            // Only the first matching row is used; if there is no row, drawable stays null and the
            // decode fallback below runs.
            if (cursor != null && cursor.moveToFirst()) {
                long imageId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                drawable = zoomDrawable(context, absoluteFilePath, MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, bitmapOptions));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (drawable == null) {
            // The bounds-only pass fills outWidth and outHeight without allocating pixels;
            // computeSampleSize needs these before the real decode.
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(absoluteFilePath, bitmapOptions);
            bitmapOptions.inJustDecodeBounds = false;
            // The target is about 480*480 = 230400 pixels. For example, a 4000x3000 file decodes
            // with a sample size of 8, giving 500x375.
            bitmapOptions.inSampleSize = computeSampleSize(bitmapOptions, -1, 480 * 480);
            Bitmap bitmap = BitmapFactory.decodeFile(absoluteFilePath, bitmapOptions);
            // If the decode fails, bitmap is null and zoomDrawable returns null.
            drawable = zoomDrawable(context, absoluteFilePath, bitmap);
        }
        return drawable;
    }

    /**
     * Example: a 1000x750 bitmap gets the ratio 480/1000 = 0.48 and becomes 480x360. A bitmap
     * whose longer side is 480 or less gets -1, so it is not scaled. The EXIF rotation is applied
     * after the scaling.
     */
    private static Drawable zoomDrawable(Context context, String absoluteFilePath, Bitmap bitmap) {
        Drawable drawable = null;
        if (bitmap != null) {
            float size = computeReduceSize(bitmap.getWidth(), bitmap.getHeight(), 480);
            if (size > 0) bitmap = ThumbUtils.zoomInOut(bitmap, size, size);
            bitmap = ThumbUtils.getPortBitmap(absoluteFilePath, bitmap);
            drawable = new BitmapDrawable(context.getResources(), bitmap);
        }
        return drawable;
    }

    /**
     * Works like getDrawableForImage, but the result is scaled to the display width instead of
     * being capped at 480.
     */
    public static Drawable getDrawableForImageByScreenWidth(Context context, String absoluteFilePath) {
        if (context == null || absoluteFilePath == null) {
            return null;
        }
        File file = new File(absoluteFilePath);
        if (!file.exists()) return null;
        Drawable drawable = null;
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        String where = "(_data) = '" + SqlUtils.sqlEscapeString(absoluteFilePath) + "'";
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}, where, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                long imageId = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                drawable = zoomDrawableByScreenWidth(context, absoluteFilePath, MediaStore.Images.Thumbnails.getThumbnail(context.getContentResolver(), imageId, MediaStore.Images.Thumbnails.MINI_KIND, bitmapOptions));
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (drawable == null) {
            bitmapOptions.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(absoluteFilePath, bitmapOptions);
            bitmapOptions.inJustDecodeBounds = false;
            bitmapOptions.inSampleSize = computeSampleSize(bitmapOptions, -1, 480 * 480);
            Bitmap bitmap = BitmapFactory.decodeFile(absoluteFilePath, bitmapOptions);
            drawable = zoomDrawableByScreenWidth(context, absoluteFilePath, bitmap);
        }
        return drawable;
    }

    private static Drawable zoomDrawableByScreenWidth(Context context, String absoluteFilePath, Bitmap bitmap) {
        Drawable drawable = null;
        if (bitmap != null) {
            // The bitmap is rotated before its width is measured, so a 90 or 270 degree turn
            // changes which side is matched to the screen.
            bitmap = ThumbUtils.getPortBitmap(absoluteFilePath, bitmap);
            // The ratio can exceed 1 and enlarge the bitmap. For example, a 1080-pixel-wide
            // display and a 512-pixel-wide bitmap give a ratio of about 2.11.
            float size = (float) (context.getResources().getDisplayMetrics().widthPixels) / (float) bitmap.getWidth();
            if (size > 0) bitmap = ThumbUtils.zoomInOut(bitmap, size, size);
            drawable = new BitmapDrawable(context.getResources(), bitmap);
        }
        return drawable;
    }

    /**
     * Uses the picture embedded in the audio file's metadata, if any. It is downsampled and capped
     * at 480 like images, but not rotated. It returns null when there is no embedded picture or
     * the decode fails.
     */
    public static Drawable getDrawableForAudio(Context context, String absoluteFilePath) {
        Drawable drawable = null;
        try {
            MediaMetadataRetriever mmr = new MediaMetadataRetriever();
            try {
            mmr.setDataSource(absoluteFilePath);
            byte[] buffer = mmr.getEmbeddedPicture();
            if (buffer != null) {
                BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
                bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
                bitmapOptions.inJustDecodeBounds = true;
                BitmapFactory.decodeByteArray(buffer, 0, buffer.length, bitmapOptions);
                bitmapOptions.inJustDecodeBounds = false;
                bitmapOptions.inSampleSize = computeSampleSize(bitmapOptions, -1, 480 * 480);
                Bitmap bitmap = BitmapFactory.decodeByteArray(buffer, 0, buffer.length, bitmapOptions);
                if (bitmap != null) {
                    float size = computeReduceSize(bitmap.getWidth(), bitmap.getHeight(), 480);
                    if (size > 0) bitmap = ThumbUtils.zoomInOut(bitmap, size, size);
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                }
            }
            } finally {
                // The retriever is released on every path out of the inner block, including
                // exceptions.
                mmr.release();
            }
        } catch (IllegalArgumentException | java.io.IOException e) {
            e.printStackTrace();
        }
        return drawable;
    }

    /**
     * The width and height parameters only shape the fallback crop. A media store thumbnail is
     * capped at 480 on its longer side instead.
     */
    public static Drawable getDrawableForVideo(Context context, String absoluteFilePath,
            int width, int height) {
        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        String where = "(_data) = '" + SqlUtils.sqlEscapeString(absoluteFilePath) + "'";
        Drawable drawable = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, new String[]{"_id"}
                    , where, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                long vid = cursor.getLong(cursor.getColumnIndex(BaseColumns._ID));
                Bitmap bitmap = MediaStore.Video.Thumbnails.getThumbnail(context.getContentResolver(),
                        vid, MediaStore.Video.Thumbnails.MINI_KIND, bitmapOptions);
                if (bitmap != null) {
                    float size = computeReduceSize(bitmap.getWidth(), bitmap.getHeight(), 480);
                    if (size > 0) bitmap = ThumbUtils.zoomInOut(bitmap, size, size);
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (drawable == null) {
            try {
                // This fallback runs when the media store has no row, no thumbnail, or threw an
                // exception.
                Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(absoluteFilePath, 96);
                // extractThumbnail crops the bitmap to exactly width by height;
                // OPTIONS_RECYCLE_INPUT frees the bitmap made on the line above.
                bitmap = ThumbnailUtils.extractThumbnail(bitmap, width, height, ThumbnailUtils.OPTIONS_RECYCLE_INPUT);
                if (bitmap != null) {
                    drawable = new BitmapDrawable(context.getResources(), bitmap);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return drawable;
    }

    public static Drawable getDrawableForApk(Context context, String absoluteFilePath) {
        // Above SDK 26 this always falls through to the bundled APK icon.
        if (Build.VERSION.SDK_INT <= 26) {
            PackageManager pm = context.getPackageManager();
            PackageInfo info = pm.getPackageArchiveInfo(absoluteFilePath, PackageManager.GET_ACTIVITIES);
            if (info != null) {
                // Point the archive's application info at the file so its icon can be loaded.
                ApplicationInfo appInfo = info.applicationInfo;
                appInfo.sourceDir = absoluteFilePath;
                appInfo.publicSourceDir = absoluteFilePath;
                // The icon resource id comes from the archive's ApplicationInfo, which now points
                // at the file.
                return pm.getDrawable(info.packageName, appInfo.icon, appInfo);
            }
        }
        return context.getResources().getDrawable(R.drawable.ic_file_apk);
    }

    /**
     * A rotation of 0 returns the same bitmap. Otherwise a new bitmap is created and the input is
     * not recycled. createBitmap sizes the result to the rotated bounds, so 90 and 270 swap width
     * and height.
     */
    public static Bitmap rotateIfNeed(Bitmap bmp, int rotation){
        int width = bmp.getWidth();
        int height = bmp.getHeight();

        if (rotation != 0) {
            Matrix matrix = new Matrix();
            matrix.setRotate(rotation, height / 2, width / 2);
            bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, true);
        }
        return bmp;
    }

    /**
     * Returns 90, 180 or 270 for the matching EXIF rotate tags. It returns 0 for a missing tag,
     * any other orientation value, or an unreadable file, which is logged.
     */
    public static int getExifOrientation(String path) {
        int degree = 0;
        ExifInterface exif = null;
        try {
            exif = new ExifInterface(path);
        } catch (IOException ex) {
            LogUtil.e(TAG, "getExifOrientation :: Error: " + ex.getMessage());
        }
        if (exif != null) {
            int orientation = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, -1);
            if (orientation != -1) {
                switch (orientation) {
                    case ExifInterface.ORIENTATION_ROTATE_90:
                        degree = 90;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_180:
                        degree = 180;
                        break;

                    case ExifInterface.ORIENTATION_ROTATE_270:
                        degree = 270;
                        break;
                }

            }
        }
        return degree;
    }

    public static Bitmap getPortBitmap(String absoluteFilePath, Bitmap bitmap) {
        int degree = getExifOrientation(absoluteFilePath);
        // When a rotation is applied, the original bitmap is left to the caller and is not
        // recycled.
        return (degree != 0) ? rotateIfNeed(bitmap, degree) : bitmap;
    }

    /**
     * Returns the factor that brings the longer side down to maxSize. It returns -1 when no
     * reduction is needed, and callers test for a value above 0. Example: 1920x1080 with maxSize
     * 480 gives 0.25, while 400x300 gives -1. For a square, height is used, which is the same
     * value.
     */
    public static float computeReduceSize(int width, int height, int maxSize) {
        int size = -1;
        if (width > height) {
            size = width;
        } else {
            size = height;
        }
        float ratio = -1;
        if (size > maxSize) {
            ratio = maxSize / (float) size;
        }
        return ratio;
    }

    /**
     * The three preview kinds that getThumbnailType can report; null stands for all other files.
     */
    public enum ThumbType {
        IMAGE, VIDEO, APK
    }
}
