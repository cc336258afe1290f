/*
 * Side drawer layout that stacks up to three full-size children at the origin and opens by
 * scrolling the topmost main child to -mSlidingWidth, which reveals the below view on the left.
 * onInterceptTouchEvent claims horizontal drags. onTouchEvent drags the main child within
 * [-mSlidingWidth, 0] and, on release, settles open or closed with a Scroller animation that
 * computeScroll plays, then sends a tracking event for the gesture. Open state lives in mIsOpen,
 * changes only through setState and notifies the listener on change. mMainChild is assigned in
 * onMeasure, so scrolling and touch need a measure pass first.
 */
package com.lenovo.leos.cloud.sync.launch.view;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Build;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.Scroller;

import com.lenovo.leos.cloud.lcp.LcpConfigHub;
import com.lenovo.leos.cloud.lcp.common.track.TrackParamMap;
import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.common.util.ApplicationUtil;

public class LeftSliderLayout extends ViewGroup {

    private static final int TOUCH_STATE_REST = 0;
    private static final int TOUCH_STATE_SCROLLING = 1;

    /**
     * Both constants are scaled by screen density in the constructor; density 2 gives 2000 units
     * for computeCurrentVelocity and a fling threshold of 300.
     */
    private static final int VELOCITY_UNITS = 1000;
    private static final float MINOR_VELOCITY = 150.0F;

    /**
     * Computed once when the class loads as 5/6 of the screen width with integer division, e.g.
     * 1080 px gives 900.
     */
    public static final int SLIDING_WIDTH = ApplicationUtil.screenWidth * 5 / 6;

    private VelocityTracker mVelocityTracker;
    private int mTouchState = TOUCH_STATE_REST;
    private float mLastMotionX;
    private float mLastMotionY;
    private Scroller mScroller;
    private int mTouchSlop;
    private int mVelocityUnits;
    private int mMinorVelocity;
    private int mSlidingWidth;

    /**
     * Logical open state, set only by setState; the scroll position can differ from it during a
     * drag or animation.
     */
    private boolean mIsOpen = false;
    /**
     * Scroll position and finger x at ACTION_DOWN, compared at release to tell a tap from a drag
     * and to find its direction.
     */
    private int mDownScrollX = 0;
    private float mDownCurX = 0;
    
    private boolean mEnableSlide = true;
    private boolean mDownOpenState;
    /**
     * Set during a drag when one move step goes 2 px or more that way; both true means the finger
     * reversed.
     */
    private boolean mMoveToLeft, mMoveToRight;

    /**
     * Assigned in onMeasure from the child count; mMainChild is the one that scrolls.
     */
    private View mMainChild = null;
    private View mMainMaskAlpha = null;
    private View mMainBelow = null;

    private OnLeftSliderLayoutStateListener mListener = null;

