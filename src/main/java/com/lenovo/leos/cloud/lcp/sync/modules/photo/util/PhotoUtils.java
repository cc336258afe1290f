/*
 * Static helpers for the photo sync module: cache keys and parameters read from local or network
 * URIs, checksum-based keys and local UIDs for ImageInfo, EXIF-driven rotation, format detection
 * from file headers, media store size totals and a server URI roller built per call. URIs with no
 * ':' are treated as local and parsed by hand; the rest go through java.net.URL. Both kinds feed
 * parseUriParameter. The grid column count is the only mutable state and is shared process-wide
 * through static accessors.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.util;

import android.app.ActivityManager;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.text.format.Formatter;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.LenovoId;
import com.lenovo.leos.cloud.lcp.common.httpclient.BizURIRoller;
import com.lenovo.leos.cloud.lcp.common.util.CrcAdlerUtil;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LDSUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ChecksumUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public final class PhotoUtils {

    /**
     * These are the return values of getImageFormat and parseImageFormat; NONE means the file was
     * unreadable or unrecognised.
     */
    public interface PhotoFormat {
        public static final String FORMAT_BMP = "BMP";
        public static final String FORMAT_GIF = "GIF";
        public static final String FORMAT_JPG = "JPG";
        public static final String FORMAT_PNG = "PNG";
        public static final String FORMAT_NONE = "NONE";
    }

    private static final String TAG = "PhotoUtils";

    /**
     * Process-wide grid column count, default 3; the setter stores any value without checks.
     */
    private static int photoColsInGrid = 3;

    private PhotoUtils() {

    }

    /**
     * Sums the _size column of external images whose path lacks a /Photo/ segment, as one
     * aggregate row; a null sum, a null cursor or any exception leaves the total at 0.
     */
    public static long getImageSizeCount(Context context) {

        long result = 0;
        try {
            Cursor c = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    new String[] {
                        "sum(_size)"
                    }, MediaStore.Files.FileColumns.DATA + " not like '%/Photo/%' ", null, null);
            if (c != null) {
                if ((c.moveToFirst()) && (!c.isNull(0))) {

                    result += c.getLong(0);
                }
                c.close();
                c = null;
            }
        } catch (Exception ex) {
            LogUtil.e(ex);
        }
        return result;

    }

    /**
     * get key for cache file
     * 
     * @param uri
     * @return
     */
    public static String getCacheKey(Context context, String uri, String format) {
    	
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        // No ':' means a local uri. With a query carrying the key it maps to "/local/" plus the
        // query key, otherwise the uri itself is the key. For example "img?syncCacheKey=abc&format=s" gives
        // "/local//s/abc.jpg".
        if (uri.indexOf(':') == -1) {
            int searchIndex = uri.indexOf('?');

            if (searchIndex != -1) {
                String key = getNetUriKey(context, uri.substring(searchIndex + 1));
                return key != null ? "/local/" + key : uri;
            } else {
                return uri;
            }

        } else {
            // 从网络URI获取缓存key，更精确
            String key = getNetUriKey(context,
                    getNetUriQueryString(uri));
            return key != null ? "/http/" +  format + key : uri;
        }
    }

    /**
     * Returns null unless the query contains syncCacheKey=, which makes callers fall back to the
     * raw uri.
     */
    private static String getNetUriKey(Context context, String uriQuery) {
        if (TextUtils.isEmpty(uriQuery) || uriQuery.indexOf("syncCacheKey=") == -1) {
            return null;
        }
       return wrapNetImageKey(context, parseUriParameter(uriQuery, "syncCacheKey="),
                parseUriParameter(uriQuery, "format="));
    }

    /**
     * Builds /format/key.jpg; the context is not read.
     */
    private static String wrapNetImageKey(Context context, String biskeyValue, String format) {
    	return "/"+format+"/"+biskeyValue+".jpg";
    }

    /**
     * Returns the part after '?' as java.net.URL parses it, or null when there is no query or the
     * URL's form or scheme is rejected, which is logged.
     */
    private static String getNetUriQueryString(String uri) {
        String queryStr = null;

        URL uriUrl = null;
        try {
            uriUrl = new URL(uri);
            queryStr = uriUrl.getQuery();

        } catch (MalformedURLException e) {
            e.printStackTrace();
        }

        return queryStr;
    }

    /**
     * get path for uri if uri is NetUri, only return before '?'
     * 
     * @param uri
     * @return
     */
    public static String getRequestPath(String uri) {
         if (TextUtils.isEmpty(uri)) {
         return null;
         }

        int searchIndex = uri.indexOf('?');
        if (searchIndex == -1) {
            return uri;
        } else {
            return uri.substring(0, searchIndex);
        }
    }

    /**
     * get one parameter value with key from uri query string
     * 
     * @param uri
     * @param paramName
     * @return
     */
    public static String getRequestParameter(String uri, String paramName) {
        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        String requestParaBeginStr = null;
        // Local uris keep the '?' in the searched string, and network uris use the parsed query;
        // in both cases parseUriParameter finds the value.
        if (uri.indexOf(':') == -1) {
            int queryIndex = uri.indexOf('?');
            if (queryIndex == -1) {
                return null;
            }
            requestParaBeginStr = uri.substring(queryIndex);
        } else {
            requestParaBeginStr = getNetUriQueryString(uri);
        }

        return parseUriParameter(requestParaBeginStr, paramName);
    }

    /**
     * Finds the first occurrence of paramName anywhere in the string, so the name must include its
     * '='. The value runs to the next '&' or to the end, and is not URL-decoded. Example:
     * a=1&syncCacheKey=abc&format=s with syncCacheKey= gives abc.
     */
    private static String parseUriParameter(String queryStr, String paramName) {
        String reparam = null;

        if (!TextUtils.isEmpty(queryStr)) {
            int keyIndex = queryStr.indexOf(paramName);
            if (keyIndex != -1) {
                int valueEndIndex = queryStr.indexOf("&", keyIndex + 1);
                if (valueEndIndex != -1) {
                    reparam = queryStr.substring(keyIndex + paramName.length(), valueEndIndex);
                } else {
                    reparam = queryStr.substring(keyIndex + paramName.length());
                }
            }
        }

        return reparam;
    }

    public static String filterFileName(String fileName) {
        if (fileName != null) {
            // Each backslash, slash, colon, question mark, asterisk, angle bracket, double quote,
            // pipe, apostrophe, ampersand or equals sign becomes an underscore; null is returned
            // unchanged.
            String regEx = "[\\\\/:\\?\\*\\>\\<\"\\|'\\&=]";
            return fileName.replaceAll(regEx, "_");
        }
        return fileName;
    }

    /**
     * Form-encodes with UTF-8, so spaces become '+'; null is returned only if the charset is
     * refused.
     */
    public static String encode(String str) {
        try {
            return URLEncoder.encode(str, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            return null;
        }
    }

    public static String buildUniqueKey(ImageInfo imageInfo) {
        // Example: _id 12 and size 3456 give 12$3456.
        return imageInfo._id + "$" + imageInfo.size;
    }

    public static String buildUniqueCode(String key) {
        byte[] srcBytes;
        try {
            srcBytes = key.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalArgumentException(e);
        }
        // The code is the Adler-32 and CRC-32 of the same UTF-8 bytes, joined by '_'; both come
        // from the contact module's ChecksumUtil.
        String aValue = ChecksumUtil.adler32(srcBytes);
        String cValue = ChecksumUtil.crc32(srcBytes);
        return aValue + "_" + cValue;
    }

    /**
     * get the orientation of the image
     * 
     * @param imgPath
     * @return float[degree]
     * @throws IOException
     */
    public static float getImageOrietation(String imgPath) throws IOException {
        ExifInterface exif = new ExifInterface(imgPath);
        return getExifOrientation(exif);
    }

    private static float getExifOrientation(ExifInterface exif) {
        // Maps the EXIF rotate-90, rotate-180 and rotate-270 values to degrees; normal, missing,
        // mirrored or other values are logged and give 0.
        int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
                ExifInterface.ORIENTATION_NORMAL);
        switch (ori) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                return 90F;
            case ExifInterface.ORIENTATION_ROTATE_180:
                return 180F;
            case ExifInterface.ORIENTATION_ROTATE_270:
                return 270F;
            default:
                LogUtil.d(TAG, "unknow orientation[not in (1,3,6,8)]: " + ori);
                break;
        }
        return 0F;
    }

    /**
     * Get Bitmap Orientation
     * 
     * @param path
     * @param bitmap
     * @return Bitmap if orientation == 0, return bitmap with origin Else return Bitmap has roteated
     * @throws IOException
     */
    public static Bitmap checkAndRotateImage(String path, Bitmap bitmap) throws IOException {
        // EXIF is read from the file path, so an unreadable file throws IOException before the
        // bitmap is touched.
        float orientation = getImageOrietation(path);
        Bitmap rotatedBitmap = bitmap;
        if (orientation > 0) {
            Matrix matrix = new Matrix();
            matrix.preRotate(orientation);
            rotatedBitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
                    matrix, true);
            // The input bitmap is recycled once a rotated copy exists, so callers must switch to
            // the returned bitmap.
            if (!rotatedBitmap.equals(bitmap)) {
                bitmap.recycle();
            }
        }
        return rotatedBitmap;
    }

    /**
     * get the format of the image
     * 
     * @param imgSrc
     * @return
     */
    public static String getImageFormat(File imgSrc) {
        FileInputStream is = null;
        String type = PhotoFormat.FORMAT_NONE;
        try {
            // Only the first ten bytes are read; a shorter read leaves the rest zero, and any I/O
            // failure returns NONE.
            byte[] bytes = new byte[10];
            is = new FileInputStream(imgSrc);
            is.read(bytes);
            type = parseImageFormat(bytes);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            IOUtil.close(is);
        }

        return type;
    }

    /**
     * Assume the length of incoming bytes not less than 10
     * 
     * @param bytes
     * @return FORMAT_NONE when bytes===null or bytes.length<10
     */
    public static String parseImageFormat(byte[] bytes) {
        String type = PhotoFormat.FORMAT_NONE;

        if (bytes != null && bytes.length >= 10) {
            // Checks run in this order: GIF87a or GIF89a at the start, then a JFIF or Exif marker
            // at offset 6 for JPEG, then BM for BMP, then PNG at offset 1.
            if (bytes[0] == 'G' && bytes[1] == 'I' && bytes[2] == 'F' && bytes[3] == '8'
                    && (bytes[4] == '7' || bytes[4] == '9') && bytes[5] == 'a') {
                type = PhotoFormat.FORMAT_GIF;
            } else if ((bytes[6] == 'J' && bytes[7] == 'F' && bytes[8] == 'I' && bytes[9] == 'F')
                    || (bytes[6] == 'E' && bytes[7] == 'x' && bytes[8] == 'i' && bytes[9] == 'f')) {
                type = PhotoFormat.FORMAT_JPG;
            } else if (bytes[0] == 'B' && bytes[1] == 'M') {
                type = PhotoFormat.FORMAT_BMP;
            } else if (bytes[1] == 'P' && bytes[2] == 'N' && bytes[3] == 'G') {
                type = PhotoFormat.FORMAT_PNG;
            }
        }

        return type;
    }

    public static String getAvailMemory(Context context) {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        am.getMemoryInfo(mi);
        // Formats the system's currently available memory as a human-readable size string.
        return Formatter.formatFileSize(context, mi.availMem);
    }

    public static int getPhotoColsInGrid() {
        return photoColsInGrid;
    }

    public static void setPhotoColsInGrid(int photoColsInGrid) {
        PhotoUtils.photoColsInGrid = photoColsInGrid;
    }

    /**
     * Joins the Adler-32 and CRC-32 of the UTF-8 bytes with no separator, unlike buildUniqueCode;
     * null or empty input is returned as it is.
     */
    public static String getAdlerCrcCacheKey(String origKey) {
        if (TextUtils.isEmpty(origKey)) {
            return origKey;
        }
        byte[] buff = getBytes(origKey);
        String adlerCode = CrcAdlerUtil.adler32(buff);
        String crcCode = CrcAdlerUtil.crc32(buff);
        String result = new StringBuilder().append(adlerCode).append(crcCode).toString();
        return result;
    }

    public static byte[] getBytes(Object obj) {
        if (obj == null) {
            return null;
        }
        byte[] buff = null;
        // Any object is converted through toString before it is encoded as UTF-8.
        String origName = obj.toString();
        try {
            buff = origName.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            LogUtil.e(e);
            throw new IllegalArgumentException(e);
        }
        return buff;
    }

    public static String getLocalCacheKey(ImageInfo info) {
        if (info == null) {
            return "";
        }
        File f = new File(info.dataPath);
        // Falls back to the title when the file no longer exists. Example: /sdcard/DCIM/a.jpg with
        // size 2048 gives a.jpg2048.
        String fileName = f.exists() ? f.getName() : info.title;
        return new StringBuilder().append(fileName).append(info.size).toString();
    }

    /**
     * 取得图片在本地存储的UID
     * 
     * @param info
     * @return
     */

    public static String getPhotoLocalUID(ImageInfo info) {
        return getPhotoLocalUID(info.dataPath, String.valueOf(info.size));
    }

    /**
     * 取得图片在本地存储的UID
     * 
     * @param info
     * @return
     */

    public static String getOldPhotoLocalUID(ImageInfo info) {
        return getOldPhotoLocalUID(info.dataPath, String.valueOf(info.size));
    }

    /**
     * 取得图片在本地存储的UID
     * 
     * @param dataPath
     * @param size
     * @return
     */
    public static String getPhotoLocalUID(final String dataPath, final String size) {

        // Cutting the path at the fixed download-folder segment makes the same file give the same
        // UID under different storage roots. The Adler-32 of path plus size, encoded with the
        // platform default charset, is followed by the size. Example: a file under that folder
        // with size 100 hashes the path from the segment on plus 100, then has 100 appended.
        int nIndex = dataPath.indexOf("/LeCloudDownload/");
        String path = nIndex != -1 ? dataPath.substring(nIndex) : dataPath;

        StringBuilder sb = new StringBuilder();
        sb.append(path).append(size);

        return new StringBuilder().append(CrcAdlerUtil.computeAdler32(sb.toString().getBytes()))
                .append(size).toString();
    }

    /**
     * 取得图片在本地存储的UID
     * 
     * @param dataPath
     * @param size
     * @return
     */
    public static String getOldPhotoLocalUID(final String dataPath, final String size) {

        // Uses the same hash as getPhotoLocalUID but leaves out the appended size, so the old and
        // new UIDs for one file differ only by that suffix.
        int nIndex = dataPath.indexOf("/LeCloudDownload/");
        String path = nIndex != -1 ? dataPath.substring(nIndex) : dataPath;

        StringBuilder sb = new StringBuilder();
        sb.append(path).append(size);

        return new StringBuilder().append(CrcAdlerUtil.computeAdler32(sb.toString().getBytes()))
                .toString();
    }

    public static boolean onNoneSpaceIOException(Context context, Exception e) {
        String least = e.toString();
        // Detects a full disk only from text in the exception's string form; the context is not
        // read.
        if (least.contains("enough space") || least.contains("No space left on device")) {
            return true;
        }
        return false;
    }
    
    
    /**
     * Builds a new roller on every call from the photo server address, the requested method and
     * the current account id from the config hub; the static lock makes callers run one at a time.
     */
    public  synchronized static BizURIRoller getURIRoller(String method) {
		LenovoId lenovoId = LcpConfigHub.init().getLenovoId();
		BizURIRoller robin = new BizURIRoller(LDSUtil.getPhotoServer(),
				method, lenovoId, "photo.cloud.example");

		return robin;
	}

}
