/*
 * Builds a card view from a layout holding a button, a title and six icon slots, and passes its
 * clicks on to one outside listener. The constructors that receive XML attributes read text from
 * the SettingItem styleable before inflating the layout, so the stored button text exists when
 * setContentText applies it. The button and the whole view both send clicks to onClick, which
 * hands the clicked view to the listener set by setClickListener, so that listener can tell the
 * two apart by id. setImages later fills the slots from the front of a drawable list and hides the
 * unused ones.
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

import com.lenovo.leos.cloud.lcp.common.util.LogUtil;
import com.lenovo.leos.cloud.sync.R;

import java.util.List;

public class AppInstallView extends LinearLayout implements View.OnClickListener {
    private static final String TAG = "AppInstallView";
    private Context mContext;

    private TextView mBtnTextView;
    private TextView mTitleTextView;
    private ImageView mIconImg1;
    private ImageView mIconImg2;
    private ImageView mIconImg3;
    private ImageView mIconImg4;
    private ImageView mIconImg5;
    private ImageView mIconImg6;

    private CharSequence mTitleText;
    private CharSequence mDescText;
    private CharSequence mBtnText;

    /**
     * Receives every click that onClick takes; while it is null, clicks are dropped.
     */
    private OnClickListener clickListener;

    public AppInstallView(Context context, AttributeSet attrs, int defStyleAttr){
        super(context, attrs, defStyleAttr);
        // Must run before initUi, because setContentText inside initUi reads mBtnText.
        initFromAttributes(context, attrs);
        mContext = context;
        initUi(context);
    }

    public AppInstallView(Context context, AttributeSet attrs){
        super(context, attrs);
        initFromAttributes(context, attrs);
        mContext = context;
        initUi(context);
    }

    public AppInstallView(Context context) {
        super(context);
        // No attributes are read here, so mBtnText is still null when the layout is built and the
        // button is given null text.
        mContext = context;
        initUi(context);
    }

    private void initUi(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Passing this with attachToRoot true makes the inflated views children of this layout,
        // which is why the findViewById calls below can reach them.
        inflater.inflate(R.layout.v5_main_card_appinstall, this, true);

        mBtnTextView = (TextView) findViewById(R.id.app_install_card_btn);
        mTitleTextView = (TextView) findViewById(R.id.app_install_card_title);
        mIconImg1 = (ImageView) findViewById(R.id.app_install_card_icon1);
        mIconImg2 = (ImageView) findViewById(R.id.app_install_card_icon2);
        mIconImg3 = (ImageView) findViewById(R.id.app_install_card_icon3);
        mIconImg4 = (ImageView) findViewById(R.id.app_install_card_icon4);
        mIconImg5 = (ImageView) findViewById(R.id.app_install_card_icon5);
        mIconImg6 = (ImageView) findViewById(R.id.app_install_card_icon6);

        // The button and this whole view share one handler; onClick passes on whichever view was
        // actually clicked.
        mBtnTextView.setOnClickListener(this);

        setContentText();

        setOnClickListener(this);

        // Slots 1 to 3 start hidden until setImages shows them, while slots 4 to 6 keep the
        // visibility the layout gives them.
        mIconImg1.setVisibility(GONE);
        mIconImg2.setVisibility(GONE);
        mIconImg3.setVisibility(GONE);

    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        // Reads strings at indexes 11, 14 and 17 of the SettingItem styleable, then recycles the
        // TypedArray once the values are copied out, since it is a pooled object.
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        mTitleText = a.getString(11);
        mDescText = a.getString(14);
        mBtnText = a.getString(17);
        a.recycle();
    }

    /**
     * Shows one icon per drawable for lists of 1 to 6 items and hides every later slot, and with 7
     * or more items only the first six are used. For example, a list of 2 fills slots 1 and 2 and
     * hides slots 3 to 6. An empty list only logs an error and leaves every slot as it was.
     */
    public void setImages(List<Drawable> list){
        if(list.size() >= 6){
            mIconImg1.setVisibility(VISIBLE);
            mIconImg1.setImageDrawable(list.get(0));
            mIconImg2.setVisibility(VISIBLE);
            mIconImg2.setImageDrawable(list.get(1));
            mIconImg3.setVisibility(VISIBLE);
            mIconImg3.setImageDrawable(list.get(2));
            mIconImg4.setVisibility(VISIBLE);
            mIconImg4.setImageDrawable(list.get(3));
            mIconImg5.setVisibility(VISIBLE);
            mIconImg5.setImageDrawable(list.get(4));
            mIconImg6.setVisibility(VISIBLE);
            mIconImg6.setImageDrawable(list.get(5));
        } else if ( list.size() == 5){
            mIconImg1.setVisibility(VISIBLE);
            mIconImg1.setImageDrawable(list.get(0));
            mIconImg2.setVisibility(VISIBLE);
            mIconImg2.setImageDrawable(list.get(1));
            mIconImg3.setVisibility(VISIBLE);
            mIconImg3.setImageDrawable(list.get(2));
            mIconImg4.setVisibility(VISIBLE);
            mIconImg4.setImageDrawable(list.get(3));
            mIconImg5.setVisibility(VISIBLE);
            mIconImg5.setImageDrawable(list.get(4));
            mIconImg6.setVisibility(GONE);
        } else if ( list.size() == 4) {
            mIconImg1.setVisibility(VISIBLE);
            mIconImg1.setImageDrawable(list.get(0));
            mIconImg2.setVisibility(VISIBLE);
            mIconImg2.setImageDrawable(list.get(1));
            mIconImg3.setVisibility(VISIBLE);
            mIconImg3.setImageDrawable(list.get(2));
            mIconImg4.setVisibility(VISIBLE);
            mIconImg4.setImageDrawable(list.get(3));
            mIconImg5.setVisibility(GONE);
            mIconImg6.setVisibility(GONE);
        } else if ( list.size() == 3) {
            mIconImg1.setVisibility(VISIBLE);
            mIconImg1.setImageDrawable(list.get(0));
            mIconImg2.setVisibility(VISIBLE);
            mIconImg2.setImageDrawable(list.get(1));
            mIconImg3.setVisibility(VISIBLE);
            mIconImg3.setImageDrawable(list.get(2));
            mIconImg4.setVisibility(GONE);
            mIconImg5.setVisibility(GONE);
            mIconImg6.setVisibility(GONE);
        } else if ( list.size() == 2) {
            mIconImg1.setVisibility(VISIBLE);
            mIconImg1.setImageDrawable(list.get(0));
            mIconImg2.setVisibility(VISIBLE);
            mIconImg2.setImageDrawable(list.get(1));
            mIconImg3.setVisibility(GONE);
            mIconImg4.setVisibility(GONE);
            mIconImg5.setVisibility(GONE);
            mIconImg6.setVisibility(GONE);
        } else if ( list.size() == 1) {
            mIconImg1.setVisibility(VISIBLE);
            mIconImg1.setImageDrawable(list.get(0));
            mIconImg2.setVisibility(GONE);
            mIconImg3.setVisibility(GONE);
            mIconImg4.setVisibility(GONE);
            mIconImg5.setVisibility(GONE);
            mIconImg6.setVisibility(GONE);
        }else {
            LogUtil.e(TAG,"images size is error");
        }

    }


    /**
     * Applies the button text read from attributes; it is called once from initUi, after the views
     * are found.
     */
    private void setContentText() {
        mBtnTextView.setText(mBtnText);
    }


    public void setClickListener(OnClickListener clickListener) {
        this.clickListener = clickListener;
    }

    @Override
    public void onClick(View v) {
        // Clicks that arrive before setClickListener, or after it is given null, are ignored.
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
