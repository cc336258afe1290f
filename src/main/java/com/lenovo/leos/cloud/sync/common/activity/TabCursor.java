/*
 * Positions and animates a tab indicator image under a row of equal-width tabs. The constructor
 * measures the cursor bitmap, splits the screen width into itemCount slots, and centers the cursor
 * inside its slot through the image matrix. translateTo then slides the view horizontally between
 * slot positions and records the new index. initCursorSize must run before initOffset, because the
 * centering offset needs the cursor width.
 */
package com.lenovo.leos.cloud.sync.common.activity;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.view.View;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.util.DeviceUtil;

public class TabCursor {
	private Context mContext;
	// 动画图片偏移量
	private int cursorOffset;
	// 动画图片宽度
	private int cursorWidth;
	// 单个项占有的宽度
	private int itemOffset;
	// Current item
	private int curIndex;
	// Tab items count
	private int itemCount;
	private ImageView cursorView;
	private static final int CURSOR_IMAGE_ID = R.drawable.navigation_top;// 动画图片
	private static final int TRANSLATE_DURATION = 300;

	public TabCursor(Context ctx, ImageView cursorView, int itemCount,
			int curIndex) {
		mContext = ctx;
		this.itemCount = itemCount;
		this.cursorView = cursorView;
		this.curIndex = curIndex;
		initCursorSize();
		initOffset();
		initCursorView();
	}

	/**
	 * 初始化图片的位移像素
	 */
	private void initOffset() {
		// Example: a 1080 px wide screen with 3 items and a 120 px cursor gives itemOffset 360 and
		// cursorOffset (360 - 120) / 2 = 120. An itemCount of 0 throws ArithmeticException.
		itemOffset = DeviceUtil.getScreenSize(mContext)[0] / itemCount;
		cursorOffset = (itemOffset - cursorWidth) / 2;
	}

	/**
	 * 初始化cursor宽度
	 */
	private void initCursorSize() {
		cursorWidth = BitmapFactory.decodeResource(mContext.getResources(),
				CURSOR_IMAGE_ID).getWidth();
	}

	private void initCursorView() {
		Matrix cursorMaTRix = cursorView.getImageMatrix();
		// The matrix only centers the image within a slot; moving between slots is done by the
		// translate animation.
		cursorMaTRix.setTranslate(cursorOffset, 0);
		cursorView.setImageMatrix(cursorMaTRix);
	}

	/**
	 * Translate tab cursor view to corresponding item
	 * 
	 * @param position
	 *            item index
	 */
	public void translateTo(final int position) {
		// Deltas are offsets from the view's laid-out position: with 360 px slots, moving from
		// index 0 to 2 animates from 0 to 720. setFillAfter keeps the cursor at the end point.
		final TranslateAnimation animation = new TranslateAnimation(
				computeCurLocation(itemOffset), computeTargetLocation(position,
						itemOffset), 0, 0);
		animation.setFillAfter(true);
		animation.setDuration(TRANSLATE_DURATION);
		cursorView.setVisibility(View.VISIBLE);
		// curIndex changes only when the posted runnable runs, so a second translateTo called
		// before then still starts from the old index.
		cursorView.post(new Runnable() {
			@Override
			public void run() {
				cursorView.startAnimation(animation);
				curIndex = position;
			}
		});
	}

	private int computeCurLocation(int cursorArea) {
		return curIndex * cursorArea;
	}

	private int computeTargetLocation(int position, int cursorArea) {
		return cursorArea * position;
	}

}
