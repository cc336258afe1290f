/*
 * IOException subtype with an optional message, also caught by any handler for IOException.
 */
package com.lenovo.leos.cloud.sync.common.exception;

import java.io.IOException;

public class NetIOException extends IOException {
	private static final long serialVersionUID = -3677839570694076101L;

	public NetIOException() {
		super();
	}

	public NetIOException(String detailMessage) {
		super(detailMessage);
	}
}
