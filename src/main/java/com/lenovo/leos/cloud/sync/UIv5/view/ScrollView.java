/*
 * Draws a draggable scroll handle beside a ListView and keeps the handle and the list in step in
 * both directions. The scroll listener installed by setListView turns the list's pixel offset into
 * a handle Y through scrollTo. The touch listener on this layout turns a dragged handle Y back
 * into a list position in onDown and calls setSelectionFromTop. Subclasses supply item heights and
 * the offset-to-position lookup through the abstract methods, and set listViewHeight, the content
 * height that both mappings use as their range. The handle hides two seconds after scrolling or
 * dragging stops, and an optional ScrollbarIndicator follows it showing getGroupTime text.
 */
package com.lenovo.leos.cloud.sync.UIv5.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.ExpandableListAdapter;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;

import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.List;

public abstract class ScrollView extends RelativeLayout {

    /**
     * Values for type; the two photo types make onDown read positions() differently and enable the
     * tracking event in setUpHandle.
     */
    public static final int TYPE_ALL_PHOTO = 1;
    public static final int TYPE_ALBUM_PHOTO = 2;
    public static final int TYPE_APP = 3;
    public static final int TYPE_CONTACT = 4;

    ScrollbarIndicator indicator;
    public ListView listView;

    protected ExpandableListAdapter adapter;

    private Handler handler;

    private View.OnLayoutChangeListener indicatorLayoutListener;

    /**
     * Static, so it is shared by every instance; init sets it and dip2px reads it, so dip2px
     * returns 0 before any ScrollView has been constructed.
     */
    private static float mScale;// 用于dp装换px的参数
    /**
     * True while the handle is being dragged; it stops onScroll from moving the handle and stops
     * setHideRunable from hiding it.
     */
    private boolean onTouch;

    /**
     * Also the side length of the square handle built in setUpHandle and the default measured
     * width in onMeasure.
     */
    private int scrollHeight;// 数字条高度

    /** 数字条右边距 */
    private int indicatorMarginEnd;

    /**
     * Default colour, replaced by the styled attribute handled in the loop in init.
     */
    private int textColor = ContextCompat.getColor(getContext(), R.color.page_font_def);// 提示框文字颜色
    private float indicatorTextSize; // 提示框文字大小

    protected int childHeight;

    protected int groupHeight;

    /**
     * Total content height of the list in pixels, used as the scroll range in scrollTo and in
     * onDown.
     */
    protected float listViewHeight;

    private ListScrollListener listener;

    /**
     * When true, the touch listener ignores every event and fadeIn does nothing.
     */
    boolean hiddenByUser = false; // 隐藏开关，true为主动隐藏

    /**
     * Tracks the fadeIn/fadeOut state so each slide animation runs only on a real change.
     */
    private boolean hidden = true; // 默认开始是隐藏的

    /**
     * Set by an ACTION_DOWN that lands on the handle; later MOVE events drag only while it stays
     * true.
     */
    boolean held = false;

    /**
     * Top of the handle in this view's coordinates, written by scrollTo and onDown and applied by
     * scrollHandleAndIndicator.
     */
    private float scrollBarY = 0;

    /**
     * First visible position minus the header count, set in onScroll; it is negative while a
     * header is at the top.
     */
    protected int mCurrentLastVisibleItem;

    /**
     * True from SCROLL_STATE_TOUCH_SCROLL until the list goes idle, including any fling in
     * between; while true, onUp and setHideRunable leave the handle shown.
     */
    private boolean touchScroll = false;

    private Drawable slider;

    ImageView scrollBar;
    private Drawable textBg;

    private int type = 0;

    /**
     * Indicator width and height in px from the attributes, defaulting to 40dp by 114dp.
     */
    private Rect indicatorSize = new Rect();

    public Drawable getTextBackground() {
        return textBg;
    }

    /**
     * 滚动条高度与指示器边距之和
     */
    public int getIndicatorMarginEnd() {
        return scrollHeight + indicatorMarginEnd;
    }

    public Rect getIndicatorSize() {
        return indicatorSize;
    }

    public ScrollView(Context context) {
        super(context);
        init(context, null);
    }

