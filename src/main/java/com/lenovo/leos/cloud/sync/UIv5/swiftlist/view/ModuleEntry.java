/*
 * An entry tile with an icon, a label and two indicator views. It is filled at construction from
 * the SettingItem drawableIcon and textContent attributes and can be changed later through the
 * setters. The attributes are read before initUi so the label and icon can be applied to the
 * inflated children. initUi makes the icon view visible only when an attribute drawable exists.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class ModuleEntry extends RelativeLayout {
    private CharSequence mContentText;
    private TextView mContentTextView;
    private ImageView mIconImg;
    private Drawable mDrawableIcon;
    private View mNewFuncDot;
    private View needBackup;

    public ModuleEntry(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
        initUi(context);
    }

    public ModuleEntry(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
        initUi(context);
    }

    public ModuleEntry(Context context) {
        super(context);
        initUi(context);
    }

    private void initUi(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.main_entry, this, true);
        mContentTextView = (TextView) findViewById(R.id.tv_name);
        mIconImg = (ImageView) findViewById(R.id.iv_icon);
        mNewFuncDot = findViewById(R.id.new_func_dot);
        needBackup = findViewById(R.id.new_func_need_backup);
        // With the one-argument constructor mContentText is null, so the layout's own label stays.
        setContentText(mContentText);
        if (mDrawableIcon != null) {
            mIconImg.setImageDrawable(mDrawableIcon);
            mIconImg.setVisibility(VISIBLE);
        }
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        mDrawableIcon = a.getDrawable(R.styleable.SettingItem_drawableIcon);
        mContentText = a.getString(R.styleable.SettingItem_textContent);
        a.recycle();
    }

    public void setNewFuncDotVisibility(boolean visible, boolean backup) {
        // The backup flag takes precedence. (true, false) shows only the dot; any call with backup
        // true shows the need-backup marker and hides the dot; (false, false) hides both.
        // INVISIBLE keeps their space in the layout.
        mNewFuncDot.setVisibility(visible && !backup ? View.VISIBLE : View.INVISIBLE);
        needBackup.setVisibility(!backup ? View.INVISIBLE : View.VISIBLE);
    }

    public void setContentText(CharSequence text) {
        if (text != null) {
            mContentText = text;
            mContentTextView.setText(text);
        }
    }

    public void setContentText(int id) {
        // The resource id is turned into a string through the view's context, and the text
        // overload then applies it, with its null check.
        if (getContext() == null) {
            return;
        }
        setContentText(getContext().getString(id));
    }

    public void setDrawableIcon(Drawable drawable) {
        // A null drawable is ignored and the current icon stays.
        if (drawable != null) {
            mDrawableIcon = drawable;
            mIconImg.setImageDrawable(drawable);
            mIconImg.setVisibility(VISIBLE);
        }
    }

    public void setDrawableIcon(int icon) {
        if (getContext() == null) {
            return;
        }
        // A positive id is loaded as the new icon, while zero or a negative id clears the image.
        // Unlike the Drawable overload, this method does not change the icon view's visibility.
        if (icon > 0) {
            mDrawableIcon = getContext().getResources().getDrawable(icon);
        } else {
            mDrawableIcon = null;
        }
        mIconImg.setImageDrawable(mDrawableIcon);
    }
}
