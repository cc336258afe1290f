/*
 * Wraps a MultiDirectionSlidingDrawer holding a progress panel and a finished panel, switched by
 * visibility. isProgress and isFinished read that visibility. The registered scroll and close
 * listeners do nothing. show opens the drawer with animation. close also hides the finished panel,
 * and cancelled hides only the progress panel.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.MultiDirectionSlidingDrawer;

public class OneKeySlidingDrawer {
	private MultiDirectionSlidingDrawer mDrawer;
	private OnekeyProgressView progressView;
	private OnekeyFinishedView finishedView;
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
	
	public OneKeySlidingDrawer(Activity activity, int resPopupWindow, int drawerId) {
		mDrawer = (MultiDirectionSlidingDrawer)activity.findViewById(resPopupWindow).findViewById(drawerId);
		mDrawer.setOnDrawerScrollListener(onDrawerScrollListener);
		mDrawer.setOnDrawerCloseListener(onDrawerCloseListener);
		// The panels are looked up inside the drawer, so both ids must be inside the drawer's
		// layout.
		progressView = (OnekeyProgressView) mDrawer.findViewById(R.id.contentProgress);
		finishedView = (OnekeyFinishedView) mDrawer.findViewById(R.id.one_key_finished_view);
	}

	public boolean isProgress() {
		return progressView.getVisibility() == View.VISIBLE;
	}

	public boolean isFinished() {
		return finishedView.getVisibility() == View.VISIBLE;
	}

	public void progress() {
		progressView.setVisibility(View.VISIBLE);
		finishedView.setVisibility(View.GONE);
	}

	public void finished() {
		progressView.setVisibility(View.GONE);
		finishedView.setVisibility(View.VISIBLE);
	}
	
	/**
	 * Leaves the finished panel as it is; after progress followed by cancelled, both isProgress
	 * and isFinished return false.
	 */
	public void cancelled(){
		progressView.setVisibility(View.GONE);
	}

	public void show() {
		if (!mDrawer.isOpened()) {
			mDrawer.animateOpen();
		}
	}

	public void close() {
		if (mDrawer.isOpened()) {
			mDrawer.animateClose();
			// The finished panel is hidden as soon as the close animation starts, while the drawer
			// itself stays visible.
			finishedView.setVisibility(View.GONE);
		}
	}

	public void closeProgress() {
		// Unlike close, this does not change either panel, so the visible panel is still there
		// when the drawer is reopened.
		if (mDrawer.isOpened()) {
			mDrawer.animateClose();
		}
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissLinstener) {
	}

	public boolean isShow() {
		return mDrawer.isOpened();
	}

	public View getContentProgressView() {
		return progressView;
	}

	public View getContentAfterView() {
		return finishedView;
	}

	/**
	 * Changes the drawer's visibility only, not the panels'.
	 */
	public void setVisibility(int visibility) {
		mDrawer.setVisibility(visibility);
	}
}
