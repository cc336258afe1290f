/*
 * Reads a zip backup package from the path given to the constructor. readMetaInfo returns the text
 * of the first entry whose name ends in ".mt", and read passes the UTF-8 text of every other entry
 * to a ReaderCallback in archive order. Both public entry points reject an empty path with
 * FileNotFoundException. Each opens and closes its own stream, so they can be called in any order
 * and more than once.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io;

import android.text.TextUtils;

import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class PackageFileReader {

    protected String filePath;

    public PackageFileReader(String filePath) {
        this.filePath = filePath;
    }

    public String readMetaInfo() throws IOException {
        String packagePath = prepareReadFile();
        return readMetaInfo(packagePath);
    }

    /**
     * The scan stops at the first ".mt" entry. A package without one gives "", which the record
     * finder rejects because splitting it on ";" yields one part, not three.
     */
    protected String readMetaInfo(String packagePath) throws IOException {
        File file = new File(packagePath);
        ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String entryName = ze.getName();
                if (entryName.endsWith(".mt")) {//meta info file
                    String metaInfo = readInputStream(zis);
                    zis.closeEntry();
                    return metaInfo;
                }
                zis.closeEntry();
            }
            return "";
        } finally {
            IOUtil.close(zis);
        }
    }

    private String prepareReadFile() throws FileNotFoundException {
        String packagePath = filePath;
        if(TextUtils.isEmpty(packagePath)) {
            throw new FileNotFoundException("import file is null");
        }
        return packagePath;
    }

    public void read(ReaderCallback readerCallback) throws IOException, UserCancelException {
        String packagePath = prepareReadFile();
        readFile(readerCallback, packagePath);
    }

    /**
     * Each non-meta entry is read whole into memory before the callback runs. An exception from
     * the callback, including UserCancelException, ends the loop, and the finally block still
     * closes the stream.
     */
    protected void readFile(ReaderCallback readerCallback, String packagePath) throws IOException, UserCancelException {
        File file = new File(packagePath);
        ZipInputStream zis = new ZipInputStream(new FileInputStream(file));
        try {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                String entryName = ze.getName();
                if (!entryName.endsWith(".mt")) {//not meta info file
                    String content = readInputStream(zis);
                    readerCallback.onReadEntry(content);
                }
                zis.closeEntry();
            }
        } finally {
            IOUtil.close(zis);
        }
    }

    /**
     * On a ZipInputStream, read returns -1 at the end of the current entry, which ends the loop.
     * All bytes are collected first and decoded once, so a multi-byte UTF-8 character split across
     * two 1024-byte reads still decodes correctly.
     */
    protected String readInputStream(InputStream zis) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int len = zis.read(buffer);
        while (len > 0) {
            baos.write(buffer, 0, len);
            len = zis.read(buffer);
        }
        baos.flush();
        return new String(baos.toByteArray(), "UTF-8");
    }

    public interface ReaderCallback {
        /**
         * Called once per non-meta entry with that entry's full text; throwing stops the read.
         */
        void onReadEntry(String string) throws IOException, UserCancelException;
    }

    public boolean existsFile() {
        return new File(filePath).exists();
    }
}
