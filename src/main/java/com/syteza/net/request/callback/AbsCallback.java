package com.syteza.net.request.callback;

import com.syteza.net.model.HttpProgress;
import com.syteza.net.model.HttpResponse;
import com.syteza.net.request.base.Request;

/**
 * A Callback whose optional events do nothing; onSuccess and convertResponse are left to the
 * subclass.
 */
public abstract class AbsCallback<T> implements Callback<T> {

    @Override
    public void onStart(Request<T, ? extends Request> request) {
    }

    @Override
    public void onError(HttpResponse<T> response) {
    }

    @Override
    public void onFinish() {
    }

    @Override
    public void onProgress(HttpProgress progress) {
    }
}
