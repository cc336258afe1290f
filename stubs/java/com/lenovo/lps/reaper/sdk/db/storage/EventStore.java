/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the event store: it accepts events and drops them, so it never holds any. */
package com.lenovo.lps.reaper.sdk.db.storage;

import com.lenovo.lps.reaper.sdk.db.Event;
import com.lenovo.lps.reaper.sdk.util.Priority;

public class EventStore {
    public void prepare() {
    }

    public void add(Event event) {
    }

    public int count(Priority priority) {
        return 0;
    }
}
