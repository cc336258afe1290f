/*
 * Lays out BottomBarItem children as a horizontal bar in which every visible item gets an
 * equal-width slot, tracks which item id is selected, and reports changes through
 * OnSelectionChangeListener. Each added child passes through PassThroughHierarchyChangeListener,
 * which gives items ids, attaches SelectedStateTracker and keeps one touch Rect per child in
 * mChildrenRectList. onLayout fills those rects, and dispatchTouchEvent hit-tests them to send
 * touches straight to the item under the finger. The mProtectFromSelectedChange flag is raised
 * around code that unfocuses the previous item, so the tracker ignores callbacks raised by that
 * change. Showing or hiding the bar can play a push-in or push-out animation.
 */
package com.lenovo.leos.cloud.sync.common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;

import com.lenovo.leos.cloud.sync.R;

import java.util.ArrayList;
import java.util.List;

public class BottomTabBar extends LinearLayout{

    private static final String TAG = "BottomTabBar";
    private static final boolean DEBUG = false;

    /**
     * Sentinel for no selected item; also the default for mBarHeight when that attribute is
     * absent.
     */
    public static final int INVALID_ID = -1;
    private static final int INVALID_INDEX = -1;


    public interface OnSelectionChangeListener {
        public void onSelectionChanged(BottomTabBar tab, int selectedId);
    }

    /**
     * Notified from setFocusedId with the new id, including INVALID_ID when the selection is
     * cleared.
     */
    protected OnSelectionChangeListener mOnSelectionChangeListener;
    private ColorStateList mItemTextColor;
    private int mItemTextDisabledColor;
    private Drawable mDivider;
    /**
     * Fixed bar height in pixels from attribute index 4; when it is not positive, onMeasure uses
     * the children's height instead.
     */
    private int mBarHeight;

    private PassThroughHierarchyChangeListener mPassThroughListener;
    private BottomBarItem.OnSelectedListener mChildOnSelectedChangeListener;

    private int mFocusedId = INVALID_ID;

    /**
     * Raised while the previously focused item is being unfocused, so SelectedStateTracker ignores
     * any onSelected callback raised during that change.
     */
    private boolean mProtectFromSelectedChange = false;

    // left and right side padding
    protected int mLeftWidth;
    /**
     * Both are reset to zero at the start of each onMeasure and are subtracted from the width
     * shared among items in onLayout.
     */
    protected int mRightWidth;

    // children clickable rect list
    protected List<Rect> mChildrenRectList = new ArrayList<Rect>();
    /**
     * Child index that last received a touch, used to cancel that item's touch when the finger
     * moves to another item or leaves the bar.
     */
    private int mTouchedChildIndex = INVALID_INDEX;
    /**
     * Inset from each side, on top of mBarHPadding, beyond which a move counts as leaving the
     * touch area.
     */
    private int mHorizontalTouchPadding;
    protected final Rect mBorderRect = new Rect();
    /**
     * Horizontal padding from attribute index 2, applied on both sides to the item slots and the
     * touch rects.
     */
    private int mBarHPadding = 0;

    private boolean mEnabledAnim = true;

    // bar divider
    protected int mDividerHeight = 0;

    // reusable rect
    protected final Rect mTmpContainerRect = new Rect();
    protected final Rect mTmpChildRect = new Rect();

    public BottomTabBar(Context context) {
        this(context, null);
    }

