/*
 * Plain mutable holder for an event's source, tab, session id and retry and auto flags; each
 * constructor fills a prefix of source, tab and session id, leaving the rest at 0, null or false.
 */
package com.lenovo.leos.cloud.sync.common;

public class EventProperty {

    public String source;

    public int tab;

    public String sessionId;

    public boolean isRetry;

    public boolean isAuto;

    public EventProperty(String source) {
        this.source = source;
    }

    public EventProperty(String source, int tab) {
        this.source = source;
        this.tab = tab;
    }

    public EventProperty(String source, int tab, String sessionId) {
        this.source = source;
        this.tab = tab;
        this.sessionId = sessionId;
    }

    public EventProperty() {
    }
}
