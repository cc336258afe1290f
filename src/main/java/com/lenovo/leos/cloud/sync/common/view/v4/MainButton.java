/*
 * A compound button that inflates its layout, looks up the title, description, icon and item
 * views, then fills the two texts from XML attributes. Callers can later replace the texts with
 * string resources, set the icon, or apply a MainPagerTheme that sets the item background selector
 * and both text colors. The only constructor declared takes an AttributeSet.
 */
package com.lenovo.leos.cloud.sync.common.view.v4;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.view.MainPagerTheme;

public class MainButton extends LinearLayout {

    private TextView titleView;
    private TextView descView;
    private ImageView iconView;

    private View mainItem;

    public MainButton(Context context, AttributeSet attrs) {
        super(context, attrs);
        LayoutInflater inflater = LayoutInflater.from(context);
        inflater.inflate(R.layout.v4_main_button, this);
        // initView must run before initAttrs, because initAttrs writes into the views it looks up.
        initView();
        initAttrs(context, attrs);
    }

    private void initView() {
        titleView = (TextView) findViewById(R.id.title);
        descView = (TextView) findViewById(R.id.desc);
        iconView = (ImageView) findViewById(R.id.icon);
        mainItem = findViewById(R.id.main_button_item);
    }

    private void initAttrs(Context context, AttributeSet attrs) {
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.MainButton);
        titleView.setText(array.getString(1));
        descView.setText(array.getString(0));
        // Recycling hands the TypedArray back for reuse, so it must not be read after this point.
        array.recycle();
    }

    public void setText(int title, int desc) {
        titleView.setText(title);
        descView.setText(desc);
    }

    public void setIcon(int icon) {
        iconView.setImageResource(icon);
    }

    public void setTheme(MainPagerTheme theme) {
        mainItem.setBackgroundResource(theme.getMainButtonSelector());
        // The theme supplies color resource ids, which are resolved to actual colors here.
        titleView.setTextColor(getResources().getColor(theme.getMainButtonTitleColor()));
        descView.setTextColor(getResources().getColor(theme.getMainButtonDescColor()));
    }
}
