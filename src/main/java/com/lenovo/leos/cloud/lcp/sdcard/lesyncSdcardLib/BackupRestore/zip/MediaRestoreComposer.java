package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.os.Environment;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.Composer;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.BackupZip;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils.MyLogger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Restores the media archive a backup keeps (folder/archive inside the zip backup) into a public
 * folder of the phone; a name already taken gets a "~n" suffix. Restored files are scanned into
 * the media store.
 */
abstract class MediaRestoreComposer extends Composer {
    private final String mFolder;
    private final String mArchive;
    private final String mPublicDir;
    private String mScratch;
    private List<String> mEntries;
    private int mIndex;

    MediaRestoreComposer(Context context, String folder, String archive, String publicDir) {
        super(context);
        mFolder = folder;
        mArchive = archive;
        mPublicDir = publicDir;
    }

    @Override
    public boolean init() {
        mIndex = 0;
        mEntries = new ArrayList<String>();
        mScratch = ZipFolder.extract(mContext, mParentFolderPath, mFolder);
        if (mScratch == null) {
            return false;
        }
        try {
            mEntries = BackupZip.GetFileList(innerArchive(), false, true, null);
        } catch (IOException e) {
            return false;
        }
        return true;
    }

    private String innerArchive() {
        return mScratch + File.separator + mFolder + File.separator + mArchive;
    }

    @Override
    public int getCount() {
        return mEntries == null ? 0 : mEntries.size();
    }

    @Override
    public boolean isAfterLast() {
        return mEntries == null || mIndex >= mEntries.size();
    }

    @Override
    protected boolean implementComposeOneEntity() {
        if (isAfterLast() || isCancel()) {
            return false;
        }
        String entry = mEntries.get(mIndex++);
        File dir = new File(Environment.getExternalStoragePublicDirectory(mPublicDir), "Restore");
        File target = free(new File(dir, new File(entry).getName()));
        try {
            BackupZip.unZipFile(innerArchive(), entry, target.getAbsolutePath());
            MediaScannerConnection.scanFile(mContext, new String[] {target.getAbsolutePath()}, null, null);
            return true;
        } catch (IOException e) {
            if (mReporter != null) {
                mReporter.onErr(e);
            }
            MyLogger.logE("BackupRestore/MediaRestoreComposer", "restore " + entry + " failed");
            return false;
        }
    }

    private static File free(File file) {
        if (!file.exists()) {
            return file;
        }
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String base = dot > 0 ? name.substring(0, dot) : name;
        String ext = dot > 0 ? name.substring(dot) : "";
        for (int i = 1; ; i++) {
            File candidate = new File(file.getParentFile(), base + "~" + i + ext);
            if (!candidate.exists()) {
                return candidate;
            }
        }
    }

    @Override
    public void onEnd() {
        super.onEnd();
        if (mScratch != null) {
            ZipFolder.delete(new File(mScratch));
            mScratch = null;
        }
    }

    @Override
    public void sendStartBroadcast() {
    }

    @Override
    public void sendFinishBroadcast() {
    }
}
