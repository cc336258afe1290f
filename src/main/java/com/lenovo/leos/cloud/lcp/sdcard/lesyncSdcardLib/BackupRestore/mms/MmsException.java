package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.mms;

/**
 * Base of the errors met while handling MMS data.
 */
public class MmsException extends Exception {
    private static final long serialVersionUID = 1L;

    public MmsException() {
        super();
    }

    public MmsException(String detailMessage) {
        super(detailMessage);
    }
}
