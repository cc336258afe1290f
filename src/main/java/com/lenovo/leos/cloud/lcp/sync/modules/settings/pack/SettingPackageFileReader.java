/*
 * Reads named entries back out of a settings package zip file. The constructor opens the stream,
 * and the first readPackageItem call uses it up. That call scans every entry, passes each name
 * match to the callback, then closes and drops the stream so the next call starts again from the
 * beginning. close releases any stream still open.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.settings.pack;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

public class SettingPackageFileReader implements Closeable {
    private String packageFilePath;
    private ZipInputStream zipInputStream;

    public SettingPackageFileReader(String packageFilePath) throws FileNotFoundException {
        this.packageFilePath = packageFilePath;

        zipInputStream = new ZipInputStream(new FileInputStream(this.packageFilePath));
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

    /**
     * Each call walks the whole archive, so reading several items costs one full scan per item. If
     * no entry matches, the callback is never called.
     */
    public void readPackageItem(String itemName, PackageReaderCallback callback)
            throws IOException {
        if (zipInputStream == null) {
            zipInputStream = new ZipInputStream(new FileInputStream(packageFilePath));
        }

        ZipEntry zipEntry;

        while ((zipEntry = zipInputStream.getNextEntry()) != null) {
            // Names are compared ignoring case, and every matching entry is passed on, not only
            // the first. The callback reads from the zip stream itself, which at this point yields
            // just the current entry's bytes.
            if (zipEntry.getName().equalsIgnoreCase(itemName)) {
                callback.onGetInputStream(zipInputStream);
            }

            zipInputStream.closeEntry();
        }

        zipInputStream.close();
        // The stream is reopened on the next read.
        zipInputStream = null;
    }

    @Override
    public void close() throws IOException {
        if (zipInputStream != null) {
            zipInputStream.close();
        }
    }

    public interface PackageReaderCallback {
        void onGetInputStream(InputStream inputStream) throws IOException;
    }
}
