/*
 * Loads app icons into ImageViews, first from an in-memory drawable cache and otherwise through a
 * background task that tries, in turn, the downloaded icon file on disk, the icon of a locally
 * installed app, and the icon URL over HTTP. loadImage checks the memory cache through
 * loadfromCatch. On a miss, loadImg asks cancelPotentialWork whether a new task is needed, then on
 * the UI thread puts an AppIconDrawable into the view that holds a weak link to the task. That
 * drawable is how later calls find the view's running task, and how onPostExecute confirms the
 * view still belongs to the same package before setting the bitmap. Successful results are cached
 * under the package name plus a fixed suffix, so the next loadImage for that package hits the
 * cache.
 */
package com.lenovo.leos.cloud.sync.appv2.util.icon;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.PixelFormat;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.widget.ImageView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.img.ImageMemCache;
import com.lenovo.base.lib.util.LeAsyncTask;
import com.lenovo.leos.cloud.lcp.common.util.IOUtil;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.AppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.model.LocalAppInfo;
import com.lenovo.leos.cloud.lcp.sync.modules.appv2.utils.LocalAppUtils;
import com.lenovo.leos.cloud.sync.common.compnent.httpclient.AndroidHttpClient;
import com.lenovo.leos.cloud.sync.common.util.BaseNetWorker;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;

import java.io.File;
import java.io.InputStream;
import java.lang.ref.WeakReference;

import org.apache.http.HttpResponse;

public class AsyncImageLoader {
    /**
     * Shared instance created lazily by getInstance, and it keeps the first caller's context.
     */
    private static AsyncImageLoader self;
    /**
     * Used for disk reads, PackageManager lookups, resources and HTTP requests, including from the
     * background task.
     */
    private Context mContext;

    public AsyncImageLoader(Context context) {
        this.mContext = context;
    }

    /**
     * Reads only the disk copy through readFile and does not consult the memory cache, so it
     * returns null when no usable icon file exists for the package.
     */
    public Bitmap getCachedImage(String pkgName) {
        Bitmap bmp = readFile(mContext, pkgName);

        if (bmp != null) {
            return bmp;
        } else {
            return null;
        }
    }

    public Bitmap getCachedImage(AppInfo info) {
        String pkgName = info.getPackageName();
        return getCachedImage(pkgName);
    }

    /**
     * Returns the first-created instance, and later context arguments are ignored once it exists.
     */
    public static AsyncImageLoader getInstance(Context context) {
        if (self == null) {
            self = new AsyncImageLoader(context);
        }
        return self;
    }

    /**
     * Rasterizes any drawable at its intrinsic size, choosing ARGB_8888 when the drawable is not
     * opaque so transparency survives, and RGB_565 otherwise to halve memory.
     */
    private Bitmap getOther(Drawable d) {
        if (d == null) {
            return null;
        }
        int w = d.getIntrinsicWidth();
        int h = d.getIntrinsicHeight();
        Bitmap bitmap = Bitmap.createBitmap(w, h,
                (d.getOpacity() != PixelFormat.OPAQUE) ? Bitmap.Config.ARGB_8888
                        : Bitmap.Config.RGB_565);
        Canvas canvas = new Canvas(bitmap);
        // setBounds is required because draw paints only inside the drawable's bounds.
        d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
        d.draw(canvas);
        return bitmap;
    }

    /**
     * Decodes the icon file stored for the package and downsamples it by file size. Files over 100
     * KB use inSampleSize 4, so a 512x512 image decodes to 128x128. Files over 35 KB use 2, and
     * smaller files decode at full size. A missing, empty or non-regular file, or any exception,
     * gives null.
     */
    public static Bitmap readFile(Context context, String packageName) {
        Bitmap bitmap = null;
        try {
            File file = LocalAppUtils.getDownloadAppIconFile(packageName);
            if (file.exists() && file.isFile()) {
                if (file.length() > 0) {
                    if (file.length() > 100 * 1024) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = 4;
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                    } else if (file.length() > 35 * 1024) {
                        BitmapFactory.Options opts = new BitmapFactory.Options();
                        opts.inSampleSize = 2;
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath(), opts);
                    } else {
                        bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.e(e);
        }
        return bitmap;
    }

    /**
     * When fromapp is true and the app is installed, its own icon is shown while the task runs
     * instead of the placeholder.
     */
    public void loadImage(final AppInfo appInfo, final ImageView imageView, final Bitmap placeHolderBitmap, final boolean fromapp) {
        if (loadfromCatch(appInfo, imageView)) {
            return;
        }
        loadImg(appInfo, imageView, placeHolderBitmap, fromapp);
    }

    public void loadImage(final AppInfo appInfo, final ImageView imageView, final Bitmap placeHolderBitmap) {
        if (loadfromCatch(appInfo, imageView)) {
            return;
        }
        loadImg(appInfo, imageView, placeHolderBitmap, false);
    }

    /**
     * On a cache hit, sets the cached drawable on the UI thread, posting the call when running off
     * it, and skips the set if the view already shows that drawable. It then cancels any task
     * still attached to the view, so the task's later result cannot replace the cached icon.
     * Returns true on a hit so the caller stops.
     */
    private boolean loadfromCatch(final AppInfo appInfo, final ImageView imageView) {
        // onPostExecute builds the same key when storing results, so the two must stay identical.
        String key = appInfo.getPackageName() + "+2131361979";
        final Drawable cacheDraw = ImageMemCache.getCachedDrawable(key);
        if (cacheDraw != null) {
            if (ThreadUtil.isUiThread()) {
                if (cacheDraw != imageView.getDrawable()) {
                    imageView.setImageDrawable(cacheDraw);
                }
            } else {
                ThreadUtil.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if (cacheDraw != imageView.getDrawable()) {
                            imageView.setImageDrawable(cacheDraw);
                        }
                    }
                });
            }

