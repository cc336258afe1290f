/*
 * Fixes the status code at 403 over HttpStatus40XException, so the 400–499 range check always
 * passes; the message is optional and otherwise null.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpStatus403Exception extends HttpStatus40XException {

	private static final long serialVersionUID = 1L;

	public HttpStatus403Exception() {
		super(HTTP_STATUS_403);
	}
	
	public HttpStatus403Exception(String detailMessage) {
		super(detailMessage, HTTP_STATUS_403);
	}
}
