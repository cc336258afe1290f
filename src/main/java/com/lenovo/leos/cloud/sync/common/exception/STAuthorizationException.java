/*
 * IOException subtype, so a generic IOException handler also catches it; code that must tell it
 * apart has to catch it first.
 */
package com.lenovo.leos.cloud.sync.common.exception;

import java.io.IOException;

public class STAuthorizationException extends IOException {

	private static final long serialVersionUID = 1L;

	public STAuthorizationException() {
		super();
	}

	public STAuthorizationException(String detailMessage) {
		super(detailMessage);
	}

	public STAuthorizationException(Throwable throwable) {
		super(throwable);
	}

}
