package com.lenovo.leos.cloud.lcp.common.exception;

/**
 * Thrown where a running task finds that the user cancelled it.
 */
public class UserCancelException extends BusinessException {
    private static final long serialVersionUID = 1L;

    public UserCancelException() {
        super("user cancel");
    }

    public UserCancelException(String message) {
        super(message);
    }
}
