/*
 * Shows contact photos in views by loading them off the UI thread through two cache levels: a
 * memory LRU cache of decoded bitmaps keyed by the contact's toString, and a disk LRU cache under
 * the app files directory keyed by the MD5 hex of that string. One process-wide instance owns both
 * caches and a bounded thread pool. loadContactPhoto draws a memory hit at once; otherwise it
 * starts an ImageDownloadTask, which tries memory, then disk, then downloads into the disk cache
 * or reads the local contact photo. The task caches the bitmap in memory and draws it only if the
 * view's image tag still names that contact.
 */
package com.lenovo.leos.cloud.sync.contact.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.view.View;
import android.widget.ImageView;

import androidx.collection.LruCache;

import com.jakewharton.disklrucache.DiskLruCache;
import com.lenovo.leos.cloud.lcp.common.exception.ClientDbException;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamDownloaderPool;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.cloud.task.photostream.PhotoStreamDownloaderV2;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.dao.po.RawContact;
import com.lenovo.leos.cloud.lcp.sync.modules.contact.util.BizFactory;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.contact.task.vo.V5RecyclableContact;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

public class ContactPhotoAsyncLoader {
    private static final boolean DEBUG = false;

    private static final String          TAG                     = "ContactPhotoAsyncLoader";

    /**
     * Passed as the byte limit to DiskLruCache.open, which evicts the least recently used entries
     * beyond it.
     */
    private static final int             DISK_CACHE_DEFAULT_SIZE = 1024 * 1024 * 20;                                      // 20MB;
    /**
     * Measured in bytes because sizeOf returns each bitmap's byte size, so this caps decoded
     * bitmap memory rather than the number of entries.
     */
    private static final int             MEM_CACHE_DEFAULT_SIZE  = 1024 * 1024 * 10;                                      // 10MB
    /**
     * Built lazily by getInstance from the application context, so the singleton holds no
     * activity.
     */
    private static       ContactPhotoAsyncLoader instance;
    /**
     * Stays null if opening fails; the disk steps then throw inside doInBackground, whose catch
     * makes the task return null.
     */
    private              DiskLruCache    diskCache;
    private              LruCache<String, Bitmap> memCache;
    private              Context         context;
    /**
     * The pool has 3 core threads and at most 5 threads; idle threads, core ones included, end
     * after 30 seconds.
     */
    private static final int             CORE_POOL_SIZE          = 3;

    private static final int             MAXIMUM_POOL_SIZE       = 5;
    private static final int             KEEP_ALIVE_SECONDS      = 30;
    private ThreadPoolExecutor mExecutorService;

    /**
     * Static, so thread numbering starting at 1 continues across every loader built.
     */
    private static final ThreadFactory sThreadFactory = new ThreadFactory() {
        private final AtomicInteger mCount = new AtomicInteger(1);

        public Thread newThread(Runnable r) {
            return new Thread(r, "AsyncTask #" + mCount.getAndIncrement());
        }
    };

    /**
     * Holds up to 128 waiting loads; threads beyond the core 3 are only added once the queue is
     * full.
     */
    private static final BlockingQueue<Runnable> sPoolWorkQueue =
            new LinkedBlockingQueue<Runnable>(128);

