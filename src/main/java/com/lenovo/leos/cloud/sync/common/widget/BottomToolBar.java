/*
 * A horizontal bottom bar that lays out its visible child items in one of three stretch modes.
 * When there are too many items, it folds the extra ones into a dialog list behind an inserted
 * more item. updateMoreItemList is the hub: it removes any earlier more view, finds the cut point
 * through getMoreItemPosition, inserts the more view there, and copies each later visible child's
 * text, index and id into mMoreItemList, the same list the dialog adapter reads. onLayout places
 * the shown children, pushes the rest beyond the screen width and records each child's touch frame
 * in the base class rect list. Item taps go through SelectedStateTracker, and dialog row clicks
 * look the child up by id and report it the same way; the overflow list is rebuilt only on
 * inflate, item removal and resetBar.
 */
package com.lenovo.leos.cloud.sync.common.widget;

import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.view.CustomDialog;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Reads and writes fields of BottomTabBar (divider height, left and right widths, child rect list,
 * scratch rects, border rect, selection listener) in the layout and touch code.
 */
public class BottomToolBar extends BottomTabBar {
    private static final String TAG = "BottomToolBar";
    private ColorStateList mItemTextColor;
    private int mItemTextDisabledColor;

    /**
     * Holds the configured count plus one, so the more item takes one of these slots.
     */
    private int mItemMaxCount; // 用户设置可显示最大数目

    private BottomBarItem.OnSelectedListener mChildOnSelectedChangeListener;
    private CustomDialog mPopDialog;
    private ListView mMoreItemListView;
    /**
     * Holds one map per overflow child with keys text, itemIndex (the child index in this bar) and
     * itemId (the view id as a long). The dialog adapter keeps this same instance, so it is
     * cleared and refilled in place rather than replaced.
     */
    private ArrayList<Map<String, Object>> mMoreItemList;
    private int mMenuLayoutId; /* XML布局文件ID, 用来定制下弹框*/
    /**
     * Holds the inserted more item while overflow exists, else null; removeMoreView finds it among
     * the children by id.
     */
    private View mMoreView;
    private int mScreenWidth; /* 屏幕宽度*/
    private boolean mShowMore; /* 是否会有更多按钮*/
    /**
     * Rewritten as a side effect of every getMoreItemPosition call, so it always reflects the
     * children at the last such call.
     */
    private int mVisibleItemCount; /* 底部栏目显示个数*/
    private LinearLayout.LayoutParams mLayoutParams;
    public static final int STRETCH_SPACING = 1; // 拉伸空隙
    public static final int STRETCH_COLUMN_WIDTH = 2; // 拉伸每列宽度
    public static final int STRETCH_SPACING_UNIFORM = 3; // 拉伸空隙，但是自适应
    /**
     * Selects the layout routine in onLayout; any value other than STRETCH_SPACING or
     * STRETCH_SPACING_UNIFORM lays out as column width.
     */
    private int mStretchMode = STRETCH_COLUMN_WIDTH;
    private int mBarHPadding = 0; /* 底部栏两边要留的空隙*/
    /** 底部栏中"更多"按钮对应的图标 */
    private Drawable moreIcon;
    /** 底部栏中"更多"按钮对应的文字 */
    private String moreText;

    public BottomToolBar(Context context) {
        this(context, null);
    }

    public BottomToolBar(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * Each constructor that reaches the base class runs initBottomToolBar once, right after the
     * super call.
     */
    public BottomToolBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initBottomToolBar(context, attrs, defStyleAttr, 0);
    }

