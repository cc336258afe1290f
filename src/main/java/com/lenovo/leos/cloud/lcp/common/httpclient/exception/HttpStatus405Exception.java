/*
 * Fixes the status code at 405 directly over HttpStatusXXXException, so it gets no 400–499 range
 * check and is not caught by a catch of HttpStatus40XException.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpStatus405Exception extends HttpStatusXXXException {

	private static final long serialVersionUID = 1L;

	public HttpStatus405Exception() {
		super(HTTP_STATUS_405);
	}
	
	public HttpStatus405Exception(String detailMessage) {
		super(detailMessage, HTTP_STATUS_405);
	}
}
