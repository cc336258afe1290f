/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): schedules a task after a delay in seconds. */
package com.lenovo.lps.reaper.sdk.task;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class TaskScheduler {
    private static final TaskScheduler INSTANCE = new TaskScheduler();
    private final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "reaper-scheduler");
        t.setDaemon(true);
        return t;
    });

    public static TaskScheduler getInstance() {
        return INSTANCE;
    }

    public void schedule(int delaySeconds, Runnable task) {
        executor.schedule(task, delaySeconds, TimeUnit.SECONDS);
    }
}
