package com.lenovo.leos.cloud.sync.common.compnent;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import com.lenovo.leos.cloud.sync.R;

/**
 * A drawer with a handle and a content view that slides in from one of the four sides. Tapping the
 * handle opens or closes it (when allowed); animateOpen/animateClose slide it, open/close jump.
 * Attributes: direction, handle and content (child ids), topOffset, bottomOffset, allowSingleTap,
 * animateOnClick.
 */
public class MultiDirectionSlidingDrawer extends ViewGroup {
    public static final int ORIENTATION_RTL = 0;
    public static final int ORIENTATION_BTT = 1;
    public static final int ORIENTATION_LTR = 2;
    public static final int ORIENTATION_TTB = 3;

    private static final int ANIMATION_MILLIS = 250;

    public interface OnDrawerOpenListener {
        void onDrawerOpened();
    }

    public interface OnDrawerCloseListener {
        void onDrawerClosed();
    }

    public interface OnDrawerScrollListener {
        void onScrollStarted();

        void onScrollEnded();
    }

    private final int handleId;
    private final int contentId;
    private final int direction;
    private final boolean vertical;
    private final boolean invert;
    private final int topOffset;
    private final int bottomOffset;
    private final boolean allowSingleTap;
    private final boolean animateOnClick;

    private View handle;
    private View content;
    private boolean expanded;
    /** 0 = closed, 1 = open; between while sliding. */
    private float openFraction;
    private ValueAnimator animator;

    private OnDrawerOpenListener onDrawerOpenListener;
    private OnDrawerCloseListener onDrawerCloseListener;
    private OnDrawerScrollListener onDrawerScrollListener;

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public MultiDirectionSlidingDrawer(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.MultiDirectionSlidingDrawer, defStyle, 0);
        direction = a.getInt(R.styleable.MultiDirectionSlidingDrawer_direction, ORIENTATION_BTT);
        handleId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_handle, 0);
        contentId = a.getResourceId(R.styleable.MultiDirectionSlidingDrawer_content, 0);
        topOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_topOffset, 0);
        bottomOffset = (int) a.getDimension(R.styleable.MultiDirectionSlidingDrawer_bottomOffset, 0);
        allowSingleTap = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_allowSingleTap, true);
        animateOnClick = a.getBoolean(R.styleable.MultiDirectionSlidingDrawer_animateOnClick, true);
        a.recycle();
        if (handleId == 0 || contentId == 0) {
            throw new IllegalArgumentException("The handle and content attributes must refer to child views.");
        }
        vertical = direction == ORIENTATION_BTT || direction == ORIENTATION_TTB;
        invert = direction == ORIENTATION_TTB || direction == ORIENTATION_LTR;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        handle = findViewById(handleId);
        content = findViewById(contentId);
        if (handle == null || content == null) {
            throw new IllegalArgumentException("The handle and content attributes must refer to child views.");
        }
        handle.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!allowSingleTap) {
                    return;
                }
                if (animateOnClick) {
                    animateToggle();
                } else {
                    toggle();
                }
            }
        });
        content.setVisibility(GONE);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        measureChild(handle, widthMeasureSpec, heightMeasureSpec);
        if (vertical) {
            int h = Math.max(0, height - handle.getMeasuredHeight() - topOffset);
            content.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(h, MeasureSpec.EXACTLY));
        } else {
            int w = Math.max(0, width - handle.getMeasuredWidth() - topOffset);
            content.measure(MeasureSpec.makeMeasureSpec(w, MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY));
        }
        setMeasuredDimension(width, height);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        int height = b - t;
        int hw = handle.getMeasuredWidth();
        int hh = handle.getMeasuredHeight();
        if (vertical) {
            int travel = content.getMeasuredHeight() + bottomOffset;
            int hl = (width - hw) / 2;
            int handleTop;
            if (!invert) {
                int closedTop = height - hh + bottomOffset;
                handleTop = closedTop - Math.round(travel * openFraction);
                handle.layout(hl, handleTop, hl + hw, handleTop + hh);
                content.layout(0, handleTop + hh, width, handleTop + hh + content.getMeasuredHeight());
            } else {
                int closedTop = -bottomOffset;
                handleTop = closedTop + Math.round(travel * openFraction);
                handle.layout(hl, handleTop, hl + hw, handleTop + hh);
                content.layout(0, handleTop - content.getMeasuredHeight(), width, handleTop);
            }
        } else {
            int travel = content.getMeasuredWidth() + bottomOffset;
            int ht = (height - hh) / 2;
            int handleLeft;
            if (!invert) {
                int closedLeft = width - hw + bottomOffset;
                handleLeft = closedLeft - Math.round(travel * openFraction);
                handle.layout(handleLeft, ht, handleLeft + hw, ht + hh);
                content.layout(handleLeft + hw, 0, handleLeft + hw + content.getMeasuredWidth(), height);
            } else {
                int closedLeft = -bottomOffset;
                handleLeft = closedLeft + Math.round(travel * openFraction);
                handle.layout(handleLeft, ht, handleLeft + hw, ht + hh);
                content.layout(handleLeft - content.getMeasuredWidth(), 0, handleLeft, height);
            }
        }
    }

    private void setOpenFraction(float fraction) {
        openFraction = fraction;
        content.setVisibility(fraction > 0f ? VISIBLE : GONE);
        requestLayout();
    }

    public boolean isOpened() {
        return expanded;
    }

    public boolean isMoving() {
        return animator != null && animator.isRunning();
    }

    public void toggle() {
        if (expanded) {
            close();
        } else {
            open();
        }
    }

    public void animateToggle() {
        if (expanded) {
            animateClose();
        } else {
            animateOpen();
        }
    }

    public void open() {
        stopAnimation();
        setOpenFraction(1f);
        opened();
    }

    public void close() {
        stopAnimation();
        setOpenFraction(0f);
        closed();
    }

    public void animateOpen() {
        animateTo(1f, true);
    }

    public void animateClose() {
        animateTo(0f, false);
    }

    private void animateTo(float target, final boolean open) {
        stopAnimation();
        if (onDrawerScrollListener != null) {
            onDrawerScrollListener.onScrollStarted();
        }
        animator = ValueAnimator.ofFloat(openFraction, target);
        animator.setDuration(ANIMATION_MILLIS);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                setOpenFraction((Float) animation.getAnimatedValue());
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
                if (onDrawerScrollListener != null) {
                    onDrawerScrollListener.onScrollEnded();
                }
                if (canceled) {
                    return;
                }
                if (open) {
                    opened();
                } else {
                    closed();
                }
            }
        });
        animator.start();
    }

    private void stopAnimation() {
        if (animator != null) {
            animator.cancel();
            animator = null;
        }
    }

    private void opened() {
        if (expanded) {
            return;
        }
        expanded = true;
        if (onDrawerOpenListener != null) {
            onDrawerOpenListener.onDrawerOpened();
        }
    }

    private void closed() {
        if (!expanded) {
            return;
        }
        expanded = false;
        if (onDrawerCloseListener != null) {
            onDrawerCloseListener.onDrawerClosed();
        }
    }

    public void setOnDrawerOpenListener(OnDrawerOpenListener listener) {
        onDrawerOpenListener = listener;
    }

    public void setOnDrawerCloseListener(OnDrawerCloseListener listener) {
        onDrawerCloseListener = listener;
    }

    public void setOnDrawerScrollListener(OnDrawerScrollListener listener) {
        onDrawerScrollListener = listener;
    }

    public View getHandle() {
        return handle;
    }

    public View getContent() {
        return content;
    }
}
