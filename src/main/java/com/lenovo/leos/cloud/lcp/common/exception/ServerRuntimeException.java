package com.lenovo.leos.cloud.lcp.common.exception;

/**
 * The server's answer cannot be used (unexpected form or content).
 */
public class ServerRuntimeException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ServerRuntimeException() {
        super();
    }

    public ServerRuntimeException(String message) {
        super(message);
    }

    public ServerRuntimeException(Throwable cause) {
        super(cause);
    }
}
