/*
 * Draws a draggable fast-scroll handle beside an ExpandableListView of photo groups and keeps the
 * two in step both ways. When the list scrolls, its scroll listener turns the first visible row
 * into a pixel offset with getHeight(int), and scrollTo places the handle at the same fraction of
 * this view's height. When the handle is dragged, onDown turns the handle position back into an
 * offset, and positions finds the row under it. The list then jumps to that row while a linked
 * ScrollbarIndicator shows that group's time. Row heights are fixed estimates (60dp per group
 * header, 117dp per child row), and the setAllPhotoListView or setAlbumPhotoListView call picks
 * which adapter every count query reads. A main-thread Handler hides the handle two seconds after
 * scrolling or dragging stops.
 */
package com.lenovo.leos.cloud.sync.photo.view;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Point;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.ViewCompat;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.AbsListView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.v5track.V5TraceEx;

import java.util.ArrayList;
import java.util.List;

public class PhotoScrollView extends RelativeLayout {

	/**
	 * Shared by every instance and set from display density in init. It is read by the static
	 * dip2px, which ScrollbarIndicator also calls, so dip2px returns 0 for every input until some
	 * PhotoScrollView has been constructed.
	 */
	private static float mScale ;
	/**
	 * Values stored in type. The setters write the literals 1 and 2 directly, and the adapter
	 * helpers and the indicator offset branch on them.
	 */
	public static final int TYPE_ALL_PHOTO = 1;	
	public static final int TYPE_ALBUM_PHOTO = 2;
	private int groupHeight;
    private int childHeight;
    /**
     * Estimated total pixel height of the list. Only the two setters compute it, so a change in
     * adapter contents needs another setter call to take effect in either mapping.
     */
    private float listViewHeight;
	private Context context;
	private AllPhotosListAdapter allPhotosAdapter;
	private CloudPhotoListAdapter albumAdapter;
	public ExpandableListView listView;
	/**
	 * type must be set before the height estimate because getGroupCount and getChildItem dispatch
	 * on it. The scroll listener installed last replaces any scroll listener already on the list.
	 */
	public void setAllPhotoListView(ExpandableListView listView,AllPhotosListAdapter adapter){
		this.listView = listView;
		this.allPhotosAdapter = adapter;
		type = 1;
		// Example at density 2: 3 groups and 10 child items give 3*120 + 10*234 = 2700 px.
		listViewHeight = getGroupCount()*groupHeight+getChildItem()*childHeight;
		caculateListViewOffset();
	}
	/**
	 * Same as setAllPhotoListView but reads the album adapter, with type 2.
	 */
	public void setAlbumPhotoListView(ExpandableListView listView,CloudPhotoListAdapter adapter){
		this.listView = listView;
		this.albumAdapter = adapter;
		type = 2;
		listViewHeight = getGroupCount()*groupHeight+getChildItem()*childHeight;
		caculateListViewOffset();
	}
	
	/**
	 * Field initializers run after the RelativeLayout constructor, so getContext() is already
	 * available here.
	 */
	private int textColor = ContextCompat.getColor(getContext(), android.R.color.white);

	public PhotoScrollView(Context context) {
        super(context);
        init(context);
    }

