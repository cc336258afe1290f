package com.syteza.net.request.callback;

import com.syteza.net.model.HttpProgress;
import com.syteza.net.model.HttpResponse;
import com.syteza.net.request.base.Request;
import com.syteza.net.request.callback.convert.Converter;

/**
 * Callbacks of an asynchronous request, delivered on the main thread (convertResponse runs on the
 * request's thread): onStart, then progress, then onSuccess or onError, then onFinish.
 */
public interface Callback<T> extends Converter<T> {

    void onStart(Request<T, ? extends Request> request);

    void onSuccess(HttpResponse<T> response);

    void onError(HttpResponse<T> response);

    void onFinish();

    /** Upload progress of the request body. */
    void onProgress(HttpProgress progress);
}
