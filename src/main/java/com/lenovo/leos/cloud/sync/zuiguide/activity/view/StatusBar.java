/*
 * Compound view that inflates a status-bar layout with a name label, an icon, a progress bar,
 * percentage text and a status icon to show restore progress. When built from XML, its text and
 * icon are read from attributes before the layout is inflated, so initUi can apply them.
 * setProgress clamps its value to 0..100 and shows it as primary progress, or as secondary
 * progress while the status is STATUS_FAIL. setStatus re-applies the stored progress so that
 * switch takes effect, then picks the status icon.
 */
package com.lenovo.leos.cloud.sync.zuiguide.activity.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.text.Html;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.lenovo.leos.cloud.sync.R;

public class StatusBar extends RelativeLayout {

    public static final int STATUS_NA = 0;

    public static final int STATUS_FAIL = 1;

    public static final int STATUS_SUCCESS = 2;

    private TextView mContentTextView;
    private CharSequence mContentText;
    private ImageView ivStatus;

    private ImageView mIconImg;
    private Drawable mDrawableIcon;

    private ProgressBar progressBar;
    private TextView mPercent;
    private int status = STATUS_NA;
    private int progress;

    public StatusBar(Context context) {
        super(context);
        initUi(context);
    }

    public StatusBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initFromAttributes(context, attrs);
        initUi(context);
    }

    public StatusBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initFromAttributes(context, attrs);
        initUi(context);

    }

    public void setProgress(int progress) {
        if (progress < 0) {
            progress = 0;
        }
        if (progress > 100) {
            progress = 100;
        }
        // Example: setProgress(150) stores 100 and shows 100 in the percent text, while
        // setProgress(-5) stores 0.
        this.progress = progress;
        // While failed, the primary bar is cleared and the value moves to the secondary bar, so a
        // failed run looks different from a running one.
        if (status == STATUS_FAIL) {
            progressBar.setProgress(0);
            progressBar.setSecondaryProgress(progress);
        }
        else {
            progressBar.setProgress(progress);
            progressBar.setSecondaryProgress(0);
        }
        mPercent.setText(getResources().getString(R.string.zuiguide_restorestatus_percent,
                String.valueOf(progress)));
    }

    public void setStatus(int status) {
        this.status = status;
        this.setProgress(progress);
        switch (this.status) {
        case STATUS_FAIL:
            ivStatus.setImageResource(R.drawable.zuiguide_icon_fail);
            ivStatus.setVisibility(View.VISIBLE);
            // setProgress has already run above, so this failure message replaces the percentage
            // text it just wrote.
            mPercent.setText(Html.fromHtml(getContext().getString(
                    R.string.zuiguide_restorestatus_restore_fail)));
            break;
        case STATUS_SUCCESS:
            ivStatus.setImageResource(R.drawable.zuiguide_icon_success);
            ivStatus.setVisibility(View.VISIBLE);
            break;
        default:
            // STATUS_NA or any unknown value hides the icon but keeps its space (INVISIBLE),
            // whereas showStatusIcon(false) uses GONE and frees the space.
            ivStatus.setVisibility(View.INVISIBLE);
        }

    }

    public void showStatusIcon(boolean isShow) {
        ivStatus.setVisibility(isShow ? View.VISIBLE : View.GONE);
    }

    public void setIcon(int drawableId) {
        mIconImg.setImageResource(drawableId);
    }

    private void initUi(Context context) {
        LayoutInflater inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(R.layout.zuiguide_statusbar, this, true);

        mContentTextView = (TextView) findViewById(R.id.tv_name);

        mIconImg = (ImageView) findViewById(R.id.iv_icon);
        progressBar = (ProgressBar) findViewById(R.id.pBar);
        mPercent = (TextView) findViewById(R.id.tv_percent);
        ivStatus = (ImageView) findViewById(R.id.iv_status);

        // mContentText is null when the view is built in code, and setContentText ignores null, so
        // the layout's own text stays.
        setContentText(mContentText);
        if (mDrawableIcon != null) {
            mIconImg.setImageDrawable(mDrawableIcon);
            mIconImg.setVisibility(VISIBLE);
        }

    }

    private void initFromAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.SettingItem);
        // Reads index 3 of the SettingItem styleable as the icon drawable and index 11 as the
        // label text, then recycles the array.
        mDrawableIcon = a.getDrawable(3);

        mContentText = a.getString(11);
        a.recycle();
    }

    private void setContentText(CharSequence msg) {
        if (msg != null) {
            mContentText = msg;
            mContentTextView.setText(mContentText);
        }
    }

}
