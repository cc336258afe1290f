/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): hands an event to the store (which drops it). */
package com.lenovo.lps.reaper.sdk.task;

import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.db.storage.EventStore;

public class EventTask implements Runnable {
    private final EventStore store;
    private final Event event;

    public EventTask(EventStore store, Event event) {
        this.store = store;
        this.event = event;
    }

    @Override
    public void run() {
        if (event != null) {
            store.add(event);
        }
    }
}
