/*
 * Finds a MultiDirectionSlidingDrawer in an activity's view and switches between the three content
 * views inside it: progress, finished and preview. preview, progress and finished each make one
 * view visible and hide the other two, while cancel and close hide all three. The constructor
 * passes the flag to the progress and finished views and the activity to the preview view. show
 * and close animate the drawer only when its open state differs from the one asked for.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.MultiDirectionSlidingDrawer;

public class PopupSlidingDrawer {
    private MultiDirectionSlidingDrawer mDrawer;

    private PhotoProgressView progressView;
    private PhotoFinishedView finishedView;
    private PhotoPreviewView previewView;

    /**
     * resId names the view that holds the drawer and drawerId names the drawer inside it. All
     * three content ids must exist under the drawer, or the setup calls below fail.
     */
    public PopupSlidingDrawer(Activity context, int resId, int drawerId, boolean flag) {
        View conent = context.findViewById(resId);
        mDrawer = (MultiDirectionSlidingDrawer)conent.findViewById(drawerId);

        mDrawer.setOnDrawerScrollListener(onDrawerScrollListener);
        mDrawer.setOnDrawerCloseListener(onDrawerCloseListener);

        progressView = (PhotoProgressView) mDrawer.findViewById(R.id.contentProgress);
        finishedView = (PhotoFinishedView) mDrawer.findViewById(R.id.contentAfter);
        previewView = (PhotoPreviewView) mDrawer.findViewById(R.id.contentPreview);

        progressView.setFlag(flag);
        finishedView.setFLag(flag);
        previewView.setActivity(context);
    }
    
    /**
     * Reports only whether the progress view is visible, not whether the drawer is open.
     */
    public boolean isProgress() {
    	return progressView.getVisibility() == View.VISIBLE;
    }
    
    public boolean isFinished() {
    	return finishedView.getVisibility() == View.VISIBLE;
    }

    public void preview() {
        previewView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        finishedView.setVisibility(View.GONE);
    }

    public void progress() {
        progressView.setVisibility(View.VISIBLE);
        finishedView.setVisibility(View.GONE);
        previewView.setVisibility(View.GONE);
    }

    public void finished() {
        finishedView.setVisibility(View.VISIBLE);
        progressView.setVisibility(View.GONE);
        previewView.setVisibility(View.GONE);
    }

    public void show() {
        if(!mDrawer.isOpened()) {
            mDrawer.animateOpen();
        }
    }

    /**
     * Hides the content without moving the drawer.
     */
    public void cancel() {
        progressView.setVisibility(View.GONE);
        finishedView.setVisibility(View.GONE);
        previewView.setVisibility(View.GONE);
    }

    /**
     * Content is hidden only when the drawer was open, right after its close animation starts.
     */
    public void close() {
        if(mDrawer.isOpened()) {
            mDrawer.animateClose();
            progressView.setVisibility(View.GONE);
            finishedView.setVisibility(View.GONE);
            previewView.setVisibility(View.GONE);
        }

    }
    
    public void setOnDismissListener(PopupWindow.OnDismissListener listener) {
    }

    public boolean isShow() {
    	return mDrawer.isOpened();
    }

    /**
     * The three getters return plain View references, so callers must cast to use the typed
     * methods.
     */
    public View getContentProgressView() {
        return progressView;
    }

    public View getContentAfterView() {
        return finishedView;
    }

    public View getContentPreviewView() {
        return previewView;
    }

    /**
     * Registered in the constructor; the callback bodies are empty.
     */
    private MultiDirectionSlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
		public void onDrawerClosed() {
		}
	};

    private MultiDirectionSlidingDrawer.OnDrawerScrollListener onDrawerScrollListener = new MultiDirectionSlidingDrawer.OnDrawerScrollListener() {

		public void onScrollStarted() {
		}

		public void onScrollEnded() {
		 }
	};
}
