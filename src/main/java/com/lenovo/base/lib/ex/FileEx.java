/*
 * File helpers that delete by first renaming to a ".tmp" sibling, and a reader that returns a
 * file's leading bytes as UTF-8 text.
 */
package com.lenovo.base.lib.ex;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.charset.Charset;

public class FileEx {
    public static boolean delete(File file){
        try {
            File to = new File(file.getAbsolutePath() + ".tmp");
            // The file is renamed to its path plus ".tmp" and only the renamed file is deleted; a
            // failed rename deletes nothing and returns false.
            if (file.renameTo(to)) {
                return to.delete();
            }
            return false;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean delete(String srcPath) {
        try {
            File file = new File(srcPath);
            return delete(file);
        } catch (Exception e) {
            return false;
        }
    }

    public static String read(File file, final int size) {
        FileInputStream stream = null;
        // The buffer is allocated before the try, so a negative size throws here rather than
        // returning "".
        byte[] data = new byte[size];
        try {
            stream = new FileInputStream(file);
            // One read call may return fewer than size bytes, and only the bytes read are decoded.
            int n = stream.read(data, 0, size);
            // end of stream reached before any byte was read
            if (n < 0) {
                return "";
            }
            return new String(data, 0, n, Charset.forName("UTF-8"));
        } catch (FileNotFoundException e) {
            return "";
        } catch (IOException e) {
            return "";
        } finally {
            if (stream != null) {
                try {
                    stream.close();
                } catch (IOException ignore) {
                }
            }
        }
    }

    /**
     * 删除文件
     */
    public static boolean deleteFile(File file) {
        try {
            File to = new File(file.getAbsolutePath() + ".tmp");
            // A leftover ".tmp" file is removed first, since an existing target can make the
            // rename fail.
            if (to.exists()) {
                to.delete();
            }

            if (!to.exists() && file.renameTo(to)) {
                return to.delete();
            }
            // Falls back to deleting under the original name when the rename route fails.
            if (file.delete()) {
                return true;
            }
            // If direct deletion fails too, deletion is scheduled for JVM exit and false is still
            // returned.
            file.deleteOnExit();
        } catch (Exception e) {
            return false;
        }
        return false;
    }

    /**
     * 删除文件
     */
    public static boolean deleteFile(String srcPath) {
        try {
            File file = new File(srcPath);
            return deleteFile(file);
        } catch (Exception e) {
            return false;
        }
    }
}
