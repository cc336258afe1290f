package com.lenovo.leos.cloud.lcp.sdcard.lesyncSdcardLib.BackupRestore.mms;

/**
 * Thrown when an invalid header value was set.
 */
public class InvalidHeaderValueException extends MmsException {
    /**
     * Fixed id keeps the serialized form stable as this class changes.
     */
    private static final long serialVersionUID = -2053384496042052262L;

    /**
     * Constructor with no detailed message.
     */
    public InvalidHeaderValueException() {
        super();
    }

    /**
     * Constructor with detailed message.
     *
     * @param detailMessage the detailed message for the exception.
     */
    public InvalidHeaderValueException(String detailMessage) {
        super(detailMessage);
    }
}
