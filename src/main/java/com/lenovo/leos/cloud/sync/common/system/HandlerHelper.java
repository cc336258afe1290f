/*
 * Gives callers one shared main-thread Handler plus five named background HandlerThreads, each
 * started lazily the first time its Handler is requested. Every getter uses double-checked locking
 * on the class lock with a volatile Handler field, so each thread is started and its Handler built
 * once. Outside debug builds each thread gets an uncaught-exception handler that logs the error,
 * quits the thread and calls replaceDeadThread. That swaps in a fresh, unstarted thread and clears
 * the cached Handler, so the next getter call starts a new thread.
 */
package com.lenovo.leos.cloud.sync.common.system;

import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Process;

import com.lenovo.base.lib.TheApp;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

public final class HandlerHelper {

    /**
     * Built when the class loads and bound to the main looper, so it needs no lazy start.
     */
    private final static Handler mainHandler = new Handler(Looper.getMainLooper());
    private static HandlerThread businessHandlerThread = new HandlerThread("Business");
    private static HandlerThread business0HandlerThread = new HandlerThread("Business0");
    /**
     * This thread and the next two run at the lowest process priority; the two business threads
     * keep the default priority.
     */
    private static HandlerThread upgradeDownloaderHandlerThread = new HandlerThread("upgradeDownloader", Process.THREAD_PRIORITY_LOWEST);
    private static HandlerThread checkUpgradeHandlerThread = new HandlerThread("startCheck", Process.THREAD_PRIORITY_LOWEST);
    private static HandlerThread leBackupHandlerThread = new HandlerThread("leBackupHandlerThread", Process.THREAD_PRIORITY_LOWEST);

    /**
     * Volatile so a reader outside the lock sees a fully built Handler. Null means the matching
     * thread has not been started yet, or was replaced after it died.
     */
    private static volatile Handler businessHandler = null;
    private static volatile Handler business0Handler = null;
    private static volatile Handler upgradeDownloaderHandler = null;
    private static volatile Handler checkUpgradeHandler = null;
    private static volatile Handler leBackupHandler = null;

    public static Handler getMainHandler() {
        return mainHandler;
    }

    public static Handler getBusinessHandler() {
        if (businessHandler == null) {
            synchronized (HandlerHelper.class) {
                if (businessHandler == null) {
                    // The exception handler is set before start() so that it covers the thread's
                    // whole life.
                    bindUncaughtExceptionHandler(businessHandlerThread);
                    businessHandlerThread.start();
                    // getLooper() blocks until the started thread has prepared its looper, so the
                    // Handler is never built without a looper.
                    businessHandler = new Handler(businessHandlerThread.getLooper());
                }
            }
        }
        return businessHandler;
    }

    public static Handler getBusiness0Handler() {
        if (business0Handler == null) {
            synchronized (HandlerHelper.class) {
                if (business0Handler == null) {
                    bindUncaughtExceptionHandler(business0HandlerThread);
                    business0HandlerThread.start();
                    business0Handler = new Handler(business0HandlerThread.getLooper());
                }
            }
        }
        return business0Handler;
    }

    public static Handler getUpgradeDownloaderHandler() {
        if (upgradeDownloaderHandler == null) {
            synchronized (HandlerHelper.class) {
                if (upgradeDownloaderHandler == null) {
                    bindUncaughtExceptionHandler(upgradeDownloaderHandlerThread);
                    upgradeDownloaderHandlerThread.start();
                    upgradeDownloaderHandler = new Handler(upgradeDownloaderHandlerThread.getLooper());
                }
            }
        }
        return upgradeDownloaderHandler;
    }

    public static Handler getCheckUpgradeHandler() {
        if (checkUpgradeHandler == null) {
            synchronized (HandlerHelper.class) {
                if (checkUpgradeHandler == null) {
                    bindUncaughtExceptionHandler(checkUpgradeHandlerThread);
                    checkUpgradeHandlerThread.start();
                    checkUpgradeHandler = new Handler(checkUpgradeHandlerThread.getLooper());
                }
            }
        }
        return checkUpgradeHandler;
    }

    public static Handler getLeBackupHandler() {
        if (leBackupHandler == null) {
            synchronized (HandlerHelper.class) {
                if (leBackupHandler == null) {
                    bindUncaughtExceptionHandler(leBackupHandlerThread);
                    leBackupHandlerThread.start();
                    leBackupHandler = new Handler(leBackupHandlerThread.getLooper());
                }
            }
        }
        return leBackupHandler;
    }

    /**
     * In debug builds nothing is bound, so an uncaught exception keeps the thread's default
     * handling.
     */
    private static void bindUncaughtExceptionHandler(HandlerThread handlerThread){
        if (!TheApp.isDebug()) {
            handlerThread.setUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
                @Override
                public void uncaughtException(Thread t, Throwable e) {
                    LogUtil.w(e);
                    // Only HandlerThread instances are quit and replaced; the check guards the
                    // cast.
                    if (t instanceof HandlerThread) {
                        HandlerThread thread = ((HandlerThread) t);
                        thread.quit();
                        replaceDeadThread(thread);
                    }
                }
            });
        }
    }

    /**
     * Static synchronized takes the same HandlerHelper.class lock as the getters, so a replacement
     * cannot interleave with a lazy start. The dead thread is matched by identity, so a thread
     * that has already been replaced matches no branch and nothing changes. Each new thread gets
     * the same name and priority as the one it replaces and stays unstarted until its getter runs.
     */
    private static synchronized void replaceDeadThread(HandlerThread thread) {
        if (thread == businessHandlerThread) {
            businessHandlerThread = new HandlerThread("Business");
            businessHandler = null;
        } else if (thread == business0HandlerThread) {
            business0HandlerThread = new HandlerThread("Business0");
            business0Handler = null;
        } else if (thread == upgradeDownloaderHandlerThread) {
            upgradeDownloaderHandlerThread = new HandlerThread("upgradeDownloader", Process.THREAD_PRIORITY_LOWEST);
            upgradeDownloaderHandler = null;
        } else if (thread == checkUpgradeHandlerThread) {
            checkUpgradeHandlerThread = new HandlerThread("startCheck", Process.THREAD_PRIORITY_LOWEST);
            checkUpgradeHandler = null;
        } else if (thread == leBackupHandlerThread) {
            leBackupHandlerThread = new HandlerThread("leBackupHandlerThread", Process.THREAD_PRIORITY_LOWEST);
            leBackupHandler = null;
        }
    }

}
