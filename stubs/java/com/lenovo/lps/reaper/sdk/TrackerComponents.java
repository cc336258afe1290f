/* Stand-in for the reaper analytics SDK (not served by any registry; analytics accepts and drops): the tracker's event store and task factory. */
package com.lenovo.lps.reaper.sdk;

import android.content.Context;

import com.lenovo.lps.reaper.sdk.core.NetworkStatus;
import com.lenovo.lps.reaper.sdk.db.storage.EventStore;
import com.lenovo.lps.reaper.sdk.task.TaskFactory;

class TrackerComponents {
    private static final TrackerComponents INSTANCE = new TrackerComponents();
    private EventStore eventStore;
    private TaskFactory taskFactory;

    static TrackerComponents getInstance() {
        return INSTANCE;
    }

    synchronized void init(Context context) {
        NetworkStatus.init(context);
        if (eventStore == null) {
            eventStore = new EventStore();
            taskFactory = new TaskFactory(eventStore);
        }
    }

    EventStore getEventStore() {
        return eventStore;
    }

    TaskFactory getTaskFactory() {
        return taskFactory;
    }
}
