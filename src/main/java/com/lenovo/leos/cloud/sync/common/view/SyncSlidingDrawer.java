/*
 * Wraps a MultiDirectionSlidingDrawer found under an anchor view and switches its content among
 * three panels: progress, finished and error. progress, finished and showErrorView each make one
 * panel visible and set the other two to GONE, while cancel and close hide all three. The is*
 * queries read back which panel is visible, and isShow reports whether the drawer is open. show
 * and close drive the drawer's open state and its own visibility.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.view.View;
import android.widget.PopupWindow;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.MultiDirectionSlidingDrawer;

public class SyncSlidingDrawer {
	
    /**
     * Empty callbacks that the constructor registers as the drawer's close and scroll listeners.
     */
    private MultiDirectionSlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
        @Override
        public void onDrawerClosed() {
        }
    };
    
    private MultiDirectionSlidingDrawer.OnDrawerScrollListener onDrawerScrollListener = new MultiDirectionSlidingDrawer.OnDrawerScrollListener() {
        @Override
        public void onScrollStarted() {
        }  
        @Override
        public void onScrollEnded() {
        }
    };
    
	private SyncProgressView progressView;
	private SyncProgressFinishView finishedView;
    private SyncErrorView errorView;
	private MultiDirectionSlidingDrawer mDrawer;
	
	
   public void setOnDrawerOpenListener(MultiDirectionSlidingDrawer.OnDrawerOpenListener onDrawerOpenListener) {
       mDrawer.setOnDrawerOpenListener(onDrawerOpenListener);
   }
	
	/**
	 * Finds the drawer by id inside the resPopupWindow view under the anchor. It then finds the
	 * three panels inside the drawer by fixed ids, and any of them with another type fails here
	 * with a ClassCastException.
	 */
	public SyncSlidingDrawer(View anchor, int resPopupWindow, int id) {
		mDrawer = (MultiDirectionSlidingDrawer) (anchor.findViewById(resPopupWindow)
				.findViewById(id));
		mDrawer.setOnDrawerScrollListener(onDrawerScrollListener);
		mDrawer.setOnDrawerCloseListener(onDrawerCloseListener);
		progressView = (SyncProgressView)mDrawer.findViewById(R.id.contentProgress);
		finishedView = (SyncProgressFinishView) mDrawer.findViewById(R.id.contentAfter);
		errorView = (SyncErrorView) mDrawer.findViewById(R.id.networkerror);
	}

	public boolean isProgress() {
		return progressView.getVisibility() == View.VISIBLE;
	}
	
	public boolean isFinished(){
		return finishedView.getVisibility() == View.VISIBLE;
	}
	
	public boolean isShowErrorView(){
		return errorView.getVisibility() == View.VISIBLE;
	}
	
	public void progress(){
		progressView.setVisibility(View.VISIBLE);
		finishedView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
	}
	
	public void finished(){
		progressView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
		finishedView.setVisibility(View.VISIBLE);
	}
	
	public void showErrorView(){
		progressView.setVisibility(View.GONE);
		finishedView.setVisibility(View.GONE);
		errorView.setVisibility(View.VISIBLE);
	}

	/**
	 * The drawer is made visible before opening, and animateOpen is skipped when the drawer is
	 * already open, so repeat calls do not open it again.
	 */
	public void show() {
		mDrawer.setVisibility(View.VISIBLE);
		if(!mDrawer.isOpened())
			mDrawer.animateOpen();
	}


	/**
	 * Hides all three panels but leaves the drawer itself visible and open.
	 */
	public void cancel() {
		progressView.setVisibility(View.GONE);
		finishedView.setVisibility(View.GONE);
		errorView.setVisibility(View.GONE);
	}

	/**
	 * The panels are hidden only when the drawer was open. The drawer itself is set to GONE in
	 * every case, even while the close animation has just started.
	 */
	public void close() {
		if (mDrawer.isOpened()) {
			mDrawer.animateClose();
			progressView.setVisibility(View.GONE);
			finishedView.setVisibility(View.GONE);
			errorView.setVisibility(View.GONE);
		}
		mDrawer.setVisibility(View.GONE);
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {
	}

	/**
	 * Reflects the drawer's open state, not its visibility, so it can differ from the panel state
	 * queries above.
	 */
	public boolean isShow() {
		return mDrawer.isOpened();
	}

	public View getContentProgressView() {
		return progressView;
	}

	public View getContentAfterView() {
		return finishedView;
	}
	
	public View getErrorView(){
		return errorView;
	}

}
