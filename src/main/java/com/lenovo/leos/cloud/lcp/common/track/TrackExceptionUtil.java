/*
 * Per-thread holder for the last task exception, plus helpers that turn it into a root-cause
 * string. Each thread sees only what it set itself, so the value must be set and read on the same
 * thread.
 */
package com.lenovo.leos.cloud.lcp.common.track;

public class TrackExceptionUtil {
    private static final ThreadLocal<Throwable> lastException = new ThreadLocal<Throwable>();

    public static void currentTaskException(Throwable t) {
        lastException.set(t);
    }

    public static Throwable currentTaskException() {
        return lastException.get();
    }

    /**
     * Follows getCause down to the deepest throwable and returns its message, which may be null.
     * For example, an IOException wrapping a cause with message "timeout" gives "timeout".
     */
    public static String getRootCauseMessage() {
        return (currentTaskException() == null) ? null : getRootCauseMessage(currentTaskException());
    }

    private static String getRootCauseMessage(Throwable t) {
        Throwable tmpT = t.getCause();
        return (tmpT == null) ? t.getMessage() : getRootCauseMessage(tmpT);
    }
    
    /**
     * Returns "null exception" when nothing is set. With no cause it returns t.toString(), which
     * is the class name plus the message; otherwise it returns the deepest cause's message, as
     * getRootCauseMessage does.
     */
    public static String getRootCauseException() {
        return (currentTaskException() == null) ? "null exception" : getRootCause(currentTaskException());
    }

    private static String getRootCause(Throwable t) {
        Throwable tmpT = t.getCause();
        return (tmpT == null) ? t.toString() : getRootCauseMessage(tmpT);
    }
}
