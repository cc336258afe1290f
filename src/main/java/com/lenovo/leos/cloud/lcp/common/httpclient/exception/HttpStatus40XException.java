/*
 * Status exception limited to codes 400–499, used for client-side HTTP failures. It sits between
 * HttpStatusXXXException and the fixed-code 401, 403 and 404 subclasses.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpStatus40XException extends HttpStatusXXXException{

	private static final long serialVersionUID = 1L;
	
	/**
	 * Shared instances built once at class initialization, so their stack traces are the ones
	 * captured then, not at the point where they are thrown.
	 */
	public static final HttpStatus40XException HTTP_AUTH_EXCEPTION = new HttpStatus40XException(
				HTTP_STATUS_401);
	public static final HttpStatus40XException HTTP_FORBIDDEN_EXCEPTION = new HttpStatus40XException(
		HTTP_STATUS_403);

	public HttpStatus40XException(int code) {
		// Passes a null message so that the range check below runs for this constructor too.
		this(null, code);
	}
	
	public HttpStatus40XException(String detailMessage, int code) {
		super(detailMessage, code);
		// The check runs after super has stored the code. For example, code 399 or 500 throws
		// IllegalArgumentException instead of producing an instance, and 499 is accepted.
		if (code < 400 || code >= 500) {
			throw new IllegalArgumentException("code should between 400 and 499 ");
		}
	}
}
