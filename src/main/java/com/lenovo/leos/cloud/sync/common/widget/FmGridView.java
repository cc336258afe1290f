/*
 * A GridView that adds edit-mode item checking and two elastic edge effects to the standard grid.
 * In edit mode, a drag that starts near the left edge of a single-column grid checks or unchecks
 * every row it crosses, and a four-column grid plays a scale and fade animation on the item that
 * is checked. When the grid reaches its top or bottom, rows near that edge are stretched along an
 * arctan curve and then animated back, both on drags and on flings. Outside edit mode, a small
 * state machine (IdleState, OverScrollingState, BounceBackState) also moves the whole view with
 * damping and bounces it back; the three states share mStartAttr, mVelocity and mCurrentState.
 * While the float menu is shown, every touch event is swallowed.
 */
package com.lenovo.leos.cloud.sync.common.widget;

import android.animation.Animator;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.util.AttributeSet;
import android.util.Property;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.animation.OvershootInterpolator;
import android.widget.AbsListView;
import android.widget.GridView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;

import java.util.ArrayList;
import java.util.Iterator;

public class FmGridView extends GridView implements AbsListView.OnScrollListener {

    private static final String TAG = "FmGridView";

    //设置惯性速度与回弹速度的比例
    public static final float DEFAULT_DECELERATE_FACTOR = -2.0f;
    //设置正向拖动的阻尼
    public static final float DEFAULT_TOUCH_DRAG_MOVE_RATIO_FWD = 3.0f;
    //设置反向拖动的阻尼
    public static final float DEFAULT_TOUCH_DRAG_MOVE_RATIO_BCK = 1.0f;
    protected static final int MIN_BOUNCE_BACK_DURATION_MS = 200; //回弹动画的最小时长(单位：毫秒)
    protected static final int MAX_BOUNCE_BACK_DURATION_MS = 800; //回弹动画的最大时长，即：回弹的距离是整个ListView的高度时的动画时长(单位：毫秒)

    public static final int STATE_IDLE = 0; // 空闲状态
    public static int STATE_DRAG_START_SIDE = 1; // 朝起始侧(顶/左)的拖动
    public static int STATE_DRAG_END_SIDE = 2; // 朝末尾侧(底/右)的拖动
    public static int STATE_BOUNCE_BACK = 3; // 回弹状态

    private boolean mInEditMode = false;//是否处于编辑状态
    /**
     * Adapter position under the finger, set on down and updated on move; editModeSlidingCheck
     * checks or unchecks this position, and -1 means no item.
     */
    private int mFocusedPosition = AbsListView.INVALID_POSITION;
    //是否处于滑动勾选模式
    private boolean mInSlidingChecking = false;
    /**
     * Becomes true once the pointer has moved more than mTouchSlop from the down point, and is
     * reset on up or cancel; it makes the first slop crossing check the down item exactly once.
     */
    private boolean mSlided = false;
    private boolean mCheckState = true; //点击tiem选中，还是取消，true：选中 false：取消
    private int mTouchSlop ;    //距离很小后视为move 用于判断是否发生滑动。
    private static final int FLING_OVER_SCROLL_DISTANCE = 800; //Fling时执行OverScroll的基准距离
    private static final int OVER_SCROLL_ROW_AMOUNT = 5; //OverScroll 浮动范围，以行为单位。
    private static final int FLAG_SCROLL_NORMAL = 0x0000; //处于正常的Scroll模式
    private static final int FLAG_SCROLL_OVER_TOP = 0x0001; //处于超上边界的Over Scroll模式
    private static final int FLAG_SCROLL_OVER_BOTTOM = 0x0002; //处于超下边界的Over Scroll模式
    /**
     * Down coordinates of the current gesture, -1 when no gesture is active; used for the slop
     * radius and for the drag direction in performOverScrolled.
     */
    private int mDownX = -1,mDownY = -1;
    /**
     * Latest pointer coordinates; setInEditMode uses them to find the item to animate even after
     * the gesture has ended.
     */
    private int mCurrentX = -1, mCurrentY = -1;
    private int mScrollState; //当前滚动状态
    /**
     * Bit mask of the edges reached, set by performOverScrolled; onScroll resets it on every
     * scroll callback and up or cancel resets it too, so it only reflects the most recent edge
     * hit.
     */
    private int mOverScrollFlag = FLAG_SCROLL_NORMAL;
    /**
     * -1 means not yet measured; onTouchEvent measures it from the first child, and it is the
     * baseline height that the stretch and recovery code adds to and restores.
     */
    private int mItemOriginalHeight = -1; //获取GridView Item原始高度
    /**
     * Y value from which the current stretch distance is measured; while no edge is reached it
     * follows the finger, so stretching starts from the point where the edge was hit.
     */
    private int mLastScrollStartY = -1;
    private int mLastScrollY = -1;
    /**
     * Edge latched from mOverScrollFlag while stretching, so the stretch continues after onScroll
     * clears the flag; performOverScroll and recoverOverScroll read it.
     */
    private int mOverScrollDirection = 0;
    /**
     * Stretch built up before a pointer change; it is added to the new finger's distance so the
     * rows do not jump when the active finger switches.
     */
    private int mOverScrollOffset = 0;
    private int mActivePointerId = -1;
    /**
     * True while rows are stretched by a drag; up or cancel then animates them back.
     */
    private boolean mOverScrolled = false;
    private int mLastFirstScrollItem; //上一次可见的首个Item位置
    private int mLastLastScrollItem; // 上一次可见的最后一个item位置
    /**
     * Used as a divisor in performFlingOverScroll, so repeated scroll callbacks at the same edge
     * shorten the fling stretch.
     */
    private int mLastFirstScrollItemCount = 1; //与上一次可见的首个Item位置相同的累计滚动次数
    private int mLastLastScrollItemCount = 1; //与上一次可见的最后一个Item位置相同的累计滚动次数
    /**
     * Created once in recoverOverScroll and reused; a running instance is cancelled before it is
     * restarted.
     */
    private ValueAnimator mOverScrollRecoverAnimator = null;
    /**
     * Children collected by performOverScrolled at the top edge, nearest the edge first;
     * performOverScroll stretches them row by row.
     */
    private ArrayList<View> mTopOverScrollViews = new ArrayList<>();
    private ArrayList<View> mBottomOverScrollViews = new ArrayList<>();
    /**
     * Extra height of each visible child over mItemOriginalHeight, captured when a recovery starts
     * and indexed by child index.
     */
    final ArrayList<Integer> mAllItemsDeltaYs = new ArrayList<Integer>();
    /**
     * Snapshot taken when IdleState hands over to OverScrollingState: the active pointer, the
     * starting translation and the drag direction; later moves and the bounce target are measured
     * against it.
     */
    protected final OverScrollStartAttributes mStartAttr = new OverScrollStartAttributes();
    private boolean mFloatMenuShowing = false; //浮动菜单是否显示，显示时拦截触摸事件

