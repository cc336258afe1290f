package com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.impl;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ImageCache;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文件中的图片缓存：应用缓存目录下 image_cache/ 中，每个 key（加上 format）一个文件，文件名是 key 的 MD5。
 */
public final class ImageFileSystemCache implements ImageCache {
    private static final String TAG = "ImageFileSystemCache";
    private static final String DIR_NAME = "image_cache";
    private static ImageFileSystemCache instance;

    private final File cacheDir;

    private ImageFileSystemCache(File cacheDir) {
        this.cacheDir = cacheDir;
    }

    public static synchronized ImageFileSystemCache getInstance() {
        if (instance == null) {
            instance = new ImageFileSystemCache(new File(ContextUtil.getContext().getCacheDir(), DIR_NAME));
        }
        return instance;
    }

    private File fileOf(String key) {
        try {
            MessageDigest md5 = MessageDigest.getInstance("MD5");
            byte[] digest = md5.digest(key.getBytes("UTF-8"));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b & 0xff));
            }
            return new File(cacheDir, sb.toString());
        } catch (NoSuchAlgorithmException | IOException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public boolean putBitmap(String key, Bitmap bitmap) {
        return putBitmap(key, bitmap, null);
    }

    @Override
    public boolean putBitmap(String key, Bitmap bitmap, String format) {
        return writeBitmapToFile(key, bitmap, format) != null;
    }

    /**
     * 把图片以 PNG 写入缓存文件，返回该文件；失败时返回 null。
     */
    public synchronized File writeBitmapToFile(String key, Bitmap bitmap, String format) {
        if (key == null || bitmap == null || bitmap.isRecycled()) {
            return null;
        }
        if (!cacheDir.exists() && !cacheDir.mkdirs()) {
            return null;
        }
        File file = fileOf(ImageMemoryCache.cacheKey(key, format));
        OutputStream out = null;
        try {
            out = new FileOutputStream(file);
            if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                file.delete();
                return null;
            }
            return file;
        } catch (IOException e) {
            LogUtil.w(TAG, "write cache failed", e);
            file.delete();
            return null;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                    // nothing more to release
                }
            }
        }
    }

    @Override
    public Bitmap getBitmap(String key) {
        if (key == null) {
            return null;
        }
        File file = fileOf(key);
        if (!file.exists()) {
            return null;
        }
        return BitmapFactory.decodeFile(file.getAbsolutePath());
    }
}
