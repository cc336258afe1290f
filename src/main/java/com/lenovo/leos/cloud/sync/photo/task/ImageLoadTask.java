/*
 * Turns photo, video and album-cover records into URL-shaped keys and delivers their bitmaps to
 * LoadCallBack listeners, from memory when cached, else through a bounded background queue. Each
 * load method builds a key and calls getImageBitmap. On a memory miss it shows the placeholder,
 * files a soft reference to the callback under that key in callBackListMap and pushes a job to
 * ImageLoadTaskManager. The manager hands idle LoadTask runnables to a fixed pool; each drains the
 * queue through MediaManager.getImage, then on the UI thread caches the bitmap and notifies every
 * callback listed for the key. loadThumbnailByLaxImage and loadPhotoDetail bypass this queue.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.img.ImageMemCache;
import com.lenovo.base.lib.img.ImageRemoteLoader;
import com.lenovo.base.lib.img.LaxImage;
import com.lenovo.leos.cloud.lcp.common.exception.UserCancelException;
import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ImageCacheProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.impl.ImageMemoryCache;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.Album;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageDetail;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.lcp.wrap.ContextUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.clouddisk.utils.ImageUtils;
import com.lenovo.leos.cloud.sync.common.auto.ListenerTask;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.common.view.ImageSyncLoadCallBack;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 异步加载图片
 */
public final class ImageLoadTask {

    /**
     * Number of LoadTask slots and pool threads used by the two-argument constructor, and the
     * manager's fallback when it is given a non-positive count.
     */
    private static final int DEFAULT_TASK_SIZE = 6;

    /**
     * Queue capacity passed by the two-argument constructor; the manager's own field default is
     * twice this (32) and applies only when a non-positive capacity is given.
     */
    private static final int DEFAULT_MAX_TASK_LENGTH = 16;

    /**
     * Prefix placed in the syncCacheKey of original-image keys, so photo 42 gets
     * "syncCacheKey=Photo-42".
     */
    private static final String DEFAULT_MODULE = "Photo";

    private static final String TAG = "ImageLoadTask";

    /**
     * 任务管理器
     */
    private ImageLoadTaskManager taskManager = null;

    /**
     * 图片数据提供者
     */
    private MediaManager mediaManager = null;

    /**
     * Context
     */
    private Context context = null;


    /**
     * Read at construction and by refreshUserName only; it feeds both the cache-key derivation and
     * the MediaManager fetch, so it stays stale until refreshUserName runs again.
     */
    private String userName;
    /**
     * Maps a load URL to the callbacks waiting on it. Entries are added in getImageBitmap, dropped
     * whole when pushJob evicts a job with that URL, and removed when a load for that URL finishes
     * on the UI thread. Soft references let a callback that is only softly reachable be cleared,
     * after which it is skipped.
     */
    private Map<String, List<SoftReference<LoadCallBack>>> callBackListMap = new HashMap<>();


    /**
     * @param context
     * @param mediaManager
     * @param concurrentTask
     * @param taskCapacity
     */
    protected ImageLoadTask(Context context, MediaManager mediaManager, int concurrentTask, int taskCapacity) {
        super();
        // 初始化图片数据提供者
        this.mediaManager = mediaManager;
        // 任务管理器
        this.taskManager = new ImageLoadTaskManager(concurrentTask, taskCapacity);
        // The context argument is not stored; the one from ContextUtil is used for cache keys and
        // resources.
        this.context = ContextUtil.getContext();

        // Needed before any load, since a null userName would go into every cache key and fetch.
        refreshUserName();
    }

    /**
     * @param context
     * @param mediaManager
     */
    protected ImageLoadTask(Context context, MediaManager mediaManager) {
        this(context, mediaManager, DEFAULT_TASK_SIZE, DEFAULT_MAX_TASK_LENGTH);
    }

    /**
     * Call after the signed-in account changes; keys built afterwards and jobs run afterwards pick
     * up the new name, because doLoadTask reads the field when each job runs.
     */
    public void refreshUserName() {
        userName = LSFUtil.getUserName();
    }

    //加载ImageInfo 时，默认缩略图DEFAULT_MODULE时，如果  ImageInfo 为VideoImageInfo 均加载为原图或者1080
    public void loadThumbnail1080(ImageInfo imgInfo, LoadCallBack loadCallBack, View view) {
        // An empty dataPath does nothing at all: no placeholder and no callback.
        if (!TextUtils.isEmpty(imgInfo.dataPath)) {
            // The key doubles as the fetch URL and as the map key in callBackListMap, so two
            // requests for the same record share one entry.
            String key = getImgUrl1080(imgInfo).toString();
            getImageBitmap(key, loadCallBack, imgInfo, view);
        }
    }

