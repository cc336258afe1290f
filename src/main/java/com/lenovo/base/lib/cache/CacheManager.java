/*
 * Keeps two on-disk caches under external storage plus a small in-memory map: images, as raw bytes
 * or Bitmaps, under the pic folder, and page payloads under the view folder. Every disk path comes
 * from getFileName, which combines the key's last path segment with the key's hash, so reads,
 * writes, existence checks and deletes for the same key all land on the same file. Page payloads
 * are wrapped in CacheData, flattened through a Parcel and stored as Base64 text.
 * readCacheObjectData consults globalCacheMap before the disk, and writeCacheExpireData updates
 * both. Most disk operations first check isSdCardMounted and return false or null when it fails.
 */
package com.lenovo.base.lib.cache;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.Base64;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.ex.ThreadSimEx;
import com.lenovo.base.lib.util.CloseHelper;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static-only holder; the private constructor prevents instances, and the class object is the lock
 * for every synchronized method below.
 */
public final class CacheManager
{
    /**
     * TAG字段
     */
    public static final String TAG = "CacheManager";

    /**
     * 缓存文件夹
     */
    private static final String rootPathPic = Environment.getExternalStorageDirectory() + "/.LeSync_cache/pic";
    /**
     * Both root folders are computed once when the class loads, so a later change of the external
     * storage directory is not picked up.
     */
    private static final String rootPathView = Environment.getExternalStorageDirectory() + "/.LeSync_cache/view";

    /**
     * 页面保存后缀名
     */
    public static final String EXT_OF_OTHER_PAGE = ".en";
    /**
     * Default extension for page files written and read by key; EXT_OF_OTHER_PAGE is only used as
     * the filter in clearPagesCache.
     */
    public static final String EXT_OF_HOME_PAGE = ".v";

    /**
     * 缓存版本更新
     */
    public static final String CACHE_VERSION = "_2";

    /**
     * 页面数据缓存
     */
    private static final Map<String, CacheData> globalCacheMap = Collections.synchronizedMap(new CacheLRU<>(5, 10));

    /**
     * CacheManager构造函数
     */
    private CacheManager()
    {
    }

    /**
     * 通过key 得到存放图片的路径
     * 
     * @param key
     * @return 图片文件名称
     */
    public static final String getImgFileName(String key)
    {
        // Keys with no extension in their last segment are stored as .jpg; a key whose last
        // segment has its own extension keeps that extension instead (see getFileName).
        String ext = ".jpg";
        return getImgFileName(key, ext);
    }

    /**
     * 通过key 得到存放图片的路径
     * 
     * @param key
     * @return 图片文件名称
     */
    private static final String getImgFileName(String key, String ext)
    {
        // Image files get no version segment, so a given key always maps to exactly one image
        // file.
        return getFileName(rootPathPic, key, "", ext);
    }

    /**
     * 通过key 得到存放页面的路径
     * 
     * @param key
     * @return 页面文件名称
     */
    public static final String getViewFileName(String key, String version, String ext)
    {
        // The version is inserted between the hash and the extension; page callers pass
        // CACHE_VERSION, so changing that constant moves every page to new names and older files
        // are no longer found by key.
        return getFileName(rootPathView, key, version, ext);
    }

    /**
     * 通过key 得到存放图片或者页面文件的路径
     * 
     * @param key 文件的key
     * @param version 缓存版本号
     * @param ext 文件扩展名
     * @return 图片或者页面文件名称
     */
    private static final String getFileName(String path, String key, String version, String ext)
    {
        String fileName;
        int pos = key.lastIndexOf('/');
        fileName = pos >= 0 ? key.substring(pos) : key;
        // Drop any query string: /a.png?x=1 becomes /a.png. Because the test is pos > 0, a '?' at
        // the very start is kept.
        pos = fileName.indexOf('?');
        fileName = pos > 0 ? fileName.substring(0, pos) : fileName;
        // Segments taken after a slash already start with one; bare keys need a separator added
        // before them.
        String dirName = fileName.startsWith("/") ? "" : "/";
        String baseName = fileName;
        String extName = ext;
        // A dot after the first character splits off the extension, so /a.png gives base /a and
        // extension .png; with no such dot the supplied ext is used, and a leading dot as in .cfg
        // does not count.
        pos = fileName.lastIndexOf('.');
        if (pos > 0)
        {
            baseName = fileName.substring(0, pos);
            extName = fileName.substring(pos);
        }
        // The key's full hashCode is appended to the base name so different URLs sharing a last
        // segment get separate files; a negative hash adds a minus sign. The key above yields
        // rootPathPic + /a + hash + .png. Every colon in the whole path is then turned into an
        // underscore.
        return new StringBuilder(path).append(dirName).append(baseName).append(key.hashCode()).append(version)
                .append(extName).toString().replace(':', '_');
    }

