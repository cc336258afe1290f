/*
 * A settings row that reads its look from XML attributes, then inflates a layout with an optional
 * icon, a check or arrow indicator, and content, note and tip texts. The constructor configures
 * all of them once. The CheckedTextView holds the row's checked state, so the Checkable methods
 * pass straight to it. Note and tip texts hide their views when empty, while content text ignores
 * null. A Scroller drives an optional slide-in when the icon is shown, and computeScroll advances
 * it frame by frame.
 */
package com.lenovo.leos.cloud.sync.common.view.v4;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.Checkable;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Scroller;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class SettingItemBase extends RelativeLayout implements Checkable {

    /**
     * Length of the icon slide-in scroll, in milliseconds.
     */
    private static final int DURATION_TIME = 300;

    private ImageView mIconImg;

    private CheckedTextView mPrimaryCtv;
    private CharSequence mContentText;
    private CharSequence mTipText;
    private CharSequence mNoteText;
    private Drawable mDrawableCheck;
    private Drawable mDrawableIcon;
    private boolean mShowMore;
    private Drawable mDrawableBackground;

    private TextView mTipTextView;
    private RelativeLayout mContentLayout;

    /**
     * Minimum height of the content layout: the XML value, or list_item_height by default, less
     * one divider height for each divider shown.
     */
    private int mContentHeight;

    private int mContentColor;
    private float mContentSize;
    private int mNoteColor;
    private float mNoteSize;

    private float iconSize;
    private float iconSpace;
    
    private boolean mShowDivier;
    private boolean mShowDividerTop;

    private Scroller mScroller;

    private TextView mContentTextView;
    private TextView mNoteTextView;

    public SettingItemBase(Context context, AttributeSet attrs) {
        super(context, attrs);
        mScroller = new Scroller(context);

        // Attributes are read first because the background choice and every later step depend on
        // them.
        initFromAttributes(context, attrs);
        
        if (mDrawableBackground != null) {
            // A background given in XML replaces the default selector.
            setBackgroundDrawable(mDrawableBackground);
        } else {
            setBackgroundResource(R.drawable.v4_setting_item_bg_selector);
        }

        inflate(getContext(), R.layout.v4_setting_layout_item_base, this);

        mIconImg = (ImageView) findViewById(R.id.setting_item_icon);
        mPrimaryCtv = (CheckedTextView) findViewById(R.id.checked_text_view);

        mContentTextView = (TextView) findViewById(R.id.content_textview);
        mTipTextView = (TextView) findViewById(R.id.tip_textview);
        mNoteTextView = (TextView) findViewById(R.id.note_textview);
        mContentLayout = (RelativeLayout) findViewById(R.id.setting_item_layout);
        
        setGravity(Gravity.CENTER_VERTICAL);

        // A check mark drawable wins. The arrow appears only when there is no check drawable and
        // the more flag is on. Otherwise the indicator keeps its layout visibility.
        if (mDrawableCheck != null) {
            mPrimaryCtv.setCheckMarkDrawable(mDrawableCheck);
            mPrimaryCtv.setVisibility(View.VISIBLE);
        } else if (mShowMore) {
            mPrimaryCtv.setCompoundDrawablesWithIntrinsicBounds(null, null,
                    getResources().getDrawable(R.drawable.v4_arrow_right_gray),
                    null);
            mPrimaryCtv.setVisibility(View.VISIBLE);
        }

        setContentText(mContentText);
        // Color 0 is the "not set" default, so a fully transparent color given in XML is also
        // ignored.
        if (mContentColor != 0)
            mContentTextView.setTextColor(mContentColor);

        // getDimension returns pixels, hence COMPLEX_UNIT_PX. The 0 default leaves the layout's
        // text size in place.
        if (mContentSize > 0) {
            mContentTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mContentSize);
        }

        setNoteText(mNoteText);
        if (mNoteColor != 0)
            mNoteTextView.setTextColor(mNoteColor);

        if (mNoteSize != 0) {
            mNoteTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, mNoteSize);
        }

        setTipText(mTipText);

        // The -1 default means unset. A set size forces a square icon, and if the icon has no
        // layout params, new ones anchor it to the parent's top start corner.
        if (iconSize > 0) {
            RelativeLayout.LayoutParams params = ((RelativeLayout.LayoutParams) mIconImg
                    .getLayoutParams());
            if (params == null) {
                params = new RelativeLayout.LayoutParams((int) iconSize, (int) iconSize);
                params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
                params.addRule(RelativeLayout.ALIGN_PARENT_START);
            }
            params.width = (int) iconSize;
            params.height = (int) iconSize;
            mIconImg.setLayoutParams(params);
        }
        // The spacer width is changed only if the spacer already has layout params.
        if (iconSpace > 0) {
            final View v = findViewById(R.id.view_devide);
            RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) v.getLayoutParams();
            if (params != null) {
                params.width = (int) iconSpace;
                v.setLayoutParams(params);
            }
        }
        // The spacer next to the icon shares its visibility, so no gap is left when there is no
        // icon.
        if (mDrawableIcon != null) {
            mIconImg.setImageDrawable(mDrawableIcon);
            mIconImg.setVisibility(View.VISIBLE);
            findViewById(R.id.view_devide).setVisibility(View.VISIBLE);
        } else {
            mIconImg.setVisibility(View.GONE);
            findViewById(R.id.view_devide).setVisibility(View.GONE);
        }
        // Example: with a list item height of 48px, a divider height of 1px and both divider flags
        // on, the content layout gets a 46px minimum height.
        if (mShowDivier) {
            mContentHeight -= getResources().getDimensionPixelSize(R.dimen.divider_height);
        }
        if (mShowDividerTop) {
            mContentHeight -= getResources().getDimensionPixelSize(R.dimen.divider_height);
        }
        mContentLayout.setMinimumHeight(mContentHeight);
    }

    /**
     * Returns early when the icon is already in the requested state, so repeated calls do not
     * restart the animation. Showing with animation scrolls from the full width back to 0 over
     * DURATION_TIME, which slides the row's contents into place. Hiding uses INVISIBLE, so the
     * icon keeps its space in the layout.
     */
    public void setIconVisible(boolean visible, boolean showAnimation) {
        if (mIconImg == null)
            return;
        if (visible) {
            if (mIconImg.getVisibility() == View.VISIBLE) {
                return;
            }
            if (showAnimation) {
                this.mScroller.startScroll(getWidth(), 0, -getWidth(), 0, DURATION_TIME);
                this.invalidate();
            }
            mIconImg.setVisibility(View.VISIBLE);
        } else {
            if (mIconImg.getVisibility() == View.INVISIBLE) {
                return;
            }
            mIconImg.setVisibility(View.INVISIBLE);
        }
    }

    /**
     * Called by the framework while drawing. While the scroller is running it applies the current
     * x offset, and once the scroll is done it snaps back to 0.
     */
    public void computeScroll() {
        if (mScroller.computeScrollOffset()) {
            this.scrollTo(mScroller.getCurrX(), 0);
        } else {
            this.scrollTo(0, 0);
        }
        postInvalidate();
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);
        // Enabling restores the XML content color, or v4_black when none was set. Disabling always
        // uses v4_black_40.
        if (enabled) {
            if(mContentColor != 0) {
                mContentTextView.setTextColor(mContentColor);
            } else {
                mContentTextView.setTextColor(getResources().getColor(R.color.v4_black));                
            }
        } else {
            mContentTextView.setTextColor(getResources().getColor(R.color.v4_black_40));
        }
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        // The indices are positions in the SettingItem styleable array. Attributes missing from
        // the XML take the defaults given here, and the finally block recycles the array even if a
        // read throws.
        TypedArray a = null;
        try {
            a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
            mShowMore = a.getBoolean(10, false);
            mDrawableCheck = a.getDrawable(2);
            mDrawableIcon = a.getDrawable(3);
            mDrawableBackground = a.getDrawable(0);
            mContentText = a.getString(11);
            mNoteText = a.getString(14);
            mTipText = a.getString(17);
            mShowDivier = a.getBoolean(8, true);
            mShowDividerTop = a.getBoolean(9, false);
            mContentColor = a.getColor(12, 0);
            mNoteColor = a.getColor(15, 0);
            mContentSize = a.getDimension(13, 0);
            mNoteSize = a.getDimension(16, 0);
            // The default is list_item_height in pixels, truncated to an int.
            mContentHeight = (int) a.getDimension(6,
                    (int) getResources().getDimension(R.dimen.list_item_height));
            // -1 marks the icon size and spacing as unset, and the constructor applies them only
            // when they are above 0.
            iconSize = a.getDimension(4, -1);
            iconSpace = a.getDimension(5, -1);
        } finally {
            if (a != null) {
                a.recycle();
            }
        }
    }

    public void setNoteText(CharSequence noteText) {
        // Null and empty text both store an empty string and hide the view. Non-empty text is
        // shown.
        if (noteText == null || noteText.length() == 0) {
            this.mNoteText = "";
            mNoteTextView.setVisibility(View.GONE);
        } else {
            this.mNoteText = noteText;
            mNoteTextView.setVisibility(View.VISIBLE);
            mNoteTextView.setText(mNoteText);
        }
    }

    public void setTipText(CharSequence tipText) {
        // Follows the same rule as setNoteText, applied to the tip view.
        if (tipText == null || tipText.length() == 0) {
            this.mTipText = "";
            mTipTextView.setVisibility(View.GONE);
        } else {
            this.mTipText = tipText;
            mTipTextView.setVisibility(View.VISIBLE);
            mTipTextView.setText(mTipText);
        }
    }

    public String getNoteText() {
        return null != mNoteText ? mNoteText.toString() : "";
    }

    public void setContentText(CharSequence contentText) {
        // Null is ignored and the previous text is kept, while an empty string is applied.
        if (contentText != null) {
            this.mContentText = contentText;
            mContentTextView.setText(mContentText);
        }
    }

    @Override
    public void setChecked(boolean checked) {
        // setChecked is called on the view only when the requested state differs from the current
        // one.
        if (checked != mPrimaryCtv.isChecked()) {
            mPrimaryCtv.setChecked(checked);
        }
    }

    @Override
    public boolean isChecked() {
        return mPrimaryCtv.isChecked();
    }

    @Override
    public void toggle() {
        mPrimaryCtv.toggle();
    }
}
