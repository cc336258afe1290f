package com.lenovo.leos.cloud.sync.common.compnent.v4;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * The indicator under a row of tabs: a line one tab wide that slides to the chosen tab and then
 * tells its listener which tab it reached.
 */
public class ScrollerLine extends LinearLayout {
    private static final int SNAP_MILLIS = 200;
    private static final int DEFAULT_COLOR = 0xFF1E88E5;

    public interface OnScrollToTabListener {
        void doAction(int tabIndex);
    }

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private OnScrollToTabListener listener;
    private int tabCount = 2;
    /** Position of the line in tabs, e.g. 1.5 while sliding from the second tab to the third. */
    private float position;
    private ValueAnimator animator;

    public ScrollerLine(Context context) {
        this(context, null);
    }

    public ScrollerLine(Context context, AttributeSet attrs) {
        super(context, attrs);
        setWillNotDraw(false);
        paint.setColor(DEFAULT_COLOR);
    }

    public void setOnScrollToTabListener(OnScrollToTabListener listener) {
        this.listener = listener;
    }

    public void setLineColor(int color) {
        paint.setColor(color);
        invalidate();
    }

    /**
     * Slides the line to tab index of count tabs, then reports the index.
     */
    public void snapToScreenOffset(int count, final int index) {
        if (count <= 0) {
            return;
        }
        tabCount = count;
        if (animator != null) {
            animator.cancel();
        }
        animator = ValueAnimator.ofFloat(position, index);
        animator.setDuration(SNAP_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                position = (Float) animation.getAnimatedValue();
                invalidate();
            }
        });
        animator.addListener(new AnimatorListenerAdapter() {
            private boolean canceled;

            @Override
            public void onAnimationCancel(Animator animation) {
                canceled = true;
            }

            @Override
            public void onAnimationEnd(Animator animation) {
                position = index;
                invalidate();
                if (!canceled && listener != null) {
                    listener.doAction(index);
                }
            }
        });
        animator.start();
    }

    /**
     * Puts the line on a tab at once, without telling the listener.
     */
    public void setDefaultScreen(int index) {
        if (animator != null) {
            animator.cancel();
        }
        position = index;
        invalidate();
    }

    public int getCurrentTab() {
        return Math.round(position);
    }

    @Override
    protected void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        int count = tabCount <= 0 ? 1 : tabCount;
        float tabWidth = getWidth() / (float) count;
        float left = position * tabWidth;
        canvas.drawRect(left, 0, left + tabWidth, getHeight(), paint);
    }
}
