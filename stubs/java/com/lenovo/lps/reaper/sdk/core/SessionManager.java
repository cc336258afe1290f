/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the tracker's session: initialization, page and user-action counters. */
package com.lenovo.lps.reaper.sdk.core;

import java.util.HashMap;
import java.util.Map;

public class SessionManager {
    private static final SessionManager INSTANCE = new SessionManager();
    private static final long SESSION_TIMEOUT = 30L * 1000;

    private volatile boolean initialized;
    private long lastActive;
    private int pageQueueNo;
    private int userActionQueueNo;
    private final Map<String, Integer> actionCounts = new HashMap<>();
    private final Map<String, Long> actionStarts = new HashMap<>();

    public static SessionManager getInstance() {
        return INSTANCE;
    }

    public boolean isInitialized() {
        return initialized;
    }

    public void setInitialized() {
        initialized = true;
    }

    public synchronized void startSession() {
        lastActive = System.currentTimeMillis();
        pageQueueNo = 0;
        userActionQueueNo = 0;
        actionCounts.clear();
    }

    public synchronized boolean isSessionTimeout() {
        return System.currentTimeMillis() - lastActive > SESSION_TIMEOUT;
    }

    public synchronized void onPageView(String pageName) {
        lastActive = System.currentTimeMillis();
        pageQueueNo++;
    }

    public synchronized int getPageQueueNo() {
        return pageQueueNo;
    }

    public synchronized void newUserAction() {
        userActionQueueNo++;
    }

    public synchronized int getUserActionQueueNo() {
        return userActionQueueNo;
    }

    public synchronized int getActionCount(String actionName) {
        Integer count = actionCounts.get(actionName);
        count = count == null ? 1 : count + 1;
        actionCounts.put(actionName, count);
        return count;
    }

    public synchronized void startAction(String actionName) {
        actionStarts.put(actionName, System.currentTimeMillis());
    }

    /** Milliseconds since startAction for this name, 0 when it was not started. */
    public synchronized long getDuration(String actionName) {
        Long start = actionStarts.remove(actionName);
        return start == null ? 0 : System.currentTimeMillis() - start;
    }
}
