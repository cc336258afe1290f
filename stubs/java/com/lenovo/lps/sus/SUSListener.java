/* Stand-in for the self-update SDK (SUS; not served by any registry): the app's update listener. */
package com.lenovo.lps.sus;

public interface SUSListener {
    void onUpdateNotification(EventType eventType, String message, Object ext);
}