    private ContactPhotoAsyncLoader(Context context) {
        this.context = context;
        initMemCache();
        initDiskLruCache();
        mExecutorService =
                new ThreadPoolExecutor(CORE_POOL_SIZE, MAXIMUM_POOL_SIZE, KEEP_ALIVE_SECONDS,
                        TimeUnit.SECONDS, sPoolWorkQueue, sThreadFactory);
        mExecutorService.allowCoreThreadTimeOut(true);
        // When the queue is full and all 5 threads are busy, the oldest waiting load is dropped to
        // admit the newest; a dropped task never reaches onPostExecute, so its view keeps what
        // onPreExecute set.
        mExecutorService.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardOldestPolicy());
    }

    /**
     * Synchronized so that concurrent first calls build a single instance; the context passed on
     * later calls is ignored.
     */
    public static  synchronized ContactPhotoAsyncLoader getInstance(Context context) {
        if (instance == null) {
            instance = new ContactPhotoAsyncLoader(context.getApplicationContext());
        }
        return instance;
    }

	/**
	 * The singleton keeps this executor, so later loads still run onPreExecute but are then handed
	 * to the discard policy, which drops them once the executor is shut down.
	 */
	public void destroyThreadPool(){
		if (mExecutorService != null) {
			mExecutorService.shutdown();
		}
	}

    private void initMemCache() {
        memCache = new LruCache<String, Bitmap>(MEM_CACHE_DEFAULT_SIZE) {

            @Override
            protected int sizeOf(String key, Bitmap bitmap) {
                // Android KitKat introduced a new method called
                // getAllocationByteCount(). It tells you how much memory a
                // Bitmap has allocated.In previous versions, there was no built
                // in Android API method but the getByteCount() method would
                // return the right value.So if you're running a version of
                // Android below KitKat but >= HoneyComb, you can fallback on the
                // usual getByteCount() which will return you a Bitmap size using
                // allocated memory.

                if (Build.VERSION.SDK_INT >= 19) {return bitmap.getAllocationByteCount();} else {
                    return bitmap.getByteCount();
                }

            }

            @Override
            protected void entryRemoved(boolean evicted, String key, Bitmap oldValue,
                    Bitmap newValue) {
                super.entryRemoved(evicted, key, oldValue, newValue);
            }

        };
    }

    private void initDiskLruCache() {
        try {
            File cacheDir = this.getDiskCacheDir(context, "bitmap");
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            // Opened with the app version code, so after an update DiskLruCache discards earlier
            // entries, and with one value per entry holding the photo bytes.
            diskCache = DiskLruCache.open(cacheDir, getAppVersion(context), 1,
                    DISK_CACHE_DEFAULT_SIZE);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    private Bitmap getBitmapFromMem(String key) {
        return memCache.get(key);
    }

    private void putBitmapToMem(String key, Bitmap bitmap) {
        memCache.put(key, bitmap);
    }

    private Bitmap getBitmapFromDisk(V5RecyclableContact recyclerableContact) {
        try {
            // DiskLruCache keys may only use lowercase letters, digits, dash and underscore, so
            // the toString used as the memory key is hashed here.
            String key = hashKeyForDisk(recyclerableContact.toString());
            DiskLruCache.Snapshot snapShot = diskCache.get(key);
            if (snapShot != null) {
                InputStream is = snapShot.getInputStream(0);
                BitmapFactory.Options options = new BitmapFactory.Options();
                options.inPreferredConfig = Bitmap.Config.RGB_565;
                // RGB_565 with sample size 4 turns a 400x400 photo into 100x100 at 2 bytes per
                // pixel, which is 20000 bytes instead of 640000 for full ARGB_8888.
                options.inSampleSize = 4;
                Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                snapShot.close();
                return bitmap;
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    private boolean needLoadTask(View view, V5RecyclableContact item) {
        boolean needLoadTask = true;
        // On a memory hit the photo is drawn synchronously and the view is tagged with this
        // contact, so a pending task for an older contact on the same view finds a different tag
        // and does not overwrite it.
        Bitmap cache = getBitmapFromMem(item.toString());
        if (cache != null) {
            view.setTag(R.id.image_tag, item.toString());
            if (view instanceof ImageView) {
                ((ImageView) view).setImageBitmap(cache);
            } else {
                view.setBackgroundDrawable(new BitmapDrawable(cache));
            }
            view.setVisibility(View.VISIBLE);
            needLoadTask = false;
        }
        return needLoadTask;
    }

    /**
     * Returns null when nothing is started: for a null item, for an item with no download
     * descriptor and cid -1 (which leaves the view untouched), or for a memory hit; otherwise it
     * returns the running task, which callers can cancel.
     */
    public AsyncTask loadContactPhoto(View view, V5RecyclableContact item) {
        AsyncTask task = null;
        if (item == null || (item.downloadMimeItem == null && item.cid == -1)) {} else {
            boolean needLoadTask = needLoadTask(view, item);
            if (needLoadTask) {
                ImageDownloadTask imageLoadTask = new ImageDownloadTask(view, item);
                task = imageLoadTask.executeOnExecutor(mExecutorService);
            }
        }
        return task;
    }

    /*
     * 设置显示联系人图片
     */
    public AsyncTask loadContactPhoto(View view, V5RecyclableContact item, Bitmap defaultBitmap) {
        // Same as the two-argument form, except that the task shows defaultBitmap in onPreExecute
        // while loading.
        AsyncTask task = null;
        if (item == null || (item.downloadMimeItem == null && item.cid == -1)) {} else {
            boolean needLoadTask = needLoadTask(view, item);
            if (needLoadTask) {
                ImageDownloadTask imageLoadTask =
                        new ImageDownloadTask(view, item, defaultBitmap);
                task = imageLoadTask.executeOnExecutor(mExecutorService);
            }
        }
        return task;
    }

    private File getDiskCacheDir(Context context, String uniqueName) {
        // Under getFilesDir the cache is not cleared by the system on low storage, as getCacheDir
        // contents may be.
        File filesDir = context.getFilesDir();
        if (!filesDir.exists()) {
            filesDir.mkdirs();
        }
        File cacheDir = new File(filesDir, uniqueName);
        return cacheDir;
    }

    /**
     * Falls back to the decimal String.hashCode, which may carry a minus sign, if MD5 is
     * unavailable; getBytes uses the default charset.
     */
    private String hashKeyForDisk(String key) {
        String cacheKey;
        try {
            final MessageDigest digest = MessageDigest.getInstance("MD5");
            digest.update(key.getBytes());
            cacheKey = bytesToHexString(digest.digest());
        } catch (NoSuchAlgorithmException e) {
            cacheKey = String.valueOf(key.hashCode());
        }
        return cacheKey;
    }

    private int getAppVersion(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(),
                    0);
            return info.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An unknown package falls back to version 1 for the disk cache.
        return 1;
    }

    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking with 0xFF turns a negative byte into 0..255, and the padding keeps two
            // lowercase digits per byte, e.g. -1 gives ff and 10 gives 0a; 16 MD5 bytes give 32
            // characters.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    /**
     * Handles one load for one view; the contact in imageUrl supplies the key for both caches and
     * for the view's image tag.
     */
    private class ImageDownloadTask extends AsyncTask<V5RecyclableContact, Integer, Bitmap> {
        private V5RecyclableContact    imageUrl;
        private View        imageView;
        private Bitmap      defaultBitmap;

        ImageDownloadTask(View imageView, V5RecyclableContact url) {
            this.imageView = imageView;
            this.imageUrl = url;
        }

        ImageDownloadTask(View imageView, V5RecyclableContact url, Bitmap bitmap) {
            this.imageView = imageView;
            defaultBitmap = bitmap;
            this.imageUrl = url;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Bitmap b = getBitmapFromMem(imageUrl.toString());
            // Runs on the UI thread. If the view is already tagged with this contact and memory
            // has the photo, it draws the photo and cancels, so the background step never starts
            // and onCancelled runs instead of onPostExecute.
            if(imageView.getTag(R.id.image_tag)!=null&&((imageView.getTag(R.id.image_tag)).equals(imageUrl.toString()))&&b!=null){
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageBitmap(b);
                } else {
                    imageView.setBackgroundDrawable(new BitmapDrawable(b));
                }
                imageView.setVisibility(View.VISIBLE);
                cancel(false);
                return;
            }
            // 设置tag，让getView识别
            imageView.setTag(R.id.image_tag, imageUrl.toString());
            // The tag set above claims the view for this contact, so older tasks on the same
            // reused view skip drawing in onPostExecute; without a default bitmap the view keeps
            // its previous picture until the result arrives.
            if (defaultBitmap != null) {
                if (imageView instanceof ImageView) {
                    ((ImageView) imageView).setImageBitmap(defaultBitmap);
                } else {
                    imageView.setBackgroundDrawable(new BitmapDrawable(defaultBitmap));
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // Clearing these fields releases the view and contact held by a cancelled task.
            imageUrl = null;
            imageView = null;
        }

        private boolean checkCancel() {
            // Thread.interrupted clears the interrupt flag, so a cancel(true) interrupt is seen
            // once here, while isCancelled keeps later checks true.
            if (isCancelled() || Thread.interrupted()) {
                return true;
            }
            return false;
        }

        @Override
        protected Bitmap doInBackground(V5RecyclableContact... params) {
            // Checks memory, then disk, then the source, testing for cancellation before each slow
            // step so a cancelled load stops early.
            if (imageUrl == null) {return null;}
            try {
                // 取内存缓存
                if (checkCancel()) {return null;}
                Bitmap bitmap = getBitmapFromMem(imageUrl.toString());
                if (bitmap != null) {
                    return bitmap;
                }
                if (checkCancel()) {return null;}
                // 取磁盘缓存
                bitmap = getBitmapFromDisk(imageUrl);
                if (bitmap != null) {
                    putBitmapToMem(imageUrl.toString(), bitmap);
                    return bitmap;
                }
                if (checkCancel()) {return null;}
                // A downloadable contact is written to the disk cache first and then decoded from
                // disk, so the cache keeps the full downloaded bytes and only the decoded copy is
                // downsampled.
                if (imageUrl.downloadMimeItem != null) {
                    String key = hashKeyForDisk(imageUrl.toString());
                    // 下载
                    DiskLruCache.Editor editor = diskCache.edit(key);
                    // edit returns null while another edit of this key is open, e.g. two tasks for
                    // one contact; the download is then skipped and the disk read below returns
                    // whatever is committed, possibly nothing.
                    if (editor != null) {
                        OutputStream os = editor.newOutputStream(0);
                        boolean downloadSuccess = downloadUrlToStream(imageUrl, os);
                        // commit publishes the entry only on success; abort discards any partly
                        // written bytes.
                        if (downloadSuccess) {
                            editor.commit();
                        } else {
                            editor.abort();
                        }
                    }
                    // Flushing writes the journal so the new entry survives a restart.
                    diskCache.flush();
                    if (checkCancel()) {return null;}
                    // 取磁盘缓存
                    bitmap = getBitmapFromDisk(imageUrl);

                } else if (imageUrl.cid != -1) {
                    // Otherwise the local raw contact id leads to the contact id whose photo
                    // stream is decoded with the same 565 and sample-size-4 settings; this path
                    // never writes the disk cache.
                    RawContact rawContact =
                            BizFactory.newRawContactDao().queryRawContact((int) imageUrl.cid);
                    if (checkCancel()) {return null;}
                    if (rawContact != null) {
                        InputStream inputStream = com.lenovo.leos.cloud.lcp.sync.modules.contact.util.ContactPhotoProxy
                                .openContactPhotoInputStream(context, rawContact.contactId, true);
                        try {
                            if (checkCancel()) {return null;}
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inPreferredConfig = Bitmap.Config.RGB_565;
                            options.inSampleSize = 4;
                            // decodeStream returns null for a null or undecodable stream, which
                            // gives no photo.
                            bitmap = BitmapFactory.decodeStream(inputStream, null, options);
                        } finally {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        }
                    }
                }
                if (checkCancel()) {return null;}
                // Both sources end here; caching the bitmap lets needLoadTask answer the next
                // request for this contact without a task.
                if (bitmap != null) {
                    putBitmapToMem(imageUrl.toString(), bitmap);
                }
                if (checkCancel()) {return null;}
                return bitmap;
            } catch (Exception e) {
                // Any failure ends with null, which onPostExecute ignores, leaving the default or
                // previous picture.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Bitmap bitmap) {
            super.onPostExecute(bitmap);
            if (bitmap != null) {
                // Runs on the UI thread and draws only while the tag still names this contact, so
                // a view rebound in the meantime keeps its new content.
                if (imageView.getTag(R.id.image_tag) != null && (imageView.getTag(R.id.image_tag)).equals(imageUrl.toString())) {
                    System.currentTimeMillis();
                    if (imageView instanceof ImageView) {
                        ((ImageView) imageView).setImageDrawable(new BitmapDrawable(bitmap));
                    } else {
                        final Drawable dr = new BitmapDrawable(bitmap);
                        imageView.setBackgroundDrawable(dr);
                    }
                    imageView.setVisibility(View.VISIBLE);
                }
            }

        }

        private boolean downloadUrlToStream(final V5RecyclableContact item, final OutputStream outputStream) {
            // Downloads just this contact's descriptor; the visitor writes the delivered bytes to
            // the cache stream, then flushes and closes it.
            PhotoStreamDownloaderPool downloader = new PhotoStreamDownloaderPool();
            downloader.setVisitor(new PhotoStreamDownloaderV2.AutoCommitPhotoVisitor() {

                @Override
                public void onVisit(String adler, byte[] value, PhotoStreamDownloaderV2 c) {
                    try {
                        outputStream.write(value);
                        outputStream.flush();
                        outputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            });
            List<PhotoStreamDownloaderV2.DownloadMimeItem> downloadMimeItems = new ArrayList<PhotoStreamDownloaderV2.DownloadMimeItem>();
            downloadMimeItems.add(item.downloadMimeItem);
            downloader.setPortraitList(downloadMimeItems);
            try {
                int ret = downloader.execute();
                // Only a zero result counts as success; write errors inside the visitor are
                // printed and do not change it, and a ClientDbException gives false.
                return ret == 0 ? true : false;
            } catch (ClientDbException e) {
                e.printStackTrace();
            }
            return false;
        }

    }

}
