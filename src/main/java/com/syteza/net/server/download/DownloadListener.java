/*
 * Base listener for download events whose callbacks do nothing, so a subclass overrides only the
 * events it needs. The final tag is the key under which DownloadBlockTask stores the listener and
 * later removes it.
 */
package com.syteza.net.server.download;

import com.syteza.net.model.HttpProgress;
import com.syteza.net.server.ProgressListener;

import java.io.File;

public abstract class DownloadListener implements ProgressListener<File> {

    public final Object tag;

    public DownloadListener(Object tag) {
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
    public void onFinish(File file, HttpProgress progress) {
    }

    @Override
    public void onRemove(HttpProgress progress) {
    }
}
