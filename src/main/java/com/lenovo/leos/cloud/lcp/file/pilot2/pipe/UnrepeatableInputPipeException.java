/*
 * IOException subtype for an input pipe that cannot be read again, with or without a message.
 */
package com.lenovo.leos.cloud.lcp.file.pilot2.pipe;

import java.io.IOException;

public class UnrepeatableInputPipeException extends IOException {

    private static final long serialVersionUID = 1L;

    public UnrepeatableInputPipeException() {

    }

    public UnrepeatableInputPipeException(String msg) {

        super(msg);

    }

}
