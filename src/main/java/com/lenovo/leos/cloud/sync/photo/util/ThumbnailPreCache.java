package com.lenovo.leos.cloud.sync.photo.util;

import com.lenovo.base.lib.img.ImageRemoteLoader;

import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.client.methods.HttpGet;

/**
 * Downloads the thumbnails of the photos about to scroll into view into the image file cache, one
 * at a time in the background, so the list finds them cached. A URL is fetched once; clearTasks
 * drops what is still queued (the screen is going away) and aborts the running download.
 */
public final class ThumbnailPreCache {

    private static final Set<String> submitted = new HashSet<String>();
    private static final ExecutorService executor = new ThreadPoolExecutor(1, 1, 30, TimeUnit.SECONDS,
            new LinkedBlockingQueue<Runnable>());
    private static HttpGet running;

    private ThumbnailPreCache() {
    }

    public static void submit(final String url) {
        synchronized (ThumbnailPreCache.class) {
            if (url == null || !submitted.add(url)) {
                return;
            }
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                HttpGet get = ImageRemoteLoader.prepareGetFromUrl(url);
                synchronized (ThumbnailPreCache.class) {
                    if (!submitted.contains(url)) {
                        return; // cleared while queued
                    }
                    running = get;
                }
                boolean cached = ImageRemoteLoader.downloadFromHttp(get, url, false);
                synchronized (ThumbnailPreCache.class) {
                    running = null;
                    if (!cached) {
                        submitted.remove(url); // a later submit may try again
                    }
                }
            }
        });
    }

    public static void clearTasks() {
        ((ThreadPoolExecutor) executor).getQueue().clear();
        synchronized (ThumbnailPreCache.class) {
            submitted.clear();
            if (running != null) {
                running.abort();
                running = null;
            }
        }
    }
}