    public BottomTabBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Reads styled attributes by index: 0 is the background color, 1 the item text ColorStateList,
     * 2 the horizontal padding, 3 the top divider and 4 the bar height, with app resources as
     * fallbacks for the colors. init() then installs the hierarchy listener that every later child
     * addition depends on.
     */
    public BottomTabBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // load style from resource
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomTabBar, defStyle, 0);
        setBackgroundColor(a.getColor(0,
                getResources().getColor(R.color.bottom_tabbar_background)));
        mDivider = a.getDrawable(3);
        if (mDivider != null) {
            setTopDivider(mDivider);
        }
        mItemTextColor = a.getColorStateList(1);
        if(mItemTextColor == null){
            mItemTextColor = getResources().getColorStateList(R.color.bottom_tabbar_text_color);
        }
        mBarHeight = a.getDimensionPixelSize(4, INVALID_ID);
        mHorizontalTouchPadding = getResources().getDimensionPixelSize(R.dimen.bottom_bar_tab_bar_horizontal_touchPadding);
        mBarHPadding = a.getDimensionPixelSize(2, 0);
        a.recycle();
        mItemTextDisabledColor = getResources().getColor(R.color.bottom_tabbar_item_text_disabled);
        init();
    }

    /**
     * Same attribute loading as the three-argument constructor, with a default style resource
     * passed through.
     */
    public BottomTabBar(Context context, AttributeSet attrs,
            int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomTabBar, defStyleAttr, defStyleRes);
        setBackgroundColor(a.getColor(0,
                getResources().getColor(R.color.bottom_tabbar_background)));
        mDivider = a.getDrawable(3);
        if (mDivider != null) {
            setTopDivider(mDivider);
        }
        mItemTextColor = a.getColorStateList(1);
        if(mItemTextColor == null){
            mItemTextColor = getResources().getColorStateList(R.color.bottom_tabbar_text_color);
        }
        mBarHeight = a.getDimensionPixelSize(4, INVALID_ID);
        mHorizontalTouchPadding = getResources().getDimensionPixelSize(R.dimen.bottom_bar_tab_bar_horizontal_touchPadding);

        mBarHPadding = a.getDimensionPixelSize(2, 0);

        a.recycle();

        mItemTextDisabledColor = getResources().getColor(R.color.bottom_tabbar_item_text_disabled);

        init();
    }


    /**
     * The caller's listener is stored inside the pass-through listener instead of replacing it, so
     * id assignment, listener wiring and touch-rect bookkeeping keep running while the caller
     * still receives every event.
     */
    @Override
    public void setOnHierarchyChangeListener(OnHierarchyChangeListener listener) {
        mPassThroughListener.mOnHierarchyChangeListener = listener;
    }

    /**
     * Does nothing when id is already selected, except for INVALID_ID, which always unfocuses the
     * current item and notifies the listener. Example: with 5 selected, setSelection(7) unfocuses
     * 5, focuses 7 and reports 7; a second setSelection(7) does nothing.
     */
    public void setSelection(int id) {
        if (id == INVALID_ID || id != mFocusedId) {
            if (mFocusedId != INVALID_ID) {
               setFocusedStateForView(mFocusedId, false);
            }
            if (id != INVALID_ID) {
                setFocusedStateForView(id, true);
            }
            setFocusedId(id);
        }
    }


    public int getSelectedItemId() {
        return mFocusedId;
    }

    public void clearSelection() {
        setSelection(INVALID_ID);
    }

    public void setOnSelectoinChangeListener(OnSelectionChangeListener l) {
        mOnSelectionChangeListener = l;
    }

    /**
     * Animates only on a real change: VISIBLE plays the push-in animation and any other value
     * plays the push-out one, before the visibility is applied.
     */
    @Override
    public void setVisibility(int visibility) {
        if (getVisibility() != visibility) {
            if (visibility == VISIBLE) {
                activateAnimation(true);
            } else {
                activateAnimation(false);
            }
            super.setVisibility(visibility);
        }
    }

    @Override
    public void addView(View child, int index, ViewGroup.LayoutParams params) {
        if (child instanceof BottomBarItem) {
            BottomBarItem item = ((BottomBarItem) child);
            if (item.isSelected()) {
                mProtectFromSelectedChange = true;
                if (mFocusedId != INVALID_ID) {
                    setFocusedStateForView(mFocusedId, false);
                }
                mProtectFromSelectedChange = false;
                setFocusedId(item.getId());
            }
        }

        super.addView(child, index, params);
    }

    /**
     * Linear scan of direct children; returns null when no BottomBarItem has the id.
     */
    public BottomBarItem findItemById(int id) {
        BottomBarItem item = null;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BottomBarItem) {
                if (child.getId() == id) {
                    item = (BottomBarItem) child;
                    break;
                }
            }
        }
        return item;
    }

    /**
     * Removes only the first matching BottomBarItem; an unknown id leaves the bar unchanged.
     */
    public void removeItemById(int id) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BottomBarItem) {
                if (child.getId() == id) {
                    removeViewAt(i);
                    break;
                }
            }
        }
    }

    /**
     * Locking disables selection on every BottomBarItem child; other children are left as they
     * are.
     */
    public void lockTabBar(boolean lock) {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BottomBarItem) {
                ((BottomBarItem) child).enableSelect(!lock);
            }
        }
    }

    // override with similar code from super class;
    // items share the bar width equally
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int newWidth = 0;
        int newHeight = 0;
        int measureState = 0;
        int maxHeight = 0;
        int maxWidth = 0;

        mLeftWidth = 0;
        mRightWidth = 0;

        final int N = getChildCount();

        for (int i = 0; i < N; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                measureChildWithMargins(child, widthMeasureSpec, 0, heightMeasureSpec, 0);

                final LinearLayout.LayoutParams lp = (LayoutParams) child.getLayoutParams();

                // Width is the widest child plus its margins, not the sum of all children, because
                // onLayout hands out equal slots instead.
                maxWidth = Math.max(maxWidth, child.getMeasuredWidth()
                        + lp.leftMargin + lp.rightMargin);

                final int totalHeight = child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin;
                maxHeight = Math.max(maxHeight, totalHeight) + mDividerHeight;

                measureState = combineMeasuredStates(measureState, child.getMeasuredState());
            }
        }

        newWidth = maxWidth += mLeftWidth + mRightWidth;

        newHeight = Math.max(maxHeight, getSuggestedMinimumHeight());

        // A positive configured height overrides the measured one; the constructor default of -1
        // fails this test.
        if (mBarHeight > 0) {
            newHeight = mBarHeight;
        }

        newWidth = Math.max(newWidth, getSuggestedMinimumWidth());
        newWidth = resolveSizeAndState(newWidth, widthMeasureSpec, measureState);
        newHeight = resolveSizeAndState(newHeight, heightMeasureSpec, measureState << MEASURED_HEIGHT_STATE_SHIFT);

        setMeasuredDimension(newWidth, newHeight);

    }

    // same reason as onMeasure
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        final int count = getChildCount();

        final int paddingLeft = getPaddingLeft();
        // Top padding is the offset where items start, and mDividerHeight is added below it.
        final int dividerHeight = getPaddingTop();
        final int contentRight = r - l - getPaddingRight();

        // available space for dividing the width equally among the items
        int space = (contentRight - mLeftWidth - mRightWidth - paddingLeft) - 2*mBarHPadding;
        int visibleCount = 0;
        for (int i = 0; i < count; i++) {
            View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                visibleCount++;
            }
        }

        // Example: r - l = 1080, no view padding, mBarHPadding 20 and four visible items give
        // space = 1040 and itemWidth = 260, so slot 1 spans 280 to 540 before margins. Integer
        // division leaves any remainder unused at the right end.
        int itemWidth = 0;
        if (visibleCount > 0) {
            itemWidth = space / visibleCount;
        }

        // width for the segmented rect
        int totalWidth = r - l - 2*mBarHPadding;
        // Touch rects split the full width minus mBarHPadding on both sides and ignore view
        // padding and side widths, so they can differ from the item slots when padding is set; in
        // the example above rectWidth is also 260.
        int rectWidth = 0;
        if (visibleCount > 0) {
            rectWidth = totalWidth / visibleCount;
        }

        int childRight = paddingLeft + mLeftWidth + mBarHPadding;
        int childTop = dividerHeight + mDividerHeight;
        int childBottom = b - t - getPaddingBottom() + mDividerHeight;

        // i indexes both the children and their touch rects, while position counts only visible
        // items, so GONE children leave no gap.
        for (int i = 0, position = 0; i < count; i++) {
            final View child = getChildAt(i);
            // Relies on mChildrenRectList holding one rect per child, which
            // PassThroughHierarchyChangeListener keeps in step.
            final Rect touchRect = mChildrenRectList.get(i);
            // Emptying the rect first means a GONE child keeps an empty rect that no touch point
            // can hit.
            touchRect.setEmpty();
            if (child.getVisibility() != GONE) {
                final LinearLayout.LayoutParams lp =
                        (LinearLayout.LayoutParams) child.getLayoutParams();

                final int childWidth = child.getMeasuredWidth();
                final int childHeight = child.getMeasuredHeight();

                mTmpContainerRect.left = childRight + (position * itemWidth) + lp.leftMargin;
                mTmpContainerRect.right = childRight + ((position+1)* itemWidth) - lp.rightMargin;
                mTmpContainerRect.top = childTop + lp.topMargin;
                mTmpContainerRect.bottom = childBottom - lp.bottomMargin;

                // The touch rect spans the full bar height, so touches above or below the item's
                // own bounds still reach it.
                touchRect.set(mBarHPadding + position*rectWidth, 0, mBarHPadding + (position+1)*rectWidth, b - t);

                // The child keeps its measured size and is centred in its slot minus margins.
                Gravity.apply(Gravity.CENTER, childWidth, childHeight,
                        mTmpContainerRect, mTmpChildRect);

                child.layout(mTmpChildRect.left, mTmpChildRect.top,
                        mTmpChildRect.right, mTmpChildRect.bottom);


                position++;
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Replaces LinearLayout's own drawing with the top divider alone; children still draw
        // through normal dispatch.
        drawDivider(canvas);
    }

    @Override
    protected void onFinishInflate() {
        // Items inflated from XML exist only at this point, so colors are pushed to them now. A
        // selection recorded during inflation is then applied to its view under the guard flag and
        // reported once more.
        super.onFinishInflate();
        // update item text color
        updateItemsTextColor();
        // update state
        if (mFocusedId != INVALID_ID) {
            mProtectFromSelectedChange = true;
            setFocusedStateForView(mFocusedId, true);
            mProtectFromSelectedChange = false;

            setFocusedId(mFocusedId);
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {

        // A cancel, an outside event or a move past the inset bounds cancels the last touched
        // item's press and consumes the event, so it reaches neither the children nor the default
        // dispatch.
        if (isMovingOutTouchArea(ev)) {
            cancelLastItemTouch();
            return true;
        }

        // Hit-tests the rects computed in onLayout rather than the child bounds.
        int target = getTouchedChildIndex(ev.getX(), ev.getY());
        View child = null;
        if (target != INVALID_INDEX) {
            child = getChildAt(target);
        }

        if (child != null && child instanceof BottomBarItem) {


            // Sliding onto another item cancels the previous item's pending touch before the new
            // item gets the event.
            if (target != mTouchedChildIndex) {
                cancelLastItemTouch();
            }

            ((BottomBarItem) child).handleTouchEvent(child, ev,
                    mChildrenRectList.get(target));
            mTouchedChildIndex = target;
            return true;
        } else {
            // Touches outside every rect, or on children that are not items, fall back to normal
            // ViewGroup dispatch.
            return super.dispatchTouchEvent(ev);
        }
    }

    /**
     * Divider height comes from the drawable's intrinsic height and feeds measuring, layout and
     * drawing; a null drawable sets it to zero.
     */
    public void setTopDivider(Drawable divider) {
        mDivider = divider;
        if (mDivider != null) {
            mDividerHeight = mDivider.getIntrinsicHeight();
        } else {
            mDividerHeight = 0;
        }
    }

    /**
     * Only switches off the animations started by setVisibility; the visibility itself still
     * changes.
     */
    public void enablePushAnimation(boolean enabled) {
        mEnabledAnim = enabled;
    }

    /**
     * Replaces the listener attached to items added from now on; items already attached keep the
     * one they were given.
     */
    protected void setChildOnSelectedChangeListener(BottomBarItem.OnSelectedListener changeListener) {
        mChildOnSelectedChangeListener = changeListener;
    }

    /*
     * determine if the touch event is still within this tab bar or not
     */
    protected boolean isMovingOutTouchArea(MotionEvent event) {
        // Only MOVE is tested against bounds, using the visible rect narrowed on each side by
        // mHorizontalTouchPadding plus mBarHPadding. Example: width 1080, touch padding 16 and
        // mBarHPadding 20 keep x between 36 and 1044. UP and DOWN never count as leaving.
        switch (event.getAction()) {
        case MotionEvent.ACTION_UP:

            break;
        case MotionEvent.ACTION_DOWN:

            break;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:

            return true;
        case MotionEvent.ACTION_MOVE:

            getLocalVisibleRect(mBorderRect);
            int x = (int) event.getX();
            int y = (int) event.getY();
            if (!mBorderRect.contains(x, y)
                    || x < mBorderRect.left + mHorizontalTouchPadding + mBarHPadding
                    || x > mBorderRect.right - mHorizontalTouchPadding - mBarHPadding) {

                return true;
            }
            break;
        default:
            break;
        }
        return false;
    }

    private void init() {
        // The pass-through listener is registered through super, because this class's own override
        // only stores the caller's listener inside it.
        setOrientation(HORIZONTAL);
        mPassThroughListener = new PassThroughHierarchyChangeListener();
        mChildOnSelectedChangeListener = new SelectedStateTracker();
        // registers synthetic listener
        super.setOnHierarchyChangeListener(mPassThroughListener);
    }

    /**
     * Every selection change, including a repeat report of the same id, passes through here and
     * reaches the listener.
     */
    private void setFocusedId(int id) {
        mFocusedId = id;
        if (mOnSelectionChangeListener != null) {
            mOnSelectionChangeListener.onSelectionChanged(this, mFocusedId);
        }
    }

    /**
     * findViewById searches the whole subtree; an id that is missing or does not belong to a
     * BottomBarItem is ignored.
     */
    private void setFocusedStateForView(int id, boolean focused) {
        View target = findViewById(id);
        if (target != null && target instanceof BottomBarItem) {
            ((BottomBarItem) target).setFocused(focused);
        }
    }

    /*
     * draw divider at the top
     */
    private void drawDivider(Canvas canvas) {
        if (mDivider != null) {
            // Bounds run from the bar's left to right edge and are mDividerHeight tall from the
            // top.
            mDivider.setBounds(getLeft(), 0, getRight(), mDividerHeight);
            mDivider.draw(canvas);
        }
    }

    /**
     * Gives every item the same color state list and disabled color; it runs only from
     * onFinishInflate, so items added later do not get these values here.
     */
    private void updateItemsTextColor() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            if (child instanceof BottomBarItem) {
                ((BottomBarItem) child).setTextColor(mItemTextColor);
                ((BottomBarItem) child).setTextDisabledColor(mItemTextDisabledColor);
            }
        }
    }

    /**
     * Returns the index of the first rect containing the point, with coordinates truncated to int,
     * or INVALID_INDEX when none does.
     */
    private int getTouchedChildIndex(float x, float y) {
        int target = INVALID_INDEX;
        for (int i = 0; i < mChildrenRectList.size(); i++) {
            if (mChildrenRectList.get(i).contains((int) x, (int) y)) {
                target = i;
                break;
            }
        }
        return target;
    }

    private void cancelLastItemTouch() {
        if (mTouchedChildIndex != INVALID_INDEX) {
            // getChildAt gives null when the stored index is past the current child count, and
            // that case is checked before cancelling.
            View child = getChildAt(mTouchedChildIndex);
            if (child != null && child instanceof BottomBarItem) {
                ((BottomBarItem) child).cancelTouch();
            }
        }
    }

    private void activateAnimation(boolean in) {
        if (mEnabledAnim) {
            // Stops any running animation before the new one starts; the duration is fixed at 200
            // ms whatever the resource sets.
            clearAnimation();
            Animation anim;
            if (in) {
                anim = AnimationUtils.loadAnimation(getContext(),
                        R.anim.push_up_in);
            } else {
                anim = AnimationUtils.loadAnimation(getContext(),
                        R.anim.push_down_out);
            }
            anim.setDuration(200);
            startAnimation(anim);
        }
    }

    private class PassThroughHierarchyChangeListener implements
            ViewGroup.OnHierarchyChangeListener {

        /**
         * Caller's listener, set through setOnHierarchyChangeListener; it may be null.
         */
        private ViewGroup.OnHierarchyChangeListener mOnHierarchyChangeListener;

        public void onChildViewAdded(View parent, View child) {
            if (parent == BottomTabBar.this && child instanceof BottomBarItem) {
                int id = child.getId();
                // Items without an id get a generated one, because selection, lookup and removal
                // all work by id.
                if (id == View.NO_ID) {
                    id = View.generateViewId();
                    child.setId(id);
                }
                ((BottomBarItem) child).setOnSelectedListener(mChildOnSelectedChangeListener);

                // An item that already has focus when it is added becomes the selection.
                if (child.isFocused()) {
                    setFocusedId(id);
                }
            }

            if (mOnHierarchyChangeListener != null) {
                mOnHierarchyChangeListener.onChildViewAdded(parent, child);
            }

            // One rect is appended for every added child of any type, so the list grows in step
            // with the child count.
            Rect touchRect = new Rect();
            mChildrenRectList.add(touchRect);
        }

        public void onChildViewRemoved(View parent, View child) {
            if (parent == BottomTabBar.this && child instanceof BottomBarItem) {
                ((BottomBarItem) child).setOnSelectedListener(null);
            }

            if (mOnHierarchyChangeListener != null) {
                mOnHierarchyChangeListener.onChildViewRemoved(parent, child);
            }

            // Dropping the last rect rather than the removed child's own is enough, because
            // onLayout rewrites every rect by index.
            if (mChildrenRectList.size() > 0) {
                mChildrenRectList.remove(mChildrenRectList.size()-1);
            }
        }
    }

    private class SelectedStateTracker
            implements BottomBarItem.OnSelectedListener {

        /**
         * The old item is unfocused under the guard, so any callback that raises returns here at
         * once; the reporting item's id is then selected only if it reported focused. A report of
         * unfocused still unfocuses the current item but leaves mFocusedId unchanged.
         */
        public void onSelected(BottomBarItem child, boolean focused) {
            if (!mProtectFromSelectedChange) {
                mProtectFromSelectedChange = true;
                if (mFocusedId != INVALID_ID) {
                    setFocusedStateForView(mFocusedId, false);
                }
                mProtectFromSelectedChange = false;

                int id = child.getId();
                if (focused) {
                    setFocusedId(id);
                }

            }
        }
    }
}
