/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): runs the tracker's tasks one after another on its own thread; the level is the queue
 * (0 device info .. 3 start-up) and does not change the order. */
package com.lenovo.lps.reaper.sdk.task;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class TaskDispatcher {
    private static final TaskDispatcher INSTANCE = new TaskDispatcher();
    private final ExecutorService executor = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "reaper-dispatcher");
        t.setDaemon(true);
        return t;
    });

    public static TaskDispatcher getInstance() {
        return INSTANCE;
    }

    public void submit(int level, Runnable task) {
        if (task != null) {
            executor.execute(task);
        }
    }
}
