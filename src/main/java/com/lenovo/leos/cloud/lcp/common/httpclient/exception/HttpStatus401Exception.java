/*
 * Fixes the status code at 401 over HttpStatus40XException, so the 400–499 range check always
 * passes; the message is optional and otherwise null.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpStatus401Exception extends HttpStatus40XException {

	private static final long serialVersionUID = 1L;

	public HttpStatus401Exception() {
		super(HTTP_STATUS_401);
	}
	
	public HttpStatus401Exception(String detailMessage) {
		super(detailMessage, HTTP_STATUS_401);
	}
}
