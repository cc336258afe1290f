/*
 * Compound card view that inflates a layout with a description, a button and up to three icons.
 * The description and button text are read from SettingItem attributes before inflation and
 * applied once the layout is built. The icons stay hidden until setImages supplies URLs, and they
 * load asynchronously. Taps on the button or on the whole view are passed to a listener set from
 * outside.
 */
package com.lenovo.leos.cloud.sync.UIv5.swiftlist.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.lenovo.base.lib.LogHelper;
import com.lenovo.base.lib.img.LaxImage;
import com.lenovo.leos.cloud.sync.R;

import java.util.List;

public class AppBackupView extends LinearLayout implements View.OnClickListener {

    private static final String TAG = "AppBackupView";

    private Context mContext;
    private CharSequence mDescText;
    private CharSequence mBtnText;
    private TextView mDescTextView;
    private TextView mBtnTextView;

    private ImageView mIconImg1;
    private ImageView mIconImg2;
    private ImageView mIconImg3;

    private OnClickListener clickListener;

    public AppBackupView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        // initFromAttributes must run before initUi, because setContentText there reads mDescText
        // and mBtnText. The one-argument constructor skips attributes, so both texts stay null.
        initFromAttributes(context, attrs);
        mContext = context;
        initUi(context);
    }

    public AppBackupView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
        mContext = context;
        initUi(context);
    }

    public AppBackupView(Context context) {
        super(context);
        mContext = context;
        initUi(context);
    }

    private void initUi(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.v5_main_card_appstore, this, true);
        mDescTextView = (TextView) findViewById(R.id.app_restore_card_desc);
        mBtnTextView = (TextView) findViewById(R.id.app_restore_card_btn);
        mIconImg1 = (ImageView) findViewById(R.id.app_resotre_card_icon1);
        mIconImg2 = (ImageView) findViewById(R.id.app_resotre_card_icon2);
        mIconImg3 = (ImageView) findViewById(R.id.app_resotre_card_icon3);
        // The button and, below, the view itself both route to onClick, which forwards the tapped
        // View so the listener can tell them apart.
        mBtnTextView.setOnClickListener(this);

        setContentText();
        setOnClickListener(this);

        mIconImg1.setVisibility(View.GONE);
        mIconImg2.setVisibility(View.GONE);
        mIconImg3.setVisibility(View.GONE);
    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        // attribute indexes within the SettingItem styleable
        mDescText = ta.getString(14);
        mBtnText = ta.getString(17);
        ta.recycle();
    }

    public void setDescription(CharSequence desc) {
        mDescTextView.setText(desc);
    }

    /**
     * Shows the first min(3, n) icons and hides the rest, so with two URLs icons one and two load
     * and icon three is hidden. Entries beyond three are ignored, an empty list hides all three,
     * and a null list changes nothing.
     */
    public void setImages(List<String> drawables) {
        if (drawables != null) {
            if (drawables.size() >= 3) {
                mIconImg1.setVisibility(View.VISIBLE);
                loadingImg(drawables.get(0), mIconImg1);
                mIconImg2.setVisibility(View.VISIBLE);
                loadingImg(drawables.get(1), mIconImg2);
                mIconImg3.setVisibility(View.VISIBLE);
                loadingImg(drawables.get(2), mIconImg3);
            } else if (drawables.size() == 2) {
                mIconImg1.setVisibility(View.VISIBLE);
                loadingImg(drawables.get(0), mIconImg1);
                mIconImg2.setVisibility(View.VISIBLE);
                loadingImg(drawables.get(1), mIconImg2);
                mIconImg3.setVisibility(View.GONE);
            } else if (drawables.size() == 1) {
                mIconImg1.setVisibility(View.VISIBLE);
                loadingImg(drawables.get(0), mIconImg1);
                mIconImg2.setVisibility(View.GONE);
                mIconImg3.setVisibility(View.GONE);
            } else {
                mIconImg1.setVisibility(View.GONE);
                mIconImg2.setVisibility(View.GONE);
                mIconImg3.setVisibility(View.GONE);
            }
        }
    }

    /**
     * An empty URL or a failed load leaves the ImageView showing whatever it had before.
     */
    private void loadingImg(String url, final ImageView view) {
        LogHelper.d(TAG, "Ad--AdcardItem-loadingImg=" + url);
        if (!TextUtils.isEmpty(url)) {
            LaxImage.me().load(url, view, new LaxImage.ILaxEasy() {
                @Override
                public void loaded(final Drawable draw, String url) {
                    LogHelper.i(TAG, "Ad--AdcardItem-detailPic=" + (draw != null));
                    if (draw != null) {
                        view.setImageDrawable(draw);
                    }
                }
            });
        }
    }

    private void setContentText() {
        mDescTextView.setText(mDescText);
        mBtnTextView.setText(mBtnText);
    }

    public void setClickListener(OnClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Clicks arriving before a listener is set are ignored.
     */
    @Override
    public void onClick(View v) {
        if (clickListener != null) {
            clickListener.onClick(v);
        }
    }
}
