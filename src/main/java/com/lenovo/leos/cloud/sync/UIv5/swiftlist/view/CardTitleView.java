/*
 * Inflates a card header with a title and a close button. The title comes from an XML attribute or
 * from setContentText. Only taps on the close button reach the listener given to
 * setOnCloseListener. The constructors that take attributes read the title before initUi shows it.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class CardTitleView extends LinearLayout implements View.OnClickListener {
    private CharSequence mTitleText;
    private TextView mTitleTextView;
    private View closeBtn;
    private View.OnClickListener closeListener;

    public CardTitleView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
        initUi(context);
    }

    public CardTitleView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
        initUi(context);
    }

    public CardTitleView(Context context) {
        super(context);
        initUi(context);
    }

    private void initUi(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.v5_main_card_title, this,true);
        mTitleTextView = (TextView) findViewById(R.id.title);
        closeBtn = findViewById(R.id.iv_close);
        closeBtn.setOnClickListener(this);
        // With the one-argument constructor mTitleText is null, so this call does nothing and the
        // layout's own text stays.
        setContentText(mTitleText);
        // Taps on the header itself also reach onClick, but they fall through there because only
        // the iv_close id is handled.
        setOnClickListener(this);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        mTitleText = a.getString(11);
        a.recycle();
    }

    public void setContentText(CharSequence text) {
        // A null title is ignored and the current one stays; a non-null title is both stored and
        // shown.
        if (text != null) {
            mTitleText = text;
            mTitleTextView.setText(text);
        }
    }

    public void setOnCloseListener(OnClickListener l){
        this.closeListener = l;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.iv_close){
            // If no close listener is set, the close tap has no effect.
            if(closeListener != null){
                closeListener.onClick(v);
            }
        }
    }
}
