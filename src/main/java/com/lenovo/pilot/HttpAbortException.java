package com.lenovo.pilot;

import java.io.IOException;

/**
 * Thrown while streaming a body when the listener refused a progress report, so the caller aborts
 * the request instead of reading it to the end.
 */
class HttpAbortException extends IOException {
    private static final long serialVersionUID = 1L;

    HttpAbortException() {
        super("user abort");
    }
}
