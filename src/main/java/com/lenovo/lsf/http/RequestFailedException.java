package com.lenovo.lsf.http;

/**
 * Thrown by AbstractHttpRequest and its requests when a request cannot be executed or its
 * response cannot be handled.
 */
public class RequestFailedException extends Exception {
	private static final long serialVersionUID = 1L;

	public RequestFailedException(String message) {
		super(message);
	}

	public RequestFailedException(String message, Throwable cause) {
		super(message, cause);
	}
}
