package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

import android.content.Context;

import java.io.File;

/**
 * Restores the Contact/ folder of a zip backup: unpacks it and restores it as ContactRestoreComposer does.
 */
public class ContactRestoreComposer extends com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.ContactRestoreComposer {
    private String mScratch;

    public ContactRestoreComposer(Context context) {
        super(context, null);
    }

    /** mParentFolderPath holds the archive until the folder is unpacked. */
    @Override
    public boolean init() {
        mScratch = ZipFolder.extract(mContext, mParentFolderPath, "Contact");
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
