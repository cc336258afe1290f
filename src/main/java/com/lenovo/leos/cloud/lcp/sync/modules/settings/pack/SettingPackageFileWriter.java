/*
 * Builds a settings package. The constructor creates a zip file at the path given by
 * SettingFileUtil, and each writePackageItem call copies one file from disk into it as a new
 * entry. The returned entry name is what the reading side later looks for. close finishes the zip,
 * so it must run before the package is read.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.pack;

import com.lenovo.leos.cloud.lcp.common.util.IOUtil;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class SettingPackageFileWriter implements Closeable {
    private static final int BUFFER_SIZE = 2048;
    private ZipOutputStream zipOutputStream = null;
    private String packageFilePath;

    public SettingPackageFileWriter() throws IOException {
        packageFilePath = SettingFileUtil.getPackageFilePath();
        zipOutputStream = new ZipOutputStream(new FileOutputStream(new File(packageFilePath)));
    }

    public String getPackageFilePath() {
        return packageFilePath;
    }

    public void removePackageFile() {
        File file = new File(packageFilePath);

        if (file.exists()) {
            file.delete();
        }
    }

    public String writePackageItem(String filePath) throws IOException {
        FileInputStream inputStream = new FileInputStream(new File(filePath));
        // Entry names flatten the source path, so /data/system/users/0/wallpaper becomes
        // _data_system_users_0_wallpaper. The restoring side applies the same replacement to the
        // stored path to find the entry.
        String targetFileName = filePath.replaceAll("/", "_");

        try {
            ZipEntry zipEntry = new ZipEntry(targetFileName);
            zipOutputStream.putNextEntry(zipEntry);
            byte[] b = new byte[BUFFER_SIZE];
            int    len;

            // Copies in chunks of up to BUFFER_SIZE (2048) bytes until read reports end of stream.
            // The source file is closed in the finally block even if writing to the zip fails.
            while ((len = inputStream.read(b, 0, BUFFER_SIZE)) > 0) {
                zipOutputStream.write(b, 0, len);
            }

            zipOutputStream.closeEntry();
        } finally {
            IOUtil.close(inputStream);
        }

        return targetFileName;
    }

    @Override
    public void close() {
        if (zipOutputStream != null) {
            try {
                zipOutputStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }
}
