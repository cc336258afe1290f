package com.syteza.net.server.upload;

import com.syteza.net.model.HttpProgress;
import com.syteza.net.server.ProgressListener;

/**
 * Every callback is a no-op so subclasses override only the ones they need.
 */
public abstract class UploadListener<T> implements ProgressListener<T> {

    /** The key register and unRegister use in the listener map. */
    public final Object tag;

    public UploadListener(Object tag) {
        this.tag = tag;
    }

    @Override
    public void onStart(HttpProgress progress) {
    }

    @Override
    public void onProgress(HttpProgress progress) {
    }

    @Override
    public void onError(HttpProgress progress) {
    }

    @Override
    public void onFinish(T t, HttpProgress progress) {
    }

    @Override
    public void onRemove(HttpProgress progress) {
    }
}
