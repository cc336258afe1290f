/*
 * An IOException subtype for session failures, using the message "session exception" when no
 * message is given.
 */
package com.lenovo.pilot;

import java.io.IOException;

class SessionEXPException extends IOException{
	private static final long serialVersionUID = -9876543210L;

	public SessionEXPException() {
        super("session exception");
    }

    public SessionEXPException(String detailMessage) {
        super(detailMessage);
    }
}
