package com.lenovo.leos.cloud.sync.common.exception;

/**
 * Checked: the server answered 404 for the requested resource.
 */
public class ResourceNotFoundException extends Exception {
    private static final long serialVersionUID = 1L;

    public ResourceNotFoundException() {
        super();
    }

    public ResourceNotFoundException(String detailMessage) {
        super(detailMessage);
    }
}
