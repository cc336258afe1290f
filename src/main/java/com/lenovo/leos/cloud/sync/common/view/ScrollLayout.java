package com.lenovo.leos.cloud.sync.common.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import androidx.viewpager.widget.ViewPager;

/**
 * Pages side by side, each as wide as this layout; a swipe or snapToScreen slides to a page,
 * setToScreen jumps there. The listener hears the page reached. While a finger is down, an
 * auto-turning circler is paused and a host ViewPager may not take the gesture.
 */
public class ScrollLayout extends ViewGroup {
    private static final int SNAP_VELOCITY = 600;

    public interface OnScrollToScreenListener {
        void doAction(int which);
    }

    private final Scroller scroller;
    private final int touchSlop;
    private VelocityTracker velocityTracker;
    private int currentScreen;
    private float lastMotionX;
    private boolean dragging;
    private OnScrollToScreenListener listener;
    private AppRecommendCircler circler;
    private ViewPager hostViewPager;

    public ScrollLayout(Context context) {
        this(context, null);
    }

    public ScrollLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ScrollLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        scroller = new Scroller(context);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    public void setOnScrollToScreen(OnScrollToScreenListener listener) {
        this.listener = listener;
    }

    public void setCircle(AppRecommendCircler circler) {
        this.circler = circler;
    }

    public void setViewPager(ViewPager hostViewPager) {
        this.hostViewPager = hostViewPager;
    }

    public int getCurScreen() {
        return currentScreen;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightMeasureSpec);
            height = Math.max(height, child.getMeasuredHeight());
        }
        int mode = MeasureSpec.getMode(heightMeasureSpec);
        setMeasuredDimension(width, mode == MeasureSpec.EXACTLY ? MeasureSpec.getSize(heightMeasureSpec) : height);
        scrollTo(currentScreen * width, 0);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child.getVisibility() == GONE) {
                continue;
            }
            int w = child.getMeasuredWidth();
            child.layout(left, 0, left + w, child.getMeasuredHeight());
            left += w;
        }
    }

    private int clamp(int which) {
        return Math.max(0, Math.min(which, getChildCount() - 1));
    }

    /**
     * Slides to the page and tells the listener once there.
     */
    public void snapToScreen(int which) {
        which = clamp(which);
        int dx = which * getWidth() - getScrollX();
        if (dx != 0) {
            scroller.startScroll(getScrollX(), 0, dx, 0, Math.min(600, Math.abs(dx) * 2));
            invalidate();
        }
        reach(which);
    }

    /**
     * Shows the page at once and tells the listener.
     */
    public void setToScreen(int which) {
        which = clamp(which);
        scroller.forceFinished(true);
        scrollTo(which * getWidth(), 0);
        reach(which);
    }

    private void reach(int which) {
        currentScreen = which;
        if (listener != null) {
            listener.doAction(which);
        }
    }

    @Override
    public void computeScroll() {
        if (scroller.computeScrollOffset()) {
            scrollTo(scroller.getCurrX(), scroller.getCurrY());
            postInvalidate();
        }
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                lastMotionX = ev.getX();
                dragging = !scroller.isFinished();
                holdHost(true);
                break;
            case MotionEvent.ACTION_MOVE:
                if (Math.abs(ev.getX() - lastMotionX) > touchSlop) {
                    dragging = true;
                }
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                holdHost(false);
                break;
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        if (!isEnabled()) {
            return false;
        }
        if (velocityTracker == null) {
            velocityTracker = VelocityTracker.obtain();
        }
        velocityTracker.addMovement(ev);
        float x = ev.getX();
        switch (ev.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (!scroller.isFinished()) {
                    scroller.abortAnimation();
                }
                lastMotionX = x;
                holdHost(true);
                break;
            case MotionEvent.ACTION_MOVE:
                int dx = (int) (lastMotionX - x);
                lastMotionX = x;
                int max = Math.max(0, (getChildCount() - 1) * getWidth());
                int target = Math.max(0, Math.min(max, getScrollX() + dx));
                scrollTo(target, 0);
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                velocityTracker.computeCurrentVelocity(1000);
                float velocity = velocityTracker.getXVelocity();
                if (velocity > SNAP_VELOCITY && currentScreen > 0) {
                    snapToScreen(currentScreen - 1);
                } else if (velocity < -SNAP_VELOCITY && currentScreen < getChildCount() - 1) {
                    snapToScreen(currentScreen + 1);
                } else {
                    int width = Math.max(1, getWidth());
                    snapToScreen((getScrollX() + width / 2) / width);
                }
                velocityTracker.recycle();
                velocityTracker = null;
                holdHost(false);
                break;
        }
        return true;
    }

    private void holdHost(boolean hold) {
        if (hostViewPager != null) {
            hostViewPager.requestDisallowInterceptTouchEvent(hold);
        }
        if (circler != null) {
            if (hold) {
                circler.pauseCircler();
            } else {
                circler.resumeCircler();
            }
        }
    }
}
