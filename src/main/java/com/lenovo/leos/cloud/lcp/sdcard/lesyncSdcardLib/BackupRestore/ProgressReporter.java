package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore;

import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.json.Iterpreter;
import com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.modules.Composer;

import java.io.IOException;

/**
 * Progress callbacks of the backup and restore engines: one start per module, one call per
 * finished entity, one end per module with its result, and I/O errors.
 */
public interface ProgressReporter {

    void onStart(Composer composer);

    void onStart(Iterpreter composer);

    void onOneFinished(Composer composer, boolean result);

    void onOneFinished(Iterpreter composer, boolean result);

    void onEnd(Composer composer, BackupEngine.BackupResultType result);

    void onEnd(Iterpreter composer, BackupEngine.BackupResultType result);

    void onErr(IOException e);
}
