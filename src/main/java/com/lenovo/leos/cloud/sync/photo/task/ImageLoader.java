/*
 * Loads images into ImageViews, first from a memory cache and otherwise through background tasks.
 * loadImage builds a key string from an ImageInfo and turns it into a cache key. On a miss it
 * binds a new task to the view through an ImageLoadDrawable placeholder, then runs it on a pool
 * shared by every loader. The view's drawable is the shared state: cancelPotentialWork and
 * onPostExecute both read the task it points to. A view that has moved on to another key therefore
 * has its older load cancelled or its result dropped.
 */
package com.lenovo.leos.cloud.sync.photo.task;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lenovo.leos.cloud.lcp.common.util.LSFUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.cache.ImageCacheProxy;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.VideoImageInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.manager.MediaManager;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.util.PhotoUtils;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.clouddisk.utils.ImageUtils;

import java.lang.ref.WeakReference;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * 加载图片用
 */
public class ImageLoader {

    private Context mContext;
    private Resources mResources;
    private MediaManager mediaManager = null;
    private ExecutorService executor;
    private static final int threadCount = 3;
    private static final ExecutorService sharedExecutor = Executors.newFixedThreadPool(threadCount);
    /**
     * Read once when the loader is built and used both for the cache key and for the image
     * request, so a loader keeps the user it was created under.
     */
    private String userName;

    public ImageLoader(Context context, MediaManager mediaManager) {
        mContext = context;
        mResources = context.getResources();
        // Tasks run on a three-thread pool shared by all loaders rather than the default executor,
        // so up to three loads proceed at once.
        executor = sharedExecutor;
        this.mediaManager = mediaManager;
        userName = LSFUtil.getUserName();
    }


    /**
     * Does nothing when dataPath or the derived cache key is empty. On a cache hit the bitmap is
     * set at once. On a miss a task starts only if cancelPotentialWork allows it, and
     * loadingBitmap serves as the placeholder when the view has none yet. The timing code only
     * logs steps slower than a few milliseconds.
     */
    public void loadImage(ImageInfo imageInfo, ImageView mImageView,Bitmap loadingBitmap) {
        long z = System.currentTimeMillis();
        if(!TextUtils.isEmpty(imageInfo.dataPath)){
            String imageKey = buildImageKey(imageInfo);
            String key = PhotoUtils.getCacheKey(mContext, imageKey,userName);

            if(TextUtils.isEmpty(key)) {

                return;
            }
            long x = System.currentTimeMillis() - z;
            if (x > 10L) {
                LogUtil.d("hsl", "buildCacheKey:" + x);
            }

            long y = System.currentTimeMillis();
            Bitmap bitmap = ImageCacheProxy.getMemoryCachedBitmap(key);
            if (bitmap != null) {
                long m = System.currentTimeMillis() - y;
                if (m > 5L) {
                    LogUtil.d("hsl","hit cache:"+m);
                }
                long x0 = System.currentTimeMillis();
                mImageView.setImageBitmap(bitmap);
                ImageLoadAsyncTask cancelTask = getBitmapWorkerTask(mImageView);
                if (cancelTask != null) {
                    cancelTask.cancel(true);
                }
                long x1 = System.currentTimeMillis()-x0;
                if(x1>5L){
                    LogUtil.d("hsl", "set cache:"+x1);
                }

            } else {
                long x2 = System.currentTimeMillis();
                // False here means a task for the same key is already bound to this view, so no
                // second load is started.
                if(cancelPotentialWork(imageKey,mImageView)){
                    try{
                        // The task is bound to the view's drawable before it runs, so that
                        // onPostExecute and later calls can recognize it as the current one.
                        ImageLoadAsyncTask task = buildTaskDrawable(mImageView,loadingBitmap);
                        long x3 = System.currentTimeMillis() - x2;
                        if (x3 > 5L) {
                            LogUtil.d("hsl","prepare execute:"+x3);
                        }

                        long x4 = System.currentTimeMillis();
                        task.executeOnExecutor(executor, imageKey);
                        long x5 = System.currentTimeMillis() - x4;
                        if(x5>5L){
                            LogUtil.d("hsl", "execute:"+x5);
                        }
                    }catch (Throwable e){
                        e.printStackTrace();
                    }

                }

            }
        }
}
    /**
     * An existing placeholder is reused by pointing it at the new task, so the view keeps its
     * current picture; otherwise loadingBitmap is wrapped in a new ImageLoadDrawable.
     */
    private ImageLoadAsyncTask buildTaskDrawable(ImageView mImageView,Bitmap loadingBitmap){
        ImageLoadAsyncTask task = new ImageLoadAsyncTask(mImageView);

        Drawable d = mImageView.getDrawable();
        if(d instanceof ImageLoadDrawable){
            ((ImageLoadDrawable) d).bindTask(task);
        }else{
            mImageView.setImageDrawable(new ImageLoadDrawable(mResources,loadingBitmap,task));
        }
        return task;
    }

