/*
 * IOException subtype for a cancelled request; the no-argument form uses the message "User
 * cancel".
 */
package com.lenovo.leos.cloud.sync.app.http;

import java.io.IOException;

/**
 * 手动取消请求而终止请求
 */
public class HttpCancelException extends IOException {
	
	private static final long serialVersionUID = -8655599437717429347L;

	public HttpCancelException() {
		super("User cancel");
	}

	public HttpCancelException(String detailMessage) {
		super(detailMessage);
	}

}
