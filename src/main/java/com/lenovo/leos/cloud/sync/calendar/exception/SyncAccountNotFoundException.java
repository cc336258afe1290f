/*
 * Checked exception for a sync account that cannot be found, with an optional detail message.
 */
package com.lenovo.leos.cloud.sync.calendar.exception;

public class SyncAccountNotFoundException extends Exception {

    public SyncAccountNotFoundException() {
        super();
    }

    public SyncAccountNotFoundException(String detailMessage) {
        super(detailMessage);
    }

    private static final long serialVersionUID = 1L;

}
