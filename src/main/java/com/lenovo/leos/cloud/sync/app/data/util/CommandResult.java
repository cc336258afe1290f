package com.lenovo.leos.cloud.sync.app.data.util;

/**
 * What a shell command gave back: its exit value (null when it never ran to its end) and its
 * output and error text as read.
 */
public class CommandResult {
    public final Integer exitValue;
    public final String standardOutput;
    public final String standardError;

    public CommandResult(Integer exitValue, String standardOutput, String standardError) {
        this.exitValue = exitValue;
        this.standardOutput = standardOutput;
        this.standardError = standardError;
    }

    /** Only an exit value of 0 counts as success. */
    public boolean success() {
        return exitValue != null && exitValue.intValue() == 0;
    }
}
