package com.lenovo.leos.cloud.lcp.common.exception;

/**
 * Packing data into an archive failed.
 */
public class CompressException extends ClientException {
    private static final long serialVersionUID = 1L;

    public CompressException(String message) {
        super(message);
    }

    public CompressException(String message, Throwable cause) {
        super(message, cause);
    }
}
