/*
 * A container view that inflates the data-sync card layout into itself. Beyond that inflation it
 * has no behaviour of its own; DataSyCardItem finds the three setting items inside it.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.lenovo.leos.cloud.sync.R;

public class DataSyView extends LinearLayout {
    private static final String TAG = "DataSyView";
    private View.OnClickListener clickListener;
    private Context mContext;

    public DataSyView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
        mContext = context;
        initUi(context);
    }

    public DataSyView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
        mContext = context;
        initUi(context);
    }

    public DataSyView(Context context) {
        super(context);
        mContext = context;
        initUi(context);
    }

    private void initUi(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing attachToRoot as true makes the inflated items children of this view, which is
        // what lets DataSyCardItem find them by calling findViewById on it.
        inflater.inflate(R.layout.v5_main_card_data_sy, this,true);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        final TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        a.recycle();
    }
}