    public ScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public ScrollView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    /**
     * Reads the styled attributes, builds the handle, adds it as a child and hides it until a
     * scroll starts. The attribute loop must run before setUpHandle, because the handle's size and
     * drawable come from scrollHeight and slider.
     */
    protected void init(Context context, AttributeSet attrs) {
        mScale = context.getResources().getDisplayMetrics().density;
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.ScrollView, 0, 0);
        // At density 2.0, dip2px gives 80 px for the width and 228 px for the height.
        int indicatorWidth = dip2px(40);
        int indicatorHeight = dip2px(114);
        int N = ta.getIndexCount();
        for (int i = 0; i < N; ++i) {
            int attr = ta.getIndex(i);
            // The cases are indices into the ScrollView styleable array returned by getIndex, so
            // they follow the order of the attributes declared there.
            switch (attr) {
                case 0:
                    scrollHeight = ta.getDimensionPixelOffset(attr, dip2px(46));
                    break;
                case 1:
                    indicatorHeight = ta.getDimensionPixelOffset(attr, indicatorHeight);
                    break;
                case 2:
                    indicatorMarginEnd = ta.getDimensionPixelOffset(attr, dip2px(15));
                    break;
                case 3:
                    slider = ta.getDrawable(attr);
                    break;
                case 4:
                    textBg = ta.getDrawable(attr);
                    break;
                case 5:
                    textColor = ta.getColor(attr, textColor);
                    break;
                case 6:
                    // setupIndicator applies this only when it is positive, so if it is left unset
                    // the indicator keeps its own text size.
                    indicatorTextSize = ta.getDimension(attr, -1);
                    break;
                case 7:
                    indicatorWidth = ta.getDimensionPixelOffset(attr, indicatorWidth);
                    break;
                default:
                    break;
            }
        }
        indicatorSize.set(0, 0, indicatorWidth, indicatorHeight);
        ta.recycle();
        ImageView imageView = setUpHandle(context);
        addView(imageView);
        // Bound to the main looper so the delayed hide changes the handle's visibility on the UI
        // thread.
        handler = new Handler(Looper.getMainLooper());
        scrollBar.setVisibility(INVISIBLE);
    }

    /**
     * Stores the list and the type but not the adapter; ScrollViewApp keeps its own adapter
     * reference before calling this. When the list is null, nothing is wired.
     */
    public void setListView(ListView listView, ExpandableListAdapter adapter, int type) {
        this.listView = listView;
        this.type = type;
        if(null != listView) {
            generalSetup();
            caculateListViewOffset();
        }
    }

    /**
     * Same wiring as the ExpandableListAdapter overload.
     */
    public void setListView(ListView listView, BaseAdapter adapter, int type) {
        this.listView = listView;
        this.type = type;
        if(null != listView) {
            generalSetup();
            caculateListViewOffset();
        }
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }

    /**
     * Width defaults to scrollHeight and height to 100 px unless the parent spec fixes them or
     * caps them lower. For example, AT_MOST 500 gives a height of 100, while EXACTLY 500 gives
     * 500.
     */
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = scrollHeight;
        // Measure Ahead to cache width and height of this ScrollView
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        int height;

        // Measure Width
        if (widthMode == MeasureSpec.EXACTLY) {
            // Must be this size
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            width = Math.min(width, widthSize);
        }

        // Measure Height
        if (heightMode == MeasureSpec.EXACTLY) {
            // Must be this size
            height = heightSize;
        } else if (heightMode == MeasureSpec.AT_MOST) {
            // Can't be bigger than...
            height = Math.min(100, heightSize);
        } else {
            // Be whatever you want
            height = 100;
        }
        // super.onMeasure still runs so the handle child is measured; its own size is then
        // overwritten by setMeasuredDimension.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, height);

    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();

    }


    /**
     * setOnScrollListener replaces any listener already on the list, so callers receive scroll
     * events through setListener instead.
     */
    private void caculateListViewOffset() {
        listView.setOnScrollListener(new AbsListView.OnScrollListener() {

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
                if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
                    // The handle appears only when the list can scroll in some direction, so a
                    // list that fits on screen never shows it.
                    if (view.canScrollList(1) || view.canScrollList(-1)) {
                        touchScroll = true;
                        handler.removeCallbacks(setHideRunable);
                        scrollBar.setVisibility(View.VISIBLE);
                    }
                } else if (scrollState == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
                    touchScroll = false;
                    if (scrollBar.getVisibility() == View.VISIBLE && !onTouch) {
                        // Hides the handle after 2 s of idle, unless a handle drag is still
                        // holding it.
                        handler.postDelayed(setHideRunable, 2000);
                    }
                }
                if(listener != null){
                    listener.scrollStateChange(view, scrollState);
                }
            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                if(listener != null){
                    listener.onScroll(view, firstVisibleItem, visibleItemCount, totalItemCount);
                }

                // 根据第一个可见项的位置和偏移计算滚动条位置
                int headerViewsHeight = getHeaderViewsCount();
                mCurrentLastVisibleItem=firstVisibleItem-headerViewsHeight;
                View c = view.getChildAt(0);
                if (c != null) {
                    // Distance scrolled is the height of the items above the first visible one,
                    // plus how far that child is cut off, plus the header height once past the
                    // headers. For example, items above summing 300, list top 0, child top -20 and
                    // headers of 50 give 370.
                    float offsetY = getHeight(mCurrentLastVisibleItem) + listView.getTop() - c.getTop() + (mCurrentLastVisibleItem>=0?getHeaderViewHeight():0);
                    // Skipped while dragging, since onDown places the handle itself and the list
                    // movement it causes would otherwise move the handle again.
                    if (!onTouch) {
                        scrollTo(offsetY);
                    }
                }
            }

        });
    }


    protected int getHeaderViewsCount() {
        return listView != null ? listView.getHeaderViewsCount() : 0;
    }

    /**
     * Sums the header heights by getting each header view from the adapter and measuring it at the
     * list's measured width. Returns 0 when the adapter is not a HeaderViewListAdapter. It runs on
     * every scroll and touch event; ScrollViewApp overrides it with a fixed value.
     */
    int getHeaderViewHeight() {
        int headerHeight = 0;
        if (listView != null && listView.getAdapter() instanceof HeaderViewListAdapter) {
            ListAdapter listAdapter = listView.getAdapter();
            int count = ((HeaderViewListAdapter) listAdapter).getHeadersCount();
            int widthMeasureSpec = MeasureSpec.makeMeasureSpec(listView.getMeasuredWidth(), MeasureSpec.AT_MOST);
            int heightMeasureSpec = MeasureSpec.makeMeasureSpec(listView.getMeasuredHeight(), MeasureSpec.UNSPECIFIED);

            for (int i = 0; i < count; i++) {
                View view = listAdapter.getView(i, null, listView);
                view.measure(widthMeasureSpec, heightMeasureSpec);
                headerHeight += view.getMeasuredHeight();
            }
            LogUtil.d("ScrollView", "headerHeight " + headerHeight);
        }
        return headerHeight;
    }

    /**
     * Height of the single header at position, measured the same way; 0 when position is not a
     * header.
     */
    int getHeaderViewHeight(int position) {
        if (listView != null && listView.getAdapter() instanceof HeaderViewListAdapter) {
            ListAdapter listAdapter = listView.getAdapter();
            int count = ((HeaderViewListAdapter) listAdapter).getHeadersCount();
            if(position>= 0 && position < count){
                int widthMeasureSpec = MeasureSpec.makeMeasureSpec(listView.getMeasuredWidth(), MeasureSpec.AT_MOST);
                int heightMeasureSpec = MeasureSpec.makeMeasureSpec(listView.getMeasuredHeight(), MeasureSpec.UNSPECIFIED);
                View view = listAdapter.getView(position, null, listView);
                view.measure(widthMeasureSpec, heightMeasureSpec);
                return view.getMeasuredHeight();
            }
        }
        return 0;
    }

    /**
     * Handle Y is the offset divided by the scroll range (content plus headers minus the visible
     * list height), times the track length (view height minus handle minus headers), then shifted
     * below the headers. For example, offset 500, content 2000, headers 100, list height 1100,
     * view height 1100 and handle 100 give 500/1000×900 = 450, plus 100 = 550.
     */
    public void scrollTo(float offsetY) {
        int headerHeight = getHeaderViewHeight();
        scrollBarY = offsetY / ((listViewHeight + headerHeight) - (listView == null? 0 : listView.getHeight())) * (getHeight() - scrollHeight - headerHeight);
        scrollBarY += headerHeight;
        scrollBar.setY(scrollBarY);
        int indicatorHeight = indicatorSize.height();
        // Centres the indicator on the handle. A 100 px handle and a 228 px indicator give
        // (100-228)/2 = -64, computed in integer division before the result becomes a float.
        float scrollHandle = (scrollHeight - indicatorHeight) / 2;
        scrollBar.invalidate();
        if (indicator != null) {
            indicator.setScroll(scrollBarY + scrollHandle);
        }
    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating; 15dp at density 1.5 gives 22.5
     * + 0.5 = 23.
     */
    public static int dip2px(int dpValue) {
        return (int) (dpValue * mScale + 0.5f);
    }

    /**
     * 滚动条
     */
    private ImageView setUpHandle(Context c) {
        // A square handle of side scrollHeight, pinned to the right edge.
        scrollBar = new ImageView(c);
        RelativeLayout.LayoutParams lp;
        lp = new LayoutParams(scrollHeight, scrollHeight);
        lp.addRule(ALIGN_PARENT_RIGHT);
        scrollBar.setLayoutParams(lp);

        scrollBar.setImageDrawable(slider == null ? getResources().getDrawable(R.drawable.slip_time) : slider);
        scrollBar.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Only the photo types report a tracking event on ACTION_DOWN. Returning false
                // leaves the event unconsumed, so it reaches the listener set in
                // setTouchIntercept.
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    if (type == TYPE_ALL_PHOTO || type == TYPE_ALBUM_PHOTO){
                        V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N","slide",null, null, null);
                    }
                }
                return false;
            }
        });
        return scrollBar;
    }

    /**
     * 滚动条 拖动
     */
    private void generalSetup() {
        setTouchIntercept();
    }

    /**
     * An ACTION_DOWN outside the handle is declined, so the rest of that gesture goes elsewhere. A
     * down on the handle starts a drag that MOVE events continue. Any other action, such as UP or
     * CANCEL, ends the drag through onUp. Returning true keeps the later events of an accepted
     * gesture coming here.
     */
    private void setTouchIntercept() {
        this.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                if (hiddenByUser)
                    return false;
                boolean validTouch = validTouch(event);
                if (event.getAction() == MotionEvent.ACTION_DOWN && !validTouch) {
                    return false;
                }

                if (event.getAction() == MotionEvent.ACTION_DOWN && validTouch) {
                    onTouch = true;
                    held = true;
                }

                if ((event.getAction() == MotionEvent.ACTION_MOVE || event.getAction() == MotionEvent.ACTION_DOWN) && held) {
                    onTouch = true;
                    onDown(event);
                } else {
                    onTouch = false;
                    onUp();
                    held = false;
                }

                performClick();
                return true;
            }
        });
    }

    /**
     * GONE also removes the view from layout, not just from sight.
     */
    public void setScrollBarHidden(boolean hidden) {
        this.hiddenByUser = hidden;
        if (hiddenByUser) {
            setVisibility(View.GONE);
        } else {
            setVisibility(VISIBLE);
        }
    }

    /**
     * Hit test on Y only: the touch must fall within the handle's vertical span, X is ignored, and
     * Y must be above 0.
     */
    protected boolean validTouch(MotionEvent event) {
        return event.getY() > 0 && event.getY() >= scrollBar.getY() && event.getY() <= scrollBar.getY() + scrollBar.getHeight();
    }

    /**
     * 滚动
     */
    void scrollHandleAndIndicator() {
        scrollBar.setY(scrollBarY);
        scrollBar.invalidate();
        int indicatorHeight = indicatorSize.height();
        float scrollHandle = (scrollHeight - indicatorHeight) / 2;
        if (indicator != null) {
            indicator.setScroll(scrollBarY + scrollHandle);
        }
    }

    /**
     * 隐藏
     */
    void fadeOut() {
        // Slides the view right by half its own width over 150 ms; setFillAfter keeps it in that
        // place afterwards.
        if (!hidden) {
            TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_PARENT, 0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            move.setDuration(150);
            move.setFillAfter(true);
            hidden = true;
            startAnimation(move);
        }
    }

    /**
     * 完全显示
     */
    void fadeIn() {
        // The reverse slide, refused while the user has hidden the bar.
        if (hidden && !hiddenByUser) {
            hidden = false;
            TranslateAnimation move = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0f, Animation.RELATIVE_TO_PARENT, 0.0f, Animation.RELATIVE_TO_PARENT, 0.0f);
            move.setDuration(150);
            move.setFillAfter(true);
            startAnimation(move);
        }
    }

    /**
     * Moves the handle to the touch Y, converts that Y back into a list position, and jumps the
     * list there.
     */
    protected void onDown(MotionEvent event) {
        if (indicator != null && indicator.getVisibility() == View.INVISIBLE) {
            indicator.setVisibility(View.VISIBLE);
            indicator.setAlpha(0f);
            indicator.animate().alpha(1f).setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    indicator.setAlpha(1f);
                }
            });
        }
        if (scrollBar.getVisibility() != View.VISIBLE) {
            scrollBar.setVisibility(View.VISIBLE);
            handler.removeCallbacks(setHideRunable);
        }
        int headerHeight = getHeaderViewHeight();

        Point point = new Point((int) event.getX(), (int) event.getY());

        // 滑动条一定要在headview之下
        if(point.y - headerHeight <= 10){
            scrollBarY = headerHeight;
        }else{
            if (point.y + scrollHeight > getHeight()) {
                scrollBarY = getHeight() - scrollHeight;
            } else
                scrollBarY = point.y;
        }

        LogUtil.d("getDownY", "scrollBary: " + scrollBarY);

        if (listView != null) {
            int offsetY = 0;
            int groupPosition = 0;
            int childPosition = 0;
            int count = getHeaderViewsCount();

            // Inverse of scrollTo. With the same numbers, a handle Y of 550 gives
            // (550-100)×1000/900 = 500.
            float downY = (scrollBarY - headerHeight) * ((listViewHeight + headerHeight) - listView.getHeight()) / (getHeight() - scrollHeight - headerHeight);
            float offsetPosition = downY - headerHeight;
            // Non-negative offsets, and every offset for the photo types, go to positions(); any
            // other offset falls inside the headers, and the loop below finds which header.
            if(offsetPosition >= 0 || type == TYPE_ALL_PHOTO || type == TYPE_ALBUM_PHOTO){
                List<Integer> positionList = positions(offsetPosition);
                if (positionList == null || positionList.size() <= 0) {
                    groupPosition = 0;
                    childPosition = 0;
                    offsetY = 0;
                } else {
                    // positions() returns two position parts and a pixel offset. The photo types
                    // take the first part as the child index and add the second to it for the list
                    // position; the other types use the sum for both.
                    if (type == TYPE_ALL_PHOTO || type == TYPE_ALBUM_PHOTO){
                        childPosition = positionList.get(0);
                        groupPosition = childPosition + positionList.get(1);
                    } else {
                        groupPosition = positionList.get(0) + positionList.get(1);
                        childPosition = groupPosition;
                    }
                    offsetY = positionList.get(2);
                }
            } else {
                float offset = 0;
                float childHeight = 0;
                boolean findFlag = false;
                // Adds up header heights until the sum reaches downY. For example, with count 2,
                // headers of 60 and 40 and downY 80, the loop stops at i=1 with a sum of 100,
                // giving groupPosition -1 and offsetY 100-80-40 = -20, so setSelectionFromTop(1,
                // -20) shows header 1.
                for(int i = 0; i < count; i++){
                    childHeight = getHeaderViewHeight(i);
                    offset += childHeight;
                    if(offset >= downY){
                        groupPosition = i - count;
                        offsetY = (int) (offset - downY - childHeight);
                        findFlag = true;
                        break;
                    }
                }
                if(!findFlag){ // 头部 head 没找到
                    offsetY = 0;
                    groupPosition = 0;
                }
            }

            // In the header branch childPosition stays 0, so the indicator shows the text for
            // position 0.
            String text = getGroupTime(childPosition);
            if (indicator != null && !TextUtils.isEmpty(text)) {
                indicator.setText(text);
            }

            // Within 10 px of the bottom, the list jumps to getGroupCount() + getChildItem() past
            // the headers instead of a rounded position.
            if (scrollBarY >= getHeight() - scrollHeight - 10) {
                groupPosition = getGroupCount() + getChildItem();
            }
            listView.setSelectionFromTop(count + groupPosition, offsetY);
            LogUtil.d("listscroll", "count:  " + groupPosition + "offset:" + offsetY);
        }
        // Reports a touch-scroll state so the listener treats a drag like a finger scroll; onUp
        // pairs it with IDLE.
        if(listener != null && listView != null){
            listener.scrollStateChange(listView, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
        }
        scrollHandleAndIndicator();
    }

    /**
     * Fades the indicator out. It schedules the hide only when no finger-started list scroll is
     * running; otherwise the list's idle state schedules it.
     */
    protected void onUp() {
        if (indicator != null && indicator.getVisibility() == View.VISIBLE) {
            indicator.animate().alpha(0f).setDuration(150).setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation);
                    indicator.setVisibility(INVISIBLE);
                }
            });
        }
        if (scrollBar.getVisibility() == View.VISIBLE && !touchScroll)
            handler.postDelayed(setHideRunable, 2000);
        if(listener != null && listView != null){
            listener.scrollStateChange(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
        }

    }

    /**
     * Before the view is attached, setup waits for the next layout pass. Any pending listener is
     * removed first, so only the latest indicator gets linked.
     */
    public void setIndicator(final ScrollbarIndicator indicator) {
        if (ViewCompat.isAttachedToWindow(this)) {
            setupIndicator(indicator);
        } else {
            removeOnLayoutChangeListener(indicatorLayoutListener);
            indicatorLayoutListener = new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight,
                        int oldBottom) {
                    setupIndicator(indicator);
                    removeOnLayoutChangeListener(indicatorLayoutListener);
                }
            };
            addOnLayoutChangeListener(indicatorLayoutListener);
        }
    }

    /**
     * Unlinks the previous indicator before linking the new one, so a single indicator is linked
     * to this bar at a time.
     */
    private void setupIndicator(ScrollbarIndicator indicator) {
        if (this.indicator != null) {
            this.indicator.removeScrollBar(this);
        }
        this.indicator = indicator;
        this.indicator.linkToScrollBar(this);
        this.indicator.setTextColor(textColor);
        if (indicatorTextSize > 0) {
            this.indicator.setTextSize(indicatorTextSize);
        }
    }

    protected abstract int getGroupCount();

    protected abstract int getChildrenCount(int groupPosition);

    protected abstract Object getGroup(int groupPosition);

    /**
     * Sum of item heights before position; onScroll uses it as the distance already scrolled.
     */
    protected abstract int getHeight(int position);

    protected abstract int getChildItem();

    /**
     * Text shown in the indicator for the position reached by a drag.
     */
    protected abstract String getGroupTime(final int position);

    /**
     * Maps a content offset to a three-element list that onDown reads as two position parts and a
     * setSelectionFromTop offset; null or empty means the top of the list.
     */
    protected abstract List<Integer> positions(float offsetY);

    public void setListener(ListScrollListener listener) {
        this.listener = listener;
    }

    /**
     * Receives the list's scroll events forwarded by this view, plus the TOUCH_SCROLL and IDLE
     * states that onDown and onUp send around handle drags.
     */
    public static interface ListScrollListener {
        void scrollStateChange(AbsListView view, int scrollState);

        void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount);
    }

    /**
     * Posted with a 2 s delay. It checks both flags when it runs, because a drag or a touch scroll
     * may have started since it was posted.
     */
    Runnable setHideRunable = new Runnable() {

        @Override
        public void run() {
            if (!touchScroll && !onTouch) {
                scrollBar.setVisibility(View.INVISIBLE);
            }
        }
    };

    /**
     * Drops the reference without calling removeScrollBar on the indicator.
     */
    public void clear() {
        indicator = null;
    }


}
