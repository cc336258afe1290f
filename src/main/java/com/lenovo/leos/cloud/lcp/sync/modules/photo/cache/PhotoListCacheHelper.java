/*
 * Caches ImageInfo records keyed by String.valueOf(_id) in three layers: a pending HashMap, an
 * LruCache of up to 2048 entries, and a disk cache reached through PhotoCache. A put records the
 * items in the pending map under the object lock. It then hands a task to a four-thread pool,
 * which writes them to the LRU and to disk and finally removes them from the pending map.
 * getImageInfo checks the LRU, then the pending map, then disk, so a record can be found as soon
 * as it is put, even before its disk write ends.
 */
package com.lenovo.leos.cloud.lcp.sync.modules.photo.cache;

import android.content.Context;
import android.text.TextUtils;

import androidx.collection.LruCache;

import com.lenovo.base.lib.ClassCache.PhotoCache;
import com.lenovo.base.lib.ClassCache.disklrucache.Util;
import com.lenovo.base.lib.LogHelper;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;

import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class PhotoListCacheHelper {

    private static final String TAG = "PhotoListCacheHelper";
    private static PhotoListCacheHelper instance;
    private Context context;
    /**
     * Holds records still queued for the background writer. HashMap is not thread-safe, so every
     * access is guarded by this object's lock.
     */
    private volatile HashMap<String, ImageInfo> map;
    private volatile LruCache<String, ImageInfo> hardCache = null;
    /**
     * This is an entry count, not bytes, because the default LruCache sizeOf counts each entry as
     * 1.
     */
    private static final int MEM_CACHE_DEFAULT_COUNT = 2 * 1024;
    /**
     * Four fixed threads share an unbounded queue, so execute never rejects work. Separate put
     * calls can run their tasks at the same time and finish in any order.
     */
    private ExecutorService jobPushExecutor = new ThreadPoolExecutor(4, 4, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), new ImageInfoThreadFactory("PLCH"));

    private PhotoListCacheHelper(Context context) {
        initCacheInstance(context);
    }

    /**
     * Only the first caller's Context is kept, and later calls ignore their argument.
     */
    public static synchronized PhotoListCacheHelper getInstance(Context context) {
        if (instance == null) {
            instance = new PhotoListCacheHelper(context);
        }
        return instance;
    }


    private void initCacheInstance(Context context) {
        this.context = context;
        map = new HashMap<>();
        hardCache = new LruCache<>(MEM_CACHE_DEFAULT_COUNT);
    }

    /**
     * page affects only the LRU layer. Items from pages below 3 (0, 1, 2, or any negative page) go
     * into hardCache, while later pages go only to disk. For example, page 5 is written to disk
     * and left out of the LRU.
     */
    public void putImageInfo(final List<ImageInfo> imageInfos, final int page) {
        if (imageInfos == null) {
            return;
        }
        synchronized (this) {
            for (ImageInfo imageInfo : imageInfos) {
                if (imageInfo != null) {
                    map.put(String.valueOf(imageInfo._id), imageInfo);
                }
            }
        }
        // The task reads the caller's list after this method returns, so the caller must not
        // change that list afterwards.
        jobPushExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < imageInfos.size(); i++) {
                    if (imageInfos.get(i) != null) {
                        if (page == 0 || page < 3) {
                            hardCache.put(String.valueOf(imageInfos.get(i)._id), imageInfos.get(i));
                        }
                        if (context != null) {
                            // A null cache directory skips the disk write for that item and only
                            // logs it.
                            if (Util.getCacheDir(context) != null)
                                PhotoCache.with(context).path(Util.getCacheDir(context))
                                        .saveCache(String.valueOf(imageInfos.get(i)._id), imageInfos.get(i));
                            else LogHelper.e(TAG, "cacheDir is null");
                        }
                    }
                }
                // Removal waits until the LRU and disk writes are done, so the item stays findable
                // the whole time. If the same _id is put again while this task runs, this loop
                // also removes the newer pending entry.
                synchronized (PhotoListCacheHelper.this) {
                    //unload from queue
                    for (ImageInfo imageInfo : imageInfos) {
                        if (imageInfo != null)
                            map.remove(String.valueOf(imageInfo._id));
                    }
                    LogUtil.d(TAG, "image map size downto =" + map.size());
                }
            }
        });
    }

    /**
     * Works the same as the paged version, except that every non-null item goes into hardCache
     * whatever page it came from.
     */
    public void putImageInfo(final List<ImageInfo> imageInfos) {
        if (imageInfos == null) {
            return;
        }
        synchronized (this) {
            for (ImageInfo imageInfo : imageInfos) {
                if (imageInfo != null) {
                    map.put(String.valueOf(imageInfo._id), imageInfo);
                }
            }
        }
        jobPushExecutor.execute(new Runnable() {
            @Override
            public void run() {
                for (int i = 0; i < imageInfos.size(); i++) {
                    if (imageInfos.get(i) != null) {
                        hardCache.put(String.valueOf(imageInfos.get(i)._id), imageInfos.get(i));
                        if (context != null){
                            if (Util.getCacheDir(context) != null) {
                                PhotoCache.with(context).path(Util.getCacheDir(context))
                                        .saveCache(String.valueOf(imageInfos.get(i)._id), imageInfos.get(i));
                            } else LogHelper.e(TAG, "getCacheDir is null");
                        }
                    }
                }
                synchronized (PhotoListCacheHelper.this) {
                    //unload from queue
                    for (ImageInfo imageInfo : imageInfos) {
                        if (imageInfo != null)
                            map.remove(String.valueOf(imageInfo._id));
                    }
                    LogUtil.d(TAG, "image map size downto =" + map.size());
                }
            }
        });
    }

    /**
     * Returns null for an empty key or when no layer holds the record. A hit from the pending map
     * or from disk is added to the LRU, so the next lookup stops at the first layer.
     */
    public ImageInfo getImageInfo(final String key) {
        if (key == null || TextUtils.isEmpty(key)) {
            LogHelper.d(TAG, "key is empty");
            return null;
        }
        // No lock is taken here because LruCache synchronizes its own methods.
        ImageInfo imageInfo  = hardCache.get(key);
        if (imageInfo == null) {
            synchronized (this) {
                imageInfo = map.get(key);
            }
            if (imageInfo == null) {
                if (context != null) {
                    if (Util.getCacheDir(context) != null) {
                        imageInfo = PhotoCache.with(context).path(Util.getCacheDir(context)).
                                getCache(key, ImageInfo.class);
                        if (imageInfo == null) {
                            LogHelper.d(TAG, "empty ImageInfo key:" + key);
                        }
                    } else LogHelper.e(TAG, "getcacheDir is null");
                }
            }
            if (imageInfo != null) {
                // The record is re-keyed by its own _id rather than by key. The two match when key
                // was built with String.valueOf(_id).
                hardCache.put(String.valueOf(imageInfo._id), imageInfo);
            }
        }
        return imageInfo;
    }

    /**
     * Names each thread PLCH-1-Thread, PLCH-2-Thread and so on, counting from 1.
     */
    class ImageInfoThreadFactory implements ThreadFactory {
        private final AtomicInteger mCount = new AtomicInteger(1);
        private final String name;

        ImageInfoThreadFactory(String name) {
            this.name = name;
        }

        public Thread newThread(Runnable r) {
            return new Thread(r, name + "-" + mCount.getAndIncrement() + "-Thread");
        }
    }
}
