package com.lenovo.leos.cloud.lcp.common.exception;

/**
 * Reading or writing a database of the phone failed.
 */
public class ClientDbException extends ClientException {
    private static final long serialVersionUID = 1L;

    public ClientDbException() {
        super();
    }

    public ClientDbException(String message) {
        super(message);
    }

    public ClientDbException(Throwable cause) {
        super(cause);
    }
}