    private StringBuilder getImgUrl1080(ImageInfo img) {
        StringBuilder urlSB = new StringBuilder();
        if (img.dataPath.contains(":")) {
            // The "&" form is chosen when either string holds "?", but the base appended is
            // thumbnail1080 whenever it is non-empty, otherwise dataPath.
            if (((img.thumbnail1080 != null && img.thumbnail1080.contains("?")) ||
                    img.dataPath.contains("?"))) {
                urlSB.append(TextUtils.isEmpty(img.thumbnail1080) ? img.dataPath : img.thumbnail1080);
                urlSB.append("&");
                urlSB.append("syncCacheKey=");
                urlSB.append(DEFAULT_MODULE);
                urlSB.append((TextUtils.isEmpty(img.thumbnail1080) ? "" : "1080"));
                urlSB.append("-");
                urlSB.append(img._id);
                urlSB.append("&");
                urlSB.append("format=");
                urlSB.append("original");
            } else {
                urlSB.append(TextUtils.isEmpty(img.thumbnail1080) ? img.dataPath : img.thumbnail1080);
                urlSB.append("?");
                urlSB.append("syncCacheKey=");
                urlSB.append(img._id);
            }
        } else {
            urlSB.append(img.dataPath);
            urlSB.append("?");
            urlSB.append("syncCacheKey=");
            urlSB.append(PhotoUtils.buildUniqueCode(img.dataPath));
            urlSB.append("&");
            urlSB.append("photoId=");
            urlSB.append(img._id);
            urlSB.append("&");
            urlSB.append("format=");
            urlSB.append("original");
        }

        // 增加视频参数
        if (img instanceof VideoImageInfo) {
            urlSB.append("&");
            urlSB.append("isvideo=");
            urlSB.append("true");
        }

        return urlSB;
    }

    /**
     * 加载图片缩略图。
     *
     * @param imgInfo
     * @param loadCallBack
     */
    public void loadThumbnail(ImageInfo imgInfo, LoadCallBack loadCallBack, ImageView imageView) {
        // Unlike the five-argument overload, an empty dataPath here leaves the view untouched.
        if (!TextUtils.isEmpty(imgInfo.dataPath)) {
            String key = getImgUrl(imgInfo).toString();
            getImageBitmap(key, loadCallBack, imgInfo, imageView);

        }
    }

    /**
     * With onlyMemoryCached true, a memory miss only shows resId and queues no job, so nothing is
     * fetched and no callback fires.
     */
    public void loadThumbnail(ImageInfo imgInfo, LoadCallBack loadCallBack, ImageView imageView, int resId, boolean onlyMemoryCached) {
        if (!TextUtils.isEmpty(imgInfo.dataPath)) {
            String key = getImgUrl(imgInfo).toString();
            getImageBitmap(key, loadCallBack, imgInfo, imageView, resId, onlyMemoryCached);
        } else {
            setDefaultImage(imageView, resId);
        }

    }

