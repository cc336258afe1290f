package com.lenovo.leos.cloud.lcp.common.util;

import android.os.Environment;
import android.util.Base64;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * String helpers, and the small device-info cache file kept on the external storage.
 */
public final class StringUtil {
    private static final String TAG = "StringUtil";
    private static final String DEVICE_INFO_FOLDER = ".lcp";
    private static final String DEVICE_INFO_FILE = "device_info.cache";
    private static final String CIPHER = "AES/ECB/PKCS5Padding";
    private static final String KEY_SEED = "lcp.device.info";

    private StringUtil() {
    }

    public static boolean isBlank(String str) {
        return str == null || str.trim().length() == 0;
    }

    public static boolean isNotBlank(String str) {
        return !isBlank(str);
    }

    /** null stays null; otherwise the string without leading and trailing white space. */
    public static String trim(String str) {
        return str == null ? null : str.trim();
    }

    /** Folder of the device-info cache, relative to the external storage root. */
    public static String getDeviceInfoCacheFileFolder() {
        return DEVICE_INFO_FOLDER;
    }

    public static String getDeviceInfoCacheFileName() {
        return DEVICE_INFO_FILE;
    }

    public static String getDeviceInfoCacheFilePath() {
        return Environment.getExternalStorageDirectory() + File.separator + DEVICE_INFO_FOLDER
                + File.separator + DEVICE_INFO_FILE;
    }

    private static SecretKeySpec key() throws Exception {
        byte[] digest = MessageDigest.getInstance("MD5").digest(KEY_SEED.getBytes("UTF-8"));
        return new SecretKeySpec(digest, "AES");
    }

    /** AES-encrypts the text and gives it as Base64; null on failure. */
    public static String encryptString(String plain) {
        if (plain == null) {
            return null;
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.ENCRYPT_MODE, key());
            return Base64.encodeToString(cipher.doFinal(plain.getBytes("UTF-8")), Base64.NO_WRAP);
        } catch (Exception e) {
            LogUtil.w(TAG, "encrypt failed", e);
            return null;
        }
    }

    /** Reverses encryptString; "" when the text cannot be decrypted. */
    public static String decryptString(String encrypted) {
        if (encrypted == null) {
            return "";
        }
        try {
            Cipher cipher = Cipher.getInstance(CIPHER);
            cipher.init(Cipher.DECRYPT_MODE, key());
            return new String(cipher.doFinal(Base64.decode(encrypted.trim(), Base64.NO_WRAP)), "UTF-8");
        } catch (Exception e) {
            LogUtil.w(TAG, "decrypt failed", e);
            return "";
        }
    }

    /**
     * Writes the text into folder/fileName under the external storage root.
     *
     * @param append       add to the end instead of replacing the file
     * @param keepExisting leave an existing file untouched
     */
    public static boolean writeStringToSDCardFile(String content, String folder, String fileName,
                                                  boolean append, boolean keepExisting) {
        if (content == null) {
            return false;
        }
        File dir = new File(Environment.getExternalStorageDirectory(), folder);
        if (!dir.exists() && !dir.mkdirs()) {
            return false;
        }
        File file = new File(dir, fileName);
        if (keepExisting && file.exists()) {
            return false;
        }
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file, append);
            out.write(content.getBytes("UTF-8"));
            out.flush();
            return true;
        } catch (IOException e) {
            LogUtil.w(TAG, "write " + file + " failed", e);
            return false;
        } finally {
            IOUtil.close(out);
        }
    }

    /** The file's text, or null when it is missing or unreadable. */
    public static String readStringFromSDCardFile(File file) {
        if (file == null || !file.isFile()) {
            return null;
        }
        try {
            return IOUtil.readText(new FileInputStream(file));
        } catch (IOException e) {
            LogUtil.w(TAG, "read " + file + " failed", e);
            return null;
        }
    }
}
