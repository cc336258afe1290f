/*
 * ImageView that loads a drawable for a URL with LaxImage.LoadTask on AsyncTask's thread pool and
 * applies it on the main thread through a Handler message. A fetch runs only while the view is
 * attached: detaching cancels it, and attaching starts it again for the stored URL. Setting any
 * other image or background clears the URL and cancels the fetch. Applying the loaded drawable
 * does the same, so each result is shown once.
 */
package com.lenovo.leos.cloud.sync.UIv5.view;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.lenovo.base.lib.img.LaxImage;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;

public class RemoteImageView extends AppCompatImageView {
    private static final int WHAT = 10343;
    private volatile String urlReference;
    private volatile RemoteDrawableFetch asyncTask;
    private volatile boolean isAttached = false;

    public RemoteImageView(Context context) {
        super(context);
    }

    public RemoteImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public RemoteImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        isAttached = false;
        if (asyncTask != null) asyncTask.cancel();
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        isAttached = true;
        FetchAsync();
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        cancel();
    }

    @Override
    public void setBackgroundDrawable(Drawable background) {
        super.setBackgroundDrawable(background);
        cancel();
    }

    @Override
    public void setBackgroundResource(int resid) {
        super.setBackgroundResource(resid);
        cancel();
    }

    @Override
    public void setImageResource(int resId) {
        super.setImageResource(resId);
        cancel();
    }

    public void setRemoteDrawableAsync(String urlReference) {
        if (urlReference == null) {
            cancel();
            return;
        }
        // Repeated requests for the current URL are ignored. A successful load clears the URL, so
        // asking for it again fetches it again.
        if (urlReference.equals(this.urlReference)) return;
        this.urlReference = urlReference;
        FetchAsync();
    }

    private void FetchAsync() {
        if (urlReference == null || !isAttached) return;
        // A new fetch starts when there is none, when the URL has changed, or when the old fetch
        // was canceled or has finished, since run marks itself canceled after posting.
        if (asyncTask == null || !asyncTask.url.equals(urlReference) || asyncTask.canceled) {
            if (asyncTask != null) asyncTask.cancel();
            asyncTask = new RemoteDrawableFetch(urlReference);
            AsyncTask.THREAD_POOL_EXECUTOR.execute(asyncTask);
        }
    }

    private void cancel() {
        urlReference = null;
        if (asyncTask != null) asyncTask.cancel();
    }

    private Handler mHandler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            // Drops stale results: the message must come from the current fetch, and that fetch's
            // URL must still be the requested one.
            if (msg.what == WHAT && msg.obj == asyncTask && asyncTask.url.equals(urlReference)
                    && asyncTask.result != null) {
                // This call goes through the override, which runs cancel() and clears
                // urlReference.
                RemoteImageView.this.setImageDrawable(asyncTask.result);
                msg.obj = null;
            }
        }
    };

    private class RemoteDrawableFetch implements Runnable {
        private volatile boolean canceled = false;
        private LaxImage.LoadTask loadTask;
        private String url;
        private volatile Drawable result;

        public RemoteDrawableFetch(String url) {
            this.url = url;
        }

        void cancel() {
            canceled = true;
            try {
                // Removes the task if it is still queued. The cast fails on an executor that is
                // not a ThreadPoolExecutor, and that failure is only logged.
                BlockingQueue<Runnable> queue = ((ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR).getQueue();
                queue.remove(this);
            } catch (Exception e) {
                LogUtil.w("RemoteImageView", "remove from Queue " + e);
            }
            if (loadTask != null) {
                loadTask.doCancel();
            }
            // Removes every pending WHAT message on this handler, not only this task's.
            mHandler.removeMessages(WHAT);
        }

        @Override
        public void run() {
            // Checked before and after the blocking load, so a cancel during either stage stops
            // the result from being posted.
            if (canceled) return;
            loadTask = new LaxImage.LoadTask(url, null);
            Drawable drawable = loadTask.call();

            if (canceled) return;
            result = drawable;
            mHandler.obtainMessage(WHAT, this).sendToTarget();
            canceled = true;
        }
    }

}