    /**
     * Works on a separate cache (ImageMemCache) and loader (LaxImage), so it never touches
     * callBackListMap or the job queue. imageView is searched for a child tagged with imageId; the
     * tag must be a Long equal to imageId for findViewWithTag to match it.
     */
    public void loadThumbnailByLaxImage(ImageInfo imgInfo, View imageView, long imageId) {
        if (!TextUtils.isEmpty(imgInfo.dataPath)) {
            String imageKey = getImgUrl(imgInfo).toString();
            if (TextUtils.isEmpty(imageKey)) {
                setDefaultImage((ImageView) imageView, 0);
                return;
            }
            // A cache hit is applied at once on the calling thread.
            Drawable draw = ImageMemCache.getCachedDrawable(imageKey);
            if (null != draw) {//如果能找到。则设置图片
                View imgV = imageView.findViewWithTag(imageId);
                if (draw != null && imgV != null) {
                    ((ImageView) imgV).setImageDrawable(draw);
                }
            } else {
                final View itemView = imageView;
                // 通过LaxImage加载图片
                LaxImage.ILaxImpl laxImage = new LaxImage.ILaxImpl(imageKey, imageView,
                        new LaxImage.ILaxEasy() {
                            @Override
                            public void loaded(Drawable draw, String url) {
                                // The tagged child is looked up again when loading ends, so a row
                                // whose tag changed in the meantime finds nothing and is left
                                // alone.
                                final View imageView = itemView.findViewWithTag(imageId);
                                LogUtil.d("LaxImageEnd", "imageView " + imageView + " " + imageId + "  draw " + draw);
                                // Posts the update to the UI thread, since this code does not fix
                                // which thread loaded runs on.
                                ThreadUtil.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        if (imageView != null) {
                                            // A null drawable shows the default photo resource
                                            // rather than leaving the old image.
                                            if (draw != null) {
                                                ((ImageView) imageView).setImageDrawable(draw);
                                            } else {
                                                ((ImageView) imageView).setImageResource(R.drawable.v4_default_photo);
                                            }
                                        }
                                    }
                                });
                            }
                        }, imageKey);
                LaxImage.me().load(laxImage);
            }
        }
    }

    public static StringBuilder getImgUrl(ImageInfo imgInfo) {
        StringBuilder urlSB = new StringBuilder();
        // The colon test only selects the branch; the network branch then uses thumbnail, not
        // dataPath, as the base.
        if (imgInfo.dataPath.indexOf(":") != -1) {
            if (imgInfo.thumbnail != null && imgInfo.thumbnail.indexOf("?") != -1) {
                urlSB.append(imgInfo.thumbnail);
                urlSB.append("&");
                urlSB.append("syncCacheKey=");
                urlSB.append(imgInfo._id);
            } else {
                urlSB.append(imgInfo.thumbnail);
                urlSB.append("?");
                urlSB.append("syncCacheKey=");
                urlSB.append(imgInfo._id);
            }
        } else {
            urlSB.append(imgInfo.dataPath);
            urlSB.append("?");
            urlSB.append("syncCacheKey=");
            urlSB.append(imgInfo.syncCacheKey);
            urlSB.append("&");
            urlSB.append("photoId=");
            urlSB.append(imgInfo._id);
        }

        // 增加视频参数
        if (imgInfo instanceof VideoImageInfo) {
            urlSB.append("&");
            urlSB.append("isvideo=");
            urlSB.append("true");
        }

        return urlSB;
    }

    /**
     * 异步加载图片。
     *
     * @param imgInfo
     * @param loadCallBack callback for load
     * @param imageView
     */
    public void loadImage(ImageInfo imgInfo, LoadCallBack loadCallBack, ImageView imageView) {
        // Same as the View overload with the "Photo" prefix.
        loadImage(DEFAULT_MODULE, imgInfo, loadCallBack, imageView);
    }

    public void loadImage(ImageInfo imgInfo, LoadCallBack loadCallBack, View view) {
        // Uses the "Photo" prefix for the syncCacheKey.
        loadImage(DEFAULT_MODULE, imgInfo, loadCallBack, view);
    }

    /**
     * 异步加载图片。
     *
     * @param type
     * @param imgInfo
     * @param loadCallBack
     * @param view
     */
    public void loadImage(String type, ImageInfo imgInfo, LoadCallBack loadCallBack, View view) {
        // 1.获取原图链接
        if (!TextUtils.isEmpty(imgInfo.dataPath)) {
            // url缓存的key
            StringBuilder url = new StringBuilder();
            if (imgInfo.dataPath.indexOf(":") != -1) {
                if (imgInfo.dataPath.indexOf("?") != -1) {// 网络图片，
                    url.append(imgInfo.dataPath);

                    url.append("&");
                    url.append("syncCacheKey=");
                    url.append(type);
                    url.append("-");
                    url.append(imgInfo._id);
                    url.append("&");
                    url.append("format=");
                    url.append("original");
                } else {
                    url.append(imgInfo.dataPath);

                    url.append("?");
                    url.append("syncCacheKey=");
                    url.append(type);
                    url.append("-");
                    url.append(imgInfo._id);
                    url.append("&");
                    url.append("format=");
                    url.append("original");

                }
            } else {
                // A local original is keyed by a code computed from its path plus the photo id,
                // e.g. "/sdcard/a.jpg?syncCacheKey=<code>&photoId=9&format=original".
                url.append(imgInfo.dataPath);
                url.append("?");
                url.append("syncCacheKey=");
                String cacheKey = PhotoUtils.buildUniqueCode(imgInfo.dataPath);
                url.append(cacheKey);
                url.append("&");
                url.append("photoId=");
                url.append(imgInfo._id);
                url.append("&");
                url.append("format=");
                url.append("original");
            }

            // 增加视频参数
            if (imgInfo instanceof VideoImageInfo) {
                url.append("&");
                url.append("isvideo=");
                url.append("true");
            }
            // 获取bitmap
            getImageBitmap(url.toString(), loadCallBack, imgInfo, view);
        }
    }

    /**
     * The same for an image of the older form (photo.domain.ImageInfo), for a callback that shows
     * the bitmap itself (no view to tag).
     */
    public void loadImage(String type, com.lenovo.leos.cloud.sync.photo.domain.ImageInfo imgInfo, LoadCallBack loadCallBack) {
        // Only _id and dataPath are copied, and the copy is a plain ImageInfo, so the video flag
        // is never added. A null view means no placeholder or tag; the callback alone receives the
        // result.
        ImageInfo info = new ImageInfo();
        info._id = imgInfo._id;
        info.dataPath = imgInfo.dataPath;
        loadImage(type, info, loadCallBack, null);
    }

    /**
     * 加载相册的封面浏览图
     *
     * @param album
     * @param loadCallBack
     * @param imgInfo
     * @param imageView
     * @param resId
     */
    public void loadAlbumThumbnail(Album album, LoadCallBack loadCallBack, ImageInfo imgInfo, ImageView imageView, int resId) {
        // An album without a cover path gets resId and an error log, and its callback is never
        // called.
        if (TextUtils.isEmpty(album.indexImagePath)) {
            setDefaultImage(imageView, resId);
            LogUtil.e("chenmingdebug", "album_id:" + album.albumId);
        } else {
            // Always allows a background fetch when memory misses.
            getImageBitmap(buildAlbumCoverImageUrl(album), loadCallBack, imgInfo, imageView, resId, false);
        }
    }

    /**
     * 加载相册的封面浏览图
     *
     * @param album
     * @param loadCallBack
     * @param imageView
     */
    public void loadAlbumThumbnail(Album album, LoadCallBack loadCallBack, ImageView imageView) {
        // Without a cover path nothing happens; with one, resId 0 means no placeholder is drawn.
        if (TextUtils.isEmpty(album.indexImagePath)) {
            return;
        } else {
            getImageBitmap(buildAlbumCoverImageUrl(album), loadCallBack, null, imageView);
        }
    }

    /**
     * Loads the album's cover thumbnail for a callback that shows it itself (no view to tag); an
     * album without a cover gets no call.
     */
    public void loadAlbumThumbnail(Album album, LoadCallBack loadCallBack) {
        // A null view skips the placeholder and the view tag; the result arrives only through the
        // callback.
        loadAlbumThumbnail(album, loadCallBack, null);
    }

    /**
     * The same for an album of the older form (photo.domain.Album, as the older cloud album list
     * gives it): its cover is its cover image, else the network image at indexImagePath.
     */
    public void loadAlbumThumbnail(com.lenovo.leos.cloud.sync.photo.domain.Album album, LoadCallBack loadCallBack) {
        // Copies the older album into the current Album type so the shared key builders can be
        // reused.
        if (TextUtils.isEmpty(album.indexImagePath)) {
            return;
        }
        Album cover = new Album();
        cover.albumId = album.albumId;
        cover.indexImagePath = album.indexImagePath;
        if (album.coverImage == null) {
            // With no cover image the key is always built as a network cover from indexImagePath,
            // whether or not that path holds a colon.
            getImageBitmap(buildNetAlbumCoverImageUrl(cover), loadCallBack, null, null);
            return;
        }
        // Only _id and dataPath of the cover are copied; buildAlbumCoverImageUrl then picks the
        // local or network form from indexImagePath.
        cover.coverImage = new ImageInfo();
        cover.coverImage._id = album.coverImage._id;
        cover.coverImage.dataPath = album.coverImage.dataPath;
        getImageBitmap(buildAlbumCoverImageUrl(cover), loadCallBack, null, null);
    }

    /**
     * 构建相册封面图Url
     *
     * @param album
     */
    public String buildAlbumCoverImageUrl(Album album) {
        // The local branch reads album.coverImage, so an album whose cover path is empty or has no
        // colon must carry a non-null coverImage.
        if (TextUtils.isEmpty(album.indexImagePath) || album.indexImagePath.indexOf(":") == -1) {// 本地封面图片，cover没有存，相册封面取自封面item的file_path
            return buildLocalAlbumCoverImageUrl(album);
        } else {// 网络封面图片，url包含在cover中
            return buildNetAlbumCoverImageUrl(album);
        }
    }

    /**
     * 构建本地相册封面图Url
     *
     * @param album
     */
    private String buildLocalAlbumCoverImageUrl(Album album) {
        // Example: cover dataPath "/sdcard/DCIM/b.jpg" with _id 3 gives
        // "/sdcard/DCIM/b.jpg?syncCacheKey=<code of path>&photoId=3"; a video cover also gets
        // "&isvideo=true".
        ImageInfo coverImage = album.coverImage;
        StringBuilder indexImageUrlSB = new StringBuilder();

        indexImageUrlSB.append(coverImage.dataPath);

        indexImageUrlSB.append("?");
        indexImageUrlSB.append("syncCacheKey=");
        String cacheKey = PhotoUtils.buildUniqueCode(coverImage.dataPath);
        indexImageUrlSB.append(cacheKey);
        indexImageUrlSB.append("&");
        indexImageUrlSB.append("photoId=");
        indexImageUrlSB.append(coverImage._id);

        // 增加视频参数
        if (coverImage instanceof VideoImageInfo) {
            indexImageUrlSB.append("&");
            indexImageUrlSB.append("isvideo=");
            indexImageUrlSB.append("true");
        }

        return indexImageUrlSB.toString();
    }

    /**
     * 构建网络相册封面图Url
     *
     * @param album
     */
    private String buildNetAlbumCoverImageUrl(Album album) {
        StringBuilder indexImageUrlSB = new StringBuilder();
        indexImageUrlSB.append(album.indexImagePath);

        if (TextUtils.isEmpty(album.indexImagePath) || album.indexImagePath.indexOf("?") != -1) {
            indexImageUrlSB.append("&");
        } else {
            indexImageUrlSB.append("?");
        }

        indexImageUrlSB.append("syncCacheKey=");
        String cacheKey = PhotoUtils.buildUniqueCode(album.indexImagePath);
        indexImageUrlSB.append(cacheKey);

        return indexImageUrlSB.toString();
    }

    /**
     * resId 0 means no placeholder is ever drawn on this path.
     */
    private void getImageBitmap(String url, LoadCallBack loadCallBack, ImageInfo imgInfo, View view) {
        getImageBitmap(url, loadCallBack, imgInfo, view, 0, false);
    }

    /**
     * 获取图片的Bitmap
     *
     * @param url
     * @param loadCallBack
     * @param imgInfo
     * @param view
     */
    private void getImageBitmap(String url, LoadCallBack loadCallBack, ImageInfo imgInfo, View view, int resId, boolean onlyMemoryCached) {
        // 从本地获取
        String cacheKey = PhotoUtils.getCacheKey(context, url, userName);
        // If no cache key can be derived, the placeholder is shown and the callback is never
        // called.
        if (TextUtils.isEmpty(cacheKey)) {
            setDefaultImage(view, resId);
            return;
        }
        // A hit is delivered synchronously on the calling thread, so loadCallBack must be non-null
        // here.
        Bitmap bitmap = ImageCacheProxy.getMemoryCachedBitmap(cacheKey);
        if (bitmap != null) {
            loadCallBack.onSuccess(bitmap);
        } else {
            // The placeholder is set before the fetch so the view does not keep showing an earlier
            // image while this one loads.
            setDefaultImage(view, resId);
            if (onlyMemoryCached) {
                return;
            }
            if (view != null && loadCallBack != null) {
                view.setTag(R.id.image_load_callback_tag, loadCallBack);
            }
            //保存callBack
            if (callBackListMap.containsKey(url)) {
                List<SoftReference<LoadCallBack>> list = callBackListMap.get(url);
                list.add(new SoftReference<LoadCallBack>(loadCallBack));
                LogUtil.e(TAG, "containskey key:" + url);
            } else {
                List<SoftReference<LoadCallBack>> list = new ArrayList<>();
                list.add(new SoftReference<LoadCallBack>(loadCallBack));
                LogUtil.e(TAG, "put key:" + url);
                callBackListMap.put(url, list);
            }


            // 加入到异步任务中去
            taskManager.pushJob(url, loadCallBack, imgInfo);

        }
    }

    /**
     * Does nothing for a non-ImageView or for resId 0, which the four-argument getImageBitmap
     * always passes.
     */
    private void setDefaultImage(View imageView, int resId) {
        // 如果获取不到png任务走默认的图片
        if (imageView instanceof ImageView && resId != 0) {
            ((ImageView) imageView).setImageResource(resId);
        }
    }

    /**
     * 从内存获取图片
     *
     * @param url
     */
    private Drawable loadMemoryCachedImg(String url) {
        // Any exception and OutOfMemoryError are logged and turned into null.
        try {
            return ImageMemCache.getCachedDrawable(url);
        } catch (Exception e) {
            LogHelper.e(TAG, "loadMemoryCachedImg", e);
        } catch (OutOfMemoryError e) {
            LogHelper.e(TAG, "loadMemoryCachedImg", e);
        }
        return null;
    }

    /**
     * 从本地获取图片
     *
     * @param url
     */
    private Drawable loadPersistedImg(String url) {
        return loadLocal(url);
    }

    /**
     * 从硬盘获取图片缓存
     *
     * @param url
     */
    private Drawable loadLocal(String url) {
        // Read failures, including OutOfMemoryError, are logged and yield null.
        try {
            return ImageRemoteLoader.getFromFileCache(url);
        } catch (Exception e) {
            LogHelper.e(TAG, "loadLocal", e);
        } catch (OutOfMemoryError e) {
            LogHelper.e(TAG, "loadLocal", e);
        }
        return null;
    }

    /**
     * 异步加载任务
     */
    private static class ImageLoadJob {

        /**
         * 异步加载任务的回调方法
         */
        public LoadCallBack jobCallback;

        /**
         * 通常是一个图片的链接
         */
        public String jobKey;

        /**
         * 图片信息
         */
        public ImageInfo imageInfo;

        /**
         * 构建对象
         *
         * @param key
         * @param callback
         * @param imageInfo
         * @return
         */
        public static ImageLoadJob build(String key, LoadCallBack callback, ImageInfo imageInfo) {
            // The job keeps a strong reference to the callback for as long as it sits in the
            // queue, unlike the soft references in callBackListMap.
            ImageLoadJob loadJob = new ImageLoadJob();
            loadJob.jobCallback = callback;
            loadJob.jobKey = key;
            loadJob.imageInfo = imageInfo;
            return loadJob;
        }

        /**
         * Two jobs match only when both the key and the callback instance match. Different
         * callbacks for one URL therefore queue separate jobs. The first to finish notifies and
         * removes the whole list; a later one still caches its bitmap but finds no list unless new
         * requests arrived.
         */
        @Override
        public boolean equals(Object o) {
            boolean isEqueal = o instanceof ImageLoadJob;
            // For null or a non-job this returns false, the value of the instanceof check.
            if (o == null || (!isEqueal)) {
                return isEqueal;
            }
            isEqueal = false;
            if (jobKey != null && o instanceof ImageLoadJob) {
                ImageLoadJob dest = (ImageLoadJob) o;
                isEqueal = jobKey.equals(dest.jobKey) && jobCallback == dest.jobCallback;
            }
            return isEqueal;
        }

        /**
         * Hashes on the key alone, which agrees with equals because equal jobs share their key.
         */
        @Override
        public int hashCode() {
            if (jobKey == null) {
                return super.hashCode();
            } else {
                return jobKey.hashCode();
            }
        }
    }

    /**
     * 并行获取图片，用于逐行、或者逐页加载图片任务<br>
     * 最好管理一W的链接
     * <p>
     * 窗口把png任务加进这块的时候注意清除任务队列里面的老化任务
     */
    class ImageLoadTaskManager {
        /**
         * 并行的任务
         */
        private int concurrentTask = DEFAULT_TASK_SIZE;

        /**
         * 任务队列的容量<br>
         * 假如任务队列的容量是50个<br>
         * 并行的任务是3个。<br>
         * 那么加入图片异步下载请求时候如果超出50时候，标记失败的图片 50 门-- 3
         */
        private int taskCapacity = DEFAULT_MAX_TASK_LENGTH * 2;

        /**
         * Makes the contains, size, poll and offer steps in pushJob and pollJob happen as one
         * unit, so the queue cannot grow past taskCapacity between the size check and the offer.
         */
        private final ReentrantLock reentrantLock = new ReentrantLock();

        private ExecutorService jobPushExecutor = Executors.newSingleThreadExecutor();

        private ExecutorService jobLoadExecutor = null;

        /**
         * One reusable LoadTask per slot, created lazily in checkAndRunTask.
         */
        LoadTask[] taskArray = null;

        /**
         * Runs on each listener tick and starts workers only when jobs are waiting.
         */
        private ListenerTask.ListenerTaskAction listenAction = new ListenerTask.ListenerTaskAction() {

            @Override
            public void onListening() {
                if (jobList.size() > 0) {
                    checkAndRunTask();
                }
            }
        };

        /**
         * 每 100 毫秒检查一次
         */
        private ListenerTask listenTask = new ListenerTask("ImageLoadTask", listenAction, 100, 3 * 60 * 1000);

        ConcurrentLinkedQueue<ImageLoadJob> jobList = null;

        /**
         * 默认的构造 函数<br/>
         * 参数全部在此控制
         *
         * @param concurrentTask
         * @param taskCapacity
         */
        public ImageLoadTaskManager(int concurrentTask, int taskCapacity) {
            // Non-positive arguments keep the field defaults of 32 jobs and 6 tasks.
            if (taskCapacity > 0) {
                this.taskCapacity = taskCapacity;
            }
            if (concurrentTask > 0) {
                this.concurrentTask = concurrentTask;
            }
            jobList = new ConcurrentLinkedQueue<ImageLoadTask.ImageLoadJob>();
            taskArray = new LoadTask[this.concurrentTask];
            jobLoadExecutor = Executors.newFixedThreadPool(concurrentTask);
        }

        /**
         * 压数据
         */
        public void pushJob(String jobKey, LoadCallBack callback, ImageInfo imageInfo) {
            // Used only to log pushes that take longer than 10 ms.
            long current = System.currentTimeMillis();
            ImageLoadJob job = ImageLoadJob.build(jobKey, callback, imageInfo);
            reentrantLock.lock();
            try {
                //避免job多次执行  如果callback里面的界面未绘制完成，设置一个listener 如果callback已经被destroy 则不再加入
                if (jobList.contains(job) && job.jobCallback != null && job.jobCallback instanceof ImageSyncLoadCallBack
                        && !((ImageSyncLoadCallBack) job.jobCallback).isAttached()) {
                    // When an equal job is already queued, it is dropped for a callback that is
                    // not an ImageSyncLoadCallBack, for a null callback, or for an
                    // ImageSyncLoadCallBack that is not attached. Only an attached
                    // ImageSyncLoadCallBack gets a second identical job queued.
                    return;
                } else if (jobList.contains(job) && (job.jobCallback == null
                        || !(job.jobCallback instanceof ImageSyncLoadCallBack))) {
                    return;
                } else {
                    // When the queue is full the oldest job is evicted and the whole callback list
                    // for its URL is discarded, so nobody waiting on that URL is told. Example:
                    // with capacity 16, the 17th push evicts the head job first.
                    if (jobList.size() == taskCapacity) {
                        ImageLoadJob jobRemove = jobList.poll();
                        callBackListMap.remove(jobRemove.jobKey);
                        LogUtil.e(TAG, "remove job (key):" + jobRemove.jobKey);
                    }
                    jobList.offer(job);
                }
            } finally {
                reentrantLock.unlock();
            }
            // Reached only after a job was actually queued; the duplicate returns exit through
            // finally and skip it.
            listenTask.refresh();
            long use = System.currentTimeMillis() - current;
            if (use > 10) {
                LogUtil.d("TAG", "pushJob:" + use);
            }
        }

        /**
         * 出数据
         *
         * @return
         */
        public synchronized ImageLoadJob pollJob() {
            // Returns null on an empty queue, which ends the calling LoadTask's drain loop; each
            // poll's duration is logged.
            long current = System.currentTimeMillis();
            try {
                reentrantLock.lock();
                if (jobList.size() == 0) {
                    return null;
                }
                return jobList.poll();
            } finally {
                reentrantLock.unlock();
                LogUtil.d(TAG, "pollJob:" + (System.currentTimeMillis() - current));
            }
        }

        /**
         * 检查并运行任务
         */
        public void checkAndRunTask() {
            LogUtil.e(TAG, "checkAndRunTask");
            // Each slot whose task is not running is submitted to the pool. A running task keeps
            // draining the shared queue until it is empty, so up to concurrentTask jobs are
            // fetched at once.
            if (jobList.size() > 0) {
                for (int i = 0; i < concurrentTask; i++) {
                    LoadTask task = taskArray[i];
                    if (task == null) {
                        task = new LoadTask(this);
                        taskArray[i] = task;
                    }
                    if (!task.isLoading()) {
                        LogUtil.e(TAG, "jobLoadExecutor.execute(task);");
                        jobLoadExecutor.execute(task);
                    }
                }
            }
        }
    }

    /**
     * 处理异步加载图片的任务
     */
    class LoadTask implements Runnable {

        private ImageLoadTaskManager imageLoadTaskManager = null;

        /**
         * Set only inside run on a pool thread, so a task submitted but not yet started still
         * reads false.
         */
        private boolean isLoading = false;

        public boolean isLoading() {
            return isLoading;
        }

        /**
         * 初始化图片任务
         *
         * @param ImageLoadTaskManager
         */
        public LoadTask(ImageLoadTaskManager ImageLoadTaskManager) {
            super();
            this.imageLoadTaskManager = ImageLoadTaskManager;
        }

        @Override
        public void run() {
            try {
                // The finally block clears the flag even when a job throws, so the slot can be
                // resubmitted; an exception is logged and ends this drain pass.
                isLoading = true;
                doLoadTask();
            } catch (Exception e) {
                LogUtil.w(e);
            } finally {
                isLoading = false;
            }
        }

        /**
         * 执行任务
         */
        private void doLoadTask() {
            ImageLoadJob job = null;
            // Keeps taking jobs until pollJob returns null, so one submission may handle many
            // jobs.
            while (null != (job = imageLoadTaskManager.pollJob())) {
                final String key = job.jobKey;
                // Derived with the current userName at run time; it names the memory-cache entry
                // that getImageBitmap looks up later.
                final String cacheKey = PhotoUtils.getCacheKey(context, key, userName);
                ImageInfo imgInfo = job.imageInfo;
                // 获得callback
                final LoadCallBack callBack = job.jobCallback;
                // 图片
                Map<String, Object> datas = new HashMap<String, Object>();
                Bitmap bitmap = null;

                long start = System.currentTimeMillis();
                // A thrown exception or Error leaves datas as the empty map above; that, or a null
                // return, ends up as a null bitmap and an onFail.
                try {
                    // 获取图片
                    datas = mediaManager.getImage(key, userName, imgInfo);
                } catch (Exception e) {
                    LogUtil.e(e);
                } catch (Error e) {
                    LogUtil.e(e);
                }
                if (datas != null) {
                    Object obj = datas.get("bitmap");
                    if (obj == null) {
                        bitmap = null;
                    } else {
                        // Any non-null, non-Bitmap value under "bitmap" is replaced by the default
                        // video picture, which is then cached and delivered as a success.
                        if (obj instanceof Bitmap) {
                            bitmap = (Bitmap) datas.get("bitmap");
                        } else {// 视频缺省图
                            bitmap = ImageUtils.drawableToBitmap(context.getResources().getDrawable(R.drawable.video_default_picture));
                        }
                    }
                }

                LogUtil.d("TAG", "Load image task do...... time :" + (System.currentTimeMillis() - start) + "key" + key + "cacheKey" + cacheKey);
                // 执行回掉事件
                final Bitmap callbackBitmap = bitmap;

                // Caching and notification run on the UI thread, so callbacks may touch views
                // directly.
                ThreadUtil.runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // Successful results go into ImageMemoryCache before the listed callbacks
                        // are told. The job's own callback is reached only through this list, so a
                        // list discarded on eviction means no notification.
                        if (callbackBitmap != null) {
                            // 添加到内存缓存中
                            ImageMemoryCache.getInstance().putBitmap(cacheKey, callbackBitmap);
                            List<SoftReference<LoadCallBack>> list = callBackListMap.remove(key);
                            LogUtil.e(TAG, "remove(key)1:" + key);
                            if (list != null) {
                                Iterator<SoftReference<LoadCallBack>> iterator = list.iterator();
                                while (iterator.hasNext()) {
                                    SoftReference<LoadCallBack> next = iterator.next();
                                    LoadCallBack loadCallBack = next.get();
                                    if (loadCallBack != null) {
                                        loadCallBack.onSuccess(callbackBitmap);
                                    }
                                }
                            }
                        } else {
                            LogUtil.e(TAG, "Bitmap is nullkey is :" + key);
                            List<SoftReference<LoadCallBack>> list = callBackListMap.remove(key);
                            if (list != null) {
                                Iterator<SoftReference<LoadCallBack>> iterator = list.iterator();
                                while (iterator.hasNext()) {
                                    SoftReference<LoadCallBack> next = iterator.next();
                                    LoadCallBack loadCallBack = next.get();
                                    if (loadCallBack != null) {
                                        // Failure always passes a null URL, so onFail
                                        // implementations must not rely on the argument.
                                        loadCallBack.onFail(null);
                                    }
                                }
                            }
                        }
                    }
                });
            }
            LogUtil.d("TAG", "Load image task finish.......... ");
        }
    }

    /**
     * onSuccess runs on the caller's thread for a memory hit and on the UI thread after a
     * background fetch; onFail only comes from the background path.
     */
    public interface LoadCallBack {
        /**
         * 处理图片下载成功的的事件，包括默认的缺省图
         *
         * @param bitmap
         */
        void onSuccess(Bitmap bitmap);

        /**
         * 图片获取失败所要做的处理，一般是取当前的ImageView的用户默认头像
         *
         * @param failUrl
         */
        void onFail(String failUrl);

    }

    /**
     * 获取照片详情所需的回调
     */
    public interface LoadPhotoDetailCallBack {
        /**
         * 获取照片详情成功时调用
         *
         * @param imageDetail 详情数据
         */
        void onSuccess(ImageDetail imageDetail);

        /**
         * 获取照片详情失败时调用
         *
         * @param msg 错误信息
         */
        void onFail(String msg);
    }

    /**
     * 根据传入参数获取照片详情
     *
     * @param imgId        {@link MediaManager#getImageDetail(String)}接口所需的请求参数
     * @param callBack     回调
     */
    public void loadPhotoDetail(final String imgId, final LoadPhotoDetailCallBack callBack) {
        // Both callbacks run on this background thread, not the UI thread. UserCancelException,
        // IOException and runtime exceptions are reported through onFail.
        ThreadUtil.runOnNewThread(new Runnable() {
            @Override
            public void run() {
                try {
                    ImageDetail result = mediaManager.getImageDetail(imgId);
                    // A null detail is reported as a failure with a fixed message.
                    if (result != null) {
                        callBack.onSuccess(result);
                    } else {
                        callBack.onFail("get detail failed");
                    }
                } catch (UserCancelException | IOException e) {
                    e.printStackTrace();
                    callBack.onFail(e.getMessage());
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    callBack.onFail(e.getMessage());
                }
            }
        });
    }
}
