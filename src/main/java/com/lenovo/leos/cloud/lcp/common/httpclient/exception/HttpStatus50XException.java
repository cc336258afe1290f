/*
 * Status exception limited to codes 500–599, used for server-side HTTP failures. The check runs
 * after HttpStatusXXXException stores the code, so 600 throws IllegalArgumentException and 599 is
 * accepted.
 */
package com.lenovo.leos.cloud.lcp.common.httpclient.exception;

public class HttpStatus50XException extends HttpStatusXXXException{

	private static final long serialVersionUID = 1L;

	public HttpStatus50XException(int code) {
		this(null, code);
	}
	
	public HttpStatus50XException(String detailMessage, int code) {
		super(detailMessage, code);
		if (code < 500 || code >= 600) {
			throw new IllegalArgumentException("code should between 500 and 599 ");
		}
	}
}
