package com.syteza.net.model;

import okhttp3.Call;
import okhttp3.Response;

/**
 * Result of a request: the converted body on success, the exception on failure, and the raw
 * response when there was one.
 */
public final class HttpResponse<T> {
    private T body;
    private Throwable throwable;
    private Call rawCall;
    private Response rawResponse;

    public static <T> HttpResponse<T> success(T body, Call rawCall, Response rawResponse) {
        HttpResponse<T> response = new HttpResponse<T>();
        response.body = body;
        response.rawCall = rawCall;
        response.rawResponse = rawResponse;
        return response;
    }

    public static <T> HttpResponse<T> error(Call rawCall, Response rawResponse, Throwable throwable) {
        HttpResponse<T> response = new HttpResponse<T>();
        response.rawCall = rawCall;
        response.rawResponse = rawResponse;
        response.throwable = throwable;
        return response;
    }

    public boolean isSuccessful() {
        return throwable == null;
    }

    public T body() {
        return body;
    }

    public Throwable getException() {
        return throwable;
    }

    public Response getRawResponse() {
        return rawResponse;
    }
}
