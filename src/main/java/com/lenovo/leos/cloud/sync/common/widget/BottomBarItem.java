/*
 * A bottom-bar tab item that shows an optional icon and label, inflated as a horizontal or
 * vertical layout, and keeps a chosen state in mSelected. Construction reads styled attributes,
 * caps the font scale, inflates through a context built from the capped configuration, then sizes
 * and shows the content. handleTouchEvent takes a gesture's events: it highlights on press and, on
 * a release that stayed inside the bounds, records the choice and tells the OnSelectedListener.
 * The highlight comes from the icon drawable's state and the label colour, while setSelected and
 * isSelected work on the icon's own selected flag.
 */
package com.lenovo.leos.cloud.sync.common.widget;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.OvershootInterpolator;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;

public class BottomBarItem extends RelativeLayout implements View.OnTouchListener{
    private static final String TAG = "BottomBarItem";
    private static final boolean DEBUG = false;
    public static final int BOTTOM_BAR_ITEM_STATUS_NOT_SELECTED = 0;
    public static final int BOTTOM_BAR_ITEM_STATUS_PRE_SELECT = 1;
    public static final int BOTTOM_BAR_ITEM_STATUS_SELECTED = 2;
    
    /**
     * Font-scale cap used when the styled attribute at index 5 is absent.
     */
    private static final float MAX_FONT_SCALE = 1.5f;
    
    /**
     * Called from setFocuseState only while the item is enabled and selection is allowed, on every
     * such call even when the value does not change.
     */
    public static interface OnSelectedListener {
        public void onSelected(BottomBarItem item, boolean selected);
    }
    
    private ImageView mImageView;
    private TextView mTextView;
    private LinearLayout mContainer;
    private OnSelectedListener mOnSelectedListener;

    private Context mContext;
    private Drawable mImage;
    private String mText;
    private ColorStateList mTextColor;
    private int mTextDisabledColor;
    /**
     * Chosen state: it starts from the styled attribute, changes only in setFocuseState, and is
     * what isFocused returns.
     */
    private boolean mSelected;
    /**
     * Gates both updateFocusUI and setFocuseState, so while it is false the item neither
     * highlights nor records a choice.
     */
    private boolean mSelectEnabled;
    private boolean mHorizontalLayout;
    private float mFontMaxScale;
    
    public BottomBarItem(Context context) {
        this(context, null);
    }

    public BottomBarItem(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public BottomBarItem(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Load attributes
        initBottomBarItem(context, attrs, defStyleAttr, 0);
    }

    public BottomBarItem(Context context, AttributeSet attrs, int defStyleAttr,
			int defStyleRes) {
		super(context, attrs, defStyleAttr, defStyleRes);
		// Load attributes
        initBottomBarItem(context, attrs, defStyleAttr, defStyleRes);
	}
    
    /**
     * Reused buffer for the global visible rect during ACTION_MOVE, so a move event allocates no
     * new Rect.
     */
    private Rect mBorderRect;
    private void initBottomBarItem(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
    	mBorderRect = new Rect();
    	mSelectEnabled = true;
    	
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.BottomBarItem,
                defStyleAttr, defStyleRes);
        
        // Attributes are read by index into R.styleable.BottomBarItem, so each index must match
        // the attribute's position in that styleable.
        mImage = a.getDrawable(3);
        mText = a.getString(4);
        mTextColor = a.getColorStateList(1);
        // A size of 0 means "not set"; updateTextSizeIfNoImage then picks a default dimension.
        int textSize = a.getDimensionPixelSize(0, 0);
        mSelected = a.getBoolean(2, false);
        mFontMaxScale = a.getFloat(5, MAX_FONT_SCALE);
        // When the layout attribute is absent, the choice follows the R.bool.is_pad resource.
        mHorizontalLayout = a.getBoolean(6, 
        		context.getResources().getBoolean(R.bool.is_pad));
        a.recycle();
        
        //fix 字体太大被遮挡现象, 用createConfigurationContext
        Configuration cfg = new Configuration(getResources().getConfiguration());
        // Only the copy is changed. For example, a system scale of 2.0 with the default cap
        // becomes 1.5, while 1.3 stays as it is.
        float fontScale = cfg.fontScale;
        if(fontScale > mFontMaxScale){
        	cfg.fontScale = mFontMaxScale;
        }
        
        // Inflation and dimension lookups go through this context, so sp sizes use the capped
        // scale. init needs mHorizontalLayout and mTextColor already set, and the text size and
        // content steps after it need the inflated views.
        mContext = context.createConfigurationContext(cfg);
        init(mContext);
        updateTextSizeIfNoImage(textSize);
        if(mText != null) {
            setText(mText);
        }
        if(mImage != null) {
            mImageView.setImageDrawable(mImage);
        }
        // This also hides the label for an empty string, which setText(String) would still show.
        updateContentVisibility();
    }
    
