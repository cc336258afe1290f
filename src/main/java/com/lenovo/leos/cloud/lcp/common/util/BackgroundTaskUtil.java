package com.lenovo.leos.cloud.lcp.common.util;

import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Counts the tasks running in the background, so the process is kept while any runs.
 */
public final class BackgroundTaskUtil {
    private static final BackgroundTaskUtil INSTANCE = new BackgroundTaskUtil();

    private final AtomicInteger count = new AtomicInteger();
    private final ReentrantLock lock = new ReentrantLock();

    private BackgroundTaskUtil() {
    }

    public static BackgroundTaskUtil getInstance() {
        return INSTANCE;
    }

    public AtomicInteger getAtomicInteger() {
        return count;
    }

    public ReentrantLock getReentrantLock() {
        return lock;
    }

    public int getBackgroundTaskCount() {
        return count.get();
    }

    public void increaseBackgroundTask() {
        lock.lock();
        try {
            count.incrementAndGet();
        } finally {
            lock.unlock();
        }
    }

    /** Never goes below zero. */
    public void decreaseBackgroundTask() {
        lock.lock();
        try {
            if (count.get() > 0) {
                count.decrementAndGet();
            }
        } finally {
            lock.unlock();
        }
    }
}
