/*
 * IOException subtype for authorization failures, so callers can catch it separately from other
 * I/O errors.
 */
package com.lenovo.leos.cloud.sync.app.http;

import java.io.IOException;

/**
 * 授权异常
 */
public class HttpAuthorizationException extends IOException {
	
	private static final long serialVersionUID = -6871192837694622174L;

	public HttpAuthorizationException() {
		super();
	}

	public HttpAuthorizationException(String detailMessage) {
		super(detailMessage);
	}

}
