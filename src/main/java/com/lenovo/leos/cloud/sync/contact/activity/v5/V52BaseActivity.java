/*
 * Base activity that wraps each subclass layout in a shared frame with a header and a progress
 * view. The header has a left button, a start or center title, and a right button shown as text or
 * as an image. setContentView is overridden to inflate into the content container, so subclasses
 * call it after super.onCreate. A right-text click flips a checked flag, offers the new state to
 * onRightCheckChange, and stores it only if accepted. Hooks such as needLeftBtn, needRightBtn,
 * initRightChecked, getRightText and onLeftBtnClick let subclasses shape the header.
 */
package com.lenovo.leos.cloud.sync.contact.activity.v5;

import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.ColorInt;

import com.lenovo.base.lib.ui.StatusBarUtil;
import com.lenovo.leos.cloud.sync.R;
import com.lenovo.leos.cloud.sync.common.activity.reaper.SyncReaperActivity;
import com.lenovo.leos.cloud.sync.common.util.ThemeHelper;
import com.lenovo.leos.cloud.sync.zuiguide.util.XUIUtil;

/**
 * 包含头部的基类
 */
public abstract class V52BaseActivity extends SyncReaperActivity implements View.OnClickListener {
    private View headerView;
    private ImageView leftBtn;
    private View processView;
    private TextView centerTitle;
    private TextView rightBtn;
    private TextView startTitle;
    private ImageView rightBtnImg;
    /**
     * Passed to getRightText to pick the right-button label. Seeded from initRightChecked during
     * onCreate.
     */
    private boolean rightChecked = true;
    /**
     * Container that receives subclass layouts through the setContentView overrides.
     */
    protected ViewGroup content;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Android requires window features to be requested before content is added, so this comes
        // first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        super.onCreate(savedInstanceState);
        // The superclass version is called because this class's override would inflate into
        // content, which does not exist yet.
        super.setContentView(R.layout.activity_v52_base);
        if(appCompatTheme()){
            // Both branches use the same color and differ only in the flag passed to
            // StatusBarUtil.
            if (ThemeHelper.Companion.getDarkModeStatus(this)) {
                StatusBarUtil.setStatusBarColor(getWindow(),
                        getResources().getColor(R.color.v62_tatusbar), false);
            } else {
                StatusBarUtil.setStatusBarColor(getWindow(),
                        getResources().getColor(R.color.v62_tatusbar), true);
            }
        }
        XUIUtil.setNavbarColor(this);
        content = (ViewGroup) findViewById(R.id.content);
        centerTitle = (TextView) findViewById(R.id.center_title);
        leftBtn = (ImageView) findViewById(R.id.left_btn);
        rightBtn = (TextView) findViewById(R.id.right_btn);
        rightBtnImg = (ImageView) findViewById(R.id.right_btn_drawable);
        startTitle = (TextView) findViewById(R.id.start_title);
        processView = findViewById(R.id.number_progress);
        // The progress view starts hidden. isProcessing reports it as busy only while it is
        // visible.
        processView.setVisibility(View.GONE);
        headerView = findViewById(R.id.header);
        leftBtn.setOnClickListener(this);
        rightBtn.setOnClickListener(this);
        rightBtnImg.setOnClickListener(this);
        if (needLeftBtn()) {
            leftBtn.setVisibility(View.VISIBLE);
        } else {
            leftBtn.setVisibility(View.INVISIBLE);
        }
        // These hooks run inside super.onCreate, so they see only subclass state set before the
        // subclass's code after super.onCreate runs.
        rightChecked = initRightChecked();
        showRightBtn(needRightBtn());
    }

    protected void showLeftBtn(boolean show) {
        leftBtn.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    protected void showTitle(boolean show) {
        centerTitle.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
        startTitle.setVisibility(show ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Showing the button always rebuilds its label from rightChecked and hides the image variant.
     */
    protected void showRightBtn(boolean show) {
        if (show) {
            rightBtn.setVisibility(View.VISIBLE);
            rightBtn.setText(getRightText(rightChecked));
            rightBtnImg.setVisibility(View.GONE);
        } else {
            rightBtn.setVisibility(View.GONE);
            rightBtnImg.setVisibility(View.GONE);
        }
    }

    protected void showHeader(boolean show) {
        if (show) {
            headerView.setVisibility(View.VISIBLE);
        } else {
            headerView.setVisibility(View.GONE);
        }
    }

    protected void setHeaderBackground(@ColorInt int color) {
        if (headerView != null) {
            headerView.setBackgroundColor(color);
        }
    }
    protected void setRightBtnEnable(boolean enabled) {
        rightBtn.setEnabled(enabled);
    }

    /**
     * Updates the flag and label only. Visibility is not changed.
     */
    protected void setRightBtnStatus(boolean rightChecked) {
        this.rightChecked = rightChecked;
        rightBtn.setText(getRightText(rightChecked));
    }

    @Override
    protected void setStatusBarBlue() {
        StatusBarUtil.setStatusBarDark(getWindow(), getResources().getColor(R.color.v5_btn_color));
    }

    @Override
    protected void setStatusBarWhite() {
        StatusBarUtil.setStatusBarWhite(getWindow());
    }

    @Override
    public void setContentView(int r) {
        // Inflates into content, leaving the header and progress view in place.
        LayoutInflater.from(this).inflate(r, content, true);
    }

    @Override
    public void setContentView(View view) {
        content.addView(view);
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.left_btn) {
            onLeftBtnClick();
        } else if (v.getId() == R.id.right_btn) {
            // For example, rightChecked true gives onRightCheckChange(false). If it returns true,
            // false is stored and the label is rebuilt; otherwise nothing changes.
            if (needRightBtn()) {
                boolean newRightChecked = !rightChecked;
                if (onRightCheckChange(newRightChecked)) {
                    setRightBtnStatus(newRightChecked);
                }
            }
        } else if (v.getId() == R.id.right_btn_drawable) {
            if (needRightBtn()) {
                // The image variant passes the current state without flipping or storing it.
                onRightCheckChange(rightChecked);
            }
        }
    }



    protected void setCenterTitle(String title) {
        // Only one title is visible at a time; setStartTitle does the reverse.
        centerTitle.setVisibility(View.VISIBLE);
        centerTitle.setText(title);
        startTitle.setVisibility(View.INVISIBLE);
    }

    protected void setTitleTextColor(int color) {
        centerTitle.setTextColor(color);
        startTitle.setTextColor(color);
    }

    protected void setCenterTitle(int resId) {
        setCenterTitle(getResources().getString(resId));
    }

    protected void setStartTitle(String title) {
        startTitle.setText(title);
        startTitle.setVisibility(View.VISIBLE);
        centerTitle.setVisibility(View.INVISIBLE);
    }

    protected void setStartTitle(int resId) {
        setStartTitle(getResources().getString(resId));
    }

    protected void setRightBtnColor(int color) {
        // Text and image right buttons are mutually exclusive. This picks the text one, while
        // setRightBtnBgColor and setRightBtnBackground pick the image.
        rightBtn.setVisibility(View.VISIBLE);
        rightBtnImg.setVisibility(View.GONE);
        rightBtn.setTextColor(color);
    }

    protected void setRightBtnBgColor(int color) {
        rightBtn.setVisibility(View.GONE);
        rightBtnImg.setVisibility(View.VISIBLE);
        rightBtnImg.setBackgroundColor(color);
    }

    protected void setRightBtnBackground(Drawable drawableId) {
        rightBtn.setVisibility(View.GONE);
        rightBtnImg.setVisibility(View.VISIBLE);
        rightBtnImg.setImageDrawable(drawableId);
    }

    protected void setLeftBtnDrawable(Drawable drawable) {
        leftBtn.setImageDrawable(drawable);
    }

    protected void setLeftBtnDrawable(int resId) {
        setLeftBtnDrawable(getResources().getDrawable(resId));
    }

    protected void showProcessView(boolean isShow) {
        processView.setVisibility(isShow ? View.VISIBLE:View.GONE);
    }

    protected boolean isProcessing() {
        // Returns false when the progress view is missing.
        return processView != null && processView.getVisibility() == View.VISIBLE;
    }

    protected String getRightText(boolean checkAll) {
        // The default label ignores the state.
        return getResources().getString(R.string.pt_skip);
    }

    protected boolean initRightChecked() {
        return true;
    }

    protected boolean needLeftBtn() {
        return true;
    }

    protected boolean needRightBtn() {
        return false;
    }

    protected void onLeftBtnClick() {
        // By default the left button finishes the activity.
        finish();
    }

    /**
     * Receives the new checked state. Returning true lets the header store it and relabel.
     */
    protected abstract boolean onRightCheckChange(boolean checkAll);
}
