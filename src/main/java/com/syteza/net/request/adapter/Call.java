/*
 * Declares one request execution that can run synchronously, returning an HttpResponse, or
 * asynchronously through a Callback, and that can be cancelled, queried or cloned.
 */
package com.syteza.net.request.adapter;

import com.syteza.net.model.HttpResponse;
import com.syteza.net.request.base.Request;
import com.syteza.net.request.callback.Callback;

public interface Call<T> {
    HttpResponse<T> execute() throws Exception;

    void execute(Callback<T> callback);

    void cancel();

    boolean isExecuted();

    boolean isCanceled();

    Call<T> clone();

    Request getRequest();
}
