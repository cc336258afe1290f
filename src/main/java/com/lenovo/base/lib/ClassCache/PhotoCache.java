package com.lenovo.base.lib.ClassCache;

import android.content.Context;

import com.lenovo.base.lib.LogHelper;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * A disk cache of serializable objects, one file per key in the chosen folder:
 * {@code PhotoCache.with(context).path(dir).saveCache(key, obj)} and {@code getCache(key, type)}.
 */
public class PhotoCache {
    private static final String TAG = "PhotoCache";

    private final Context context;
    private File dir;

    private PhotoCache(Context context) {
        this.context = context;
    }

    public static PhotoCache with(Context context) {
        return new PhotoCache(context);
    }

    public PhotoCache path(File dir) {
        this.dir = dir;
        return this;
    }

    private File fileOf(String key) {
        File folder = dir != null ? dir : context.getCacheDir();
        return new File(folder, hash(key));
    }

    public boolean saveCache(String key, Serializable value) {
        if (key == null || value == null) {
            return false;
        }
        File target = fileOf(key);
        File tmp = new File(target.getPath() + ".tmp");
        ObjectOutputStream out = null;
        try {
            out = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(tmp)));
            out.writeObject(value);
            out.close();
            out = null;
            return tmp.renameTo(target);
        } catch (IOException e) {
            LogHelper.e(TAG, "saveCache " + key, e);
            tmp.delete();
            return false;
        } finally {
            if (out != null) {
                try {
                    out.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    /**
     * The object stored under the key, or null when there is none or it is not of the type.
     */
    public <T> T getCache(String key, Class<T> type) {
        if (key == null) {
            return null;
        }
        File file = fileOf(key);
        if (!file.isFile()) {
            return null;
        }
        ObjectInputStream in = null;
        try {
            in = new ObjectInputStream(new BufferedInputStream(new FileInputStream(file)));
            Object value = in.readObject();
            return type.isInstance(value) ? type.cast(value) : null;
        } catch (Exception e) {
            LogHelper.e(TAG, "getCache " + key, e);
            file.delete();
            return null;
        } finally {
            if (in != null) {
                try {
                    in.close();
                } catch (IOException ignored) {
                }
            }
        }
    }

    private static String hash(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(key.getBytes(Charset.forName("UTF-8")));
            StringBuilder sb = new StringBuilder();
            for (byte b : digest) {
                sb.append(String.format("%02x", b));
            }
            return sb.toString();
        } catch (NoSuchAlgorithmException e) {
            return String.valueOf(key.hashCode());
        }
    }
}
