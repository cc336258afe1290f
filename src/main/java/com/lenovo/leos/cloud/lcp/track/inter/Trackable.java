package com.lenovo.leos.cloud.lcp.track.inter;

import com.lenovo.leos.cloud.lcp.track.vo.TrackEvent;

/**
 * Something whose run is reported as a track event: it starts, ends, and knows its track type.
 */
public interface Trackable {
    /** The event as stored text, or null when there is none. */
    String getTrackEvent();

    void trackEventStart(TrackEvent event);

    void trackEventEnd(TrackEvent event);

    /** Fills in the event's type from what the task does. */
    void resolveTrackType(TrackEvent event);
}
