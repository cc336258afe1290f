package com.syteza.net.request.callback.convert;

import okhttp3.Response;

/**
 * Turns a raw response into the result type of a request; runs on the request's thread.
 */
public interface Converter<T> {
    T convertResponse(Response response) throws Throwable;
}
