/*
 * Image view that draws its drawable scaled to fit inside the view with its aspect ratio kept,
 * anchored at the top-left corner, in place of the default ImageView drawing.
 */
package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

public class LeImageView extends ImageView {

	public LeImageView(Context context) {
		super(context);
	}

	public LeImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public LeImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// With no drawable or empty bounds nothing is drawn; super.onDraw is not called on any
		// path.
		final Drawable drawable = getDrawable();
		if (drawable == null) {
			return;
		}


		Rect rect = drawable.getBounds();
		final int drawableW = rect.width();
		final int drawableH = rect.height();
		if (drawableW <= 0 || drawableH <= 0) {
			return;
		}

		int saveCount = canvas.getSaveCount();
		canvas.save();
		
		final int width = getWidth();
		final int height = getHeight();
		
		if (drawableW == width && drawableH == height) {
			drawable.setBounds(0, 0, width, height);
		} else {
			// Cross products compare aspect ratios without division: for a 200x100 view and a
			// 400x400 drawable, ds is 80000 and ds1 is 40000, so the view is relatively wider and
			// the bounds become 40000/400 = 100 by 100. Integer division truncates.
			int ds = width * drawableH;
			int ds1 = height * drawableW;
			
			if (ds > ds1) {
				// 保证等高缩小
				drawable.setBounds(0, 0, ds1 / drawableH, height);
			} else {
				// 保证等宽缩小
				drawable.setBounds(0, 0, width, ds / drawableW);
			}
		}
		
		drawable.draw(canvas);
		canvas.restoreToCount(saveCount);
	}
}
