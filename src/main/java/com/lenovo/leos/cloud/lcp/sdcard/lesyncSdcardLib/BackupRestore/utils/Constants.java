package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.utils;

/**
 * Constants shared by the restore engines.
 */
public final class Constants {

    private Constants() {
    }

    /** Result of a whole restore run, handed to the engines' done listeners. */
    public enum RestoreResultType {
        Success,
        Fail,
        Cancel,
    }
}