    /**
     * Damped offset per millisecond of the last drag move, written by OverScrollingState and read
     * by BounceBackState to choose between a plain bounce and inertia plus bounce.
     */
    protected float mVelocity; //拖动速率
    protected BounceBackState mBounceBackState;
    protected OverScrollingState mOverScrollingState;
    protected IdleState mIdleState;
    protected IDecoratorState mCurrentState; //当前状态

    protected FmMultiChoiceModeListener mFmMultiChoiceModeListener; //多选监听器

    /**
     * Notified by editModeSlidingCheck for each item that a sliding check sets, with the item's
     * adapter id and its new state.
     */
    public interface FmMultiChoiceModeListener {
        void onItemCheckedStateChanged(int itemPos, long id, boolean checked);
    }

    /**
     * Leaving edit mode ends any sliding check; entering it on a four-column grid animates the
     * item under the last recorded touch point, and a point outside every item is skipped.
     */
    public void setInEditMode(boolean inEditMode) {
        this.mInEditMode = inEditMode;
        if (!mInEditMode) {
            mInSlidingChecking = false;
        } else {
            if (getNumColumns() == 4){
                // 单点选中,选中后弹起执行动画
                int position = pointToPosition(mCurrentX, mCurrentY);
                if (position != INVALID_POSITION) {
                    performItemCheckAnimation(position);
                }
            }
        }
    }

    @Override
    public boolean isInEditMode() {
        return mInEditMode;
    }

    /**
     * Zero checked items are reported as -1, so callers must treat any negative value as none
     * checked.
     */
    @Override
    public int getCheckedItemCount() {
        int superCount = super.getCheckedItemCount();
        return  superCount == 0 ? -1 : superCount;
    }

    /**
     * Clears the measured item height so that the next touch measures it again for the new column
     * count.
     */
    @Override
    public void setNumColumns(int numColumns) {
        super.setNumColumns(numColumns);
        mItemOriginalHeight = -1;
    }

