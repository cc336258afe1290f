/*
 * Compound row inflated from v5_permission_text that shows a title, a description and an optional
 * icon taken from SettingItem attributes. The attributes are read into fields first, then initUi
 * inflates the layout and copies them into the child views, so the two calls must stay in that
 * order.
 */
package com.lenovo.leos.cloud.sync.UIv5.view;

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

public class PermissionTextView extends LinearLayout implements View.OnClickListener {

    private ImageView mIconImg;
    private CharSequence mTitleText;
    private CharSequence mDescText;
    private Drawable mDrawableIcon;
    private TextView mTitleTextView;
    private TextView mDescTextView;

    public PermissionTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initFromAttributes(context, attrs);
        initUi(context);
    }

    public PermissionTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
        initUi(context);
    }

    /**
     * No attributes are read here, so title and description stay null and show as empty text, and
     * the layout's own icon remains.
     */
    public PermissionTextView(Context context) {
        super(context);
        initUi(context);
    }

    private void initUi(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.v5_permission_text, this, true);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mDescTextView = (TextView) findViewById(R.id.desc);
        mIconImg = (ImageView) findViewById(R.id.icon);
        setContentText();
        // Registering itself makes the row clickable, though onClick is empty.
        setOnClickListener(this);
        // Without an icon attribute, the layout's default image is kept.
        if (mDrawableIcon != null) {
            mIconImg.setImageDrawable(mDrawableIcon);
        }
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        // Indices into the SettingItem styleable: title, description and icon
        mTitleText = a.getString(11);
        mDescText = a.getString(14);
        mDrawableIcon = a.getDrawable(3);
        // A TypedArray must be recycled once its values have been read.
        a.recycle();
    }

    private void setContentText() {
        mTitleTextView.setText(mTitleText);
        mDescTextView.setText(mDescText);
    }

    @Override
    public void onClick(View v) {
    }
}
