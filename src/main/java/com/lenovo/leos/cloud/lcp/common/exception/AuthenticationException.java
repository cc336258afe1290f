package com.lenovo.leos.cloud.lcp.common.exception;

/**
 * The user is not signed in, or the sign-in service gave no token.
 */
public class AuthenticationException extends BusinessException {
    private static final long serialVersionUID = 1L;

    public AuthenticationException() {
        super();
    }

    public AuthenticationException(String message) {
        super(message);
    }

    public AuthenticationException(Throwable cause) {
        super(cause);
    }
}