    public BottomToolBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        initBottomToolBar(context, attrs, defStyleAttr, defStyleRes);
    }

    private void initBottomToolBar(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        mBarHPadding = 0; /* 默认没有两边的空隙*/
        mShowMore = false;
        mMoreItemList = new ArrayList<>();
        mMoreItemListView = null;
        mMoreView = null;
        mLayoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        // Attributes are read by index within R.styleable.BottomToolBar: 0 background, 1 text
        // colors, 2 menu layout, 3 bar padding, 4 stretch mode, 7 max count, 8 more icon, 9 more
        // text.
        TypedArray attributes = context.obtainStyledAttributes(attrs, R.styleable.BottomToolBar, defStyleAttr, defStyleRes);
        setBackgroundColor(attributes.getColor(0,
                getResources().getColor(R.color.custom_bottom_toolbar_background)));
        // The count is read as a float, truncated, and then raised by one for the more item. The
        // default 5.0 gives 6, so five items plus more fit, and a sixth visible item already
        // triggers the more item.
        mItemMaxCount = (int) attributes.getFloat(7, 5.0f) + 1;
        LogUtil.d(TAG, "mItemMaxCount=" + mItemMaxCount);
        mItemTextColor = attributes.getColorStateList(1);
        if (mItemTextColor == null) {
            mItemTextColor = getResources().getColorStateList(R.color.bottom_toolbar_text_color);
        }
        mMenuLayoutId = attributes.getResourceId(2, R.layout.bottom_toolbar_menu_popup);
        mBarHPadding = attributes.getDimensionPixelSize(3, 0);
        moreIcon = attributes.getDrawable(8);
        moreText = attributes.getString(9);

        mStretchMode = attributes.getInt(4, STRETCH_COLUMN_WIDTH);

        // Recycled only after every attribute has been read; the TypedArray must not be touched
        // afterwards.
        attributes.recycle();
        mItemTextDisabledColor = getResources().getColor(R.color.custom_bottom_toolbar_item_text_disabled);
        // init installs the shared child listener and caches the screen width used to push
        // overflow items off the bar.
        init(context, attrs);
    }

    /**
     * Only a changed mode triggers requestLayout; values outside the three constants are stored
     * and lay out as column width.
     */
    public void setStretchMode(int stretchMode) {
        if (stretchMode != mStretchMode) {
            mStretchMode = stretchMode;
            requestLayout();
        }
    }

    /**
     * Any visibility change, even to VISIBLE, dismisses an open overflow dialog first.
     */
    public void setVisibility(int visibility) {
        closePopMenu();
        super.setVisibility(visibility);
    }

    /**
     * The overflow list stores child indices, so it is rebuilt after the base class removes the
     * view.
     */
    public void removeItemById(int id) {
        super.removeItemById(id);
        updateMoreItemList();
    }

    /**
     * Call this after children are added, hidden or changed: it rebuilds the more item and list,
     * reapplies item colors and redraws.
     */
    public void resetBar() {
        updateMoreItemList();
        updateItemsTextColor();
        invalidate();
    }

    public boolean isPopMenuShowing() {
        return mPopDialog != null && mPopDialog.isShowing();
    }

    /**
     * Only a showing dialog is dismissed and dropped, which makes the next showMoreMenu build a
     * new one; a dialog that exists but is hidden is kept.
     */
    public void closePopMenu() {
        if (mPopDialog != null && mPopDialog.isShowing()) {
            mPopDialog.dismiss();
            mPopDialog = null;
        }
    }

    /**
     * Splits the inner span into maxCount equal columns and centres each child in its column.
     * Example: width 1080, zero padding and side widths, and mBarHPadding 30 give a span of
     * 30..1050 and 170-pixel columns for six slots, so the third visible child is centred in
     * 370..540.
     */
    private void layoutColumnWidth(int l, int t, int r, int b) {
        int count = getChildCount();
        final int parentLeft = getPaddingLeft();
        final int parentRight = r - l - getPaddingRight();
        // Both the top and the bottom are shifted down by the divider height.
        final int parentTop = getPaddingTop() + mDividerHeight;
        final int parentBottom = b - t - getPaddingBottom() + mDividerHeight;
        int blockLeft = parentLeft + mLeftWidth + mBarHPadding;
        int blockRight = parentRight - mRightWidth - mBarHPadding;
        // 更新可见项目数和是否显示更多按钮
        getMoreItemPosition();
        int columnWidth = 0;
        int columnSelBarWidth = 0;
        // With overflow, the bar shows exactly mItemMaxCount slots (items plus more); otherwise
        // all visible children share the width.
        int maxCount = mShowMore ? mItemMaxCount : mVisibleItemCount;
        // Guards the division when no child is visible.
        if (maxCount > 0) {
            columnWidth = (blockRight - blockLeft) / maxCount;
        }
        if (maxCount > 0) {
            // Touch frames ignore side widths and base padding, dividing the full width less both
            // bar paddings, so they can differ from the drawn columns.
            columnSelBarWidth = (r - l - mBarHPadding * 2) / maxCount;
        }
        int visibiltyIndex = 0;
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final Rect frameRect = mChildrenRectList.get(i);
            // Every frame is reset first, so GONE children keep an empty touch rectangle.
            frameRect.set(0, 0, 0, 0);
            if (child.getVisibility() != GONE) {
                final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                int childWidth = child.getMeasuredWidth();
                int childHeight = child.getMeasuredHeight();
                // Visible children past the shown slots get a column a screen wide, which puts
                // them beyond the right edge of the bar.
                if (visibiltyIndex >= maxCount) {
                    columnWidth = mScreenWidth;
                }
                mTmpContainerRect.left = blockLeft + columnWidth * visibiltyIndex + layoutParams.leftMargin;
                mTmpContainerRect.right = (blockLeft + columnWidth * (visibiltyIndex + 1)) - layoutParams.rightMargin;
                mTmpContainerRect.top = parentTop + layoutParams.topMargin;
                mTmpContainerRect.bottom = parentBottom - layoutParams.bottomMargin;
                frameRect.set(mBarHPadding + columnSelBarWidth * visibiltyIndex, 0, mBarHPadding
                        + columnSelBarWidth * (visibiltyIndex + 1), b - t);
                visibiltyIndex++;
                // Centres the measured child inside its column box and writes the result into
                // mTmpChildRect.
                Gravity.apply(Gravity.CENTER, childWidth, childHeight, mTmpContainerRect, mTmpChildRect);
                child.layout(mTmpChildRect.left, mTmpChildRect.top, mTmpChildRect.right, mTmpChildRect.bottom);
            }
        }
    }

    /**
     * Keeps child widths and spreads the leftover width as equal gaps between shown items only, so
     * the first item starts at the left edge. Example: usable width 1020 and six shown children
     * 120 wide with no margins use 720, leaving 300 and gaps of 300/5 = 60.
     */
    private void layoutSpaceWidth(int l, int t, int r, int b) {
        // 更新可见项目数和是否显示更多按钮
        getMoreItemPosition();
        int maxCount = mShowMore ? mItemMaxCount : mVisibleItemCount;
        final int parentLeft = getPaddingLeft() + mLeftWidth + mBarHPadding;
        // Holds the usable width, not a right-edge coordinate: the full width less both paddings,
        // both bar paddings and both side widths.
        final int parentRight = r - l - getPaddingLeft() - getPaddingRight() - mBarHPadding * 2 - mLeftWidth
                - mRightWidth;
        final int parentTop = getPaddingTop() + mDividerHeight;
        final int parentBottom = b - t - getPaddingBottom() + mDividerHeight;

        int actualUserSpace = getUserSpaceByChildren();
        // Goes negative when the shown children are wider than the usable width, and then the gaps
        // are negative too.
        int space = parentRight - actualUserSpace;
        int spacingInBetween = 0;
        int previousFrameRectRight = getPaddingLeft() + mBarHPadding;
        // With one slot or none, there is no gap to divide.
        if (maxCount > 1) {
            spacingInBetween = space / (maxCount - 1);
        }
        // Touch frames start half a gap left of the edge so each frame boundary falls mid-gap; the
        // Math.max below clamps the first frame back to the edge.
        previousFrameRectRight -= spacingInBetween / 2;
        int childWidth;
        int childHeight;
        int childLeft = parentLeft;
        int visibiltyIndex = 0;
        int currentFrameRectLeft;
        int currentFrameRectRight;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final Rect frameRect = mChildrenRectList.get(i);
            frameRect.set(0, 0, 0, 0);
            if (child.getVisibility() != GONE) {
                final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                if (visibiltyIndex >= maxCount) {
                    childLeft = mScreenWidth;
                }

                visibiltyIndex++;
                mTmpContainerRect.left = childLeft + layoutParams.leftMargin;
                mTmpContainerRect.right = childLeft + childWidth;
                mTmpContainerRect.top = parentTop + layoutParams.topMargin;
                mTmpContainerRect.bottom = parentBottom - layoutParams.bottomMargin;
                Gravity.apply(Gravity.CENTER, childWidth, childHeight, mTmpContainerRect, mTmpChildRect);
                child.layout(mTmpChildRect.left, mTmpChildRect.top, mTmpChildRect.right, mTmpChildRect.bottom);

                // Advances by the child's full margin box plus one gap; overflow children continue
                // from the screen-width origin, so they all stay off the bar.
                childLeft += layoutParams.leftMargin + spacingInBetween + layoutParams.rightMargin + childWidth;
                currentFrameRectLeft = Math.max(previousFrameRectRight, getPaddingLeft() + mBarHPadding);
                currentFrameRectRight = previousFrameRectRight + layoutParams.leftMargin + childWidth + layoutParams.rightMargin + spacingInBetween;
                frameRect.set(currentFrameRectLeft, 0, currentFrameRectRight, b - t);

                previousFrameRectRight = currentFrameRectRight;
            }
        }
    }

    /**
     * Works like layoutSpaceWidth but divides the leftover by maxCount + 1, leaving one gap before
     * the first item and one after the last as well. With a leftover of 300 and six slots, each
     * gap is 300/7 = 42, so the first child starts 42 pixels in.
     */
    private void layoutSpaceWidthUniform(int l, int t, int r, int b) {
        // 更新可见项目数和是否显示更多按钮
        getMoreItemPosition();
        int maxCount = mShowMore ? mItemMaxCount : mVisibleItemCount;
        final int parentLeft = getPaddingLeft() + mLeftWidth + mBarHPadding;
        final int parentRight = r - l - getPaddingLeft() - getPaddingRight() - mBarHPadding * 2 - mLeftWidth
                - mRightWidth;
        final int parentTop = getPaddingTop() + mDividerHeight;
        final int parentBottom = b - t - getPaddingBottom() + mDividerHeight;
        int actualUserSpace = getUserSpaceByChildren();
        int space = parentRight - actualUserSpace;
        int spacingInBetween = 0;
        int previousFrameRectRight = getPaddingLeft() + mBarHPadding;
        if (maxCount > 0) {
            spacingInBetween = space / (maxCount + 1);
        }
        int childWidth;
        int childHeight;
        int childLeft = parentLeft + spacingInBetween;
        // Frames begin half a gap in. In the example above, the first frame starts 21 pixels past
        // the bar padding and ends at 183, midway between the first child's end at 162 and the
        // second's start at 204.
        previousFrameRectRight += spacingInBetween / 2;
        int visibiltyIndex = 0;
        int currentFrameRectLeft;
        int currentFrameRectRight;
        int count = getChildCount();
        for (int i = 0; i < count; i++) {
            final View child = getChildAt(i);
            final Rect frameRect = mChildrenRectList.get(i);
            frameRect.set(0, 0, 0, 0);
            if (child.getVisibility() != GONE) {
                final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                childWidth = child.getMeasuredWidth();
                childHeight = child.getMeasuredHeight();

                if (visibiltyIndex >= maxCount) {
                    childLeft = mScreenWidth;
                }

                visibiltyIndex++;

                mTmpContainerRect.left = childLeft + layoutParams.leftMargin;
                mTmpContainerRect.right = childLeft + childWidth;
                mTmpContainerRect.top = parentTop + layoutParams.topMargin;
                mTmpContainerRect.bottom = parentBottom - layoutParams.bottomMargin;
                Gravity.apply(Gravity.CENTER, childWidth, childHeight, mTmpContainerRect, mTmpChildRect);
                child.layout(mTmpChildRect.left, mTmpChildRect.top, mTmpChildRect.right, mTmpChildRect.bottom);

                childLeft += layoutParams.leftMargin + spacingInBetween + layoutParams.rightMargin + childWidth;
                currentFrameRectLeft = Math.max(previousFrameRectRight, getPaddingLeft() + mBarHPadding);
                currentFrameRectRight = previousFrameRectRight + layoutParams.leftMargin + childWidth + layoutParams.rightMargin + spacingInBetween;
                frameRect.set(currentFrameRectLeft, 0, currentFrameRectRight, b - t);

                previousFrameRectRight = currentFrameRectRight;
            }
        }
    }

    /**
     * Sums the margin boxes of the first maxCount non-GONE children, the ones actually shown;
     * counting maxCount down to zero stops the loop before later visible children.
     */
    private int getUserSpaceByChildren() {
        // 更新可见项目数和是否显示更多按钮
        getMoreItemPosition();
        int maxCount = mShowMore ? mItemMaxCount : mVisibleItemCount;
        int space = 0;
        int count = getChildCount();
        int childWidth;
        for (int i = 0; maxCount > 0 && i < count; i++) {
            final View child = getChildAt(i);
            if (child.getVisibility() != GONE) {
                maxCount--;
                final LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams) child.getLayoutParams();
                childWidth = child.getMeasuredWidth();
                space += layoutParams.leftMargin + layoutParams.rightMargin + childWidth;
            }
        }
        return space;
    }

    /**
     * Dispatches on mStretchMode; each routine rewrites every child's touch frame as well as its
     * position.
     */
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        switch (mStretchMode) {
            case STRETCH_SPACING:
                layoutSpaceWidth(l, t, r, b);
                break;
            case STRETCH_SPACING_UNIFORM:
                layoutSpaceWidthUniform(l, t, r, b);
                break;
            case STRETCH_COLUMN_WIDTH:
            default:
                layoutColumnWidth(l, t, r, b);
                break;
        }
    }

    /**
     * Children from XML exist only once inflation finishes, so the more item and colors are set up
     * here.
     */
    protected void onFinishInflate() {
        super.onFinishInflate();
        updateMoreItemList();
        updateItemsTextColor();
    }

    /**
     * A dialog left open would stay on screen after the bar leaves its window.
     */
    protected void onDetachedFromWindow() {
        closePopMenu();
        super.onDetachedFromWindow();
    }

    @Override
    protected boolean isMovingOutTouchArea(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_MOVE:
                getLocalVisibleRect(mBorderRect);
                int x = (int) event.getX();
                int y = (int) event.getY();
                // 过滤掉水平区域的不可点击的事件
                if (!mBorderRect.contains(x, y) || x < mBorderRect.left + mBarHPadding
                        || x > mBorderRect.right - mBarHPadding) {
                    return true;
                }
                return false;

            case MotionEvent.ACTION_CANCEL:
                return true;
        }
        return false;
    }

    private void init(Context context, AttributeSet attrs) {
        LogUtil.d(TAG, "enter init()");
        // One tracker receives every child's selection events, including the more item's, which
        // updateMoreItemList wires to the same instance.
        mChildOnSelectedChangeListener = new SelectedStateTracker();
        setChildOnSelectedChangeListener(mChildOnSelectedChangeListener);
        DisplayMetrics metrics = new DisplayMetrics();
        ((WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
    }

    /**
     * Only BottomBarItem children are recoloured; other views are left alone.
     */
    private void updateItemsTextColor() {
        View child;
        for (int i = 0; i < getChildCount(); i++) {
            child = getChildAt(i);
            if (child instanceof BottomBarItem) {
                ((BottomBarItem) child).setTextColor(mItemTextColor);
                ((BottomBarItem) child).setTextDisabledColor(mItemTextDisabledColor);
            }
        }
    }

    /**
     * Returns null for views that are not BottomBarItem and for items without text, so the
     * matching dialog row shows no text.
     */
    private String getChildText(View child) {
        if (child instanceof BottomBarItem) {
            CharSequence text = ((BottomBarItem) child).getText();
            if (text != null) {
                return text.toString();
            }
        }
        return null;
    }

    /**
     * The inflated menu content must itself be a ListView, or the cast throws ClassCastException.
     */
    private void addList(View content) {
        mMoreItemListView = (ListView) content;
        mMoreItemListView.setFocusable(true);
        mMoreItemListView.setFocusableInTouchMode(true);
        // The adapter is given mMoreItemList itself, so later refills appear after
        // notifyDataSetInvalidated.
        mMoreItemListView.setAdapter(new MoreItemAdapter(mMoreItemList));
        mMoreItemListView.setOnItemClickListener((parent, view, position, id) -> {
            // The row id is the toolbar child's view id, stored as a long by updateMoreItemList
            // and returned by getItemId.
            int ids = (int) id;
            LogUtil.v(TAG, "onItemClick:id is " + ids);
            View child = BottomToolBar.this.findViewById(ids);
            // A disabled child leaves the dialog open and reports nothing; an id with no matching
            // child closes the dialog without a callback.
            if (child == null || child.isEnabled()) {
                closePopMenu();
                if (mOnSelectionChangeListener != null && child != null) {
                    mOnSelectionChangeListener.onSelectionChanged(BottomToolBar.this, child.getId());
                }
            }
        });
    }

    /**
     * The dialog is built once and reused until closePopMenu or updateMoreItemList drops it.
     */
    private void showMoreMenu() {
        if (mPopDialog == null) {
            createMoreDialog();
        }
        mPopDialog.show();
        // On tablets, per the is_pad resource, the window width is set to a fixed dimension after
        // show.
        if (getResources().getBoolean(R.bool.is_pad)) {
            Window window = mPopDialog.getWindow();
            if (window != null) {
                WindowManager.LayoutParams mlp = window.getAttributes();
                mlp.width = getResources().getDimensionPixelOffset(R.dimen.custom_dialog_width_400);
                window.setAttributes(mlp);
            }
        }
    }

    private void createMoreDialog() {
        // Inflated with the bar as parent so layout params resolve, but not attached; the view
        // goes into the dialog instead.
        View content = LayoutInflater.from(getContext()).inflate(mMenuLayoutId, this, false);
        CustomDialog dialog = new CustomDialog(getContext());
        dialog.setGravity(Gravity.CENTER);
        // Cancel routes through closePopMenu, which also clears mPopDialog, so the next open
        // builds a fresh dialog and list view.
        dialog.setNegativeButton(getContext().getString(android.R.string.cancel), (dialogInterface, i) -> closePopMenu(), -1, R.color.new_style_color);
        dialog.setView(content);
        mPopDialog = dialog;
        addList(content);
    }

    /**
     * Removes the first child whose id equals the more view's id and clears mMoreView; if no child
     * matches, mMoreView is kept.
     */
    private void removeMoreView() {
        if (mMoreView != null) {
            View childAt = null;
            for (int i = 0; i < getChildCount(); i++) {
                childAt = getChildAt(i);
                if (childAt != null && childAt.getId() == mMoreView.getId()) {
                    removeViewAt(i);
                    mMoreView = null;
                    return;
                }
            }
        }
    }

    private void updateMoreItemList() {
        // The old more item is removed first so getMoreItemPosition does not count it and it is
        // never inserted twice.
        removeMoreView();
        int position = getMoreItemPosition();
        if (position > -1) {
            mShowMore = true;
            mMoreView = LayoutInflater.from(getContext()).inflate(R.layout.bottom_bar_menu_item, this, false);
            // 设置图标和文字
            BottomBarItem more = (BottomBarItem) mMoreView.findViewById(R.id.more);
            if (moreIcon != null)
                more.setImageResource(moreIcon);
            if (!TextUtils.isEmpty(moreText))
                more.setText(moreText);
            ((BottomBarItem) mMoreView).setOnSelectedListener(mChildOnSelectedChangeListener);
            // addViewInLayout adds the view without requesting a new layout. The more item lands
            // at position, pushing the item that reached the limit, and every later one, into
            // overflow.
            addViewInLayout(mMoreView, position, mLayoutParams);

            mMoreItemList.clear();
            // Starts just after the more item, so itemIndex records indices after insertion.
            // Example: eight visible children with a limit of 6 put the more item at index 5 and
            // list the children now at 6, 7 and 8.
            for (int i = position + 1; i < getChildCount(); i++) {
                View view = getChildAt(i);
                if (view != null && view.getVisibility() != GONE) {
                    Map<String, Object> map = new HashMap<>();
                    map.put("text", getChildText(view));
                    map.put("itemIndex", i);
                    map.put("itemId", (long) view.getId());
                    mMoreItemList.add(map);
                }
            }
            // The list view exists only after the dialog has been built once.
            if (mMoreItemListView != null) {
                /* updateView setEnable status*/
                ((MoreItemAdapter) mMoreItemListView.getAdapter()).notifyDataSetInvalidated();
            }
        } else {
            // Below the limit there is nothing to hide, so the list is emptied and any dialog is
            // dismissed and discarded.
            mShowMore = false;
            mMoreItemList.clear();
            if (mPopDialog != null && mPopDialog.isShowing()) {
                mPopDialog.dismiss();
            }
            mPopDialog = null;
        }
    }

    /**
     * Returns the index of the child at which the non-GONE count reaches mItemMaxCount, or -1 if
     * it never does, and leaves the total non-GONE count in mVisibleItemCount.
     */
    private int getMoreItemPosition() {
        int position = -1;
        mVisibleItemCount = 0;
        for (int i = 0; i < getChildCount(); i++) {
            int visibility = getChildAt(i).getVisibility();
            // The increment runs only for non-GONE children because of short-circuit evaluation,
            // and the equality holds at one count only, so position is set at most once.
            if (visibility != GONE && ++mVisibleItemCount == mItemMaxCount) {
                position = i;
            }
        }
        return position;
    }

    /**
     * Ignores deselection. A selected item has its focus flag cleared; then the more item opens
     * the dialog and any other item reports its id.
     */
    private class SelectedStateTracker implements BottomBarItem.OnSelectedListener {
        @Override
        public void onSelected(BottomBarItem child, boolean selected) {
            if (selected) {
                child.setFocused(false);
                if (mMoreView != null && child.getId() == mMoreView.getId()) {
                    showMoreMenu();
                } else if (mOnSelectionChangeListener != null) {
                    mOnSelectionChangeListener.onSelectionChanged(BottomToolBar.this, child.getId());
                }
            }
        }
    }

    /**
     * Maps a dialog row to a child index in this bar; position must lie within mMoreItemList.
     */
    private int getChildIndex(int position) {
        return (Integer) mMoreItemList.get(position).get("itemIndex");
    }

    private class ViewHolder {
        TextView mTitle;
    }

    /**
     * Rows come from the shared overflow list. getItem is unused and returns null, while getItemId
     * supplies the child view id that the click handler looks up.
     */
    private class MoreItemAdapter extends BaseAdapter {
        private final ArrayList<Map<String, Object>> mDataList;

        public MoreItemAdapter(ArrayList<Map<String, Object>> data) {
            this.mDataList = data;
        }

        @Override
        public int getCount() {
            return mDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return null;
        }

        @Override
        public long getItemId(int position) {
            return (Long) mDataList.get(position).get("itemId");
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                // Each row view is inflated once and then reused, with a ViewHolder caching its
                // text1 view.
                convertView = View.inflate(getContext(), R.layout.select_dialog_item_option, null);
                holder = new ViewHolder();
                holder.mTitle = (TextView) convertView.findViewById(android.R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // The first row gets the rounded-top background and every other row the middle one.
            if (position == 0) {
                convertView.setBackgroundResource(R.drawable.v5_radius_top_btn_bg_white_selector);
            } else {
                convertView.setBackgroundResource(R.drawable.v5_middle_radius_btn_bg_white_selector);
            }
            holder.mTitle.setText((String) mDataList.get(position).get("text"));
            // The row's enabled state mirrors the hidden toolbar child and is read fresh on each
            // bind.
            holder.mTitle.setEnabled(getItemEnableState(position));
            return convertView;
        }

        private boolean getItemEnableState(int position) {
            // Calls the bar's getChildAt with the stored index; a missing child counts as enabled.
            View child = getChildAt(getChildIndex(position));
            return child == null || child.isEnabled();
        }
    }
}
