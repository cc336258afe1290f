package com.lenovo.leos.cloud.sync.UIv5.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * An image view whose corners are rounded by a radius given in dp; rounding can be turned off
 * (file type icons are shown square).
 */
public class RadiusImageView extends AppCompatImageView {
    private static final int DEFAULT_RADIUS_DP = 8;

    private final Path clipPath = new Path();
    private final RectF rect = new RectF();
    private boolean round = true;
    private float radiusPx;
    private float heightFactor = 0f;

    public RadiusImageView(Context context) {
        this(context, null);
    }

    public RadiusImageView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RadiusImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        radiusPx = DEFAULT_RADIUS_DP * context.getResources().getDisplayMetrics().density;
    }

    public void setmRoundRadiusDp(int radiusDp) {
        radiusPx = radiusDp * getResources().getDisplayMetrics().density;
        invalidate();
    }

    public void setRound(boolean round) {
        this.round = round;
        invalidate();
    }

    /**
     * Above 0, the measured height is the width times this factor (1 gives square cells).
     */
    public void setHeightFactor(float heightFactor) {
        this.heightFactor = heightFactor;
        requestLayout();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        if (heightFactor > 0) {
            int width = getMeasuredWidth();
            setMeasuredDimension(width, (int) (width * heightFactor));
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (round && radiusPx > 0 && getWidth() > 0 && getHeight() > 0) {
            clipPath.reset();
            rect.set(0, 0, getWidth(), getHeight());
            clipPath.addRoundRect(rect, radiusPx, radiusPx, Path.Direction.CW);
            int save = canvas.save();
            canvas.clipPath(clipPath);
            super.onDraw(canvas);
            canvas.restoreToCount(save);
        } else {
            super.onDraw(canvas);
        }
    }
}
