package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

import android.content.Context;
import android.os.Environment;

/**
 * Restores Picture/picture.zip of a zip backup into the phone's Pictures/Restore folder.
 */
public class PictureRestoreComposer extends MediaRestoreComposer {

    public PictureRestoreComposer(Context context) {
        super(context, "Picture", "picture.zip", Environment.DIRECTORY_PICTURES);
    }

    @Override
    public int getModuleType() {
        return 32;
    }
}