    public LeftSliderLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public LeftSliderLayout(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        mScroller = new Scroller(context);
        mTouchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
        final float density = getResources().getDisplayMetrics().density;
        mVelocityUnits = (int) (VELOCITY_UNITS * density + 0.5f);
        mMinorVelocity = (int) (MINOR_VELOCITY * density + 0.5f);
        mSlidingWidth = SLIDING_WIDTH;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        // Both dimensions must be EXACTLY, otherwise measuring throws IllegalStateException.
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("LeftSliderLayout only canmCurScreen run at EXACTLY mode!");
        }
        widthMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode != MeasureSpec.EXACTLY) {
            throw new IllegalStateException("LeftSliderLayout only can run at EXACTLY mode!");
        }
        // The children are given the same width and height as this layout
        final int count = getChildCount();
        if (count > 0) {
            // Three or more children map to below, mask and main in index order; two map to below
            // and main; one maps to main only. Children after the third are neither measured nor
            // laid out.
            if (count > 2) {
                mMainBelow = getChildAt(0);
                mMainBelow.measure(widthMeasureSpec, heightMeasureSpec);
                mMainMaskAlpha = getChildAt(1);
                mMainMaskAlpha.measure(widthMeasureSpec, heightMeasureSpec);
                mMainChild = getChildAt(2);
            } else if (count > 1) {
                mMainBelow = getChildAt(0);
                mMainBelow.measure(widthMeasureSpec, heightMeasureSpec);
                mMainChild = getChildAt(1);
            } else {
                mMainChild = getChildAt(0);
            }
            mMainChild.measure(widthMeasureSpec, heightMeasureSpec);
        }
        // After a remeasure the main child's scroll is reset to match mIsOpen without animation;
        // when sliding is disabled, open and close do nothing here.
        if (mIsOpen) {
            open(false);
        } else {
            close(false);
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        if (getChildCount() <= 0) {
            return;
        }
        if (mMainChild != null) {
            // All children sit at the origin, and drawing follows child order, so the main child
            // is drawn on top.
            mMainChild.layout(0, 0, mMainChild.getMeasuredWidth(), mMainChild.getMeasuredHeight());
        }
        if (mMainBelow != null) {
            mMainBelow.layout(0, 0, mMainBelow.getMeasuredWidth(), mMainBelow.getMeasuredHeight());
        }
        if (mMainMaskAlpha != null) {
            mMainMaskAlpha.layout(0, 0, mMainMaskAlpha.getMeasuredWidth(), mMainMaskAlpha.getMeasuredHeight());
        }
    }

    @Override
    public void computeScroll() {
        // Each frame advances the Scroller and applies it to the main child; postInvalidate asks
        // for the next frame until the Scroller finishes.
        if (mScroller.isFinished() || !mScroller.computeScrollOffset()) {
            return;
        }
        final int oldX = getRealScrollX();
        final int oldY = getRealScrollY();
        final int x = mScroller.getCurrX();
        final int y = mScroller.getCurrY();
        if (oldX != x || oldY != y) {
            scrollTo(x, y);
        }
        postInvalidate();
    }

    public boolean onTouchEvent(MotionEvent event) {
        // Read before this event is applied, so on release it is the position at the last move.
        int curScrollX = getRealScrollX();
        if (mVelocityTracker == null) {
            mVelocityTracker = VelocityTracker.obtain();
        }
        mVelocityTracker.addMovement(event);
        final int action = event.getAction();
        final float x = event.getX();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                // Stopping a running settle animation lets the drag start from the current
                // position.
                if (mScroller.isFinished() == false) {
                    mScroller.abortAnimation();
                }
                mMoveToLeft = false;
                mMoveToRight = false;
                mDownOpenState = isOpen();
                mLastMotionX = x;
                mDownCurX = x;
                mDownScrollX = getRealScrollX();
                break;

            }
            case MotionEvent.ACTION_MOVE: {
                if (!mEnableSlide) {
                    return true;
                }
                // A positive deltaX means the finger moved left, which scrolls toward 0 and
                // closes.
                int deltaX = (int) (mLastMotionX - x);
                if (deltaX <= -2) {
                    mMoveToRight = true;
                } else if (deltaX >= 2) {
                    mMoveToLeft = true;
                }
                curScrollX += deltaX;
                // Clamps to [getMinScrollX(), 0] and advances mLastMotionX only by the applied
                // amount. Example: width 900, scroll -890, last x 100, finger at 120: deltaX -20
                // becomes -10, last x becomes 110, the view stops at -900, and the finger must
                // come back to 110 before the view moves again.
                if (curScrollX < getMinScrollX()) {
                    deltaX = getMinScrollX() - curScrollX + deltaX;
                    mLastMotionX = mLastMotionX - deltaX;
                } else if (curScrollX > getMaxScrollX()) {
                    deltaX = getMaxScrollX() - curScrollX + deltaX;
                    mLastMotionX = mLastMotionX - deltaX;
                } else {
                    mLastMotionX = x;
                }
                if (deltaX != 0) {
                    scrollBy(deltaX, 0);
                }
                break;
            }
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!mEnableSlide) {
                    return true;
                }
                final VelocityTracker velocityTracker = mVelocityTracker;
                velocityTracker.computeCurrentVelocity(mVelocityUnits);
                // Partly or fully open: a fling to the right faster than mMinorVelocity opens, a
                // fling to the left closes, and otherwise the halfway point decides. Example with
                // width 900: -400 is at least -450 and closes, while -500 opens.
                if (curScrollX < 0) {
                    int velocityX = (int) velocityTracker.getXVelocity();
                    if (velocityX > mMinorVelocity) {
                        scrollByWithAnim(getMinScrollX() - curScrollX);
                        setState(true);
                    } else if (velocityX < -mMinorVelocity) {
                        scrollByWithAnim(-curScrollX);
                        setState(false);
                    } else if (curScrollX >= getMinScrollX() / 2) {
                        scrollByWithAnim(-curScrollX);
                        setState(false);
                    } else {
                        scrollByWithAnim(getMinScrollX() - curScrollX);
                        setState(true);
                    }
                } else if (curScrollX > 0) {
                    scrollByWithAnim(-curScrollX);
                    setState(false);
                } else {
                    setState(false);
                }
                if (mVelocityTracker != null) {
                    mVelocityTracker.recycle();
                    mVelocityTracker = null;
                }
                mTouchState = TOUCH_STATE_REST;
                
                // A release at the same fully open position as the down, such as a tap on the
                // shifted main child, closes with animation and overrides the choice made above.
                if (mDownScrollX == curScrollX && Math.abs(curScrollX) == SLIDING_WIDTH) {
                    LogUtil.devDebug("slider_dev", " open touched close ");
                    close(true);
                    trackClick("V2_MAIN_SLIDE_CLICK", mDownOpenState, isOpen());
                } else if(mMoveToLeft && mMoveToRight){
                    trackClick("V2_MAIN_SLIDE_LEFT_RIGHT", mDownOpenState, isOpen());
                } else {
                    // Net finger travel beyond 2 px picks the direction label; smaller travel
                    // sends no event.
                    if (mDownCurX - x > 2) {
                        trackClick("V2_MAIN_SLIDE_TO_LEFT", mDownOpenState, isOpen());
                    } else if (mDownCurX - x < -2) {
                        trackClick("V2_MAIN_SLIDE_TO_RIGHT", mDownOpenState, isOpen());
                    }
                }
                break;
            }
        }
        return true;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        final int action = ev.getAction();
        int curScrollX = getRealScrollX();

        // Once a drag has started, every further move is taken from the children.
        if ((action == MotionEvent.ACTION_MOVE) && mTouchState != TOUCH_STATE_REST) {
            return true;
        }
        // While open, a touch to the right of the revealed width lands on the shifted main child
        // and is taken here. With width 900, x 950 is intercepted and x 300 goes to the below
        // view.
        if (isOpen() && (int) ev.getX() > Math.abs(curScrollX)) {
            return true;
        }
        final float x = ev.getX();
        final float y = ev.getY();
        switch (action) {
            case MotionEvent.ACTION_DOWN: {
                mLastMotionX = x;
                mLastMotionY = y;
                // A touch during a running animation is intercepted at once, so onTouchEvent
                // receives its down and stops the animation.
                mTouchState = mScroller.isFinished() ? TOUCH_STATE_REST : TOUCH_STATE_SCROLLING;
                break;
            }
            case MotionEvent.ACTION_MOVE: {
                final int xDiff = (int) Math.abs(mLastMotionX - x);
                // A move past the touch slop that is more horizontal than vertical (|dy|/|dx|
                // below 1, e.g. dx 30 and dy 10) starts a drag. When interception starts on a
                // move, onTouchEvent gets no down, so it drags from the mLastMotionX set here.
                if (xDiff > mTouchSlop) {
                    float tg = Math.abs(mLastMotionY - y) / Math.abs(mLastMotionX - x);
                    if (tg < 1) {
                        mTouchState = TOUCH_STATE_SCROLLING;
                    }
                }
                break;
            }
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                mTouchState = TOUCH_STATE_REST;
                break;
        }
        return mTouchState != TOUCH_STATE_REST;
    }

    private int getRealScrollX() {
        return mMainChild.getScrollX();
    }

    private int getRealScrollY() {
        return mMainChild.getScrollY();
    }

    /**
     * Moves the main child instead of this layout; on API 14 and up the below and mask views are
     * invalidated so they redraw with the new open fraction.
     */
    public void scrollBy(int x, int y) {
        mMainChild.scrollBy(x, y);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mMainBelow != null) {
                mMainBelow.invalidate();
            }
            if (mMainMaskAlpha != null) {
                mMainMaskAlpha.invalidate();
            }
        }
    }

    /**
     * Same as scrollBy, but for an absolute position.
     */
    public void scrollTo(int x, int y) {
        mMainChild.scrollTo(x, y);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            if (mMainBelow != null) {
                mMainBelow.invalidate();
            }
            if (mMainMaskAlpha != null) {
                mMainMaskAlpha.invalidate();
            }
        }
    }

    void scrollByWithAnim(int delx) {
        if (delx == 0) {
            return;
        }
        int dx = delx;
        // Duration equals the distance in milliseconds, e.g. 900 px animates for 900 ms;
        // invalidate leads to computeScroll playing it.
        int duration = Math.abs(dx);
        int curScrollX = getRealScrollX();
        mScroller.startScroll(curScrollX, 0, dx, 0, duration);
        invalidate();
    }

    private int getMinScrollX() {
        return -mSlidingWidth;
    }

    private int getMaxScrollX() {
        return 0;
    }

    public void open(boolean animate) {
        // With sliding disabled, neither the scroll nor the state changes.
        if (!mEnableSlide) {
            return;
        }
        if (animate) {
            scrollByWithAnim(getMinScrollX() - getRealScrollX());
        } else {
            scrollTo(getMinScrollX(), 0);
        }
        setState(true);
    }

    public void close(boolean animate) {
        if (!mEnableSlide) {
            return;
        }
        if (animate) {
            scrollByWithAnim(getRealScrollX() * -1);
        } else {
            scrollTo(0, 0);
        }
        setState(false);
    }

    public boolean isOpen() {
        return mIsOpen;
    }

    private void setState(boolean newState) {
        // The listener is called only when the state flips, so repeated closes notify once.
        boolean changed = (mIsOpen && !newState) || (!mIsOpen && newState);
        mIsOpen = newState;
        if (changed && mListener != null) {
            mListener.OnLeftSliderLayoutStateChanged(newState);
        }
    }

    public interface OnLeftSliderLayoutStateListener {
        public void transformCanvas(Canvas canvas, float percentOpen);
        
        public void OnLeftSliderLayoutStateChanged(boolean newState);
    }
    
    /**
     * Tracks the behavior with the state at down and the state after release, each sent as "open"
     * or "close".
     */
    protected void trackClick(String behavior, boolean beforeState, boolean afterState) {
        TrackParamMap param = new TrackParamMap();
        param.put(3, "slide_before_state", beforeState ? "open" : "close");
        param.put(5, "slide_after_state", !afterState ? "close" : "open");
        LcpConfigHub.init().getTrackService().trackEvent(behavior, "", 0, param);
    }

    /**
     * While disabled, moves and releases are consumed without scrolling, and open and close do
     * nothing.
     */
    public void enableSlide(boolean isEnable) {
        this.mEnableSlide = isEnable;
    }

    public void setOnLeftSliderLayoutListener(OnLeftSliderLayoutStateListener listener) {
        mListener = listener;
    }
}