    /**
     * For a dataPath containing ':' the key is the thumbnail with the id appended, joined by '&'
     * if the thumbnail already has a '?' and by '?' otherwise. Other paths carry both syncCacheKey
     * and photoId. Example: thumbnail "t.jpg?w=1" with _id 7 gives "t.jpg?w=1&syncCacheKey=7",
     * while dataPath "/p/a.jpg", syncCacheKey "k" and _id 7 give
     * "/p/a.jpg?syncCacheKey=k&photoId=7".
     */
    private String buildImageKey(ImageInfo imageInfo){
        StringBuilder sb = new StringBuilder();
        if(imageInfo.dataPath.indexOf(":")!=-1){
            if (imageInfo.thumbnail!=null && imageInfo.thumbnail.indexOf("?")!=-1) {
                sb.append(imageInfo.thumbnail).append("&");
                sb.append("syncCacheKey=").append(imageInfo._id);
            } else {
                sb.append(imageInfo.thumbnail).append("?");
                sb.append("syncCacheKey=").append(imageInfo._id);
            }
        }else{
            sb.append(imageInfo.dataPath).append("?");
            sb.append("syncCacheKey=").append(imageInfo.syncCacheKey).append("&");
            sb.append("photoId=").append(imageInfo._id);
        }

        // The trailing isvideo=true gives a video a different key from a photo with the same path
        // and id.
        if(imageInfo instanceof VideoImageInfo) {
            sb.append("&");
            sb.append("isvideo=").append("true");
        }
        return sb.toString();
    }

    /**
     * Placeholder drawable that records which task is loading for its view; the reference is weak,
     * so the drawable alone does not keep a task alive.
     */
    public static class ImageLoadDrawable extends BitmapDrawable{
        private WeakReference<ImageLoadAsyncTask> bitmapWorkerTaskReference;

        public ImageLoadDrawable(Resources res, Bitmap b,
                                 ImageLoadAsyncTask task) {
            super(res, b);
            bitmapWorkerTaskReference = new WeakReference<ImageLoadAsyncTask>(task);
        }

        public ImageLoadAsyncTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }

        public void bindTask(ImageLoadAsyncTask task){
            bitmapWorkerTaskReference = new WeakReference<ImageLoadAsyncTask>(task);
        }

    }
    /**
     * Returns true when a new load may start: no task is bound, the bound task has no key yet, or
     * it has a different key, in which case it is cancelled. A task gets its key only in
     * doInBackground, so one still waiting in the pool is not cancelled here and is simply
     * superseded when a new task is bound.
     */
    public boolean cancelPotentialWork(String url, ImageView imageView) {
        ImageLoadAsyncTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
        if(bitmapWorkerTask ==null) {
            return true;
        }else {
            String bitmapUrl = bitmapWorkerTask.imageKey;
            if(bitmapUrl==null){
                return true;
            }
            if(!bitmapUrl.equals(url)) {
                bitmapWorkerTask.cancel(true);
                return true;
            }
            return false;
        }

    }

    private ImageLoadAsyncTask getBitmapWorkerTask(ImageView imageView){
        if(imageView==null){
            return null;
        }else{
            Drawable d = imageView.getDrawable();
            if(d instanceof ImageLoadDrawable){
                return ((ImageLoadDrawable) d).getBitmapWorkerTask();
            }
            return null;
        }

    }

    /**
     * Holds the view weakly so a pending load does not keep a discarded view alive.
     */
    private class ImageLoadAsyncTask extends AsyncTask<Object, Void, Bitmap>{
        private final WeakReference<ImageView> imageViewReference;
        private String imageKey;
        public ImageLoadAsyncTask(ImageView imageView){
            imageViewReference = new WeakReference<ImageView>(imageView);
        }
        @Override
        protected Bitmap doInBackground(Object... params) {
            imageKey = (String) params[0];
            Bitmap bitmap = null;
            Object bObject = mediaManager.getImage(
                    imageKey, userName, null).get("bitmap");
            // A missing "bitmap" entry yields null, which onPostExecute ignores; a non-null value
            // that is not a Bitmap is replaced by the default photo.
            if (bObject != null) {
                if (bObject instanceof Bitmap) {
                    bitmap = (Bitmap) bObject;
                }else{
                    Drawable defaultPhotoDrawable = mContext.getResources().getDrawable(R.drawable.v4_default_photo);
                    bitmap = ImageUtils.drawableToBitmap(defaultPhotoDrawable);
                }
            }
            return bitmap;
        }
        @Override
        protected void onPostExecute(Bitmap bitmap){
            if(imageViewReference==null||bitmap==null){
                return;
            }
            ImageView imageView = imageViewReference.get();
            if(imageView==null){
                return;
            }
            // The result is applied only if the view still points at a task with this same key, so
            // a view rebound to another image keeps its newer content.
            ImageLoadAsyncTask task = getBitmapWorkerTask(imageView);
            if(task == null||task.imageKey==null||!task.imageKey.equals(imageKey)){
                return;
            }
            imageView.setImageBitmap(bitmap);
        }
    }

}
