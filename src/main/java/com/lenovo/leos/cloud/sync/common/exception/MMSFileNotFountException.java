/*
 * IOException subtype, so any IOException handler also catches it; it can be built empty, with a
 * message, or around a cause.
 */
package com.lenovo.leos.cloud.sync.common.exception;

import java.io.IOException;

public class MMSFileNotFountException extends IOException {
	private static final long serialVersionUID = 1L;

	public MMSFileNotFountException() {
		super();
	}

	public MMSFileNotFountException(String msg) {
		super(msg);
	}

	public MMSFileNotFountException(Throwable cause) {
		super(cause);
	}
}
