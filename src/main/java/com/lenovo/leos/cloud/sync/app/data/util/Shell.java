/*
 * Contract for command runners: run one command or a list and wait for the result, and report
 * whether the shell can be used.
 */
package com.lenovo.leos.cloud.sync.app.data.util;

import java.io.IOException;
import java.util.List;

/**
 * abstract class for shells
 */
public abstract class Shell {
    public abstract CommandResult runWaitFor(String s) throws IOException;
    public abstract CommandResult runWaitFor(List<String> s) throws IOException;
    public abstract boolean shellUsable();
}
