/*
 * Root of the HTTP exception types. It extends IOException, so any code catching IOException
 * around a request also catches the status and abort exceptions.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

import java.io.IOException;

public class HttpException extends IOException {

	private static final long serialVersionUID = 1L;
	
	public HttpException(String detailMessage) {
        super(detailMessage);
    }

	public HttpException() {
		super();
	}
}
