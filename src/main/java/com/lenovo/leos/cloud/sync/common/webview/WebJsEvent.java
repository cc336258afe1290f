/*
 * Declares two string constants naming resume and pause events.
 */
package com.lenovo.leos.cloud.sync.common.webview;

public interface WebJsEvent {

    String EVENT_RESUME = "event_resume";
    String EVENT_PAUSE = "event_pause";

}
