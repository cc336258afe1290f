/*
 * Exception type that adds no state to HttpException: both constructors only pass an optional
 * message up, so callers catching IOException also catch it.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpAbortException extends HttpException {

	private static final long serialVersionUID = 1L;

	public HttpAbortException(String message) {
		super(message);
	}
	
	public HttpAbortException() {
	}
	
	
}