    /**
     * 判断Sdcard是否被挂载
     * 
     * @return true or false
     */
    private static boolean isSdCardMounted()
    {
        try
        {
            // Any state other than fully mounted, including read-only, counts as unavailable.
            if (!Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()))
            {
                return false;
            }
            File sdcard = Environment.getExternalStorageDirectory();
            if (sdcard != null && sdcard.exists())
            {
                // A storage directory whose lowercased canonical path is under /data is treated as
                // not mounted, so caching is skipped there.
                if (sdcard.getCanonicalPath().toLowerCase().startsWith("/data"))
                    return false;
                else
                    return true;
            }
            return false;
        }
        catch (Exception e)
        {
            // Failures such as resolving the canonical path are logged and reported as unmounted.
            LogHelper.e(TAG, e.getMessage() + "");
        }
        return false;
    }

    /**
     * 读取图片数据
     * 
     * @param context 上下文
     * @param key 图片的key
     * @return 图片的byte数组
     */
    public static byte[] readCacheData(Context context, String key)
    {
        // The context is not used; this overload only forwards.
        return readCacheData(key);
    }

    /**
     * 读取图片数据
     * 
     * @param key 图片的key
     * @return 图片的byte数组
     */
    public static byte[] readCacheData(String key)
    {
        byte[] data = null;
        if (isSdCardMounted())
        {
            // Empty or null keys and absent files are misses and return null.
            if (TextUtils.isEmpty(key))
            {
                return data;
            }
            String fileName = getImgFileName(key);
            File file = new File(fileName);
            if (!file.exists())
            {
                return data;
            }
            FileInputStream fis = null;
            try
            {
                fis = new FileInputStream(file);
                // The buffer is sized from the file length up front, so the whole entry is loaded
                // into memory at once; an OutOfMemoryError here is caught below.
                int len = (int)file.length();
                data = new byte[len];
                int count = 0;
                int n = 0;
                while ((count < len) && (n >= 0))
                {
                    n = fis.read(data, count, len - count);
                    count += n;
                }
            }
            catch (Exception e)
            {
                data = null;
                LogHelper.e(TAG, "readCacheData", e);
            }
            catch (OutOfMemoryError e)
            {
                data = null;
                LogHelper.e(TAG, "readCacheData", e);
            }
            finally
            {
                if (fis != null)
                {
                    try
                    {
                        fis.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
            // A failed read deletes the file, so a damaged entry becomes a plain miss on the next
            // call.
            if (data == null)
            {
                file.delete();
            }
        }
        return data;
    }

    /**
     * 读取图片数据
     * 
     * @param context 上下文
     * @param key 图片的key
     * @param version 版本号
     * @return 图片的byte数组
     */
    public static byte[] readCacheData(Context context, String key, String version)
    {
        return readCacheData(key, version);
    }

    /**
     * 读取图片数据
     * 
     * @param key 图片的key
     * @param version 版本号
     * @return 图片的byte数组
     */
    public static byte[] readCacheData(String key, String version)
    {
        // Forwards to the single-key reader, so the file that is read does not depend on version.
        return readCacheData(key);
    }

    /**
     * 写入图片数据到缓存
     * 
     * @param context 上下文
     * @param key 图片的key
     * @param value 图片的byte数组
     * @return 是否成功
     */
    public static Boolean writeCacheData(Context context, String key, byte[] value)
    {
        // The context is unused; this only forwards.
        return writeCacheData(key, value);
    }

    /**
     * 写入图片数据到缓存
     * 
     * @param key 图片的key
     * @param v
     * @return 是否成功
     */
    public static synchronized Boolean writeCacheData(String key, byte[] v)
    {
        if (isSdCardMounted())
        {
            if (TextUtils.isEmpty(key))
            {
                return false;
            }
            // The pic folder is created on demand before the first write.
            File outDir = new File(rootPathPic);
            if (!outDir.exists())
            {
                outDir.mkdirs();
            }
            String fileName = getImgFileName(key);
            File file = new File(fileName);
            Boolean result = false;
            FileOutputStream fos = null;
            FileLock fl = null;
            try
            {
                // createNewFile fails when the file already exists, so this overload returns false
                // and leaves the existing entry untouched; to replace it, clear the key first.
                if (!file.createNewFile())
                {
                    return false;
                }
                fos = new FileOutputStream(file);
                FileChannel fc = fos.getChannel();
                // tryLock asks for an exclusive lock without blocking and returns null if another
                // process holds one; the bytes are only written while the lock is held.
                fl = fc.tryLock();
                if ((fl != null) && (fl.isValid()))
                {
                    fc.write(ByteBuffer.wrap(v));
                }
                result = true;
            }
            catch (Exception e)
            {
                result = false;
                LogHelper.e(TAG, "writeCacheData(file:" + fileName, e);
            }
            finally
            {
                // The lock is released before the stream is closed, because the channel belongs to
                // fos.
                if (fl != null)
                {
                    try
                    {
                        fl.release();
                    }
                    catch (IOException e)
                    {
                        e.printStackTrace();
                        LogHelper.e(TAG, "writeCacheData(release lock:" + fileName, e);
                    }
                }
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
            // Any failure removes the file so an empty or partial file is not later read as a hit.
            if (!result)
            {
                file.delete();
            }
            return result;
        }
        return false;
    }

    /**
     * 写入图片数据到缓存
     * 
     * @param key 图片的key
     * @param v
     * @return 是否成功
     */
    public static synchronized Boolean writeCacheData(String key, Bitmap v)
    {
        if (isSdCardMounted())
        {
            if (TextUtils.isEmpty(key))
            {
                return false;
            }
            File outDir = new File(rootPathPic);
            if (!outDir.exists())
            {
                outDir.mkdirs();
            }
            String fileName = getImgFileName(key);
            File file = new File(fileName);
            Boolean result = false;
            FileOutputStream fos = null; 
            try
            {
                // Unlike the byte[] overload, an existing file is deleted first, so this overload
                // replaces the cached image.
                if (file.exists())
                {
                    file.delete();
                }
                if (!file.createNewFile())
                {
                    return false;
                }
                fos = new FileOutputStream(file);
                // The format follows the key's extension, ignoring case: jpg keys get JPEG at
                // quality 100, png keys get PNG (Android ignores the quality value for PNG), and
                // all others get JPEG at 80. E.g. key x.PNG?s=1 lowercases to x.png?s=1 and is
                // stored as PNG.
                String imageKey = key.toLowerCase();
                if (imageKey.endsWith(".jpg") || imageKey.contains(".jpg?"))
                {
                    v.compress(Bitmap.CompressFormat.JPEG, 100, fos);
                }
                else if (imageKey.endsWith(".png") || imageKey.contains(".png?"))
                {
                    v.compress(Bitmap.CompressFormat.PNG, 0, fos);
                }
                else
                {
                    v.compress(Bitmap.CompressFormat.JPEG, 80, fos);
                }
                // Flush before marking success; the stream itself is closed in finally.
                fos.flush();
                result = true;
            }
            catch (IOException e)
            {
                result = false;
                LogHelper.e(TAG, "writeCacheData(file:" + fileName, e);
            }
            finally
            {                
                if (fos != null)
                {
                    try
                    {
                        fos.close();
                    }
                    catch (IOException ignored)
                    {
                    }
                }
            }
            // After an IOException the partly written file is deleted.
            if (!result)
            {
                file.delete();
            }
            return result;
        }
        return false;
    }

    /**
     * 写入图片数据到缓存
     * 
     * @param context 上下文
     * @param key 图片的key
     * @param value 图片的byte数组
     * @param version 版本号
     * @return 是否成功
     */
    public static Boolean writeCacheData(Context context, String key, byte[] value, String version)
    {
        // The context is unused; this only forwards.
        return writeCacheData(key, value, version);
    }

    /**
     * 写入图片数据到缓存
     * 
     * @param key 图片的key
     * @param value 图片的byte数组
     * @param version 版本号
     * @return 是否成功
     */
    public static Boolean writeCacheData(String key, byte[] value, String version)
    {
        // Forwards to the two-argument writer; version does not change the file name.
        return writeCacheData(key, value);
    }

    /**
     * 判断key的图片数据是否存在在Sd card中
     * 
     * @param key 图片的key
     * @return 是否存在
     */
    public static boolean existCacheObjectData(String key)
    {
        // Checks only the image folder; page entries are checked with isCachedObjectData.
        if (isSdCardMounted())
        {
            if (TextUtils.isEmpty(key))
                return false;

            String value = getImgFileName(key);
            if (new File(value).exists())
                return true;
        }
        return false;
    }

    /**
     * 清除Sd card中所有的缓存图片数据
     * 
     * @return 是否成功
     */
    public static Boolean clearCacheObjectData()
    {
        if (isSdCardMounted())
        {
            File dir = new File(rootPathPic);
            if (!dir.exists())
            {
                // A missing folder is created and counts as already cleared.
                dir.mkdirs();
                return true;
            }
            // If a plain file occupies the folder's path, it is replaced by an empty folder.
            if (dir.isFile())
            {
                dir.delete();
                dir.mkdirs();
                return true;
            }
            // isForce false keeps the pic folder itself and removes everything inside it,
            // including subfolders.
            return clearPathAndFile(rootPathPic, false);
        }
        return false;
    }

    /**
     * 清除Sd card中key的缓存图片数据
     * 
     * @param key 图片的key
     * @return 是否成功
     */
    public static Boolean clearCacheObjectData(String key)
    {
        if (isSdCardMounted())
        {
            if (TextUtils.isEmpty(key))
                return false;

            File dir = new File(rootPathPic);
            if (!dir.exists())
            {
                dir.mkdirs();
                return true;
            }
            if (dir.isFile())
            {
                dir.delete();
                dir.mkdirs();
                return true;
            }

            String value = getImgFileName(key);
            File file = new File(value);
            if (file.exists())
            {
                file.delete();
            }
            // Returns true whether or not a file existed for the key.
            return true;
        }
        return false;
    }

    /**
     * 清除路径下所有缓存图片数据
     * 
     * @param path 指定路径
     * @return 是否成功
     */
    public static Boolean clearCacheObjectDataByPath(String path)
    {
        if (isSdCardMounted())
        {
            if (TextUtils.isEmpty(path))
                return false;

            File dir = new File(rootPathPic);
            if (!dir.exists())
            {
                dir.mkdirs();
                return true;
            }
            // path is relative to the pic folder; a missing subfolder is created and counts as
            // cleared.
            String pathname = rootPathPic + File.separator + path;
            File file = new File(pathname);
            if (!file.exists())
            {
                file.mkdirs();
                return true;
            }
            return clearPathAndFile(pathname, false);
        }
        return false;
    }

    /**
     * 清除路径和文件
     * 
     * @param pathname 缓存路径名称
     * @param isForce 是否强制
     * @return 是否成功
     */
    private static boolean clearPathAndFile(String pathname, boolean isForce)
    {
        if (TextUtils.isEmpty(pathname))
        {
            return false;
        }
        File file = new File(pathname);
        if (!file.exists())
        {
            return false;
        }
        // Directories are emptied depth-first; children are always removed with isForce true, so
        // only the top-level call can keep its own folder.
        if (file.isDirectory())
        {
            String[] topFiles = file.list();
            for (int i = 0; i < topFiles.length; i++)
            {
                clearPathAndFile(pathname + File.separator + topFiles[i], true);
            }
            if (isForce)
            {
                file.delete();
            }
        }
        else
        {
            file.delete();
        }
        // Reports true once the path existed, whether or not each individual delete succeeded.
        return true;
    }

    /**
     * 以扩展名方式删除缓存图片
     * 
     * @param ext
     * @return 是否成功
     */
    public static Boolean clearCacheObjectDataByExt(final String ext)
    {
        if (isSdCardMounted())
        {
            if (TextUtils.isEmpty(ext))
                return false;

            File dir = new File(rootPathPic);
            // Unlike the other clear methods, a missing folder is not created here.
            if (!dir.exists())
            {
                return true;
            }
            // Only direct children whose names end with ext are matched; subfolders are not
            // searched, and a matching subfolder is removed only if empty, since File.delete does
            // not remove non-empty folders.
            String[] names = dir.list(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String filename)
                {
                    return filename.endsWith(ext);
                }
            });
            for (int i = 0; i < names.length; i++)
            {
                new File(dir, names[i]).delete();
            }
            return true;
        }
        return false;
    }

    /**
     * 以扩展名方式和路径删除缓存图片
     * 
     * @param path
     * @param ext
     * @return 是否成功
     */
    public static Boolean clearCacheObjectDataByPath(String path, final String ext)
    {
        if (isSdCardMounted())
        {
            if (TextUtils.isEmpty(path) || TextUtils.isEmpty(ext))
                return false;

            File dir = new File(rootPathPic);
            if (!dir.exists())
            {
                dir.mkdirs();
                return true;
            }
            // Same extension filter as clearCacheObjectDataByExt, but inside the given subfolder
            // of pic; a missing subfolder is created and counts as done.
            String pathname = rootPathPic + File.separator + path;
            File file = new File(pathname);
            if (!file.exists())
            {
                file.mkdirs();
                return true;
            }

            String[] names = file.list(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String filename)
                {
                    return filename.endsWith(ext);
                }
            });
            for (int i = 0; i < names.length; i++)
            {
                new File(file, names[i]).delete();
            }
            return true;
        }
        return false;
    }

    /**
     * 写入页面数据到缓存
     * 
     * @param key
     * @param data
     * @return 是否成功
     */
    public static synchronized Boolean writeCacheObjectData(String key, CacheData data)
    {
        // The key check comes before the mount check, unlike the image writers.
        if (TextUtils.isEmpty(key))
        {
            return false;
        }
        if (isSdCardMounted())
        {
            File cacheDir = new File(rootPathView);
            if (!cacheDir.exists())
            {
                cacheDir.mkdirs();
            }
            // 如果更新缓存版本只需要更新CACHE_VERSION
            String fileName = getViewFileName(key, CACHE_VERSION, EXT_OF_HOME_PAGE);
            File file = new File(fileName);
            Boolean result = false;
            BufferedWriter writer = null;
            // The Parcel is taken before the try and recycled in finally on every path, including
            // the early return after createNewFile.
            Parcel p = Parcel.obtain();
            try
            {
                // The existing file is deleted first, so each write replaces the stored page.
                if (file.exists())
                {
                    file.delete();
                }
                if (!file.createNewFile())
                {
                    return false;
                }
                writer = new BufferedWriter(new FileWriter(file));
                // The CacheData is flattened into the Parcel and the raw Parcel bytes are stored
                // as Base64 text; Base64.DEFAULT inserts line breaks, which readCacheFileData
                // removes by joining the lines.
                data.writeToParcel(p, 0);
                writer.write(Base64.encodeToString(p.marshall(), Base64.DEFAULT));
                writer.flush();
                result = true;
            }
            catch (Exception e)
            {
                LogHelper.e(TAG, "writeCacheObjectData(file:" + fileName, e);
                result = false;
            }
            finally
            {
                CloseHelper.close(TAG, "writer", writer);
                p.recycle();
            }
            if (!result)
            {
                file.delete();
            }
            return result;
        }
        return false;
    }

    /**
     * 读取页面数据
     * 
     * @param key
     * @return CacheData
     */
    public static synchronized CacheData readCacheObjectData(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return null;
        }
        // 如果更新缓存版本只需要更新CACHE_VERSION
        String fileName = getViewFileName(key, CACHE_VERSION, EXT_OF_HOME_PAGE);
        CacheData cacheData;
        // Memory is checked first, keyed by the same file name used on disk, and needs no mounted
        // storage. A disk hit is returned without being put into globalCacheMap; only
        // writeCacheExpireData with isMemHit fills memory.
        if (globalCacheMap.containsKey(fileName))
        {
            cacheData = globalCacheMap.get(fileName);
            return cacheData;
        }
        else if (isSdCardMounted())
        {
            cacheData = readCacheFileData(fileName);
            return cacheData;
        }
        else
        {
            return null;
        }
    }

    /**
     * 判断页面数据是否存在缓存
     * 
     * @param key
     * @return 是否存在
     */
    public static boolean isCachedObjectData(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return false;
        }
        // 如果更新缓存版本只需要更新CACHE_VERSION
        String fileName = getViewFileName(key, CACHE_VERSION, EXT_OF_HOME_PAGE);
        // Falls back to a plain file existence check.
        if (globalCacheMap.containsKey(fileName))
        {
            return true;
        }
        else
        {
            return new File(fileName).exists();
        }
    }

    /**
     * 读取页面缓存数据
     * 
     * @param fileName
     * @return CacheData
     */
    private static synchronized CacheData readCacheFileData(String fileName)
    {
        File file = new File(fileName);
        if (!file.exists())
        {
            return null;
        }
        CacheData data = null;
        BufferedReader reader = null;
        Parcel p = Parcel.obtain();
        try
        {
            reader = new BufferedReader(new FileReader(file));
            StringBuilder text = new StringBuilder();
            String line;
            // Lines are joined without separators, undoing the line breaks added by
            // Base64.DEFAULT, so decoding returns the original Parcel bytes.
            while ((line = reader.readLine()) != null)
            {
                text.append(line);
            }
            byte[] raw = Base64.decode(text.toString(), Base64.DEFAULT);
            p.unmarshall(raw, 0, raw.length);
            // unmarshall leaves the position at the end of the data, so it is rewound before
            // CREATOR reads the fields back in write order.
            p.setDataPosition(0);
            data = CacheData.CREATOR.createFromParcel(p);
        }
        catch (Exception e)
        {
            LogHelper.e(TAG, "readCacheFileData(file:" + fileName, e);
            data = null;
        }
        finally
        {
            CloseHelper.close(TAG, "fis", reader);
            p.recycle();
        }
        if (data == null)
        {
            // Undecodable or unreadable files are deleted so the next read is a clean miss.
            file.delete();
        }
        return data;
    }

    /**
     * 更新页面数据
     * 
     * @param key
     * @param expired
     * @param value
     */
    public static synchronized void writeCacheExpireData(String key, long expired, String priorityCache, byte[] value, boolean isMemHit)
    {
        // cache to disk
        writeCacheExpireData(key, expired, priorityCache, value);
        // The call above hands the disk write to a Runnable, while memory is updated right here,
        // so readCacheObjectData can return the new value before the file is written. With
        // isMemHit false, any memory copy is evicted so the next read goes to disk.
        if (isMemHit)
        {
            // cache to memory
            String fileName = getViewFileName(key, CACHE_VERSION, EXT_OF_HOME_PAGE);
            globalCacheMap.put(fileName, new CacheData(expired, priorityCache, value));
        }
        else
        {
            globalCacheMap.remove(getViewFileName(key, CACHE_VERSION, EXT_OF_HOME_PAGE));
        }
    }

    /**
     * 更新页面数据 (异步)
     */
    public static synchronized void writeCacheExpireData(final String url, final long expired, final String priorityCache, final byte[] data)
    {
        // Validation and the write sit inside the Runnable passed to ThreadSimEx; this method
        // returns after start().
        new ThreadSimEx(new Runnable()
        {
            @Override
            public void run()
            {
                // An empty url is dropped without any write.
                if (TextUtils.isEmpty(url))
                {
                    return;
                }
                // The payload is decoded as UTF-8 and must parse as a JSON object or, failing
                // that, as a JSON array; anything else, such as an HTML error page, is dropped
                // without writing.
                String jsonStr = new String(data, Charset.forName("UTF-8"));
                try
                {
                    new JSONObject(jsonStr);
                }
                catch (JSONException e)
                {
                    try
                    {
                        new JSONArray(jsonStr);
                    }
                    catch (JSONException e2)
                    {
                        return;
                    }
                }
                CacheData cacheData = new CacheData(expired, priorityCache, data);
                // The write goes through writeCacheObjectData, which locks on the class like this
                // method does.
                writeCacheObjectData(url, cacheData);
            }
        }).start();
    }

    /**
     * 更新页面数据
     * 
     * @param key
     * @param expired
     * @param value
     */
    public static synchronized void writeCacheExpireData(String key, long expired, byte[] value, boolean isMemHit)
    {
        // cache to disk
        writeCacheExpireData(key, expired, value);
        // Same flow as the five-argument overload, but the CacheData has no priorityCache, which
        // stays null.
        if (isMemHit)
        {
            // cache to memory
            String fileName = getViewFileName(key, CACHE_VERSION, EXT_OF_HOME_PAGE);
            globalCacheMap.put(fileName, new CacheData(expired, value));
        }
        else
        {
            globalCacheMap.remove(getViewFileName(key, CACHE_VERSION, EXT_OF_HOME_PAGE));
        }
    }

    /**
     * 更新页面数据 (异步)
     */
    public static synchronized void writeCacheExpireData(final String url, final long expired, final byte[] data)
    {
        new ThreadSimEx(new Runnable()
        {
            @Override
            public void run()
            {
                if (TextUtils.isEmpty(url))
                {
                    return;
                }
                // Same JSON object-or-array check as the overload above.
                String jsonStr = new String(data, Charset.forName("UTF-8"));
                try
                {
                    new JSONObject(jsonStr);
                }
                catch (JSONException e)
                {
                    try
                    {
                        new JSONArray(jsonStr);
                    }
                    catch (JSONException e2)
                    {
                        return;
                    }
                }
                CacheData cacheData = new CacheData(expired, data);
                writeCacheObjectData(url, cacheData);
            }
        }).start();
    }

    /**
     * 读取页面数据
     * 
     * @param key
     * @return CacheData
     */
    public static synchronized CacheData readCacheExpireData(String key)
    {
        if (TextUtils.isEmpty(key))
        {
            return null;
        }
        // Empty keys return null here; otherwise this behaves exactly like readCacheObjectData.
        return readCacheObjectData(key);
    }

    /**
     * 通过url获取cacheId
     * 
     * @param url
     * @return cacheId
     */
    public static String getCacheId(String url)
    {
        // Plain string prefixing; a null url gives Cache_null through string concatenation.
        return "Cache_" + url;
    }

    /***
     * 清除数据
     */
    public static boolean clearPagesCache(String packageName)
    {
        if (TextUtils.isEmpty(packageName))
        {
            return false;
        }
        if (isSdCardMounted())
        {
            // packageName is used as a regular-expression prefix, so its dots match any character,
            // and [\\s\\S]* accepts any remainder. E.g. com.a.b matches com.a.b_home.en and also
            // comXaXb.en.
            final Pattern pattern = Pattern.compile(packageName + "[\\s\\S]*");
            File dir = new File(rootPathView);
            if (!dir.exists())
            {
                // A missing view folder is created, and the result of mkdirs is returned.
                return dir.mkdirs();
            }
            String[] names = dir.list(new FilenameFilter()
            {
                @Override
                public boolean accept(File dir, String fileName)
                {
                    // Names must also end with EXT_OF_OTHER_PAGE, so page files with the default
                    // .v extension are not touched.
                    return pattern.matcher(fileName).matches() && fileName.endsWith(EXT_OF_OTHER_PAGE);
                }
            });
            int len = names.length;
            for (int i = 0; i < len; i++)
            {
                String fileN = names[i];
                File file = new File(dir, fileN);
                file.delete();
            }
        }
        return true;
    }

    /**
     * 页面数据
     */
    public static class CacheData implements Parcelable
    {

        /**
         * All fields are public and mutable; the parcel layout is expired, then priorityCache,
         * then data.
         */
        public String priorityCache;
        public byte[] data;
        public long expired = 0;

        CacheData(long expired, String priorityCache, byte[] data)
        {
            this.expired = expired;
            this.priorityCache = priorityCache;
            this.data = data;
        }

        /**
         * priorityCache stays null; Parcel writes and reads a null string, so such entries come
         * back with null.
         */
        CacheData(long expired, byte[] data)
        {
            this.expired = expired;
            this.data = data;
        }

        /**
         * Reads fields in exactly the order writeToParcel writes them; changing one side without
         * the other breaks every stored page, which readCacheFileData then deletes.
         */
        protected CacheData(Parcel in)
        {
            this.expired = in.readLong();
            this.priorityCache = in.readString();
            // createByteArray returns null when writeByteArray was given null.
            this.data = in.createByteArray();
        }

        public static final Creator<CacheData> CREATOR = new Creator<CacheData>()
        {
            @Override
            public CacheData createFromParcel(Parcel in)
            {
                return new CacheData(in);
            }

            @Override
            public CacheData[] newArray(int size)
            {
                return new CacheData[size];
            }
        };

        @Override
        public int describeContents()
        {
            // No file descriptors are written, so no content flags are reported.
            return 0;
        }

        @Override
        public void writeToParcel(Parcel out, int flags)
        {
            out.writeLong(expired);
            out.writeString(priorityCache);
            out.writeByteArray(data);
        }
    }
}
