package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

import android.content.Context;

import java.io.File;

/**
 * Restores the Sms/ folder of a zip backup: unpacks it and restores it as SmsRestoreComposer does.
 */
public class SmsRestoreComposer extends com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.SmsRestoreComposer {
    private String mScratch;

    public SmsRestoreComposer(Context context) {
        super(context);
    }

    /** mParentFolderPath holds the archive until the folder is unpacked. */
    @Override
    public boolean init() {
        mScratch = ZipFolder.extract(mContext, mParentFolderPath, "Sms");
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
