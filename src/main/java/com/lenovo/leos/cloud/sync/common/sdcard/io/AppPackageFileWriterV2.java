/*
 * Writes an app backup package into a per-backup export directory: APK copies under a "software"
 * subdirectory, the app list JSON, and an "info.mt" meta file. The export directory is resolved on
 * the first call to copyToFile, writeMetaData or writeToFile, from modeName, the backup time and
 * the item count. It is cached in exportDir, so every later call writes into that same directory
 * whatever arguments it passes. copyToFile streams each APK through a byte buffer and reports
 * overall progress to a ProgressListener.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.io;

import com.lenovo.leos.cloud.sync.app.content.AppInfo;
import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.sync.common.sdcard.vo.SdcardBackupMetaInfo;
import com.lenovo.leos.cloud.sync.common.task.Protocol;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

public class AppPackageFileWriterV2 extends PackageFileWriter {
    
    public static final String APP_DIR = "software";

    private static final String FORMAT = "";

    /**
     * Copy buffer of 4096 bytes held in a static field, so all instances use the same array.
     */
    private final static byte[] BUFFER = new byte[4096];

    /**
     * Null until prepareExportDir first runs; initExportDir and initExportFile resolve names
     * against it, which is why each public write method calls prepareExportDir first.
     */
    public File exportDir;

    public AppPackageFileWriterV2(String type, String dataType) {
        super(type, dataType);
    }

    public void copyToFile(List<AppInfo> appInfos, long backupTime,
            ProgressListener listener) throws Exception {
        LocalAppInfo appInfo = null;
        InputStream input = null;
        OutputStream output = null;
        long totalSize = 0;
        long size = 0;
        boolean notifying = false;
        prepareExportDir(backupTime, appInfos.size());
        File softwareDir = initExportDir(APP_DIR);
        // The sum of reported sizes is the progress denominator; bytes actually copied accumulate
        // in size across all apps, not per app.
        for (AppInfo xxx : appInfos) {
            totalSize += xxx.getSize();
        }
        for (int i = 0; i < appInfos.size(); ++i) {
            try {
                appInfo = (LocalAppInfo) appInfos.get(i);
                input = getFileInStream(appInfo);
                output = getFileOutStream(softwareDir, appInfo);
                int n = 0;
                while (-1 != (n = input.read(BUFFER))) {
                    output.write(BUFFER, 0, n);
                    size += n;
                    notifying = true;
                    // Percent over all apps, e.g. 500 of 2000 total bytes gives 25; if the
                    // reported sizes sum to zero the double division is infinite and the cast
                    // yields Integer.MAX_VALUE.
                    listener.onUpdate((int) (((double) size / (double) totalSize) * 100));
                    notifying = false;
                }
            } catch (Exception e) {
                // notifying is true only while onUpdate runs, so an exception from the listener
                // aborts the whole copy, while a failure casting, opening or copying one app is
                // printed and the loop moves on to the next app.
                if (notifying) {
                    throw e;
                }
                e.printStackTrace();
            } finally {
                IOUtils.cleanup(input, output);
            }
        }
    }

    private FileInputStream getFileInStream(LocalAppInfo appInfo) throws FileNotFoundException {
        FileInputStream input = new FileInputStream(appInfo.asFile());
        return input;
    }

    private FileOutputStream getFileOutStream(File exportDir, LocalAppInfo appInfo)
            throws FileNotFoundException {
        // The target name is the package name, then the version code, then ".apk"; an existing
        // file of that name is truncated and overwritten.
        FileOutputStream output = new FileOutputStream(new File(exportDir, getAppFile(appInfo)));
        return output;
    }

    public void writeMetaData(SdcardBackupMetaInfo metaInfo) throws IOException {
        OutputStreamWriter outputWriter = null;
        try {
            prepareExportDir(metaInfo.backupTime, metaInfo.dataNumber);
            File metaDataFile = initExportFile("info.mt");
            // Written with the platform default charset, which is also what the reader's
            // FileReader uses.
            outputWriter = new OutputStreamWriter(new FileOutputStream(metaDataFile));
            outputWriter.write(metaInfo.toString());
        } finally {
            IOUtils.cleanup(outputWriter);
        }
    }

    public void writeToFile(Protocol export, int i, long backupTime, int amount, boolean lastPack)
            throws IOException {
        OutputStreamWriter outputWriter = null;
        try {
            prepareExportDir(backupTime, amount);
            File file = initExportFile(SDCardBackupUtil.getExportZipInnerFileName(exportDir));
            outputWriter = new OutputStreamWriter(new FileOutputStream(file));
            outputWriter.write(export.toString());
        } finally {
            IOUtils.cleanup(outputWriter);
        }
    }

    /**
     * Rebuilds the export path from modeName and the arguments instead of using the cached
     * exportDir; returns false when nothing exists there, otherwise the result of
     * SDCardBackupUtil.deleteFile.
     */
    public boolean deleteFile(long backupTime, int amount) throws FileNotFoundException {
        File deleteFile = new File(SDCardBackupUtil.getExportFilePath(this.modeName, backupTime,
                amount, ""));
        if (deleteFile.exists()) {
            return SDCardBackupUtil.deleteFile(deleteFile);
        }
        return false;
    }

    private void prepareExportDir(long backupTime, int size) throws FileNotFoundException {
        // Only the first call takes effect. With exportDir still null, initExportDir resolves
        // against a null parent, which java.io.File treats as the bare path, so the full export
        // path becomes the directory.
        if (exportDir == null) {
            exportDir = initExportDir(SDCardBackupUtil.getExportFilePath(this.modeName, backupTime,
                    size, ""));
        }
    }

    private File initExportDir(String name) {
        File exportDir = new File(this.exportDir, name);
        if (!exportDir.exists()) {
            // mkdir creates only the last path level and its result is ignored, so the returned
            // File may not exist if its parent is missing.
            exportDir.mkdir();
        }
        return exportDir;
    }

    private File initExportFile(String name) throws IOException {
        File file = new File(exportDir, name);
        return file;
    }

    private String getAppFile(LocalAppInfo appInfo) {
        return appInfo.getPackageName() + appInfo.getVersionCode() + ".apk";
    }

    /**
     * onUpdate may throw to stop copyToFile; that exception is rethrown rather than logged.
     */
    public static interface ProgressListener {
        public void onUpdate(int percent) throws Exception;
    }
}
