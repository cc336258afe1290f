package com.lenovo.lps.reaper.sdk;

// Reports an uncaught throwable to the tracker, then passes it on to the previous handler.
class ExceptionHandlerWrapper implements Thread.UncaughtExceptionHandler {
    final Thread.UncaughtExceptionHandler defaultHandler;

    final AnalyticsTracker2 tracker;

    ExceptionHandlerWrapper(AnalyticsTracker2 tracker, Thread.UncaughtExceptionHandler defaultHandler) {
        this.tracker = tracker;
        this.defaultHandler = defaultHandler;
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        // Type 0 marks an uncaught crash; reportError sends 1, and reportThrowable drops any other
        // type.
        tracker.reportThrowable(ex, 0);
        defaultHandler.uncaughtException(thread, ex);
    }
}
