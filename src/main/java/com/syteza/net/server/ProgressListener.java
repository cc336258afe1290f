package com.syteza.net.server;

import com.syteza.net.model.HttpProgress;

/**
 * Events of one transfer.
 */
public interface ProgressListener<T> {
    void onStart(HttpProgress progress);

    void onProgress(HttpProgress progress);

    void onError(HttpProgress progress);

    void onFinish(T t, HttpProgress progress);

    void onRemove(HttpProgress progress);
}
