/*
 * Wraps a MultiDirectionSlidingDrawer holding two panels, progress and finished, that are switched
 * by visibility. isProgress and isFinished simply read that visibility. Both constructors find the
 * drawer inside a container view or an activity, register the scroll and close listeners, look up
 * the panels, and set each panel's bg_smooth background to tile. close hides the progress panel
 * and the drawer as soon as the close animation starts, while closeProgress only animates. The
 * close listener hides the drawer and the finished panel when a close ends while the finished
 * panel is showing.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.app.Activity;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.animation.Animation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.MultiDirectionSlidingDrawer;

public class OneKeyCloudSlidingDrawer {
	private MultiDirectionSlidingDrawer mDrawer;
	private OnekeyToCloudProgressView progressView;
	private OnekeyToCloudFinishedView finishedView;
	private LinearLayout rowsLayout;
	private MultiDirectionSlidingDrawer.OnDrawerCloseListener onDrawerCloseListener = new MultiDirectionSlidingDrawer.OnDrawerCloseListener() {
		// When the drawer has closed while the finished view is visible, the drawer and that view
		// are hidden. The finished panel therefore disappears once its close slide ends.
		@Override
		public void onDrawerClosed() {
			if (isFinished()) {
				mDrawer.setVisibility(View.GONE);
				finishedView.setVisibility(View.GONE);
			}
		}
	};
	private MultiDirectionSlidingDrawer.OnDrawerScrollListener onDrawerScrollListener = new MultiDirectionSlidingDrawer.OnDrawerScrollListener() {
		@Override
		public void onScrollStarted() {
		}

		@Override
		public void onScrollEnded() {
			System.out.println("scrollend");
		}
	};
	
	public OneKeyCloudSlidingDrawer(View contentView, int resPopupWindow, int drawerId) {
		// The container id is resolved first and the drawer id inside it; if either lookup returns
		// null, the chained call throws.
		mDrawer = (MultiDirectionSlidingDrawer)contentView.findViewById(resPopupWindow).findViewById(drawerId);
		mDrawer.setOnDrawerScrollListener(onDrawerScrollListener);
		mDrawer.setOnDrawerCloseListener(onDrawerCloseListener);

		//progress
		progressView = (OnekeyToCloudProgressView) mDrawer.findViewById(R.id.cloudcontentProgress);
		
		//finished
		finishedView = (OnekeyToCloudFinishedView)mDrawer.findViewById(R.id.one_key_cloud_finished_view);

		rowsLayout = (LinearLayout) progressView.findViewById(R.id.rows_layout);
		
		// Needs both panels to be non-null, because fixBgSmooth searches inside each of them.
		fixBgSmooth();
	}

	/**
	 * Same steps as the View constructor, except that the search starts from the activity's
	 * window.
	 */
	public OneKeyCloudSlidingDrawer(Activity activity, int resPopupWindow, int drawerId) {
		mDrawer = (MultiDirectionSlidingDrawer)activity.findViewById(resPopupWindow).findViewById(drawerId);
		mDrawer.setOnDrawerScrollListener(onDrawerScrollListener);
		mDrawer.setOnDrawerCloseListener(onDrawerCloseListener);
		
		//progress
		progressView = (OnekeyToCloudProgressView) mDrawer.findViewById(R.id.cloudcontentProgress);
		
		//finished
		finishedView = (OnekeyToCloudFinishedView) mDrawer.findViewById(R.id.one_key_cloud_finished_view);
		rowsLayout = (LinearLayout) progressView.findViewById(R.id.rows_layout);

		fixBgSmooth();
	}

	/**
	 * The state is read purely from visibility; after close, both this and isFinished can be
	 * false.
	 */
	public boolean isProgress() {
		return progressView.getVisibility() == View.VISIBLE;
	}

	public boolean isFinished() {
		return finishedView.getVisibility() == View.VISIBLE;
	}

	/**
	 * After progress or finished, exactly one of the two panels is visible.
	 */
	public void progress() {
		progressView.setVisibility(View.VISIBLE);
		finishedView.setVisibility(View.GONE);
	}

	public void finished() {
		progressView.setVisibility(View.GONE);
		finishedView.setVisibility(View.VISIBLE);
	}

	public void show() {
		// Uses open, whereas OneKeySlidingDrawer.show uses animateOpen.
		if (!mDrawer.isOpened()) {
			mDrawer.open();
		}
	}

	public void close() {
		if (mDrawer.isOpened()) {
			// The drawer is set to GONE right after animateClose is called, not when the close
			// ends; the close listener then also hides the finished panel if it is still visible.
			mDrawer.animateClose();
			progressView.setVisibility(View.GONE);
			mDrawer.setVisibility(View.GONE);
		}
	}

	public void closeProgress() {
		// Leaves the visibility of the panels and the drawer unchanged.
		if (mDrawer.isOpened()) {
			mDrawer.animateClose();
		}
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissLinstener) {
	}

	public boolean isShow() {
		return mDrawer.isOpened();
	}
	
	/**
	 * Both panels use the same bg_smooth id, and each lookup is scoped to its own panel, so each
	 * panel finds its own image.
	 */
	public void fixBgSmooth() {
		ImageView progressSmooth = (ImageView)progressView.findViewById(R.id.bg_smooth);
		ImageView finishBgsmooth = (ImageView)finishedView.findViewById(R.id.bg_smooth);
		fixBackgroundRepeat(progressSmooth);
		fixBackgroundRepeat(finishBgsmooth);
	}
	
	/**
	 * 让位图背景平铺重复
	 */
	public static void fixBackgroundRepeat(View view) {
	    if (view != null) {
	        Drawable bg = view.getBackground();
	        // Only bitmap backgrounds can tile; a null background or any other drawable type is
	        // left as it is.
	        if (bg != null && bg instanceof BitmapDrawable) {
	            BitmapDrawable bmp = (BitmapDrawable) bg;
	            bmp.mutate(); // make sure that we aren't sharing state anymore
	            bmp.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT);
	        } 
	    } 
	}
	
	public void setAnimationListener(Animation.AnimationListener animationListener) {
		mDrawer.setLayoutAnimationListener(animationListener);
	}
	
	public View getContentProgressView() {
		return progressView;
	}

	public View getContentAfterView() {
		return finishedView;
	}

	/**
	 * Changes the drawer's visibility only; the panels keep their own state.
	 */
	public void setVisibility(int visibility) {
		mDrawer.setVisibility(visibility);
	}

    public boolean isMoving() {
        return mDrawer.isMoving();
    }
}
