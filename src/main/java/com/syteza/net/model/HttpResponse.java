package com.syteza.net.model;

/**
 * Result of a request: the converted body on success, or the failure.
 */
public final class HttpResponse<T> {
    private T body;
    private Throwable throwable;

    public static <T> HttpResponse<T> success(T body) {
        HttpResponse<T> response = new HttpResponse<T>();
        response.body = body;
        return response;
    }

    public static <T> HttpResponse<T> error(Throwable throwable) {
        HttpResponse<T> response = new HttpResponse<T>();
        response.throwable = throwable;
        return response;
    }

    public boolean isSuccessful() {
        return throwable == null;
    }

    public T body() {
        return body;
    }
}
