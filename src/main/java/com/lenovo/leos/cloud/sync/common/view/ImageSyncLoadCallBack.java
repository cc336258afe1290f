/*
 * Receives the result of an image load and puts the bitmap into a view found by tag inside a row
 * view, either as its image or as its background. On success it writes to the view directly when
 * already on the main thread, and otherwise hands the same work to ThreadUtil.runOnUiThread. On
 * failure it asks the subclass to reload, but only when retry is enabled and at most MAX_LEVEL
 * times per callback, counted in level. Because the target is looked up by tag, a result that
 * arrives after the row has given that tag away is not applied.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ImageView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.lcp.sync.modules.photo.domain.ImageInfo;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.ThreadUtil;
import com.lenovo.leos.cloud.sync.photo.task.ImageLoadTask;

public abstract class ImageSyncLoadCallBack implements ImageLoadTask.LoadCallBack {
    private static final String TAG = "ImageSyncLoadCallBack";
    /**
     * Every constructor starts level here; onFail raises it by one for each reload it requests.
     */
    public static final int ROOT_LEVEL = 0;
    /**
     * Reload limit: with level starting at 0, onFail calls reloadImage at most twice, once at
     * level 0 and once at level 1.
     */
    public static final int MAX_LEVEL = 2;
    private int level;
    private View rowView;
    /**
     * Tag of the target view searched for under rowView; the view found must be an ImageView or
     * the cast in onSuccess fails.
     */
    private Object viewTag;
    private boolean isBackgroud;// 是否设置为背景图
    private boolean isRetry;
    /**
     * One of the CallBackType values, or 0 when a constructor without it is used; 0 matches none
     * of them.
     */
    private int callBackType = 0;
    /**
     * When set, its _id is stored on the target view under R.id.image_loaded_id_tag once the
     * bitmap is applied; null skips that step.
     */
    private ImageInfo imageInfo;

    public static class CallBackType {
        public static final int PHOTOGRAPH = 1;
        public static final int PHOTOALBUM = 2;
        public static final int PHOTOCLUDE = 3;
        public static final int PHOTO_CLOUD_ALL = 4;
    }

    /**
     * All other constructors delegate here, passing false, 0 or null for the arguments they omit.
     */
    public ImageSyncLoadCallBack(View rowView, Object viewTag, boolean isBackgroud, boolean isRetry, int callBackType, ImageInfo imageInfo) {
        this.rowView = rowView;
        this.viewTag = viewTag;
        this.level = ROOT_LEVEL;
        this.isBackgroud = isBackgroud;
        this.isRetry = isRetry;
        this.callBackType = callBackType;
        this.imageInfo = imageInfo;
    }

    public ImageSyncLoadCallBack(View rowView, Object viewTag) {
        this(rowView, viewTag, false, false, 0, null);
    }

    public ImageSyncLoadCallBack(View rowView, Object viewTag, boolean isBackgroud, boolean isRetry) {
        this(rowView, viewTag, isBackgroud, isRetry, 0, null);
    }

    public ImageSyncLoadCallBack(View rowView, Object viewTag, boolean isRetry, int callBackType) {
        this(rowView, viewTag, false, isRetry, callBackType, null);
    }

    public ImageSyncLoadCallBack(View rowView, Object viewTag, boolean isBackgroud, boolean isRetry, int callBackType) {
        this(rowView, viewTag, isBackgroud, isRetry, callBackType, null);
    }

    /**
     * Walks up from rowView through ViewGroup parents; true only if the chain ends at a parent
     * that is not a ViewGroup, false if rowView is null, has no parent, or the chain ends at null.
     */
    public boolean isAttached() {
        if (this.rowView == null) {
            return false;
        }
        ViewParent parent = this.rowView.getParent();
        if (parent == null) {
            return false;
        }
        while (parent != null && parent instanceof ViewGroup) {
            parent = parent.getParent();
        }
        if (parent == null) {
            return false;
        }
        return true;
    }

    @Override
    public void onSuccess(final Bitmap bitmap) {
        if (isUiThread()) {
            // findViewWithTag searches rowView and its descendants; null means no view carries
            // this tag now, so nothing is set.
            View imageView = rowView.findViewWithTag(viewTag);
            if (imageView != null) {
                if (isBackgroud) {
                    ((ImageView) imageView).setBackgroundDrawable(new BitmapDrawable(bitmap));
                } else {
                    ((ImageView) imageView).setImageBitmap(bitmap);
                }
                if (imageInfo != null) {
                    imageView.setTag(R.id.image_loaded_id_tag, imageInfo._id);
                }
                if (callBackType == CallBackType.PHOTOGRAPH) {
                }
            }
        } else {
            // Off the main thread a view may not be touched directly, so the update is posted
            // instead.
            updateImage(rowView, bitmap);
        }
    }

    private void updateImage(final View rowView, final Bitmap bitmap) {
        ThreadUtil.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                View imageView = rowView.findViewWithTag(viewTag);
                if (imageView != null) {
                    if (isBackgroud) {
                        ((ImageView) imageView).setBackgroundDrawable(new BitmapDrawable(bitmap));
                    } else {
                        ((ImageView) imageView).setImageBitmap(bitmap);
                    }
                    if (imageInfo != null) {
                        imageView.setTag(R.id.image_loaded_id_tag, imageInfo._id);
                    }
                }
                if (callBackType == CallBackType.PHOTOGRAPH || callBackType == CallBackType.PHOTOALBUM) {
                } else if (callBackType == CallBackType.PHOTO_CLOUD_ALL) {
                }
            }
        });
    }

    private boolean isUiThread() {
        // Compares the current thread's id with the id of the main Looper's thread.
        return Thread.currentThread().getId() == Looper.getMainLooper().getThread().getId();
    }

    @Override
    public void onFail(String reason) {
        LogUtil.d(TAG, "Image load Failed!");
        // With retry off, a failure is only logged.
        if (!isRetry) {
            return;
        }
        // Once level reaches MAX_LEVEL, further failures are only logged.
        if (level < MAX_LEVEL) {
            reloadImage();
            level++;
        }
    }

    /**
     * Called by onFail to start another load attempt; the subclass decides how.
     */
    protected abstract void reloadImage();
}
