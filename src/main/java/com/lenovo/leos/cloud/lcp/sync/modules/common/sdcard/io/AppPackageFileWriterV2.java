/*
 * Writes an app backup folder. copyToFile copies each app's APK into a software subdirectory and
 * backs up its data into a data subdirectory, reporting byte-based progress. writeMetaData stores
 * the meta text in info.mt, and writeToFile stores the protocol text in the folder's inner file.
 * Each writer call first goes through prepareExportDir, which fixes exportDir on first use, so all
 * later output of one instance lands in that same folder.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.io;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.lenovo.leos.cloud.lcp.common.exception.BusinessException;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.app.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.app.util.BackupUtils;
import com.lenovo.leos.cloud.lcp.sync.modules.common.Protocol;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SDCardBackupUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.common.sdcard.SdcardBackupMetaInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.util.List;

public class AppPackageFileWriterV2 extends PackageFileWriter {
    private static final String TAG = "AppPackageFileWriterV2";
    public static final String APP_DIR = "software";
    public static final String APP_DATA_DIR = "data";

    private static final int BUFFER_CACHE_SIZE = 4 * 1024;
    private static final String FORMAT = "";
    private static final byte[] BUFFER = new byte[BUFFER_CACHE_SIZE];

    public AppPackageFileWriterV2(String mode, String format) {
        super(mode, format);
    }

    /**
     * Null until the first prepareExportDir call; after that prepareExportDir never changes it, so
     * later backup times, counts or destinations passed to it have no effect.
     */
    private File exportDir;

    private FileInputStream getFileInStream(LocalAppInfo unInstalledApp)
            throws FileNotFoundException {
        FileInputStream fis = null;
        File apkFile = unInstalledApp.asFile();
        fis = new FileInputStream(apkFile);
        return fis;
    }

    private FileOutputStream getFileOutStream(File destDir, LocalAppInfo unInstalledApp) throws FileNotFoundException {
        FileOutputStream fos = null;
        File appFile = new File(destDir, getAppFile(unInstalledApp));
        fos = new FileOutputStream(appFile);
        return fos;
    }

    private String getAppFile(LocalAppInfo app) {
        String fileName = app.getPackageName() + app.getVersionCode() + ".apk";
        return fileName;
    }

    /**
     * onUpdate receives a percentage scaled to 90 for the APK copy phase; onAppUpdate receives the
     * 1-based count of apps handled.
     */
    public interface ProgressListener {
        void onUpdate(int percentage) throws BusinessException;

        void onAppUpdate(int current);
    }

    public void copyToFile(Context context, List<AppInfo> appInfos, long backupTime,
            ProgressListener progressListener, String destDir) throws FileNotFoundException {
        FileOutputStream fos = null;
        FileInputStream fis = null;
        // Progress is measured against the sum of the sizes reported by the AppInfo objects, not
        // the bytes actually read from disk.
        long totalBytes = 0;
        long currentBytes = 0;
        prepareExportDir(context, backupTime, appInfos.size(), destDir);
        File appDir = initExportDir(APP_DIR);
        for (AppInfo unInstalledApp : appInfos) {
            totalBytes += unInstalledApp.getSize();
        }
        for (int i = 0; i < appInfos.size(); i++) {
            try {
                // Each item must be a LocalAppInfo. Any exception for one app, including a cast
                // failure or a BusinessException from the listener, is logged, and the loop moves
                // on to the next app without calling onAppUpdate for it.
                LocalAppInfo unInstalledApp = (LocalAppInfo) appInfos.get(i);
                fis = getFileInStream(unInstalledApp);
                fos = getFileOutStream(appDir, unInstalledApp);
                int len;
                while ((len = fis.read(BUFFER)) != -1) {
                    fos.write(BUFFER, 0, len);
                    currentBytes += len;
                    // With 6 MB in total and 3 MB copied so far, this reports (int)(0.5 * 90) =
                    // 45.
                    progressListener.onUpdate((int) ((currentBytes / (double) totalBytes) * 90));
                }
                BackupUtils backuUtil = new BackupUtils(context);
                // The data subdirectory is resolved, and created if needed, once per app, and the
                // app's data is written into it only after its APK copy completes.
                File dataFile = initExportDir(APP_DATA_DIR);
                backuUtil.backupDataToSD(unInstalledApp.getPackageName(), dataFile.getPath(), true);
                progressListener.onAppUpdate(i + 1);
            } catch (Exception e) {
                Log.w(TAG, e);
            } finally {
                IOUtil.close(fis, fos);
            }
        }
    }

    @Override
    public void writeMetaData(Context context, SdcardBackupMetaInfo metaInfo) throws IOException {
        OutputStreamWriter writer = null;
        try {
            // This may be the call that fixes exportDir, using the meta info's backup time, count
            // and full path.
            prepareExportDir(context, metaInfo.backupTime, metaInfo.dataNumber, metaInfo.fileFullPath);
            File f = initExportFile("info.mt");
            writer = new OutputStreamWriter(new FileOutputStream(f), Charset.defaultCharset());
            writer.write(metaInfo.toString());
        } finally {
            IOUtil.close(writer);
        }
    }

    @Override
    public void writeToFile(Context context, Protocol export, int type, long backupTime, int dataNumber, boolean append, String destDir)
    		throws IOException {
    	OutputStreamWriter writer = null;
        try {
            prepareExportDir(context, backupTime, dataNumber, destDir);
            // The inner file name is derived from the export folder itself; the FileOutputStream
            // creates or overwrites the file.
            File f = initExportFile(SDCardBackupUtil.getExportZipInnerFileName(exportDir));
            writer = new OutputStreamWriter(new FileOutputStream(f), Charset.defaultCharset());
            writer.write(export.toString());
        } finally {
            IOUtil.close(writer);
        }
    }

    public boolean deleteFile(Context context,long backupTime, int dataNumber) throws FileNotFoundException {
        File f = new File(SDCardBackupUtil.getExportFilePath(modeName, backupTime, dataNumber,
                FORMAT));
        if (f.exists()) {
            return SDCardBackupUtil.deleteFile(f);
        } else {
            return false;
        }
    }

    /**
     * While exportDir is still null, initExportDir resolves the name on its own, because a File
     * built with a null parent takes the child path as is. An empty destination therefore falls
     * back to the standard export path, and a non-empty one is used directly.
     */
    private void prepareExportDir(Context context, long backupTime, int dataNumber, String absoluteFileName) throws FileNotFoundException {
        if (exportDir == null) {
            if (TextUtils.isEmpty(absoluteFileName)) {
                exportDir = initExportDir(
                        SDCardBackupUtil.getExportFilePath(modeName, backupTime, dataNumber, FORMAT));
            } else {
                exportDir = initExportDir(absoluteFileName);
            }
        }
    }

    /**
     * A failure to create the directory is only logged; the File is returned anyway, and opening a
     * stream inside a missing directory later throws FileNotFoundException.
     */
    private File initExportDir(String dirName) {
        File dir = new File(exportDir, dirName);
        if (!dir.exists() && !dir.mkdirs()) {
            Log.d(TAG, "mkdirs fail:" + dir);
        }
        return dir;
    }

    private File initExportFile(String fileName) throws IOException {
        File file = new File(exportDir, fileName);
        return file;
    }

}