    public PhotoScrollView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    
    public PhotoScrollView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr); init(context);
    }
    
    boolean hiddenByUser = false;
    
    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        super.onLayout(changed, l, t, r, b);
    }
    
    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    	// Default width is 46dp, the handle height. An EXACTLY spec replaces it and an AT_MOST
    	// spec caps it.
    	int width = ScrollbarIndicator.getDP(46, this);
        // Fallback height in pixels when the parent does not fix the height.
        int x = 100;
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        if (widthMode == MeasureSpec.EXACTLY) {
            width = widthSize;
        } else if (widthMode == MeasureSpec.AT_MOST) {
            width = Math.min(width, widthSize);
        }
        if (heightMode != MeasureSpec.EXACTLY) {
            if (heightMode == MeasureSpec.AT_MOST) {
            	heightSize = Math.min(x, heightSize);
            } else {
            	heightSize = x;
            }
        }
        // super.onMeasure still measures the child handle with the original specs.
        // setMeasuredDimension must come after it, because super records its own size, which this
        // call overwrites.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(width, heightSize);
    }
    
    protected int mCurrentLastVisibleItem;
    
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
    }
 
    
    /**
     * listener must already be set through setListener, because onScrollStateChanged calls it
     * without a null check.
     */
    private void caculateListViewOffset(){   	
    	listView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView arg0, int arg1) {
				// A finger drag on the list shows the handle and cancels any pending hide, so the
				// handle stays visible for the whole drag.
				if (arg1 == AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL) {
					touchScroll = true;
					handler.removeCallbacks(setHideRunable);
					scrollBar.setVisibility(View.VISIBLE);
				} else if (arg1 == AbsListView.OnScrollListener.SCROLL_STATE_IDLE) {
					touchScroll = false;
					// On idle the hide is queued only if the handle is not held; for a handle
					// drag, onUp queues it instead.
					if (scrollBar.getVisibility() == View.VISIBLE && !onTouch) {
						handler.postDelayed(setHideRunable, 2000);
					}
				}
				listener.scrollStateChange(arg0, arg1);
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,int visibleItemCount, int totalItemCount) {
				// firstVisibleItem is a flat row index, which getHeight(int) turns into the pixel
				// offset of that row.
				mCurrentLastVisibleItem =firstVisibleItem; 
					if(view.getChildAt(0)!=null){
					float offset = getHeight(mCurrentLastVisibleItem);
					// Skipped while the handle is held, so the list movement caused by onDown does
					// not push the handle away from the finger.
					if (!onTouch){
						scrollTo(offset);
					}
				}			
			}
		});		
    }

    /**
     * Returns the summed height of the first count rows in a fully expanded list, counting each
     * group header as groupHeight and each child as childHeight. A count of 0 or 1 both give
     * groupHeight, and a count past the last row returns the full total. Example: group 0 with 2
     * children and count 3 gives groupHeight + 2*childHeight, the top of group 1's header.
     */
    private int getHeight(int count){
    	int start = 0;
		for(int i=0;i<getGroupCount();i++){
			start=start+groupHeight;
			if(--count <= 0){
				return start;
			}
			int childcount = getChildrenCount(i);
			// j runs 0..childcount - 1, so each group walks childcount child steps.
			for(int j=0;j<childcount;j++){
				start=start+childHeight;
				if(--count <= 0){
					return start;
				}
			}
		}
    	return start;		
    }
    
    /**
     * Maps a list offset to the handle Y by the same fraction of the free track, which is view
     * height minus handle height. The no-argument getHeight() here is View's own height, not the
     * row helper. Example: offset 675 of 2700 with a 1092 px view and a 92 px handle gives
     * 0.25*1000 = 250.
     */
    public void scrollTo(float offset){
		Log.e("scrollTestA", "getHeight is："+getHeight());
		scrollBarY = offset / listViewHeight * ((float) (getHeight() - scrollHeight));
		scrollBar.setY(scrollBarY);
		scrollBar.invalidate();
		if (indicator != null){
			// For the all-photos list the indicator sits 94dp below the handle Y; for the album
			// list it tracks the handle Y directly.
			if(type==1)
			indicator.setScroll(scrollBarY+dip2px(94));
			else
				indicator.setScroll(scrollBarY);
		}
    }
    
    /**
     * Rounds to the nearest pixel: 15dp at density 1.5 gives (int)(22.5 + 0.5) = 23, where
     * ScrollbarIndicator.getDP truncates the same value to 22.
     */
    public static int dip2px(int dipValue){  
        return (int) (dipValue * mScale + 0.5f);  
    }  
    ScrollbarIndicator indicator;
    
    ImageView scrollBar;

	private float scrollBarY = 0;
    
    /**
     * Order matters here: mScale must be set before the dp conversions, and setUpHandle must
     * create scrollBar before it is hidden. The handle then stays invisible until a list touch
     * scroll shows it.
     */
    private void init(Context context) {
    	 
    	mScale = context.getResources().getDisplayMetrics().density;
    	groupHeight = dip2px(60);
    	context.getResources().getDisplayMetrics();
    	childHeight = dip2px(117);
    	this.context = context;
        addView(setUpHandle(context));
        generalSetup(); handler = new Handler(Looper.getMainLooper());
        scrollHeight = dip2px(46);
        scrollBar.setVisibility(View.INVISIBLE);
    }
    
    /**
     * Handle height in pixels (46dp), used for clamping and for the free track length.
     */
    private int scrollHeight;
    
    /**
     * this value is true if the user is touching the scroll view, this will help with touch intercept controlling by allowing
     * the view to intercept the touch events until it is no longer pressed
     */
    private boolean onTouch;
	/**
	 * Re-checks both touch flags when it runs, so a drag that began during the two-second delay
	 * keeps the handle visible.
	 */
	Runnable setHideRunable = new Runnable() {
			@Override
			public void run() {
				if(!touchScroll && !onTouch)
				    scrollBar.setVisibility(View.INVISIBLE);
		}};
	
	/**
	 * True from an ACTION_DOWN on the handle until the gesture ends; MOVE events only drive the
	 * list while it is set.
	 */
	boolean held = false;
	/**
	 * Stays 0 until a list setter runs; the adapter helpers then return 0 or an empty string.
	 */
	private int type = 0;

	/**
	 * True while the list itself is in SCROLL_STATE_TOUCH_SCROLL.
	 */
	private boolean touchScroll = false;
    
    @SuppressLint("ClickableViewAccessibility")
	private ImageView setUpHandle(Context context) {
    	scrollBar = new ImageView(context);
    	// The handle fills the width and is 46dp high, matching scrollHeight and the default
    	// measured width.
    	LayoutParams lp = new LayoutParams(LayoutParams.MATCH_PARENT, ScrollbarIndicator.getDP(46, this));
    	lp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    	scrollBar.setLayoutParams(lp);
    	scrollBar.setImageDrawable(getResources().getDrawable(R.drawable.slip_time));
    	
    	// Only records an analytics event on press. Returning false leaves the event unconsumed,
    	// so it reaches this view's own touch listener, which does the dragging.
    	scrollBar.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_DOWN){
					V5TraceEx.INSTANCE.clickEventPage("PhotoAlbum_N",
							"slide", null, null, null);
				}
				return false;
			}
		});
		return scrollBar;
	}
    
    /**
     * setup touch listener, to intercept common interactions
     */
    private void generalSetup() {
    	setTouchIntercept();
    }
    
    private void setTouchIntercept() {
        setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View view, final MotionEvent event) {
                if (!hiddenByUser) {
                    // begin by checking if the user pressed within the bounds of the scrollView handle

                    boolean validTouch = validTouch(event);

                    // A press outside the handle is not consumed, so the rest of that gesture goes
                    // elsewhere.
                    if (event.getAction() == MotionEvent.ACTION_DOWN && !validTouch) {
                        return false;
                    } else if (event.getAction() == MotionEvent.ACTION_DOWN && validTouch) {
                        onTouch = true;
                        held = true;
                    }

                    // Any other action, such as ACTION_UP or ACTION_CANCEL, ends the drag through
                    // onUp and clears both flags.
                    if (((event.getAction() == MotionEvent.ACTION_MOVE) || (event.getAction() == MotionEvent.ACTION_DOWN)) && held) {
                        onTouch = true;
                        onDown(event);
                    } else {
                        onTouch = false;
                        onUp();
                        held = false;
                    }
                    performClick();
                    // Consuming the press keeps the following MOVE and UP events coming to this
                    // listener.
                    return true;
                }
                return false;
            }
        });
    }

    /**
     * Hiding uses GONE, so the view also leaves layout. While hiddenByUser is set, the touch
     * listener ignores events and fadeIn does nothing.
     */
    public void setScrollBarHidden(boolean hiddenByUser) {
        this.hiddenByUser = hiddenByUser;
        if (this.hiddenByUser) {
            setVisibility(View.GONE);
        } else {
            setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Accepts only touches inside the handle's vertical span, bounds included; X is not checked.
     * Example: a 92 px handle at Y 250 accepts Y from 250 to 342.
     */
    protected boolean validTouch(MotionEvent event) {
        return (event.getY() > 0 && event.getY() >= scrollBar.getY() && event.getY() <= (scrollBar.getY() + scrollBar.getHeight()));
    }

    /**
     * apply required states to the handle, depending on amount of scrolling
     */
    void scrollHandleAndIndicator() {
    	// Applies the scrollBarY already computed by onDown, without deriving it from the list as
    	// scrollTo does.
    	scrollBar.setY(scrollBarY);
    	scrollBar.invalidate();
    	if (indicator != null){
    		if(type==1)
    		    indicator.setScroll(scrollBarY+dip2px(94));
    		else
    			indicator.setScroll(scrollBarY);
    	}
    }

    /**
     * Starts true, so fadeOut does nothing until a fadeIn has run.
     */
    private boolean hidden = true;

    /**
     * slide the view half its width to the right and mark it hidden
     */
    void fadeOut() {
        if (!hidden) {
            TranslateAnimation anim = new TranslateAnimation(
    				Animation.RELATIVE_TO_PARENT,0.0f,
    				Animation.RELATIVE_TO_SELF, 0.5f,
    				Animation.RELATIVE_TO_PARENT, 0.0f,
    				Animation.RELATIVE_TO_PARENT, 0.0f
    		);
    		anim.setDuration(150);
    		// Set the Animation state to persist after the animation ends.
    		anim.setFillAfter(true);
            hidden = true; startAnimation(anim);
        }
    }

    /**
     * slide the view back into place unless the user hid it
     */
    void fadeIn() {
        if (hidden && !hiddenByUser) {
            hidden = false;
            TranslateAnimation anim = new TranslateAnimation(
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f,
					Animation.RELATIVE_TO_PARENT, 0.0f
			);
			anim.setDuration(150);
			// Set the Animation state to persist after the animation ends.
			anim.setFillAfter(true);
    		startAnimation(anim);
     
        }
    }

	private Handler handler;
    
    /**
     * when the user starts dragging the handle and we capture a push this method is called
     *
     * @param event touch event
     */
    protected void onDown(MotionEvent event) {
    	// Fades the indicator in on the first press of a drag; later MOVE events find it already
    	// visible and skip this.
    	if (indicator != null && indicator.getVisibility() == View.INVISIBLE) {
    		indicator.setVisibility(View.VISIBLE);
    		indicator.setAlpha(0f);
			indicator.animate().alpha(1f).setDuration(150).setListener(new AnimatorListenerAdapter() {
				@Override
				@TargetApi(Build.VERSION_CODES.HONEYCOMB)
                public void onAnimationEnd(Animator animation) {
                    super.onAnimationEnd(animation); indicator.setAlpha(1);
                }
            });
    	} Point point = new Point((int) event.getX(), (int) event.getY());
    	// Centres the handle on the finger and clamps it to the track. With a 1092 px view and a
    	// 92 px handle, y 30 gives 0, y 1070 gives 1000 and y 500 gives 454.
    	if (point.y < scrollHeight / 2) {
    		scrollBarY = 0;
    	} else if (point.y + scrollHeight / 2 > getHeight()) {
    		scrollBarY = (getHeight() - (scrollHeight));
	    	
	    } else {
	    	scrollBarY = (point.y - scrollHeight / 2);
	    }
    	Log.e("getDownY", "scrollBary: " + scrollBarY);
	    if (listView != null) {
	    	// Inverse of the scrollTo mapping: 454 of a 1000 px track with listViewHeight 2700
	    	// gives offset 1225.8.
	    	float offset = scrollBarY * listViewHeight / (getHeight() - (scrollHeight));   	
	    	List<Integer> ps = positions(offset);
	    	if(ps!=null && ps.size()>0){
	    		int group =ps.get(0);
                int childPosition = ps.get(1);
                // The group index plus the children counted before the hit is the flat row index
                // in a fully expanded list. Example: group 1 after a group with 2 children gives 1
                // + 2 = 3.
                int posit = group+childPosition;
                String s =getGroupTime(group);
		    	if (null != indicator){
		    		indicator.setText(s);
		    	} int yValue = (int) ((posit == 0 ? 0 : getHeight(posit)) - offset);
		    	listView.setSelectionFromTop(posit, yValue);		    	
		    	Log.e("listscroll", "count:  " + posit+"offset:"+yValue);
	    	}
	    }
	    // Reports a touch scroll on every DOWN and MOVE of the drag, then moves the handle and the
	    // indicator to the new scrollBarY.
	    listener.scrollStateChange(listView, AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL);
	    scrollHandleAndIndicator();
    }

	/**
	 * Finds the first row whose bottom edge is at or past offset, walking rows in the same order
	 * and sizes as getHeight(int). It returns the group index, the cumulative child count and that
	 * bottom edge. Offset 0 gives [0, 0, 0], and an offset past the last row gives an empty list.
	 * Example: with groupHeight 120 and childHeight 234, offset 300 gives [0, 1, 354].
	 */
	private List<Integer> positions(float offset){
		List<Integer> ps= new ArrayList<Integer>();
		if(offset ==0.0f){
			ps.add(0);ps.add(0);ps.add(0);
			return ps;
		}
		// count is not reset per group, so it includes children of all earlier groups.
		int count =0;
		int start = 0;
		for(int i=0;i<getGroupCount();i++){
			start=start+groupHeight;
			if(start >= offset){
				ps.add(i);ps.add(count);ps.add(start);
				return ps;
			}
			int childcount = getChildrenCount(i);
			for(int j=1;j<=childcount;j++){
				count = count+1; start=start+childHeight;
				if(start >= offset){
					ps.add(i);ps.add(count);ps.add(start);
					return ps;
				}
			}
		}
		return ps;
	}
    
    /**
     * after the user let go and they are not dragging the handle, we queue a fade out method
     */
    protected void onUp() {
    	// The indicator becomes invisible only when the fade ends, so setScroll keeps moving it
    	// during the fade.
    	if (indicator != null && indicator.getVisibility() == View.VISIBLE){
			indicator.animate().alpha(0f).setDuration(150).setListener(new AnimatorListenerAdapter() {
				@Override
				public void onAnimationEnd(Animator animation) {
					super.onAnimationEnd(animation);
					indicator.setVisibility(View.INVISIBLE);
				}
			});
    	} 
        // While the list is still touch-scrolling, the hide is left to that scroll's idle
        // callback.
        if (scrollBar.getVisibility() == View.VISIBLE && !touchScroll) {
			handler.postDelayed(setHideRunable, 2000);

		}	    
	    listener.scrollStateChange(listView, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);

    }

    /**
     * setupIndicator needs this view's parent, so before attachment the link waits for the next
     * layout change. A pending listener from an earlier call is removed first, so only the latest
     * indicator gets linked, and the listener removes itself after one run.
     */
    public void setIndicator(final ScrollbarIndicator indicator) {
        if (ViewCompat.isAttachedToWindow(this)) {
            setupIndicator(indicator);
        } else {
        	removeOnLayoutChangeListener(indicatorLayoutListener);
            indicatorLayoutListener = new View.OnLayoutChangeListener() {
				@Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    setupIndicator(indicator);
                    removeOnLayoutChangeListener(indicatorLayoutListener);
                }
            };
            addOnLayoutChangeListener(indicatorLayoutListener);
        }
    }
    
    private View.OnLayoutChangeListener indicatorLayoutListener;
	private ListScrollListener listener;

    /**
     * helper method to setup the indicator
     *
     * @param indicator to attatch to the view
     */
    private void setupIndicator(final ScrollbarIndicator indicator) {
        // Detaches a previous indicator from the parent, so the old label does not stay beside the
        // new one.
        if (this.indicator != null) {
            this.indicator.removeScrollBar(this);
        }
        this.indicator = indicator;
        this.indicator.linkToScrollBar(this);
        this.indicator.setTextColor(textColor);
    }
    
    public void setListener(ListScrollListener listener) {
		this.listener = listener;
	}

	/**
	 * Receives SCROLL_STATE values from both list scrolling and handle drags; a handle drag is
	 * reported as a touch scroll.
	 */
	public interface ListScrollListener {
		void scrollStateChange(AbsListView view,int statue);

	}

    /**
     * Each adapter helper dispatches on type, and any value other than 1 or 2 yields 0 or an empty
     * string.
     */
    private int getGroupCount(){
    	switch(type){
    	case 1:return allPhotosAdapter.getGroupCount();
    	case 2:return albumAdapter.getGroupCount();
    	}
    	return 0;
    }
    private int getChildrenCount(int m){
    	switch(type){
    	case 1:return allPhotosAdapter.getChildrenCount(m);
    	case 2:return albumAdapter.getChildrenCount(m);
    	}
    	return 0;
    }
    
    private String getGroupTime(int m){
    	switch(type){
    	case 1:return allPhotosAdapter.getGroupTime(m);
    	case 2:return albumAdapter.getGroupTime(m);
    	}
    	return "";
    }
    
    /**
     * Total child item count used only for the listViewHeight estimate, separate from the
     * per-group getChildrenCount used in the row walks.
     */
    private int getChildItem(){
    	switch(type){
    	case 1:return allPhotosAdapter.getChildItem();
    	case 2:return albumAdapter.getChildItem();
    	}
    	return 0;
    }
    
    /**
     * Drops the reference only; the indicator view stays in the parent, and handle updates then
     * skip it.
     */
    public void clear()
    {
    	indicator = null;
    }
}