            ImageLoadAsyncTask task = getBitmapWorkerTask(imageView);
            LogUtil.d("iconLoader", "iconLoader-hit cache");
            if (task != null) {
                task.cancel(true);
                LogUtil.d("iconLoader", "cancel cached task");
            }
            return true;
        }
        return false;
    }

    /**
     * Starts work only when cancelPotentialWork allows it. View updates and task.execute run
     * inside one runnable posted to the UI thread. If fromapp and the installed icon loaded, the
     * view shows that icon and carries no task link, so onPostExecute finds no matching task and
     * leaves the icon in place, though the result is still cached.
     */
    private void loadImg(final AppInfo appInfo, final ImageView imageView, final Bitmap placeHolderBitmap, final boolean fromapp) {
        if (cancelPotentialWork(appInfo.getPackageName(), imageView)) {
            ThreadUtil.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        final ImageLoadAsyncTask task = new ImageLoadAsyncTask(imageView, placeHolderBitmap);
                        Drawable drawable = loadImageFromApp(mContext, appInfo.getPackageName());
                        final AppIconDrawable downloadedDrawable = new AppIconDrawable(mContext.getResources(), placeHolderBitmap, task);

                        LogUtil.d("iconLoader", "iconLoader--loadImageFromApp" + fromapp + "," + (drawable != null) + ",pk=" + appInfo.getPackageName());
                        if (drawable != null && fromapp) {
                            imageView.setImageDrawable(drawable);
                        } else {
                            imageView.setImageDrawable(downloadedDrawable);
                        }
                        LogUtil.d("iconLoader", "start task");
                        task.execute(appInfo);
                    } catch (Throwable e) {
                        LogUtil.e(e);
                    }
                }
            });
        }
    }

    /**
     * Asks PackageManager for the installed application's icon. An empty name, or a package that
     * is not installed (the exception is caught), yields null.
     */
    public static Drawable loadImageFromApp(Context ctx, String packageName) {
        if (TextUtils.isEmpty(packageName)) {
            return null;
        }
        try {
            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo pi = pm.getApplicationInfo(packageName, 0);
            return pi.loadIcon(pm);
        } catch (Exception e) {
            LogHelper.d("AsyncImageLoader", "loadImageFromApp", e);
        }
        return null;
    }


    /**
     * Returns true when a new task should start. That is the case when the view has no task, when
     * its task has not yet recorded an AppInfo (set only in doInBackground), or when the task is
     * for another package, which is cancelled. Returns false when the same package is already
     * loading, so repeated calls during list scrolling do not start duplicates.
     */
    public boolean cancelPotentialWork(String pkgName, ImageView imageView) {
        ImageLoadAsyncTask bitmapWorkerTask = getBitmapWorkerTask(imageView);

        if (bitmapWorkerTask == null) {
            return true;
        }

        AppInfo info = bitmapWorkerTask.appInfo;
        if (info == null) {
            return true;
        }
        if (!info.getPackageName().equals(pkgName)) {
            bitmapWorkerTask.cancel(true);
            return true;
        } else {
            return false;
        }
    }

    /**
     * Finds the task through the view's current drawable. Any other drawable type, or a task
     * already cleared from the weak reference, gives null.
     */
    private ImageLoadAsyncTask getBitmapWorkerTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof AppIconDrawable) {
                AppIconDrawable downloadedDrawable = (AppIconDrawable) drawable;
                return downloadedDrawable.getBitmapWorkerTask();
            }
        }
        return null;
    }

    /**
     * Placeholder drawable that also carries the task loading into its view, held weakly so the
     * drawable alone does not keep the task reachable.
     */
    public static class AppIconDrawable extends BitmapDrawable {
        private final WeakReference<ImageLoadAsyncTask> bitmapWorkerTaskReference;

        public AppIconDrawable(Resources res, Bitmap bitmap,
                               ImageLoadAsyncTask bitmapWorkerTask) {
            super(res, bitmap);

            bitmapWorkerTaskReference = new WeakReference<ImageLoadAsyncTask>(
                    bitmapWorkerTask);
        }

        public ImageLoadAsyncTask getBitmapWorkerTask() {
            return bitmapWorkerTaskReference.get();
        }
    }

    private class ImageLoadAsyncTask extends LeAsyncTask<Object, Void, Bitmap> {
        /**
         * Held weakly so a view that is destroyed while the icon loads can still be collected.
         */
        private final WeakReference<ImageView> imageViewReference;
        private AppInfo appInfo;
        private Bitmap defaultBitmap;

        public ImageLoadAsyncTask(ImageView imageView, Bitmap defaultBitmap) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.defaultBitmap = defaultBitmap;

        }

        /**
         * Tries the sources in order (disk file, installed app icon, network), and the first
         * non-null bitmap wins.
         */
        @Override
        protected Bitmap doInBackground(Object... params) {
            // appInfo is set here rather than in the constructor, so until the task actually runs,
            // cancelPotentialWork sees null and lets another load start.
            appInfo = (AppInfo) params[0];
            Bitmap bitmap = readFile(mContext, appInfo.getPackageName());

            if (bitmap == null) {
                bitmap = tryLoadLocalIcon(appInfo);
            }

            if (bitmap == null) {
                bitmap = tryloadCloudIcon();
            }

            return bitmap;
        }

        /**
         * Downloads the icon URL. On status 200 the ungzipped body is written to the package's
         * icon file and then read back through readFile, so the size-based downsampling applies.
         * An empty URL, a non-200 status or any exception gives null, and the stream is closed in
         * finally on every path.
         */
        private Bitmap tryloadCloudIcon() {
            String appIconUrl = appInfo.getIconUrl();
            if (TextUtils.isEmpty(appIconUrl)) {
                return null;
            }
            InputStream in = null;
            try {
                HttpResponse response = BaseNetWorker.doGetResponse(mContext,
                        appIconUrl, true);
                if (response.getStatusLine().getStatusCode() == 200) {
                    in = AndroidHttpClient.getUngzippedContent(response
                            .getEntity());
                } else {
                    return null;
                }
                long iconSize = IOUtil.write(in, LocalAppUtils.getDownloadAppIconFile(appInfo.getPackageName()), true);
                if (iconSize == -1) {
                    // saving the icon failed, decode what the stream still holds
                    return BitmapFactory.decodeStream(in);
                } else {
                    return readFile(mContext, appInfo.getPackageName());
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                IOUtil.close(in);
            }
            return null;
        }

        /**
         * Only LocalAppInfo supplies a drawable, so other AppInfo types return null. For a
         * StateListDrawable the drawable for the current state decides the path: a bitmap is
         * returned directly, while a nine-patch leads to rasterizing the whole list drawable
         * through getOther.
         */
        private Bitmap tryLoadLocalIcon(AppInfo appInfo) {
            try {
                if (appInfo instanceof LocalAppInfo) {
                    Drawable dw = ((LocalAppInfo) appInfo).getIcon(mContext);
                    if (dw == null) {
                        return null;
                    }
                    if (dw instanceof StateListDrawable) {
                        StateListDrawable sd = (StateListDrawable) dw;
                        Drawable d = sd.getCurrent();
                        if (d instanceof NinePatchDrawable) {
                            return getOther(dw);
                        } else {
                            return ((BitmapDrawable) d).getBitmap();
                        }
                    }
                    if (dw instanceof BitmapDrawable) {
                        return ((BitmapDrawable) dw).getBitmap();
                    } else {
                        return getOther(dw);
                    }
                }
            } catch (Exception e) {
                LogUtil.w(e);
            }
            return null;
        }

        /**
         * A non-null result is cached under the key loadfromCatch reads. A null result falls back
         * to defaultBitmap, which is not cached.
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            if (imageViewReference != null) {
                final ImageView imageView = imageViewReference.get();
                if (bitmap != null) {
                    ImageMemCache.cacheDrawable(appInfo.getPackageName() + "+2131361979", new BitmapDrawable(bitmap));
                } else {
                    bitmap = defaultBitmap;
                }

                if (imageView != null) {
                    final ImageLoadAsyncTask bitmapWorkerTask = getBitmapWorkerTask(imageView);
                    // The bitmap is applied only if the view's current task is for this same
                    // package, so a view reused for another app keeps that app's icon.
                    if (bitmapWorkerTask != null && bitmapWorkerTask.appInfo != null && appInfo.getPackageName().equals(bitmapWorkerTask.appInfo.getPackageName())) {
                        final Bitmap b = bitmap;
                        ThreadUtil.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                imageView.setImageBitmap(b);
                            }
                        });
                    }
                }
            }
        }
    }
}
