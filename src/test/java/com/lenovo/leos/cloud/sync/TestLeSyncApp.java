package com.lenovo.leos.cloud.sync;

import com.lenovo.leos.cloud.sync.common.system.LeSyncApp;

import org.koin.core.context.ContextFunctionsKt;

/**
 * The manifest's application for the test suite: a phone starts LeSyncApp once a process, while
 * Robolectric starts one a test in the same JVM, so the previous test's Koin is stopped first.
 */
public class TestLeSyncApp extends LeSyncApp {
    @Override
    public void onCreate() {
        ContextFunctionsKt.stopKoin();
        super.onCreate();
    }
}
