/*
 * Checked exception, so callers must catch or declare it.
 */
package com.lenovo.leos.cloud.lcp.sync.exception;

public class DuplicateTaskException extends Exception {

    private static final long serialVersionUID = 6851425072758502809L;
    
    public DuplicateTaskException() {
        // Every instance carries this same fixed message and no cause.
        super("unsupported task type");
    }

}