    /**
     * 在浮动菜单展开后禁止拖动事件
     * @param ev
     * @return
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        // Returning true consumes the event, so neither the grid nor its children see touches
        // while the menu is shown.
        if (mFloatMenuShowing) return true;
        return super.dispatchTouchEvent(ev);
    }

    public FmGridView(Context context) {
        super(context);
        init(context);
    }

    public FmGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FmGridView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public FmGridView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context);
    }

    /**
     * Registers the grid as its own scroll listener, which keeps the onScroll edge counters and
     * mScrollState up to date; setting another OnScrollListener replaces it.
     */
    private void init(Context context) {
        final ViewConfiguration configuration = ViewConfiguration.get(context);
        // 可以滑动的最小距离。
        mTouchSlop = configuration.getScaledTouchSlop();
        setOnScrollListener(this);
        initOverScroll();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        int x = (int) event.getX();
        int y = (int) event.getY();
        mCurrentX = x;
        mCurrentY = y;
        //判断是否触摸到有效Item
        int touchPos = pointToPosition(x, y);
        if (touchPos == INVALID_POSITION) touchPos = -1;

        // Measured only once, from the first child, before any stretching has changed the child
        // heights.
        if (-1 == mItemOriginalHeight && null != getChildAt(0)) {
            //记录初始Item高度
            mItemOriginalHeight = getChildAt(0).getHeight();
            LogUtil.d(TAG, "onTouchEvent :: mItemOriginalHeight = " + mItemOriginalHeight);
        }

        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN: {
                mActivePointerId = event.getPointerId(0);
                mFocusedPosition = touchPos;
                mDownX = x;
                mDownY = y;
                //记录起始位置
                mLastScrollStartY = y;
                LogUtil.d(TAG, "onTouchEvent :: ACTION_DOWN :: mActivePointerId = " + mActivePointerId);

                // A sliding check starts only in a single-column grid in edit mode, with the down
                // point left of x = 180; mCheckState becomes the opposite of the touched item's
                // current state, so the whole slide applies that one state to every item it
                // crosses.
                if (getNumColumns() == 1){
                    // 单行支持滑动勾选
                    if (mInEditMode && x < 180){
                        mCheckState = !isItemChecked(mFocusedPosition);
                        //设置拖动模式
                        mInSlidingChecking = true;
                    }
                }
                break;
            }

            case MotionEvent.ACTION_MOVE: {
                if (!mInEditMode) {
                    //非编辑模式下处理边界拖动效果
                    mCurrentState.handleMoveTouchEvent(event);
                }

                // The recorded pointer can disappear from the event; the code then falls back to
                // index 0 and adopts that pointer as active.
                int activePointerIndex = event.findPointerIndex(mActivePointerId);
                if (activePointerIndex == -1) {
                    //找不到活动手指时，改用第一个手指
                    activePointerIndex = 0;
                    mActivePointerId = event.getPointerId(activePointerIndex);
                }
                final int mx = (int) event.getX(activePointerIndex);
                final int my = (int) event.getY(activePointerIndex);
                mCurrentX = mx;
                mCurrentY = my;
                // Straight-line distance from the down point, for example a move of (3, 4) pixels
                // gives 5, which is then compared with the system touch slop.
                double radius = Math.sqrt((mx-mDownX) * (mx-mDownX) + (my-mDownY) * (my-mDownY));
                if (radius > mTouchSlop) {
                    //大于滑动阈值，算作滑动事件
                    if (mInSlidingChecking && !mSlided) {
                        editModeSlidingCheck();
                    }
                    mSlided = true;
                }
                // touchPos comes from the event's first pointer; each time it changes, the newly
                // entered item is checked with the same mCheckState.
                if (mFocusedPosition != touchPos) {
                    //滑动到其他Item继续选中
                    mFocusedPosition = touchPos;
                    if (mInSlidingChecking) {
                        editModeSlidingCheck();
                    }
                }
                if(!mInSlidingChecking){
                    // Both values are 0 until an edge is reached, so the start Y keeps following
                    // the finger and the stretch distance is counted from the edge point.
                    if (mOverScrollFlag == FLAG_SCROLL_NORMAL && mOverScrollDirection == FLAG_SCROLL_NORMAL) {
                        //未处于OverScroll状态
                        //记录起始位置
                        mLastScrollStartY = my;
                    } else {
                        //已处于OverScroll状态
                        if (mOverScrollFlag != FLAG_SCROLL_NORMAL) {
                            mOverScrollDirection = mOverScrollFlag;
                        }
                        // An unchanged Y would produce the same stretch, so the relayout is
                        // skipped.
                        if (my - mLastScrollY == 0) {
                            break;
                        }
                        mLastScrollY = my;
                        // The distance is measured from the start point plus the earlier offset,
                        // for example start 500, finger 560 and offset 20 give trans = 80.
                        int trans = my - mLastScrollStartY + mOverScrollOffset;
                        performOverScroll(trans);
                    }
                }

                break;
            }

            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL: {
                if (!mInEditMode) {
                    //非编辑模式下处理边界拖动效果
                    mCurrentState.handleUpOrCancelTouchEvent(event);
                }

                // Animates the stretched rows back to mItemOriginalHeight, using the edge latched
                // during the drag before it is reset below.
                if (!mInSlidingChecking && mOverScrolled) {
                    recoverOverScroll(mOverScrollDirection);
                }

                // Read before the reset, because the reset clears both flags.
                boolean slided = mInSlidingChecking && mSlided;
                mDownX = -1;
                mDownY = -1;
                mSlided = false;
                mInSlidingChecking = false;
                mLastScrollStartY = -1;
                mLastScrollY = -1;
                mOverScrollDirection = 0;
                mOverScrollFlag = 0;
                mActivePointerId = -1;
                mOverScrollOffset = 0;
                // A slide that moved past the slop ends here without calling super.onTouchEvent; a
                // slide check that never passed the slop falls through to it.
                if (slided) {
                    return true;
                }
                break;
            }

            // The new finger becomes the active pointer; any stretch already built up is stored in
            // the offset, and measuring restarts from the new finger's Y. For example, start 500
            // and last 560 add 60, so a move of 10 from the new start gives trans = 70.
            case MotionEvent.ACTION_POINTER_DOWN: {
                final int index = event.getActionIndex();
                mActivePointerId = event.getPointerId(index);
                mCurrentX = (int) event.getX(index);
                mCurrentY = (int) event.getY(index);

                if (mOverScrolled) {
                    mOverScrollOffset += mLastScrollY - mLastScrollStartY;
                } else {
                    mOverScrollOffset = 0;
                }
                //记录起始位置
                mLastScrollStartY = mCurrentY;
                LogUtil.d(TAG, "onTouchEvent :: ACTION_POINTER_DOWN :: mOverScrollOffset = " + mOverScrollOffset);
                break;
            }

            case MotionEvent.ACTION_POINTER_UP: {
                // Chooses a new active pointer first if the lifted finger was the active one, so
                // the coordinates below come from a finger that is still down.
                onSecondaryPointerUp(event);
                mCurrentX = (int) event.getX(event.findPointerIndex(mActivePointerId));
                mCurrentY = (int) event.getY(event.findPointerIndex(mActivePointerId));

                if (mOverScrolled) {
                    // Same offset carry-over as on pointer down, re-based to the remaining active
                    // finger.
                    mOverScrollOffset += mLastScrollY - mLastScrollStartY;
                } else {
                    mOverScrollOffset = 0;
                }
                //记录起始位置
                mLastScrollStartY = (int) event.getY(event.findPointerIndex(mActivePointerId));
                LogUtil.d(TAG, "onTouchEvent :: ACTION_POINTER_UP :: mActivePointerId = " + mActivePointerId);
                break;
            }

        }
        // During a sliding check GridView never sees the events, so it neither scrolls nor starts
        // item clicks.
        if (mInSlidingChecking) {//支持快速滑动
            return true;
        }
        return super.onTouchEvent(event);
    }

    /**
     * 如果activePointer正好被抬起，则将当前最新的点为activePointerId，防止pointerId有变
     *
     * @param ev
     */
    private void onSecondaryPointerUp(MotionEvent ev) {
        int pointerIndex = (ev.getAction() & MotionEvent.ACTION_POINTER_INDEX_MASK) >> MotionEvent.ACTION_POINTER_INDEX_SHIFT;
        final int pointerId = ev.getPointerId(pointerIndex);
        if (pointerId == mActivePointerId) {
            //the new pointer replace the active pointer.
            final int newPointerIndex = pointerIndex == 0 ? 1 : 0;
            mActivePointerId = ev.getPointerId(newPointerIndex);
        }
    }

    @Override
    public boolean performItemClick(View view, int position, long id) {
        // GridView's click handling runs first; the check animation is added only in edit mode on
        // a four-column grid.
        boolean result = super.performItemClick(view,position,id);
        if (mInEditMode) {
            if (getNumColumns() == 4)
                //执行选中动画
                performItemCheckAnimation(position);
        }
        return result;
    }

    /**
     * 实现滚动监听
     */
    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // The counters count how many scroll callbacks in a row kept the same first visible item
        // and the same end position (first plus visible count, one past the last visible item);
        // performFlingOverScroll divides by them.
        if (totalItemCount <= 0) return;
        if (firstVisibleItem != mLastFirstScrollItem) {
            mLastFirstScrollItemCount = 1;
            mLastFirstScrollItem = firstVisibleItem;
        } else {
            mLastFirstScrollItemCount++;
        }
        int current = firstVisibleItem + visibleItemCount;
        if (current != mLastLastScrollItem) {
            mLastLastScrollItemCount = 1;
            mLastLastScrollItem = current;
        } else {
            mLastLastScrollItemCount++;
        }
        // Every scroll callback clears the edge flag; performOverScrolled sets it again only when
        // the grid is actually at an edge.
        mOverScrollFlag = FLAG_SCROLL_NORMAL;
    }

    /**
     * 实现滚动状态监听
     */
    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
        mScrollState = scrollState;
    }

    @Override
    protected boolean overScrollBy(int deltaX, int deltaY, int scrollX, int scrollY,
                                   int scrollRangeX, int scrollRangeY, int maxOverScrollX, int maxOverScrollY,
                                   boolean isTouchEvent) {
        return super.overScrollBy(deltaX, deltaY, scrollX, scrollY, scrollRangeX, scrollRangeY,
                maxOverScrollX, maxOverScrollY, isTouchEvent);
    }

    @Override
    protected void onOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        super.onOverScrolled(scrollX, scrollY, clampedX, clampedY);
        performOverScrolled(scrollX, scrollY, clampedX, clampedY);
    }

    /**
     * 根据滚动位置，判断出现OverScroll的方位。
     *
     * @param scrollX
     * @param scrollY
     * @param clampedX
     * @param clampedY
     */
    private void performOverScrolled(int scrollX, int scrollY, boolean clampedX, boolean clampedY) {
        LogUtil.d(TAG, "performOverScrolled :: scroll(" + scrollX + ", " + scrollY + "), clamped(" + clampedX + ", " + clampedY + ")");
        if (null == getAdapter() || getAdapter().getCount() <= 0) return;
        final int first = getFirstVisiblePosition();
        final int last = getLastVisiblePosition();
        final int count = getAdapter().getCount();
        // At most five rows' worth of items, capped by the item count, for example 4 columns and
        // 30 items give 20, and 12 items give 12.
        int visibleLayoutMax = Math.min(getNumColumns() * OVER_SCROLL_ROW_AMOUNT, count);
        int[] gridViewPos = new int[2];
        int[] firstItemPos = new int[2];
        int[] lastItemPos = new int[2];
        // On-screen positions are compared so that the first and last children can be tested
        // against the grid's own top and bottom edges.
        getLocationOnScreen(gridViewPos);
        View firstChild = getChildAt(0);
        View lastChild = getChildAt(getChildCount() - 1);
        firstChild.getLocationOnScreen(firstItemPos);
        lastChild.getLocationOnScreen(lastItemPos);
        int diffY = mCurrentY - mDownY;
        if (first == 0 && firstItemPos[1] == gridViewPos[1] && diffY > 0) {
            mOverScrollFlag |= FLAG_SCROLL_OVER_TOP;
            mTopOverScrollViews.clear();
            for (int i = 0; i < visibleLayoutMax; i++) {
                View child = getChildAt(i);
                if (null == child) continue;
                mTopOverScrollViews.add(child);
            }
        } else if (last >= count - 1 && lastItemPos[1] + lastChild.getHeight() <= gridViewPos[1] + getHeight()) {
            mOverScrollFlag |= FLAG_SCROLL_OVER_BOTTOM;
            mBottomOverScrollViews.clear();
            // Children are collected from the last one backwards, so the row nearest the bottom
            // edge comes first.
            for (int i = 1; i <= visibleLayoutMax; i++) {
                View child = getChildAt(getChildCount() - i);
                if (null == child) continue;
                mBottomOverScrollViews.add(child);
            }
        }
        LogUtil.d(TAG, "onOverScrolled :: mOverScrollFlag = " + mOverScrollFlag);
        // A fling is stretched here by an animation because no finger drives performOverScroll.
        if (mScrollState == SCROLL_STATE_FLING) {
            //当且仅当在Fling滚动状态时才考虑执行OverScroll的弹性效果
            performFlingOverScroll();
        }
    }

    /**
     * 按拉动距离比例生成OverScroll效果。
     *
     * @param deltaY
     */
    private boolean performOverScroll(int deltaY) {
        LogUtil.i(TAG, "performOverScroll :: deltaY = " + deltaY + ", mOverScrollDirection = " + mOverScrollDirection);
        if (getChildCount() <= 0) return false;
        boolean result = false;
        int baseDeltaY;
        int mGridViewNumColumns = getNumColumns();
        final int numItems = getAdapter().getCount();
        LogUtil.d(TAG, "performOverScroll :: numItems = " + numItems);
        // vertical is non-zero when the top bit is set and horizontal when the bottom bit is set.
        final int vertical = mOverScrollDirection & FLAG_SCROLL_OVER_TOP;
        final int horizontal = mOverScrollDirection & FLAG_SCROLL_OVER_BOTTOM;
        LogUtil.d(TAG, "performOverScroll :: deltaY = " + deltaY);
        LogUtil.d(TAG, "performOverScroll :: topDirection = " + vertical);
        LogUtil.d(TAG, "performOverScroll :: bottomDirection = " + horizontal);
        //合理的增长曲线，开始增长梯度较大，而后逐步变缓，再趋于平缓。
        //Arctan函数在增长趋势上具备以上特性，通过变换输入项，来控制Y值的区间。
        if ((vertical > 0 && deltaY > 0)) {
            LogUtil.d(TAG, "performOverScroll :: setSelection first item");
            Iterator<View> viewIterator = mTopOverScrollViews.iterator();
            int rowIndex = mGridViewNumColumns;
            while (viewIterator.hasNext()) {
                //下滑
                View topChild = viewIterator.next();
                //每行上移增量。
                baseDeltaY = (int) ((Math.atan(deltaY / 2000d)) * 8000);
                //每行的移动范围随着行数增加而缩小
                int adjustY = mItemOriginalHeight + baseDeltaY / ((1 << (rowIndex / mGridViewNumColumns)) * 40);
                topChild.setLayoutParams(new AbsListView.LayoutParams(topChild.getWidth(), adjustY));
                rowIndex++;
            }
            // Keeps the list pinned at the first item while the top rows grow.
            setSelection(0);
            result = true;
        }
        if (horizontal > 0 && deltaY < 0) {
            LogUtil.d(TAG, "performOverScroll :: setSelection last item");
            // The starting index makes a partial last row count as the first row, for example 4
            // columns and 10 items give 4 − 2 + 4 = 6, so the two items of the last row use row
            // one and the next four use row two.
            int rowIndex = numItems % mGridViewNumColumns > 0 ? mGridViewNumColumns - numItems % mGridViewNumColumns + mGridViewNumColumns : mGridViewNumColumns;
            // The bottom rows are stretched only when the items fill more than five rows, for
            // example more than 20 items in 4 columns; with fewer items only the selection is
            // pinned.
            if(numItems>getNumColumns()*OVER_SCROLL_ROW_AMOUNT){
                for (View bottomChild : mBottomOverScrollViews) {
                    //上滑
                    baseDeltaY = (int) ((Math.atan(-deltaY / 2000d)) * 8000);
                    //每行的移动范围随着行数增加而缩小
                    int adjustY = mItemOriginalHeight + baseDeltaY / ((1 << (rowIndex / mGridViewNumColumns)) * 40);
                    bottomChild.setLayoutParams(new AbsListView.LayoutParams(bottomChild.getWidth(), adjustY));
                    rowIndex++;
                }
            }

            setSelection(numItems - 1);
            result = true;
        }
        // A drag that reverses past its start (negative at the top or positive at the bottom) ends
        // the stretch state without an animation; any other call marks the rows as needing
        // recovery.
        if ((vertical != 0 && deltaY < 0) || (horizontal != 0 && deltaY > 0)) {
            LogUtil.d(TAG, "3 mOverScrollDirection = 0; " + mOverScrollDirection + "  " + deltaY);
            mOverScrollDirection = FLAG_SCROLL_NORMAL;
            mOverScrolled = false;
            mOverScrollOffset = 0;
        } else {
            mOverScrolled = true;
        }
        return result;
    }

    /**
     * Animates each visible child from its current height back to mItemOriginalHeight over 200 ms;
     * the parameter shadows the field of the same name.
     */
    private void recoverOverScroll(final int mOverScrollDirection) {
        LogUtil.i(TAG, "recoverOverScroll :: direction = " + mOverScrollDirection);
        if (getChildCount() <= 0) return;
        if (mOverScrollDirection == FLAG_SCROLL_NORMAL) return;
        mOverScrolled = false;
        // A running recovery is stopped before the heights are captured, so the new recovery
        // starts from where the previous one stopped.
        if (null != mOverScrollRecoverAnimator && mOverScrollRecoverAnimator.isRunning()) {
            mOverScrollRecoverAnimator.cancel();
        }
        // Captures each child's extra height, for example 120 with an original of 100 stores 20,
        // which the animator then scales from 1 to 0, so 0.5 gives 110.
        mAllItemsDeltaYs.clear();
        for (int i = 0; i < getChildCount(); i++) {
            View v = getChildAt(i);
            mAllItemsDeltaYs.add(v.getHeight() - mItemOriginalHeight);
        }
        // Listeners are attached only when the animator is first created, and later calls reuse it
        // with the newly captured heights.
        if (null != mOverScrollRecoverAnimator) {
            if (mOverScrollRecoverAnimator.isRunning()) {
                mOverScrollRecoverAnimator.cancel();
            }
        } else {
            mOverScrollRecoverAnimator = ValueAnimator.ofFloat(1.0f, 0.0f);
            mOverScrollRecoverAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    float value = (float) animation.getAnimatedValue();
                    for (int i = 0; i < getChildCount(); i++) {
                        View v = getChildAt(i);
                        int deltaY = 0;
                        // Children beyond the captured list, such as ones laid out during the
                        // animation, get delta 0 and are set to the original height.
                        if (i < mAllItemsDeltaYs.size()) {
                            deltaY = mAllItemsDeltaYs.get(i);
                        }
                        v.setLayoutParams(new AbsListView.LayoutParams(v.getWidth(), mItemOriginalHeight + (int) (deltaY * value)));
                    }
                }
            });
            mOverScrollRecoverAnimator.setDuration(200);
            mOverScrollRecoverAnimator.setInterpolator(new DecelerateInterpolator());
            mOverScrollRecoverAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {

                }

                @Override
                public void onAnimationEnd(Animator animation) {

                }

                @Override
                public void onAnimationCancel(Animator animation) {
                    // A cancelled recovery drops its captured heights and the collected edge
                    // views; performOverScrolled collects those views again at the next edge hit.
                    mAllItemsDeltaYs.clear();
                    mTopOverScrollViews.clear();
                    mBottomOverScrollViews.clear();
                }

                @Override
                public void onAnimationRepeat(Animator animation) {

                }
            });
        }
        mOverScrollRecoverAnimator.start();
    }

    /**
     * 根据快速滑动事件，生成相应的OverScroll效果。
     */
    private void performFlingOverScroll() {
        LogUtil.i(TAG, "performFlingOverScroll ::");
        int deltaY = 0;
        if (mOverScrollFlag == FLAG_SCROLL_OVER_TOP) {
            //顶部执行向下的弹性滑动
            deltaY = FLING_OVER_SCROLL_DISTANCE / mLastFirstScrollItemCount;
        } else if (mOverScrollFlag == FLAG_SCROLL_OVER_BOTTOM) {
            //底部执行向上的弹性滑动
            deltaY = -FLING_OVER_SCROLL_DISTANCE / mLastLastScrollItemCount;
        } else {
            //非顶/底部，不执行
            return;
        }
        // Latched so that performOverScroll's edge tests pass while the animation drives it.
        mOverScrollDirection = mOverScrollFlag;
        final int distance = deltaY;
        LogUtil.d(TAG, "performFlingOverScroll :: mOverScrollDirection = " + mOverScrollDirection + ", deltaY = " + deltaY);
        // Drives performOverScroll from 0 to the full distance over 150 ms, then the end listener
        // runs the recovery and clears the direction.
        ValueAnimator animator = ValueAnimator.ofFloat(0.0f, 1.0f);
        animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                performOverScroll((int) (distance * value));
            }
        });
        animator.setDuration(150);
        animator.setInterpolator(new DecelerateInterpolator());
        animator.addListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                recoverOverScroll(mOverScrollDirection);
                mOverScrollDirection = FLAG_SCROLL_NORMAL;
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                mAllItemsDeltaYs.clear();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        });
        animator.start();
    }

    /**
     * 设置指定ItemView的认选效果
     *
     * @param position
     */
    private void performItemCheckAnimation(final int position) {
        LogUtil.i(TAG, "performItemCheckAnimation :: position = " + position);
        if (position == -1) return;

        // Converts the adapter position into a child index by subtracting the first visible
        // position.
        View itemView = getChildAt(position - getFirstVisiblePosition());
        LogUtil.d(TAG, "performGridAnimation itemView = " + itemView);
        AnimatorSet animatorSet = (AnimatorSet) itemView.getTag(R.id.gridview_animation_tag);
        if (animatorSet != null) {
            if (animatorSet.isRunning()) {
                // A cached set that is still running is reversed before it is started again.
                animatorSet.reverse();
            }
        } else {
            ValueAnimator alphaAnim = null;
            animatorSet = new AnimatorSet();
            final View cover = itemView.findViewById(R.id.file_cover);
            if(cover != null) {
                // 蒙版渐隐渐现
                alphaAnim = ValueAnimator.ofFloat(0f, 1f);
                alphaAnim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float value = (float) animation.getAnimatedValue();
                        // The cover's tag is read on every frame, so the fade direction follows
                        // the check state at play time: a checked cover fades in and an unchecked
                        // or untagged one fades out.
                        Boolean isChecked = (Boolean) cover.getTag();
                        if (isChecked == null) {
                            isChecked = false;
                        }
                        if (isChecked) {
                            cover.setAlpha(value);
                        } else {
                            cover.setAlpha(1f - value);
                        }
                    }
                });
                alphaAnim.setDuration(550);
                alphaAnim.setInterpolator(new LinearInterpolator());
            }
            ObjectAnimator scalexAnim = ObjectAnimator.ofFloat(itemView, "scaleX", 1.0f, 0.8f, 1.0f);
            scalexAnim.setInterpolator(new OvershootInterpolator(1));
            scalexAnim.setDuration(550);
            ObjectAnimator scaleyAnim = ObjectAnimator.ofFloat(itemView, "scaleY", 1.0f, 0.8f, 1.0f);
            scaleyAnim.setInterpolator(new OvershootInterpolator(1));
            scaleyAnim.setDuration(550);
            if (alphaAnim != null) {
                // Each animator is passed to a separate play call with no ordering, so all of them
                // start together.
                animatorSet.play(alphaAnim);// 透明度渐变
            }
            animatorSet.play(scalexAnim);// 按下效果：X方向缩放
            animatorSet.play(scaleyAnim);// 按下效果：Y方向缩放
            //将动画绑定到ItemView上
            itemView.setTag(R.id.gridview_animation_tag, animatorSet);
        }
        animatorSet.start();
    }

    /**
     * 滑动选中Item
     */
    private void editModeSlidingCheck() {
        LogUtil.i(TAG, "editModeSlidingCheck :: mFocusedPosition = " + mFocusedPosition);
        // Positions outside the adapter, including -1 for no item, are skipped.
        if (0 <= mFocusedPosition && mFocusedPosition < getCount()) {
            LogUtil.d(TAG, "(before check)mFocusedPosition is " + mFocusedPosition);
            setItemChecked(mFocusedPosition, mCheckState);
            if (mFmMultiChoiceModeListener != null) {
                final long id = getAdapter().getItemId(mFocusedPosition);
                mFmMultiChoiceModeListener.onItemCheckedStateChanged(mFocusedPosition, id, mCheckState);
            }
            if (getNumColumns() == 1) {
                // In one column, the first visible row scrolls one row up, and a row within two of
                // the last visible row scrolls two rows past it, bounded by position 0 or the item
                // count.
                if (mFocusedPosition == getFirstVisiblePosition()) {
                    smoothScrollToPosition(mFocusedPosition - 1, 0); //继续滑动
                } else if (getLastVisiblePosition() - mFocusedPosition < 2) {
                    smoothScrollToPosition(mFocusedPosition + 2, getCount()); //继续滑动
                }
            } else if (getNumColumns() == 4) {
                // In four columns the first visible row covers the first four visible positions,
                // for example with first visible 8, position 10 scrolls toward position 7; the
                // last four visible positions scroll toward last + 2.
                if (mFocusedPosition >= getFirstVisiblePosition() && mFocusedPosition <= getFirstVisiblePosition() + 3) {
                    smoothScrollToPosition(getFirstVisiblePosition() - 1, 0); //继续滑动
                } else if (mFocusedPosition <= getLastVisiblePosition() && mFocusedPosition
                        >= getLastVisiblePosition() - 3) {
                    smoothScrollToPosition(getLastVisiblePosition() + 2, getCount()); //继续滑动
                }
            }
        }
    }

    /**
     * The three states are created once and reused for every gesture; the machine starts in idle.
     */
    private void initOverScroll() {
        mIdleState = new IdleState();
        mOverScrollingState = new OverScrollingState(DEFAULT_TOUCH_DRAG_MOVE_RATIO_FWD, DEFAULT_TOUCH_DRAG_MOVE_RATIO_BCK);
        mBounceBackState = new BounceBackState(DEFAULT_DECELERATE_FACTOR);
        mCurrentState = mIdleState;
    }

    /**
     * 切换当前状态
     *
     * @param state
     */
    protected void issueStateTransition(IDecoratorState state) {
        IDecoratorState oldState = mCurrentState;
        mCurrentState = state;
        state.handleEntryTransition(oldState);
    }

    public void setFmMultiChoiceModeListener(FmMultiChoiceModeListener multiChoiceModeListener) {
        mFmMultiChoiceModeListener = multiChoiceModeListener;
    }

    /**
     * 是否位于OverScroll的绝对起点
     */
    public boolean isInAbsoluteStart() {
        // The child count check comes first because canScrollListUp reads child 0.
        return getChildCount() > 0 && !canScrollListUp();
    }

    /**
     * 是否位于OverScroll的绝对底部
     */
    public boolean isInAbsoluteEnd() {
        return getChildCount() > 0 && !canScrollListDown();
    }

    /**
     * 列表是否还能向上滚动
     */
    public boolean canScrollListUp() {
        final int firstItemTop = getChildAt(0).getTop();
        return getFirstVisiblePosition() > 0 || firstItemTop < getListPaddingTop();
    }

    /**
     * 列表是否还能向下滚动
     */
    public boolean canScrollListDown() {
        final int childCount = getChildCount();
        final int itemCount = getCount();
        final int lastFirstItemBottom = getFirstVisiblePosition() + childCount;
        final int lastItemBottom = getChildAt(childCount - 1).getBottom();
        return lastFirstItemBottom < itemCount || lastItemBottom > getHeight() - getListPaddingBottom();
    }

    /**
     * Factory hooks called by the states; both return vertical implementations.
     */
    protected MotionAttributes createMotionAttributes() {
        return new MotionAttributesVertical();
    }

    protected AnimationAttributes createAnimationAttributes() {
        return new AnimationAttributesVertical();
    }

    protected void translateView(View view, float offset) {
        view.setTranslationY(offset);
    }

    /**
     * Sets the translation, then shifts the event's x by the difference between the offset and the
     * first pointer's y.
     */
    protected void translateViewAndEvent(View view, float offset, MotionEvent ev) {
        view.setTranslationY(offset);
        float dy = offset - ev.getY(0);
        ev.offsetLocation(dy, 0);
    }

    /**
     * 可以在代码中手动取消OverScroll效果
     */
    public void cancelOverScroll(){
        if (null!=mCurrentState){
            mCurrentState.handleUpOrCancelTouchEvent(null);
        }
    }

    /**
     * GridView中父View设置浮动菜单展开状态的接口方法，以便能阻断事件分发事记
     *
     * @param value
     */
    public void setFloatMenuShowing(boolean value) {
        mFloatMenuShowing = value;
    }

    /**
     * 返回本视图，供各状态进行平移和动画处理。
     * @return 当前GridView
     */
    public View getView() {
        return this;
    }
    /**
     * 抽象类封装动画所需的属性。对于不同滚动方向，需做不同的处理。
     */
    protected static abstract class AnimationAttributes {

        public float mAbsOffset;
        public float mMaxOffset;
        public Property<View, Float> mProperty;

        /**
         * 根据指定View，获得当前动画的属性。
         *
         * @param view
         */
        protected abstract void init(View view);
    }

    /**
     * 抽象类封装触摸事件相关属性
     */
    protected static abstract class MotionAttributes {

        public float mAbsOffset; //滚动偏移量
        public float mDeltaOffset; //Δ滚动偏移量
        public boolean mDir; // 方向

        /**
         * 过MotionEvent获取当前的位置和方向信息。
         *
         * @param view
         * @param ev
         * @return 无历史记录或以水平移动为主时返回false，否则返回true
         */
        protected abstract boolean init(View view, MotionEvent ev);
    }

    protected static class MotionAttributesVertical extends MotionAttributes {
        //GridView的移动都有纵向移动偏移量
        @Override
        public boolean init(View view, MotionEvent ev) {
            if (ev.getHistorySize() == 0) {
                return false;
            }
            float curr = ev.getY(0);
            float prev = ev.getHistoricalY(0, 0);
            float delta = curr - prev;
            if (Math.abs(ev.getX(0) - ev.getHistoricalX(0, 0)) > Math.abs(delta)) {
                return false;
            }
            mAbsOffset = view.getTranslationY();
            mDeltaOffset = delta;
            mDir = mDeltaOffset > 0; //正向移动做为方向
            return true;
        }
    }

    /**
     * mMaxOffset is the view height, so a bounce that starts a full height away takes
     * MAX_BOUNCE_BACK_DURATION_MS.
     */
    protected static class AnimationAttributesVertical extends AnimationAttributes {
        public AnimationAttributesVertical() {
            mProperty = View.TRANSLATION_Y;
        }

        @Override
        protected void init(View view) {
            mAbsOffset = view.getTranslationY();
            mMaxOffset = view.getHeight();
        }
    }

    /**
     * 封装惯性移动/回弹动画相关属性
     */
    protected class BounceBackState implements IDecoratorState, Animator.AnimatorListener, ValueAnimator.AnimatorUpdateListener {
        protected final float mDecelerateFactor;
        protected final float mDoubleDecelerateFactor;
        protected final Interpolator mBounceBackInterpolator = new DecelerateInterpolator();
        protected final AnimationAttributes mAnimAttributes;

        public BounceBackState(float decelerateFactor) {
            mDecelerateFactor = decelerateFactor;
            mDoubleDecelerateFactor = decelerateFactor * 2;
            mAnimAttributes = createAnimationAttributes();
        }

        @Override
        public int getStateId() {
            return STATE_BOUNCE_BACK;
        }

        @Override
        public boolean handleMoveTouchEvent(MotionEvent ev) {
            //屏蔽滑动事件
            return true;
        }

        @Override
        public boolean handleUpOrCancelTouchEvent(MotionEvent ev) {
            //屏蔽滑动事件
            return true;
        }

        @Override
        public void handleEntryTransition(IDecoratorState oldState) {
            Animator animator = createAnimator();
            animator.addListener(this);
            animator.start();
        }

        @Override
        public void onAnimationStart(Animator animation) {

        }

        @Override
        public void onAnimationEnd(Animator animation) {
            issueStateTransition(mIdleState);
        }

        @Override
        public void onAnimationCancel(Animator animation) {

        }

        @Override
        public void onAnimationRepeat(Animator animation) {

        }

        @Override
        public void onAnimationUpdate(ValueAnimator animation) {

        }

        // 根据松手时的速率，计算惯性移动的动画时长和回弹动画时长决定我们最终的整个动画时长
        protected Animator createAnimator() {
            View view = getView();
            mAnimAttributes.init(view);
            // Without velocity, or when the velocity points against the direction that started the
            // drag, the view bounces straight from its current offset.
            if (mVelocity == 0 || (mVelocity < 0 && mStartAttr.mDir || mVelocity > 0 && !mStartAttr.mDir)) {
                // 没有滑动速度/滑动方向与拖动成立时的滑动方向相反
                return createBounceBackAnimator(mAnimAttributes.mAbsOffset);
            } else {
                // With factor -2, a velocity of 4 px per ms gives a duration of 4 / 2 = 2 ms and
                // an inertia offset of 16 / 4 = 4 px; a negative duration is clamped to 0.
                float duration = -mVelocity / mDecelerateFactor;
                if (duration < 0) {
                    duration = 0;
                }
                float deltaOffsetInertia = -mVelocity * mVelocity / mDoubleDecelerateFactor;
                float interialOffset = mAnimAttributes.mAbsOffset + deltaOffsetInertia; // 计算惯性移动位置
                ObjectAnimator inertiaAnimator = createSlowdownAnimator(view, (int) duration, interialOffset);
                ObjectAnimator bounceAnimator = createBounceBackAnimator(interialOffset);
                AnimatorSet animatorSet = new AnimatorSet();
                // The inertia must finish before the bounce starts from the inertia's end offset,
                // so the two play in sequence.
                animatorSet.playSequentially(inertiaAnimator, bounceAnimator);// 惯性移动和回弹动画必须串行
                return animatorSet;
            }
        }

        // 创建根据拖动松手时产生的惯性移动动画
        protected ObjectAnimator createSlowdownAnimator(View view, int duration, float interialOffset) {
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, mAnimAttributes.mProperty, interialOffset);
            animator.setDuration(duration);
            animator.setInterpolator(mBounceBackInterpolator);
            animator.addUpdateListener(this);
            return animator;
        }

        // 创建根据拖动松手时产生的回弹动画
        protected ObjectAnimator createBounceBackAnimator(float from) {
            View view = getView();
            // The duration grows with the distance of from: with a view height of 1000, an offset
            // of 250 gives 200 ms and 1000 gives 800 ms, while 100 gives 80 ms, which is raised to
            // the 200 ms minimum.
            float duration = Math.abs(from) / mAnimAttributes.mMaxOffset * MAX_BOUNCE_BACK_DURATION_MS; // 根据回弹距离调整回弹动画的时长
            // The target is the translation recorded when the drag began, not zero.
            ObjectAnimator animator = ObjectAnimator.ofFloat(view, mAnimAttributes.mProperty, mStartAttr.mAbsOffset);
            animator.setDuration(Math.max((int) duration, MIN_BOUNCE_BACK_DURATION_MS));
            animator.setInterpolator(mBounceBackInterpolator);
            animator.addUpdateListener(this);
            return animator;
        }
    }

    /**
     * 记录回弹的起始属性
     */
    protected static class OverScrollStartAttributes {
        protected float mAbsOffset;
        protected int mPointerId;
        protected boolean mDir;
    }

    /**
     * 封装接口和实现装饰器模式：处理拖动事件、Tranlastion、回弹动作
     */
    protected interface IDecoratorState {
        int getStateId();

        boolean handleMoveTouchEvent(MotionEvent ev);

        boolean handleUpOrCancelTouchEvent(MotionEvent ev);

        void handleEntryTransition(IDecoratorState oldState);
    }

    /**
     * OverScroll效果的空闲状态，当非顶部或底部，不执行OverScroll效果。
     */
    protected class IdleState implements IDecoratorState {
        final MotionAttributes mMoveAttr = createMotionAttributes();

        public IdleState() {
        }

        @Override
        public int getStateId() {
            return STATE_IDLE;
        }

        @Override
        public boolean handleMoveTouchEvent(MotionEvent ev) {
            View view = getView();
            if (!mMoveAttr.init(view, ev)) {
                return false;
            }
            if (isInAbsoluteStart() && mMoveAttr.mDir || isInAbsoluteEnd() && !mMoveAttr.mDir) {
                mStartAttr.mPointerId = ev.getPointerId(0);
                mStartAttr.mAbsOffset = mMoveAttr.mAbsOffset;
                mStartAttr.mDir = mMoveAttr.mDir;
                issueStateTransition(mOverScrollingState);
                return mOverScrollingState.handleMoveTouchEvent(ev);
            }
            return false;
        }

        @Override
        public boolean handleUpOrCancelTouchEvent(MotionEvent ev) {
            return false;
        }

        @Override
        public void handleEntryTransition(IDecoratorState oldState) {

        }
    }

    /**
     * OverScroll效果的拖动状态，实现阻尼拖动效果。当Scroll不再是顶部或底部时，自动回归Idle状态。
     */
    protected class OverScrollingState implements IDecoratorState {
        protected final float mTouchDragRatioFwd;
        protected final float mTouchDragRatioBck;
        final MotionAttributes mMoveAttr = createMotionAttributes();
        //OverScroll模式下实际决定的拖动状态，只有START和END两个状态
        int mCurrDragState;

        public OverScrollingState(float touchDragRatioFwd,  float touchDragRatioBck) {
            mTouchDragRatioFwd = touchDragRatioFwd;
            mTouchDragRatioBck = touchDragRatioBck;
        }

        @Override
        public int getStateId() {
            return mCurrDragState;
        }

        @Override
        public boolean handleMoveTouchEvent(MotionEvent ev) {
            // A change of the first pointer ends the drag and starts the bounce.
            if (mStartAttr.mPointerId != ev.getPointerId(0)) {
                issueStateTransition(mBounceBackState);
                return true;
            }
            View view = getView();
            // Moves that are mainly horizontal or have no history are consumed without moving the
            // view.
            if (!mMoveAttr.init(view, ev)) {
                return true;
            }
            float value = mMoveAttr.mDeltaOffset / (mMoveAttr.mDir == mStartAttr.mDir ? mTouchDragRatioFwd :  // 当同向移动时使用正向阻尼比，反向则使用逆向阻尼比
                    mTouchDragRatioBck);
            float absOffset = mMoveAttr.mAbsOffset + value;
            // Crossing back past the start offset snaps the view to that offset and returns to
            // idle; for example, with start 0, direction true and translation 5, an upward move of
            // 9 gives −4, which is at or below 0.
            if (mStartAttr.mDir && !mMoveAttr.mDir && absOffset <= mStartAttr.mAbsOffset || !mStartAttr.mDir && mMoveAttr.mDir
                    && absOffset >= mStartAttr.mAbsOffset) {
                translateViewAndEvent(view, mStartAttr.mAbsOffset, ev);
                // 回到了初始位置，切回到IdleState，重新计算拖动
                issueStateTransition(mIdleState);
                return true;
            }
            if (null != view.getParent()) {
                // Stops the parent from taking over the gesture while the view is translated.
                view.getParent().requestDisallowInterceptTouchEvent(true); // 屏蔽掉父View的触摸事件拦截
            }
            // Velocity is the damped offset divided by the milliseconds since the oldest sample;
            // when no time has passed, the previous value is kept.
            long dt = ev.getEventTime() - ev.getHistoricalEventTime(0);
            if (dt > 0) {
                mVelocity = value / dt; // 计算滑动速度
            }
            translateView(view, absOffset);
            return true;
        }

        @Override
        public boolean handleUpOrCancelTouchEvent(MotionEvent ev) {
            issueStateTransition(mBounceBackState);
            return false;
        }

        @Override
        public void handleEntryTransition(IDecoratorState oldState) {
            mCurrDragState = mStartAttr.mDir ?
                    STATE_DRAG_START_SIDE :  // 起始方向为正向时，朝起始侧拖动
                    STATE_DRAG_END_SIDE; // 否则朝末尾侧拖动
        }
    }
}
