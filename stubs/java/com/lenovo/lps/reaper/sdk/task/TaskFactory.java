/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): makes the tracker's tasks. Sending, detection and start-up upload have nothing to do. */
package com.lenovo.lps.reaper.sdk.task;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.storage.EventStore;
import com.lenovo.lps.reaper.sdk.util.DetectCallback;
import com.lenovo.lps.reaper.sdk.util.Logger;
import com.lenovo.lps.reaper.sdk.util.Priority;

public class TaskFactory {
    private final EventStore store;

    public TaskFactory(EventStore store) {
        this.store = store;
    }

    public Runnable createEventTask(Event event, boolean flush) {
        return new EventTask(store, event);
    }

    public Runnable createSendTask(Priority priority, boolean sync) {
        return () -> Logger.status("send " + priority + ": " + store.count(priority) + " events");
    }

    public Runnable createUrlDetectTask(String url, String detector, DetectCallback callback) {
        return () -> Logger.status("url detection dropped: " + url);
    }

    public Runnable createInitialEventTask(Context context) {
        return () -> Logger.status("initial event dropped: " + context.getPackageName());
    }

    public Runnable createStartupUploadTask() {
        return new UploadTask(null, false);
    }
}
