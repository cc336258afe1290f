package com.lenovo.leos.cloud.lcp.common.httpclient;

import java.net.URI;

/**
 * Rolls with another roller and adds a fixed tail (a path and/or "?query") to each address it
 * gives.
 */
public class CombineURIRoller extends URIRoller.DefaultURIRoller {
    private static final long serialVersionUID = 1L;

    private final URIRoller.DefaultURIRoller base;
    private final String tail;

    public CombineURIRoller(URIRoller.DefaultURIRoller base, String tail) {
        super(new URI[0]);
        this.base = base;
        this.tail = tail == null ? "" : tail;
    }

    @Override
    public synchronized URI roll(Exception e) {
        URI uri = base.roll(e);
        if (uri == null) {
            return null;
        }
        String head = uri.toString();
        if (head.endsWith("/") && tail.startsWith("/")) {
            head = head.substring(0, head.length() - 1);
        }
        return URI.create(head + tail);
    }

    @Override
    public void recordException(Exception e) {
        base.recordException(e);
    }
}
