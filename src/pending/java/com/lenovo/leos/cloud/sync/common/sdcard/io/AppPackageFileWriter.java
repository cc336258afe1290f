/*
 * Copies installed APKs into the shared directory from SDCardBackupUtil.getAppDir(), naming each
 * by package name plus version code, so one copy per version is kept across backups. Every app in
 * the list is recorded as a MiniPackageInfo. The whole list goes to AppSDCardCounter in one call
 * after the loop, whether or not a given file was copied this time.
 */
package com.lenovo.leos.cloud.sync.common.sdcard.io;

import com.lenovo.leos.cloud.sync.app.content.LocalAppInfo;
import com.lenovo.leos.cloud.sync.app.utils.IOUtils;
import com.lenovo.leos.cloud.sync.common.sdcard.AppSDCardCounter;
import com.lenovo.leos.cloud.sync.common.sdcard.SDCardBackupUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

public class AppPackageFileWriter extends PackageFileWriter {

    public static final String APP_DIR = "app"; 

    private final static byte[] BUFFER = new byte[4096];

    public AppPackageFileWriter(String type, String dataType) {
        super(type, dataType);
    }

    public void copyToFile(List<LocalAppInfo> appInfos, ProgressListener listener) throws Exception {
        List<AppSDCardCounter.MiniPackageInfo> miniPackageInfos = new ArrayList<AppSDCardCounter.MiniPackageInfo>();
        long totalSize = 0;
        for (LocalAppInfo xxx : appInfos) {
            totalSize += xxx.getSize();
        }
        long size = 0;
        for (int i = 0; i < appInfos.size(); ++i) {
            LocalAppInfo xxx = appInfos.get(i);
            miniPackageInfos.add(new AppSDCardCounter.MiniPackageInfo(xxx));  
            File dir = new File(SDCardBackupUtil.getAppDir(), xxx.getPackageName()
                    + xxx.getVersionCode() + ".apk");
            // An existing file of this name counts as already backed up and is not copied, so its
            // bytes never add to size; e.g. two 1000-byte apps with the first already present top
            // out at 50 percent.
            if (!dir.exists()) {
                dir.createNewFile();
                InputStream input = new FileInputStream(xxx.asFile());
                OutputStream output = new FileOutputStream(dir);
                boolean copied = false;
                try {
                    int n = 0;
                    while (-1 != (n = input.read(BUFFER))) {
                        output.write(BUFFER, 0, n);
                        size += n;
                        listener.onUpdate((int) (100.0 * size / totalSize));
                    }
                    copied = true;
                } finally {
                    IOUtils.cleanup(input, output);
                    // A partial copy is deleted on any failure, including a listener exception, so
                    // a later run does not mistake it for a finished copy and skip it.
                    if (!copied) {
                        dir.delete();
                    }
                }
            }
        }
        // Reached only if every copy succeeded; any exception skips recording the whole batch.
        AppSDCardCounter.add(miniPackageInfos);
    }

    public static interface ProgressListener {
        public void onUpdate(int percent) throws Exception;
    }

}
