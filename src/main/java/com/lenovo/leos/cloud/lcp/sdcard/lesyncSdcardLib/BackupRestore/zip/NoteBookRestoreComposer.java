package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

import android.content.Context;

import java.io.File;

/**
 * Restores the Notebook/ folder of a zip backup: unpacks it and restores it as NoteBookRestoreComposer does.
 */
public class NoteBookRestoreComposer extends com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.NoteBookRestoreComposer {
    private String mScratch;

    public NoteBookRestoreComposer(Context context) {
        super(context);
    }

    /** mParentFolderPath holds the archive until the folder is unpacked. */
    @Override
    public boolean init() {
        mScratch = ZipFolder.extract(mContext, mParentFolderPath, "Notebook");
        if (mScratch == null) {
            return false;
        }
        mParentFolderPath = mScratch;
        return super.init();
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
