package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.zip;

import android.content.Context;
import android.os.Environment;

/**
 * Restores Music/music.zip of a zip backup into the phone's Music/Restore folder.
 */
public class MusicRestoreComposer extends MediaRestoreComposer {

    public MusicRestoreComposer(Context context) {
        super(context, "Music", "music.zip", Environment.DIRECTORY_MUSIC);
    }

    @Override
    public int getModuleType() {
        return 128;
    }
}
