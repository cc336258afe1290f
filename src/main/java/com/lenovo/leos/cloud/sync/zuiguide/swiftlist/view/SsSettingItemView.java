/*
 * Custom LinearLayout that inflates a settings row with an icon and a title, and hands clicks on
 * its inner root child to a listener set from outside. The two constructors that take attributes
 * read the title and icon before inflating, so initUi can apply them. The context-only constructor
 * skips that step. The outer listener receives the inner root view as its argument, not this
 * layout.
 */
package com.lenovo.leos.cloud.sync.zuiguide.swiftlist.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class SsSettingItemView extends LinearLayout implements View.OnClickListener{

    private CharSequence mTitleText;
    private Drawable mDrawableIcon;

    private ImageView mIconImg;
    private TextView mTitleTextView;
    private View.OnClickListener clickListener;

    public SsSettingItemView(Context context, AttributeSet attrs, int defStyleAttr)
    {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs);
        initUi(context);
    }

    public SsSettingItemView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initFromAttributes(context, attrs);
        initUi(context);
    }

    public SsSettingItemView(Context context)
    {
        super(context);
        initUi(context);
    }

    private void initUi(Context context)
    {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing true as the third argument makes the inflated layout a child of this
        // LinearLayout, so the findViewById calls below search inside it.
        inflater.inflate(R.layout.ss_setting_view, this, true);

        mIconImg = (ImageView) findViewById(R.id.icon);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mTitleTextView.setText(mTitleText);
        // The image is replaced only when a drawable was read; otherwise the layout's own image
        // stays.
        if (null != mDrawableIcon)
        {
            mIconImg.setImageDrawable(mDrawableIcon);
        }

        // The listener sits on the inflated root child, so onClick later receives a view whose id
        // is R.id.root.
        findViewById(R.id.root).setOnClickListener(this);
    }

    private void initFromAttributes(Context context, AttributeSet attrs)
    {
        // Reads a string and a drawable from the SettingItem styleable by index, then recycles the
        // array as TypedArray requires.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        mTitleText = a.getString(11);
        mDrawableIcon = a.getDrawable(3);
        a.recycle();
    }

    public void setClickListener(View.OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void setChecked(boolean checked)
    {

    }

    @Override
    public void onClick(View v) {
        // Clicks are ignored until setClickListener has supplied a listener.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
