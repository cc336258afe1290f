package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

/**
 * Zip archive of a backup module: an instance writes one archive entry by entry; the static
 * helpers list, read and extract entries of an existing archive.
 */
public class BackupZip {
    private static final String CLASS_TAG = "BackupRestore/BackupZip";
    private static final int BUFFER_SIZE = 8 * 1024;

    private final FileOutputStream mFileOut;
    private final ZipOutputStream mZipOut;

    /**
     * Creates (or truncates) the archive at zipPath; its parent folder is created when missing.
     */
    public BackupZip(String zipPath) throws IOException {
        File file = new File(zipPath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("cannot create folder " + parent);
        }
        mFileOut = new FileOutputStream(file);
        mZipOut = new ZipOutputStream(mFileOut);
    }

    /**
     * Adds the file srcPath to the archive under entryName.
     */
    public void addFileByFileName(String srcPath, String entryName) throws IOException {
        File src = new File(srcPath);
        if (!src.isFile()) {
            throw new IOException("not a file: " + srcPath);
        }
        InputStream in = new FileInputStream(src);
        try {
            ZipEntry entry = new ZipEntry(entryName);
            entry.setTime(src.lastModified());
            mZipOut.putNextEntry(entry);
            copy(in, mZipOut);
            mZipOut.closeEntry();
        } finally {
            closeQuietly(in);
        }
    }

    /**
     * Writes the central directory and closes the archive.
     */
    public void finish() throws IOException {
        try {
            mZipOut.finish();
            mZipOut.close();
        } finally {
            closeQuietly(mFileOut);
        }
    }

    /**
     * Names of the archive's entries that match the regular expression; folders and files are
     * listed as asked by the two flags.
     */
    public static List<String> GetFileList(String zipPath, boolean containFolder, boolean containFile,
            String regex) throws IOException {
        List<String> list = new ArrayList<String>();
        ZipFile zip = new ZipFile(zipPath);
        try {
            Enumeration<? extends ZipEntry> entries = zip.entries();
            while (entries.hasMoreElements()) {
                ZipEntry entry = entries.nextElement();
                String name = entry.getName();
                if (entry.isDirectory()) {
                    name = name.substring(0, name.length() - 1);
                    if (!containFolder) {
                        continue;
                    }
                } else if (!containFile) {
                    continue;
                }
                if (regex == null || name.matches(regex)) {
                    list.add(name);
                }
            }
        } finally {
            zip.close();
        }
        return list;
    }

    /**
     * The bytes of one entry, or null when the archive has no such entry.
     */
    public static byte[] readFileContent(String zipPath, String entryName) throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                return null;
            }
            InputStream in = zip.getInputStream(entry);
            try {
                ByteArrayOutputStream out = new ByteArrayOutputStream();
                copy(in, out);
                return out.toByteArray();
            } finally {
                closeQuietly(in);
            }
        } finally {
            zip.close();
        }
    }

    /**
     * One entry as UTF-8 text; null when the archive or the entry cannot be read.
     */
    public static String readFile(String zipPath, String entryName) {
        try {
            byte[] content = readFileContent(zipPath, entryName);
            return content == null ? null : new String(content, "UTF-8");
        } catch (IOException e) {
            MyLogger.logE(CLASS_TAG, "readFile " + zipPath + " " + entryName + ": " + e.getMessage());
            return null;
        }
    }

    /**
     * Extracts one entry to the file destPath.
     */
    public static void unZipFile(String zipPath, String entryName, String destPath) throws IOException {
        ZipFile zip = new ZipFile(zipPath);
        try {
            ZipEntry entry = zip.getEntry(entryName);
            if (entry == null) {
                throw new IOException(entryName + " not in " + zipPath);
            }
            File dest = new File(destPath);
            File parent = dest.getParentFile();
            if (parent != null && !parent.exists() && !parent.mkdirs()) {
                LogUtil.d(CLASS_TAG, "mkdirs fail " + parent);
            }
            InputStream in = zip.getInputStream(entry);
            OutputStream out = new FileOutputStream(dest);
            try {
                copy(in, out);
            } finally {
                closeQuietly(in);
                closeQuietly(out);
            }
        } finally {
            zip.close();
        }
    }

    private static void closeQuietly(Closeable c) {
        try {
            c.close();
        } catch (IOException e) {
            LogUtil.w(e);
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int len;
        while ((len = in.read(buffer)) != -1) {
            out.write(buffer, 0, len);
        }
    }
}
