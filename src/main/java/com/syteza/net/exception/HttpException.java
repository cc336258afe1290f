package com.syteza.net.exception;

/**
 * A request that got no usable answer from the server.
 */
public class HttpException extends Exception {
    private static final long serialVersionUID = 1L;

    public HttpException(String message) {
        super(message);
    }

    /** The server answered with a failure status (404 or 5xx) or not at all. */
    public static HttpException NET_ERROR() {
        return new HttpException("network error! http response code is 404 or 5xx!");
    }
}