    /**
     * A null argument only hides the icon, so mImage and getImageResource keep returning the
     * previous drawable.
     */
    public void setImageResource(Drawable resId) {
        if(resId != null) {
            mImage = resId;
            mImageView.setImageDrawable(mImage);
            mImageView.setVisibility(View.VISIBLE);
        }else {
            mImageView.setVisibility(View.GONE);
        }
    }
    
    public Drawable getImageResource(){
		return mImage;
    	
    }
    
    /**
     * Only the TextView changes; mText keeps the attribute value that updateFocusUI and
     * updateContentVisibility check.
     */
    public void setText(String text) {
        if(text != null) {
            mTextView.setText(text);
            mTextView.setVisibility(View.VISIBLE);
        }else {
            mTextView.setVisibility(View.GONE);
        }
    }
    
    public void setText(int resid) {
        if(resid != 0) {
            mTextView.setText(resid);
            mTextView.setVisibility(View.VISIBLE);
        }else {
            mTextView.setVisibility(View.GONE);
        }
    }
    
    public CharSequence getText(){
    	return mTextView.getText();
    }
    
    /**
     * Applied at once, using mSelected and the label's enabled flag to pick the colour.
     */
    public void setTextColor(ColorStateList color) {
        mTextColor = color;
        mTextView.setTextColor(getTextColorAccordingState(mSelected, mTextView.isEnabled()));
    }
    
    /**
     * Only stored; it takes effect the next time a colour is computed for a disabled item.
     */
    public void setTextDisabledColor(int color){
        mTextDisabledColor = color;
    }
    
    public ColorStateList getTextColor() {
        return mTextColor;
    }
    
    /**
     * The value is a size in pixels, and 0 falls back to the default dimensions.
     */
    public void setTextSize(int unit) {
        updateTextSizeIfNoImage(unit);
    }
    
    /**
     * This sets only the icon's selected flag, not mSelected, so it neither changes the highlight
     * logic nor notifies the listener.
     */
    public void setSelected(boolean selected) {
        if (mImageView!=null) {
            mImageView.setSelected(selected);
            invalidate();
        }
    }
    
    public boolean isSelected(){
        return mImageView != null && mImageView.isSelected();
    }
    
    public void enableSelect(boolean enable) {
        mSelectEnabled = enable;
    }
    
    /**
     * The highlight is redrawn first, then the state is recorded and the listener is told; both
     * steps do nothing while the item is disabled or selection is off.
     */
    public void setFocused(boolean focused) {
        updateFocusUI(focused);
        setFocuseState(focused);
    }
    
