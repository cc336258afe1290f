package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

import android.content.Context;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * Installs the apps of the App/ folder of a zip backup: the selected ones (by file name) or all.
 */
public class AppRestoreComposer extends com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.AppRestoreComposer {
    private String mScratch;

    public AppRestoreComposer(Context context) {
        super(context);
    }

    @Override
    public boolean init() {
        mScratch = ZipFolder.extract(mContext, mParentFolderPath, "App");
        if (mScratch == null) {
            return false;
        }
        File[] apks = new File(mScratch, "App").listFiles();
        List<String> paths = new ArrayList<String>();
        if (apks != null) {
            for (File apk : apks) {
                if (apk.getName().toLowerCase().endsWith(".apk") && isSelected(apk.getName())) {
                    paths.add(apk.getAbsolutePath());
                }
            }
        }
        mParams = paths;
        return super.init();
    }

    private boolean isSelected(String fileName) {
        if (mParams == null || mParams.isEmpty()) {
            return true;
        }
        for (String param : mParams) {
            if (param != null && new File(param).getName().equals(fileName)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public void onEnd() {
        super.onEnd();
        if (mScratch != null) {
            ZipFolder.delete(new File(mScratch));
            mScratch = null;
        }
    }
}
