package com.lenovo.leos.cloud.lcp.common.exception;

/**
 * A task was given no data to work on.
 */
public class NoneDataRuntimrException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public NoneDataRuntimrException(String message) {
        super(message);
    }
}
