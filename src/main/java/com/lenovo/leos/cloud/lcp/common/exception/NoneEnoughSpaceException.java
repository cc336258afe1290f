package com.lenovo.leos.cloud.lcp.common.exception;

import java.io.IOException;

/**
 * The storage has no room for what is written (an I/O failure, checked before other I/O ones).
 */
public class NoneEnoughSpaceException extends IOException {
    private static final long serialVersionUID = 1L;

    public NoneEnoughSpaceException(String message) {
        super(message);
    }
}
