/*
 * Static helpers for the photo sync code. Cache keys and single parameters are derived from local
 * or http image URLs by splitting off the query string and scanning it with parseUriParameter.
 * Other helpers build checksummed unique codes for an image, read the EXIF orientation and rotate
 * a bitmap to match, and detect an image format from its first ten bytes. One static field holds
 * the photo grid column count for the whole process.
 */
package com.lenovo.leos.cloud.sync.photo.util;

import android.app.ActivityManager;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;
import android.util.Log;

import com.lenovo.leos.cloud.sync.common.util.ReaperUtil;
import com.lenovo.leos.cloud.sync.common.util.StreamUtil;
import com.lenovo.leos.cloud.sync.common.util.Utility;
import com.lenovo.leos.cloud.sync.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.sync.photo.domain.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;

public final class PhotoUtils {
    
    private static final String TAG = "PhotoUtils";
    /**
     * Starts at 3 and changes only through setPhotoColsInGrid; every caller in the process sees
     * the same value.
     */
    private static int photoColsInGrid = 3;
    

    private PhotoUtils() {} // 禁止实例化

    /**
     * Asks the media provider for the SQL sum of _size over external images. Returns 0 when the
     * cursor is null or empty, when the sum is NULL because no rows matched, or when the query
     * throws, which is logged.
     */
    public static long getImageSizeCount(Context context) {
        long count = 0;
        try {
            ContentResolver cr = context.getContentResolver();
            String[] projection = { "sum(_size)" };
            // Leaves out every image whose _data path contains "/Photo/", so only images outside
            // such folders are summed.
            String selection = "_data not like '%/Photo/%' ";
            Cursor cursor = cr.query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, projection, selection,
                    null, null);
            if (cursor != null) {
                if (cursor.moveToFirst() && !cursor.isNull(0)) {
                    count = cursor.getLong(0);
                }
                cursor.close();
            }
        } catch (Exception e) {
            ReaperUtil.traceThrowableLog(e);
        }
        return count;
    }

    /**
     * create cache key from url
     * 
     * @param url
     * @return
     */
    public static String getCacheKey(Context context, String url) {
        String cacheKey = null;
        // Null or empty input returns null.
        if (TextUtils.isEmpty(url)) {
            return cacheKey;
        }
        if (url.indexOf(':') == -1) {// local
            int qpos = url.indexOf('?');
            // A local URL with no '?' leaves cacheKey null, so the method returns null rather than
            // the URL.
            if (qpos != -1) {
                String queryString = url.substring(qpos + 1);
                String key = getNetUriKey(context, queryString);
                // Example: "img?syncCacheKey=25321423&format=PNG" gives the query
                // "syncCacheKey=25321423&format=PNG" and so "/local/PNG/25321423.jpg". A query
                // with no syncCacheKey falls back to the URL itself.
                cacheKey = key != null ? "/local/" + key : url;
            }
        } else {// net
            String queryString = getNetUriQueryString(url);
            String key = getNetUriKey(context, queryString);
            // The result of Utility.getUserName is placed between "/http/" and the format segment.
            // A malformed URL yields a null query and so falls back to the URL.
            cacheKey = key != null ? "/http/" + Utility.getUserName(context) + key : url;
        }

        return cacheKey;

    }

    /**
     * @param queryString
     * @return
     */
    private static String getNetUriKey(Context context, String queryString) {
        String cacheKey = null;
        // Only "syncCacheKey=" is required. If "format=" is absent, format is null and
        // StringBuffer.append writes the text "null" as the first path segment.
        if (!TextUtils.isEmpty(queryString) && queryString.indexOf("syncCacheKey=") != -1) {
            String syncCacheKey = parseUriParameter(queryString, "syncCacheKey=");
            String format = parseUriParameter(queryString, "format=");
            cacheKey = wrapNetImageKey(context, syncCacheKey, format);
        }
        return cacheKey;
    }

    /**
     * @param queryString
     * @return
     */
    private static String toMD5Key(String queryString) {
        // Uppercase-hex encodes the MD5 of the default-charset bytes, giving "/md5" plus 32 hex
        // characters plus ".jpg". If MD5 is unavailable it returns the first 30 characters, which
        // needs an input at least that long.
        MessageDigest digest = null;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (Exception e) {
            return queryString.substring(0, 30);
        }
        digest.update(queryString.getBytes());
        byte messageDigest[] = digest.digest();

        StringBuffer buff = new StringBuffer("/md5");
        for (byte b : messageDigest) {
            String hex = String.format("%02X", b);
            buff.append(hex);
        }
        buff.append(".jpg");
        return buff.toString();
    }

    private static String wrapNetImageKey(Context context, String photokey, String format) {
        // e.g. /PNG/25321423.jpg
        StringBuffer buff = new StringBuffer().append("/").append(format).append("/").append(photokey).append(
                ".jpg");
        return buff.toString();
    }

    /**
     * Returns the part after '?' without the '?' itself. Gives null when the URL has no query, or
     * when it is malformed, after printing the stack trace.
     */
    private static String getNetUriQueryString(String url) {
        String queryString = null;
        try {
            URL u = new URL(url);
            queryString = u.getQuery();
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
        return queryString;
    }

    public static String getRequestPath(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        int qpos = url.indexOf('?');
        if (qpos != -1) {
            String requestPath = url.substring(0, qpos);
            return requestPath;
        }
        return url;
    }

    public static String getRequestParameter(String url, String parameterName) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        String queryString = null;
        if (url.indexOf(':') == -1) {
            // local
            int qpos = url.indexOf("?");
            if (qpos != -1) {
                // Unlike the net branch, this keeps the leading '?'. That does no harm, because
                // parseUriParameter locates the name with indexOf.
                queryString = url.substring(qpos);
            }
        } else {
            queryString = getNetUriQueryString(url);
        }
        // A null query string, from a local URL with no '?' or a malformed net URL, yields null.
        return parseUriParameter(queryString, parameterName);
    }

    /**
     * Takes the text between the first occurrence of parameterName and the next '&' or the end,
     * with no URL decoding. It is a plain substring match, so "format=" also matches inside
     * "xformat=". Example: "a=1&format=PNG&b=2" with "format=" gives "PNG".
     */
    private static String parseUriParameter(String queryString, String parameterName) {
        if (!TextUtils.isEmpty(queryString)) {
            int formatPos = queryString.indexOf(parameterName);
            if (formatPos != -1) {
                int endPos = queryString.indexOf("&", formatPos + 1);
                if (endPos != -1) {
                    return queryString.substring(formatPos + parameterName.length(), endPos);
                }
                return queryString.substring(formatPos + parameterName.length());

            }
        }
        return null;
    }

    /**
     * Values returned by the format sniffers; FORMAT_NONE means unrecognized or unreadable.
     */
    public static interface PhotoFormat {

        public static final String FORMAT_NONE = "NONE";

        public static final String FORMAT_GIF = "GIF";

        public static final String FORMAT_BMP = "BMP";

        public static final String FORMAT_JPG = "JPG";

        public static final String FORMAT_PNG = "PNG";

    }

    /**
     * file name of the image path maybe have some special char, which will make
     * fail save the cache and share the image, so filter the special chars
     * 
     * path file name of the image path
     * 
     * String the file name filtered
     */
    public static String filterFileName(String path) {
        if (path != null) {
            // Replaces each backslash, / : ? * > < " | ' & and = with '_'; for example "a/b?c=1"
            // becomes "a_b_c_1".
            return path.replaceAll("[\\\\/:\\?\\*\\>\\<\"\\|'\\&=]", "_");
        }
        return path;
    }

    public static String encode(String url) {
        String nval = null;
        try {
            // Uses form encoding, so spaces become '+'. The catch branch leaves null, but UTF-8 is
            // always supported.
            nval = URLEncoder.encode(url, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return nval;
    }

    /**
     * Joins the image's _id and size with '$'; for example, id 12 and size 3456 give "12$3456".
     */
    public static String buildUniqueKey(ImageInfo image) {
        StringBuffer buff = new StringBuffer();
        buff.append(image._id).append('$');
        buff.append(image.size);
        return buff.toString();
    }

    /**
     * Encodes the key as UTF-8 and joins its Adler-32 and CRC-32 checksums, in ChecksumUtil's text
     * form, with '_'. Equal keys always give equal codes.
     */
    public static String buildUniqueCode(String key) {
        byte[] buf;
        try {
            buf = key.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        String adler32 = ChecksumUtil.adler32(buf);
        String crc32 = ChecksumUtil.crc32(buf);
        StringBuilder builder = new StringBuilder();
        builder.append(adler32).append('_').append(crc32);
        return builder.toString();
    }

    /**
     * Returns a clockwise rotation in degrees; IOException from ExifInterface propagates when the
     * file cannot be read.
     */
    public static float getImageOrietation(String filePath) throws IOException {
        ExifInterface exifInterface = new ExifInterface(filePath);
        return getExifOrientation(exifInterface);
    }

    /**
     * Maps ROTATE_90, ROTATE_180 and ROTATE_270 to 90, 180 and 270. Every other value gives 0 and
     * is logged, including NORMAL, which is also the default when the tag is missing, and the
     * mirrored values.
     */
    private static float getExifOrientation(ExifInterface exifInterface) {
        int e = exifInterface.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        float f = 0;
        if (e == ExifInterface.ORIENTATION_ROTATE_90) {
            f = 90f;
        } else if (e == ExifInterface.ORIENTATION_ROTATE_180) {
            f = 180f;
        } else if (e == ExifInterface.ORIENTATION_ROTATE_270) {
            f = 270f;
        } else {
            Log.d(TAG, "unknow orientation[not in (1,3,6,8)]: "+e);
        }
        return f;
    }

    public static Bitmap checkAndRotateImage(String savePath, Bitmap bitmap) throws IOException {
        float orientation = PhotoUtils.getImageOrietation(savePath);
        // Rotates only for a positive angle, so an image with no rotation comes back as the same
        // bitmap object.
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(orientation);
            Bitmap old = bitmap;
            bitmap = Bitmap.createBitmap(old, 0, 0, old.getWidth(), old.getHeight(), matrix, true);
            // The source is recycled only when createBitmap returned a new object. After a
            // rotation the caller must use the returned bitmap, not the one it passed in.
            if (bitmap != old) {
                old.recycle();
            }
        }
        return bitmap;
    }

    public static String getImageFormat(File imageFile) {
        String format = PhotoFormat.FORMAT_NONE;
        FileInputStream fin = null;
        try {
            // Ten bytes is the minimum parseImageFormat accepts. For a shorter file, the unread
            // tail of the buffer stays zero.
            byte[] b = new byte[10];
            fin = new FileInputStream(imageFile);
            fin.read(b);
            format = parseImageFormat(b);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException ex) {
            ex.printStackTrace();
        } finally {
            // Closes the stream on both paths; any read error is printed and FORMAT_NONE is
            // returned.
            StreamUtil.close(fin);
        }
        return format;
    }

    public static String parseImageFormat(byte[] bytes) {
        String strFileExtendName = PhotoFormat.FORMAT_NONE;
        // Null input or fewer than ten bytes gives FORMAT_NONE.
        if (bytes != null && bytes.length >= 10) {
            // Matches the "GIF87a" or "GIF89a" signature in bytes 0-5.
            if (bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == '8'
                    && (bytes[4] == '7' || bytes[4] == '9') && bytes[5] == 'a') {
                strFileExtendName = PhotoFormat.FORMAT_GIF;
            } else if (bytes[6] == 'J' && bytes[7] == 'F' && bytes[8] == 'I' && bytes[9] == 'F') {
                strFileExtendName = PhotoFormat.FORMAT_JPG;
            } else if (bytes[6] == 'E' && bytes[7] == 'x' && bytes[8] == 'i' && bytes[9] == 'f') {
                strFileExtendName = PhotoFormat.FORMAT_JPG;
            } else if (bytes[0] == 'B' && bytes[1] == 'M') {
                strFileExtendName = PhotoFormat.FORMAT_BMP;
            } else if (bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
                strFileExtendName = PhotoFormat.FORMAT_PNG;
            }
        }
        return strFileExtendName;
    }
    

    /**
     * Get available memory of current device, in human-readable format
     * 
     * @return in human-readable format
     */
    public static String getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(memoryInfo);
        // availMem is the system-wide available memory in bytes; Formatter turns it into localized
        // text such as "1.23 GB".
        return Formatter.formatFileSize(context, memoryInfo.availMem);
    }
    
    public static int getPhotoColsInGrid() {
        return photoColsInGrid;
    }

    public static void setPhotoColsInGrid(int photoColsInGrid) {
        // Stores any value as given, including zero or negative, with no range check.
        PhotoUtils.photoColsInGrid = photoColsInGrid;
    }

}
