/*
 * Finds a sliding drawer inside a container of the activity and drives the two panels it holds, a
 * progress view and a finished view. The constructor passes the same flag to both panels so their
 * wording matches. progress, finished and cancel switch panel visibility so that at most one panel
 * is visible. show opens the drawer and close animates it shut and hides both panels, each acting
 * only when the drawer's open state calls for it.
 */
package com.lenovo.leos.cloud.sync.file.fragment;

import android.app.Activity;
import android.view.View;
import android.widget.PopupWindow;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.compnent.MultiDirectionSlidingDrawer;

/**
 * 将底部隐藏view提取出来，所有相关操作均到此view进行。
 */
public class DocumentSlidingDrawer {

	private MultiDirectionSlidingDrawer mDrawer;
	private DocumentProgressView progressView;
	private DocumentFinishedView finishedView;

	/**
	 * resPopupWindow is the container's id in the activity and drawer the drawer's id inside it;
	 * the panels must carry the ids contentProgress and contentAfter, or the setFlag calls below
	 * hit null.
	 */
	public DocumentSlidingDrawer(Activity context, int resPopupWindow,
			int drawer, boolean flag) {
		mDrawer = (MultiDirectionSlidingDrawer) context.findViewById(
				resPopupWindow).findViewById(drawer);

		mDrawer.setOnDrawerScrollListener(onDrawerScrollListener);
		mDrawer.setOnDrawerCloseListener(onDrawerCloseListener);

		progressView = (DocumentProgressView) mDrawer
				.findViewById(R.id.contentProgress);
		finishedView = (DocumentFinishedView) mDrawer
				.findViewById(R.id.contentAfter);

		progressView.setFlag(flag);
		finishedView.setFLag(flag);
	}

	/**
	 * isProgress and isFinished read visibility, so they reflect whichever of progress, finished,
	 * cancel or close ran last.
	 */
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

	public void show() {
		if (!mDrawer.isOpened()) {
			mDrawer.animateOpen();
		}
	}

	public void cancel() {
		progressView.setVisibility(View.GONE);
		finishedView.setVisibility(View.GONE);
	}

	public void close() {
		if (mDrawer.isOpened()) {
			mDrawer.animateClose();
			progressView.setVisibility(View.GONE);
			finishedView.setVisibility(View.GONE);
		}
	}

	public void setOnDismissListener(PopupWindow.OnDismissListener onDismissListener) {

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

}