    /**
     * This overrides View.isFocused to report the chosen state instead of input focus, which is
     * why drawableStateChanged calls super.isFocused().
     */
    public boolean isFocused() {
        return mSelected;
    }
    
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        if(mImageView != null) {
            mImageView.setEnabled(enabled);
            if(mImage != null) {
                // The icon's drawable-state set is copied onto the drawable, and getCurrent()
                // takes the frame matching it, so a state-list icon shows its disabled or enabled
                // look.
                mImage.setState(mImageView.getDrawableState());
                mImageView.setImageDrawable(mImage.getCurrent());
            }
        }
        if(mTextView != null) {
            // The colour is computed from the new flag before the label's own enabled flag is
            // updated.
            mTextView.setTextColor(getTextColorAccordingState(mSelected, enabled));
            mTextView.setEnabled(enabled);
        }
        invalidate();
    }
    
    public void setOnSelectedListener(OnSelectedListener listener) {
        mOnSelectedListener = listener;
    }
    
    private void init(Context context) {
    	if(mHorizontalLayout){
    	        LayoutInflater.from(context).inflate(R.layout.bottom_bar_item_horizontal, this, true);
    	}else{
    	        LayoutInflater.from(context).inflate(R.layout.bottom_bar_item, this, true);
    	}
        
        
        mImageView = (ImageView)findViewById(R.id.bottombar_item_image);
        mTextView = (TextView)findViewById(R.id.bottombar_item_text);
        // If no colour came from the attributes, the label falls back to the colours of the
        // inflated TextView.
        if(mTextColor == null) {
            mTextColor = mTextView.getTextColors();
        }
        mTextDisabledColor = getResources().getColor(R.color.custom_bottom_tabbar_item_text_disabled);
        mContainer = (LinearLayout)findViewById(R.id.bottombar_item_container);
        mContainer.setOnTouchListener(this);
        // LayoutParams here is RelativeLayout's, so the container can be centred in this item by
        // rule.
        LayoutParams params;
        if(mContainer.getLayoutParams() != null) {
            params = (LayoutParams)mContainer.getLayoutParams();
        }else {
            params = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        }
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        mContainer.setLayoutParams(params);
        
        // This draws the initial highlight from the mSelected value read from the attributes.
        updateFocusUI(mSelected);
    }

    /**
     * The icon grows from 80% to full size on both axes together over 300 ms, overshooting
     * slightly before it settles.
     */
    private void startItemAnimation(){
        AnimatorSet animatorSet = new AnimatorSet();
        ObjectAnimator scaleXAnim = ObjectAnimator.ofFloat(mImageView, View.SCALE_X, 0.8f, 1.0f);
        ObjectAnimator scaleYAnim = ObjectAnimator.ofFloat(mImageView, View.SCALE_Y, 0.8f, 1.0f);
        animatorSet.setDuration(300);
        animatorSet.setInterpolator(new OvershootInterpolator());
        animatorSet.play(scaleXAnim).with(scaleYAnim);
        animatorSet.start();
    }

    private void updateContentVisibility() {
        if((mText == null) || (mText.length() == 0)) {
            mTextView.setVisibility(View.GONE);
        }else {
            mTextView.setVisibility(View.VISIBLE);
        }
        if(mImage == null) {
            mImageView.setVisibility(View.GONE);
        }else {
            mImageView.setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * A disabled item always gets mTextDisabledColor. Otherwise a focused item takes the
     * state_focused colour from the list, or 0 if no entry matches, and an unfocused one takes the
     * list's default colour.
     */
    private int getTextColorAccordingState(boolean focused, boolean enabled) {
        if(!enabled) {
            return mTextDisabledColor;
        }
        if(mTextColor != null) {
            return focused ? mTextColor.getColorForState(new int[]{android.R.attr.state_focused}, 0):mTextColor.getDefaultColor();
        }else {
            LogUtil.e(TAG, "mTextColor is null!");
            return mContext.getResources().getColor(R.color.text_title_zui);
        }
    }

    private void setFocuseState(boolean focused) {
        if (isEnabled() && mSelectEnabled) {
            mSelected = focused;
            if(mOnSelectedListener != null) {
                mOnSelectedListener.onSelected(this, focused);
            }
        }
    }
    
    /**
     * The highlight reuses the icon's pressed state, and clearing it sets the enabled state. The
     * label colour changes only when an attribute text exists.
     */
    private void updateFocusUI(boolean focused) {
        if (isEnabled() && mSelectEnabled) {
            if(mImage != null) {
                if(focused) {
                    mImage.setState(new int[]{android.R.attr.state_pressed});
                }else {
                    mImage.setState(new int[]{android.R.attr.state_enabled});
                }
                mImageView.setImageDrawable(mImage.getCurrent());
            }
            if(mText != null) {
                mTextView.setTextColor(getTextColorAccordingState(focused, true));
            }
            invalidate();
        }
    }
    
    @Override
    protected void drawableStateChanged() {
        super.drawableStateChanged();
        // Framework focus or press drives the highlight, and a selected item kept in mSelected
        // stays highlighted.
        updateFocusUI(mSelected || super.isFocused() || super.isPressed());
    }
    
    /**
     * With 0 as input and no icon, the large default size is used; with 0 and an icon, the normal
     * one; any other value is applied as pixels.
     */
    private void updateTextSizeIfNoImage(int unit) {
    	final int textsize;
        if(unit == 0) {
        	if (mImage == null) {
        		textsize = mContext.getResources().getDimensionPixelSize(R.dimen.bottom_bar_item_text_size_large);
        	}else{
        		textsize = mContext.getResources().getDimensionPixelSize(R.dimen.bottom_bar_item_text_size);
        	}
            mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textsize);
        }else {
        	mTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, unit);
        }
        
    }

    /**
     * Set on press and cleared on release, cancel or leaving the bounds; a release selects only
     * while it is true.
     */
    private boolean mReceivedTouchDown;
    /**
     * Once set, the gesture cannot select even if the pointer comes back inside; only the next
     * press clears it.
     */
    private boolean mOutofBorder;
    /**
     * Records at press time whether selection was off, so a later change during the same gesture
     * does not alter how it ends.
     */
    private boolean mDropNextTouchEvent;
    
    /**
     * Marks the gesture as having left the bounds, so the coming release will not select, and
     * drops the highlight unless the item is already chosen.
     */
    void cancelTouch(){
    	mOutofBorder = true;
        if (!mSelected) {
            updateFocusUI(false);
        }
    }
    
    boolean handleTouchEvent(View v, MotionEvent event, final Rect pointRect) {
    	// Each handled action returns true, and any other action returns false.
    	switch (event.getAction() & MotionEvent.ACTION_MASK){
        case MotionEvent.ACTION_DOWN:
        // A second pointer going down resets the gesture just like the first. The click sound
        // plays even when selection is off.
        case MotionEvent.ACTION_POINTER_DOWN:
        	mOutofBorder = false;
            mReceivedTouchDown = true;
            mDropNextTouchEvent = !mSelectEnabled;
            updateFocusUI(true);
            v.playSoundEffect(android.view.SoundEffectConstants.CLICK);
            return true;
        case MotionEvent.ACTION_UP:
        case MotionEvent.ACTION_POINTER_UP:
            // A release selects only when the press began here, never left the bounds, the item is
            // not already chosen, and selection was allowed at press time.
            if (!mOutofBorder && !mSelected && mReceivedTouchDown && !mDropNextTouchEvent) {
                setFocuseState(true);
            }
            mReceivedTouchDown = false;
            return true;
        case MotionEvent.ACTION_CANCEL:
        case MotionEvent.ACTION_OUTSIDE:
        	mReceivedTouchDown = false;
            if (!mSelected && !mDropNextTouchEvent) {
                updateFocusUI(false);
            }
            return true;
        case MotionEvent.ACTION_MOVE:
        	boolean outsideBorder;
        	// Without a rect, raw screen coordinates are tested against this view's global visible
        	// rect. With one, the event's local coordinates are tested against the given rect.
        	if (pointRect==null) {
        		getGlobalVisibleRect(mBorderRect);
        		outsideBorder = !mBorderRect.contains((int)event.getRawX(), (int)event.getRawY());
			}else{
				outsideBorder = !pointRect.contains((int)event.getX(), (int)event.getY());
			}
        	if (outsideBorder) {
        		mOutofBorder = true;
                mReceivedTouchDown = false;
                if (!mSelected && !mDropNextTouchEvent) {
                    updateFocusUI(false);
                }
			}
            return true;
        }
        return false;
    }
    
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		return false;
	}
}
