/*
 * Posts a Handler message on a timer from a background thread. startCircler stores the handler,
 * the message code and the interval, then starts the thread. Its loop sleeps for the interval and
 * then sends an empty message with that code, but only while resumed. isResume starts false, so
 * nothing is sent until resumeCircler; pauseCircler and resumeCircler toggle sending without
 * ending the loop, and stopCircler ends it after the current sleep.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.os.Handler;

public class AppRecommendCircler extends Thread {
    private volatile boolean isRunning = false;
    private volatile boolean isResume = false;
    private Handler circleHandler;
    private int circleWhat;
    private long circleTime;

    public synchronized void startCircler(final Handler handler, final int what, final long inTime) {
        isRunning = true;
        circleHandler = handler;
        circleWhat = what;
        circleTime = inTime;
        // Thread.start may run only once per thread, so a second startCircler on the same instance
        // throws IllegalThreadStateException.
        this.start();
    }

    public synchronized void stopCircler() {
        isRunning = false;
    }

    public void run() {
        // This is reached with a null handler when the thread is started without startCircler, or
        // when startCircler was given null.
        if (circleHandler == null) {
            throw new IllegalArgumentException("handler is null");
        } else {
            while (isRunning) {
                try {
                    sleep(circleTime);
                    if (isResume) {
                        circleHandler.sendEmptyMessage(circleWhat);
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public synchronized void resumeCircler() {
        isResume = true;
    }

    public synchronized void pauseCircler() {
        isResume = false;
    }

    public boolean isResume() {
        return isResume;
    }

    public boolean isRunning() {
        return isRunning;
    }
}
