/*
 * Inflates a card with a title, a description, a button label and an icon, and forwards clicks to
 * one listener that the owner sets. The constructors that take attributes call initFromAttributes
 * before initUi, because initUi copies the stored texts and icon into the freshly inflated child
 * views. The one-argument constructor skips attributes, so all three texts are null and the icon
 * stays as the layout defines it. Taps on the button and taps on the whole card both go through
 * onClick, which passes the clicked view on to the listener.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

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

public class CardTextView extends LinearLayout implements View.OnClickListener {
    private CharSequence mDescText;
    private CharSequence mTitleText;
    private CharSequence mBtnText;
    private TextView mDescTextView;
    private TextView mTitleTextView;
    private TextView mBtnTextView;
    private ImageView mIconImg;
    private Drawable mDrawableIcon;
    private View.OnClickListener clickListener;

    public CardTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // The order matters here: initFromAttributes fills the fields that initUi then pushes into
        // the child views.
        initFromAttributes(context, attrs);
        initUi(context);
    }

    public CardTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
        initUi(context);
    }

    public CardTextView(Context context) {
        super(context);
        initUi(context);
    }

    private void initUi(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing attachToRoot as true makes this LinearLayout the parent of the inflated views,
        // which is why the findViewById calls below find them.
        inflater.inflate(R.layout.v5_main_card_text, this,true);
        mTitleTextView = (TextView) findViewById(R.id.title);
        mDescTextView = (TextView) findViewById(R.id.desc);
        mBtnTextView = (TextView) findViewById(R.id.btn);
        mIconImg = (ImageView) findViewById(R.id.icon);
        // The button and the card itself (a few lines down) both use this view as their listener,
        // so either tap ends up in onClick.
        mBtnTextView.setOnClickListener(this);
        setContentText();
        setOnClickListener(this);
        if (mDrawableIcon != null) {
            mIconImg.setImageDrawable(mDrawableIcon);
        }
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        // Three strings and a drawable are read by raw index from the SettingItem styleable. An
        // attribute that is not set gives null, and setText(null) later shows empty text.
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        mTitleText = a.getString(11);
        mDescText = a.getString(14);
        mBtnText = a.getString(17);
        mDrawableIcon = a.getDrawable(3);
        // The TypedArray is recycled once the reads are done and must not be used after this
        // point.
        a.recycle();
    }

    public void setDescription(CharSequence text) {
        // This only changes the shown text; mDescText keeps the value read from attributes.
        mDescTextView.setText(text);
    }

    private void setContentText() {
        mTitleTextView.setText(mTitleText);
        mDescTextView.setText(mDescText);
        mBtnTextView.setText(mBtnText);
    }

    public void setClickListener(View.OnClickListener l){
        this.clickListener = l;
    }

    @Override
    public void onClick(View v) {
        // If no listener has been set, the click is dropped.
        if(clickListener != null){
            clickListener.onClick(v);
        }
    }
}
